/*
 * Two ordered tests share one emulator session that startPlay opens in play on world 0. Test a
 * lets the fuel run out and checks the death banner and the main menu that follows it. Test b
 * starts a new game from that menu, teleports down to the third world's boss and blasts it until
 * its health is gone. Name order matters because b's newGameToWorldSelect needs the main menu with
 * New game selected, which a leaves behind. Both tests set GameEngine's static fields directly to
 * skip play, and b ends by reading the saved "SM" record to compare the winning score with the
 * table shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The two ends of a game: death, then a new game that wins against the boss. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndJobsTest {

	@BeforeClass
	public static void startPlay() throws Exception {
		GameHarness.startInPlay();
	}

	@Test
	public void a_outOfFuelShowsTheBannerThenTheMenuWithoutContinue() throws Exception {
		// Sets row 4, the one ItemWorldJobsTest's refuel raises, to a few units, so the drain
		// empties it well inside waitFor's 15 second limit.
		GameEngine.upgradeState[4][0] = 8;
		GameHarness.waitFor("the death banner", new GameHarness.Condition() {
			public boolean holds() {
				// The wait needs both the dead flag and one of the two animation states, so the
				// presses below come while the banner is up.
				return GameEngine.playerDead && (GameEngine.animStateA == 39 || GameEngine.animStateA == 40);
			}
		});
		GameHarness.press(GameHarness.RIGHT_SOFT); // ignored after death
		// During play RIGHT_SOFT opens the game menu, screenState 12, as PlayJobsTest.placePlayer
		// checks; a 0 here shows the key was dropped.
		assertEquals(0, GameEngine.screenState);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, GameHarness.menuScreen());
		// With no Continue entry, selection 1 is where the carousel rests; MenuJobsTest treats
		// entry 0 as Continue.
		assertTrue(GameScreen.noContinue);
		assertEquals(1, GameScreen.mainMenuSelection);
	}

	@Test
	public void b_blastsKillTheBossAndTheScoreEntersTheTable() throws Exception {
		GameHarness.newGameToWorldSelect();
		GameEngine.worldIndex = 1; // world select then starts the third world
		GameEngine.tierIndex = 1;
		GameHarness.playFromWorldSelect();
		// World select starts the world after worldIndex, so 1 becomes 2.
		assertEquals(2, GameEngine.worldIndex);
		// Stock slot 3 is the blast that the '0' key fires below; 30 is more than the at most 20
		// blasts the loop uses.
		GameEngine.itemStock[3] = 30;
		// Hull (row 2) and fuel (row 4) are raised so that neither runs out during the fight.
		GameEngine.upgradeState[2][0] = GameEngine.upgradeState[2][1] = 30000;
		GameEngine.upgradeState[4][0] = GameEngine.upgradeState[4][1] = 30000;
		// the teleport that tile 80 starts, down to the boss rows
		GameEngine.teleportCol = 3;
		// Loading both pauseFrames and transitionTimer as well as the target cell starts the
		// teleport at once, without stepping onto tile 80.
		GameEngine.teleportRow = GameEngine.spawnY;
		GameEngine.pauseFrames = GameEngine.pauseLength;
		GameEngine.transitionTimer = GameEngine.pauseFrames;
		GameHarness.waitFor("the quests passed on the way down", new GameHarness.Condition() {
			public boolean holds() {
				// The wait holds only once the player is at or below spawnY and every encounter's
				// state field is nonzero, so no quest panel can open later in the fight.
				if (GameEngine.playerRow < GameEngine.spawnY)
					return false;
				for (int i = 0; i < GameEngine.encounterStates.length; i++)
					if (GameEngine.encounterStates[i][0] == 0)
						return false;
				return true;
			}
		});
		// Quests started on the way down queue one panel each; each is closed in turn until play
		// resumes.
		while (GameEngine.screenState == 2)
			GameHarness.closeMessagePanel();
		GameHarness.press('9');
		assertEquals(3, GameEngine.quickSlot);
		// Each round closes any panel, walks next to the boss if it is more than one column away,
		// waits for rest and fires one blast; after 20 rounds the assert below fails if the boss
		// still has health.
		for (int i = 0; i < 20 && GameEngine.enemyHealth > 0; i++) {
			if (GameEngine.screenState == 2)
				GameHarness.closeMessagePanel();
			final int side = GameEngine.enemyCol < GameEngine.playerCol ? GameHarness.LEFT : GameHarness.RIGHT;
			if (Math.abs(GameEngine.playerCol - GameEngine.enemyCol) > 1)
				GameHarness.hold(side, "next to the boss", new GameHarness.Condition() {
					public boolean holds() {
						return Math.abs(GameEngine.playerCol - GameEngine.enemyCol) <= 1;
					}
				});
			GameHarness.waitFor("the player at rest", new GameHarness.Condition() {
				public boolean holds() {
					// An empty particleQueue means the last blast's effects are done before the
					// next '0' is pressed.
					return GameEngine.velY == 0 && !GameEngine.isMoving && GameEngine.transitionTimer == 0
							&& GameEngine.particleQueue.size() == 0;
				}
			});
			GameHarness.press('0');
		}
		assertTrue(GameEngine.enemyHealth <= 0);
		GameHarness.waitFor("the victory text", new GameHarness.Condition() {
			public boolean holds() {
				return GameEngine.screenState == 25 && GameEngine.headerId == 246;
			}
		});
		assertTrue(GameEngine.enemyDefeated);
		// After the victory text, RIGHT_SOFT goes straight to menu screen 20, the high-score table
		// that MenuJobsTest opens from entry 3.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(20, GameHarness.menuScreen());
		assertTrue("no continue after a victory", GameScreen.noContinue);

		// the saved "SM" record holds the entry at the top of the table: header, 9x6 names, 9x10 digits
		RecordStore store = RecordStore.openRecordStore("SM", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// 234 is the marker the reader accepts; MenuJobsTest.h writes 1 there to test a record of
		// another layout.
		assertEquals(234, in.readInt());
		in.skipBytes(12);
		for (int i = 0; i < 6; i++) {
			// Rows are padded with -1 past the name. After newGameToWorldSelect's single glyph g,
			// the row reads g, -1, -1, -1, -1, -1.
			short glyph = i < GameScreen.playerName.size() ? ((Short) GameScreen.playerName.elementAt(i)).shortValue() : -1;
			assertEquals(glyph, GameScreen.scoreNames[0][i]);
			assertEquals(glyph, in.readShort());
		}
		// Skips the other 8 name rows: 8 rows of 6 shorts at 2 bytes each is 96 bytes.
		in.skipBytes(8 * 6 * 2);
		int saved = 0, shown = 0;
		// Digits are stored lowest first and -1 marks an empty place, so 5, 4, 3, -1, ... gives 5
		// + 40 + 300 = 345.
		for (int i = 0, unit = 1; i < 10; i++, unit *= 10) {
			short digit = in.readShort();
			saved += digit < 0 ? 0 : digit * unit;
			shown += GameScreen.scoreDigits[0][i] < 0 ? 0 : GameScreen.scoreDigits[0][i] * unit;
		}
		assertTrue(GameEngine.score > 0);
		assertEquals(GameEngine.score, shown);
		assertEquals(GameEngine.score, saved);
	}
}
