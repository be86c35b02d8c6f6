/*
 * Runs a maze game for a canvas that calls tick once a step, keyPressed and keyReleased as keys
 * change, and paint to draw. The screen field picks the work. Menus route keys to OptionsMenu and
 * carry out the command strings it returns. Loading builds a level one step per tick, and play
 * steers the players, updates every Creature and lets the view follow. Creatures call back into
 * isWalkable, visitTile and stampTile, which change the maze, scores, lives and the count of tiles
 * left. In the two-player game the host runs the level and sends its state each tick, while the
 * joined phone sends only keys and shows what it receives.
 */
import java.util.Random;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game itself: the menus and the settings, the maze and its creatures, and what is drawn. The
 * Game canvas feeds it ticks, keys and the Graphics to paint with.
 */
public final class AppHost
{

	// keys as the canvas hands them on, one bit each
	static final int KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 4, KEY_RIGHT = 8, KEY_FIRE = 16, KEY_SOFT_LEFT = 32, KEY_SOFT_RIGHT = 64;
	// what the host shows
	static final int MENU = 0, LOADING = 1, PLAY = 2, PAUSE = 3, LINK = 4;
	// maze tiles: walls, cleared floor, tiles to clear, items, then the homes of creature tiers 0 to 3
	static final byte WALL = 0, FLOOR = 1, DOT = 2, CONFUSE = 3, BONUS = 4, HOME = 5;
	// the powers that Creature tests, one of which a bonus gives for a while
	static final int[] POWERS = { 10, 12, 14, 15, 16, 17, 19, 20 };
	// sound tracks
	static final int TRACK_ITEM = 1, TRACK_CHASE = 3, TRACK_CAUGHT = 4;
	/**
	 * LOAD_STEPS matches the four cases of loadNext. BLINK, POWER_TIME and BANNER_TIME count
	 * ticks; at Game's 50 ms tick, POWER_TIME lasts about 10 seconds and BANNER_TIME about 3.
	 */
	static final int LOAD_STEPS = 4, LIVES = 3, BLINK = 60, POWER_TIME = 200, BANNER_TIME = 60;
	// the block that the phones trade each tick, and the ticks without a trade that end the link
	static final int BLOCK = 600, LINK_TIMEOUT = 100;

	// entry n is 65536 / n
	static int[] reciprocalTable;
	/**
	 * The constructor fills entries 1 to 255, from 65536 down to 257; entry 0 stays 0.
	 */
	static int reciprocalCount = 256;
	// device variants of the drawing code; this build runs the first of each
	static int displayMode, platformMode, viewMode;
	// screen pixels of one maze tile (32 maze pixels across)
	static int tileScreenWidth = 32;
	/**
	 * fixedMode is set by newGame whenever a link exists; it makes makeCreatures place two players
	 * and playTick steer the second one from remoteKeys.
	 */
	static boolean musicOn, vibrateOn, featureOn = true, fixedMode;
	// levelCount is the number of levels open to the player, levelTotal the number there are
	static int levelCount, levelTotal;
	/**
	 * Indexed by level for the loading dialog and the HUD title.
	 */
	static String[] levelNames;
	/**
	 * The track playMusic queues; audioOn is only true when AudioPlayer has a player at this
	 * index.
	 */
	static int musicTrack = 5;
	/**
	 * Both grids are sized like the maze in the third loading step; pathMap then holds 100000 on
	 * walls and 0 everywhere else.
	 */
	static int[][] pathMap;
	static byte[][] pathWork;

	Game canvas;
	/**
	 * gap and unitSize scale with the screen width: a 240-pixel screen gives gap 4 and unitSize 5.
	 */
	int screenWidth, screenHeight, gap, unitSize;
	BitmapFont font, bodyFont;
	RenderUtil renderUtil;
	TextRenderer hud;
	// menu texts, a page a line, rows split at '='; the game's own words are page 1 of altItems
	String[][] mainItems, altItems;
	String[] words;
	// a message shown in place of the menu
	String helpText;
	// the sprite map and the image bank that creatures and inline text images are drawn from
	short[][] textTags;
	/**
	 * Slot i is loaded from "i" + i + ".png" by loadAll, so the slots run from i0.png to i14.png.
	 */
	Image[] textImages = new Image[15];
	boolean needsLoad = true;
	/**
	 * autoScroll is set again by refreshMenu and cleared by any key on menu page 30, which stops
	 * tick from advancing that page.
	 */
	boolean pendingRedraw, padText = true, autoScroll = true, compact;
	String url;
	/**
	 * While recordsOpen holds, paint draws the records over the menu and the next key only closes
	 * them.
	 */
	boolean linkAvailable = true, recordsOpen;
	// the rows that the menus show or hide
	boolean hasProgress, skipIntro, hasExtra = true, hasExtra2 = true, submenuEnabled = true, optionEnabled = true, flagA = true, flagB = true, audioOn;
	// sound effects on; the volume step from 1; shadows (0 on); view (0 eases, 1 centred)
	boolean flagC;
	/**
	 * saveProgress writes all three back; command only ever flips colorIndex and menuStateU
	 * between 0 and 1.
	 */
	int countIndex, colorIndex, menuStateU;
	/**
	 * The level picked in the menu, counted from 1; newGame and watchLink are passed levelChoice -
	 * 1.
	 */
	byte levelChoice = 1;
	// the device's graphics class; below 2 the in-game menu hides the shadows row
	int levelIndex = 2;
	// Bluetooth: 0 host, 1 join
	int menuState;
	/**
	 * menu is the main menu; gameMenu is the pause menu, rebuilt for each new game and each
	 * restart of a level.
	 */
	OptionsMenu menu, gameMenu;
	int screen = MENU;
	/**
	 * keysHeld keeps a bit for each key still down; keysTapped gathers the presses since the last
	 * tick and is cleared at its end, so a key pressed and released between two ticks still
	 * reaches playTick once.
	 */
	int keysHeld, keysTapped;

