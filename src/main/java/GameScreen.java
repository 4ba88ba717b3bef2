/*
 * Runs the menu screens of a J2ME game: the splash, main menu with sliding labels, settings,
 * save-slot picker, help pages, name entry, high-score table, about page and exit prompt.
 * setScreen stores a screen id in currentScreen and arms two countdowns; paint then spends one
 * frame collecting garbage and one loading images before it dispatches on the same id to a draw
 * method. The key handlers switch on that id too and change the static selection fields that the
 * draw methods read. Settings, scores and slot names go to the record store "SM", and each slot's
 * game state goes to "SM0" to "SM2". Every record starts with the int 234, and the save and load
 * methods must keep their fields in the same order.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All fields are static, so the single instance saved in instance and the static draw, input and
 * storage methods share one set of state.
 */
public final class GameScreen extends GameScreen3 {

	// Countdowns: resources are loaded / garbage is collected on the next paint while >= 0
	public static int loadCountdown = -1, gcCountdown = -1;
	/**
	 * Holds -1 until the first setScreen. Screen ids 100 and 101 are not menus: they hand control
	 * to GameEngine on the next paint.
	 */
	private static int currentScreen = -1;
	/**
	 * Set in the constructor from the microedition.m3g.version property; it decides whether
	 * settings row 1 can be reached and drawn.
	 */
	public static boolean hasM3G = true;
	public static Image background, splashScreen;
	/**
	 * Both are indexes into list 172. The old selection is the label that slides away while
	 * menuSlideTick runs.
	 */
	public static int mainMenuSelection = 1, mainMenuOldSelection = 1;
	public static int settingsRow = 0, selectedSlot = 0;
	/**
	 * The three preferences are indexes into the lists named by cursorFrames and wrap at both
	 * ends. nameCursor is a cell of the name grid, with row nameCursor / symbolsPerRow and column
	 * nameCursor % symbolsPerRow.
	 */
	public static int prefSfxVolume = 1, prefMusicVolume = 1, prefGameSpd = 1, nameCursor = 0;
	/**
	 * menuSlideTick is 0 when the main menu is idle and counts 1 to menuSlideLength - 1 while a
	 * slide is animating.
	 */
	private static int menuSlideTick = 0, menuSlideLength = 6;
	/**
	 * While noContinue is true, main-menu item 0 is skipped in both directions and the menu opens
	 * on item 1.
	 */
	public static boolean noContinue = true, needRepaint = true;

	/**
	 * drawNameEntry recomputes both on every full redraw, so the cursor bounds in the key handlers
	 * use the values from the last drawn grid.
	 */
	public static int symbolsPerRow = 9, symbolCount = 0;
	/**
	 * Holds Short tile indexes into font 50. onFire keeps it at six entries or fewer, and loadSlot
	 * fills it from a slot's saved name.
	 */
	public static final Vector playerName = new Vector();

	/**
	 * An empty Vector marks a slot with no saved name. slotUsed[slot] becomes 1 once saveGame
	 * writes that slot.
	 */
	public static Vector[] savedNames = new Vector[3];
	public static int[] slotUsed = new int[3];
	public static GameScreen instance;

	// Digits are stored lowest first, unused high digits are -1
	public static short[][] scoreNames = new short[9][6];
	/**
	 * Nine rows kept in descending order by insertScore, matched row for row with scoreNames.
	 */
	public static short[][] scoreDigits = new short[9][10];
	/**
	 * Frame counter that moves drawSplash through its loading steps.
	 */
	public static int splash = 0;
	/**
	 * One handle shared by the save and load methods. Each of them opens a store, uses it and
	 * closes it before it returns.
	 */
	public static RecordStore recordStore;

	/**
	 * Every row starts with no name and a value of 0. The outer loop does the same work three
	 * times. loadGame may then replace these defaults with stored data.
	 */
	public GameScreen() {
		// Set first so that paint can reach the instance through this field when it switches to
		// the engine screen.
		instance = this;
		GameScreen3.loadListTables();
		for (int i = 0; i < 3; i++) {
			for (int row = 0; row < 9; row++) {
				for (int j = 0; j < 6; j++) {
					scoreNames[row][j] = -1;
				}
				// toShortArray(0) gives {0, -1, -1, ...}, which fromShortArray reads back as 0, so
				// every score row starts at zero.
				scoreDigits[row] = toShortArray(0);
			}
		}

		// Overwrites the settings, the score table and the slot names only if the "SM" record
		// exists and begins with 234.
		loadGame();

		// Without saved progress item 1 is selected, since item 0 is skipped while noContinue is
		// true.
		mainMenuSelection = 0 + (!noContinue ? 0 : 1);
		hasM3G = System.getProperty("microedition.m3g.version") != null;
	}

	/**
	 * Picks the assets to load from currentScreen. The main menu needs only the background, and
	 * the splash (18) needs its own image. Every other screen needs sprite images 0 and 1 and a
	 * 264x336 offscreen buffer with its Graphics and DirectGraphics; these are created once and
	 * reused.
	 */
	private static void loadScreenImages() {
		if (currentScreen == 0) {
			if (background == null)
				background = GameScreen3.loadSpriteImage(GameScreen3.resourceTable[15]);
		} else if (currentScreen != 18) {
			if (GameScreen3.spriteImages[0] == null) {
				GameScreen3.spriteImages[0] = GameScreen3.loadSpriteImage(GameScreen3.resourceTable[17]);
				GameScreen3.spriteImages[1] = GameScreen3.loadSpriteImage(GameScreen3.resourceTable[37]);
			}
			if (GameEngine.bgImage == null) {
				GameEngine.bgImage = Image.createImage(264, 336);
				GameEngine.bufferGraphics = GameEngine.bgImage.getGraphics();
				GameEngine.bufferDirectGraphics = DirectUtils.getDirectGraphics(GameEngine.bufferGraphics);
			}
		} else {// splash
			splashScreen = GameScreen3.loadSpriteImage(resourceTable[16]);
		}
		// Clearing the countdown ends paint's loading frame, so drawing resumes on the next paint.
		loadCountdown = -1;
	}

	private static void collectGarbage() {
		System.gc();
		// Clearing the countdown lets the next paint move on to loading.
		gcCountdown = -1;
	}

