/*
 * Drives the host from its own thread: each pass runs one host tick, repaints and waits out the
 * rest of a 50 ms step. Every call into the host, from the loop, paint and key events, holds the
 * host's lock, so ticks, drawing and key handling never interleave. Key codes are mapped to the
 * host's one-bit keys, and static fields hold the settings that ResourceManager stores, with
 * helpers for its two-byte values.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas. Its own thread runs the host's fixed-step tick and a repaint; key presses are turned
 * into the host's keys. It also holds the settings that ResourceManager keeps in the record store.
 */
public final class Game extends TranslucentCanvas implements Runnable
{

	static final int settingsSize = 10;
	static final String settingsStoreName = "settings";
	// sound effects on (1) or off (0)
	static byte savedOption;
	// volume step, 1 to cappedOptionMax
	static byte cappedOption;
	// the number of volume steps; the host sets it from the menu's volume labels
	static byte cappedOptionMax = 1;
	// best score, stored in two bytes
	static int packedOption;

	// milliseconds a tick
	static final int TICK = 50;
	/**
	 * The key codes toHostKey treats as the left and right soft keys.
	 */
	static final int KEY_SOFT_LEFT = -6, KEY_SOFT_RIGHT = -7;

	AppHost host;
	Thread thread;
	boolean running;


	public Game()
	{
		host = new AppHost(this);
	}


	// two bytes, high byte first, read back as 0 to 65535
	static int bytesToInt(byte high, byte low)
	{
		// The masks stop sign extension: high 0x12 and low (byte) 0xFF give 4863.
		return ((high & 0xFF) << 8) | (low & 0xFF);
	}


	static byte[] intToBytes(int value)
	{
		// Only the low 16 bits survive: 70000 reads back as 4464.
		return new byte[] { (byte) (value >> 8), (byte) value };
	}


	final void start()
	{
		Display.getDisplay(NET_Lizard.instance).setCurrent(this);
		// Only the first call starts the thread; later calls just show the canvas again.
		if (thread == null)
		{
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}


	public final void run()
	{
		while (running)
		{
			// The deadline is taken before the tick, so ticking and painting count against the
			// step.
			long next = System.currentTimeMillis() + TICK;
			synchronized (host)
			{
				host.tick();
			}
			repaint();
			serviceRepaints();
			long wait = next - System.currentTimeMillis();
			try
			{
				// Sleeps at least 1 ms, even when late.
				Thread.sleep(wait > 0 ? wait : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
	}


	public final void paint(Graphics g)
	{
		synchronized (host)
		{
			host.paint(g);
		}
	}


	protected final void keyPressed(int keyCode)
	{
		// Mapped before taking the lock.
		int key = toHostKey(keyCode);
		synchronized (host)
		{
			host.keyPressed(key);
		}
	}


	protected final void keyReleased(int keyCode)
	{
		int key = toHostKey(keyCode);
		synchronized (host)
		{
			host.keyReleased(key);
		}
	}


	// the arrows and fire, the number keys 2, 4, 5, 6, 8 as the same, and the two soft keys
	private int toHostKey(int keyCode)
	{
		// Number keys are checked before getGameAction, so they always mean these moves.
		switch (keyCode)
		{
			case KEY_SOFT_LEFT:
				return AppHost.KEY_SOFT_LEFT;
			case KEY_SOFT_RIGHT:
				return AppHost.KEY_SOFT_RIGHT;
			case KEY_NUM2:
				return AppHost.KEY_UP;
			case KEY_NUM4:
				return AppHost.KEY_LEFT;
			case KEY_NUM5:
				return AppHost.KEY_FIRE;
			case KEY_NUM6:
				return AppHost.KEY_RIGHT;
			case KEY_NUM8:
				return AppHost.KEY_DOWN;
		}
		int action = 0;
		try
		{
			// An exception there leaves action 0.
			action = getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}
		switch (action)
		{
			case UP:
				return AppHost.KEY_UP;
			case DOWN:
				return AppHost.KEY_DOWN;
			case LEFT:
				return AppHost.KEY_LEFT;
			case RIGHT:
				return AppHost.KEY_RIGHT;
			case FIRE:
				return AppHost.KEY_FIRE;
		}
		// Other keys give 0, which sets no bit in the host.
		return 0;
	}
}
