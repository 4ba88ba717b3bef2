import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
	}
}