	// the world
	byte[][] maze;
	/**
	 * The maze is indexed [x][y], so mazeWidth is the column count; columns wrap round in
	 * isWalkable and drawWorld, rows never do.
	 */
	int mazeWidth;
	/**
	 * The same object as renderUtil.
	 */
	RenderUtil pathFinder;
	/**
	 * Slot 0, and slot 1 in the two-player game, hold the players; the enemies take the slots
	 * after them.
	 */
	Creature[] creatures;
	/**
	 * Counted from 0; its maze is the resource "l" + (level + 1).
	 */
	int level;
	/**
	 * Each array has one entry per player slot, 0 and 1.
	 */
	int[] playerPowers = new int[2], powerTimers = new int[2], scores = new int[2], lives = new int[2];
	int pendingHops;
	boolean boostAll;
	/**
	 * -1 while both players are in; otherwise the slot of the player who lost the last life, which
	 * the host sends to the joined phone.
	 */
	int fixedSlot = -1;
	byte[] chasers = new byte[5];
	/**
	 * playTick clears chaserCount and pathSearched at the start of every tick.
	 */
	int chaserCount;
	boolean pathSearched;
	/**
	 * All three grids are loaded in the constructor; shadowTable is the very grid that textTags
	 * holds.
	 */
	short[][] animTable, spriteParts, shadowTable;
	/**
	 * True while colorIndex is 0.
	 */
	boolean showShadows;
	/**
	 * scrollX and scrollY are the view's offset in screen pixels; viewSlot is the creature it
	 * follows, this phone's player until that player is out.
	 */
	int scrollX, scrollY, viewSlot;
	// tiles left to clear; the loading step; a banner over the game (its word on page 1 of
	// altItems, 0 for none) and what follows it
	int remaining, loadStep;
	/**
	 * showBanner is given 1 when a level is cleared, 2 when the last life is gone and 3 when the
	 * last level is cleared.
	 */
	int banner, bannerTimer;
	/**
	 * When set, the banner's end calls endGame instead of starting the next level.
	 */
	boolean gameEnds;
	// the two-player game: the link, this phone's player (0 hosts, 1 joined), the other phone's
	// keys, the keys not yet sent, the level starts counted, and the ticks since the last trade
	L2capLink link;
	/**
	 * Once a level starts, round runs from 1 to 127 (see startLevel), so it fits a signed byte and
	 * a round of 0 in a block means no level yet.
	 */
	int localSlot, remoteKeys, keysToSend, round, linkIdle;
	short[][] drawList = new short[64][3];
	/**
	 * drawOrder pairs a sort key with an index into drawList, so sorting moves only the pairs and
	 * drawList stays in place.
	 */
	int[][] drawOrder = new int[64][2];
	Random random = new Random();


	/**
	 * The reciprocal table, menu texts, level count and stored settings come first, then fonts,
	 * sprite grids and audio, and last the volume and the main menu, which tick and paint need
	 * from the start.
	 */
	AppHost(Game canvas)
	{
		this.canvas = canvas;
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		gap = screenWidth / 60;
		unitSize = screenWidth / 45;
		reciprocalTable = new int[reciprocalCount];
		for (int n = 1; n < reciprocalCount; n++)
			reciprocalTable[n] = 65536 / n;

		ResourceManager rm = ResourceManager.instance;
		mainItems = rm.splitKeyValues("st0");
		altItems = rm.splitKeyValues("st1");
		words = altItems[1];
		// setVolume divides by cappedOptionMax, so it is taken from the labels on page 12 of the
		// main menu before anything calls setVolume.
		Game.cappedOptionMax = (byte) mainItems[12].length;
		// Levels are counted by probing l1, l2 and so on until a resource has size 0; with l1 to
		// l5 present, levelTotal ends at 5.
		levelTotal = 0;
		while (rm.resourceSizeCapped("l" + (levelTotal + 1)) > 0)
			levelTotal++;
		readSettings();

		font = BitmapFont.create();
		bodyFont = BitmapFont.load("1", "1");
		hud = TextRenderer.create();
		hud.textColor = 0xFFFFFF;
		renderUtil = new RenderUtil(this, font);
		pathFinder = renderUtil;
		animTable = renderUtil.loadShortGrid("an", false);
		spriteParts = renderUtil.loadShortGrid("sp", false);
		textTags = renderUtil.loadShortGrid("sm", false);
		shadowTable = textTags;
		url = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
		// Any failure while starting audio is swallowed; audioOn then stays false, so playMusic
		// and triggerEvent queue nothing.
		try
		{
			AudioPlayer.initialize(this);
			AudioPlayer.startWorker();
			audioOn = AudioPlayer.players != null && AudioPlayer.players[musicTrack] != null;
		}
		catch (Throwable e)
		{
		}
		setVolume();
		// Makes the main menu, which tick and paint use without a null check.
		refreshMenu(false);
	}


