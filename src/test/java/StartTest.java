import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class StartTest {

	@Test
	public void startGoesThroughTheAdStandInToTheMenu() throws Exception {
		GameHarness.start();
		assertTrue(VservManager.startMainApp);
		assertNotNull(GameMidlet.gameLogic);
		assertNotNull(GameMidlet.screen);
		assertFalse(GameScreen2.paused);
		assertSame(GameMidlet.gameLogic, GameScreen.instance);
		assertTrue(GameScreen3.defaultFontHeight > 0);
		assertEquals(1, GameScreen.mainMenuSelection);
		// the splash's end queued intro.mid (clip 0), and the sound thread took it
		GameHarness.waitFor("intro.mid", new GameHarness.Condition() {
			public boolean holds() throws Exception {
				// SoundManager's private players array is read by reflection; a player in slot 0
				// means clip 0 was taken.
				Field players = SoundManager.class.getDeclaredField("players");
				players.setAccessible(true);
				return ((Object[]) players.get(null))[0] != null;
			}
		});
	}
}
