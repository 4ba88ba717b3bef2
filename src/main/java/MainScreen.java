/*
 * Runs the game's menu screens. One state code picks which input branch and which paint routine
 * apply. setScreen stores a new state and marks images to unload and load; the next two paint
 * calls do that work, one per call, and drawing resumes on the call after. The options, a
 * seven-row score table and three named save slots go to the record store "SM". Each slot's game
 * state goes to "SM0" to "SM2". saveData writes these stores and loadData reads the settings when
 * the screen is built. loadSlot copies one slot back into GameScreen's static fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainScreen extends BaseScreen
{
	// >= 0: przy następnym rysowaniu trzeba załadować obrazy
	public static int loadPending = -1;
	
	// >= 0: przy następnym rysowaniu trzeba zwolnić obrazy
	public static int unloadPending = -1;

	/**
	 * Current screen code, read by every input handler and by paint: 0 main menu, 1 and 15
	 * scrolling text, 2 info, 3 options, 8 save slots, 14 text menu, 16 symbol picker, 17
	 * about/exit, 18 splash, 20 score table, and 100 and 101, which hand over to GameScreen. It
	 * starts at -1 until the first setScreen call.
	 */
	private static int screenState = -1;
	
	public static Image backgroundImage;
	
	public static Image splashImage;
	
	/**
	 * Index into list 78. With wrapMenu set, up and down cycle only through entries 1 to n-1. For
	 * example, with 8 entries, pressing up from 1 gives 0, which is replaced by 7, so entry 0 is
	 * only reachable with wrapMenu off.
	 */
	public static int menuIndex = 1;
	public static int prevMenuIndex = 1;
	
	public static int subMenuIndex;
	public static int tabIndex;
	
	/**
	 * Indices into optionLists[1] (both volumes) and optionLists[2] (speed). They are saved and
	 * loaded as the first three ints of the settings record.
	 */
	public static int prefSfxVolume = 1;
	public static int prefMusicVolume = 1;
	public static int prefGameSpd = 1;
	
	/**
	 * Cursor on the picker grid as a frame index of sprite 49; paintCollection draws it at row
	 * scrollOffset / pageSize, column scrollOffset % pageSize.
	 */
	public static int scrollOffset;
	
	/**
	 * 0 means the main menu is idle; 1 to animFrameCount-1 means a slide is running. paintMainMenu
	 * advances it once per paint, and up, down and select are ignored until it returns to 0.
	 */
	private static int animFrame;
	
	private static int animFrameCount = 6;
	
	public static boolean wrapMenu = true;
	
	/**
	 * Only paintCollection skips drawing when this is false; paint clears it after each frame.
	 */
	public static boolean needsRedraw = true;
	
	/**
	 * Recomputed by paintCollection from the frame count of sprite 49 before use, so the 9 and 0
	 * here only matter before the picker is first drawn.
	 */
	public static int pageSize = 9;
	
	public static int pageCount;
	
	/**
	 * Symbols (Short frame indices of sprite 49) picked on screen 16, at most 6; saveData copies
	 * them into a slot and loadSlot refills them from one.
	 */
	public static final Vector currentPages = new Vector();
	/**
	 * One symbol Vector per save slot, rebuilt from the settings record by loadData; an empty
	 * Vector marks an empty slot. savedFlags gets 1 for a slot once saveData writes it.
	 */
	public static Vector[] savedPages = new Vector[3];
	public static int[] savedFlags = new int[3];
	
	public static MainScreen instance;
	/**
	 * Per score row, up to 6 symbol frames; -1 fills unused cells, and -2 in cell 0 marks a row
	 * inserted with no symbols, so no name is drawn.
	 */
	public static short[][] scoreNames = new short[7][6];
	/**
	 * Per score row, the score as 10 digits, least significant first, with unused high digits set
	 * to -1 (see toDigitArray).
	 */
	public static short[][] scoreDigits = new short[7][10];
	/**
	 * Counts paints of the splash screen; paintSplash fires its steps at fixed counts.
	 */
	public static int splashTimer;
	public static RecordStore recordStore;
	/**
	 * Fills every score row with no name and a score of 0 before loadData, so these defaults
	 * remain when the "SM" store is missing or its marker does not match.
	 */
	public MainScreen() {
		instance = this;
		initResources();
		for (int i = 0; i < 3; i++) {
			for (int row = 0; row < 7; row++) {
				for (int col = 0; col < 6; col++)
					scoreNames[row][col] = -1;
				scoreDigits[row] = toDigitArray(0);
			}
		}
		loadData();
		menuIndex = wrapMenu ? 1 : 0;
	}
	
	/**
	 * Loads what the current screenState needs: the background for the main menu, the splash image
	 * for 18, or otherwise images[0] plus the shared 144x128 off-screen buffer. Resetting
	 * loadPending lets paint draw from the next call on.
	 */
	private static void loadImages() {
		if (screenState == 0) {
			if (backgroundImage == null) 
				backgroundImage = loadImage(imagePaths[15]);
		}
		else if (screenState != 18) {
			if (images[0] == null)
				images[0] = loadImage(imagePaths[17]);
			if (GameScreen.tileBuffer == null) {
				// Both GameScreen graphics fields point at the one Graphics of this buffer, so
				// drawing through either lands in the same image.
				GameScreen.tileBuffer = Image.createImage(144, 128);
				GameScreen.bufferGraphics = GameScreen.tileBuffer.getGraphics();
				GameScreen.bufferGraphics2 = GameScreen.bufferGraphics;
			}
		}
		else {
			splashImage = loadImage(imagePaths[16]);
		}
		loadPending = -1;
	}
	
	/**
	 * Runs before loadImages for the same new screenState, releasing what that screen does not
	 * use. States 100 and 101 drop images[0] but keep the off-screen buffer; the main menu drops
	 * both.
	 */
	private static void unloadImages() {	
		if (screenState == 0 || screenState == 100 || screenState == 101) {
			images[0] = null;

			if (screenState != 100 && screenState != 101) {
				GameScreen.tileBuffer = null;
				GameScreen.bufferGraphics = null;
				GameScreen.bufferGraphics2 = null;
			}
		}
		
		// Outside the main menu the background image is released, and System.gc is then asked to
		// reclaim the dropped images before loadImages allocates new ones.
		if (screenState != 0 || unloadPending == 100 || screenState == 101) {
			backgroundImage = null;
		}
	
		System.gc();
		unloadPending = -1;
	}
	
	/**
	 * Switches screens. Screens 1 and 15 wrap text list 30 or 31 and reset scrolling; 14 fetches
	 * menu list 107. Any value of 0 or more in the two pending fields triggers work, so 200 just
	 * means both a pending unload and a pending load on the next paints.
	 */
	public static void setScreen(int screen) {
		GameScreen.renderPhase = 1;
		if (screenState == -1)
			screenState = 0;
		
		needsRedraw = true;
		
		switch (screen) {
		case 1:
			GameScreen.currentListId = 30;
			GameScreen.textLines = wrapText(30, 90, 0);
			GameScreen.visibleLines = GameScreen.lineHeight;
			GameScreen.lineCount = GameScreen.textLines.size();
			GameScreen.scrollIndex = 0;
			GameScreen.drawNeeded = 2;
			GameScreen.renderPhase = 2;
			Display.repaintMode = 2;
			break;
		case 14:
			GameScreen.menuItems = getList(107);
			GameScreen.drawNeeded = 2;
			GameScreen.renderPhase = 2;
			Display.repaintMode = 2;
			break;
		case 15:
			GameScreen.currentListId = 31;
			GameScreen.textLines = wrapText(31, 90, 0);
			GameScreen.visibleLines = GameScreen.lineHeight;
			GameScreen.lineCount = GameScreen.textLines.size();
			GameScreen.scrollIndex = 0;
			GameScreen.drawNeeded = 2;
			GameScreen.renderPhase = 2;
			Display.repaintMode = 2;
			break;
		}		
		
		screenState = screen;
		
		Display.repaintMode = 2;
		loadPending = 200;
		unloadPending = 200;
	}
	
	public final void reloadScreen() {
		loadImages();
		needsRedraw = true;
	}
	// Funkcja wywoływana, gdy jest wciskany przycisk w górę
	// Przewija wstecz listę opcji / pozycji menu
	public final void moveUp() {
		switch (screenState) {
		case 0:
			if (animFrame != 0)
				return;
			prevMenuIndex = menuIndex;
			// Adding the list size before the modulo keeps the result non-negative when menuIndex
			// is 0.
			menuIndex = (menuIndex - 1 + listSize(78)) % listSize(78);
			if (menuIndex == 0 && wrapMenu)
				menuIndex = listSize(78) - 1;
			animFrame = 1;
			break;
		case 3:
			switch (subMenuIndex) {
				case 0:
					// Steps back one value, wrapping from 0 to the last entry: with 3 entries, 0
					// minus (1 - 3) gives 2.
					prefSfxVolume -= prefSfxVolume == 0 ? 1 - listSize(optionLists[1]) : 1;
					break;
				case 1:
					prefMusicVolume -= prefMusicVolume == 0 ? 1 - listSize(optionLists[1]) : 1;
					break;
				case 2:
					prefGameSpd -= prefGameSpd == 0 ? 1 - listSize(optionLists[2]) : 1;
					break;
			}
			Display.repaintMode = 1;
			break;
		case 16:
			// Moves one cell left along the grid row; only from cell 0 does it wrap, to pageSize -
			// 1. Example with pageSize 8: 0 becomes -1, then 7.
			scrollOffset--;
			if (scrollOffset < 0)
				scrollOffset += pageSize;
			break;
		}
		Display.repaintMode = 1;
	}
	
	//Funkcja wywoływana, gdy naciśnięty jest przycisk w dół
	//Przewija do przodu listę opcji menu
	public final void moveDown() {
		switch (screenState) {
		case 0:
			if (animFrame != 0)
				return;
			prevMenuIndex = menuIndex;
			// With wrapMenu, stepping past the last entry lands on 0 and is moved to 1, mirroring
			// moveUp.
			menuIndex = (menuIndex + 1) % listSize(78);
			if (menuIndex == 0 && wrapMenu)
				menuIndex = 1;
			animFrame = 1;
			break;
		case 3:		
			switch (subMenuIndex) {
			case 0:
				// Steps forward one value, wrapping from the last entry back to 0 by adding 1 -
				// size.
				prefSfxVolume += prefSfxVolume == listSize(optionLists[1]) - 1 ? 1 - listSize(optionLists[1]) : 1;
				break;
			case 1:
				prefMusicVolume += prefMusicVolume == listSize(optionLists[1]) - 1 ? 1 - listSize(optionLists[1]) : 1;
				break;
			case 2:
				prefGameSpd += prefGameSpd == listSize(optionLists[2]) - 1 ? 1 - listSize(optionLists[2]) : 1;
				break;
			}
			Display.repaintMode = 1;
			break;
		case 16:
			// Moves one cell right, clamped to the last frame pageCount - 1.
			scrollOffset++;
			if (scrollOffset >= pageCount)
				scrollOffset = pageCount - 1;
			break;
		}
		Display.repaintMode = 1;
	}
	
	//Funkcja wywoływana, gdy naciśnięty jest przycisk lewo
	//Przesuwa opcje w lewo w menu Opcje
	public final void moveLeft() {
		switch (screenState) {
		case 1:
		case 15:
			GameScreen.scrollIndex -= GameScreen.scrollIndex == 0 ? 0 : 4;
			if (GameScreen.scrollIndex < 0)
				GameScreen.scrollIndex = 0;
			Display.repaintMode = 1;
			break;
		case 3:
			// Entry 2 of optionLists[0] is skipped here and in paintOptionsMenu, so landing on it
			// moves the cursor to 1.
			subMenuIndex -= subMenuIndex == 0 ? 0 : 1;
			if (subMenuIndex == 2)
				subMenuIndex = 1;
			Display.repaintMode = 1;
			break;
		case 8:
			tabIndex -= tabIndex == 0 ? 0 : 1;
			break;
		case 14:
			GameScreen.menuCursor -= GameScreen.menuCursor == 0 ? 0 : 1;
			break;
		case 16:
			// Jumps one grid row up; from the top row the subtraction is undone, leaving the
			// cursor in place.
			scrollOffset -= pageSize;
			if (scrollOffset < 0)
				scrollOffset += pageSize;
			break;
		}
		Display.repaintMode = 1;
	}
	
	//Funkcja wywoływana, gdy wciskany jest przycisk w prawo
	public final void moveRight() {
		switch (screenState) {
		case 1:
		case 15:
			// Scrolls four lines forward, clamped so the last window ends at the last line. When
			// the text is shorter than the window the limit goes negative, and the second check
			// pins it to 0.
			GameScreen.scrollIndex += GameScreen.scrollIndex >= GameScreen.lineCount - GameScreen.visibleLines ? 0 : 4;
			if (GameScreen.scrollIndex > GameScreen.lineCount - GameScreen.visibleLines)
				GameScreen.scrollIndex = GameScreen.lineCount - GameScreen.visibleLines;
			if (GameScreen.scrollIndex < 0)
				GameScreen.scrollIndex = 0;
			break;
		case 3:
			// Stepping right from 1 lands on the skipped entry 2 and is put back on 1.
			subMenuIndex += subMenuIndex == listSize(optionLists[0]) - 1 ? 0 : 1;
			if (subMenuIndex == 2)
				subMenuIndex = 1;
			Display.repaintMode = 1;
			break;
		case 8:
			tabIndex += tabIndex == 2 ? 0 : 1;
			break;
		case 14:
			GameScreen.menuCursor += GameScreen.menuCursor >= GameScreen.menuItems.length - 1 ? 0 : 1;
			break;
		case 16:
			// Jumps one grid row down. A fifth row (row 4) is undone, and a cell past the end is
			// clamped. Example with pageCount 30 and pageSize 8: 27 becomes 35, row 4, back to 27;
			// 23 becomes 31, clamped to 29.
			scrollOffset += pageSize;
			if (scrollOffset / pageSize >= 4)
				scrollOffset -= pageSize;
			if (scrollOffset >= pageCount)
				scrollOffset = pageCount - 1;
			break;
		}
		Display.repaintMode = 1;
	}
	
	//Funkcja wywoływana w momencie na przycisk WYBIERZ
	//Zmienia opcje i pozycje menu	
	public final void select() {
		// While the main menu slide runs, the visible entry has not settled, so the key is
		// ignored.
		if (screenState == 0 && animFrame != 0)
			return;
		switch (screenState) {
		case 0:
			// Main menu entries map to screens: 1 picker, 2 save slots, 3 score table, 4 options,
			// 5 text menu, 6 info, 7 about/exit; entry 0 goes straight to the game (101).
			switch (menuIndex) {
			case 2:
				setScreen(8);
				break;
			case 3:
				setScreen(20);
				break;
			case 4:
				setScreen(3);
				break;
			case 5:
				setScreen(14);
				break;
			case 6:
				setScreen(2);
				break;
			case 7:
				setScreen(17);
				break;
			case 0:
				setScreen(101);
				break;
			case 1:
				setScreen(16);
				break;

			}
			Display.repaintMode = 1;
			break;
		case 3:
			// On the options screen, select cycles the highlighted value forward, like the down
			// key.
			moveDown();
			break;
		case 8:
			GameScreen.loadLevel();
			// loadData leaves empty slots as empty Vectors; a slot is loaded only when it holds a
			// first entry other than -1.
			if (savedPages[tabIndex].size() > 0 && ((Short)savedPages[tabIndex].elementAt(0)).shortValue() != -1) 
				loadSlot(tabIndex);
			setScreen(101);
			break;
		case 14:
			if (GameScreen.menuCursor == 0) {
				setScreen(15);
				break;
			}
			if (GameScreen.menuCursor == 1)
				setScreen(1);
			break;
		case 16:
			// The last grid cell acts as backspace: it removes the newest symbol. Any other cell
			// appends its index while fewer than 6 symbols are held.
			if (scrollOffset < pageCount - 1 && currentPages.size() < 6) 
				currentPages.addElement(new Short((short)scrollOffset));			
			else if (scrollOffset == pageCount - 1 && currentPages.size() > 0) 
				currentPages.removeElementAt(currentPages.size() - 1);
			Display.repaintMode = 1;
			break;
		}
	}
	
	//W menu działa jak select(); na ekranie 16 uruchamia grę,
	//na ekranie 17 zapisuje dane i zgłasza wyjście
	public final void cancel() {
		switch (screenState) {
		case 0:
		case 3:
		case 8:
		case 14:
			select();
			break;
		case 16:
			// The game is started from the picker only once at least one symbol is chosen.
			if (currentPages.size() <= 0)
				return; 
			GameScreen.loadLevel();
			setScreen(100);
			Display.repaintMode = 1;
			break;
		case 17:
			// Slot -1 writes the settings record and rewrites each slot store with its existing
			// bytes before exit is requested.
			MainScreen.saveData(-1);
			Display.exitRequested = true;
			break;
		}
	}
	
	//Pokazuje poprzednie menu
	public final void goBack() {
		switch (screenState) {
		case 1:
		case 15:
			setScreen(14);
			break;
		case 2:
		case 3:
		case 8:
		case 14:
		case 16:
		case 17:
		case 20:
			setScreen(0);
		}
	}
	
	//Funkcja wywoływana w momencie rysowania
	public final void paint(Graphics g) 
	{
		// Unload and load each take a whole paint call and return, so after setScreen the first
		// paint frees images, the second loads them, and the third draws.
		if (unloadPending >= 0) {
			unloadImages();
			return;
		}
		if (loadPending >= 0) {
			loadImages();
			return;
		}
	
		// A full redraw request forces the picker to redraw and resets GameScreen's render phase.
		if (Display.fullRedraw) {
			needsRedraw = true;
			GameScreen.renderPhase = 1;
		}
	
		switch (screenState) {			
			case 0:
				paintMainMenu(g);
			break;
			
			case 1:	
			case 15:
				paintPageList(g);			
				break;
				
			case 2:
				paintInfo(g);			
				break;
				
			case 3:
				paintOptionsMenu(g);
				break;			
				
			case 8:
				paintSaves(g);	    	
				break;
				
			case 14:
				paintFrame(g);
				break;
			
			case 16:
				paintCollection(g);
				break;
				
			case 17:
				paintAbout(g);
				break;
			
			case 18:
				paintSplash(g);
				break;
				
			case 20:
				paintGrid(g);
				break;
			
			// The two hand-off states switch GameScreen to state 23 (after the picker) or 0 (slot
			// or direct start), then show the GameScreen created during the splash.
			case 100:
				Display.repaintMode = 2;
				GameScreen.setState(23); 
				instance.showScreen(GameMidlet.currentScreen);
				break;
			case 101:
				Display.repaintMode = 2;
				GameScreen.setState(0);
				instance.showScreen(GameMidlet.currentScreen);
				break;
		}
		
		needsRedraw = false; 
	}
	
	/**
	 * Counted from 0: the 2nd paint pauses for one second, the 3rd plays sound 0, the 5th builds
	 * the GameScreen, and the 6th switches to the main menu and drops the splash image.
	 */
	private static void paintSplash(Graphics g) {
		resetClip(g);
		if (splashImage != null && splashTimer >= 0)		
			g.drawImage(splashImage, 0, 0, 20);
		if (splashTimer == 20000)
			splashTimer = 21;
		
		if (splashTimer == 1)
			Display.pause(1000L);
		
		// The increment runs before the checks below, so each count fires on the paint that
		// reaches it.
		splashTimer++; 
		
		if (splashTimer == 3)
			SoundPlayer.play(0);

		if (splashTimer == 5) 
			GameMidlet.currentScreen = new GameScreen();

		else if (splashTimer == 6) {
			setScreen(0);
			splashImage = null;
		}
	}
	
	private static void paintMainMenu(Graphics g) {
		//Rysuje tło 
		resetClip(g);
		g.drawImage(backgroundImage, 0, 0, 0); 
		
		//ANIMACJA
		if (animFrame != 0) {
			/** Animacja zależnie od tego, co wybrał użytkownik */
			int dir;
			// dir is the horizontal slide direction. Wrap moves are forced, so wrapping up from 1
			// to the last entry gives +1 and wrapping down from the last entry to 1 gives -1.
			// Otherwise dir is the index difference, for example 2 to 3 gives -1. Each frame
			// shifts the text by 128/6 px, with the new entry drawn one screen width (128 px)
			// behind.
			if(((prevMenuIndex == 0 && menuIndex != 1 ) || (prevMenuIndex == 1 && menuIndex != 2 && menuIndex != 0)))
				dir = 1;
			else if(prevMenuIndex == listSize(78) - 1 && menuIndex != listSize(78) - 2)
				dir = -1;
			else
				dir = prevMenuIndex - menuIndex;

			//rysuje prevMenuIndex element
			drawText(listEntry(78, prevMenuIndex),
					64 + dir * (animFrame * 128) / animFrameCount, 
					112, 33, g, 16777215);
			//rysuje menuIndex element
			drawText(listEntry(78, menuIndex),
					64 + dir * (animFrame * 128) / animFrameCount - dir * 128 , 
					112, 33, g, 16777215);
			
			// Czyści ekran aby nie bylo widac podwójnych menu
			g.setClip(0, 58, 34, 58);
			// Repaints the background into the 34 px strips at each side of rows 58 to 116,
			// covering the sliding text outside the centre window.
			g.drawImage(backgroundImage, 0, 0, 0); 
			g.setClip(94, 58, 34, 58);
			g.drawImage(backgroundImage, 0, 0, 0); 
			
			// Reaching animFrameCount ends the slide; the next paint draws the entry still at x
			// 64.
			animFrame++;
			if (animFrame == animFrameCount)
				animFrame = 0;
		} 

		else
			
			drawText(listEntry(78, menuIndex),
					64,
					112, 33, g, 16777215);
	}

	/** Rysuje ekran zapisanych gier */
	private static void paintSaves(Graphics g) {
		// The three slots are centred vertically on y 58. With fontLineHeight 10, rowGap is 12 and
		// the rows sit at y 40, 52 and 64; the selected slot is drawn red.
		int rowGap = fontLineHeight + 2;
		GameScreen.drawBackground(14);
		resetClip(g);
		g.drawImage(GameScreen.tileBuffer, 0, 0, 0);
		GameScreen.drawTitle(225, g);
		
		for (int i = 0; i < 3; i++)
			drawPageRow(savedPages[i], 64, 
					58 + rowGap * i - rowGap * 3 / 2, 17, g, 
					i == tabIndex ? 0xFF2222 : 0xFFFFFF);
		
		// The left soft key is hidden (-1) when the selected slot has no symbols.
		if (savedPages[tabIndex].size() == 0)
			drawSoftKeys(-1, listEntry(79, 0), g);
		else
			drawSoftKeys(listEntry(79, 9), listEntry(79, 0), 
					g);
	}
	
	//Rysowanie wybranye opcji
	private static void paintPageList(Graphics g) {
		GameScreen.drawStage(1, g);
		GameScreen.drawTitle(listEntry(107, GameScreen.menuCursor), g);
	}
	
	/** Rysuje ekran informacji z wersją programu */
	private static void paintInfo (Graphics g) {
		GameScreen.drawBackground(14);
		g.drawImage(GameScreen.tileBuffer, 0, 0, 0);		
		GameScreen.drawTitle(listEntry(78, menuIndex), g);
		drawSoftKeys(-1, listEntry(79, 0), g);
		
		// Centres the list 80 block vertically in the 116 px area, with the label and version line
		// placed two font heights above it.
		int y = (116 - fontHeight(0) * listSize(80)) / 2;
		// Label 224 is centred left of 64 by half the version width, and the version is drawn
		// left-anchored just after the label, so the pair is centred together.
		drawTextStyled(224, 64 - (stringWidth(GameMidlet.version,
				0) - 3) / 2, y - fontHeight(0) * 2, 17, 0, g, 0xDEFF00);
		drawString(GameMidlet.version, 64 + (textWidth(
				0, 224) - stringWidth(GameMidlet.version, 0)) / 2 + 3, y - fontHeight(0) * 2, 20, 0, g, 0xDEFF00);
		y += fontHeight(0);
		for (int i = 0; i < listSize(80); i++)
			drawTextStyled(listEntry(80, i),
					64, y + i * (fontHeight(0) + 1), 17, 0, g, 0xFFFFFF);
	}
	
	/**Graficzny interfejs uzytkownika dla menu Opcje*/
	private static void paintOptionsMenu(Graphics g)
	{
		GameScreen.drawBackground(14);
		
		g.drawImage(GameScreen.tileBuffer, 0, 0, 0);
		
		GameScreen.drawTitle(listEntry(78, menuIndex), g);
		drawSoftKeys(listEntry(79, 5), listEntry(79, 0), g);
		
		int y = 0;
		// Moves the origin 28 px down for the option rows; the final translate call returns it to
		// 0,0.
		g.translate(0, 28);
		
		for (int i = 0; i < listSize(optionLists[0]); i++)
		{
			// Entry 2 is not shown, so the remaining options are 32 px apart without a gap.
			if (i == 2) 
				continue;
			if (i != subMenuIndex)
				drawText(listEntry(optionLists[0], i), 64, y, 17, g, 0xFFFFFF);
			else
				drawText(listEntry(optionLists[0], i), 64, y, 17, g, 0xFF2222);
				
			resetClip(g);
			
			// A 40 px box from x 44 to 84 holds the value, with texts 47 and 48 drawn at x 36 and
			// 92 on either side.
			drawBox(44,
					y + fontLineHeight + 2, 40, fontLineHeight + 2, 0, 0xFFFFFF, g);
			
			drawText(47, 36, y + fontLineHeight + 3, 17, g, 0xDEFF00);
			drawText(48, 92, y + fontLineHeight + 3, 17, g, 0xDEFF00);

			// Row 0 shows the sfx volume, row 1 the music volume, and any other row the game
			// speed.
			drawText((i == 0 ? listEntry(optionLists[1], prefSfxVolume) :
				(i == 1 ? listEntry(optionLists[1], prefMusicVolume) : listEntry(optionLists[2], prefGameSpd))), 64,
					y + fontLineHeight + 4, 17, g, 0xFFFFFF);

			y += 32;
		}
		
		g.translate(-g.getTranslateX(), -g.getTranslateY());
	}
	
	/** Rysowanie specjalnego ekranu */
	private static void paintFrame(Graphics g) {
		GameScreen.drawMenu(g);
	}
	
	/** Rysuje aktualna podstrone */
	private static void paintCollection(Graphics g) {
		// Draws only when needsRedraw is set or counter 4 reads 0; otherwise the previous frame
		// stays on screen.
		if (getCounter(4) == 0)
			needsRedraw = true;
		if (!needsRedraw)
			return;
		GameScreen.drawBackground(14);
		GameScreen.drawTitle(46, GameScreen.bufferGraphics);
		g.drawImage(GameScreen.tileBuffer, 0, 0, 0);
		int cellWidth;
		
		pageCount = frameCount(49);
		// The frames of sprite 49 are laid out in 4 rows. Example: 30 frames give pageSize 8,
		// cellWidth 92/7 + 1 = 14, and 4 x 8 = 32 cells, enough for all 30.
		pageSize = pageCount / 4 + 1;
		cellWidth = 92 / (pageSize - 1) + 1;
		
		resetClip(g);
		drawBox(20, 25, 88, 14, 0, 0xFFFFFF, g);
		
	    Vector placeholder = new Vector();
		
		placeholder.addElement(new Short((short)61));
		placeholder.addElement(new Short((short)61));
		placeholder.addElement(new Short((short)61));
		
		// With no symbols chosen, three copies of frame 61 blink: they are drawn while the low 10
		// bits of the clock are below 511, about half of each 1024 ms.
		if (currentPages.size() == 0) {
			// Miganie pustego wiersza
			if ((System.currentTimeMillis() & 0x3FF) < (0x3FF >> 1))
				drawPageRow(placeholder, 64, 31, 17, g, 0xFFFFFF);
		}
		else {
			drawPageRow(currentPages, 64, 29, 17, g, 0xFFFFFF);
		}
		
		// Cell (row i, column j) shows frame i * pageSize + j; the inner test stops the last row
		// at pageCount, and the cursor cell is drawn red.
		int column = scrollOffset % pageSize;
		int row = scrollOffset / pageSize;
		g.setColor(0);
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < pageSize && i * pageSize + j < pageCount; j++) {
				int x = 18 + j * cellWidth;
				int y = 45 + i * 10;
				int color;
				if (j != column || i != row)
					color = 0xFFFFFF;
				else
					color = 0xFF2222;
				drawSpriteFrame(49, i * pageSize + j, 1, x, 
						y, 17, 0, g, color);
			}
		if (currentPages.size() == 0)
			drawSoftKeys(-1, listEntry(79, 0), g);
		else
			drawSoftKeys(listEntry(79, 17), listEntry(79, 0), g);
		
	}
	
    /** Rysuje wiersz symboli zapisanych w wektorze */
	public static void drawPageRow(Vector symbols, int x, int y, int align, Graphics g, int color) {
	    // An empty Vector draws text 232 instead of symbols.
	    if (symbols.size() == 0) {
	    	drawText(232, x, y, align, g, color);
	    	return;
	    }
	    // Total width is each frame's width plus a 1 px gap.
	    int cx = 0;
	    for (int i = 0; i < symbols.size(); i++)		    	
	    	cx += frameWidth(0, 49, ((Short)symbols.elementAt(i)).shortValue(), 1) + 1;
	    
	    // The horizontal-centre (1) and right (8) anchor bits are applied here by shifting x, then
	    // cleared, so each symbol below is drawn from its left edge.
	    if ((align & 1) == 1) {
	    	x -= cx / 2;
	        align = align ^ 1;
	    }
	    else if ((align & 8) == 8) {
	    	x -= cx;
			align = align ^ 8;
		}	    	
	    	// This assignment runs in every case; cx now becomes the running x position.
	    	cx = x;
	    
	    for (int i = 0; i < symbols.size(); i++) {
	    	drawSpriteFrame(49, ((Short)symbols.elementAt(i)).shortValue(), 1, cx, y, align, 0, g, color);
	    	cx += frameWidth(0, 49, ((Short)symbols.elementAt(i)).shortValue(), 1) + 1;
	    }
	}
	
    /** Rysuje tabelę 7 wierszy: nazwa, symbole i liczba */
	private static void paintGrid(Graphics g) {

		GameScreen.drawBackground(14);
		
		g.drawImage(GameScreen.tileBuffer, 0, 0, 0);
		
		GameScreen.drawTitle(listEntry(78, 3), g);
		drawSoftKeys(-1, listEntry(79, 0), g);
		
		g.translate(15, 23);
	    int y = 0;
	    for (int i = 0; i < 7; i++) {
	    	drawTextStyled(listEntry(84, i), 0, y, 20, 0, g, 0xDEFF00);
	        int x = 0;
	        for (int j = 0; j < 10; j++) {
	            // Names are drawn only when cell 0 holds a frame, so rows marked -1 or -2 show
	            // just the score.
	            if (j < 6 && scoreNames[i][0] >= 0 && scoreNames[i][j] >= 0) {
	            	drawSpriteFrame(49, scoreNames[i][j], 1, 12 + x, y, 20, 0, g, 16777215);
	                x += frameWidth(0, 49, scoreNames[i][j], 1) + 1;
	            }
	            // Digits are right-anchored at 98 - 5j in translated space (113 - 5j on screen),
	            // so the least significant digit is rightmost; -1 high digits are skipped.
	            if (j < 10 && scoreDigits[i][j] >= 0)
		            drawSpriteFrame(50, scoreDigits[i][j], 1, 128 - g.getTranslateX() * 2 - j * 5, y, 24, 0, g, 0x22FF22);
			}
	    	y += fontLineHeight + 2;
	    }
	    g.translate(-g.getTranslateX(), -g.getTranslateY());
	    
	}

	private static void paintAbout(Graphics g) {
		GameScreen.drawBackground(14);
		g.drawImage(GameScreen.tileBuffer, 0, 0, 0);
		GameScreen.drawTitle(listEntry(78, 7), g);
		drawText(223, 64, 58, 3, g, 0xFFFFFF);		
		drawSoftKeys(listEntry(79, 6), listEntry(79, 7), g);
	}
	
	/** Wstawia wpis do tabeli w miejscu wynikającym z wartości */
	public static void insertScore(Vector symbols, int value) {
	    // Puts the entry above the first row whose score is lower, so equal scores go below
	    // existing ones. For scores 500, 300, 100, 0, 0, 0, 0, inserting 200 lands at row 2. A
	    // value not above any row is dropped.
	    int row = -1;
	    for (int index = 0; index < 7; index++) {			    	
	    	if (digitsToInt(scoreDigits[index]) < value) {
	            row = index;
	            break;
	        }
	    }
	    if (row < 7 && row >= 0) {
	        // Copies from row 5 down to row, so each row is copied before it is overwritten; the
	        // old row 6 is lost.
	        for(int index = 5; index >= row; index--) {
	        	System.arraycopy(scoreDigits[index], 0, scoreDigits[index + 1], 0, 10);
	            System.arraycopy(scoreNames[index], 0, scoreNames[index + 1], 0, 6);
	        }
	        // With no symbols, only cell 0 is set to -2; the rest of the row keeps its
	        // shifted-down content, which paintGrid then hides.
	        if (symbols.size() == 0)
	        	scoreNames[row][0] = -2;
	        else for (int col = 0; col < 6; col++)
	            if (symbols.size() > col)
	            	scoreNames[row][col] = ((Short)symbols.elementAt(col)).shortValue();	            
	            else
	            	scoreNames[row][col] = -1;
	        scoreDigits[row] = toDigitArray(value);
	    }
	}
	
	/** Zamienia liczbę na tablicę cyfr (od najmniej znaczącej), wiodące zera to -1 */
	private static short[] toDigitArray(int num) {
	    // Example: 305 gives [5,0,3,0,...], then the high zeros become -1, giving [5,0,3,-1,...].
	    // Ten digits cover every positive int.
	    short[] digits = new short[10];
	    for (int i = 0; i < 10; i++) {
	    	digits[i] = (short)(num % 10);
	        num /= 10;
	    }
	    // Stops at the first non-zero digit from the top and leaves digit 0 alone, so 0 becomes
	    // [0,-1,...] and inner zeros are kept.
	    for (int i = 9; i > 0 && 
	    		digits[i] == 0; i--)
	    	digits[i] = -1;
	    return digits;
	}
	
	/** Zamienia tablicę cyfr na liczbę */
	private static int digitsToInt(short[] digits) {
	    // Adds digits until the first -1: [5,0,3,-1,...] gives 5 + 0 + 300 = 305.
	    int mul = 1;
	    int ret = 0;
	    for (int i = 0; i < digits.length && digits[i] >= 0; i++) 
	    {
	    	ret += mul * digits[i];
	        mul *= 10;	         
	    }
	    return ret;
	}
	
    /** Funkcje Recordstore */
    public static void saveData(int slot) {		
		// A slot of 0 to 2 first copies currentPages into that slot, then writes the fresh game
		// state into "SM"+slot. With -1, only the settings change.
		Display.repaintMode = 2;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		
		//Przepisz z Vector
		if (slot >= 0) {
			savedPages[slot] = new Vector();
			for (int index = 0; index < currentPages.size(); index++)
				savedPages[slot].addElement(currentPages.elementAt(index));
		}
		
		// Slot symbols are padded to 6 with -1, the form loadData reads back.
		short[][] savedSlots = new short[3][6];
		for (int s = 0; s < 3; s++)
			for (int j = 0; j < 6; j++)
				if (j < savedPages[s].size())
					savedSlots[s][j] = ((Short)savedPages[s].elementAt(j)).shortValue();
				else
					savedSlots[s][j] = -1;
		
		if (slot >= 0) {
			for (int j = 0; j < currentPages.size(); j++)
				savedSlots[slot][j] = ((Short)currentPages.elementAt(j)).shortValue();
			savedFlags[slot] = 1;
		}

		try {	
			//Zapisuje ustawienia i tabele
			out.writeInt(234);
			// The settings record starts with marker 234, checked by loadData. Its size is fixed:
			// 4 + 12 + 84 + 140 + 36 + 12 = 288 bytes.
			out.writeInt(prefSfxVolume);
			out.writeInt(prefMusicVolume);
			out.writeInt(prefGameSpd);
			
			writeShortGrid(scoreNames, out);
			writeShortGrid(scoreDigits, out);
			writeShortGrid(savedSlots, out);
			writeInts(savedFlags, out);

			// The settings bytes are copied out before reset so the same stream can be reused for
			// the game state.
			byte[] settingsRecord = new byte[buffer.size()];
			System.arraycopy(buffer.toByteArray(), 0, 
					settingsRecord, 0, buffer.size());
			buffer.reset();
			
			//Zapisuje stan gry
			out.writeInt(234);
			out.writeInt(GameScreen.worldIndex);
			out.writeInt(GameScreen.levelIndex);
			writeShorts(GameScreen.itemStock, out);
			writeShortGrid(GameScreen.statValues, out);
			out.writeInt(GameScreen.score);
			out.writeInt(GameScreen.gold);
			writeShortGrid(GameScreen.spots, out);
			writeIntGrid(GameScreen.traps, out);
			writeIntGrid(GameScreen.npcs, out);
			out.writeLong(GameScreen.frameTicks);
			out.writeLong(GameScreen.elapsedTime);
			out.writeLong(GameScreen.lastEventTime);
			writeInts(GameScreen.questState, out);
			out.writeInt(GameScreen.pendingItemA);
			writeShorts(GameScreen.itemCounts, out);
			
			// The slots are pre-sized to the current state's byte count. A slot with no existing
			// store keeps this zero-filled array, whose first int 0 fails loadSlot's marker check.
			int slotSize = buffer.size();
			byte[][] slotRecords = new byte[3][slotSize];
			if (slot >= 0)
				System.arraycopy(buffer.toByteArray(), 0, 
						slotRecords[slot], 0, slotSize);
			
			// Deleting and recreating each store leaves exactly one record in it, with ID 1, which
			// is the record loadData and loadSlot read.
			try {
				RecordStore.deleteRecordStore("SM");	    			
			} catch (Exception ex) {}
			
			// Reads each slot's previous bytes before deleting its store, so the rewrite loop can
			// put them back.
			for (int s = 0; s < savedPages.length; s++) {
				try {
					recordStore = RecordStore.openRecordStore("SM" + s, false);
					slotRecords[s] = recordStore.getRecord(1);
					recordStore.closeRecordStore();
					RecordStore.deleteRecordStore("SM" + s);	    			
				} catch (Exception ex) {}
			}

			
			recordStore = RecordStore.openRecordStore("SM", true);
			recordStore.addRecord(settingsRecord, 0, settingsRecord.length);
			recordStore.closeRecordStore();
			// The saved slot gets the fresh game state; every other slot gets back its earlier bytes.
			// With slot == -1, no slot matches, so all slots are only rewritten.
			for (int s = 0; s < savedPages.length; s++) {
				recordStore = RecordStore.openRecordStore("SM" + s, true);
				if (s != slot) 
					recordStore.addRecord(slotRecords[s], 0, slotRecords[s].length); 
				else
					recordStore.addRecord(
							buffer.toByteArray(), 0, buffer.size());
				recordStore.closeRecordStore();
			}
			buffer.close();
		} 
		catch (Exception ex) {
			// On failure the open store is closed; any writes already made stay as they are.
			try { recordStore.closeRecordStore(); } catch (Exception ex2) {}
		}
    }

    /**
     * Slot entries default to -1, so without a readable "SM" record with marker 234, every slot
     * loads empty while the options and scores keep their current values.
     */
    private static void loadData() {
    	short[][] savedSlots = new short[3][6];
    	for (int s = 0; s < 3; s++)
    		savedSlots[s][0] = -1;
        try {
        	recordStore = RecordStore.openRecordStore("SM", false);
        	byte[] record = recordStore.getRecord(1);
			ByteArrayInputStream is = new ByteArrayInputStream(record);
			DataInputStream in;			
		    // Fields are read in the same order and sizes that saveData writes them.
		    if ((in = new DataInputStream(is)).readInt() == 
					234) {
				prefSfxVolume = in.readInt();
				prefMusicVolume = in.readInt();
				prefGameSpd = in.readInt();
				
				scoreNames = readShortGrid(7, 6, in);
				scoreDigits = readShortGrid(7, 10, in);
				savedSlots = readShortGrid(3, 6, in);
				savedFlags = readInts(3, in);
			}
			recordStore.closeRecordStore();
        } catch (Exception ex) {
        	try { recordStore.closeRecordStore(); } catch (Exception ex2) {}
        }
		// A slot whose first entry is negative becomes an empty Vector; otherwise its -1 padding
		// is dropped.
		for (int s = 0; s < 3; s++) {
			savedPages[s] = new Vector();
			for (int j = 0; j < 6; j++)
				if (savedSlots[s][j] >= 0 && 
						savedSlots[s][0] >= 0)		
					savedPages[s].addElement(new Short(savedSlots[s][j]));
		}
    }
    
    /**
     * Restores slot "SM"+slot into GameScreen. It reads in exactly saveData's write order, with
     * sizes taken from the current array lengths, so the array dimensions must match those used
     * when saving.
     */
    private static void loadSlot(int slot) {
    	try {
        	recordStore = RecordStore.openRecordStore("SM" + slot, false);
        	byte[] record = recordStore.getRecord(1);
			ByteArrayInputStream is = new ByteArrayInputStream(record);
			DataInputStream in;
			// A zero-filled or foreign record fails the marker check, leaving the game state
			// untouched.
			if ((in = new DataInputStream(is)).readInt() != 
					234) {
				recordStore.closeRecordStore();
				return;
			}
			GameScreen.worldIndex = in.readInt();
			GameScreen.levelIndex = in.readInt();
			
			// The level is reset from the saved world and level indices before the saved arrays
			// replace GameScreen's fields.
			GameScreen.resetLevel();
			
			// Uses the spots array as it stands before the saved one is read further below,
			// setting tile 51 at each entry whose first coordinate is 0 or more.
			for (int j = 0; j < GameScreen.spots.length; j++) 
		    	if (GameScreen.spots[j][0] >= 0)
		    		GameScreen.setTile(GameScreen.spots[j][0], 
		    				GameScreen.spots[j][1], (byte)51);
		    

			GameScreen.itemStock = 
					readShorts(GameScreen.itemStock.length, in);
			GameScreen.statValues = 
					readShortGrid(GameScreen.statValues.length, 
							GameScreen.statValues[0].length, in);
			GameScreen.score = in.readInt();
			GameScreen.gold = in.readInt();
			
			GameScreen.spots = 
					readShortGrid(GameScreen.spots.length, 
							GameScreen.spots[0].length, in);
			GameScreen.traps = 
					readIntGrid(GameScreen.traps.length, 
							GameScreen.traps[0].length, in);
			GameScreen.npcs = 
					readIntGrid(GameScreen.npcs.length, 
							GameScreen.npcs[0].length, in);
			// Items are placed after spots, traps and npcs are restored, and before the timers are
			// read.
			GameScreen.placeItems(true);
			GameScreen.frameTicks = in.readLong();
			GameScreen.elapsedTime = in.readLong();
			GameScreen.lastEventTime = in.readLong();
			GameScreen.questState = readInts(GameScreen.questState.length, in);
			GameScreen.pendingItemA = in.readInt();
			GameScreen.itemCounts = readShorts(GameScreen.itemCounts.length, in);
			
			recordStore.closeRecordStore();
			is.close();
			// The slot's symbols replace the picker selection, so a later save writes them back to
			// the same slot.
			currentPages.removeAllElements();
		    for (int j = 0; j < savedPages[slot].size(); j++)		
		    	currentPages.addElement(savedPages[slot].elementAt(j)); 		  
        } catch (Exception ex) {
        	try { recordStore.closeRecordStore(); } catch (Exception ex2) {}
        }
    }
	
    /**
     * Each helper writes one array element by element. A stream error ends that array quietly, and
     * writing goes on with the next call.
     */
    private static void writeShorts(short[] values, DataOutputStream out) {
        try {
            for (int i = 0; i < values.length; i++)
                out.writeShort(values[i]);
        } catch (Exception ex) {}
    }
    
    private static void writeInts(int[] values, DataOutputStream out) {
        try {
            for (int i = 0; i < values.length; i++)
                out.writeInt(values[i]);
        } catch (Exception ex) {}
    }
    
    private static void writeShortGrid(short[][] grid, DataOutputStream out) {
        for (int i = 0; i < grid.length; i++)
            writeShorts(grid[i], out);
    }
    
    private static void writeIntGrid(int[][] grid, DataOutputStream out) {
        for (int i = 0; i < grid.length; i++)
            writeInts(grid[i], out);
    }
    
    /**
     * If the stream runs out, the remaining ints stay 0; only a negative size leaves the result
     * null.
     */
    private static int[] readInts(int size, DataInputStream in) {
        int[] values = null;			
        try {
            values = new int[size];
            for (int i = 0; i < values.length; i++) 
                values[i] = in.readInt();
        } 
        catch (Exception ex) {}
        return values;
    }
    
    private static int[][] readIntGrid(int rows, int columns, DataInputStream in) {
        int[][] grid = new int[rows][columns];
        for (int i = 0; i < grid.length; i++) 
            grid[i] = readInts(columns, in);
        return grid;
    }
    
    /**
     * Like readInts: missing shorts stay 0, and a negative size returns null.
     */
    private static short[] readShorts(int size, DataInputStream in) {
        short[] values = null;			
        try {
            values = new short[size];
            for (int i = 0; i < values.length; i++)
                values[i] = in.readShort();            
        }
        catch (Exception ex) {}
        return values;
    }
    
    /**
     * Each row is read as columns shorts in row order, matching writeShortGrid.
     */
    private static short[][] readShortGrid(int rows, int columns, DataInputStream in) {
        short[][] grid = new short[rows][columns];
        for (int i = 0; i < grid.length; i++) 
            grid[i] = readShorts(columns, in);        
        return grid;
    }
}