	// copies the stored settings into the host
	private void readSettings()
	{
		// load must run first so the ResourceManager and Game statics hold the stored values.
		ResourceManager.load();
		musicOn = ResourceManager.firstOptionOn;
		vibrateOn = ResourceManager.secondOptionOn;
		flagC = Game.savedOption != 0;
		levelCount = ResourceManager.level;
		countIndex = Game.cappedOption;
		colorIndex = ResourceManager.cacheMode;
		menuStateU = ResourceManager.state;
		showShadows = colorIndex == 0;
	}


	// copies the host's settings, the level reached and the best score to the record store
	final void saveProgress()
	{
		ResourceManager.firstOptionOn = musicOn;
		ResourceManager.secondOptionOn = vibrateOn;
		// flagC is kept as the byte 1 or 0; readSettings reads any nonzero byte back as on.
		Game.savedOption = (byte) (flagC ? 1 : 0);
		ResourceManager.level = levelCount;
		Game.cappedOption = (byte) countIndex;
		ResourceManager.cacheMode = colorIndex;
		ResourceManager.state = menuStateU;
		ResourceManager.dirty = true;
		ResourceManager.save();
	}


	// Brings the main menu up to date: in place, its pages are rebuilt (the level list follows
	// levelCount); otherwise a new main menu is made, which opens on its first page.
	final void refreshMenu(boolean inPlace)
	{
		if (inPlace)
		{
			menu.loadItems();
			return;
		}
		padText = true;
		autoScroll = true;
		menu = new OptionsMenu((short) screenWidth, (short) screenHeight, "st0", this);
		screen = MENU;
	}


	// ---------------------------------------------------------------- ticks and keys

	final void tick()
	{
		// The trade runs before the screen's work, so playTick sees the latest remoteKeys. It may
		// end the game. On the LINK screen watchLink looks after the link instead.
		if (link != null && screen != LINK)
			exchange();
		// Menu page 30 scrolls on its own while autoScroll holds and scrollBar[3] is below 1.
		if (screen == MENU && menu.currentPage == 30)
		{
			if (autoScroll && menu.scrollBar[3] < 1)
				RenderUtil.advanceMotion(menu.scrollBar, 1);
			menu.stopScroll();
		}
		else if (screen == LOADING && loadStep < LOAD_STEPS && localSlot == 0)
			loadNext();
		else if (screen == PLAY && localSlot == 0)
			playTick();
		else if (screen == PLAY)
			follow(false);
		else if (screen == LINK)
			watchLink();
		// Taps are cleared after every screen's work has seen them.
		keysTapped = 0;
	}


	final void keyPressed(int key)
	{
		keysHeld |= key;
		keysTapped |= key;
		if (screen == MENU)
		{
			// While the records are shown, a key only closes them.
			if (recordsOpen)
				recordsOpen = false;
			else
			{
				if (menu.currentPage == 30)
					autoScroll = false;
				menuKey(menu, key);
			}
		}
		else if (screen == LOADING && loadStep >= LOAD_STEPS && localSlot == 0)
		{
			screen = PLAY;
			// Clearing the tap keeps the key that started play from also steering in the first
			// tick.
			keysTapped = 0;
			if (musicOn)
				playMusic();
		}
		else if (screen == PLAY && (key == KEY_SOFT_LEFT || key == KEY_SOFT_RIGHT) && banner == 0)
			screen = PAUSE;
		else if (screen == PAUSE)
			menuKey(gameMenu, key);
		else if (screen == LINK && (key == KEY_SOFT_LEFT || key == KEY_SOFT_RIGHT))
			endGame();
	}


	final void keyReleased(int key)
	{
		// keysTapped keeps the press until the next tick ends.
		keysHeld &= ~key;
	}


	private void menuKey(OptionsMenu m, int key)
	{
		// Up and down only move the selection; the other keys return a command string that command
		// carries out.
		switch (key)
		{
			case KEY_UP:
				m.moveUp();
				break;
			case KEY_DOWN:
				m.moveDown();
				break;
			case KEY_LEFT:
				command(m, m.handleLeft());
				break;
			case KEY_RIGHT:
				command(m, m.handleRight());
				break;
			case KEY_FIRE:
			case KEY_SOFT_LEFT:
				command(m, m.handleFire());
				break;
			case KEY_SOFT_RIGHT:
				command(m, m.selectCommand());
				break;
		}
	}


