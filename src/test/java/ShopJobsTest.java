/*
 * Drives the game with GameHarness key presses while in play, walking the player to the workshop,
 * trading post and office and checking money, upgrade, stock and cargo arrays after each menu
 * action. All tests share one game session started once, and run in name order, so each begins
 * where the previous one left the player and its menu selection. Before the presses the tests set
 * GameEngine's static fields directly, so the expected money can be worked out from round numbers.
 * Every press that should change screens is checked against screenState at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play jobs 4-6 on the surface: workshop, trading post and office. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopJobsTest {

	/**
	 * Runs once for the whole class, which is why the test order is fixed by name.
	 */
	@BeforeClass
	public static void startPlay() throws Exception {
		GameHarness.startInPlay();
	}

	/**
	 * Holds the key until the condition GameHarness.screen gives for that menu holds; what only
	 * names the place in the harness's messages, e.g. "the workshop" for menu 9.
	 */
	static void walk(int key, String what, int menu) throws Exception {
		GameHarness.hold(key, what, GameHarness.screen(menu));
	}

	/**
	 * Checking screenState after each single press makes a wrong turn fail at the step where it
	 * happened, not at a later money assertion.
	 */
	static void press(int key, int expectedScreen) throws Exception {
		GameHarness.press(key);
		assertEquals(expectedScreen, GameEngine.screenState);
	}

	@Test
	public void a_workshopUpgradesRepairsAndSellsConsumables() throws Exception {
		walk(GameHarness.LEFT, "the workshop", 9);
		GameEngine.money = 1000;
		// The hull before repair; the assertion ensures the repair below has points to restore.
		short hull = GameEngine.upgradeState[2][0];
		assertTrue("the landing dented the hull", hull < GameEngine.upgradeState[2][1]);

		press(GameHarness.RIGHT_SOFT, 3);
		press(GameHarness.RIGHT_SOFT, 26);
		press(GameHarness.RIGHT_SOFT, 3);
		// The first buy sets the level in [0][2] to 1 and the value in [0][0] to the range's top;
		// 1000 - 900 puts its price at 100.
		assertEquals(1, GameEngine.upgradeState[0][2]);
		assertEquals(GameEngine.upgradeRanges[0][1], GameEngine.upgradeState[0][0]);
		assertEquals(900, GameEngine.money);
		// cargo raises only its capacity
		GameHarness.press(GameHarness.LEFT);
		// From the entry just bought, one LEFT lands on entry 5, the cargo upgrade.
		assertEquals(5, GameEngine.menuSelection[0]);
		press(GameHarness.RIGHT_SOFT, 26);
		press(GameHarness.RIGHT_SOFT, 3);
		assertEquals(GameEngine.upgradeRanges[5][1], GameEngine.upgradeState[5][1]);
		assertEquals(800, GameEngine.money);

		press(GameHarness.LEFT_SOFT, 9);
		GameHarness.press(GameHarness.DOWN);
		press(GameHarness.RIGHT_SOFT, 4);
		press(GameHarness.RIGHT_SOFT, 4);
		// Repair is charged per started 16 hull points: 20 missing points give (20 + 15) >> 4 = 2
		// units, so 100 at 50 each.
		int units = (GameEngine.upgradeState[2][1] - hull + 15) >> 4;
		assertEquals(GameEngine.upgradeState[2][1], GameEngine.upgradeState[2][0]);
		assertEquals(800 - units * 50, GameEngine.money);

		press(GameHarness.LEFT_SOFT, 9);
		GameHarness.press(GameHarness.DOWN);
		press(GameHarness.RIGHT_SOFT, 13);
		GameHarness.press(GameHarness.RIGHT);
		press(GameHarness.RIGHT_SOFT, 13);
		assertEquals(1, GameEngine.itemStock[1]);
		assertEquals(700 - units * 50, GameEngine.money);
		press(GameHarness.LEFT_SOFT, 9);
	}

	@Test
	public void b_workshopRefusesALevelAboveTheWorldAndWhatMoneyDoesNotCover() throws Exception {
		GameEngine.money = 1000;
		// Two UPs undo the two DOWNs of test a, returning to upgrade entry 0.
		GameHarness.press(GameHarness.UP, 2);
		press(GameHarness.RIGHT_SOFT, 3);
		press(GameHarness.RIGHT_SOFT, 26);
		press(GameHarness.RIGHT_SOFT, 3);
		assertEquals(2, GameEngine.upgradeState[0][2]);
		// world 0 sells levels up to 2
		press(GameHarness.RIGHT_SOFT, 3);
		assertEquals(900, GameEngine.money);
		press(GameHarness.LEFT_SOFT, 9);

		// 99 is below the 100 an item cost in test a, so both buy attempts leave stock and money
		// unchanged.
		GameEngine.money = 99;
		GameHarness.press(GameHarness.DOWN, 2);
		press(GameHarness.RIGHT_SOFT, 13);
		press(GameHarness.RIGHT_SOFT, 13);
		assertEquals(0, GameEngine.itemStock[0]);
		assertEquals(99, GameEngine.money);
		press(GameHarness.LEFT_SOFT, 9);
		press(GameHarness.LEFT_SOFT, 0);
	}

	@Test
	public void c_tradingPostBuysTheCargoAndSellsFuel() throws Exception {
		walk(GameHarness.RIGHT, "the trading post", 10);
		GameEngine.money = 1000;
		GameEngine.itemCounts[0] = 3;
		GameEngine.itemCounts[1] = 1;
		// The load of 4 matches the 3 + 1 items set above; fuel is left 32 below capacity.
		GameEngine.upgradeState[5][0] = 4;
		GameEngine.upgradeState[4][0] = (short) (GameEngine.upgradeState[4][1] - 32);
		press(GameHarness.RIGHT_SOFT, 7);
		press(GameHarness.RIGHT_SOFT, 7);
		// 3 of item 0 at 30 and 1 of item 1 at 100 give 1190.
		assertEquals(1000 + 3 * 30 + 100, GameEngine.money);
		assertEquals(0, GameEngine.itemCounts[0]);
		assertEquals(0, GameEngine.upgradeState[5][0]);
		// nothing left to sell
		press(GameHarness.RIGHT_SOFT, 7);
		assertEquals(1190, GameEngine.money);

		press(GameHarness.LEFT_SOFT, 10);
		GameHarness.press(GameHarness.DOWN);
		press(GameHarness.RIGHT_SOFT, 5);
		press(GameHarness.RIGHT_SOFT, 5);
		assertEquals(GameEngine.upgradeState[4][1], GameEngine.upgradeState[4][0]);
		// The 32 missing fuel points cost 2 * 25.
		assertEquals(1190 - 2 * 25, GameEngine.money);
		press(GameHarness.LEFT_SOFT, 10);
		press(GameHarness.LEFT_SOFT, 0);
	}

	static void acceptOrder() throws Exception {
		walk(GameHarness.RIGHT, "the office", 11);
		GameHarness.press(GameHarness.DOWN);
		press(GameHarness.RIGHT_SOFT, 14);
		press(GameHarness.RIGHT_SOFT, 11);
		assertTrue("order accepted", GameEngine.encounterActive);
	}

	@Test
	public void d_officeOrderPaysInTimeAndCostsWhenLate() throws Exception {
		// an order is offered 60 s after the last one
		GameEngine.lastEncounterTime = GameEngine.elapsedTime - 60000;
		// Waits until encounterStats[0] is 0, which this test takes as an order on offer.
		GameHarness.waitFor("an order on offer", new GameHarness.Condition() {
			public boolean holds() {
				return GameEngine.encounterStats[0] == 0;
			}
		});
		acceptOrder();
		// a small order, so the sale does not also finish the first mission (30 items)
		GameEngine.encounterStats[2] = 2;
		int item = GameEngine.encounterStats[3], wanted = GameEngine.encounterStats[2];
		int reward = GameEngine.encounterStats[6];
		// Cargo holds exactly the wanted items and the load count matches them.
		GameEngine.itemCounts[item] = (short) wanted;
		GameEngine.upgradeState[5][0] = (short) wanted;
		// With money at 0, the final money is exactly reward plus the items' sale price.
		GameEngine.money = 0;
		press(GameHarness.LEFT_SOFT, 0);
		walk(GameHarness.LEFT, "the trading post", 10);
		press(GameHarness.RIGHT_SOFT, 7);
		press(GameHarness.RIGHT_SOFT, 7);
		assertEquals(reward + wanted * GameEngine.itemPrices[item], GameEngine.money);
		assertFalse(GameEngine.encounterActive);
		press(GameHarness.LEFT_SOFT, 10);
		press(GameHarness.LEFT_SOFT, 0);

		// delivering a new order pays no more once its time has run out
		acceptOrder();
		reward = GameEngine.encounterStats[6];
		GameEngine.money = reward;
		GameEngine.encounterStats[5] = 1500;
		press(GameHarness.LEFT_SOFT, 0);
		GameHarness.waitFor("the order to run out", new GameHarness.Condition() {
			public boolean holds() {
				return !GameEngine.encounterActive;
			}
		});
		// A late order takes reward >> 1 off: a reward of 75 leaves 75 - 37 = 38.
		assertEquals(reward - (reward >> 1), GameEngine.money);
	}

	@Test
	public void e_officeShowsTheMissionAndSavesIntoASlotThatLoadReadsBack() throws Exception {
		// Steps left until column 12 so the next walk right enters the office again.
		GameHarness.hold(GameHarness.LEFT, "a step off the office", new GameHarness.Condition() {
			public boolean holds() {
				return GameEngine.playerCol == 12;
			}
		});
		walk(GameHarness.RIGHT, "the office", 11);
		press(GameHarness.RIGHT_SOFT, 6);
		assertNotNull("the mission text is wrapped", GameEngine.listTextCache);
		press(GameHarness.LEFT_SOFT, 11);
		// A distinctive sum, later overwritten with 1, so the load must bring it back.
		GameEngine.money = 4321;
		GameHarness.press(GameHarness.DOWN, 2);
		press(GameHarness.RIGHT_SOFT, 8);
		GameHarness.press(GameHarness.DOWN);
		press(GameHarness.RIGHT_SOFT, 24);
		// the confirmation cancels back to the slots
		press(GameHarness.LEFT_SOFT, 8);
		// Cancelling the confirmation leaves slot 1 without a name, so nothing was saved.
		assertEquals(0, GameScreen.savedNames[1].size());
		press(GameHarness.RIGHT_SOFT, 24);
		press(GameHarness.RIGHT_SOFT, 11);
		assertEquals(GameScreen.playerName, GameScreen.savedNames[1]);

		GameEngine.money = 1;
		press(GameHarness.LEFT_SOFT, 0);
		// A left soft key on play screen 0 leaves for the main menu.
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals(0, GameHarness.menuScreen());
		GameHarness.press(GameHarness.RIGHT, 2);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(8, GameHarness.menuScreen());
		// Slot 1 in the load list is the one just saved.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("play loaded", new GameHarness.Condition() {
			public boolean holds() {
				return GameEngine.screenState == 0 && !GameEngine.loadPending && !GameEngine.initNeeded;
			}
		});
		// Money, the level 2 from test b and the item bought in test a all come back from the
		// slot.
		assertEquals(4321, GameEngine.money);
		assertEquals(2, GameEngine.upgradeState[0][2]);
		assertEquals(1, GameEngine.itemStock[1]);
	}
}
