/*
 * Plays the game headless through Phone: each test starts a fresh phone, mostly walks the menus
 * into a new game, then presses keys, runs host ticks or calls AppHost.visitTile and
 * Creature.update directly. The tests read creatures[0] as the player and creatures[1] as an
 * enemy, and check the host's shared maze, remaining, scores, lives and screen, plus the settings
 * record. A key pressed and not released keeps acting over the following ticks, which is how the
 * player is walked.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The single-player game: the job through the menus and keys, then the rules it rests on. */
public class GameTest
{
	@Test
	public void aNewGameLoadsThenThePlayerWalksClearsTilesAndScores() throws Exception
	{
		Phone phone = new Phone();
		phone.startGame();
		AppHost host = phone.host;
		assertEquals(AppHost.PLAY, host.screen);
		Creature player = host.creatures[0];
		// The start column and the item count are kept to measure the walk: with remaining at 100
		// before and 97 after, the score must be 10 × 3 = 30.
		int x = player.tileX, remaining = host.remaining;
		phone.game.keyPressed(Phone.LEFT);
		phone.ticks(20);
		phone.game.keyReleased(Phone.LEFT);
		assertTrue(player.tileX < x);
		assertEquals(AppHost.FLOOR, host.maze[x - 1][player.tileY]);
		assertTrue(host.remaining < remaining);
		assertEquals(10 * (remaining - host.remaining), host.scores[0]);
		phone.paint();
	}


	@Test
	public void aConfusedEnemyIsCaughtAndRunsHome() throws Exception
	{
		Phone phone = new Phone();
		phone.startGame();
		AppHost host = phone.host;
		Creature player = host.creatures[0], enemy = host.creatures[1];
		// Puts a CONFUSE item under the player and counts it in remaining, so the visit below has
		// an item to collect.
		host.maze[player.tileX][player.tileY] = AppHost.CONFUSE;
		host.remaining++;
		host.visitTile(player.tileX, player.tileY, 0, true);
		assertTrue("the item confuses every enemy", enemy.delay > 0 && host.creatures[3].delay > 0);
		// Meeting the confused enemy on its tile costs no life; the expected score is 50 for the
		// item plus 200 for the enemy.
		host.visitTile(enemy.tileX, enemy.tileY, 0, true);
		assertTrue(enemy.alerted);
		assertEquals(50 + 200, host.scores[0]);
		assertEquals(AppHost.LIVES, host.lives[0]);
		phone.ticks(3);
		assertFalse("home again, it chases once more", enemy.alerted);
		assertEquals(0, enemy.delay);
	}


	@Test
	public void aChasingEnemyCostsALifeSendsEveryoneHomeAndThePlayerBlinks() throws Exception
	{
		Phone phone = new Phone();
		phone.startGame();
		AppHost host = phone.host;
		Creature player = host.creatures[0], enemy = host.creatures[1];
		phone.game.keyPressed(Phone.LEFT);
		// The key stays held, so the player is away from home and being sent back can be seen.
		phone.ticks(20);
		assertTrue(player.tileX != player.homeX);
		// The enemy is not confused, so this meeting costs a life and sends the creatures home.
		host.visitTile(enemy.tileX, enemy.tileY, 0, true);
		assertEquals(AppHost.LIVES - 1, host.lives[0]);
		assertEquals(player.homeX, player.tileX);
		assertTrue(player.blockTimer > 0);
		phone.ticks(1);
		// The last argument is false while blockTimer runs, and with false the blinking player
		// keeps its lives.
		host.visitTile(enemy.tileX, enemy.tileY, 0, player.blockTimer <= 0);
		assertEquals("a blinking player may not be hit", AppHost.LIVES - 1, host.lives[0]);
	}


	@Test
	public void aClearedMazeOpensAndSavesTheNextLevel() throws Exception
	{
		Phone phone = new Phone();
		phone.startGame();
		AppHost host = phone.host;
		// Visits every tile holding an item from DOT to BONUS with the last argument false, so no
		// creature meeting is checked and remaining falls to zero.
		for (int x = 0; x < host.mazeWidth; x++)
			for (int y = 0; y < host.maze[0].length; y++)
				if (host.maze[x][y] >= AppHost.DOT && host.maze[x][y] <= AppHost.BONUS)
					host.visitTile(x, y, 0, false);
		assertEquals(0, host.remaining);
		// One tick notices the cleared maze: levelCount becomes 2, and byte 4 of the settings
		// record holds it, the level's byte in MenuRulesTest's layout.
		phone.ticks(1);
		assertEquals(2, AppHost.levelCount);
		assertEquals(2, RecordStore.openRecordStore(Game.settingsStoreName, false).getRecord(1)[4]);
		phone.ticks(AppHost.BANNER_TIME);
		assertEquals(AppHost.LOADING, host.screen);
		assertEquals(1, host.level);
	}


