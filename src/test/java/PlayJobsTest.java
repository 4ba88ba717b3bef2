/*
 * Play tests on one session started in play on world 0, run in name order: a digs and thrusts, b
 * fills the cargo, the two c tests cover quest panels, d checks hull damage and e opens each
 * game-menu screen. Tests lay out cells with setTile and move the player with placePlayer. That
 * helper opens the game menu to hold play, calls GameEngine's private teleportTo, refills the hull
 * and closes the menu. rests and panel build the Conditions that GameHarness.waitFor polls. Each
 * test leaves the player and the static GameEngine state where it stopped; ItemWorldJobsTest
 * reuses placePlayer and rests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play jobs 1-3: digging, the message panel, the game menu and its six screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {

	@BeforeClass
	public static void startPlay() throws Exception {
		GameHarness.startInPlay();
	}

	/** Puts the player on an open cell while the game menu holds play, then resumes play. */
	static void placePlayer(int col, int row) throws Exception {
		// The game menu, screenState 12, holds play while the cell and position change.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(12, GameEngine.screenState);
		// Tile 100 is a dug cell below the surface, so the target cell is open.
		GameEngine.setTile(col, row, (byte) 100);
		Method m = GameEngine.class.getDeclaredMethod("teleportTo", new Class[] { int.class, int.class });
		m.setAccessible(true);
		m.invoke(null, new Object[] { new Integer(col), new Integer(row) });
		// Refilling the hull means any fall after the teleport starts from full hull, which test d
		// needs to see fall damage.
		GameEngine.upgradeState[2][0] = GameEngine.upgradeState[2][1];
		GameHarness.press(GameHarness.LEFT_SOFT);
	}

	static GameHarness.Condition rests(final int col, final int row) {
		return new GameHarness.Condition() {
			public boolean holds() {
				return GameEngine.playerCol == col && GameEngine.playerRow == row && GameEngine.velY == 0
						&& !GameEngine.isMoving;
			}
		};
	}

	static void digDown(int col, int row) throws Exception {
		GameHarness.press(GameHarness.DOWN);
		GameHarness.waitFor("the dig down", rests(col, row));
	}

	@Test
	public void a_moveDigAndThrustChangeScoreMoneyAndFuel() throws Exception {
		Field f = GameEngine.class.getDeclaredField("levelData");
		f.setAccessible(true);
		byte[] map = (byte[]) f.get(null);
		int dirt = 0, empty = 0;
		// Scans map rows 20 to 367 at 16 cells a row: there must be some dirt (51 to 53) and no 0
		// cells.
		for (int i = 20 * 16; i < 368 * 16; i++) {
			dirt += map[i] >= 51 && map[i] <= 53 ? 1 : 0;
			empty += map[i] == 0 ? 1 : 0;
		}
		assertTrue("dirt generated below the surface", dirt > 0 && empty == 0);

		// Cells around the start at (6, 18): dirt under the first dig, dirt to the side at (7,
		// 19), tile 73 below it as the paying object, and dirt under that as a floor.
		GameEngine.setTile(6, 20, (byte) 51);
		GameEngine.setTile(7, 19, (byte) 51);
		GameEngine.setTile(7, 20, (byte) 73);
		GameEngine.setTile(7, 21, (byte) 51);
		GameEngine.setTile(8, 19, (byte) 89);
		// the landing bounces a little first
		GameHarness.frames(20);
		GameHarness.waitFor("the rest after the landing", rests(6, 18));
		short fuel = GameEngine.upgradeState[4][0];
		int score = GameEngine.score, money = GameEngine.money;
		digDown(6, 19);
		// Each dig is expected to add 10 to the score.
		assertEquals(score + 10, GameEngine.score);
		// dug cells become 2 in the surface block and 100 below it
		assertEquals(2, GameHarness.tileAt(6, 19));
		GameHarness.hold(GameHarness.RIGHT, "the dig sideways", rests(7, 19));
		assertEquals(score + 20, GameEngine.score);
		// an object pays money
		digDown(7, 20);
		assertEquals(money + 30000, GameEngine.money);
		assertEquals(100, GameHarness.tileAt(7, 20));
		// Thrust goes up until the player has passed row 19, then the player falls back onto the
		// dirt at (7, 21).
		GameHarness.hold(GameHarness.UP, "the thrust up", new GameHarness.Condition() {
			public boolean holds() {
				return GameEngine.playerRow < 19;
			}
		});
		GameHarness.waitFor("the landing", rests(7, 20));
		assertTrue("fuel drains", GameEngine.upgradeState[4][0] < fuel);
	}

	@Test
	public void b_oreFillsTheCargoUpToItsCapacity() throws Exception {
		GameEngine.setTile(12, 19, (byte) 3);
		GameEngine.setTile(12, 20, (byte) 4);
		GameEngine.setTile(12, 21, (byte) 51);
		placePlayer(12, 18);
		// Cargo load (upgradeState[5][0]) and the count in item 2 are set to one below the
		// capacity in column 1, so exactly one more ore fits.
		GameEngine.itemCounts[2] = (short) (GameEngine.upgradeState[5][1] - 1);
		GameEngine.upgradeState[5][0] = (short) (GameEngine.upgradeState[5][1] - 1);
		int score = GameEngine.score;
		digDown(12, 19);
		assertEquals(1, GameEngine.itemCounts[0]);
		assertEquals(GameEngine.upgradeState[5][1], GameEngine.upgradeState[5][0]);
		// The score gain expected for the first ore is its price times 8.
		assertEquals(score + GameEngine.itemPrices[0] * 8, GameEngine.score);
		// a full cargo refuses the next ore
		digDown(12, 20);
		// The second ore's count in item 1 stays 0, and neither load nor score changes.
		assertEquals(0, GameEngine.itemCounts[1]);
		assertEquals(GameEngine.upgradeState[5][1], GameEngine.upgradeState[5][0]);
		assertEquals(score + GameEngine.itemPrices[0] * 8, GameEngine.score);
	}

	@Test
	public void c_messagePanelOpensOnAQuestScrollsAndCloses() throws Exception {
		// Quest 2 must not have started yet for the panel to open on this dig.
		assertEquals(0, GameEngine.encounterStates[2][0]);
		GameEngine.setTile(3, 23, (byte) 51);
		GameEngine.setTile(3, 24, (byte) 51);
		placePlayer(3, 22);
		// quest 2 of world 0 starts at row 23
		GameHarness.press(GameHarness.DOWN);
		GameHarness.waitFor("the panel slid in", new GameHarness.Condition() {
			public boolean holds() {
				return GameEngine.screenState == 2 && GameEngine.introState == 235 && GameEngine.listTextCache != null;
			}
		});
		assertEquals(1, GameEngine.encounterStates[2][0]);
		// The first queued panel carries the quest's text id, encounterStates[2][3], in its second
		// element.
		assertEquals(GameEngine.encounterStates[2][3], ((int[]) GameEngine.menuQueue.elementAt(0))[1]);
		int queued = GameEngine.menuQueue.size();
		// placeholder texts fit one line: give the panel the line count of a long text
		GameEngine.listCount = GameEngine.listTop + 8;
		GameHarness.press(GameHarness.DOWN);
		assertEquals(4, GameEngine.listScroll);
		GameHarness.press(GameHarness.UP);
		assertEquals(0, GameEngine.listScroll);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor("play", GameHarness.screen(0));
		// Closing a panel removes one entry from the queue.
		assertEquals(queued - 1, GameEngine.menuQueue.size());
	}

	@Test
	public void c_twoQuestsStartingInOnePassShowTheirPanelsInTurn() throws Exception {
		// Play is held in the game menu while the two quests are reset.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		final int[] first = GameEngine.encounterStates[0], second = GameEngine.encounterStates[3];
		assertTrue(first[3] != second[3]);
		first[0] = 0;
		second[0] = 0;
		// Both quests are unstarted and set to start on the player's row, so both trigger in the
		// same pass once play resumes.
		first[2] = second[2] = GameEngine.playerRow;
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor("the first panel", panel(first[3]));
		// Both panels are queued at once; each RIGHT_SOFT closes one and shows the next.
		assertEquals(2, GameEngine.menuQueue.size());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor("the second panel", panel(second[3]));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor("play", GameHarness.screen(0));
		assertEquals(0, GameEngine.menuQueue.size());
	}

	static GameHarness.Condition panel(final int text) {
		return new GameHarness.Condition() {
			public boolean holds() {
				// Adds a header check to the panel test, so the wait tells which quest's text is
				// shown.
				return GameEngine.screenState == 2 && GameEngine.introState == 235 && GameEngine.listTextCache != null
						&& GameEngine.headerId == text;
			}
		};
	}

	@Test
	public void d_hullTakesFallAndDepthDamage() throws Exception {
		GameEngine.setTile(5, 19, (byte) 51);
		placePlayer(5, 13);
		// The teleport to row 13 drops the player onto the dirt at (5, 19), and the hull must end
		// below its maximum.
		GameHarness.waitFor("the landing", rests(5, 18));
		short hull = GameEngine.upgradeState[2][0];
		assertTrue("fall damage", hull < GameEngine.upgradeState[2][1]);

		// below twice row 3's depth, every move adds the excess rows; past 100 they cost hull
		GameEngine.setTile(5, 101, (byte) 51);
		GameEngine.setTile(5, 102, (byte) 51);
		GameEngine.setTile(5, 103, (byte) 51);
		placePlayer(5, 100);
		GameHarness.frames(8);
		// Placing the player this deep can start quests; their panels must close before digging.
		while (GameEngine.screenState == 2)
			GameHarness.closeMessagePanel();
		hull = GameEngine.upgradeState[2][0];
		digDown(5, 101);
		assertEquals(hull, GameEngine.upgradeState[2][0]);
		digDown(5, 102);
		// The expected loss is 102 minus twice upgradeState[3][0]; for example, with 1 there the
		// dig costs 100 hull.
		assertEquals(hull - (102 - 2 * GameEngine.upgradeState[3][0]), GameEngine.upgradeState[2][0]);
	}

	/**
	 * Checks that the game menu is open with the cursor on row, then opens that row's screen.
	 */
	static void open(int row, int screen) throws Exception {
		assertEquals(12, GameEngine.screenState);
		assertEquals(row, GameEngine.shopRow);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(screen, GameEngine.screenState);
	}

	/**
	 * Goes back to the game menu and moves down one row, so e walks rows 0 to 5 and screens 15 to
	 * 20 in order.
	 */
	static void back() throws Exception {
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.press(GameHarness.DOWN);
	}

	@Test
	public void e_gameMenuOpensItsSixScreens() throws Exception {
		GameHarness.press(GameHarness.RIGHT_SOFT);
		// Cargo is cleared to exactly 2 of item 0 so the drop counts are known.
		for (int i = 0; i < GameEngine.itemCounts.length; i++)
			GameEngine.itemCounts[i] = 0;
		GameEngine.itemCounts[0] = 2;
		GameEngine.upgradeState[5][0] = 2;
		open(0, 15);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(1, GameEngine.itemCounts[0]);
		assertEquals(1, GameEngine.upgradeState[5][0]);
		// dropping from an empty row does nothing
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(0, GameEngine.itemCounts[1]);
		assertEquals(1, GameEngine.upgradeState[5][0]);
		back();

		open(1, 16);
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(1, GameEngine.menuSelection[0]);
		GameHarness.press(GameHarness.LEFT, 2);
		// From 1, LEFT twice gives 0, then wraps round to 4.
		assertEquals(4, GameEngine.menuSelection[0]);
		back();

		open(2, 17);
		// On the upgrade screen, selection 1 shows the level held in column 2 of the selected
		// upgrade row.
		assertEquals(GameEngine.upgradeState[0][2], GameEngine.menuSelection[1]);
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(1, GameEngine.menuSelection[0]);
		assertEquals(GameEngine.upgradeState[1][2], GameEngine.menuSelection[1]);
		back();

		open(3, 18);
		assertNotNull("the mission text is wrapped", GameEngine.listTextCache);
		back();

		// Finds the first two quests marked running; earlier tests must already have started at
		// least two, or the scan runs past the array.
		int first = 0;
		while (GameEngine.encounterStates[first][0] != 1)
			first++;
		int next = first + 1;
		while (GameEngine.encounterStates[next][0] != 1)
			next++;
		open(4, 19);
		assertEquals(first, GameEngine.selectedRow);
		// RIGHT_SOFT on screen 19 steps to the next running quest.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(next, GameEngine.selectedRow);
		back();

		open(5, 20);
		// On the last screen RIGHT_SOFT goes back to the game menu, and LEFT_SOFT then resumes
		// play.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(12, GameEngine.screenState);
		GameHarness.press(GameHarness.LEFT_SOFT);
	}
}
