/*
 * Boots the game in MicroEmulator's Headless runner inside the test JVM, waits until NET_Lizard
 * publishes its Game and thread, then stops that thread, so only the test advances the host
 * through ticks and key events. The constructor must finish before press, ticks or paint are
 * called. startGame expects the sound question that a fresh phone shows.
 */
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * A phone for the tests: MicroEmulator's Headless starts the MIDlet as it starts any, with the
 * game's classes on the test's class path; then the game's own loop is stopped and the test
 * drives the host tick by tick and key by key.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	final Game game;
	final AppHost host;


	// extra: MicroEmulator's arguments, such as "--rms", "file"
	Phone(String... extra) throws Exception
	{
		// Static fields outlive a MIDlet in one JVM; a new phone starts with the values that a new
		// process has: the settings not yet read, the first display size, no sound playing.
		ResourceManager.needsLoad = true;
		AppHost.tileScreenWidth = 32;
		AudioPlayer.shutdown();
		NET_Lizard.game = null;
		// Three fixed flags come first, the extras follow, and the MIDlet class name goes last.
		String[] args = new String[extra.length + 4];
		args[0] = "--usesystemclassloader";
		args[1] = "--propertiesjad";
		args[2] = "target/mazehop.jad";
		System.arraycopy(extra, 0, args, 3, extra.length);
		args[args.length - 1] = "NET_Lizard";
		Headless.main(args);
		// Waits up to 100 × 50 ms, five seconds, for the MIDlet to start its game thread.
		for (int i = 0; i < 100 && (NET_Lizard.game == null || NET_Lizard.game.thread == null); i++)
			Thread.sleep(50);
		game = NET_Lizard.game;
		// Ending the game loop and joining its thread means no other thread ticks the host while a
		// test does.
		game.running = false;
		game.thread.join();
		host = game.host;
	}


	void press(int... keyCodes)
	{
		for (int i = 0; i < keyCodes.length; i++)
		{
			game.keyPressed(keyCodes[i]);
			game.keyReleased(keyCodes[i]);
		}
	}


	void ticks(int n)
	{
		for (int i = 0; i < n; i++)
			host.tick();
	}


	Image paint()
	{
		Image image = Image.createImage(360, 360);
		game.paint(image.getGraphics());
		return image;
	}


	// from the sound question to a new game of the first level, playing
	void startGame()
	{
		press(FIRE, FIRE, UP, FIRE, UP, FIRE);
		ticks(AppHost.LOAD_STEPS);
		press(FIRE);
	}
}