	// carries out what a menu returned
	private void command(OptionsMenu m, String c)
	{
		// SelectedEnter asks the menu for its fire command and carries that out in turn.
		if (c.equals("SelectedEnter"))
			command(m, m.handleFire());
		else if (c.equals("muz_on_of_s"))
			playMusic();
		else if (c.equals("muz_on_of_m") || c.equals("muz_on_of"))
			toggleSound();
		else if (c.startsWith("muz"))
			stepVolume(c);
		else if (c.equals("Sound_global_on_of"))
		{
			flagC = !flagC;
			saveProgress();
		}
		else if (c.equals("vibrator_on_of"))
			toggleVibrate();
		else if (c.equals("start_game"))
		{
			// From the main menu a new game starts at levelChoice; from the pause menu the current
			// level starts again.
			if (m != gameMenu)
				newGame(levelChoice - 1);
			else
			{
				// the level starts again; on the joined phone, whose host runs the level, play goes on
				gameMenu = new OptionsMenu((short) screenWidth, (short) screenHeight, "st1", this);
				screen = PLAY;
				if (localSlot == 0)
					startLevel(level);
			}
		}
		else if (c.equals("start_game_blue"))
		{
			// menuState 0 makes this phone the server; the link trades blocks of BLOCK bytes.
			L2capLink.serverMode = menuState == 0;
			link = new L2capLink(BLOCK);
			link.start();
			linkIdle = 0;
			screen = LINK;
		}
		else if (c.equals("continue"))
			newGame(levelCount - 1);
		else if (c.equals("exit_menu"))
			screen = PLAY;
		else if (c.equals("open_start_menu"))
			endGame();
		else if (c.startsWith("graph"))
		{
			// XOR with 1 flips between 0 and 1.
			colorIndex ^= 1;
			showShadows = colorIndex == 0;
			saveProgress();
		}
		else if (c.startsWith("acs_scr"))
		{
			menuStateU ^= 1;
			saveProgress();
		}
		else if (c.startsWith("disp_size"))
		{
			// display sizes from 24 to 40 screen pixels a tile, stepping round
			tileScreenWidth += c.endsWith("++") ? 4 : -4;
			// Example: at 40 a "++" gives 44 and wraps to 24; at 24 a "--" gives 20 and wraps to
			// 40.
			if (tileScreenWidth > 40)
				tileScreenWidth = 24;
			if (tileScreenWidth < 24)
				tileScreenWidth = 40;
			// Snaps the view so the scroll fits the new tile size at once.
			follow(true);
		}
		else if (c.equals("end"))
			quit();
	}


	// "muz++(-)" steps the volume round, "muz++" and "muz--" up and down to the ends
	private void stepVolume(String c)
	{
		// With cappedOptionMax 5: "muz++(-)" at 5 gives 6 and wraps to 1, "muz++" at 5 stays at 5,
		// and "muz--" at 1 gives 0 and stays at 1.
		countIndex += c.equals("muz--") ? -1 : 1;
		if (countIndex > Game.cappedOptionMax)
			countIndex = c.equals("muz++") ? Game.cappedOptionMax : 1;
		if (countIndex < 1)
			countIndex = 1;
		setVolume();
		saveProgress();
	}


	// the volume step as AudioPlayer's volume, 0 to 100
	private void setVolume()
	{
		// Integer division: step 3 of 5 gives 60, and the top step always gives 100.
		AudioPlayer.volume = countIndex * 100 / Game.cappedOptionMax;
		AudioPlayer.setVolume();
	}


	// the sound page's sound row: music on or off
	final void toggleSound()
	{
		if (musicOn)
			stopMusic();
		else
			playMusic();
		saveProgress();
	}


	final void toggleVibrate()
	{
		vibrateOn = !vibrateOn;
		if (vibrateOn)
			AudioPlayer.vibrate2();
		saveProgress();
	}


	private void playMusic()
	{
		// musicOn is set even when audioOn is false, so the setting is still kept and saved.
		musicOn = true;
		if (audioOn)
			AudioPlayer.queueTrack(musicTrack);
	}


	static final void stopMusic()
	{
		musicOn = false;
		AudioPlayer.stopAll();
	}


	// a game event plays its track while sound effects are on
	final void triggerEvent(int track)
	{
		// flagC is the sound-effects switch, so with it off, events play nothing.
		if (flagC && audioOn)
			AudioPlayer.queueTrack(track);
	}


	// a chasing enemy asks for the chase track; -1 withdraws the request
	final void signalChase(int slot)
	{
		// With sound effects off, every request becomes -1.
		AudioPlayer.requestedTrack = slot >= 0 && flagC ? TRACK_CHASE : -1;
	}


	private void quit()
	{
		// Clearing running ends Game's loop after its current pass.
		canvas.running = false;
		if (link != null)
			link.closeConnections();
		AudioPlayer.shutdown();
		NET_Lizard.quit();
	}


	// Bluetooth can be used when the phone's local device can be had
	final boolean hasBlueSave()
	{
		// Any Throwable, including an error on a phone without the Bluetooth API, reads as no
		// Bluetooth.
		try
		{
			return LocalDevice.getLocalDevice() != null;
		}
		catch (Throwable e)
		{
			return false;
		}
	}


	// ---------------------------------------------------------------- images

	// loads the image bank's slots that are empty
	final void loadAll()
	{
		// Filled slots are kept, so clearSlot followed by loadAll reloads just that image.
		for (int i = 0; i < textImages.length; i++)
			if (textImages[i] == null)
				textImages[i] = renderUtil.loadImage("i" + i + ".png", false);
		needsLoad = false;
	}


	final void clearSlot(int i)
	{
		textImages[i] = null;
	}


	// ---------------------------------------------------------------- the game

	final int randomInt(int n)
	{
		// The unsigned shift clears the sign bit, so the result lies in 0 to n - 1; n must be at
		// least 1.
		return (random.nextInt() >>> 1) % n;
	}


	// maze pixels to screen pixels
	static final int projectX(int x)
	{
		// Shifting by 5 divides by 32: with 24-pixel tiles, maze pixel 64 lands on screen pixel
		// 48. For negative values the shift rounds down.
		return x * tileScreenWidth >> 5;
	}


	static final int projectY(int y)
	{
		return y * tileScreenWidth >> 5;
	}


	// a new game; in the two-player game the joined phone waits for the level that the host sends
	private void newGame(int lvl)
	{
		// The two-player game is exactly a game started while a link exists.
		fixedMode = link != null;
		fixedSlot = -1;
		viewSlot = localSlot;
		scores[0] = scores[1] = 0;
		lives[0] = lives[1] = LIVES;
		gameMenu = new OptionsMenu((short) screenWidth, (short) screenHeight, "st1", this);
		round = 0;
		loadStep = 0;
		screen = LOADING;
		// The joined phone starts nothing here; its level arrives through readState.
		if (localSlot == 0)
			startLevel(lvl);
	}


