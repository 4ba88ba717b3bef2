/*
 * Ordered play tests that share one session started in play on world 0. Test a walks right along
 * the surface to the trading post and the office. Once the fourth mission is marked running, the
 * office leads to world select, and the test checks that money, upgrades and stock carry over into
 * a newly built map. Test b uses four consumables in turn through the '7' and '0' keys. The two c
 * tests check a repair refused at full hull and a blast at the map's left edge, and d leaves to
 * the menu and continues. Every test after a plays in the world that a moved to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play jobs that keep the game running: next world, consumables, leaving to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemWorldJobsTest {

	@BeforeClass
	public static void startPlay() throws Exception {
		GameHarness.startInPlay();
	}

	/**
	 * Unlike PlayJobsTest.rests, this checks only the row but also needs transitionTimer at 0, so
	 * a teleport or pause has finished.
	 */
	static GameHarness.Condition landed(final int row) {
		return new GameHarness.Condition() {
			public boolean holds() {
				return GameEngine.playerRow == row && GameEngine.velY == 0 && GameEngine.transitionTimer == 0;
			}
		};
	}

	@Test
	public void a_officeLeadsToTheNextWorldOnceTheFourthMissionRuns() throws Exception {
		// These values are set before the world change so the asserts after it can show they were
		// kept.
		GameEngine.money = 500;
		GameEngine.upgradeState[0][2] = 1;
		GameEngine.itemStock[2] = 2;
		GameEngine.setTile(0, 40, (byte) 2); // dug above the surface: generateLevel never writes it below
		// walk right along the surface: trading post (col 10), then the office (col 13)
		GameHarness.hold(GameHarness.RIGHT, "the trading post", GameHarness.screen(10));
		// Closes the trading post screen so the walk can go on to column 13.
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.hold(GameHarness.RIGHT, "the office", GameHarness.screen(11));
		GameHarness.press(GameHarness.LEFT_SOFT);
		// Marks mission index 3, the fourth, as running; the office only leads on once this is
		// set, so the player steps out to column 12 and walks back in.
		GameEngine.npcStates[3][0] = 1;
		GameHarness.hold(GameHarness.LEFT, "a step back", new GameHarness.Condition() {
			public boolean holds() {
				return GameEngine.playerCol == 12;
			}
		});
		GameHarness.hold(GameHarness.RIGHT, "world select", GameHarness.screen(23));
		GameHarness.playFromWorldSelect();
		assertEquals(1, GameEngine.worldIndex);
		assertEquals(1, GameEngine.tierIndex);
		// The new world puts the player at column 6.
		assertEquals(6, GameEngine.playerCol);
		assertTrue("new map", GameHarness.tileAt(0, 40) != 2);
		assertEquals(500, GameEngine.money);
		assertEquals(1, GameEngine.upgradeState[0][2]);
		assertEquals(2, GameEngine.itemStock[2]);
	}

	@Test
	public void b_digitKeysRefuelTeleportRepairAndBlast() throws Exception {
		// One each of the first four consumables and none of the fifth, so every slot ends at 0 if
		// each use takes exactly one.
		short[] counts = { 1, 1, 1, 1, 0 };
		System.arraycopy(counts, 0, GameEngine.itemStock, 0, 5);
		// Fuel and hull start at 100 so the refuel and the repair have room to raise them.
		GameEngine.upgradeState[4][0] = 100;
		GameEngine.upgradeState[2][0] = 100;
		// With no slot selected, each '7' below is expected to move to the next stocked slot: 0,
		// 1, 2, then 3.
		GameEngine.quickSlot = -1;
		// blastable ground under the teleport spot, solid ground below the blast
		for (int col = 5; col <= 7; col++)
			GameEngine.setTile(col, 19, (byte) 51);
		GameEngine.setTile(6, 20, (byte) 51);

		GameHarness.press('7');
		assertEquals(0, GameEngine.quickSlot);
		GameHarness.press('0');
		// The refuel must add more than 50 to the starting 100.
		assertTrue("refuelled", GameEngine.upgradeState[4][0] > 150);

		GameHarness.press('7');
		assertEquals(1, GameEngine.quickSlot);
		GameHarness.press('0');
		GameHarness.waitFor("the teleport to (6, 13)", new GameHarness.Condition() {
			public boolean holds() {
				return GameEngine.playerCol == 6 && GameEngine.playerRow == 13;
			}
		});
		GameHarness.waitFor("the landing", landed(18));
		// The hull is read after the landing because the fall from row 13 can cost hull, as
		// PlayJobsTest.d checks.
		short hull = GameEngine.upgradeState[2][0];

		GameHarness.press('7');
		assertEquals(2, GameEngine.quickSlot);
		GameHarness.press('0');
		assertTrue("repaired", GameEngine.upgradeState[2][0] > hull);

		// Both side cells are saved so the blast can be shown to change each of them.
		int left = GameHarness.tileAt(5, 19), right = GameHarness.tileAt(7, 19);
		GameHarness.press('7');
		assertEquals(3, GameEngine.quickSlot);
		GameHarness.press('0');
		// The blast removes the cell under the player at (6, 19); the cell set at (6, 20) stops
		// the fall one row lower.
		GameHarness.waitFor("the fall into the blast", landed(19));
		assertTrue("blasted", GameHarness.tileAt(5, 19) != left && GameHarness.tileAt(7, 19) != right);
		for (int i = 0; i < 5; i++)
			assertEquals(0, GameEngine.itemStock[i]);
	}

	@Test
	public void c_repairAtFullHullIsRefused() throws Exception {
		GameEngine.itemStock[2] = 1;
		// Hull is set to its maximum in column 1, so a repair has nothing to add and must leave
		// the stock at 1.
		GameEngine.upgradeState[2][0] = GameEngine.upgradeState[2][1];
		// With only slot 2 stocked after test b, '7' is expected to land on it.
		GameHarness.press('7');
		assertEquals(2, GameEngine.quickSlot);
		GameHarness.press('0');
		assertEquals(1, GameEngine.itemStock[2]);
	}

	@Test
	public void c_sideBlastAtTheMapEdgeSparesTheOtherEdge() throws Exception {
		// Column 15 of rows 28 to 32 is filled so any change to those cells shows up; in
		// PlayJobsTest's scan, map rows are 16 cells wide, so (-1, 30) and (15, 29) sit next to
		// each other in the flat array.
		for (int row = 28; row <= 32; row++)
			GameEngine.setTile(15, row, (byte) 51);
		GameEngine.setTile(0, 31, (byte) 51);
		GameEngine.setTile(1, 30, (byte) 51);
		// Solid cells at (0, 31) and (1, 30) give the player ground to rest on and a right-hand
		// cell for the blast to remove.
		PlayJobsTest.placePlayer(0, 30);
		GameHarness.frames(8);
		// At this depth placing the player can start quests; their panels must close before the
		// rest wait.
		while (GameEngine.screenState == 2)
			GameHarness.closeMessagePanel();
		GameHarness.waitFor("the rest at the left edge", PlayJobsTest.rests(0, 30));
		GameEngine.itemStock[3] = 1;
		GameHarness.press('7');
		assertEquals(3, GameEngine.quickSlot);
		GameHarness.press('0');
		assertEquals(0, GameEngine.itemStock[3]);
		assertTrue("blasted", GameHarness.tileAt(1, 30) != 51);
		// the cells left of column 0 are not the right edge of the rows above
		for (int row = 28; row <= 32; row++)
			assertEquals(51, GameHarness.tileAt(15, row));
	}

	@Test
	public void d_leftSoftKeyLeavesToTheMenuWithContinue() throws Exception {
		final int money = GameEngine.money;
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals(0, GameHarness.menuScreen());
		// Leaving by the soft key during play keeps the game, so Continue is offered and selected.
		assertFalse(GameScreen.noContinue);
		assertEquals(0, GameScreen.mainMenuSelection);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("play again", GameHarness.screen(0));
		// Continue resumes world 1 from test a with the money unchanged.
		assertEquals(1, GameEngine.worldIndex);
		assertEquals(money, GameEngine.money);
	}
}
