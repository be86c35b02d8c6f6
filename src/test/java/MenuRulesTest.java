/*
 * Checks the rules under the menus: the settings record that ResourceManager saves and loads,
 * OptionsMenu's cursor and scrolling window over hidden rows, and wrapLines. Each test makes a
 * fresh Phone first, which resets the static settings to what a new process has.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules that the menus and the settings rest on. */
public class MenuRulesTest
{
	@Test
	public void settingsRoundTripThroughTheRecordStoreAndSaveOnlyWhenDirty() throws Exception
	{
		new Phone();
		ResourceManager.firstOptionOn = false;
		ResourceManager.secondOptionOn = true;
		Game.savedOption = 1;
		ResourceManager.level = 3;
		Game.cappedOption = 2;
		Game.packedOption = 1234;
		ResourceManager.cacheMode = 1;
		ResourceManager.state = 1;
		ResourceManager.dirty = true;
		ResourceManager.save();
		byte[] stored = RecordStore.openRecordStore(Game.settingsStoreName, false).getRecord(1);
		// Record layout: byte 4 is the level, byte 5 cappedOption, bytes 6 and 7 packedOption high
		// byte first (1234 is 4 × 256 + 210), and the last two bytes are cacheMode and state.
		assertArrayEquals(new byte[] { 1, 0, 1, 1, 3, 2, 1234 >> 8, (byte) 1234, 1, 1 }, stored);

		Game.packedOption = 7;
		ResourceManager.save();
		assertEquals("not dirty: the store keeps the last write", (byte) 1234, RecordStore.openRecordStore(Game.settingsStoreName, false).getRecord(1)[7]);

		ResourceManager.firstOptionOn = true;
		Game.packedOption = 0;
		// needsLoad makes load read the record again, overwriting the values changed here.
		ResourceManager.needsLoad = true;
		ResourceManager.load();
		assertFalse(ResourceManager.firstOptionOn);
		assertEquals(3, ResourceManager.level);
		assertEquals(1234, Game.packedOption);
		// The bytes are read unsigned: 255 × 256 + 255 = 65535.
		assertEquals(0xFFFF, Game.bytesToInt((byte) -1, (byte) -1));
	}


	@Test
	public void hiddenRowsAreSkippedAndALongPageScrollsItsWindow() throws Exception
	{
		Phone phone = new Phone();
		// Rows 2 and 4 of the main list depend on hasExtra2, which is set before loadItems runs.
		phone.host.hasExtra2 = false;
		OptionsMenu menu = phone.host.menu;
		menu.loadItems();
		phone.press(Phone.FIRE);
		// A window of four rows, shorter than the list, so moving down must scroll it.
		menu.pageSize = 4;
		phone.press(Phone.DOWN, Phone.DOWN);
		assertEquals("rows 2 and 4 are hidden", 3, menu.selected);
		phone.press(Phone.DOWN);
		assertEquals(5, menu.selected);
		assertEquals("rows 0, 1, 3 and 5 fill the window: hidden rows take no place", 0, menu.firstVisible);
		phone.press(Phone.DOWN);
		assertEquals("the window follows the cursor down", 1, menu.firstVisible);
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals(9, menu.selected);
		phone.press(Phone.DOWN);
		assertEquals("down from the last row wraps to the top", 0, menu.selected);
		assertEquals(0, menu.firstVisible);
		phone.press(Phone.UP);
		int window = menu.firstVisible;
		assertTrue(window > 0);
		phone.press(Phone.SOFT_RIGHT);
		assertEquals("the exit question opens at its top", 7, menu.currentPage);
		assertEquals(0, menu.firstVisible);
		phone.press(Phone.FIRE);
		assertEquals("no: the main list as it was left", 9, menu.selected);
		assertEquals(window, menu.firstVisible);
	}


	@Test
	public void wrapLinesEndsEveryTextAndCutsALongWordAtTheLineWidth() throws Exception
	{
		Phone phone = new Phone();
		ResourceManager rm = ResourceManager.instance;
		BitmapFont font = phone.host.font;
		// An empty text still yields one line, and a lone newline yields two, one on each side of
		// it.
		assertEquals(1, rm.wrapLines("", font, 100, true).length);
		assertEquals(2, rm.wrapLines("\n", font, 100, true).length);
		// A word longer than the width is cut every three letters.
		String[] lines = rm.wrapLines("abcdefghij", font, font.stringWidth("abc"), true);
		assertArrayEquals(new String[] { "abc", "def", "ghi", "j" }, lines);
		assertArrayEquals(new String[] { "ab cd", "ef" }, rm.wrapLines("ab cd ef", font, font.stringWidth("ab cd"), true));
	}
}