	// the loading screen, which loads the level one step a tick
	private void startLevel(int lvl)
	{
		level = lvl;
		loadStep = 0;
		banner = 0;
		screen = LOADING;
		// round steps 0 to 1, 1 to 2, and 127 back to 1, so it never returns to 0. Each level
		// start, even a restart of the same level, gives the joined phone a new value to notice.
		round = round % 127 + 1;
	}


	private void loadNext()
	{
		// The post-increment leaves loadStep as the number of steps done; after case 3 it equals
		// LOAD_STEPS, tick stops calling here, and a key starts play.
		switch (loadStep++)
		{
			case 0:
				loadAll();
				break;
			case 1:
				maze = RenderUtil.loadByteGrid("l" + (level + 1));
				mazeWidth = maze.length;
				break;
			case 2:
				// Sizes the path grids and counts every DOT, CONFUSE and BONUS tile into
				// remaining, which credit counts down; the level is cleared at 0.
				pathMap = new int[mazeWidth][maze[0].length];
				pathWork = new byte[mazeWidth][maze[0].length];
				remaining = 0;
				for (int x = 0; x < mazeWidth; x++)
					for (int y = 0; y < maze[0].length; y++)
					{
						if (maze[x][y] == WALL)
							pathMap[x][y] = 100000;
						if (maze[x][y] >= DOT && maze[x][y] <= BONUS)
							remaining++;
					}
				break;
			case 3:
				// makeCreatures turns the home tiles into floor, and the view then snaps to the
				// player.
				makeCreatures();
				follow(true);
				break;
		}
	}


	// the players (slots 0 and 1 in the two-player game) and the enemies, each at its home tile
	private void makeCreatures()
	{
		// Homes are scanned row by row. Tier 0 homes are players: in the two-player game the first
		// goes to slot 0 and the second to slot 1, while alone only the first is used and later
		// ones just become floor. Every other tier takes the next slot after the players. The
		// level needs a tier 0 home for each player, since playTick uses creatures[0] and, with
		// two players, creatures[1].
		int players = fixedMode ? 2 : 1;
		Creature[] made = new Creature[16];
		int count = players;
		Creature.resetBonus();
		for (int y = 0; y < maze[0].length; y++)
			for (int x = 0; x < mazeWidth; x++)
			{
				// Tiles below HOME give a negative tier and are left alone.
				int tier = maze[x][y] - HOME;
				if (tier < 0)
					continue;
				maze[x][y] = FLOOR;
				if (tier == 0)
				{
					if (players > 0)
						made[fixedMode ? 2 - players : 0] = new Creature(this, x, y, 4, 3, 0, fixedMode ? 2 - players : 0);
					players--;
				}
				else
				{
					made[count] = new Creature(this, x, y, 4, 3, tier, count);
					count++;
				}
			}
		creatures = new Creature[count];
		System.arraycopy(made, 0, creatures, 0, count);
		// Powers end with each new level.
		playerPowers[0] = playerPowers[1] = 0;
		powerTimers[0] = powerTimers[1] = 0;
	}


	private void playTick()
	{
		// While a banner shows, the world stands still and only its timer runs; afterBanner is
		// called when the timer reaches 0.
		if (banner != 0)
		{
			if (--bannerTimer <= 0)
				afterBanner();
			return;
		}
		pathSearched = false;
		chaserCount = 0;
		// Player 0 takes held and tapped keys, so a short tap still counts.
		steer(creatures[0], keysHeld | keysTapped);
		if (fixedMode)
			steer(creatures[1], remoteKeys);
		// The loop stops once a banner appears, for example after a last life, so the remaining
		// creatures skip that tick.
		for (int i = 0; i < creatures.length && banner == 0; i++)
		{
			creatures[i].update();
			creatures[i].advanceFrame();
		}
		// A power lasts POWER_TIME ticks and is cleared on the tick its timer reaches 0.
		for (int p = 0; p < 2; p++)
			if (powerTimers[p] > 0 && --powerTimers[p] == 0)
				playerPowers[p] = 0;
		follow(false);
		if (remaining <= 0 && banner == 0)
		{
			// a cleared maze opens the next level; after the last one the game is won
			if (level + 1 < levelTotal)
			{
				// levelCount counts open levels from 1 and only grows: clearing level index 2
				// opens a fourth level, so it becomes at least 4.
				if (levelCount < level + 2)
					levelCount = level + 2;
				saveProgress();
				showBanner(1, false);
			}
			else
				showBanner(3, true);
		}
	}


	// Creature reads its left input as a step to the right and its up input as a step down, so each
	// key is handed on as the input that moves that way on the screen.
	private void steer(Creature c, int keys)
	{
		c.setMoveInput((keys & KEY_RIGHT) != 0, (keys & KEY_DOWN) != 0, (keys & KEY_LEFT) != 0, (keys & KEY_UP) != 0, (keys & KEY_FIRE) != 0);
	}


	private void showBanner(int code, boolean ends)
	{
		banner = code;
		bannerTimer = BANNER_TIME;
		gameEnds = ends;
	}


	private void afterBanner()
	{
		if (gameEnds)
			endGame();
		else
			startLevel(level + 1);
	}


