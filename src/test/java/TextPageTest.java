/*
 * Opens text pages through the main menu and checks their wrapped lines, scrolling and image
 * padding, plus a text downloaded over HTTP. text reads OptionsMenu's private wrappedLines by
 * reflection and joins them with newlines, so a test can search what the page shows. In these
 * tests page 30 is the text view and 17 the help list.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

/** Help topics, about and the home page: text pages reached through the main menu. */
public class TextPageTest
{
	static String text(OptionsMenu menu) throws Exception
	{
		Field lines = OptionsMenu.class.getDeclaredField("wrappedLines");
		lines.setAccessible(true);
		StringBuffer all = new StringBuffer();
		String[] shown = (String[]) lines.get(menu);
		for (int i = 0; i < shown.length; i++)
			all.append(shown[i]).append('\n');
		return all.toString();
	}


	@Test
	public void aHelpTopicOpensPaddedScrollsByItselfUntilAKeyAndGoesBackToHelp() throws Exception
	{
		Phone phone = new Phone();
		OptionsMenu menu = phone.host.menu;
		phone.press(Phone.FIRE, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals("help", 17, menu.currentPage);
		phone.press(Phone.FIRE);
		assertEquals(30, menu.currentPage);
		String shown = text(menu);
		// The first help topic starts with a blank padding line and contains both its text and an
		// image tag.
		assertTrue(shown, shown.startsWith(" \n") && shown.indexOf("Стрелки") > 0 && shown.indexOf("<i001>") > 0);
		assertNotNull("the creatures' sprites are loaded", phone.host.textImages[0]);
		// With no key pressed, thirty ticks move the text, so scrollBar[0] grows.
		phone.ticks(30);
		short scrolled = menu.scrollBar[0];
		assertTrue(scrolled > 0);
		phone.paint();
		phone.press(Phone.UP);
		phone.ticks(30);
		assertTrue("a key stops it", menu.scrollBar[0] < scrolled + 5);
		phone.press(Phone.SOFT_LEFT);
		assertEquals(17, menu.currentPage);
		phone.press(Phone.DOWN, Phone.FIRE);
		assertFalse("only the first text page is padded", text(menu).startsWith(" \n"));
		phone.press(Phone.FIRE);
		assertEquals(17, menu.currentPage);
	}


	@Test
	public void aboutAndTheHomePageOpenTheirTextsAndGoBackToTheMainList() throws Exception
	{
		Phone phone = new Phone();
		OptionsMenu menu = phone.host.menu;
		phone.press(Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals(30, menu.currentPage);
		assertTrue(text(menu).indexOf("Версия 1.0") > 0);
		phone.press(Phone.FIRE);
		assertEquals(1, menu.currentPage);
		final StringBuffer shown = new StringBuffer();
		// The home page row asks the phone to open a URL, which MicroEmulator reports as a
		// Message, so a listener collects the texts.
		Message.addListener((level, title, text, error) -> shown.append(text));
		assertEquals("back on the about row", 8, menu.selected);
		phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
		// Polls for up to 40 × 50 ms, two seconds, since the message may arrive after the key
		// press returns.
		for (int i = 0; i < 40 && shown.indexOf("http://localhost:8080/") < 0; i++)
			Thread.sleep(50);
		assertTrue("the phone was asked to open the home page: " + shown, shown.indexOf("http://localhost:8080/") > 0);
		assertEquals(1, menu.currentPage);
	}


	@Test
	public void anImageTagIsPaddedToItsWidthAndGetsFillerLinesForItsHeight() throws Exception
	{
		Phone phone = new Phone();
		BitmapFont font = phone.host.bodyFont;
		short[][] map = new short[7][2];
		// map[2][1] sets the image's width to twice the tag's own width, so the tag needs padding.
		map[2][1] = (short) (font.stringWidth("<i001>") * 2);
		String padded = phone.host.renderUtil.padTaggedText("ab <i001>cd", font, map);
		// The tag runs from index 3, after "ab ", up to the space before "cd", so the padding is
		// the run of '>' after the tag.
		String tag = padded.substring(3, padded.indexOf(" cd"));
		assertTrue(padded, tag.startsWith("<i001>>"));
		assertTrue(font.stringWidth(tag) > map[2][1]);
		assertTrue("a tag may end the text", phone.host.renderUtil.padTaggedText("ab <i001>", font, map).endsWith(">>"));
		// an image thirty lines tall is followed by twenty-nine filler lines
		map[3][1] = (short) (30 * font.getLineHeight());
		String[] lines = phone.host.renderUtil.wrapText(font, new String[] { "<i001>", "cd" }, map);
		assertEquals(31, lines.length);
		assertEquals("cd", lines[30]);
	}


	@Test
	public void anHttpPathIsDownloaded() throws Exception
	{
		new Phone();
		// Port 0 lets the system pick a free port; the body is sent as windows-1251, so the
		// equality below needs wrapText to decode that charset.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/news", exchange -> {
			byte[] body = "Новости\nдня".getBytes("windows-1251");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		try
		{
			String got = ResourceManager.instance.wrapText("http://localhost:" + server.getAddress().getPort() + "/news");
			assertEquals("Новости\nдня", got);
		}
		finally
		{
			// Stopping in finally frees the port even when an assert fails.
			server.stop(0);
		}
	}
}