	public static void setScreen(int screen) {// switches to another screen
		GameEngine.redrawCount = 1;
		if (currentScreen == -1)
			currentScreen = 0;
		needRepaint = true;
		// A null cache makes drawHelpPage split the text again and recompute listCount and listTop
		// for the new page.
		GameEngine.listTextCache = null;
		GameScreen2.repaintCountdown = 10;
		// Clears pending key state before the new screen starts taking input.
		GameScreen2.clearKeys();
		switch (screen) {
			// Screens 1 and 15 are help text pages with headers 31 and 32. They start scrolled to
			// the top and are redrawn twice.
			case 1:
				SoundManager.queueSound(11);
				GameEngine.headerId = 31;
				GameEngine.listScroll = 0;
				GameEngine.dirtyFlag = 2;
				GameEngine.redrawCount = 2;
				GameScreen2.repaintCountdown += 2;
				break;

			// The help menu takes its labels from list 206. The sound is skipped when it is
			// entered from the main menu (screen 0).
			case 14:
				if (currentScreen != 0)
					SoundManager.queueSound(11);
				GameEngine.menuLabels = GameScreen3.getListValues(206);
				GameEngine.dirtyFlag = 2;
				GameEngine.redrawCount = 2;
				GameScreen2.repaintCountdown += 2;
				break;

			case 15:
				SoundManager.queueSound(11);
				GameEngine.headerId = 32;
				GameEngine.listScroll = 0;
				GameEngine.dirtyFlag = 2;
				GameEngine.redrawCount = 2;
				GameScreen2.repaintCountdown += 2;
				break;

			default:
				break;
		}
		currentScreen = screen;
		GameScreen2.repaintCountdown = 10;
		// Arming both countdowns makes the next two paints collect garbage and then call
		// loadScreenImages for the new screen.
		loadCountdown = 200;
		gcCountdown = 200;
	}

	public final void onShow() {
		loadScreenImages();
		needRepaint = true;
	}

	public final void onLeft() {
		switch (currentScreen) {
			case 0:
				// Input is ignored while a slide is animating, so one slide always finishes before
				// the next starts.
				if (menuSlideTick != 0)
					return;
				mainMenuOldSelection = mainMenuSelection;
				// Adding the length before the modulo keeps the index positive. For example, with
				// 8 items, 0 becomes (0 - 1 + 8) % 8 = 7.
				mainMenuSelection = (mainMenuSelection - 1 + GameScreen3.getListLength(172)) % GameScreen3.getListLength(172);
				if (mainMenuSelection == 0 && noContinue)
					mainMenuSelection = GameScreen3.getListLength(172) - 1;
				menuSlideTick = 1;
				break;

			case 3:
				switch (settingsRow) {
					case 0:
						// At 0 the step subtracts 1 - n, which adds n - 1. With a 3-value list, 0
						// becomes 2, and otherwise the value drops by 1.
						prefSfxVolume -= (prefSfxVolume == 0 ? 1 - GameScreen3.getListLength(cursorFrames[1]) : 1); // wraps around
						break;

					case 1:
						prefMusicVolume -= (prefMusicVolume == 0 ? 1 - GameScreen3.getListLength(cursorFrames[1]) : 1); // wraps around
						break;

					case 2:
						prefGameSpd -= (prefGameSpd == 0 ? 1 - GameScreen3.getListLength(cursorFrames[2]) : 1); // wraps around
						break;
				}
				GameScreen2.repaintCountdown = 1;
				break;

			case 16:
				nameCursor--;
				if (nameCursor < 0)
					nameCursor += symbolsPerRow;
				break;
		}
		GameScreen2.repaintCountdown = 1;
	}

	public final void onRight() {
		switch (currentScreen) {
			case 0:
				if (menuSlideTick != 0)
					return;
				mainMenuOldSelection = mainMenuSelection;
				mainMenuSelection = (mainMenuSelection + 1) % GameScreen3.getListLength(172);
				// Wrapping past the last item onto the hidden item 0 lands on item 1.
				if (mainMenuSelection == 0 && noContinue)
					mainMenuSelection = 1;
				menuSlideTick = 1;
				break;

			case 3:
				switch (settingsRow) {
					case 0:
						// At the last index n - 1 the step adds 1 - n and returns to 0. For
						// example, 2 becomes 0 in a 3-value list.
						prefSfxVolume += ((prefSfxVolume == GameScreen3.getListLength(cursorFrames[1]) - 1) ? 1 - GameScreen3.getListLength(cursorFrames[1]) : 1); // wraps around
						break;

					case 1:
						prefMusicVolume += ((prefMusicVolume == GameScreen3.getListLength(cursorFrames[1]) - 1) ? 1 - GameScreen3.getListLength(cursorFrames[1]) : 1); // wraps around
						break;

					case 2:
						prefGameSpd += ((prefGameSpd == GameScreen3.getListLength(cursorFrames[2]) - 1) ? 1 - GameScreen3.getListLength(cursorFrames[2]) : 1); // wraps around
						break;
				}
				GameScreen2.repaintCountdown = 1;
				break;

			case 16:
				nameCursor++;
				// Stepping right never passes the final grid cell, which is the delete cell.
				if (nameCursor >= symbolCount)
					nameCursor = symbolCount - 1;
				break;
		}
		GameScreen2.repaintCountdown = 1;
	}

	public final void onUp() {
		switch (currentScreen) {
			case 1:
			case 15:
				// Scrolls up four lines at a time, and the clamp stops at the top line.
				GameEngine.listScroll -= (GameEngine.listScroll == 0 ? 0 : 4);
				if (GameEngine.listScroll < 0)
					GameEngine.listScroll = 0;
				GameScreen2.repaintCountdown = 1;
				break;

			case 3:
				settingsRow -= settingsRow == 0 ? 0 : 1;
				// Row 2 is never shown by drawSettings, so it is mapped to row 1, or to row 0 when
				// the music row is hidden.
				if (settingsRow == 2) {
					settingsRow = 1;
					if (!hasM3G && settingsRow == 1)
						settingsRow = 0;
				}
				GameScreen2.repaintCountdown = 1;
				break;

			case 8:
				// The three save slots are indexes 0 to 2, and each end clamps.
				selectedSlot -= (selectedSlot == 0 ? 0 : 1);
				break;

			case 14:
				SoundManager.queueSound(9);
				// Sound 9 plays even when the row is already at the top.
				GameEngine.shopRow -= (GameEngine.shopRow == 0 ? 0 : 1);
				break;

			case 16:
				nameCursor -= symbolsPerRow;
				// On the top row the subtraction goes negative and is undone, so the cursor does
				// not move.
				if (nameCursor < 0)
					nameCursor += symbolsPerRow;
				break;
		}
		GameScreen2.repaintCountdown = 1;
	}