	// the game's end: the best score is kept, the link closed, and a new main menu made
	private void endGame()
	{
		banner = 0;
		// The best score kept is this phone's player's.
		if (scores[localSlot] > Game.packedOption)
			Game.packedOption = scores[localSlot];
		saveProgress();
		AudioPlayer.shutdown();
		if (link != null)
		{
			link.closeConnections();
			// With the link dropped, tick stops trading and the next newGame makes a one-player
			// game.
			link.reset();
			link = null;
		}
		fixedMode = false;
		// Back to slot 0, so ticks run the game locally again.
		localSlot = 0;
		refreshMenu(false);
	}


	// ---------------------------------------------------------------- the two-player game

	// waits for the link: once joined the game starts, and a link that could not be made ends it
	private void watchLink()
	{
		if (L2capLink.connected)
		{
			// This phone's slot is the menu choice: 0 hosts, 1 joins. Both phones call newGame,
			// but only the host starts the level.
			localSlot = menuState;
			newGame(levelChoice - 1);
		}
		else if (!link.thread.isAlive())
			endGame();
	}


	// Each tick the phones trade a block: the joined phone sends its keys, the host what the joined
	// phone shows. A wake-up each tick restarts a trade whose wake-up came before the link waited.
	private void exchange()
	{
		// The game ends when the link drops or after LINK_TIMEOUT ticks with no finished trade,
		// about 5 seconds at 50 ms a tick.
		if (!L2capLink.connected || ++linkIdle > LINK_TIMEOUT)
		{
			endGame();
			return;
		}
		// Keys gather between trades, so presses made while a trade is pending are not lost.
		keysToSend |= keysHeld | keysTapped;
		if (L2capLink.exchanged)
		{
			linkIdle = 0;
			// renderUtil serves as the block reader and writer by pointing its data and position
			// at each buffer in turn.
			RenderUtil io = renderUtil;
			io.data = link.receiveBuffer;
			io.position = 0;
			// The host reads the joined phone's keys and answers with its state; the joined phone
			// reads the state and answers with its keys.
			if (localSlot == 0)
				remoteKeys = io.readByte();
			else
				readState(io);
			io.data = link.sendBuffer;
			io.position = 0;
			if (localSlot == 0)
				writeState(io);
			else
				io.writeByte((byte) keysToSend);
			keysToSend = 0;
			// Cleared so one received block is read only once.
			L2capLink.exchanged = false;
		}
		link.wakeUp();
	}


	void writeState(RenderUtil io)
	{
		// Layout: round, level and a loading flag, and nothing more while loading. Otherwise
		// banner, fixedSlot, then a 2-byte score and 1-byte lives for each player, 11 bytes per
		// creature and last the maze. readState reads the same order, and the whole must fit in
		// BLOCK bytes.
		io.writeByte((byte) round);
		io.writeByte((byte) level);
		io.writeByte((byte) (screen == LOADING ? 0 : 1));
		if (screen == LOADING)
			return;
		io.writeByte((byte) banner);
		io.writeByte((byte) fixedSlot);
		for (int p = 0; p < 2; p++)
		{
			io.writeShort((short) scores[p]);
			io.writeByte((byte) lives[p]);
		}
		for (int i = 0; i < creatures.length; i++)
		{
			Creature c = creatures[i];
			io.writeShort((short) c.pixelX);
			io.writeShort((short) c.pixelY);
			io.writeShort((short) c.hopTimer);
			io.writeByte(c.frame);
			io.writeByte(c.frameTimer);
			io.writeByte(c.blockTimer);
			io.writeByte((byte) c.tileX);
			io.writeByte((byte) c.tileY);
		}
		io.writeByteRows(maze);
	}


	// the joined phone: a new level start loads the level, then the game is shown as the host has it
	void readState(RenderUtil io)
	{
		// A round of 0 means the host has no level yet.
		int r = io.readByte();
		if (r == 0)
			return;
		int lvl = io.readByte();
		boolean loading = io.readByte() == 0;
		// A new round means a new level start: all four load steps run at once, making a new maze
		// and creatures to match the host's.
		if (r != round)
		{
			round = r;
			level = lvl;
			for (loadStep = 0; loadStep < LOAD_STEPS;)
				loadNext();
		}
		// While the host loads, so does this phone, unless its pause menu is open.
		if (loading)
		{
			if (screen != PAUSE)
				screen = LOADING;
			return;
		}
		if (screen == LOADING)
		{
			screen = PLAY;
			if (musicOn)
				playMusic();
		}
		banner = io.readByte();
		fixedSlot = io.readByte();
		// Once a player is out, the view follows the other one.
		if (fixedSlot >= 0)
			viewSlot = 1 - fixedSlot;
		for (int p = 0; p < 2; p++)
		{
			scores[p] = io.readShort();
			int left = io.readByte();
			// When this phone's player loses a life, the phone vibrates here too, as loseLife does
			// on the host.
			if (p == localSlot && left < lives[p] && vibrateOn)
				AudioPlayer.vibrate2();
			lives[p] = left;
		}
		// The loop relies on both phones having built their creature lists from the same level
		// file.
		for (int i = 0; i < creatures.length; i++)
		{
			Creature c = creatures[i];
			int before = c.pixelX;
			c.pixelX = io.readShort();
			// the view follows its player across the maze's seam, as Creature has it on the host
			if (i == viewSlot && Math.abs(c.pixelX - before) > mazeWidth * 16)
				scrollX += (c.pixelX > before ? 1 : -1) * mazeWidth * tileScreenWidth;
			c.pixelY = io.readShort();
			c.hopTimer = io.readShort();
			c.frame = io.readByte();
			c.frameTimer = io.readByte();
			c.blockTimer = io.readByte();
			c.tileX = io.readByte();
			c.tileY = io.readByte();
		}
		// The maze is replaced whole.
		maze = io.readByteRows();
	}


