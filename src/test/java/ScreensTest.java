import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreensTest {

	@Test
	public void everyMenuEntryAndThePlayScreenLoadAndDraw() throws Exception {
		GameHarness.start();
		// entries 2..7 lie right of the start entry 1
		int[] screens = { 8, 20, 3, 14, 2, 17 };
		for (int i = 0; i < screens.length; i++) {
			GameHarness.press(GameHarness.RIGHT, i + 1);
			GameHarness.press(GameHarness.FIRE);
			assertEquals(screens[i], GameHarness.menuScreen());
			GameHarness.frames(3);
			GameHarness.press(GameHarness.LEFT_SOFT);
			assertEquals(0, GameHarness.menuScreen());
			GameHarness.press(GameHarness.LEFT, i + 1);
		}
		GameHarness.press(GameHarness.FIRE);
		assertEquals(16, GameHarness.menuScreen());
		// an empty name is refused; up to 6 symbols are taken; the last cell deletes
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(16, GameHarness.menuScreen());
		GameHarness.press(GameHarness.FIRE, 7);
		assertEquals(6, GameScreen.lablSelection.size());
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(5, GameScreen.lablSelection.size());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.settle();
		assertEquals(23, GameEngine.screenState);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor("play loaded", new GameHarness.Condition() {
			public boolean holds() {
				return GameEngine.screenState == 0 && !GameEngine.loadPending && !GameEngine.initNeeded;
			}
		});
		// the first mission's message panel opens at once; it closes once it has slid in
		GameHarness.closeMessagePanel();
		GameHarness.waitFor("the player on the surface row", new GameHarness.Condition() {
			public boolean holds() {
				return GameEngine.playerRow == 18 && GameEngine.velY == 0;
			}
		});
		assertEquals(0, GameEngine.worldIndex);
		assertTrue(GameEngine.upgradeState[4][0] > 0);
		assertFalse(GameScreen2.paused);
	}
}
