/*
 * MIDlet entry point: the constructor stores the instance statically and creates the
 * ResourceManager before the Game, and startApp then starts the game.
 */
import javax.microedition.midlet.MIDlet;

public final class NET_Lizard extends MIDlet
{

	static NET_Lizard instance;
	static Game game;


	public NET_Lizard()
	{
		instance = this;
		ResourceManager.createInstance();
		game = new Game();
	}


	public final void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}


	public final void pauseApp()
	{
		notifyPaused();
	}


	public static void quit()
	{
		ResourceManager.clearInstance();
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}


	public final void startApp()
	{
		game.start();
	}
}
