/**
 * The joined phone of BluetoothTest, in a JVM of its own as a second phone is: it joins, walks
 * its player left once the game is on, and prints what it shows, a line a tick.
 */
public class JoinedPhone
{
	public static void main(String[] args) throws Exception
	{
		Phone phone = new Phone("--impl", "L2capBridge");
		AppHost host = phone.host;
		phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		boolean played = false;
		// Runs at most 1200 ticks, stopping early once a game was played and the menu shows again.
		for (int tick = 0; tick < 1200 && !(played && host.screen == AppHost.MENU); tick++)
		{
			if (host.screen == AppHost.PLAY && !played)
			{
				played = true;
				// Pressed once and never released, so the player keeps walking left.
				phone.game.keyPressed(Phone.LEFT);
			}
			phone.ticks(1);
			System.out.println("shows " + host.screen + (host.creatures == null || host.screen != AppHost.PLAY ? "" : " player1 " + host.creatures[1].tileX));
			// Paces the ticks at the game's own tick length.
			Thread.sleep(Game.TICK);
		}
		System.exit(0);
	}
}