	// the view follows viewSlot, easing toward it or keeping it centred
	private void follow(boolean snap)
	{
		// There is nothing to follow before the first level is loaded.
		if (creatures == null)
			return;
		Creature c = creatures[viewSlot];
		// top is the height of the HUD strip.
		int top = hud.getLineHeight() + gap;
		// Horizontally the player is centred with no limit, since the maze wraps.
		int x = projectX(c.pixelX) - (screenWidth >> 1);
		int y = projectY(c.pixelY) - top - ((screenHeight - top) >> 1);
		int bottom = projectY(maze[0].length * Creature.tileHeight) - screenHeight;
		// The bottom limit is applied first, so a maze shorter than the screen ends up at -top,
		// its first row just under the HUD.
		if (y > bottom)
			y = bottom;
		if (y < -top)
			y = -top;
		// Eased, the view moves a sixth of the gap each tick: 60 pixels away it moves 10, and gaps
		// under 6 pixels round to no move.
		if (snap || menuStateU == 1)
		{
			scrollX = x;
			scrollY = y;
		}
		else
		{
			scrollX += (x - scrollX) / 6;
			scrollY += (y - scrollY) / 6;
		}
	}


	final boolean isWalkable(int x, int y, int kind)
	{
		// Rows outside the maze are blocked; columns wrap, so x = -1 tests the last column.
		if (y < 0 || y >= maze[0].length)
			return false;
		return maze[(x + mazeWidth) % mazeWidth][y] != WALL;
	}


	// a player on a tile: it takes what lies there and meets the enemies on it
	final void visitTile(int x, int y, int slot, boolean vulnerable)
	{
		// Read before clearing so credit sees the item.
		byte taken = maze[x][y];
		if (taken >= DOT && taken <= BONUS)
			maze[x][y] = FLOOR;
		credit(taken, slot);
		for (int i = 0; i < creatures.length; i++)
		{
			Creature c = creatures[i];
			// Players (tier 0) and enemies on other tiles are skipped.
			if (c.tier < 1 || c.tileX != x || c.tileY != y)
				continue;
			if (c.delay > 0)
			{
				// a confused enemy is caught and runs home; one on its way home does no harm
				if (!c.alerted)
				{
					c.setState(1);
					scores[slot] += 200;
					triggerEvent(TRACK_CAUGHT);
				}
			}
			else if (vulnerable)
			{
				// loseLife resets every creature, so the loop stops here.
				loseLife(slot);
				return;
			}
		}
	}


	// a hop's take-off and landing: the tile takes value, and what lay there is the player's
	final void stampTile(int x, int y, int value, int slot)
	{
		byte taken = maze[x][y];
		// value is written whatever the tile held; credit only counts items.
		maze[x][y] = (byte) value;
		credit(taken, slot);
	}


	private void credit(byte taken, int slot)
	{
		// Only DOT, CONFUSE and BONUS count, and each one taken lowers remaining.
		if (taken < DOT || taken > BONUS)
			return;
		remaining--;
		if (taken == DOT)
		{
			scores[slot] += 10;
			return;
		}
		triggerEvent(TRACK_ITEM);
		scores[slot] += 50;
		// CONFUSE calls setState(0) on every enemy; BONUS gives a random power from POWERS for
		// POWER_TIME ticks, replacing any power held.
		if (taken == CONFUSE)
		{
			for (int i = 0; i < creatures.length; i++)
				if (creatures[i].tier >= 1)
					creatures[i].setState(0);
		}
		else
		{
			playerPowers[slot] = POWERS[randomInt(POWERS.length)];
			powerTimers[slot] = POWER_TIME;
		}
	}


	private void loseLife(int slot)
	{
		lives[slot]--;
		triggerEvent(TRACK_CAUGHT);
		if (vibrateOn && slot == localSlot)
			AudioPlayer.vibrate2();
		// Every creature goes back by reset, and the caught player gets BLINK ticks of blockTimer.
		for (int i = 0; i < creatures.length; i++)
			creatures[i].reset();
		creatures[slot].blockTimer = BLINK;
		if (lives[slot] > 0)
			return;
		// the last life: in the two-player game the player is out, and the view follows the other
		if (fixedMode && fixedSlot < 0)
		{
			fixedSlot = slot;
			viewSlot = 1 - slot;
		}
		else
			showBanner(2, true);
	}


	// ---------------------------------------------------------------- drawing