	public final void onDown() {
		switch (currentScreen) {
			case 1:
			case 15:
				// The furthest scroll is listCount - listTop. The clamp to zero covers text
				// that is shorter than the box.
				GameEngine.listScroll += (GameEngine.listScroll >= (GameEngine.listCount - GameEngine.listTop) ? 0 : 4);
				if (GameEngine.listScroll > (GameEngine.listCount - GameEngine.listTop))
					GameEngine.listScroll = (GameEngine.listCount - GameEngine.listTop);
				if (GameEngine.listScroll < 0)
					GameEngine.listScroll = 0;
				break;

			case 3:
				// With M3G, row 2 is folded back to 1 below, so the row stays within 0 and 1.
				// Without M3G, row 1 becomes 2 and then 0, so the row stays at 0.
				settingsRow += (settingsRow == GameScreen3.getListLength(cursorFrames[0]) - 1 ? 0 : 1);
				if (!hasM3G && settingsRow == 1) {
					settingsRow = 2;
					if (settingsRow == 2)
						settingsRow = 0;
				}
				if (settingsRow == 2 && hasM3G)
					settingsRow = 1;
				GameScreen2.repaintCountdown = 1;
				break;

			case 8:
				selectedSlot += (selectedSlot == 2 ? 0 : 1);
				break;

			case 14:
				SoundManager.queueSound(9);
				// Bounded by the number of help-menu labels loaded in setScreen.
				GameEngine.shopRow += (GameEngine.shopRow >= (GameEngine.menuLabels.length - 1) ? 0 : 1);
				break;

			case 16:
				nameCursor += symbolsPerRow;
				// Stepping down from the last row stays on that row. The symbolCount clamp covers
				// a shorter last row.
				if ((nameCursor / symbolsPerRow) >= 4)// the grid has 4 rows
					nameCursor -= symbolsPerRow;
				if (nameCursor >= symbolCount)
					nameCursor = symbolCount - 1;
				break;
		}
		GameScreen2.repaintCountdown = 1;
	}

	public final void onFire() {
		// A selection is not accepted until the slide animation has ended.
		if (currentScreen == 0 && menuSlideTick != 0)
			return;
		switch (currentScreen) {
			case 0:
				GameScreen2.repaintCountdown++;
				// Maps main-menu items to screens: 0 starts the engine (101), 1 name entry, 2 save
				// slots, 3 high scores, 4 settings, 5 help menu, 6 about, 7 exit prompt.
				switch (mainMenuSelection) {
					case 0: setScreen(101); break;
					case 1: setScreen(16); break;
					case 2: setScreen(8); break;
					case 3: setScreen(20); break;

					case 4: setScreen(3); break;
					case 5: setScreen(14); break;

					case 6: setScreen(2); break;
					case 7: setScreen(17); break;
				}
				return;

			case 3:
				// On the settings screen, fire steps the selected value forward, the same as the
				// right key.
				onRight();
				return;

			case 8:
				// A slot whose first tile is -1 holds no game, so nothing is loaded.
				if (savedNames[selectedSlot].size() > 0 && ((Short)savedNames[selectedSlot].
					elementAt(0)).shortValue() != -1) {
					// Level data is loaded before loadSlot, whose startLevel call and array reads
					// depend on the engine's tables.
					GameEngine.loadLevelData();
					loadSlot(selectedSlot);
					// Screen 101 makes the next paint start GameEngine at its screen 0.
					setScreen(101);
				}
				break;

			case 14:
				// Help-menu row 0 opens help page 15 and row 1 opens page 1. Other rows do
				// nothing.
				if (GameEngine.shopRow == 0) {
					setScreen(15);
					return;
				}
				if (GameEngine.shopRow == 1) {
					setScreen(1);
					return;
				}
				break;

			case 16:
				// The last grid cell acts as delete and removes the newest tile. Any other cell
				// appends a tile, up to six, which is the size of a score name and of a save slot.
				if (nameCursor < (symbolCount - 1) && playerName.size() < 6) {
					playerName.addElement(new Short((short)nameCursor));
				} else if (nameCursor == (symbolCount - 1) && playerName.size() > 0) {
					playerName.removeElementAt(playerName.size() - 1);
				}
				GameScreen2.repaintCountdown = 1;
				return;
		}
	}

	public final void onRightSoftKey() {
		switch (currentScreen) {
			case 0: case 3: case 8: case 14:
				onFire();
				return;

			case 16:
				// A name with at least one tile is required before a new game can start.
				if (playerName.size() <= 0)
					return;
				GameEngine.loadLevelData();
				// Screen 100 makes the next paint start GameEngine at its screen 23.
				setScreen(100);
				GameScreen2.repaintCountdown = 1;
				return;

			case 17:
				// Slot -1 rewrites only the shared "SM" record; each slot record is read back and
				// stored unchanged.
				saveGame(-1);
				GameScreen2.paused = true;
				break;
		}
	}

	public final void onLeftSoftKey() {
		switch (currentScreen) {
			// Help pages go back to the help menu, and every other menu screen listed goes back to
			// the main menu.
			case 1: case 15:
				setScreen(14);
				break;
			case 2: case 3: case 8: case 14: case 16: case 17: case 20:
				setScreen(0);
				return;
		}
	}

