/*
 * Runs the menu-side screens of the game: the main menu, settings, save slots, a word-picking
 * grid, high scores, help, text pages and the splash sequence. The input methods and paintScreen
 * both dispatch on screenId and share the static fields below. changeScreen sets screenId and arms
 * both countdowns, so the next paints release and then load assets before the new screen is drawn.
 * Screens 100 and 101 hand the display to the game screen through setScreen. Settings, scores and
 * slot word lists are stored in record store "SM", and each slot's game state in "SM0" to "SM2",
 * all starting with the marker 234.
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

public final class SpinGameScreen extends UiBase {

    /**
     * When non-negative, the next paintScreen calls loadAssets instead of drawing. changeScreen
     * sets it to 200 and loadAssets sets it back to -1.
     */
    public static int loadCountdown = -1;

    public static int unloadCountdown = -1;

    /**
     * Current screen. paintScreen maps 18 to the splash, 0 to the menu, 3 to settings, 8 to slots,
     * 16 to the word grid, 20 to scores, 17 to help, 14 to details, 1 and 15 to text pages, 2 to
     * options, and 100 and 101 to the game handoff. It is -1 until the first changeScreen, which
     * treats -1 as 0.
     */
    private static int screenId = -1;

    /**
     * Set by the constructor from the microedition.m3g.version property. When false, settings row
     * 1 is skipped in both navigation and painting.
     */
    public static boolean supports3d = true;

    public static Image backgroundImage;

    public static Image splashImage;

    /**
     * Selected main-menu entry, in 0 to countStrings(172) - 1. While wrapMenu is set, moveUp and
     * moveDown skip entry 0.
     */
    public static int menuIndex = 1;

    /**
     * Entry shown before the current caption slide. paintMenu draws it sliding out.
     */
    public static int prevMenuIndex = 1;

    /**
     * Selected settings row, an index into string group groupIds[0].
     */
    public static int listIndex = 0;

    /**
     * Selected save slot, kept in 0 to 2 by moveLeft and moveRight.
     */
    public static int slotIndex = 0;

    /**
     * Index into string group groupIds[1]. When it is 0, all sounds are stopped each time settings
     * is painted.
     */
    public static int soundCfg = 1;

    public static int musicCfg = 1;

    public static int modeCfg = 1;

    /**
     * Cursor in the word grid, stored row-major as row * dimension + column.
     */
    public static int gridPos = 0;

    /**
     * 0 when idle, otherwise the current frame of a menu caption slide. moveUp, moveDown and
     * confirm ignore menu input while it is non-zero.
     */
    private static int slideFrame = 0;

    private static int slideLength = 6;

    public static boolean wrapMenu = true;

    public static boolean viewDirty = true;

    /**
     * Number of grid columns. paintWordList recomputes it as itemTotal / 4 + 1 so that all entries
     * fit in 4 rows.
     */
    public static int dimension = 9;

    /**
     * Number of entries in word group 50, counted by paintWordList.
     */
    public static int itemTotal = 0;

    /**
     * Chosen words as Short indices into group 50, at most 6. saveGame copies them into a slot and
     * loadSlot restores them.
     */
    public static final Vector pendingWordItems = new Vector();

    /**
     * Word list of each save slot, rebuilt by loadGame. An empty Vector marks an empty slot.
     */
    public static Vector[] slotItems = new Vector[3];

    public static int[] slotCount = new int[3];

    public static SpinGameScreen gamePanel;

    /**
     * High-score names, 9 rows of up to 6 word indices. -1 marks an unused entry and -2 in column
     * 0 marks a row entered with no words.
     */
    public static short[][] scoreNames = new short[9][6];

    /**
     * High scores as 10 decimal digits each, least significant first, padded with -1 (see
     * toDigits).
     */
    public static short[][] scoreDigits = new short[9][10];

    /**
     * Frame counter that steps the splash sequence in paintSplash.
     */
    public static int pauseTicks = 0;

    public static RecordStore store;

    /**
     * Registers the instance as gamePanel and fills the score table with empty names and zero
     * scores. loadGame then replaces the table if a valid record is stored.
     */
    public SpinGameScreen() {
        gamePanel = this;
        init();
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 9; ++j) {
                for (int k = 0; k < 6; ++k) {
                    scoreNames[j][k] = -1;
                }
                // toDigits(0) yields 0 followed by nine -1 entries, so an empty row reads back as
                // score 0.
                scoreDigits[j] = toDigits(0);
            }
        }
        loadGame();
        // With wrapMenu the menu opens on entry 1, because entry 0 is never reached by scrolling.
        menuIndex = wrapMenu ? 1 : 0;
        supports3d = System.getProperty("microedition.m3g.version") != null;
    }

    /**
     * Loads what the screen in screenId needs. Screen 0 loads the background once, screen 18 loads
     * the splash image, and every other screen loads images[0] and images[1] plus a 216x216
     * offscreen board buffer if they are missing. Clearing loadCountdown lets the next paint draw.
     */
    private static void loadAssets() {
        if (screenId == 0) {
            if (backgroundImage == null) {
                backgroundImage = loadImage(resourceIds[15]);
            }
        } else if (screenId == 18) {
            splashImage = loadImage(resourceIds[16]);
        } else {
            if (images[0] == null) {
                images[0] = loadImage(resourceIds[17]);
                images[1] = loadImage(resourceIds[37]);
            }
            if (GameBoard.boardImage == null) {
                GameBoard.boardImage = Image.createImage(216, 216);
                GameBoard.boardGraphics = GameBoard.boardImage.getGraphics();
                GameBoard.boardDirect = DirectUtils.getDirectGraphics(GameBoard.boardGraphics);
            }
        }
        loadCountdown = -1;
    }

    private static void unloadAssets() {
        // The background survives only on the menu screen while unloadCountdown is not 100. Every other
        // screen releases it before the collection.
        if (screenId != 0 || unloadCountdown == 100 || screenId == 101) {
            backgroundImage = null;
        }
        // The collection runs after the reference is dropped, so the released background can be
        // reclaimed before loadAssets allocates new images.
        System.gc();
        unloadCountdown = -1;
    }

    /**
     * Resets the view for screen id and arms the two-frame asset switch. The new screen is drawn
     * only after paintScreen has run unloadAssets and loadAssets.
     */
    public static void changeScreen(int id) {
        GameBoard.viewMode = 1;
        if (screenId == -1) {
            screenId = 0;
        }
        viewDirty = true;
        // A null wordItems makes paintPlay wrap the page text again for the new screen.
        GameBoard.wordItems = null;
        GameTimer.step = 2;
        GameTimer.reset();
        switch (id) {
            case 14: {
                // The sound plays only when the details screen is entered from somewhere other
                // than the menu.
                if (screenId != 0) {
                    SoundPlayer.play(11);
                }
                // itemList is reloaded from table 206. Its length bounds selectedItem in
                // moveRight.
                GameBoard.itemList = loadTable(206);
                GameBoard.boardPhase = 2;
                GameBoard.viewMode = 2;
                GameTimer.step += 2;
                break;
            }
            case 1: {
                SoundPlayer.play(11);
                GameBoard.wordId = 31;
                GameBoard.scrollPos = 0;
                GameBoard.boardPhase = 2;
                GameBoard.viewMode = 2;
                GameTimer.step += 2;
                break;
            }
            case 15: {
                SoundPlayer.play(11);
                GameBoard.wordId = 32;
                GameBoard.scrollPos = 0;
                GameBoard.boardPhase = 2;
                GameBoard.viewMode = 2;
                GameTimer.step += 2;
            }
        }
        screenId = id;
        GameTimer.step = 2;
        // Setting both timers makes the switch take two frames. paintScreen first runs
        // unloadAssets while unloadCountdown is non-negative, then loadAssets while loadCountdown is
        // non-negative, and only then draws the new screen.
        loadCountdown = 200;
        unloadCountdown = 200;
    }

    /**
     * Reloads assets directly and forces a full redraw on the next paint.
     */
    @Override
    public final void onResume() {
        loadAssets();
        viewDirty = true;
    }

    @Override
    public final void moveUp() {
        switch (screenId) {
            case 0: {
                if (slideFrame != 0) {
                    return;
                }
                prevMenuIndex = menuIndex;
                // Steps back one entry with wraparound. With n menu strings, going back from 1
                // gives 0, and wrapMenu then moves it to n - 1 so entry 0 is skipped.
                menuIndex = (menuIndex - 1 + countStrings(172)) % countStrings(172);
                if (menuIndex == 0 && wrapMenu) {
                    menuIndex = countStrings(172) - 1;
                }
                slideFrame = 1;
                break;
            }
            case 3: {
                // each setting wraps around to its last value
                switch (listIndex) {
                    case 0: {
                        // At 0 it subtracts 1 - n, which adds n - 1 and wraps to the last value.
                        // With n = 2, 0 becomes 1.
                        soundCfg -= soundCfg == 0 ? 1 - countStrings(UiBase.groupIds[1]) : 1;
                        break;
                    }
                    case 1: {
                        musicCfg -= musicCfg == 0 ? 1 - countStrings(UiBase.groupIds[1]) : 1;
                        break;
                    }
                    case 2: {
                        modeCfg -= modeCfg == 0 ? 1 - countStrings(UiBase.groupIds[2]) : 1;
                    }
                }
                break;
            }
            case 16: {
                // Only position 0 wraps, to dimension - 1. Every other position moves back one
                // entry.
                --gridPos;
                if (gridPos < 0) {
                    gridPos += dimension;
                }
            }
        }
        GameTimer.step = 1;
    }

    @Override
    public final void moveDown() {
        switch (screenId) {
            case 0: {
                if (slideFrame != 0) {
                    return;
                }
                prevMenuIndex = menuIndex;
                // Moving forward from the last entry gives 0, and wrapMenu turns that into 1.
                menuIndex = (menuIndex + 1) % countStrings(172);
                if (menuIndex == 0 && wrapMenu) {
                    menuIndex = 1;
                }
                slideFrame = 1;
                break;
            }
            case 3: {
                switch (listIndex) {
                    case 0: {
                        // At the last index it adds 1 - n, wrapping back to 0.
                        soundCfg += soundCfg == countStrings(UiBase.groupIds[1]) - 1 ? 1 - countStrings(UiBase.groupIds[1]) : 1;
                        break;
                    }
                    case 1: {
                        musicCfg += musicCfg == countStrings(UiBase.groupIds[1]) - 1 ? 1 - countStrings(UiBase.groupIds[1]) : 1;
                        break;
                    }
                    case 2: {
                        modeCfg += modeCfg == countStrings(UiBase.groupIds[2]) - 1 ? 1 - countStrings(UiBase.groupIds[2]) : 1;
                    }
                }
                break;
            }
            case 16: {
                ++gridPos;
                // The cursor stops on the last entry, itemTotal - 1, which confirm treats as the
                // remove-word entry.
                if (gridPos >= itemTotal) {
                    gridPos = itemTotal - 1;
                }
            }
        }
        GameTimer.step = 1;
    }

    @Override
    public final void moveLeft() {
        switch (screenId) {
            case 14: {
                SoundPlayer.play(9);
                // selectedItem stops at 0.
                GameBoard.selectedItem -= GameBoard.selectedItem != 0 ? 1 : 0;
                break;
            }
            case 3: {
                // listIndex stops at 0. A row landing on 2 is moved to 1, and to 0 without 3D
                // support, so a hidden row is never selected.
                listIndex -= listIndex != 0 ? 1 : 0;
                if (listIndex == 2) {
                    listIndex = 1;
                    if (!supports3d && listIndex == 1) {
                        listIndex = 0;
                    }
                }
                break;
            }
            case 1: 
            case 15: {
                // Scrolls back by 4 lines and clamps at 0. For example, 2 becomes -2 and then 0.
                GameBoard.scrollPos -= GameBoard.scrollPos != 0 ? 4 : 0;
                if (GameBoard.scrollPos < 0) {
                    GameBoard.scrollPos = 0;
                }
                break;
            }
            case 16: {
                // Moves back one grid row. From the top row, adding dimension back leaves the
                // cursor where it was: with dimension 9, position 4 goes to -5 and back to 4.
                gridPos -= dimension;
                if (gridPos < 0) {
                    gridPos += dimension;
                }
                break;
            }
            case 8: {
                // slotIndex stops at 0.
                slotIndex -= slotIndex != 0 ? 1 : 0;
            }
        }
        GameTimer.step = 1;
    }

    @Override
    public final void moveRight() {
        switch (screenId) {
            case 14: {
                SoundPlayer.play(9);
                // selectedItem stops at the last index of itemList.
                GameBoard.selectedItem += GameBoard.selectedItem >= GameBoard.itemList.length - 1 ? 0 : 1;
                break;
            }
            case 3: {
                // Advances unless on the last row. Without 3D, going right from 0 steps 1, then 2,
                // then back to 0, so the row stays at 0. With 3D, row 2 is turned back into 1.
                listIndex += listIndex != countStrings(UiBase.groupIds[0]) - 1 ? 1 : 0;
                if (!supports3d && listIndex == 1) {
                    if (++listIndex == 2) {
                        listIndex = 0;
                    }
                }
                if (!supports3d || listIndex != 2) break;
                listIndex = 1;
                break;
            }
            case 1: 
            case 15: {
                // Scrolls forward by 4 lines and then clamps into 0 to itemCount - visibleCount.
                // With itemCount 10 and visibleCount 8, 0 goes to 4 and is clamped to 2. If the
                // text fits on one page, it stays at 0.
                GameBoard.scrollPos += GameBoard.scrollPos < GameBoard.itemCount - GameBoard.visibleCount ? 4 : 0;
                if (GameBoard.scrollPos > GameBoard.itemCount - GameBoard.visibleCount) {
                    GameBoard.scrollPos = GameBoard.itemCount - GameBoard.visibleCount;
                }
                if (GameBoard.scrollPos < 0) {
                    GameBoard.scrollPos = 0;
                }
                break;
            }
            case 16: {
                // Moves forward one grid row. A move into row 4 is undone, and positions past the
                // end clamp to itemTotal - 1. With dimension 9 and itemTotal 33, position 26 goes
                // to 35 and is clamped to 32.
                gridPos += dimension;
                if (gridPos / dimension >= 4) {
                    gridPos -= dimension;
                }
                if (gridPos < itemTotal) break;
                gridPos = itemTotal - 1;
                break;
            }
            case 8: {
                // slotIndex stops at 2.
                slotIndex += slotIndex != 2 ? 1 : 0;
            }
        }
        GameTimer.step = 1;
    }

    @Override
    public final void confirm() {
        // Menu confirmation is ignored until the caption slide ends.
        if (screenId == 0 && slideFrame != 0) {
            return;
        }
        switch (screenId) {
            case 0: {
                ++GameTimer.step;
                // Menu entries 0 to 7 lead to screens 101, 16, 8, 20, 3, 14, 2 and 17.
                switch (menuIndex) {
                    case 0: {
                        changeScreen(101);
                        break;
                    }
                    case 1: {
                        changeScreen(16);
                        break;
                    }
                    case 2: {
                        changeScreen(8);
                        break;
                    }
                    case 3: {
                        changeScreen(20);
                        break;
                    }
                    case 4: {
                        changeScreen(3);
                        break;
                    }
                    case 5: {
                        changeScreen(14);
                        break;
                    }
                    case 6: {
                        changeScreen(2);
                        break;
                    }
                    case 7: {
                        changeScreen(17);
                    }
                }
                break;
            }
            case 16: {
                // the last grid entry removes the most recent word
                if (gridPos < itemTotal - 1 && pendingWordItems.size() < 6) {
                    // At most 6 words can be pending, matching the 6-entry rows of scoreNames and
                    // slotData. The entry at itemTotal - 1 is never added as a word.
                    pendingWordItems.addElement(new Short((short)gridPos));
                } else if (gridPos == itemTotal - 1 && pendingWordItems.size() > 0) {
                    pendingWordItems.removeElementAt(pendingWordItems.size() - 1);
                }
                GameTimer.step = 1;
                break;
            }
            case 8: {
                // The board is prepared here, and changeScreen(101) then lets paintScreen switch
                // to the game screen in mode 0.
                GameBoard.prepare();
                // GameBoard is prepared first, so a saved slot is loaded on top of fresh state. An
                // empty slot, or one whose first word is -1, starts a fresh game.
                if (slotItems[slotIndex].size() > 0 && ((Short)slotItems[slotIndex].elementAt(0)).shortValue() != -1) {
                    loadSlot(slotIndex);
                }
                changeScreen(101);
                break;
            }
            case 14: {
                // Only details items 0 and 1 open a page, to screens 15 and 1. Other items do
                // nothing.
                if (GameBoard.selectedItem == 0) {
                    changeScreen(15);
                    break;
                }
                if (GameBoard.selectedItem == 1) {
                    changeScreen(1);
                    break;
                }
                break;
            }
            case 3: {
                // Confirming in settings cycles the selected row's value forward, as moveDown
                // does.
                moveDown();
            }
        }
    }

    @Override
    public final void primaryAction() {
        switch (screenId) {
            // On these screens the primary action is the same as confirm.
            case 0: 
            case 3: 
            case 8: 
            case 14: {
                confirm();
                return;
            }
            case 16: {
                // The game cannot start from the word grid until at least one word is chosen.
                if (pendingWordItems.size() <= 0) {
                    return;
                }
                GameBoard.prepare();
                // Screen 100 makes paintScreen switch to the game screen in mode 23.
                changeScreen(100);
                GameTimer.step = 1;
                break;
            }
            case 17: {
                // Slot -1 writes settings, scores and slot lists without storing the current game
                // in any slot.
                saveGame(-1);
                GameTimer.flushNeeded = true;
            }
        }
    }

    @Override
    public final void cancel() {
        // Each of these screens returns to the main menu. The text pages 1 and 15 return to
        // details screen 14.
        switch (screenId) {
            case 16: 
            case 3: 
            case 8: 
            case 20: 
            case 17: 
            case 14: 
            case 2: {
                changeScreen(0);
                break;
            }
            case 1: 
            case 15: {
                changeScreen(14);
            }
        }
    }

    @Override
    public final void paintScreen(Graphics g) {
        // unloadCountdown is checked before loadCountdown so assets are released before the next screen's assets
        // are loaded. Each phase uses a whole frame and draws nothing.
        if (unloadCountdown >= 0) {
            unloadAssets();
            return;
        }
        if (loadCountdown >= 0) {
            loadAssets();
            return;
        }
        // The DirectGraphics wrapper is rebuilt each frame for the Graphics passed in.
        GameBoard.screenDirect = DirectUtils.getDirectGraphics(g);
        // After a resize the whole view is redrawn in view mode 1.
        if (GameTimer.resized) {
            viewDirty = true;
            GameBoard.viewMode = 1;
        }
        switch (screenId) {
            case 18: {
                paintSplash(g);
                break;
            }
            case 0: {
                paintMenu(g);
                break;
            }
            case 3: {
                // Sound is stopped on every settings frame while soundCfg is 0, so choosing 0
                // takes effect at once.
                if (soundCfg == 0) {
                    SoundPlayer.stopAll();
                }
                paintSettings(g, GameBoard.screenDirect);
                break;
            }
            case 8: {
                paintSlots(g, GameBoard.screenDirect);
                break;
            }
            case 16: {
                paintWordList(g, GameBoard.screenDirect);
                break;
            }
            case 20: {
                paintScores(g, GameBoard.screenDirect);
                break;
            }
            case 17: {
                paintHelp(g, GameBoard.screenDirect);
                break;
            }
            case 1: 
            case 15: {
                paintPlay(g, GameBoard.screenDirect);
                break;
            }
            case 14: {
                paintDetails(g, GameBoard.screenDirect);
                break;
            }
            case 2: {
                paintOptions(g, GameBoard.screenDirect);
                break;
            }
            // Screens 100 and 101 draw nothing. They set the board mode and pass the display to
            // the game screen.
            case 100: {
                GameTimer.step += 2;
                GameBoard.setMode(23);
                gamePanel.setScreen(GameMidlet.gameScreen);
                break;
            }
            case 101: {
                GameTimer.step += 2;
                GameBoard.setMode(0);
                gamePanel.setScreen(GameMidlet.gameScreen);
            }
        }
        // Cleared after every drawn frame, so paintWordList skips redrawing until something sets
        // viewDirty again or flag(4) is 0.
        viewDirty = false;
    }

    /**
     * Each call is one frame. Starting from 0, frame 1 draws the splash, frame 2 pauses for 1000
     * ms, frame 3 creates the game board, frame 5 loads the background and frame 6 plays sound 0
     * and opens the menu. A negative pauseTicks hides the splash image.
     */
    private static void paintSplash(Graphics g) {
        drawBackground(g);
        if (splashImage != null && pauseTicks >= 0) {
            g.drawImage(splashImage, 0, 0, 20);
        }
        // The value 20000 is moved to 21, past every trigger below, so the sequence does not
        // advance from there.
        if (pauseTicks == 20000) {
            pauseTicks = 21;
        }
        if (pauseTicks == 1) {
            GameTimer.pause(1000L);
        }
        ++pauseTicks;
        if (pauseTicks == 5 && backgroundImage == null) {
            backgroundImage = loadImage(resourceIds[15]);
        }
        if (pauseTicks == 3) {
            GameMidlet.gameScreen = new GameBoard();
        } else if (pauseTicks == 6) {
            SoundPlayer.play(0);
            changeScreen(0);
            // The splash is needed only once and is released after the switch to the menu.
            splashImage = null;
        }
    }

    /**
     * Draws the menu caption, and while slideFrame is non-zero slides the previous caption out and
     * the new one in over slideLength frames.
     */
    private static void paintMenu(Graphics g) {
        drawBackground(g);
        g.drawImage(backgroundImage, 0, 0, 0);
        if (slideFrame != 0) {
            // slide direction of the menu caption, also across the wrap-around
            int direction;
            // Moving down from 1 to 2 falls through both special cases to 1 - 2 = -1, so the old
            // caption moves left and the new one enters from the right. Moving up from 1 to the
            // last entry gives 1, and wrapping down from the last entry to 1 gives -1, so the
            // direction matches the key pressed.
            direction = (prevMenuIndex != 0 || menuIndex == 1) ? (prevMenuIndex == 1 && menuIndex != 2 && menuIndex != 0 ? 1 : (prevMenuIndex == countStrings(172) - 1 && menuIndex != countStrings(172) - 2 ? -1 : prevMenuIndex - menuIndex)) : 1;
            // Both captions are 176 pixels apart and move by 176 * slideFrame / slideLength. With
            // direction 1, slideFrame 3 and slideLength 6, the old caption is centred at 176 and
            // the new one at 0.
            drawString(stringId(172, prevMenuIndex), 88 + direction * 176 * slideFrame / slideLength, 204, Graphics.BOTTOM | Graphics.HCENTER, g, 0xFFFFFF);
            drawString(stringId(172, menuIndex), 88 + direction * 176 * slideFrame / slideLength - direction * 176, 204, Graphics.BOTTOM | Graphics.HCENTER, g, 0xFFFFFF);
            // Repaints the background over the 34-pixel strips at the left and right edges, rows
            // 104 to 207, so the sliding captions are hidden there.
            g.setClip(0, 104, 34, 104);
            g.drawImage(backgroundImage, 0, 0, 0);
            g.setClip(142, 104, 34, 104);
            g.drawImage(backgroundImage, 0, 0, 0);
            // When the last frame is reached, slideFrame returns to 0. The next paint draws the
            // caption still at 88, and menu input is accepted again.
            if (++slideFrame == slideLength) {
                slideFrame = 0;
            }
        } else {
            drawString(stringId(172, menuIndex), 88, 204, Graphics.BOTTOM | Graphics.HCENTER, g, 0xFFFFFF);
        }
    }

    /**
     * Lists the three save slots stacked around y 104, with the selected one in red. With rowGap
     * 12 the rows sit at 86, 98 and 110.
     */
    private static void paintSlots(Graphics g, DirectGraphics dg) {
        int rowGap = lineGap + 2;
        GameBoard.initBoard();
        drawBackground(g);
        g.drawImage(GameBoard.boardImage, 0, 0, 0);
        GameBoard.drawHeader(262, g);
        for (int i = 0; i < 3; ++i) {
            drawWordList(slotItems[i], 50, 88, 104 + rowGap * i - rowGap * 3 / 2, Graphics.TOP | Graphics.HCENTER, g, i == slotIndex ? 0xFF2222 : 0x90B0D0);
        }
        // An empty slot gets no left label (-1), so it offers no load action.
        if (slotItems[slotIndex].size() == 0) {
            GameBoard.drawFooter(-1, stringId(173, 0), g);
        } else {
            GameBoard.drawFooter(stringId(173, 9), stringId(173, 0), g);
        }
        GameBoard.drawOverlay(g, dg);
    }

    private static void paintPlay(Graphics g, DirectGraphics dg) {
        // The text area is given by two points of table 33, taken relative to the screen centre
        // (88, 104).
        int left = 88 + getPoint(33, 0)[0];
        int top = 104 + getPoint(33, 0)[1];
        int right = 88 + getPoint(33, 1)[0];
        int bottom = 104 + getPoint(33, 1)[1];
        // Text is wrapped only once per screen entry. visibleCount is the number of whole lines
        // that fit: height 120 with line height 12 gives 10.
        if (GameBoard.wordItems == null) {
            GameBoard.wordItems = wrapWords(GameBoard.wordId, right - left, 0);
            GameBoard.itemCount = GameBoard.wordItems.size();
            GameBoard.visibleCount = (bottom - top) / textHeight(0);
        }
        GameBoard.drawPanel(1, g);
        GameBoard.drawHeader(stringId(206, GameBoard.selectedItem), g);
        GameBoard.drawOverlay(g, dg);
    }

    /**
     * Shows group 174 centred in a 208-pixel height, with the two title strings on one line two
     * line heights above it.
     */
    private static void paintOptions(Graphics g, DirectGraphics dg) {
        GameBoard.initBoard();
        g.drawImage(GameBoard.boardImage, 0, 0, 0);
        GameBoard.drawHeader(stringId(172, menuIndex), g);
        GameBoard.drawFooter(-1, stringId(173, 0), g);
        // For example, 5 lines of height 12 give top = (208 - 60) / 2 = 74.
        int top = (208 - textHeight(0) * countStrings(174)) / 2;
        // Each part is offset by half the width of the other, so the two strings sit side by side
        // about 3 pixels apart, centred as a pair on x 88.
        drawText(261, 88 - (lineWidth(GameMidlet.titleId, 0) - 3) / 2, top - (textHeight(0) << 1), Graphics.TOP | Graphics.HCENTER, 0, g, 0xDEFF00);
        drawText(GameMidlet.titleId, 88 + (blockWidth(0, 261) - lineWidth(GameMidlet.titleId, 0)) / 2 + 3, top - (textHeight(0) << 1), Graphics.TOP | Graphics.LEFT, 0, g, 0xDEFF00);
        int firstRow = top + textHeight(0);
        for (int i = 0; i < countStrings(174); ++i) {
            drawText(stringId(174, i), 88, i * (textHeight(0) + 1) + firstRow, Graphics.TOP | Graphics.HCENTER, 0, g, 0x90B0D0);
        }
        GameBoard.drawOverlay(g, dg);
    }

    /**
     * Each visible row shows its label at point row * 2 of table 65 and its value at point row * 2
     * + 1. The selected row gets the red label and icon 63.
     */
    private static void paintSettings(Graphics g, DirectGraphics dg) {
        GameBoard.initBoard();
        g.drawImage(GameBoard.boardImage, 0, 0, 0);
        GameBoard.drawHeader(stringId(172, menuIndex), g);
        drawLabels(stringId(173, 5), stringId(173, 0), g);
        int row = 0;
        while (row < countStrings(UiBase.groupIds[0])) {
            // row 1 needs 3D support, row 2 is never shown
            if (!supports3d && row == 1 || row == 2) {
                ++row;
                continue;
            }
            int labelY = 104 + getPoint(65, row * 2)[1];
            if (row != listIndex) {
                drawString(stringId(UiBase.groupIds[0], row), 88, labelY, Graphics.VCENTER | Graphics.HCENTER, g, 0x90B0D0);
            } else {
                drawString(stringId(UiBase.groupIds[0], row), 88, labelY, Graphics.VCENTER | Graphics.HCENTER, g, 0xFF2222);
            }
            drawBackground(g);
            int icon = row == listIndex ? 63 : 64;
            int valueY = 104 + getPoint(65, row * 2 + 1)[1];
            drawIcon(g, dg, icon, 88, valueY);
            // Rows 0 and 1 take their values from group groupIds[1], and any later row from
            // groupIds[2].
            int valueId = row == 0 ? stringId(UiBase.groupIds[1], soundCfg) : (row == 1 ? stringId(UiBase.groupIds[1], musicCfg) : stringId(UiBase.groupIds[2], modeCfg));
            drawString(valueId, 88, valueY, Graphics.VCENTER | Graphics.HCENTER, g, 0x90B0D0);
            ++row;
        }
        GameBoard.drawOverlay(g, dg);
    }

    /**
     * Uses the current menu caption as the header and leaves all drawing to GameBoard.drawDetails.
     */
    private static void paintDetails(Graphics g, DirectGraphics dg) {
        GameBoard.headerId = stringId(172, menuIndex);
        GameBoard.drawDetails(g, dg);
    }

    private static void paintWordList(Graphics g, DirectGraphics dg) {
        // When flag(4) is 0 the grid is redrawn on every frame. Otherwise it is redrawn only when
        // viewDirty is set.
        if (flag(4) == 0) {
            viewDirty = true;
        }
        if (!viewDirty) {
            return;
        }
        GameBoard.initBoard();
        GameBoard.drawHeader(47, GameBoard.boardGraphics);
        g.drawImage(GameBoard.boardImage, 0, 0, 0);
        itemTotal = countItems(50);
        dimension = itemTotal / 4 + 1;
        // Columns are 14 pixels apart and centred in the 176-pixel width. The +7 puts each word at
        // its column centre. With dimension 9: (176 - 126) / 2 + 7 = 32.
        int gridLeft = (176 - dimension * 7 * 2) / 2 + 7;
        // Equal to twice the text height.
        int rowHeight = 4 * textHeight(0) * 2 / 4;
        int boxX = gridLeft;
        int boxWidth = 176 - boxX * 2;
        drawBackground(g);
        // White box at y 47 behind the chosen words or the placeholder.
        fillBox(boxX, 47, boxWidth, 16, 0, 0xFFFFFF, g);
        Vector placeholder = new Vector();
        placeholder.addElement(new Short((short)11));
        placeholder.addElement(new Short((short)11));
        placeholder.addElement(new Short((short)11));
        if (pendingWordItems.size() == 0) {
            // blinking placeholder while no word is chosen
            if ((System.currentTimeMillis() & 0x3FFL) < 511L) {
                drawWordList(placeholder, 51, 88, 53, Graphics.TOP | Graphics.HCENTER, g, 0x90B0D0);
            }
        } else {
            drawWordList(pendingWordItems, 50, 88, 51, Graphics.TOP | Graphics.HCENTER, g, 0x90B0D0);
        }
        int cursorColumn = gridPos % dimension;
        int cursorRow = gridPos / dimension;
        g.setColor(0);
        int row = 0;
        while (row < 4) {
            // The last row may be short. With itemTotal 33 and dimension 9, the rows hold 9, 9, 9
            // and 6 entries.
            for (int i = 0; i < dimension && row * dimension + i < itemTotal; ++i) {
                int x = gridLeft + i * 14;
                int y = 75 + row * rowHeight;
                int color = i != cursorColumn || row != cursorRow ? 0x90B0D0 : 0xFF2222;
                drawWord(50, row * dimension + i, 1, x, y, Graphics.TOP | Graphics.HCENTER, 0, g, color);
            }
            ++row;
        }
        if (pendingWordItems.size() == 0) {
            GameBoard.drawFooter(-1, stringId(173, 0), g);
        } else {
            GameBoard.drawFooter(stringId(173, 17), stringId(173, 0), g);
        }
        GameBoard.drawOverlay(g, dg);
    }

    /**
     * Draws the words of items from string group resId in one line, each followed by a 1-pixel
     * gap. An empty list draws string 269 instead.
     */
    public static void drawWordList(Vector items, int resId, int x, int y, int anchor, Graphics g, int color) {
        if (items.size() == 0) {
            drawString(269, x, y, anchor, g, color);
            return;
        }
        int totalWidth = 0;
        for (int i = 0; i < items.size(); ++i) {
            totalWidth += textWidth(0, resId, ((Short)items.elementAt(i)).shortValue(), 1) + 1;
        }
        // horizontal alignment is resolved here, the words are drawn left-anchored
        if ((anchor & 1) == 1) {
            x -= totalWidth / 2;
            anchor ^= 1;
        } else if ((anchor & 8) == 8) {
            x -= totalWidth;
            anchor ^= 8;
        }
        int wordX = x;
        for (int i = 0; i < items.size(); ++i) {
            drawWord(resId, ((Short)items.elementAt(i)).shortValue(), 1, wordX, y, anchor, 0, g, color);
            wordX += textWidth(0, resId, ((Short)items.elementAt(i)).shortValue(), 1) + 1;
        }
    }

    /**
     * Draws 9 rows, each with a label, the name words and the score digits. The graphics origin is
     * shifted to (15, 53) and restored at the end.
     */
    private static void paintScores(Graphics g, DirectGraphics dg) {
        GameBoard.initBoard();
        g.drawImage(GameBoard.boardImage, 0, 0, 0);
        GameBoard.drawHeader(stringId(172, 3), g);
        GameBoard.drawFooter(-1, stringId(173, 0), g);
        g.translate(15, 53);
        int y = 0;
        for (int i = 0; i < 9; ++i) {
            drawText(stringId(178, i), 0, y, Graphics.TOP | Graphics.LEFT, 0, g, 0xDEFF00);
            int x = 0;
            for (int col = 0; col < 10; ++col) {
                // Names are drawn only for rows whose first entry is non-negative, so rows marked
                // -1 or -2 show no words.
                if (col < 6 && scoreNames[i][0] >= 0 && scoreNames[i][col] >= 0) {
                    drawWord(50, scoreNames[i][col], 1, 10 + x, y, Graphics.TOP | Graphics.LEFT, 0, g, 0x90B0D0);
                    x += textWidth(0, 50, scoreNames[i][col], 1) + 1;
                }
                if (col >= 10 || scoreDigits[i][col] < 0) continue;
                // Digits are right-anchored at 176 - 30 - col * 7, so the least significant digit
                // is rightmost at x 146. The -1 padding is skipped, which hides leading zeros.
                drawWord(51, scoreDigits[i][col], 1, 176 - g.getTranslateX() * 2 - col * 7, y, Graphics.TOP | Graphics.RIGHT, 0, g, 0x07B513);
            }
            y += lineGap + 2;
        }
        // Subtracting the current translation returns the origin to (0, 0) before the overlay is
        // drawn.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        GameBoard.drawOverlay(g, dg);
    }

    private static void paintHelp(Graphics g, DirectGraphics dg) {
        GameBoard.initBoard();
        g.drawImage(GameBoard.boardImage, 0, 0, 0);
        GameBoard.drawHeader(stringId(172, 7), g);
        drawString(260, 88, 104, Graphics.VCENTER | Graphics.HCENTER, g, 0x90B0D0);
        drawLabels(stringId(173, 6), stringId(173, 7), g);
        GameBoard.drawOverlay(g, dg);
    }

    /**
     * With stored scores 900, 500 and 300 and value 500, the first smaller row is index 2, so the
     * new row goes below the existing 500.
     */
    public static void insertRow(Vector items, int value) {
        int row = -1;
        // scoreDigits is kept in descending order. The new value goes above the first row that is
        // strictly smaller, so it lands after equal values. If no row is smaller, nothing is
        // inserted.
        for (int i = 0; i < 9; ++i) {
            if (digitsToInt(scoreDigits[i]) < value) {
                row = i;
                break;
            }
        }
        if (row >= 9 || row < 0) {
            return;
        }
        // Shifts rows row to 7 down by one, working from the bottom up so no row is overwritten
        // before it is copied. The old row 8 is dropped.
        for (int i = 7; i >= row; --i) {
            System.arraycopy(scoreDigits[i], 0, scoreDigits[i + 1], 0, 10);
            System.arraycopy(scoreNames[i], 0, scoreNames[i + 1], 0, 6);
        }
        if (items.size() == 0) {
            // -2 marks a row entered with no words. paintScores shows no words for any row whose
            // first entry is negative.
            scoreNames[row][0] = -2;
        } else {
            // At most the first 6 words are kept, and unused columns are set to -1.
            for (int i = 0; i < 6; ++i) {
                if (items.size() > i) {
                    scoreNames[row][i] = ((Short)items.elementAt(i)).shortValue();
                    continue;
                }
                scoreNames[row][i] = -1;
            }
        }
        // A fresh array replaces the row, so it shares no storage with the row shifted below it.
        scoreDigits[row] = toDigits(value);
    }

    // least significant digit first, leading zeros above the first digit become -1
    private static short[] toDigits(int n) {
        // 305 becomes 5, 0, 3 and then seven -1 entries. Digit 0 is never replaced, so 0 keeps one
        // 0 digit.
        short[] digits = new short[10];
        for (int i = 0; i < 10; ++i) {
            digits[i] = (short)(n % 10);
            n /= 10;
        }
        for (int i = 9; i > 0 && digits[i] == 0; --i) {
            digits[i] = -1;
        }
        return digits;
    }

    /**
     * Reads digits until the first negative one. 5, 0, 3, -1 gives 5 + 0 + 300 = 305.
     */
    private static int digitsToInt(short[] digits) {
        int factor = 1;
        int value = 0;
        for (int i = 0; i < digits.length && digits[i] >= 0; ++i) {
            value += factor * digits[i];
            factor *= 10;
        }
        return value;
    }

    /**
     * When slot is 0 to 2, stores the pending words and the current GameBoard state in that slot.
     * With any slot value, rewrites the settings record and keeps the other slots' stored game
     * records.
     */
    public static void saveGame(int slot) {
        GameTimer.step = 2;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        if (slot >= 0) {
            slotItems[slot] = new Vector();
            for (int i = 0; i < pendingWordItems.size(); ++i) {
                slotItems[slot].addElement(pendingWordItems.elementAt(i));
            }
        }
        // Each slot row holds up to 6 word indices, padded with -1, which loadGame reads as
        // unused.
        short[][] slotData = new short[3][6];
        for (int s = 0; s < 3; ++s) {
            for (int i = 0; i < 6; ++i) {
                if (i < slotItems[s].size()) {
                    slotData[s][i] = ((Short)slotItems[s].elementAt(i)).shortValue();
                    continue;
                }
                slotData[s][i] = -1;
            }
        }
        if (slot >= 0) {
            for (int i = 0; i < pendingWordItems.size(); ++i) {
                slotData[slot][i] = ((Short)pendingWordItems.elementAt(i)).shortValue();
            }
            slotCount[slot] = 1;
        }
        int magic = 0;
        try {
            // 234 marks a valid record
            magic = 234;
            // Settings record layout: magic, sound, music, mode, scoreNames 9x6, scoreDigits
            // 9x10, slotData 3x6, slotCount 3. loadGame reads these in the same order, so both
            // must change together.
            dataOutputStream.writeInt(magic);
            dataOutputStream.writeInt(soundCfg);
            dataOutputStream.writeInt(musicCfg);
            dataOutputStream.writeInt(modeCfg);
            writeShortGrid(scoreNames, dataOutputStream);
            writeShortGrid(scoreDigits, dataOutputStream);
            writeShortGrid(slotData, dataOutputStream);
            writeInts(slotCount, dataOutputStream);
            // The settings bytes are copied out before reset so the same stream can build the game
            // record.
            byte[] settingsRecord = new byte[byteArrayOutputStream.size()];
            System.arraycopy(byteArrayOutputStream.toByteArray(), 0, settingsRecord, 0, byteArrayOutputStream.size());
            byteArrayOutputStream.reset();
            magic = 234;
            // Game record layout: magic, score, moves, tiles, tileGrid, lives, level, cellGrid,
            // markGrid, flagGrid, three times, bonusList, bonus and ballots. loadSlot reads it in
            // the same order.
            dataOutputStream.writeInt(magic);
            dataOutputStream.writeInt(GameBoard.score);
            dataOutputStream.writeInt(GameBoard.moves);
            writeShorts(GameBoard.tiles, dataOutputStream);
            writeShortGrid(GameBoard.tileGrid, dataOutputStream);
            dataOutputStream.writeInt(GameBoard.lives);
            dataOutputStream.writeInt(GameBoard.level);
            writeShortGrid(GameBoard.cellGrid, dataOutputStream);
            writeIntGrid(GameBoard.markGrid, dataOutputStream);
            writeIntGrid(GameBoard.flagGrid, dataOutputStream);
            dataOutputStream.writeLong(GameBoard.timeA);
            dataOutputStream.writeLong(GameBoard.timeB);
            dataOutputStream.writeLong(GameBoard.timeC);
            writeInts(GameBoard.bonusList, dataOutputStream);
            dataOutputStream.writeInt(GameBoard.bonus);
            writeShorts(GameBoard.ballots, dataOutputStream);
            int slotSize = byteArrayOutputStream.size();
            // Every slot buffer is allocated at the size of the current game record. Slots with an
            // existing store have theirs replaced by the stored bytes below.
            byte[][] slotRecords = new byte[3][slotSize];
            if (slot >= 0) {
                System.arraycopy(byteArrayOutputStream.toByteArray(), 0, slotRecords[slot], 0, slotSize);
            }
            try {
                // Deleting and recreating the store keeps the settings as its only record, record
                // 1, which loadGame reads.
                RecordStore.deleteRecordStore("SM");
            }
            catch (Exception exception) {
                // empty catch block
            }
            // Each existing slot record is read before its store is deleted, so it can be written
            // back as record 1 of a new store.
            for (int i = 0; i < slotItems.length; ++i) {
                try {
                    store = RecordStore.openRecordStore("SM" + i, false);
                    slotRecords[i] = store.getRecord(1);
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("SM" + i);
                }
                catch (Exception exception) {
                    // empty catch block
                }
            }
            store = RecordStore.openRecordStore("SM", true);
            store.addRecord(settingsRecord, 0, settingsRecord.length);
            store.closeRecordStore();
            for (int i = 0; i < slotItems.length; ++i) {
                store = RecordStore.openRecordStore("SM" + i, true);
                // The slot being saved gets the game record just built. Every other slot gets its
                // previous bytes back, or the blank buffer allocated above if it had none.
                if (i != slot) {
                    store.addRecord(slotRecords[i], 0, slotRecords[i].length);
                } else {
                    store.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                }
                store.closeRecordStore();
            }
            byteArrayOutputStream.close();
        }
        catch (Exception exception) {
            // After any failure the last opened store is closed. Records already written stay as
            // they are.
            try { store.closeRecordStore(); } catch (Exception e) { }
        }
    }

    /**
     * Restores settings, scores and slot word lists from record 1 of "SM". With no store or a
     * wrong marker, the values already in the fields are kept and all slots are empty.
     */
    private static void loadGame() {
        short[][] slotData = new short[3][6];
        // Marking column 0 as -1 makes every slot empty unless a stored record supplies words.
        for (int i = 0; i < 3; ++i) {
            slotData[i][0] = -1;
        }
        try {
            int magic = 234;
            store = RecordStore.openRecordStore("SM", false);
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            if (dataInputStream.readInt() == magic) {
                soundCfg = dataInputStream.readInt();
                musicCfg = dataInputStream.readInt();
                modeCfg = dataInputStream.readInt();
                scoreNames = readShortGrid(9, 6, dataInputStream);
                scoreDigits = readShortGrid(9, 10, dataInputStream);
                slotData = readShortGrid(3, 6, dataInputStream);
                slotCount = readInts(3, dataInputStream);
            }
            store.closeRecordStore();
        }
        catch (Exception exception) {
            try { store.closeRecordStore(); } catch (Exception e) { }
        }
        for (int i = 0; i < 3; ++i) {
            slotItems[i] = new Vector();
            for (int j = 0; j < 6; ++j) {
                // A slot whose first entry is negative stays empty. Otherwise each non-negative
                // entry is added in order.
                if (slotData[i][j] < 0 || slotData[i][0] < 0) continue;
                slotItems[i].addElement(new Short(slotData[i][j]));
            }
        }
    }

    /**
     * Loads the game record of the given slot into GameBoard and makes the slot's words the
     * pending words. A wrong marker returns before GameBoard is changed.
     */
    private static void loadSlot(int slot) {
        try {
            int magic = 234;
            store = RecordStore.openRecordStore("SM" + slot, false);
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            if (dataInputStream.readInt() != magic) {
                store.closeRecordStore();
                return;
            }
            GameBoard.score = dataInputStream.readInt();
            GameBoard.moves = dataInputStream.readInt();
            // resetState runs next, then marker 53 is placed at every cell listed in the cellGrid
            // held before the saved grid is read. Rows with a negative first entry are skipped.
            GameBoard.resetState();
            for (int i = 0; i < GameBoard.cellGrid.length; ++i) {
                if (GameBoard.cellGrid[i][0] < 0) continue;
                GameBoard.placeItem(GameBoard.cellGrid[i][0], GameBoard.cellGrid[i][1], (byte)53);
            }
            // Read lengths come from the current GameBoard arrays, so the byte layout matches only
            // if those arrays are the same size as when the record was saved.
            GameBoard.tiles = readShorts(GameBoard.tiles.length, dataInputStream);
            GameBoard.tileGrid = readShortGrid(GameBoard.tileGrid.length, GameBoard.tileGrid[0].length, dataInputStream);
            GameBoard.lives = dataInputStream.readInt();
            GameBoard.level = dataInputStream.readInt();
            GameBoard.cellGrid = readShortGrid(GameBoard.cellGrid.length, GameBoard.cellGrid[0].length, dataInputStream);
            GameBoard.markGrid = readIntGrid(GameBoard.markGrid.length, GameBoard.markGrid[0].length, dataInputStream);
            GameBoard.flagGrid = readIntGrid(GameBoard.flagGrid.length, GameBoard.flagGrid[0].length, dataInputStream);
            // The display is refreshed after all saved grids are restored.
            GameBoard.refresh(true);
            GameBoard.timeA = dataInputStream.readLong();
            GameBoard.timeB = dataInputStream.readLong();
            GameBoard.timeC = dataInputStream.readLong();
            GameBoard.bonusList = readInts(GameBoard.bonusList.length, dataInputStream);
            GameBoard.bonus = dataInputStream.readInt();
            GameBoard.ballots = readShorts(GameBoard.ballots.length, dataInputStream);
            store.closeRecordStore();
            byteArrayInputStream.close();
            // The pending words are replaced by the slot's words, so the loaded slot's words stay
            // current.
            pendingWordItems.removeAllElements();
            for (int i = 0; i < slotItems[slot].size(); ++i) {
                pendingWordItems.addElement(slotItems[slot].elementAt(i));
            }
        }
        catch (Exception exception) {
            try { store.closeRecordStore(); } catch (Exception e) { }
        }
    }

    /**
     * Writes each value as 2 bytes. An exception stops the loop and is not passed to the caller.
     */
    private static void writeShorts(short[] values, DataOutputStream out) {
        try {
            for (int i = 0; i < values.length; ++i) {
                out.writeShort(values[i]);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    private static void writeInts(int[] values, DataOutputStream out) {
        try {
            for (int i = 0; i < values.length; ++i) {
                out.writeInt(values[i]);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Writes rows in order with no length prefix. The reader must supply the same row and column
     * counts.
     */
    private static void writeShortGrid(short[][] grid, DataOutputStream out) {
        for (int i = 0; i < grid.length; ++i) {
            writeShorts(grid[i], out);
        }
    }

    private static void writeIntGrid(int[][] grid, DataOutputStream out) {
        for (int i = 0; i < grid.length; ++i) {
            writeInts(grid[i], out);
        }
    }

    /**
     * Reads count ints of 4 bytes each. If the stream ends early, the remaining entries stay 0.
     */
    private static int[] readInts(int count, DataInputStream in) {
        int[] values = null;
        try {
            values = new int[count];
            for (int i = 0; i < values.length; ++i) {
                values[i] = in.readInt();
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        return values;
    }

    /**
     * Each row is replaced by the array readInts returns, which is filled in the order
     * writeIntGrid wrote it.
     */
    private static int[][] readIntGrid(int rows, int columns, DataInputStream in) {
        int[][] grid = new int[rows][columns];
        for (int i = 0; i < grid.length; ++i) {
            grid[i] = readInts(columns, in);
        }
        return grid;
    }

    /**
     * Reads count shorts. If the stream ends early, the remaining entries stay 0.
     */
    private static short[] readShorts(int count, DataInputStream in) {
        short[] values = null;
        try {
            values = new short[count];
            for (int i = 0; i < values.length; ++i) {
                values[i] = in.readShort();
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        return values;
    }

    /**
     * Reads rows * columns shorts row by row, the counterpart of writeShortGrid.
     */
    private static short[][] readShortGrid(int rows, int columns, DataInputStream in) {
        short[][] grid = new short[rows][columns];
        for (int i = 0; i < grid.length; ++i) {
            grid[i] = readShorts(columns, in);
        }
        return grid;
    }
}