	final void paint(Graphics g)
	{
		// renderUtil draws with the Graphics it is handed here.
		renderUtil.graphics = g;
		g.setClip(0, 0, screenWidth, screenHeight);
		if (screen == MENU)
		{
			menu.paint(g);
			if (recordsOpen)
				drawRecords(g);
		}
		else if (screen == LINK)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// words[8] while hosting, words[9] while joining.
			renderUtil.drawCenteredText(g, font, words[8 + menuState], 0, 0, screenWidth, screenHeight, true, 0x000040, 160, gap * 2, gap * 4);
		}
		else if (screen == LOADING)
		{
			// The prompt words[0] appears only on the host, once all steps are done.
			String[] lines = loadStep < LOAD_STEPS || localSlot != 0 ? new String[] { levelNames[level] } : new String[] { levelNames[level], words[0] };
			renderUtil.drawDialog(g, true, font, null, null, lines, gap * 4, gap * 8, unitSize * 2, unitSize * 2, loadStep, LOAD_STEPS + 1);
		}
		else
		{
			drawWorld(g);
			drawHud(g);
			if (screen == PAUSE)
				gameMenu.paint(g);
			else if (banner != 0)
				renderUtil.drawCenteredText(g, font, words[banner], 0, 0, screenWidth, screenHeight, true, 0x000040, 160, gap * 2, gap * 4);
		}
	}


	// the loading bar: the steps done, then a box at its head; true once the level is loaded
	final boolean drawProgressBar(Graphics g, int x, int y, int w, int h, int cell, int start)
	{
		g.setColor(0x29559C);
		// The frame spans cell × (LOAD_STEPS + 1) + w pixels from start: with cell 10 and w 8,
		// that is 58 pixels.
		g.drawRect(start, y, cell * (LOAD_STEPS + 1) + w, h);
		g.fillRect(start, y, x - start, h);
		g.setColor(0xFFE080);
		g.fillRect(x, y, w, h);
		return loadStep >= LOAD_STEPS;
	}


	private void drawWorld(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// th is a tile's height on screen.
		int tw = tileScreenWidth, th = projectY(Creature.tileHeight), h = maze[0].length;
		// The first visible column, rounding down for negative offsets: scrollX -5 with tw 32
		// gives (-5 - 31) / 32 = -1.
		int first = scrollX >= 0 ? scrollX / tw : (scrollX - tw + 1) / tw;
		for (int col = first; col * tw - scrollX < screenWidth; col++)
		{
			// Columns wrap: column -1 draws maze column mazeWidth - 1.
			int mx = (col % mazeWidth + mazeWidth) % mazeWidth;
			int sx = col * tw - scrollX;
			for (int row = 0; row < h; row++)
			{
				int sy = row * th - scrollY;
				// Rows wholly above or below the screen are skipped.
				if (sy + th < 0 || sy > screenHeight)
					continue;
				// FLOOR and homes draw nothing.
				switch (maze[mx][row])
				{
					case WALL:
						g.setColor(0x29559C);
						g.fillRect(sx, sy, tw, th);
						break;
					case DOT:
						g.setColor(0xFFE080);
						g.fillRect(sx + (tw >> 1) - 2, sy + (th >> 1) - 2, 4, 4);
						break;
					case CONFUSE:
						g.setColor(0xFFFFFF);
						g.fillArc(sx + (tw >> 2), sy + (th >> 2), tw >> 1, th >> 1, 0, 360);
						break;
					case BONUS:
						g.setColor(0x40E0E0);
						g.fillRect(sx + (tw >> 2), sy + (th >> 2), tw >> 1, th >> 1);
						break;
				}
			}
		}
		// each creature's draw entries, nearer rows last and shadows under sprites
		int n = 0, mazeScreen = mazeWidth * tw;
		// Another creature is taken only while more than 8 entries are free.
		for (int i = 0; i < creatures.length && n < drawList.length - 8; i++)
		{
			Creature c = creatures[i];
			int x = projectX(c.pixelX) - scrollX, shift = 0;
			// A creature more than two tiles off one side is drawn a maze width over, so one
			// across the seam shows where the view sees it.
			if (x < -tw * 2)
				shift = mazeScreen;
			else if (x > screenWidth + tw * 2)
				shift = -mazeScreen;
			int end = c.collectCandidates(drawList, n, shift, 0);
			for (; n < end; n++)
			{
				// The key is 2 × pixelY, plus 1 for negative entries: pixelY 100 gives 200 or 201,
				// so any row difference outranks the sign.
				drawOrder[n][0] = c.pixelY * 2 + (drawList[n][0] < 0 ? 1 : 0);
				drawOrder[n][1] = n;
			}
		}
		RenderUtil.sortByFirst(drawOrder, n);
		for (int i = 0; i < n; i++)
		{
			short[] e = drawList[drawOrder[i][1]];
			// abs undoes the sign that served as a mark in the sort key.
			renderUtil.drawSpriteFrame(g, Math.abs(e[0]), e[1], e[2], textTags, textImages, 8, 0, 0, screenWidth, screenHeight);
		}
		// Sprite drawing can leave a narrower clip.
		g.setClip(0, 0, screenWidth, screenHeight);
	}


	private void drawHud(Graphics g)
	{
		int h = hud.getLineHeight() + gap;
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, h);
		hud.drawString(g, levelNames[level], gap, gap >> 1, Graphics.TOP | Graphics.LEFT);
		// The HUD shows viewSlot's player, so a player who is out sees the other one's score and
		// lives.
		hud.drawString(g, words[4] + " " + scores[viewSlot] + "  " + words[5] + " " + lives[viewSlot], screenWidth - gap, gap >> 1, Graphics.TOP | Graphics.RIGHT);
	}


	// the records: the best score and the level reached
	private void drawRecords(Graphics g)
	{
		int line = hud.getLineHeight();
		TranslucentCanvas.fillTranslucentRect(g, gap * 4, (screenHeight >> 1) - line * 2, screenWidth - gap * 8, line * 4, 0x000040, 200);
		// The best score is Game.packedOption; the level is levelCount.
		hud.drawString(g, words[6] + ": " + Game.packedOption, screenWidth >> 1, (screenHeight >> 1) - line, Graphics.TOP | Graphics.HCENTER);
		hud.drawString(g, words[7] + ": " + levelCount, screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
	}
}