	/**
	 * Each countdown uses up a whole paint: garbage is collected on one frame, resources load on
	 * the next, and drawing resumes on the frame after that. setScreen arms both countdowns.
	 */
	public final void paint(final Graphics g) {
		// Garbage is collected before loading so that the old screen's freed images are reclaimed
		// first.
		if (gcCountdown >= 0) {
			collectGarbage();
			return; }
		if (loadCountdown >= 0) {
			loadScreenImages();
			return; }
		GameEngine.directGraphics = DirectUtils.getDirectGraphics(g);
		// A repaint requested through GameScreen2 forces a full redraw on screens that skip
		// drawing when needRepaint is false.
		if (GameScreen2.needsRepaint) {
			needRepaint = true;
			GameEngine.redrawCount = 1;
		}
		switch (currentScreen) {
			case 0:
				drawMainMenu(g);
				break;

			case 1:
			case 15:
				drawHelpPage(g, GameEngine.directGraphics);
				break;

			case 2:
				drawAbout(g, GameEngine.directGraphics);
				break;

			case 3:
				// A zero sound-effect volume stops any sound already playing while the settings
				// screen is shown.
				if (prefSfxVolume == 0)
					SoundManager.stopSound();
				drawSettings(g, GameEngine.directGraphics);
				break;

			case 8:
				drawSaveMenu(g, GameEngine.directGraphics);
				break;

			case 14:
				drawHelpMenu(g, GameEngine.directGraphics);
				break;

			case 16:
				drawNameEntry(g, GameEngine.directGraphics);
				break;

			case 17:
				drawExitPrompt(g, GameEngine.directGraphics);
				break;

			case 18:
				drawSplash(g);
				break;

			case 20:
				drawHighScores(g, GameEngine.directGraphics);
				break;

			case 100:
				GameScreen2.repaintCountdown += 2;
				// The engine is told which of its screens to show, and then the display switches
				// to GameMidlet.screen.
				GameEngine.setScreen(23);
				instance.switchTo(GameMidlet.screen);
				break;

			case 101:
				GameScreen2.repaintCountdown += 2;
				GameEngine.setScreen(0);
				instance.switchTo(GameMidlet.screen);
				break;
		}
		// Cleared after every draw, so drawNameEntry redraws only when something sets it again.
		needRepaint = false;
	}

	private static void drawSplash(final Graphics g) {
		clipToScreen(g);
		// Frames step as follows: frame 1 counts to 1; frame 2 extends the frame deadline by 1000
		// ms; frame 3 creates the engine and returns; frame 5 loads the background; frame 6 queues
		// sound 0, opens the main menu and drops the splash image.
		if (splashScreen != null && splash > -1) {
			g.drawImage(splashScreen, 0, 0, 20);
		}
		// A counter of 20000 is moved to 21, which is past every step below.
		if (splash == 20000)
			splash = 21;
		if (splash == 1) {
			GameScreen2.extendFrameDeadline(1000L);
		}
		splash++;
		// the loading work is spread over several frames
		if (splash == 5 && background == null)
			background = GameScreen3.loadSpriteImage(GameScreen3.resourceTable[15]);
		if (splash == 3) {
			// Returning here leaves this frame to the engine construction alone.
			GameMidlet.screen = new GameEngine();
			return;
		}
		if (splash == 6) {
			SoundManager.queueSound(0);
			setScreen(0);
			// The splash image is released once the menu takes over.
			splashScreen = null;
		}
	}

	private static void drawMainMenu(final Graphics g) {
		clipToScreen(g);
		// The full background is drawn each frame, and it erases the previous label positions.
		g.drawImage(background, 0, 0, 0);
		if (menuSlideTick != 0) {
			// slide the old and the new item sideways
			int direction;
			// The first and last items are special-cased so that wrapping past the ends still
			// slides the correct way.
			if ((mainMenuOldSelection == 0 && mainMenuSelection != 1) || (mainMenuOldSelection == 1 && (mainMenuSelection != 2 && mainMenuSelection != 0)))
				direction = 1;
			else if (mainMenuOldSelection == GameScreen3.getListLength(172) - 1 && mainMenuSelection != GameScreen3.getListLength(172) - 2)
				direction = -1;
			else
				direction = mainMenuOldSelection - mainMenuSelection;
			// The offset runs from 0 to direction*240 over the animation. For example, at tick 3
			// of 6 the old label is 120*direction from the centre and the new one follows 240
			// pixels behind it.
			drawLabel(GameScreen3.getListValue(172, mainMenuOldSelection), 120 + (direction * (menuSlideTick * 240)) / menuSlideLength, 316, 33, g, 16777215);
			drawLabel(GameScreen3.getListValue(172, mainMenuSelection), 120 + (direction * (menuSlideTick * 240)) / menuSlideLength - (direction * 240), 316, 33, g, 16777215);
			// Redrawing the background over the strips x 0 to 34 and x 206 to 240 hides the label
			// parts outside the middle band, from y 160 down to 320.
			g.setClip(0, 160, 34, 160);
			g.drawImage(background, 0, 0, 0);
			g.setClip(206, 160, 34, 160);
			g.drawImage(background, 0, 0, 0);
			// The animation ends after menuSlideLength - 1 frames, and input is blocked
			// while it runs.
			menuSlideTick++;
			if (menuSlideTick == menuSlideLength)
				menuSlideTick = 0;
			return;
		}
		// With no slide running, the selected label is drawn centred at x 120.
		drawLabel(GameScreen3.getListValue(172, mainMenuSelection), 120, 316, 33, g, 16777215);
	}

	private static void drawSaveMenu(final Graphics g, final DirectGraphics graphics) {
		int lineHeight = GameScreen3.defaultFontHeight + 2;
		GameEngine.clearScreen();
		clipToScreen(g);
		g.drawImage(GameEngine.bgImage, 0, 0, 0);
		GameEngine.drawTitle(262, g);
		for (int slot = 0; slot < 3; slot++) {
			// The three rows are centred on y 160. With lineHeight 14, they sit at y 139, 153 and
			// 167. The selected slot is drawn in the highlight colour.
			drawTiles(savedNames[slot], 50, 120, 160 + lineHeight * slot - (lineHeight * 3) / 2, 17, g, slot == selectedSlot ? 16720418 : 9482448);
		}
		// The left soft key label appears only when the selected slot has a saved name, the same
		// condition onFire needs to load it.
		if (savedNames[selectedSlot].size() == 0)
			GameEngine.drawSoftKeyLabels(-1, GameScreen3.getListValue(173, 0), g);
		else
			GameEngine.drawSoftKeyLabels(GameScreen3.getListValue(173, 9), GameScreen3.getListValue(173, 0), g);
		GameEngine.drawCornerIcon(g, graphics);
	}

