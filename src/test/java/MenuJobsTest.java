/*
 * Main-menu tests on a session that starts at the main menu with no game running; name order
 * matters because each leaves state the next one assumes. d loads slot 1 and goes into play, e
 * continues that game, f and h write and read "SM" records, and z ends the MIDlet, so it must come
 * last. get reads private static fields by reflection. open walks the carousel to an entry and
 * presses FIRE. restartRead calls GameScreen's private loadGame as a restart does. name builds a
 * name of zero glyphs, and copy makes deep copies of 2D arrays so they can be compared after a
 * load.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** The main-menu jobs, driven by keys; exit comes last because it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

	@BeforeClass
	public static void start() throws Exception {
		GameHarness.start();
	}

	/**
	 * Works only for static fields, since the field is read with a null instance.
	 */
	static Object get(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Slides right to a main-menu entry and opens it. */
	static void open(int entry) throws Exception {
		assertEquals(0, GameHarness.menuScreen());
		// Eight presses is enough to reach any of the eight entries; if the entry is never
		// reached, FIRE opens whatever is selected and the caller's screen check fails.
		for (int i = 0; i < 8 && GameScreen.mainMenuSelection != entry; i++)
			GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
	}

	/** Reads "SM" as the menu screen does at a restart. */
	static void restartRead() throws Exception {
		Method read = GameScreen.class.getDeclaredMethod("loadGame", new Class[0]);
		read.setAccessible(true);
		read.invoke(null, new Object[0]);
	}

	/**
	 * Vector.equals compares elements, so two names of equal length built here, or any name of
	 * only zero glyphs, compare equal.
	 */
	static Vector name(int length) {
		Vector v = new Vector();
		for (int i = 0; i < length; i++)
			v.addElement(new Short((short) 0));
		return v;
	}

	@Test
	public void a_carouselSlidesThroughTheEntriesSkippingContinue() throws Exception {
		int[] seen = new int[8];
		// Starting from entry 1, New game, eight RIGHT presses go 2 through 7, then wrap past 0 to
		// 1, then 2.
		for (int i = 0; i < 8; i++) {
			GameHarness.press(GameHarness.RIGHT);
			seen[i] = GameScreen.mainMenuSelection;
		}
		// no game yet: entry 0 is skipped both ways
		assertArrayEquals(new int[] { 2, 3, 4, 5, 6, 7, 1, 2 }, seen);
		// From 2, LEFT gives 1, then skips 0 and wraps to 7.
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.LEFT);
		assertEquals(7, GameScreen.mainMenuSelection);
		// a key during the slide is ignored
		GameHarness.settle();
		// The key calls are made directly, not through press, so no settle waits for the slide
		// this press starts from 7 to 1.
		GameScreen2.instance.keyPressed(GameHarness.RIGHT);
		GameScreen2.instance.keyReleased(GameHarness.RIGHT);
		GameHarness.waitFor("the slide", new GameHarness.Condition() {
			public boolean holds() throws Exception {
				int tick = ((Integer) get(GameScreen.class, "menuSlideTick")).intValue();
				// A slide tick of 1 to 3 means the slide is still running, so the second RIGHT
				// arrives mid-slide.
				return GameScreen2.repaintCountdown == 0 && tick >= 1 && tick <= 3;
			}
		});
		GameScreen2.instance.keyPressed(GameHarness.RIGHT);
		GameScreen2.instance.keyReleased(GameHarness.RIGHT);
		GameHarness.settle();
		GameHarness.frames(5);
		// Only the first press counted: the selection stops at 1, not 2.
		assertEquals(1, GameScreen.mainMenuSelection);
	}

	/**
	 * Reads SoundManager's private players array; an entry stays null until its clip is loaded.
	 */
	static Player player(int clip) throws Exception {
		return ((Player[]) get(SoundManager.class, "players"))[clip];
	}

	@Test
	public void b_settingsSoundOffStopsAndSilencesOnPlaysAgain() throws Exception {
		open(4);
		assertEquals(3, GameHarness.menuScreen());
		// Opening entry 4 shows settings, menu screen 3, with sound on.
		assertEquals(1, GameScreen.prefSfxVolume);
		// without M3G the second row is hidden, so the cursor stays on the sound row
		GameHarness.press(GameHarness.DOWN);
		assertEquals(0, GameScreen.settingsRow);
		// FIRE on the sound row switches sound effects off.
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, GameScreen.prefSfxVolume);
		GameHarness.waitFor("the intro to stop", new GameHarness.Condition() {
			public boolean holds() throws Exception {
				// Clip 0 is the one whose stop the test waits for after sound is switched off.
				return player(0).getState() != Player.STARTED;
			}
		});
		GameHarness.press(GameHarness.LEFT_SOFT);
		// a row change in the help list queues clip 9; with sound off it is never loaded
		open(5);
		GameHarness.press(GameHarness.DOWN);
		// Waiting for an empty command queue, then two frames, makes sure the queued clip request
		// has been handled before the null check.
		GameHarness.waitFor("the sound queue", new GameHarness.Condition() {
			public boolean holds() {
				return SoundManager.commandQueue.isEmpty();
			}
		});
		GameHarness.frames(2);
		assertNull(player(9));
		// UP returns the help list to its first row so later tests open help at the same place.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.LEFT_SOFT);
		// after a while on the screen with sound off, the value wraps back to on and the next
		// clip plays
		open(4);
		GameHarness.frames(30);
		// After 30 frames with sound off, the value is expected back at 1 once the soft key is
		// pressed.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(1, GameScreen.prefSfxVolume);
		GameHarness.press(GameHarness.LEFT_SOFT);
		open(5);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.waitFor("clip 9", new GameHarness.Condition() {
			public boolean holds() throws Exception {
				return player(9) != null;
			}
		});
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.LEFT_SOFT);
	}

	@Test
	public void c_helpPagesScrollByFourAndClamp() throws Exception {
		open(5);
		// Entry 5 opens the help list, screen 14; FIRE opens its first page, screen 15, with
		// header 32.
		assertEquals(14, GameHarness.menuScreen());
		GameHarness.press(GameHarness.FIRE);
		assertEquals(15, GameHarness.menuScreen());
		assertEquals(32, GameEngine.headerId);
		GameHarness.waitFor("the page", new GameHarness.Condition() {
			public boolean holds() {
				return GameEngine.listTextCache != null;
			}
		});
		// the placeholder text is one line; let it stand for one 10 lines longer than the box
		GameEngine.listCount = GameEngine.listTop + 10;
		int[] down = new int[4];
		for (int i = 0; i < 4; i++) {
			GameHarness.press(GameHarness.DOWN);
			down[i] = GameEngine.listScroll;
		}
		assertArrayEquals(new int[] { 4, 8, 10, 10 }, down);
		int[] up = new int[4];
		for (int i = 0; i < 4; i++) {
			GameHarness.press(GameHarness.UP);
			up[i] = GameEngine.listScroll;
		}
		assertArrayEquals(new int[] { 6, 2, 0, 0 }, up);
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals(14, GameHarness.menuScreen());
		// The second help row opens screen 1 with header 31.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1, GameHarness.menuScreen());
		assertEquals(31, GameEngine.headerId);
		GameHarness.press(GameHarness.LEFT_SOFT);
		// UP brings the list back to its first row before leaving, so the help list starts at the
		// top next time.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals(0, GameHarness.menuScreen());
	}

	@Test
	public void d_loadRestoresASavedSlot() throws Exception {
		// a world-1 game as the office save would store it
		GameEngine.loadLevelData();
		GameEngine.worldIndex = 1;
		GameEngine.tierIndex = 1;
		GameEngine.startLevel();
		GameEngine.money = 1200;
		GameEngine.score = 345;
		GameEngine.itemStock[3] = 2;
		GameEngine.upgradeState[1][2] = 1;
		GameEngine.upgradeState[5][0] = 3;
		GameEngine.itemCounts[4] = 3;
		GameEngine.npcStates[0][0] = 1;
		GameEngine.encounterStates[1][1] = 2;
		GameEngine.frameCounter = 500;
		GameEngine.elapsedTime = 45000;
		GameEngine.lastEncounterTime = 30000;
		GameScreen.playerName.removeAllElements();
		GameScreen.playerName.addElement(new Short((short) 0));
		// Saves into slot 1 after every field the load must restore has been given a value other
		// than its default.
		GameScreen.saveGame(1);
		// Snapshots are taken before the second reset, because loadLevelData clears these arrays.
		short[][] upgrades = copy(GameEngine.upgradeState);
		short[][] objects = copy(GameEngine.spawnPositions);
		int[][] quests = copy(GameEngine.encounterStates);
		int[][] missions = copy(GameEngine.npcStates);
		short[] items = (short[]) GameEngine.itemCounts.clone();
		short[] consumables = (short[]) GameEngine.itemStock.clone();
		GameEngine.loadLevelData();
		GameScreen.playerName.removeAllElements();
		// a restart reads the slot names back from "SM"
		restartRead();
		assertEquals(name(1), GameScreen.savedNames[1]);

		open(2);
		assertEquals(8, GameHarness.menuScreen());
		// slot 0 is empty: nothing is loaded
		GameHarness.press(GameHarness.FIRE);
		assertEquals(8, GameHarness.menuScreen());
		assertEquals(-1, GameEngine.worldIndex);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.settle();
		// The FIRE is sent directly, because press would settle and let play change the counters
		// before they are compared.
		GameScreen2.instance.keyPressed(GameHarness.FIRE);
		GameScreen2.instance.keyReleased(GameHarness.FIRE);
		// compared before play runs on
		GameHarness.waitFor("the load", new GameHarness.Condition() {
			public boolean holds() throws Exception {
				return GameHarness.menuScreen() == 101;
			}
		});
		assertEquals(1, GameEngine.worldIndex);
		assertEquals(1, GameEngine.tierIndex);
		assertEquals(1200, GameEngine.money);
		assertEquals(345, GameEngine.score);
		assertArrayEquals(consumables, GameEngine.itemStock);
		assertTrue(Arrays.deepEquals(upgrades, GameEngine.upgradeState));
		assertArrayEquals(items, GameEngine.itemCounts);
		assertTrue(Arrays.deepEquals(objects, GameEngine.spawnPositions));
		assertTrue(Arrays.deepEquals(quests, GameEngine.encounterStates));
		assertTrue(Arrays.deepEquals(missions, GameEngine.npcStates));
		assertEquals(500, GameEngine.frameCounter);
		assertEquals(45000, GameEngine.elapsedTime);
		assertEquals(30000, GameEngine.lastEncounterTime);
		assertEquals(name(1), GameScreen.playerName);
		// The test ends in play so test e can return to the menu with a game to continue.
		GameHarness.waitFor("play", new GameHarness.Condition() {
			public boolean holds() {
				return GameEngine.screenState == 0 && !GameEngine.loadPending && !GameEngine.initNeeded;
			}
		});
	}

	@Test
	public void e_continueResumesPlayAsItWasLeft() throws Exception {
		GameHarness.waitFor("the player on the surface row", new GameHarness.Condition() {
			public boolean holds() {
				return GameEngine.playerRow == 18 && GameEngine.velY == 0;
			}
		});
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor("the menu", new GameHarness.Condition() {
			public boolean holds() throws Exception {
				return GameHarness.menuScreen() == 0 && GameScreen3.transitionState == 0;
			}
		});
		assertFalse(GameScreen.noContinue);
		assertEquals(0, GameScreen.mainMenuSelection);
		// The map is cloned because the same array may be changed in place; equal contents
		// afterwards show that continue did not rebuild the map.
		byte[] map = (byte[]) ((byte[]) get(GameEngine.class, "levelData")).clone();
		int money = GameEngine.money;
		final long played = GameEngine.elapsedTime;
		GameHarness.press(GameHarness.FIRE);
		// Elapsed time growing shows play really ran on after continue.
		GameHarness.waitFor("play to run on", new GameHarness.Condition() {
			public boolean holds() {
				return GameEngine.screenState == 0 && GameEngine.elapsedTime > played;
			}
		});
		assertArrayEquals(map, (byte[]) get(GameEngine.class, "levelData"));
		assertEquals(1, GameEngine.worldIndex);
		assertEquals(money, GameEngine.money);
		assertEquals(18, GameEngine.playerRow);
		// back to the menu for the next jobs; continue stays offered
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor("the menu", new GameHarness.Condition() {
			public boolean holds() throws Exception {
				return GameHarness.menuScreen() == 0 && GameScreen3.transitionState == 0;
			}
		});
		// RIGHT then LEFT landing back on 0 shows Continue is part of the carousel again.
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.LEFT);
		assertEquals(0, GameScreen.mainMenuSelection);
	}

	@Test
	public void f_highScoresSortedAndSaved() throws Exception {
		// as a victory does: insert the player's score, then save "SM"
		GameScreen.playerName.removeAllElements();
		GameScreen.playerName.addElement(new Short((short) 0));
		GameScreen.insertScore(GameScreen.playerName, 300);
		GameScreen.insertScore(name(2), 500);
		GameScreen.insertScore(name(3), 400);
		// a score that beats no row is not inserted
		GameScreen.insertScore(name(4), 0);
		// The victory path saves the table as saveGame(-1), as the comment above says.
		GameScreen.saveGame(-1);
		// The tables are cleared so only restartRead can fill them again.
		GameScreen.scoreDigits = new short[9][10];
		GameScreen.scoreNames = new short[9][6];
		restartRead();
		open(3);
		assertEquals(20, GameHarness.menuScreen());
		// digits lowest first; names as symbol rows ended by -1
		int[] scores = new int[9];
		int[] names = new int[9];
		for (int row = 0; row < 9; row++) {
			// Reads digits from the highest place down and skips -1, so the row 0, 0, 5, -1, ...
			// gives 500.
			for (int i = 9; i >= 0; i--)
				if (GameScreen.scoreDigits[row][i] >= 0)
					scores[row] = scores[row] * 10 + GameScreen.scoreDigits[row][i];
			// Counts a row's glyphs up to the first -1 or the sixth place.
			while (names[row] < 6 && GameScreen.scoreNames[row][names[row]] >= 0)
				names[row]++;
		}
		assertArrayEquals(new int[] { 500, 400, 300, 0, 0, 0, 0, 0, 0 }, scores);
		// Name lengths 2, 3, 1 show each score stayed with its own name, and the length-4 name
		// with score 0 was not added.
		assertArrayEquals(new int[] { 2, 3, 1, 0, 0, 0, 0, 0, 0 }, names);
		GameHarness.press(GameHarness.LEFT_SOFT);
	}

	@Test
	public void g_aboutDrawsTheDescriptorVersion() throws Exception {
		// The version string comes from game.jad, which GameHarness.start passes to the emulator.
		assertEquals("1.0.0", GameMidlet.appVersion);
		open(6);
		assertEquals(2, GameHarness.menuScreen());
		GameHarness.frames(3);
		BufferedImage frame = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
				.getDisplayImage()).getImage();
		// the row holding label 261 and, after it, the version in digit-table glyphs
		// (placeholder glyphs: 6 px boxes on a 5 px step)
		int version = -1;
		for (int y = 0; y < 300 && version < 0; y++) {
			Vector runs = new Vector();
			int run = 0;
			for (int x = 0; x <= 240; x++) {
				// Counts runs of pixels in one colour along each 240-pixel row; the alpha byte is
				// masked off, and the extra step at x == 240 closes a run that reaches the right
				// edge.
				if (x < 240 && (frame.getRGB(x, y) & 0xffffff) == 14614272) {
					run++;
				} else if (run > 0) {
					runs.addElement(new Integer(run));
					run = 0;
				}
			}
			if (runs.size() == 2)
				version = ((Integer) runs.elementAt(1)).intValue();
		}
		// Five glyphs of 6 px on a 5 px step overlap into one run: 4 steps of 5 plus 6 is 26.
		assertEquals(5 * 5 + 1, version);
		GameHarness.press(GameHarness.LEFT_SOFT);
	}

	/**
	 * Deletes any old store, ignoring the exception when none exists, then creates it with this
	 * one record as record 1.
	 */
	static void store(String name, byte[] record) throws Exception {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
		}
		RecordStore store = RecordStore.openRecordStore(name, true);
		store.addRecord(record, 0, record.length);
		store.closeRecordStore();
	}

	@Test
	public void h_savesOfAnotherLayoutLeaveLoadAndSaveWorking() throws Exception {
		// settings under another marker, read at a start: every slot starts empty
		store("SM", new byte[] { 0, 0, 0, 1, 0, 0, 0, 0 });
		// Fresh slot names so restartRead must set all three.
		GameScreen.savedNames = new Vector[3];
		restartRead();
		for (int i = 0; i < 3; i++)
			assertEquals(name(0), GameScreen.savedNames[i]);
		// a shorter slot record is written back whole when another slot is saved
		byte[] older = { 0, 0, 0, (byte) 234, 0, 0, 0, 0 };
		store("SM0", older);
		// Music off is saved with the slot; reading it back after setting it to 1 shows the
		// settings were written.
		GameScreen.prefMusicVolume = 0;
		GameScreen.playerName.removeAllElements();
		GameScreen.playerName.addElement(new Short((short) 0));
		GameScreen.saveGame(1);
		RecordStore store = RecordStore.openRecordStore("SM0", false);
		// The shorter record must come back byte for byte after the other slot is saved.
		assertArrayEquals(older, store.getRecord(1));
		store.closeRecordStore();
		GameScreen.prefMusicVolume = 1;
		restartRead();
		assertEquals(0, GameScreen.prefMusicVolume);
		assertEquals(name(1), GameScreen.savedNames[1]);
		store = RecordStore.openRecordStore("SM2", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		// Music is switched back on so later tests start from the default.
		GameScreen.prefMusicVolume = 1;
	}

	@Test
	public void z_exitSavesAndEndsTheMidlet() throws Exception {
		// sound off, to be found again after the restart
		open(4);
		// FIRE on the sound row switches sound off; test b left it on.
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, GameScreen.prefSfxVolume);
		GameHarness.press(GameHarness.LEFT_SOFT);
		open(7);
		assertEquals(17, GameHarness.menuScreen());
		// the left soft key goes back
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals(0, GameHarness.menuScreen());
		// FIRE opens the exit screen again, since the selection is still on entry 7.
		GameHarness.press(GameHarness.FIRE);
		assertEquals(17, GameHarness.menuScreen());
		GameHarness.settle();
		// The key is sent directly because press would wait for frames that stop once the MIDlet
		// ends.
		GameScreen2.instance.keyPressed(GameHarness.RIGHT_SOFT);
		GameScreen2.instance.keyReleased(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor("the MIDlet to end", new GameHarness.Condition() {
			public boolean holds() throws Exception {
				Field destroyed = MIDlet.class.getDeclaredField("destroyed");
				destroyed.setAccessible(true);
				// MIDlet's private destroyed flag is read by reflection to see that the MIDlet has
				// ended.
				return destroyed.getBoolean(GameMidlet.midletInstance);
			}
		});
		assertTrue(GameScreen2.paused);
		// a restart reads "SM" in the menu screen's constructor
		GameScreen.prefSfxVolume = 1;
		// The constructor should read sound off back from the store and overwrite the 1 set above.
		new GameScreen();
		assertEquals(0, GameScreen.prefSfxVolume);
	}

	/**
	 * Each row is cloned so later changes to the game's arrays cannot reach the snapshot.
	 */
	static short[][] copy(short[][] a) {
		short[][] c = new short[a.length][];
		for (int i = 0; i < a.length; i++)
			c[i] = (short[]) a[i].clone();
		return c;
	}

	static int[][] copy(int[][] a) {
		int[][] c = new int[a.length][];
		for (int i = 0; i < a.length; i++)
			c[i] = (int[]) a[i].clone();
		return c;
	}
}
