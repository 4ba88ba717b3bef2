import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per JVM in MicroEmulator headless and drives it through GameScreen2's
 * key handlers, as the device would.
 */
public class GameHarness {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public static void start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "game.jad",
				"--resizableDevice", "240", "320", "GameMidlet" });
		waitFor("main menu", new Condition() {
			public boolean holds() throws Exception {
				return menuScreen() == 0 && GameMidlet.screen != null;
			}
		});
		settle();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Waits until the canvas takes keys again and a few frames have been drawn. */
	public static void settle() throws Exception {
		waitFor("idle", new Condition() {
			public boolean holds() {
				return GameScreen2.repaintCountdown == 0 && GameScreen3.transitionState == 0
						&& GameScreen2.pressedQueue.isEmpty();
			}
		});
		frames(3);
	}

	public static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			final long seen = GameScreen2.frameStartTime;
			waitFor("a frame", new Condition() {
				public boolean holds() {
					return GameScreen2.frameStartTime != seen;
				}
			});
		}
	}

	/** Presses and releases one key, then waits until it has been handled. */
	public static void press(int key) throws Exception {
		settle();
		GameScreen2.instance.keyPressed(key);
		GameScreen2.instance.keyReleased(key);
		settle();
	}

	public static void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++)
			press(key);
	}

	/**
	 * Waits for the message panel to slide in, then closes it with the right soft key; play, or the
	 * next queued message, follows.
	 */
	public static void closeMessagePanel() throws Exception {
		waitFor("the message panel", new Condition() {
			public boolean holds() {
				return GameEngine.screenState == 2 && GameEngine.introState == 235;
			}
		});
		final int queued = GameEngine.menuQueue.size();
		press(RIGHT_SOFT);
		waitFor("play or the next message", new Condition() {
			public boolean holds() {
				return GameEngine.screenState == 0 || GameEngine.menuQueue.size() < queued && GameEngine.introState >= 235;
			}
		});
	}

	/** The engine shows the given play state. */
	public static Condition screen(final int state) {
		return new Condition() {
			public boolean holds() {
				return GameEngine.screenState == state;
			}
		};
	}

	/** Starts the game and goes through a new game into play on world 0. */
	public static void startInPlay() throws Exception {
		start();
		newGameToWorldSelect();
		playFromWorldSelect();
	}

	public static int menuScreen() throws Exception {
		Field f = GameScreen.class.getDeclaredField("currentScreen");
		f.setAccessible(true);
		return f.getInt(null);
	}

	/** Holds a key down, as a thumb on the keypad would, until the condition holds; then lets go. */
	public static void hold(int key, String what, Condition until) throws Exception {
		settle();
		GameScreen2.instance.keyPressed(key);
		try {
			waitFor(what, until);
		} finally {
			GameScreen2.instance.keyReleased(key);
		}
		settle();
	}

	/** From the main menu with New game selected: name entry, one glyph, then world select. */
	public static void newGameToWorldSelect() throws Exception {
		press(FIRE);
		press(FIRE);
		press(RIGHT_SOFT);
		waitFor("world select", screen(23));
	}

	/** From world select into play: closes the first mission's panel and waits for the landing. */
	public static void playFromWorldSelect() throws Exception {
		press(RIGHT_SOFT);
		waitFor("play loaded", new Condition() {
			public boolean holds() {
				return GameEngine.screenState != 23 && !GameEngine.loadPending && !GameEngine.initNeeded;
			}
		});
		closeMessagePanel();
		waitFor("the player on the surface row", new Condition() {
			public boolean holds() {
				return GameEngine.playerRow == 18 && GameEngine.velY == 0;
			}
		});
	}

	/** The map cell at (col, row), as the engine reads it. */
	public static int tileAt(int col, int row) throws Exception {
		Method m = GameEngine.class.getDeclaredMethod("tileAt", new Class[] { int.class, int.class });
		m.setAccessible(true);
		return ((Integer) m.invoke(null, new Object[] { new Integer(col), new Integer(row) })).intValue();
	}
}