	private static void drawHelpPage(final Graphics g, final DirectGraphics graphics) {
		// Element 33 gives the text box corners relative to the screen centre (120, 160). The box
		// width sets the wrap width for splitLines.
		int x1 = 120 + getElementPosition(33, 0)[0];
		int y1 = 160 + getElementPosition(33, 0)[1];
		int x2 = 120 + getElementPosition(33, 1)[0];
		int y2 = 160 + getElementPosition(33, 1)[1];
		if (GameEngine.listTextCache == null) {
			GameEngine.listTextCache = splitLines(GameEngine.headerId, x2 - x1, 0);
			GameEngine.listCount = GameEngine.listTextCache.size(); // line count
			// The scroll limit in onDown depends on these two counts. They are computed only when
			// listTextCache is null, which setScreen ensures on every screen change.
			GameEngine.listTop = (y2 - y1) / GameScreen3.getFontHeight(0); // lines that fit into the box
		}
		GameEngine.drawTextPanel(1, g);
		GameEngine.drawTitle(GameScreen3.getListValue(206, GameEngine.shopRow), g);
		GameEngine.drawCornerIcon(g, graphics);
	}

	private static void drawAbout(final Graphics g, final DirectGraphics graphics) {
		GameEngine.clearScreen();
		g.drawImage(GameEngine.bgImage, 0, 0, 0);
		GameEngine.drawTitle(GameScreen3.getListValue(172, mainMenuSelection), g);
		GameEngine.drawSoftKeyLabels(-1, GameScreen3.getListValue(173, 0), g);

		// Centres the block of list 174 lines vertically in 320 pixels. The version line sits two
		// font heights above it.
		int blockTop = (320 - GameScreen3.getFontHeight(0) * GameScreen3.getListLength(174)) / 2;

		// Label 261 and the version string are drawn side by side and centred together around x
		// 120.
		drawLabelAligned(261, 120 - (GameScreen3.measureString(GameMidlet.appVersion, 0) - 3) / 2, blockTop - (GameScreen3.getFontHeight(0) << 1), 17, 0, g, 14614272);
		drawString(GameMidlet.appVersion, 120 + (GameScreen3.measureTextWidth(0, 261) - GameScreen3.measureString(GameMidlet.appVersion, 0)) / 2 + 3, blockTop - (GameScreen3.getFontHeight(0) << 1), 20, 0, g, 14614272);
		int top = blockTop + GameScreen3.getFontHeight(0);

		for (int option = 0; option < GameScreen3.getListLength(174); option++) {
			drawLabelAligned(GameScreen3.getListValue(174, option), 120, option * (GameScreen3.getFontHeight(0) + 1) + top, 17, 0, g, 9482448);
		}

		GameEngine.drawCornerIcon(g, graphics);
	}

	private static void drawSettings(final Graphics g, final DirectGraphics graphics) {
		GameEngine.clearScreen();
		g.drawImage(GameEngine.bgImage, 0, 0, 0);
		GameEngine.drawTitle(GameScreen3.getListValue(172, mainMenuSelection), g);
		drawSoftKeyLabels(GameScreen3.getListValue(173, 5), GameScreen3.getListValue(173, 0), g);
		for (int option = 0; option < GameScreen3.getListLength(cursorFrames[0]); option++) {
			// the music option is shown only with M3G, option 2 is never shown
			if (!hasM3G && (option == 1))
				continue;
			if (option == 2)
				continue;
			// Element 65 holds the label position for each option at even indexes and the value
			// position at odd ones.
			int labelY = 160 + (getElementPosition(65, option * 2))[1];
			if (option != settingsRow) {
				drawLabel(getListValue(cursorFrames[0], option), 120, labelY, 3, g, 9482448);
			} else {
				drawLabel(getListValue(cursorFrames[0], option), 120, labelY, 3, g, 16720418);
			}
			clipToScreen(g);
			// Sprite 63 is drawn behind the selected option's value and sprite 64 behind the
			// others.
			int element = option == settingsRow ? 63 : 64;
			int valueY = 160 + (getElementPosition(65, option * 2 + 1))[1];
			GameScreen3.drawSprites(g, graphics, element, 120, valueY);
			int valueText;
			if (option == 0)
				valueText = GameScreen3.getListValue(cursorFrames[1], prefSfxVolume);
			else if (option == 1)
				valueText = GameScreen3.getListValue(cursorFrames[1], prefMusicVolume);
			else
				valueText = GameScreen3.getListValue(cursorFrames[2], prefGameSpd);
			drawLabel(valueText, 120, valueY, 3, g, 9482448);
		}
		GameEngine.drawCornerIcon(g, graphics);
	}

	private static void drawHelpMenu(final Graphics g, final DirectGraphics graphics) {
		GameEngine.menuTitleId = GameScreen3.getListValue(172, mainMenuSelection);
		GameEngine.drawMenu(g, graphics);
	}

	private static void drawNameEntry(final Graphics g, final DirectGraphics graphics) {
		// A random 1-in-4 redraw keeps the blinking placeholder changing while no key is pressed.
		if (nextRandom(4) == 0) {
			needRepaint = true;
		}
		if (!needRepaint)
			return;
		GameEngine.clearScreen();
		GameEngine.drawTitle(47, GameEngine.bufferGraphics);
		g.drawImage(GameEngine.bgImage, 0, 0, 0);
		symbolCount = GameScreen3.getTextLength(50);
		// Four rows always hold every symbol. For example, 35 symbols give 35/4 + 1 = 9 per row,
		// which is 36 cells.
		symbolsPerRow = (symbolCount / 4) + 1;
		// Columns are 14 pixels apart and centred. For 9 columns, startX = (240 - 126) / 2 + 7 =
		// 64, and the name box is 240 - 128 = 112 wide.
		int startX = (240 - symbolsPerRow * 7 * 2) / 2 + 7;
		int gridHeight = 4 * GameScreen3.getFontHeight(0) * 2;
		int rowHeight = gridHeight / 4;
		int boxX = startX;
		int boxWidth = 240 - boxX * 2;
		clipToScreen(g);
		drawBox(boxX, 47, boxWidth, 16, 0, 16777215, g);
		Vector placeholder = new Vector();
		placeholder.addElement(new Short((short)11));
		placeholder.addElement(new Short((short)11));
		placeholder.addElement(new Short((short)11));
		if (playerName.size() == 0) {
			// blinking placeholder
			if ((System.currentTimeMillis() & 1023L) < 511L)
				drawTiles(placeholder, 51, 120, 53, 17, g, 9482448);
		} else
			drawTiles(playerName, 50, 120, 51, 17, g, 9482448);
		int cursorCol = nameCursor % symbolsPerRow;
		int cursorRow = nameCursor / symbolsPerRow; // position on the grid
		g.setColor(0);
		for (int row = 0; row < 4; row++) {
			// Stops the last row at symbolCount so that cells past the symbol count are never
			// drawn.
			for (int col = 0; col < symbolsPerRow && (row * symbolsPerRow) + col < symbolCount; col++) {
				int x = startX + (col * 14);
				int y = 75 + row * rowHeight;
				int color;
				if (col == cursorCol && row == cursorRow)
					color = 16720418;
				else
					color = 9482448;
				drawTextWithFont(50, (row * symbolsPerRow) + col, 1, x, y, 17, 0, g, color);
			}
		}
		// The left soft key label appears only once the name has a tile, matching onRightSoftKey's
		// start condition.
		if (playerName.size() == 0)
			GameEngine.drawSoftKeyLabels(-1, (GameScreen3.getListValue(173, 0)), g);
		else
			GameEngine.drawSoftKeyLabels(GameScreen3.getListValue(173, 17), GameScreen3.getListValue(173, 0), g);
		GameEngine.drawCornerIcon(g, graphics);
	}

