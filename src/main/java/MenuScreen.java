/*
 * Runs the game's front-end menus and stores menu data on the device. The static screenState field
 * picks the active page. The input methods (moveUp, moveDown, moveLeft, moveRight, select,
 * confirm, back) switch on it to change cursors, preferences and piece lists, or call setScreen to
 * change page. setScreen arms two countdown fields, so the next paint only collects garbage, the
 * one after only loads images, and only then does a frame draw. Settings, the score table and
 * three save slots persist in the "SM" record store, with each slot's game state in its own store
 * from "SM0" to "SM2".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MenuScreen extends ScreenBase
{
    /**
     * Any value of zero or more makes the next paint load assets instead of drawing. setScreen
     * sets 200 and loadAssets sets it back to -1, so the count itself is never read.
     */
    public static int loadTicks = -1;
    /**
     * Works like loadTicks, but paint checks it first. After setScreen, garbage is collected one
     * paint before assets load.
     */
    public static int gcTicks = -1;
    /**
     * Current page. Each paint routes it to a painter: 0 main menu, 16 glyph grid, 1 and 15 text
     * picker, 8 slots, 3 options, 14 title menu, 2 detail, 17 help, 20 scores, 18 intro. 100 and
     * 101 hand over to GameState. -1 holds only until the first setScreen.
     */
    private static int screenState = -1;
    public static Image bgImage;
    public static Image overlayImage;
    /**
     * Index into text group 172 for the main menu caption. When wrapAround is set, entry 0 is
     * skipped and cycling stays within 1 to count-1. prevIndex keeps the caption that slides out.
     */
    public static int selectedIndex = 1, prevIndex = 1;
    /**
     * cursorRow is the focused row on the options page (3). cursorCol is the focused save slot (0
     * to 2) on page 8.
     */
    public static int cursorRow = 0, cursorCol = 0;
    /**
     * Each value is an index into the option text group that paintOptions displays. The values are
     * written to and read from the header record.
     */
    public static int prefSfxVolume = 1, prefMusicVolume = 1, prefGameSpd = 1;
    /**
     * Linear position in the glyph grid. For example, with columnsPerPage 8, offset 19 is row 2,
     * column 3. The last position (itemCount-1) works as a delete key in select.
     */
    public static int scrollOffset = 0;
    /**
     * 0 means the caption is still. Values 1 to animLength-1 are slide frames. paintMain advances
     * the value and resets it to 0 when it reaches animLength, and input on the main menu is
     * ignored until then.
     */
    private static int animFrame = 0, animLength = 6;
    public static boolean wrapAround = true;
    public static boolean needsRedraw = true;
    /**
     * paintGrid recomputes both values from the glyph font on each drawn frame. Until the first
     * grid paint, they keep these starting values.
     */
    public static int columnsPerPage = 9, itemCount = 0;
    /**
     * Glyph indices (as Short) picked on the grid page. select caps the list at 6 entries.
     * saveGame copies it into a slot, and loadSlot refills it from one.
     */
    public static final Vector pendingList = new Vector();
    /**
     * One piece list per save slot, as shown on page 8. loadGame fills all three, and saveGame
     * replaces the target slot's list.
     */
    public static Vector[] slotLists = new Vector[3];
    /**
     * Set to 1 when a slot is saved, then written to and read back from the header record. It is
     * not read anywhere else in this class.
     */
    public static int[] slotUsed = new int[3];
    public static MenuScreen instance;
    /**
     * Nine score rows of up to six glyph indices. -1 marks an unused position, and -2 in position
     * 0 marks a score saved without pieces.
     */
    public static short[][] scoreNames = new short[9][6];
    /**
     * Nine score rows of ten decimal digits, least significant first, in the format built by
     * digitsOf.
     */
    public static short[][] scoreDigits = new short[9][10];
    /**
     * Counts intro paints. paintIntro moves to the main menu when the count reaches 6.
     */
    public static int introFrame = 0;
    /**
     * Handle shared by every record operation here. Each catch block tries to close it, so a
     * failure in one method does not leave a store open.
     */
    public static RecordStore recordStore;

    /**
     * Stores the instance for the hand-over paints. It then starts every score row as empty names
     * with the value zero, before loadGame may replace both tables with saved ones.
     */
    public MenuScreen()
    {
        instance = this;
        ScreenBase.initResources();
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                for (int k = 0; k < 6; k++)
                    scoreNames[j][k] = -1;
                // digitsOf(0) gives a 0 in position 0 and -1 everywhere else, so an empty row
                // shows a single zero.
                scoreDigits[j] = digitsOf(0);
            }
        }
        // This must run after the defaults above, because when a valid header exists it replaces
        // the score tables and preferences wholesale.
        loadGame();
        // Starts on entry 1 because entry 0 is skipped when wrapAround is set.
        selectedIndex = wrapAround ? 1 : 0;
    }

    /**
     * Loads only what the current page needs: the menu background on page 0, the intro overlay on
     * page 18, and on every other page the frame images and a back buffer 240 pixels high with its
     * render context. Already loaded items are kept. It clears loadTicks so paint resumes normal
     * drawing.
     */
    private static void loadAssets()
    {
        if (screenState == 0)
        {
            if (bgImage == null)
                bgImage = ScreenBase.loadImage(ScreenBase.imageIds[15]);
        }
        else if (screenState != 18)
        {
            if (ScreenBase.frameImages[0] == null)
            {
                ScreenBase.frameImages[0] = ScreenBase.loadImage(ScreenBase.imageIds[17]);
                ScreenBase.frameImages[1] = ScreenBase.loadImage(ScreenBase.imageIds[37]);
            }
            if (GameState.backBuffer == null)
            {
                // The buffer is created once and reused by every later page that is not page 0 or
                // page 18.
                GameState.backBuffer = Image.createImage(GameState.bufferWidth, 240);
                GameState.backBufferGraphics = GameState.backBuffer.getGraphics();
                ScreenRenderer.createContext(GameState.backBufferGraphics);
            }
        }
        else
            overlayImage = ScreenBase.loadImage(ScreenBase.imageIds[16]);
        loadTicks = -1;
    }

    /**
     * Clears gcTicks, so the next paint moves on to the asset-loading step.
     */
    private static void collectGarbage()
    {
        System.gc();
        gcTicks = -1;
    }

    /**
     * Switches to page id and resets the shared redraw state. Clearing wrappedLines makes
     * paintPicker wrap its text again, and both tick counters are armed so the next two paints
     * collect garbage and then load assets. Pages 1, 14 and 15 also prepare their text and play a
     * sound first.
     */
    public static void setScreen(int id)
    {
        GameState.refreshMode = 1;
        // On the very first call the page counts as the main menu. This means the check in case 14
        // below plays no sound when the game opens straight onto the title menu.
        if (screenState == -1)
            screenState = 0;
        needsRedraw = true;
        GameState.wrappedLines = null;
        FrameTimer.redrawFrames = 4;
        FrameTimer.reset();
        switch (id)
        {
        default:
            break;

        case 1:
            Effects.play(11);
            GameState.pickerTextId = 31;
            GameState.scrollPos = 0;
            GameState.transitionMode = 2;
            GameState.refreshMode = 2;
            FrameTimer.redrawFrames += 2;
            break;

        case 14:
            // No sound plays when coming from the main menu; the sound is heard only when
            // returning from a picker page.
            if (screenState != 0)
                Effects.play(11);
            GameState.menuTextIds = ScreenBase.loadTextGroup(206);
            GameState.transitionMode = 2;
            GameState.refreshMode = 2;
            FrameTimer.redrawFrames += 2;
            break;

        case 15:
            Effects.play(11);
            GameState.pickerTextId = 32;
            GameState.scrollPos = 0;
            GameState.transitionMode = 2;
            GameState.refreshMode = 2;
            FrameTimer.redrawFrames += 2;
            break;
        }
        // The switch above still reads the previous page, so the new id is stored only after it.
        screenState = id;
        FrameTimer.redrawFrames = 4;
        loadTicks = 200;
        gcTicks = 200;
    }

    public final void onEnter()
    {
        loadAssets();
        needsRedraw = true;
    }

    /**
     * On the main menu this starts a caption slide to the previous entry. On options it steps the
     * focused value down. On the grid it moves one column left.
     */
    public final void moveUp()
    {
        switch (screenState)
        {
        case 0:
            if (animFrame != 0)
                return;
            prevIndex = selectedIndex;
            // Adding the count keeps the modulo non-negative. For example, with 8 entries, index 1
            // becomes 0 and the wrap check below turns it into 7.
            selectedIndex = (selectedIndex - 1 + ScreenBase.textCount(172)) % ScreenBase.textCount(172);
            if (selectedIndex == 0 && wrapAround)
                selectedIndex = ScreenBase.textCount(172) - 1;
            // Starts the slide that paintMain draws. Until it ends, further main-menu input
            // returns early.
            animFrame = 1;
            break;

        case 3:
            switch (cursorRow)
            {
            case 0:
                // Decrements with wrap-around: at 0 it adds count-1, so with 3 options 0 becomes
                // 2. prefSfxVolume and prefMusicVolume share optionSets[1].
                prefSfxVolume -= prefSfxVolume != 0 ? 1 : 1 - ScreenBase.textCount(optionSets[1]);
                break;

            case 1:
                prefMusicVolume -= prefMusicVolume != 0 ? 1 : 1 - ScreenBase.textCount(optionSets[1]);
                break;

            case 2:
                prefGameSpd -= prefGameSpd != 0 ? 1 : 1 - ScreenBase.textCount(optionSets[2]);
                break;
            }
            FrameTimer.redrawFrames = 1;
            break;

        case 16:
            // Leaving the left edge of the first row wraps to that row's end. With 9 columns,
            // offset 0 becomes 8. On later rows the offset simply moves into the previous row.
            scrollOffset--;
            if (scrollOffset < 0)
                scrollOffset += columnsPerPage;
            break;
        }
        FrameTimer.redrawFrames = 1;
    }

    /**
     * The mirror image of moveUp: next main-menu entry, next option value, or next grid cell.
     */
    public final void moveDown()
    {
        switch (screenState)
        {
        case 0:
            if (animFrame != 0)
                return;
            prevIndex = selectedIndex;
            // Going past the last entry wraps to 0, which becomes 1 when wrapAround is set. With 8
            // entries, 7 becomes 1.
            selectedIndex = (selectedIndex + 1) % ScreenBase.textCount(172);
            if (selectedIndex == 0 && wrapAround)
                selectedIndex = 1;
            animFrame = 1;
            break;

        case 3:
            switch (cursorRow)
            {
            case 0:
                // At the last value it adds 1-count, which returns it to 0. With 3 options, 2
                // becomes 0.
                prefSfxVolume += prefSfxVolume != ScreenBase.textCount(optionSets[1]) - 1 ? 1 : 1 - ScreenBase.textCount(optionSets[1]);
                break;

            case 1:
                prefMusicVolume += prefMusicVolume != ScreenBase.textCount(optionSets[1]) - 1 ? 1 : 1 - ScreenBase.textCount(optionSets[1]);
                break;

            case 2:
                prefGameSpd += prefGameSpd != ScreenBase.textCount(optionSets[2]) - 1 ? 1 : 1 - ScreenBase.textCount(optionSets[2]);
                break;
            }
            FrameTimer.redrawFrames = 1;
            break;

        case 16:
            scrollOffset++;
            // Stops at the last cell, which is the delete position, rather than wrapping.
            if (scrollOffset >= itemCount)
                scrollOffset = itemCount - 1;
            break;
        }
        FrameTimer.redrawFrames = 1;
    }

    /**
     * Scrolls pickers back, moves focus to the previous options row, title entry or slot, or moves
     * the grid cursor up one row.
     */
    public final void moveLeft()
    {
        switch (screenState)
        {
        case 1:
        case 15:
            // Scrolls in steps of four lines and stops at the top.
            GameState.scrollPos -= GameState.scrollPos != 0 ? 4 : 0;
            if (GameState.scrollPos < 0)
                GameState.scrollPos = 0;
            FrameTimer.redrawFrames = 1;
            break;

        case 3:
            cursorRow -= cursorRow != 0 ? 1 : 0;
            // Row 2 is never shown by paintOptions, so stepping left from 3 lands on 1 instead.
            if (cursorRow == 2)
                cursorRow = 1;
            FrameTimer.redrawFrames = 1;
            break;

        case 14:
            Effects.play(9);
            GameState.menuCursor -= GameState.menuCursor != 0 ? 1 : 0;
            break;

        case 8:
            cursorCol -= cursorCol != 0 ? 1 : 0;
            break;

        case 16:
            // On the first row the subtraction goes negative and the addition restores the old
            // value, so the cursor stays where it was.
            scrollOffset -= columnsPerPage;
            if (scrollOffset < 0)
                scrollOffset += columnsPerPage;
            break;
        }
        FrameTimer.redrawFrames = 1;
    }

    /**
     * Scrolls pickers forward, moves to the next options row, title entry or slot, or moves the
     * grid cursor down one row.
     */
    public final void moveRight()
    {
        switch (screenState)
        {
        case 1:
        case 15:
            // The largest scroll is lineCount-visibleLines. For example, with 10 lines and 8
            // visible, a step from 0 gives 4, which is clamped to 2. Text that fits on one page
            // gives a negative limit, and the second clamp pins that to 0.
            GameState.scrollPos += GameState.scrollPos < GameState.lineCount - GameState.visibleLines ? 4 : 0;
            if (GameState.scrollPos > GameState.lineCount - GameState.visibleLines)
                GameState.scrollPos = GameState.lineCount - GameState.visibleLines;
            if (GameState.scrollPos < 0)
                GameState.scrollPos = 0;
            break;

        case 3:
            cursorRow += cursorRow != ScreenBase.textCount(optionSets[0]) - 1 ? 1 : 0;
            // Row 2 is folded back to 1, so stepping right from row 1 goes to 2 and then back to
            // 1. This key only ever reaches rows 0 and 1.
            if (cursorRow == 2)
                cursorRow = 1;
            FrameTimer.redrawFrames = 1;
            break;

        case 14:
            Effects.play(9);
            GameState.menuCursor += GameState.menuCursor < GameState.menuTextIds.length - 1 ? 1 : 0;
            break;

        case 8:
            cursorCol += cursorCol != 2 ? 1 : 0;
            break;

        case 16:
            scrollOffset += columnsPerPage;
            // The grid has four rows, so a step into row 4 is undone. A step into row 3 past the
            // last glyph is clamped instead. For example, with 30 items and 8 columns, offset 22
            // becomes 30 and is clamped to 29.
            if (scrollOffset / columnsPerPage >= 4)
                scrollOffset -= columnsPerPage;
            if (scrollOffset >= itemCount)
                scrollOffset = itemCount - 1;
            break;
        }
        FrameTimer.redrawFrames = 1;
    }

    /**
     * Fire key. It opens the main-menu entry's page, starts a game from a slot, cycles an option
     * value, opens a title-menu page, or adds or deletes a grid glyph.
     */
    public final void select()
    {
        // Ignored while the caption is sliding, so selectedIndex matches the caption the player
        // sees.
        if (screenState == 0 && animFrame != 0)
            return;
        switch (screenState)
        {
        case 0:
            FrameTimer.redrawFrames++;
            // Menu positions do not follow page numbers, so this switch is the only map between
            // them. Any index not listed here does nothing.
            switch (selectedIndex)
            {
            case 0:
                setScreen(101);
                break;

            case 1:
                setScreen(16);
                break;

            case 2:
                setScreen(8);
                break;

            case 4:
                setScreen(3);
                break;

            case 5:
                setScreen(14);
                break;

            case 3:
                setScreen(20);
                break;

            case 6:
                setScreen(2);
                break;

            case 7:
                setScreen(17);
                break;
            }
            break;

        case 8:
            GameState.resetGame();
            // A slot is loaded only if it has pieces and its first entry is a real glyph.
            // Otherwise the game starts fresh after resetGame.
            if (slotLists[cursorCol].size() > 0 && ((Short) slotLists[cursorCol].elementAt(0)).shortValue() != -1)
                loadSlot(cursorCol);
            setScreen(101);
            break;

        case 3:
            // On the options page, select cycles the focused value forward, exactly as moveDown
            // does.
            moveDown();
            break;

        case 14:
            if (GameState.menuCursor == 0)
            {
                setScreen(15);
                break;
            }
            if (GameState.menuCursor == 1)
                setScreen(1);
            break;

        case 16:
            // Any cell before the last adds its index while fewer than six are chosen. The last
            // cell removes the most recent choice. When the list is full, other cells do nothing.
            if (scrollOffset < itemCount - 1 && pendingList.size() < 6)
                pendingList.addElement(new Short((short)scrollOffset));
            else
            if (scrollOffset == itemCount - 1 && pendingList.size() > 0)
                pendingList.removeElementAt(pendingList.size() - 1);
            FrameTimer.redrawFrames = 1;
            break;
        }
    }

    /**
     * Second action key. On most pages it repeats select. On the grid it starts a game with the
     * chosen pieces, and on the quit page it saves and requests exit.
     */
    public final void confirm()
    {
        switch (screenState)
        {
        case 0:
        case 3:
        case 14:
        case 8:
            select();
            break;

        case 16:
            // A game can start only when at least one piece has been chosen.
            if (pendingList.size() > 0)
            {
                GameState.resetGame();
                setScreen(100);
                FrameTimer.redrawFrames = 1;
            }
            break;

        case 17:
            // Passing -1 rewrites the header record (settings, scores, slot lists) and leaves
            // every slot's game record as stored.
            saveGame(-1);
            FrameTimer.quitRequested = true;
            break;
        }
    }

    /**
     * Returns picker pages to the title menu and every other listed page to the main menu. Other
     * page values ignore the key.
     */
    public final void back()
    {
        switch (screenState)
        {
        case 2:
        case 3:
        case 8:
        case 14:
        case 16:
        case 17:
        case 20:
            setScreen(0);
            break;

        case 1:
        case 15:
            setScreen(14);
            break;
        }
    }

    /**
     * Each call does one step of work. A pending garbage collection or asset load takes the whole
     * call and draws at most a loading screen. Otherwise the call dispatches to the painter for
     * screenState and then marks the screen as drawn.
     */
    public final void paint(Graphics g)
    {
        // The main menu and intro skip the loading screen, because their own images may be what is
        // still being loaded.
        if (gcTicks >= 0)
        {
            if (screenState != 18 && screenState != 0)
                drawLoadingScreen(g);
            collectGarbage();
            return;
        }
        if (loadTicks >= 0)
        {
            if (screenState != 18 && screenState != 0)
                drawLoadingScreen(g);
            loadAssets();
            return;
        }
        RenderContext ctx = GameState.renderContext = ScreenRenderer.createContext(g);
        // When the timer reports that the display was disturbed, a full redraw is forced.
        if (FrameTimer.invalidated)
        {
            needsRedraw = true;
            GameState.refreshMode = 1;
        }
        switch (screenState)
        {
        case 0:
            paintMain(g);
            break;

        case 16:
            paintGrid(g, ctx);
            break;

        case 1:
        case 15:
            paintPicker(g, ctx);
            break;

        case 8:
            paintSlots(g, ctx);
            break;

        case 3:
            // Playback is stopped on every repaint while prefSfxVolume is 0.
            if (prefSfxVolume == 0)
                Effects.stop();
            paintOptions(g, ctx);
            break;

        case 14:
            paintTitle(g, ctx);
            break;

        case 2:
            paintDetail(g, ctx);
            break;

        case 101:
            // Switches GameState into its state 0 and repaints at once through instance onto the
            // midlet's screen graphics, so no blank frame appears between the menu and the game.
            FrameTimer.redrawFrames += 2;
            GameState.setState(0);
            instance.paint(GameMidlet.screenGraphics);
            break;

        case 17:
            paintHelp(g, ctx);
            break;

        case 20:
            paintScores(g, ctx);
            break;

        case 18:
            paintIntro(g);
            break;

        case 100:
            FrameTimer.redrawFrames += 2;
            GameState.setState(23);
            instance.paint(GameMidlet.screenGraphics);
            break;
        }
        // paintGrid reads this flag to skip frames, so a completed paint clears it.
        needsRedraw = false;
    }

    /**
     * Plays a short timed intro over about six paints. The overlay is shown, paint 1 is held for
     * two seconds, the background is preloaded at count 5, and at count 6 the sound plays and the
     * main menu opens.
     */
    private static void paintIntro(Graphics g)
    {
        paintBackground(g);
        if (overlayImage != null && introFrame >= 0)
            g.drawImage(overlayImage, 0, 0, 20);
        // A counter at 20000 jumps to 21, which is already past every step this method checks for.
        if (introFrame == 20000)
            introFrame = 21;
        else
        if (introFrame == 1)
            FrameTimer.delay(2000L);
        introFrame++;
        // Loads the menu background in advance, so the main menu has it ready when loadAssets
        // checks for it.
        if (introFrame == 5 && bgImage == null)
            bgImage = ScreenBase.loadImage(ScreenBase.imageIds[15]);
        if (introFrame == 3)
            return;
        if (introFrame == 6)
        {
            Effects.play(0);
            setScreen(0);
            // Releasing the overlay lets the memory be reclaimed by the garbage-collection paint
            // that setScreen has just scheduled.
            overlayImage = null;
        }
    }

    /**
     * Draws the menu background and the current caption at y 216. During a slide it draws the
     * outgoing and incoming captions one screen width apart and advances animFrame once per paint.
     */
    private static void paintMain(Graphics g)
    {
        paintBackground(g);
        g.drawImage(bgImage, 0, 0, 0);
        if (animFrame != 0)
        {
            // direction in which the menu caption slides
            int direction = 0;
            // direction is +1 when moving up and -1 when moving down. The first tests catch the
            // wrap steps 1 to last and last to 1, where prevIndex - selectedIndex would be too
            // large. Otherwise the difference is already plus or minus 1.
            if (prevIndex == 0 && selectedIndex != 1 || prevIndex == 1 && (selectedIndex != 2 && selectedIndex != 0))
                direction = 1;
            else
            if (prevIndex == ScreenBase.textCount(172) - 1 && selectedIndex != ScreenBase.textCount(172) - 2)
                direction = -1;
            else
                direction = prevIndex - selectedIndex;

            // Over animLength (6) frames the old caption moves one screen width, with the new one
            // trailing by a width. With width 240, direction 1 and frame 3, they sit at
            // centerX+120 and centerX-120.
            drawText(ScreenBase.textId(172, prevIndex), centerX + direction * (animFrame * screenWidth) / animLength, 216, 33, g, 16777215);

            drawText(ScreenBase.textId(172, selectedIndex), centerX + direction * (animFrame * screenWidth) / animLength - direction * screenWidth, 216, 33, g, 16777215);
            // Repaints the background over 34-pixel strips at both edges (y 110 to 220), so the
            // sliding captions appear to pass behind the frame.
            g.setClip(0, 110, 34, 110);
            g.drawImage(bgImage, 0, 0, 0);
            g.setClip(screenWidth - 34, 110, 34, 110);
            g.drawImage(bgImage, 0, 0, 0);
            animFrame++;
            if (animFrame == animLength)
                animFrame = 0;
        } else
        {
            drawText(ScreenBase.textId(172, selectedIndex), centerX, 216, 33, g, 16777215);
        }
    }

    /**
     * Lists the three save slots' piece lists as rows of glyphs, with the focused slot in red. The
     * accept command is offered only when that slot holds pieces.
     */
    private static void paintSlots(Graphics g, RenderContext ctx)
    {
        int rowGap = lineHeight + 2;
        GameState.beginFrame(g, ctx);
        paintBackground(g);
        GameState.drawTitle(262, g);
        // The rows are centred vertically around y 110. With lineHeight 14 the gap is 16, so the
        // rows sit at 86, 102 and 118.
        for (int i = 0; i < 3; i++)
            drawCenteredList(slotLists[i], 50, centerX, (110 + rowGap * i) - (rowGap * 3) / 2, 17, g, i == cursorCol ? 0xff2222 : 0x90b0d0);

        // -1 leaves the left command empty, so an empty slot shows only the back command.
        if (slotLists[cursorCol].size() == 0)
            GameState.drawCommandBar(-1, ScreenBase.textId(173, 0), g);
        else
            GameState.drawCommandBar(ScreenBase.textId(173, 9), ScreenBase.textId(173, 0), g);
        GameState.endFrame(g, ctx);
    }

    /**
     * Shows the wrapped picker text inside the box given by layout points 0 and 1 of layout 33,
     * measured from centerX and y 110.
     */
    private static void paintPicker(Graphics g, RenderContext ctx)
    {
        int left = centerX + layoutPoint(33, 0)[0];
        int top = 110 + layoutPoint(33, 0)[1];
        int right = centerX + layoutPoint(33, 1)[0];
        int bottom = 110 + layoutPoint(33, 1)[1];
        // The text is wrapped only once after each setScreen, which clears the cache. lineCount
        // and visibleLines are then read by moveRight for its scroll limits.
        if (GameState.wrappedLines == null)
        {
            GameState.wrappedLines = ScreenBase.wrapText(GameState.pickerTextId, right - left, 0);
            GameState.lineCount = GameState.wrappedLines.size();
            GameState.visibleLines = (bottom - top) / fontHeight(0);
        }
        GameState.drawTextPanel(1, g, ctx);
        GameState.drawTitle(ScreenBase.textId(206, GameState.menuCursor), g);
        GameState.endFrame(g, ctx);
    }

    /**
     * Shows a label with the version string two lines above a centred block of text group 174, in
     * the detail colours.
     */
    private static void paintDetail(Graphics g, RenderContext ctx)
    {
        GameState.beginFrame(g, ctx);
        GameState.drawTitle(ScreenBase.textId(172, selectedIndex), g);
        GameState.drawCommandBar(-1, ScreenBase.textId(173, 0), g);
        // Centres the block vertically within 220 pixels. For example, 10 lines at font height 12
        // give (220-120)/2 = 50.
        int baseY = (220 - ScreenBase.fontHeight(0) * ScreenBase.textCount(174)) / 2;
        int versionWidth = stringWidth(GameMidlet.versionString, 0);

        drawTextStyled(261, centerX - (versionWidth - 3) / 2, baseY - (ScreenBase
                .fontHeight(0) << 1), 17, 0, g, 14614272);

        int labelWidth = ScreenBase.textWidth(0, 261);
        versionWidth = stringWidth(GameMidlet.versionString, 0);
        drawString(GameMidlet.versionString, centerX + (labelWidth - versionWidth) / 2 + 3,
                baseY - (ScreenBase.fontHeight(0) << 1), 20, 0, g, 14614272);

        baseY += ScreenBase.fontHeight(0);
        for (int i = 0; i < ScreenBase.textCount(174); i++)
            drawTextStyled(ScreenBase.textId(174, i), centerX, i * (ScreenBase.fontHeight(0) + 1) + baseY, 17, 0,
                    g, 0x90b0d0);

        GameState.endFrame(g, ctx);
    }

    /**
     * Draws each option label with its current value below it. Layout 65 uses even points for
     * labels and odd points for values, and the focused row is drawn in red with icon 63.
     */
    private static void paintOptions(Graphics g, RenderContext ctx)
    {
        GameState.beginFrame(g, ctx);
        GameState.drawTitle(ScreenBase.textId(172, selectedIndex), g);
        drawSoftKeys(ScreenBase.textId(173, 5), ScreenBase.textId(173, 0), g);
        int y = 0;
        for (int i = 0; i < ScreenBase.textCount(optionSets[0]); i++)
        {
            // Entry 2 of the option group is never drawn, which matches the cursor moves that skip
            // row 2.
            if (i == 2)
                continue;
            y = 110 + layoutPoint(65, i * 2)[1];
            if (i != cursorRow)
                drawText(ScreenBase.textId(optionSets[0], i), centerX, y, 3, g, 0x90b0d0);
            else
                drawText(ScreenBase.textId(optionSets[0], i), centerX, y, 3, g, 0xff2222);
            paintBackground(g);
            int icon = i == cursorRow ? 63 : 64;
            y = 110 + layoutPoint(65, i * 2 + 1)[1];
            ScreenBase.drawSprite(g, icon, centerX, y);
            if (i == 0)
                drawText(ScreenBase.textId(optionSets[1], prefSfxVolume), centerX, y, 3, g, 0x90b0d0);
            else
            if (i == 1)
                drawText(ScreenBase.textId(optionSets[1], prefMusicVolume), centerX, y, 3, g, 0x90b0d0);
            else
                drawText(ScreenBase.textId(optionSets[2], prefGameSpd), centerX, y, 3, g, 0x90b0d0);
        }

        GameState.endFrame(g, ctx);
    }

    /**
     * The title menu uses the caption of the main-menu entry that opened it as its heading.
     */
    private static void paintTitle(Graphics g, RenderContext ctx)
    {
        GameState.titleTextId = ScreenBase.textId(172, selectedIndex);
        GameState.paintMenu(g, ctx);
    }

    /**
     * Draws the glyph picker: a box holding the chosen pieces above a four-row grid of every glyph
     * in font 50. While neither a redraw nor the four-tick pulse is due, it draws nothing and the
     * last frame stays on screen.
     */
    private static void paintGrid(Graphics g, RenderContext ctx)
    {
        if (tickCounter(4) == 0)
            needsRedraw = true;
        if (!needsRedraw)
            return;
        GameState.beginFrame(g, ctx);
        GameState.drawTitle(47, g);
        itemCount = ScreenBase.glyphCount(50);
        // This gives enough columns for four rows to hold every glyph. For example, 30 glyphs give
        // 8 columns, and 4 rows of 8 is 32 cells.
        columnsPerPage = itemCount / 4 + 1;
        // Centres the grid of 14-pixel cells. The +7 moves to the first cell's centre, because the
        // glyphs are drawn with a horizontal-centre anchor.
        int left = (screenWidth - columnsPerPage * 7 * 2) / 2 + 7;
        int boxY = 47;
        int height = fontHeight(0) * 8;
        int boxX = left;
        int boxWidth = screenWidth - boxX * 2;
        // Rows are spaced a quarter of eight font heights apart, which is two font heights.
        int spacing = height / 4;

        paintBackground(g);
        drawPanel(boxX, boxY, boxWidth, 16, 0, 0xffffff, g);
        Vector placeholder = new Vector();
        placeholder.addElement(new Short((short)11));
        placeholder.addElement(new Short((short)11));
        placeholder.addElement(new Short((short)11));
        // With no pieces chosen, the placeholder is shown for about half of each 1024-millisecond
        // cycle, so it blinks.
        if (pendingList.size() == 0)
        {
            // blinking placeholder while nothing has been entered
            if ((System.currentTimeMillis() & 1023L) < 511L)
                drawCenteredList(placeholder, 51, centerX, 53, 17, g, 0x90b0d0);
        }
        else
        {
            drawCenteredList(pendingList, 50, centerX, 51, 17, g, 0x90b0d0);
        }
        // The same row and column split that the cursor moves use, so the red cell follows
        // scrollOffset.
        int selCol = scrollOffset % columnsPerPage;
        int selRow = scrollOffset / columnsPerPage;
        g.setColor(0);
        for (int row = 0; row < 4; row++)
        {
            for (int i = 0; i < columnsPerPage && row * columnsPerPage + i < itemCount; i++)
            {
                int x = left + i * 14;
                int y = 75 + row * spacing;
                int color = 0x90b0d0;
                if (i == selCol && row == selRow)
                    color = 0xff2222;
                drawGlyph(50, row * columnsPerPage + i, 1, x, y, 17, 0, g, color);
            }
        }
        if (pendingList.size() == 0)
            GameState.drawCommandBar(-1, ScreenBase.textId(173, 0), g);
        else
            GameState.drawCommandBar(ScreenBase.textId(173, 17), ScreenBase.textId(173, 0), g);
        GameState.endFrame(g, ctx);
    }

    /**
     * Draws a list of glyph indices as one line, one pixel apart. An empty list draws text 269
     * instead.
     */
    public static void drawCenteredList(Vector list, int fontId, int x, int y, int anchor, Graphics g,
            int color)
    {
        if (list.size() == 0)
        {
            drawText(269, x, y, anchor, g, color);
            return;
        }
        int totalWidth = 0;
        // Measures the whole line first, so the start x can be shifted to honour centre or right
        // anchoring.
        for (int i = 0; i < list.size(); i++)
            totalWidth += ScreenBase.glyphWidth(0, fontId, ((Short)list.elementAt(i)).shortValue(), 1) + 1;
        // Bit 1 (Graphics.HCENTER) shifts the start left by half the width, and bit 8
        // (Graphics.RIGHT) shifts it by the whole width. The bit is then cleared, so each glyph is
        // placed from its left edge. For example, widths 5, 6 and 7 give a total of 21 and a shift
        // of 10.
        if ((anchor & 1) == 1)
        {
            x -= totalWidth / 2;
            anchor ^= 1;
        } else
        if ((anchor & 8) == 8)
        {
            x -= totalWidth;
            anchor ^= 8;
        }
        int x1 = x;
        for (int i = 0; i < list.size(); i++)
        {
            drawGlyph(fontId, ((Short)list.elementAt(i)).shortValue(), 1, x1, y, anchor, 0, g, color);
            x1 += ScreenBase.glyphWidth(0, fontId, ((Short)list.elementAt(i)).shortValue(), 1) + 1;
        }
    }

    /**
     * Draws the nine score rows inside a frame shifted by (15, 53): a row label, the name glyphs
     * from x 10, and the digits right-aligned.
     */
    private static void paintScores(Graphics g, RenderContext ctx)
    {
        GameState.beginFrame(g, ctx);
        GameState.drawTitle(ScreenBase.textId(172, 3), g);
        GameState.drawCommandBar(-1, ScreenBase.textId(173, 0), g);
        g.translate(15, 53);
        int y = 0;
        for (int row = 0; row < 9; row++)
        {
            drawTextStyled(ScreenBase.textId(178, row), 0, y, 20, 0, g, 0xdeff00);
            int x = 0;
            for (int col = 0; col < 10; col++)
            {
                // A row whose first name entry is negative (empty, or -2 for no pieces) shows no
                // glyphs. Later -1 entries are skipped.
                if (col < 6 && scoreNames[row][0] >= 0 && scoreNames[row][col] >= 0)
                {
                    drawGlyph(50, scoreNames[row][col], 1, 10 + x, y, 20, 0,
                            g, 0x90b0d0);
                    x += ScreenBase.glyphWidth(0, 50, scoreNames[row][col], 1) + 1;
                }
                // Digit col is drawn 7 pixels further left for each col, with a right anchor, so
                // the least significant digit sits at the right edge of the screen (less the
                // translated margin) and -1 leading places stay blank.
                if (col < 10 && scoreDigits[row][col] >= 0)
                    drawGlyph(51, scoreDigits[row][col], 1, screenWidth - g.getTranslateX() * 2
                            - col * 7, y, 24, 0, g, 0x7b513);
            }
            y += lineHeight + 2;
        }

        // Undoes the translation, so endFrame and later painters draw in screen coordinates again.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        GameState.endFrame(g, ctx);
    }

    private static void paintHelp(Graphics g, RenderContext ctx)
    {
        GameState.beginFrame(g, ctx);
        GameState.drawTitle(ScreenBase.textId(172, 7), g);
        drawText(260, centerX, 110, 3, g, 0x90b0d0);
        drawSoftKeys(ScreenBase.textId(173, 6), ScreenBase.textId(173, 7), g);
        GameState.endFrame(g, ctx);
    }

    /**
     * Puts a score and its pieces into the nine-row table in descending order. The old row 8 is
     * lost. A score that beats no row is dropped.
     */
    public static void insertScore(Vector pieceList, int score)
    {
        int insertRow = -1;
        // The first row with a strictly smaller value gets the new score, so an equal score goes
        // below the older one. Empty rows count as 0, so a score of 0 is never inserted.
        for (int i = 0; i < 9; i++)
        {
            if (digitsValue(scoreDigits[i]) < score)
            {
                insertRow = i;
                break;
            }
        }

        // insertRow is always between 0 and 8 when found, so this returns only when no row was
        // beaten.
        if (insertRow >= 9 || insertRow < 0)
            return;
        // Copies rows from the bottom up, so each row is moved before it is overwritten. Inserting
        // at row 1 moves rows 7 down to 1 into rows 8 down to 2.
        for (int i = 7; i >= insertRow; i--)
        {
            System.arraycopy(scoreDigits[i], 0, scoreDigits[i + 1], 0, 10);
            System.arraycopy(scoreNames[i], 0, scoreNames[i + 1], 0, 6);
        }
        if (pieceList.size() == 0)
        {
            // -2 marks a stored score with no pieces. paintScores draws pieces only when the
            // first item is non-negative, so such a row shows only its score.
            scoreNames[insertRow][0] = -2;
        } else
        {
            for (int i = 0; i < 6; i++)
                if (pieceList.size() > i)
                    scoreNames[insertRow][i] = ((Short)pieceList.elementAt(i)).shortValue();
                else
                    scoreNames[insertRow][i] = -1;
        }
        // A fresh array replaces the row, because the shift above copied this row's values into
        // the row below.
        scoreDigits[insertRow] = digitsOf(score);
    }

    // least significant digit first; leading zeros become -1
    private static short[] digitsOf(int n)
    {
        // Stores every base-10 digit of n, least significant first. For example, 407 gives 7, 0, 4
        // followed by seven zeros.
        short[] result = new short[10];
        for (int i = 0; i < 10; i++)
        {
            result[i] = (short)(n % 10);
            n /= 10;
        }

        // Replaces zeros from the top down until it meets a non-zero digit or reaches position 0,
        // so 407 ends as 7, 0, 4, -1 and so on. Position 0 is kept, so zero still shows one digit.
        int i = 9;
        do
        {
            if (i <= 0 || result[i] != 0)
                break;
            result[i] = -1;
            i--;
        } while (true);
        return result;
    }

    /**
     * Rebuilds the value from digitsOf's format, stopping at the first -1. For example, 7, 0, 4,
     * -1 gives 7 + 0 + 400 = 407.
     */
    private static int digitsValue(short[] digits)
    {
        int result = 0;
        int multiplier = 1;
        int i = 0;
        do
        {
            if (i >= digits.length || digits[i] < 0)
                break;
            result += multiplier * digits[i];
            multiplier *= 10;
            i++;
        } while (true);
        return result;
    }

    /**
     * Rewrites the header store and all three slot stores. With targetSlot 0 to 2, that slot takes
     * pendingList and the current game state, and the other slots keep their stored records. With
     * -1, every slot record is kept.
     */
    public static void saveGame(int targetSlot)
    {
        FrameTimer.redrawFrames = 2;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // The slot's piece list becomes a copy of pendingList. The elements are shared, but the
        // lists are separate.
        if (targetSlot >= 0)
        {
            slotLists[targetSlot] = new Vector();
            for (int i = 0; i < pendingList.size(); i++)
                slotLists[targetSlot].addElement(pendingList.elementAt(i));
        }
        // Packs every slot list into a fixed table of 3 rows of 6, padded with -1, so the header
        // always has the same length.
        short slotCopies[][] = new short[3][6];
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 6; j++)
                if (j < slotLists[i].size())
                    slotCopies[i][j] = ((Short)slotLists[i].elementAt(j)).shortValue();
                else
                    slotCopies[i][j] = -1;

        }

        if (targetSlot >= 0)
        {
            for (int i = 0; i < pendingList.size(); i++)
                slotCopies[targetSlot][i] = ((Short)pendingList.elementAt(i)).shortValue();
            slotUsed[targetSlot] = 1;
        }
        try
        {
            // record format marker
            dos.writeInt(234);
            // The header layout, in order: marker, three preferences, the 9-by-6 name table, the
            // 9-by-10 digit table, the 3-by-6 slot table and three slot flags. loadGame reads it
            // back in exactly this order.
            dos.writeInt(prefSfxVolume);
            dos.writeInt(prefMusicVolume);
            dos.writeInt(prefGameSpd);
            writeShortTable(scoreNames, dos);
            writeShortTable(scoreDigits, dos);
            writeShortTable(slotCopies, dos);
            writeInts(slotUsed, dos);
            // Keeps the header bytes, then empties the same stream so it can be reused for the
            // slot's game record.
            byte headerBytes[] = new byte[bos.size()];
            System.arraycopy(bos.toByteArray(), 0, headerBytes, 0, bos.size());
            bos.reset();
            // The game record layout must match loadSlot's reads field for field. The table and
            // array lengths come from the current GameState arrays, and nothing about them is
            // stored.
            dos.writeInt(234);
            dos.writeInt(GameState.currentLevel);
            dos.writeInt(GameState.currentScore);
            writeShorts(GameState.pieceTypes, dos);
            writeShortTable(GameState.board, dos);
            dos.writeInt(GameState.combo);
            dos.writeInt(GameState.moves);
            writeShortTable(GameState.markers, dos);
            writeIntTable(GameState.cellTimers, dos);
            writeIntTable(GameState.cellStates, dos);
            dos.writeLong(GameState.startTime);
            dos.writeLong(GameState.pauseTime);
            dos.writeLong(GameState.playTime);
            writeInts(GameState.statistics, dos);
            dos.writeInt(GameState.bonus);
            writeShorts(GameState.pieceHistory, dos);
            int savedLen = bos.size();
            // Buffers for the three slot records. A slot whose store cannot be read keeps a
            // zero-filled buffer, which starts with 0 rather than 234, so loadSlot ignores it.
            byte slotRecords[][] = new byte[3][savedLen];
            if (targetSlot >= 0)
                System.arraycopy(bos.toByteArray(), 0, slotRecords[targetSlot], 0, savedLen);
            try
            {
                // Each store is deleted before it is re-created below, so the single record added
                // afterwards is record 1, which the load methods read.
                RecordStore.deleteRecordStore("SM");
            }
            catch (Exception e) { }
            // Reads each existing slot record into memory before deleting its store, so it can be
            // written back unchanged.
            for (int i = 0; i < slotLists.length; i++)
            {
                try
                {
                    recordStore = RecordStore.openRecordStore("SM" + i, false);
                    slotRecords[i] = recordStore.getRecord(1);
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore("SM" + i);
                }
                catch (Exception e) { }
            }

            // Writes the header as the only record of a fresh "SM" store.
            recordStore = RecordStore.openRecordStore("SM", true);
            recordStore.addRecord(headerBytes, 0, headerBytes.length);
            recordStore.closeRecordStore();
            for (int i = 0; i < slotLists.length; i++)
            {
                recordStore = RecordStore.openRecordStore("SM" + i, true);
                // Non-target slots are written back whole, as they were read.
                if (i != targetSlot)
                    recordStore.addRecord(slotRecords[i], 0, slotRecords[i].length);
                else
                    recordStore.addRecord(bos.toByteArray(), 0, bos.size());
                recordStore.closeRecordStore();
            }

            bos.close();
        }
        catch (Exception e)
        {
            try { recordStore.closeRecordStore(); } catch (Exception ignored) { }
            return;
        }
    }

    /**
     * Reads settings, the score table and the slot piece lists from the header record. A missing
     * store or a wrong marker leaves the defaults, and every slot then loads as empty.
     */
    private static void loadGame()
    {
        // Only position 0 of each row is set to -1. That is enough, because the loop below treats
        // a row as empty whenever its first entry is negative.
        short slotCopies[][] = new short[3][6];
        for (int i = 0; i < 3; i++)
            slotCopies[i][0] = -1;

        try
        {
            recordStore = RecordStore.openRecordStore("SM", false);
            byte headerBytes[] = recordStore.getRecord(1);
            ByteArrayInputStream bis = new ByteArrayInputStream(headerBytes);
            DataInputStream dis = new DataInputStream(bis);
            // A header without the 234 marker is ignored: the tables keep their current values
            // and every slot starts empty.
            if (dis.readInt() == 234)
            {
                prefSfxVolume = dis.readInt();
                prefMusicVolume = dis.readInt();
                prefGameSpd = dis.readInt();
                scoreNames = readShortTable(9, 6, dis);
                scoreDigits = readShortTable(9, 10, dis);
                slotCopies = readShortTable(3, 6, dis);
                slotUsed = readInts(3, dis);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
            try { recordStore.closeRecordStore(); } catch (Exception ignored) { }
        }
        // Rebuilds each slot list from its table row, keeping the non-negative entries and
        // skipping any row whose first entry is negative.
        for (int i = 0; i < 3; i++)
        {
            slotLists[i] = new Vector();
            for (int j = 0; j < 6; j++)
                if (slotCopies[i][j] >= 0 && slotCopies[i][0] >= 0)
                    slotLists[i].addElement(new Short(slotCopies[i][j]));

        }
    }

    /**
     * Restores one slot's game state into GameState and mirrors the slot's pieces into
     * pendingList. Reading stops at once if the marker is wrong or any step throws.
     */
    private static void loadSlot(int slot)
    {
        try
        {
            recordStore = RecordStore.openRecordStore("SM" + slot, false);
            byte recordBytes[] = recordStore.getRecord(1);
            ByteArrayInputStream bis = new ByteArrayInputStream(recordBytes);
            DataInputStream dis = new DataInputStream(bis);
            // A zero-filled or foreign record fails this check, and GameState keeps whatever
            // resetGame set.
            if (dis.readInt() != 234)
            {
                recordStore.closeRecordStore();
                return;
            }
            GameState.currentLevel = dis.readInt();
            GameState.currentScore = dis.readInt();
            // Clears the board and marks cells with value 53 at the positions in the markers
            // table, using the table as it stands before the saved one is read.
            GameState.clearBoard();
            for (int i = 0; i < GameState.markers.length; i++)
                if (GameState.markers[i][0] >= 0)
                    GameState.setCell(GameState.markers[i][0], GameState.markers[i][1], (byte)53);

            // Each read takes its length from the array already in GameState, so those arrays must
            // have the sizes they had when the record was written.
            GameState.pieceTypes = readShorts(GameState.pieceTypes.length, dis);
            GameState.board = readShortTable(GameState.board.length, GameState.board[0].length, dis);
            GameState.combo = dis.readInt();
            GameState.moves = dis.readInt();

            GameState.markers = readShortTable(GameState.markers.length, GameState.markers[0].length, dis);

            GameState.cellTimers = readIntTable(GameState.cellTimers.length, GameState.cellTimers[0].length, dis);
            GameState.cellStates = readIntTable(GameState.cellStates.length, GameState.cellStates[0].length, dis);

            // Runs after the board and cell tables are loaded and before the timing fields are
            // read.
            GameState.refreshBoard(true);
            GameState.startTime = dis.readLong();
            GameState.pauseTime = dis.readLong();
            GameState.playTime = dis.readLong();
            GameState.statistics = readInts(GameState.statistics.length, dis);
            GameState.bonus = dis.readInt();
            GameState.pieceHistory = readShorts(GameState.pieceHistory.length, dis);
            recordStore.closeRecordStore();
            bis.close();
            // pendingList now holds this slot's pieces, so a later save into any slot stores them
            // again.
            pendingList.removeAllElements();
            for (int i = 0; i < slotLists[slot].size(); i++)
                pendingList.addElement(slotLists[slot].elementAt(i));

        }
        catch (Exception e)
        {
            try { recordStore.closeRecordStore(); } catch (Exception ignored) { }
            return;
        }
    }

    /**
     * Writes each value as a two-byte short. A write failure ends this array early and is
     * swallowed, and the caller carries on with the next field.
     */
    private static void writeShorts(short values[], DataOutputStream output)
    {
        try
        {
            for (int i = 0; i < values.length; i++)
                output.writeShort(values[i]);

        }
        catch (Exception e) { }
    }

    /**
     * Writes each value as a four-byte int, swallowing a failure the same way writeShorts does.
     */
    private static void writeInts(int values[], DataOutputStream output)
    {
        try
        {
            for (int i = 0; i < values.length; i++)
                output.writeInt(values[i]);

        }
        catch (Exception e) { }
    }

    /**
     * Writes the rows in order with no row count or length, so the reader must know both sizes.
     */
    private static void writeShortTable(short table[][], DataOutputStream output)
    {
        for (int i = 0; i < table.length; i++)
            writeShorts(table[i], output);

    }

    /**
     * Writes an int table row by row, the same way writeShortTable does, with no sizes stored.
     */
    private static void writeIntTable(int table[][], DataOutputStream output)
    {
        for (int i = 0; i < table.length; i++)
            writeInts(table[i], output);

    }

    /**
     * Reads exactly size ints. If the stream ends or fails partway, the array is returned with the
     * values read so far and zeros after them, not null.
     */
    private static int[] readInts(int size, DataInputStream input)
    {
        int result[] = null;
        try
        {
            result = new int[size];
            for (int i = 0; i < result.length; i++)
                result[i] = input.readInt();

        }
        catch (Exception e) { }
        return result;
    }

    /**
     * Reads rows ints per table, each row of columns values, in the order writeIntTable writes
     * them.
     */
    private static int[][] readIntTable(int rows, int columns, DataInputStream input)
    {
        int result[][] = new int[rows][columns];
        for (int i = 0; i < result.length; i++)
            result[i] = readInts(columns, input);

        return result;
    }

    /**
     * Reads exactly size shorts. On failure it returns the partly filled array, with zeros for the
     * values it did not read.
     */
    private static short[] readShorts(int size, DataInputStream input)
    {
        short result[] = null;
        try
        {
            result = new short[size];
            for (int i = 0; i < result.length; i++)
                result[i] = input.readShort();

        } catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Reads rows of columns shorts each. The counts come from the caller, because the record holds
     * no sizes.
     */
    private static short[][] readShortTable(int rows, int columns, DataInputStream input)
    {
        short result[][] = new short[rows][columns];
        for (int i = 0; i < result.length; i++)
            result[i] = readShorts(columns, input);

        return result;
    }
}
