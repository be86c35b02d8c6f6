/*
 * Tests the two-player game. One test runs a session over an emulated Bluetooth stack, with this
 * JVM as host and a second JVM running JoinedPhone. It checks that the joined phone's keys move
 * player 1 and that the joined phone sees the move. Another writes the host's block and reads it
 * back as a joined phone would. A third checks that a lost link returns to the main menu.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/** Two players over BlueCove's emulated air: this JVM hosts, a second one joins. */
public class BluetoothTest
{
	/**
	 * Written by the reader thread and read by the test thread.
	 */
	volatile String joinedShows = "";


	@Test
	public void aJoinedPhonesKeysMovePlayerOneOnTheHostAndItShowsTheSameGame() throws Exception
	{
		// The child JVM is pointed at the same emulator registry host and port.
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistry", "true");
		System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
		System.setProperty("bluecove.emu.rmiRegistryPort", "8091");
		Phone phone = new Phone("--impl", "L2capBridge");
		AppHost host = phone.host;
		assertTrue(host.hasBlueSave());
		// These presses must end on the LINK screen, as checked next.
		phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		assertEquals(AppHost.LINK, host.screen);

		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process joined = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
				"-Duser.home=" + System.getProperty("user.home"), "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
				"-Dbluecove.emu.rmiRegistryPort=8091", "JoinedPhone").redirectErrorStream(true).start();
		// Keeps the child's latest line starting with "shows".
		Thread reader = new Thread(() -> {
			try
			{
				BufferedReader lines = new BufferedReader(new InputStreamReader(joined.getInputStream()));
				for (String line; (line = lines.readLine()) != null;)
					if (line.startsWith("shows"))
						joinedShows = line;
			}
			catch (Exception e)
			{
			}
		});
		reader.start();
		try
		{
			// Waits until the host has loaded the level.
			run(phone, 600, () -> host.screen == AppHost.LOADING && host.loadStep == AppHost.LOAD_STEPS);
			assertTrue(AppHost.fixedMode);
			// FIRE on the finished loading screen starts play.
			phone.press(Phone.FIRE);
			int home = host.creatures[1].tileX;
			// Waits for player 1 to move more than one tile left, which only the joined phone's
			// keys can cause.
			run(phone, 200, () -> host.creatures[1].tileX < home - 1);
			assertTrue("the joined phone's key moved player 1", host.creatures[1].tileX < home - 1);
			assertEquals("the host's own player stays", host.creatures[0].homeX, host.creatures[0].tileX);
			// The last word of the joined phone's line is read as a tile column.
			run(phone, 100, () -> joinedShows.startsWith("shows " + AppHost.PLAY + " player1 ") && Integer.parseInt(joinedShows.substring(joinedShows.lastIndexOf(' ') + 1)) < home - 1);
			assertTrue("the joined phone shows it: " + joinedShows, Integer.parseInt(joinedShows.substring(joinedShows.lastIndexOf(' ') + 1)) < home - 1);

			// Killing the joined phone must end the game within LINK_TIMEOUT ticks of the last
			// trade.
			joined.destroy();
			run(phone, AppHost.LINK_TIMEOUT + 100, () -> host.screen == AppHost.MENU);
			assertEquals("the other phone closed: back to the main menu", AppHost.MENU, host.screen);
			assertNull(host.link);
		}
		finally
		{
			joined.destroy();
		}
	}


	@Test
	public void theBlockWrittenByTheHostIsReadBackByTheJoinedPhone() throws Exception
	{
		Phone phone = new Phone();
		phone.startGame();
		AppHost host = phone.host;
		phone.game.keyPressed(Phone.LEFT);
		phone.ticks(12);
		Creature player = host.creatures[0];
		int x = player.pixelX, score = host.scores[0];
		byte[] block = new byte[AppHost.BLOCK];
		// Points the reader and writer at a block of the link's size.
		host.renderUtil.data = block;
		host.renderUtil.position = 0;
		host.writeState(host.renderUtil);
		assertTrue(host.renderUtil.position <= AppHost.BLOCK);

		// Posing as the joined phone: round 0 forces a reload, and the zeroed score must come back
		// from the block.
		host.localSlot = 1;
		host.round = 0;
		host.scores[0] = 0;
		host.renderUtil.position = 0;
		host.readState(host.renderUtil);
		assertNotSame("a new level start loads the level anew", player, host.creatures[0]);
		player = host.creatures[0];
		assertEquals(x, player.pixelX);
		assertEquals(score, host.scores[0]);
		assertEquals(AppHost.FLOOR, host.maze[player.homeX - 1][player.homeY]);
	}


	@Test
	public void aLostLinkReturnsToTheMainMenu() throws Exception
	{
		Phone phone = new Phone();
		phone.startGame();
		phone.host.link = new L2capLink(AppHost.BLOCK);
		// With connected false, the next tick's exchange ends the game.
		L2capLink.connected = false;
		phone.ticks(1);
		assertEquals(AppHost.MENU, phone.host.screen);
		assertNull(phone.host.link);
	}


	interface Condition
	{
		boolean met();
	}


	// ticks in real time, as the game's loop does, until the condition is met
	static void run(Phone phone, int ticks, Condition condition) throws Exception
	{
		// Sleeps a tick's length between ticks so the link thread keeps pace.
		for (int i = 0; i < ticks && !condition.met(); i++)
		{
			phone.ticks(1);
			Thread.sleep(Game.TICK);
		}
	}
}
