/*
 * Checks what a fresh phone shows and keeps: the sound question at start, menu keys, settings that
 * outlast a restart with a file record store, and the exit question. Each test makes its own
 * Phone, presses keys and reads OptionsMenu's currentPage and selected. In these tests page 0 is
 * the sound question, 1 the main list, 2 the settings, and 7 the exit question.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The start, the main menu, the settings and the exit, as a player reaches them. */
public class StartTest
{
	@Test
	public void startShowsTheSoundQuestionWithSettingsAndFontsLoaded() throws Exception
	{
		Phone phone = new Phone();
		assertSame(phone.game, Display.getDisplay(NET_Lizard.instance).getCurrent());
		assertEquals(AppHost.MENU, phone.host.screen);
		assertEquals(0, phone.host.menu.currentPage);
		assertEquals(1, phone.host.menu.selected);
		assertNotNull(phone.host.font.image);
		assertNotNull(phone.host.bodyFont.image);
		assertTrue(phone.host.font.getLineHeight() > phone.host.bodyFont.getLineHeight());
		assertNull("the menu's logo is not shipped", ResourceManager.loadImage("/nl.png"));
		// the settings were read: a first start writes the defaults to the record store
		assertEquals(Game.cappedOptionMax, phone.host.countIndex);
		// A first start leaves exactly one record, the defaults.
		assertEquals(1, RecordStore.openRecordStore(Game.settingsStoreName, false).getNumRecords());
		phone.paint();
	}


	@Test
	public void menuKeysChooseSkipHiddenRowsGoBackAndChangeValues() throws Exception
	{
		Phone phone = new Phone();
		OptionsMenu menu = phone.host.menu;
		phone.press(Phone.UP, Phone.FIRE);
		assertFalse("the first row turns the music off", AppHost.musicOn);
		assertEquals(1, menu.currentPage);
		phone.press(Phone.DOWN, Phone.DOWN);
		assertEquals("row 2 is hidden", 3, menu.selected);
		phone.press(Phone.UP, Phone.UP, Phone.UP);
		assertEquals("up from the top wraps to the last row", 9, menu.selected);
		phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.SOFT_LEFT);
		assertEquals("settings", 2, menu.currentPage);
		// LEFT on the second settings row lowers countIndex by one, and two RIGHT presses raise it
		// only back to cappedOptionMax.
		phone.press(Phone.DOWN, Phone.LEFT);
		assertEquals(Game.cappedOptionMax - 1, phone.host.countIndex);
		phone.press(Phone.RIGHT, Phone.RIGHT);
		assertEquals("muz++ stops at the top", Game.cappedOptionMax, phone.host.countIndex);
		phone.press(Phone.SOFT_RIGHT);
		assertEquals("back", 1, menu.currentPage);
		phone.paint();
	}


	@Test
	public void settingsChangedOnTheSettingsAndSoundPagesLastAfterARestart() throws Exception
	{
		// Deleting MicroEmulator's record files under the user's home makes the first phone start
		// from defaults.
		File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
		for (int i = 0; stores != null && i < stores.length; i++)
			stores[i].delete();
		// The file record store keeps records on disk, so the second Phone reads what this one
		// wrote.
		Phone phone = new Phone("--rms", "file");
		// The starting vibration setting is kept, so the check below only needs it flipped.
		boolean vibrate = AppHost.vibrateOn;
		phone.press(Phone.FIRE, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals(2, phone.host.menu.currentPage);
		// music off, volume one step round, sound effects on; the sound page's vibration row
		phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.SOFT_RIGHT);
		phone.press(Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals(16, phone.host.menu.currentPage);
		assertFalse(AppHost.musicOn);
		assertEquals(1, phone.host.countIndex);
		assertTrue(phone.host.flagC);
		assertEquals(!vibrate, AppHost.vibrateOn);
		// Ends the first MIDlet before a second one starts in the same JVM.
		NET_Lizard.quit();

		// Phone's constructor sets needsLoad, so the settings are read again from the files.
		Phone again = new Phone("--rms", "file");
		assertFalse(AppHost.musicOn);
		assertEquals(1, again.host.countIndex);
		assertTrue(again.host.flagC);
		assertEquals(!vibrate, AppHost.vibrateOn);
	}


	@Test
	public void exitAsksYesOrNo() throws Exception
	{
		Phone phone = new Phone();
		OptionsMenu menu = phone.host.menu;
		phone.press(Phone.FIRE, Phone.SOFT_RIGHT);
		assertEquals("back on the main list asks to exit", 7, menu.currentPage);
		assertEquals("no is preselected", 2, menu.selected);
		phone.press(Phone.FIRE);
		assertEquals(1, menu.currentPage);
		assertNotNull(NET_Lizard.instance);
		// Asks again, then UP moves from the preselected no to yes.
		phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE);
		assertNull("yes ends the MIDlet", NET_Lizard.instance);
		assertFalse(phone.game.running);
	}
}
