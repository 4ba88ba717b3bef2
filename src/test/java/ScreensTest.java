import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ScreensTest {

	/** Exceptions printed by the game; the host's missing audio line is not the game's. */
	private static String gameExceptions(String log) {
		StringBuffer found = new StringBuffer();
		String[] lines = log.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].indexOf("Exception") >= 0 && lines[i].indexOf("MidiUnavailableException") < 0
					&& lines[i].indexOf("No line matching") < 0 && !lines[i].trim().startsWith("at "))
				found.append(lines[i]).append('\n');
		}
		return found.toString();
	}

	@Test
	public void everyMenuEntryAndThePlayScreenLoadAndDraw() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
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
		assertEquals(6, GameScreen.playerName.size());
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(5, GameScreen.playerName.size());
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
		assertEquals("", gameExceptions(log.toString()));
	}
}