	/**
	 * Draws the tiles as one left-to-right run, with a one-pixel gap after each. An empty Vector
	 * draws label 269 in their place.
	 */
	public static void drawTiles(Vector array, int font,
		int x, int y, int anchor, Graphics g, int color) {
		if (array.size() == 0) {
			drawLabel(269, x, y, anchor, g, color);
			return;
		}
		int width = 0;
		for (int i = 0; i < array.size(); i++) {
			width += GameScreen3.measureSegmentLength(0, font, ((Short)array.
				elementAt(i)).shortValue(), 1) + 1;
		}
		// The full run width is known only after measuring, so a centred or right anchor is turned
		// into a left anchor by moving x and clearing that bit.
		if ((anchor & 1) == 1) {// HCENTER
			x -= width / 2;
			anchor ^= 1;
		} else if ((anchor & 8) == 8) {// RIGHT
			x -= width;
			anchor ^= 8;
		}
		for (int i = 0; i < array.size(); i++) {
			drawTextWithFont(font, ((Short)array.elementAt(i)).shortValue(), 1,
			x, y, anchor, 0, g, color);
			x += GameScreen3.measureSegmentLength(0, font, ((Short)array.
				elementAt(i)).shortValue(), 1) + 1;
		}
	}

	private static void drawHighScores(final Graphics g, final DirectGraphics graphics) {
		GameEngine.clearScreen();
		g.drawImage(GameEngine.bgImage, 0, 0, 0);
		GameEngine.drawTitle(GameScreen3.getListValue(172, 3), g);
		GameEngine.drawSoftKeyLabels(-1, GameScreen3.getListValue(173, 0), g);
		// The translation shifts every row 15 pixels right and 53 down. It is undone at the end
		// with the current translation values.
		g.translate(15, 53);
		int y = 0;
		for (int row = 0; row < 9; row++) {
			drawLabelAligned(GameScreen3.getListValue(178, row), 0, y, 20, 0, g, 14614272);
			int x = 0;
			for (int i = 0; i < 10; i++) {
				// Names are drawn only when the row's first entry is not negative, so rows marked
				// -1 or -2 show none.
				if (i < 6 && scoreNames[row][0] >= 0) {
					if (scoreNames[row][i] >= 0) {
						drawTextWithFont(50, scoreNames[row][i], 1, 10 + x, y, 20, 0, g, 9482448);
						x += GameScreen3.measureSegmentLength(0, 50, scoreNames[row][i], 1) + 1;
					}
				}
				// Digits are stored lowest first, so digit i is placed 7 pixels further left
				// per position, counted from the right margin.
				if (i < 10 && scoreDigits[row][i] >= 0)// digits right-aligned, lowest digit rightmost
					drawTextWithFont(51, scoreDigits[row][i], 1, 240 - g.getTranslateX() * 2 - (i * 7), y, 24, 0, g, 505107);
			}
			// Rows are the default font height plus 2 apart.
			y += GameScreen3.defaultFontHeight + 2;
		}
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		GameEngine.drawCornerIcon(g, graphics);
	}

	private static void drawExitPrompt(final Graphics g, final DirectGraphics graphics) {
		GameEngine.clearScreen();
		g.drawImage(GameEngine.bgImage, 0, 0, 0);
		GameEngine.drawTitle(GameScreen3.getListValue(172, 7), g);
		drawLabel(260, 120, 160, 3, g, 9482448);
		drawSoftKeyLabels(GameScreen3.getListValue(173, 6), GameScreen3.getListValue(173, 7), g);
		GameEngine.drawCornerIcon(g, graphics);
	}

	// inserts an entry into the table sorted by number, shifting lower rows down
	public static void insertScore(Vector name, int score) {
		// The first row holding a smaller value takes the entry, so equal scores go below the
		// existing ones. For example, with 500, 300, 100, inserting 300 lands at row 2.
		int row = -1;
		for (int i = 0; i < 9; i++) {
			if ((fromShortArray(GameScreen.scoreDigits[i])) < score) {
				row = i;
				break;
			}
		}
		// A score that is not above any row is dropped.
		if (row >= 9 || row < 0)
			return;
		// Copies rows row..7 into rows row+1..8, so the old row 8 is lost.
		for (int i = 7; i >= row; i--) {
			System.arraycopy(scoreDigits[i], 0, scoreDigits[i + 1], 0, 10);
			System.arraycopy(scoreNames[i], 0, scoreNames[i + 1], 0, 6);
		}
		// An empty selection is stored as -2 in the first name cell, which drawHighScores treats as "no
		// name" through its >= 0 check.
		if (name.size() == 0)
			scoreNames[row][0] = -2;
		else {
			for (int i = 0; i < 6; i++) {
				if (name.size() > i)
					scoreNames[row][i] = ((Short)name.
						elementAt(i)).shortValue();
				else
					scoreNames[row][i] = -1;
			}
		}
		// A fresh digit array replaces the row, which now shares no array with the shifted copy
		// below it.
		scoreDigits[row] = toShortArray(score);
	}