	@Test
	public void theLastLifeEndsTheGameKeepingTheBestScoreWhichRecordsShows() throws Exception
	{
		Phone phone = new Phone();
		phone.startGame();
		AppHost host = phone.host;
		Creature enemy = host.creatures[1];
		// With one life left and a score of 500, the hit below ends the game and 500 becomes the
		// best score.
		host.lives[0] = 1;
		host.scores[0] = 500;
		host.visitTile(enemy.tileX, enemy.tileY, 0, true);
		phone.ticks(AppHost.BANNER_TIME);
		assertEquals(AppHost.MENU, host.screen);
		// packedOption keeps the best score, saved in bytes 6 and 7 high byte first: 500 is 1 ×
		// 256 + 244.
		assertEquals(500, Game.packedOption);
		byte[] stored = RecordStore.openRecordStore(Game.settingsStoreName, false).getRecord(1);
		assertEquals(500, Game.bytesToInt(stored[6], stored[7]));
		// From the main menu these keys open the records view, and one more FIRE closes it.
		phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertTrue(host.recordsOpen);
		phone.paint();
		phone.press(Phone.FIRE);
		assertFalse(host.recordsOpen);
	}


	@Test
	public void findPathGoesAroundAWall() throws Exception
	{
		Phone phone = new Phone();
		int[][] map = new int[3][3];
		// Column 1 blocks rows 0 and 1 with a cost of 100000, so row 2 is the only way from column
		// 0 to column 2.
		map[1][0] = map[1][1] = 100000;
		short[] step = phone.host.pathFinder.findPath(map, new byte[3][3], 0, 0, 2, 0, 0, false, false, 100);
		assertArrayEquals("first down the open column, where the path turns", new short[] { 0, 2 }, step);
		// a tall grid whose frontier outgrows twice its width: two heads meet on column 2
		map = new int[3][9];
		map[1][4] = 100000;
		assertNotNull(phone.host.pathFinder.findPath(map, new byte[3][9], 0, 4, 2, 0, 0, false, false, 100));
		// the same grid with every cell raised by earlier searches: the frontier waits in wTime
		map = new int[3][9];
		map[1][4] = 100000;
		byte[][] raised = new byte[3][9];
		for (int x = 0; x < 3; x++)
			java.util.Arrays.fill(raised[x], (byte) 1);
		assertNotNull(phone.host.pathFinder.findPath(map, raised, 0, 4, 2, 0, 0, false, true, 100));
	}


	@Test
	public void theChaserListGrowsBeforeItFills() throws Exception
	{
		Phone phone = new Phone();
		phone.startGame();
		AppHost host = phone.host;
		Creature enemy = host.creatures[1];
		enemy.skipCount = 0;
		// A full two-slot list: update must grow the array before it can add the enemy at index 2.
		host.chasers = new byte[2];
		host.chaserCount = 2;
		enemy.update();
		assertEquals(3, host.chaserCount);
		assertEquals(enemy.slot, host.chasers[2]);
	}


	@Test
	public void theInGameMenuPausesChangesWhatItsValuesNameAndResumes() throws Exception
	{
		Phone phone = new Phone();
		phone.startGame();
		AppHost host = phone.host;
		phone.press(Phone.SOFT_LEFT);
		assertEquals(AppHost.PAUSE, host.screen);
		phone.ticks(10);
		assertEquals("paused", host.creatures[1].homeX, host.creatures[1].tileX);
		short[][] entries = new short[8][3];
		assertEquals("a shadow and a sprite", 2, host.creatures[0].collectCandidates(entries, 0, 0, 0));
		// The fourth row changes colorIndex, which turns shadows off, so one candidate is
		// collected instead of two.
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(1, host.colorIndex);
		assertEquals("shadows off", 1, host.creatures[0].collectCandidates(entries, 0, 0, 0));
		// The next row switches tiles from 32 to 28 pixels; projectX scales by 28/32, so 96 maps
		// to 84.
		phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(28, AppHost.tileScreenWidth);
		assertEquals(28 * 3, AppHost.projectX(32 * 3));
		phone.press(Phone.DOWN, Phone.RIGHT);
		assertEquals(1, host.menuStateU);
		assertEquals(1, ResourceManager.state);
		assertEquals(1, ResourceManager.cacheMode);
		phone.paint();
		phone.press(Phone.SOFT_RIGHT);
		assertEquals("back resumes", AppHost.PLAY, host.screen);
		// Pause again, then UP and FIRE twice: the leave row, then yes above the preselected no,
		// as on the exit question.
		phone.press(Phone.SOFT_LEFT, Phone.UP, Phone.UP, Phone.FIRE, Phone.UP, Phone.FIRE);
		assertEquals("main menu, after yes", AppHost.MENU, host.screen);
	}
}