	/**
	 * Stores the decimal digits lowest first, then marks high zeros as -1. For example, 1205 gives
	 * {5, 0, 2, 1, -1, ...}. Index 0 is never marked, so 0 stays {0, -1, ...}.
	 */
	private static short[] toShortArray(int value) {
		short[] array = new short[10];
		for (int i = 0; i < 10; i++) {
			array[i] = (short)(value % 10);
			value /= 10;
		}
		for (int i = 10 - 1; i > 0; i--) {
			if (array[i] == 0)
				array[i] = -1;
			else
				break;
		}
		return array;
	}

	private static int fromShortArray(short[] array) {
		int multiplier = 1;
		int value = 0;
		// Stops at the first -1, so {5, 0, 2, 1, -1, ...} gives 5 + 0*10 + 2*100 + 1*1000 = 1205.
		for (int i = 0; i < array.length && array[i] >= 0; i++) {
			value += multiplier * array[i];
			multiplier *= 10;
		}
		return value;
	}

	/**
	 * A targetSlot of 0 to 2 also stores playerName and the engine state in that slot; -1 saves
	 * only the shared record. Failures are caught, and the method tries to close the open store.
	 */
	public static void saveGame(int targetSlot) {
		GameScreen2.repaintCountdown = 2;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		if (targetSlot >= 0) {
			// The slot's name list is replaced by a new Vector holding the same Short objects as
			// playerName.
			savedNames[targetSlot] = new Vector();
			for (int x = 0; x < playerName.size(); x++)
				savedNames[targetSlot].addElement(playerName.
					elementAt(x));
		}
		// Each name is padded to six cells with -1, the form that loadGame reads back.
		short[][] slotNames = new short[3][6];
		for (int slot = 0; slot < 3; slot++) {
			for (int i = 0; i < 6; i++) {
				if (i < savedNames[slot].size())
					slotNames[slot][i] = ((Short)savedNames[slot].
						elementAt(i)).shortValue();
				else
					slotNames[slot][i] = -1;
			}
		}
		if (targetSlot >= 0) {
			for (int x = 0; x < playerName.size(); x++)
				slotNames[targetSlot][x] = ((Short)playerName.
					elementAt(x)).shortValue();
			slotUsed[targetSlot] = 1;
		}
		try {
			// The shared record holds the marker, the three preferences, the 9x6 score names, the
			// 9x10 score digits, the 3x6 slot names and the three used flags, in the order
			// loadGame reads them.
			out.writeInt(234);
			out.writeInt(prefSfxVolume);
			out.writeInt(prefMusicVolume);
			out.writeInt(prefGameSpd);
			writeShortArray2D(scoreNames, out);
			writeShortArray2D(scoreDigits, out);
			writeShortArray2D(slotNames, out);
			writeIntArray(slotUsed, out);
			// The shared bytes are copied out first, because the reset below reuses the same
			// stream for the slot record.
			byte[] sharedRecord = new byte[bout.size()];
			System.arraycopy(bout.toByteArray(), 0, sharedRecord, 0, bout.size());
			bout.reset();
			// game state of the slot
			out.writeInt(234);
			out.writeInt(GameEngine.worldIndex);
			out.writeInt(GameEngine.tierIndex);
			writeShortArray1D(GameEngine.itemStock, out);
			writeShortArray2D(GameEngine.upgradeState, out);
			out.writeInt(GameEngine.score);
			out.writeInt(GameEngine.money);
			writeShortArray2D(GameEngine.spawnPositions, out);
			writeIntArray2D(GameEngine.encounterStates, out);
			writeIntArray2D(GameEngine.npcStates, out);
			out.writeLong(GameEngine.frameCounter);
			out.writeLong(GameEngine.elapsedTime);
			out.writeLong(GameEngine.lastEncounterTime);
			writeIntArray(GameEngine.encounterStats, out);
			out.writeInt(GameEngine.pendingSlot);
			writeShortArray1D(GameEngine.itemCounts, out);
			int slotSize = bout.size();
			// Rows start zero-filled and slotSize long. They are replaced by the stored records
			// where those exist.
			byte[][] slotRecords = new byte[3][slotSize];
			if (targetSlot >= 0) {
				System.arraycopy(bout.toByteArray(), 0, slotRecords[targetSlot], 0, slotSize);
			}
			try {
				// The store is deleted so that the new store's first addRecord gets record ID 1,
				// which loadGame reads.
				RecordStore.deleteRecordStore("SM");
			}
			catch (Exception e) {
			}
			// Each existing slot record is read before its store is deleted, so the slots that are
			// not being saved are written back unchanged. A slot with no store stays zero-filled
			// and sized "slotSize".
			for (int slot = 0; slot < savedNames.length; slot++) {
				try {
					GameScreen.recordStore = RecordStore.openRecordStore("SM" + slot, false);
					slotRecords[slot] = GameScreen.recordStore.getRecord(1);
					GameScreen.recordStore.closeRecordStore();
					RecordStore.deleteRecordStore("SM" + slot);
				} catch (Exception e) {
				}
			}
			GameScreen.recordStore = RecordStore.openRecordStore("SM", true);
			GameScreen.recordStore.addRecord(sharedRecord, 0, sharedRecord.length);
			GameScreen.recordStore.closeRecordStore();
			for (int slot = 0; slot < savedNames.length; slot++) {
				GameScreen.recordStore = RecordStore.openRecordStore("SM" +
				 slot, true);
				// Only the target slot gets the freshly written state; the other slots get back
				// the bytes read earlier.
				if (slot != targetSlot)
					GameScreen.recordStore.addRecord(slotRecords[slot], 0, slotRecords[slot].length);
				else
					GameScreen.recordStore.addRecord(bout.toByteArray(), 0, bout.size());
				GameScreen.recordStore.closeRecordStore();
			}
			bout.close();
		}
		catch (Exception e) {
			try {
				GameScreen.recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		return;
	}

	private static void loadGame() {
		// The -1 first cell marks every slot empty in case the record is missing or unreadable.
		short[][] slotNames = new short[3][6];
		for (int slot = 0; slot < 3; slot++)
			slotNames[slot][0] = -1;
		try {
			GameScreen.recordStore = RecordStore.openRecordStore("SM", false);
			byte[] record = GameScreen.recordStore.getRecord(1);
			ByteArrayInputStream bin = new ByteArrayInputStream(record);
			DataInputStream in = new DataInputStream(bin);
			// A record without the 234 marker leaves all the defaults in place.
			if (in.readInt() == 234) {
				prefSfxVolume = in.readInt();
				prefMusicVolume = in.readInt();
				prefGameSpd = in.readInt();
				scoreNames = readShortArray2D(9, 6, in);
				scoreDigits = readShortArray2D(9, 10, in);
				slotNames = readShortArray2D(3, 6, in);
				slotUsed = readIntArray(3, in);
			}
			GameScreen.recordStore.closeRecordStore();
		} catch (Exception e) {
			try {
				GameScreen.recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		for (int slot = 0; slot < 3; slot++) {
			savedNames[slot] = new Vector();
			for (int i = 0; i < 6; i++) {
				// A slot whose first cell is negative gets no tiles, and negative padding cells
				// are skipped.
				if ((slotNames[slot][i]) < 0 || (slotNames[slot][0]) < 0)
					continue;
				savedNames[slot].addElement(new Short(slotNames[slot][i]));
			}
		}
	}

	/**
	 * Reads in the same order as saveGame. startLevel runs before the arrays are read so that their
	 * lengths size the reads, and placeObjects runs after the cell arrays are loaded and before the
	 * timers are read.
	 */
	private static void loadSlot(int slot) {
		try {
			GameScreen.recordStore = RecordStore.openRecordStore("SM" +
			 slot, false);
			byte[] record = GameScreen.recordStore.getRecord(1);
			ByteArrayInputStream bin = new ByteArrayInputStream(record);
			DataInputStream in = new DataInputStream(bin);
			// A record without the marker loads nothing, and the current engine state stays as it
			// was.
			if (in.readInt() != 234) {
				GameScreen.recordStore.closeRecordStore();
				return;
			}
			GameEngine.worldIndex = in.readInt();
			GameEngine.tierIndex = in.readInt();
			GameEngine.startLevel();
			// Puts the level's stored objects onto the board as cell 53 before the saved positions
			// replace spawnPositions.
			for (int i = 0; i < GameEngine.spawnPositions.length; i++) {
				// Rows with a negative first coordinate are skipped.
				if ((GameEngine.spawnPositions[i][0]) >= 0)
					GameEngine.setTile((GameEngine.spawnPositions[i][0]), (GameEngine.spawnPositions[i][1]),
						(byte)53);
			}
			GameEngine.itemStock = readShortArray1D(GameEngine.itemStock.length, in);
			GameEngine.upgradeState = readShortArray2D(GameEngine.upgradeState.length,
				GameEngine.upgradeState[0].length, in);
			GameEngine.score = in.readInt();
			GameEngine.money = in.readInt();
			GameEngine.spawnPositions = readShortArray2D(GameEngine.spawnPositions.length,
				GameEngine.spawnPositions[0].length, in);
			GameEngine.encounterStates = readIntArray2D(GameEngine.encounterStates.length,
				GameEngine.encounterStates[0].length, in);
			GameEngine.npcStates = readIntArray2D(GameEngine.npcStates.length,
				GameEngine.npcStates[0].length, in);
			// Passing true follows the restore of the cell arrays that placeObjects reads.
			GameEngine.placeObjects(true);
			GameEngine.frameCounter = in.readLong();
			GameEngine.elapsedTime = in.readLong();
			GameEngine.lastEncounterTime = in.readLong();
			GameEngine.encounterStats = readIntArray(GameEngine.encounterStats.length, in);
			GameEngine.pendingSlot = in.readInt();
			GameEngine.itemCounts = readShortArray1D(GameEngine.itemCounts.length, in);
			GameScreen.recordStore.closeRecordStore();
			bin.close();
			// The player name is set to the slot's saved name, so a later saveGame to a slot
			// stores that name.
			playerName.removeAllElements();
			for (int i = 0; i < savedNames[slot].size(); i++)
				playerName.addElement(savedNames[slot].elementAt(i));
		} catch (Exception e) {
			try {
				GameScreen.recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Write exceptions are caught here and are not passed to the caller.
	 */
	private static void writeShortArray1D(short[] array,
	 DataOutputStream out) {
		try {
			for (int i = 0; i < array.length; i++)
				out.writeShort(array[i]);
		} catch (Exception e) {
		}
	}

	private static void writeIntArray(int[] array,
	 DataOutputStream out) {
		try {
			for (int i = 0; i < array.length; i++)
				out.writeInt(array[i]);
		} catch (Exception e) {
		}
	}

	private static void writeShortArray2D(short[][] array,
	 DataOutputStream out) {
		for (int i = 0; i < array.length; i++)
			writeShortArray1D(array[i], out);
	}

	private static void writeIntArray2D(int[][] array,
	 DataOutputStream out) {
		for (int i = 0; i < array.length; i++)
			writeIntArray(array[i], out);
	}

	/**
	 * If a read fails, the remaining elements stay 0 and the exception is not passed on.
	 */
	private static int[] readIntArray(int length, DataInputStream in) {
		int[] array = null;
		try {
			array = new int[length];
			for (int i = 0; i < array.length; i++)
				array[i] = in.readInt();
		} catch (Exception e) {
		}
		return array;
	}

	private static int[][] readIntArray2D(int length,
	 int length2, DataInputStream in) {
		// Each row of the preallocated array is replaced by a freshly read one of length2.
		int[][] array = new int[length][length2];
		for (int i = 0; i < array.length; i++)
			array[i] = readIntArray(length2, in);
		return array;
	}

	/**
	 * If a read fails, the remaining elements stay 0 and the exception is not passed on.
	 */
	private static short[] readShortArray1D(int length,
	 DataInputStream in) {
		short[] array = null;
		try {
			array = new short[length];
			for (int i = 0; i < array.length; i++)
				array[i] = in.readShort();
		} catch (Exception e) {
		}
		return array;
	}

	private static short[][] readShortArray2D(int length,
	 int length2, DataInputStream in) {
		// The outer length and length2 must match the dimensions saveGame wrote, or later fields
		// are read from the wrong offsets.
		short[][] array = new short[length][length2];
		for (int i = 0; i < array.length; i++)
			array[i] = readShortArray1D(length2, in);
		return array;
	}
}
