/*
 * Runs the play session of a tile-tunnelling game on a 16 by 370 byte map. It loads the surface
 * block, generates the rows below with dirt, ores and objects, moves the player with 4-bit
 * fixed-point physics, and draws the map through an 11 by 14 ring buffer of tiles. paint is the
 * per-frame entry: after each setScreen it spends one frame only drawing, then calls preloadImages
 * until the screen's images exist, then dispatches on screenState, and play screens run updateGame
 * before drawing. Key callbacks only set moveDir or act on the current screen, and every screen
 * change goes through setScreen, which resets list state and raises the redraw counters. All state
 * is static and shared; the upgradeState rows {current, maximum, level} feed the shop,
 * consumables, physics and HUD alike, and the numeric tables carry their own dimensions at their
 * end.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends GameScreen3 for its sprite, text and layout helpers; the instance methods are the key
 * callbacks and paint, and everything they touch is static state shared across calls.
 */
public final class GameEngine extends GameScreen3 {
    /**
     * Toggled by the 1 key (code 49) in onKey, only while a snap move runs or it is already
     * on; turning it on clears showQuestSpots, and it gates the 3-key action.
     */
    public static boolean cheatEnabled = false;
    /**
     * Toggled by the 3 key together with a money grant; paint only reads it, to print the map
     * cells of the objects linked to the first three npcStates as text over the play view.
     */
    public static boolean showQuestSpots = false;
    /**
     * While true, paint draws the engine and calls preloadImages instead of running the screen;
     * preloadImages clears it once the screen's images are present, and setScreen and reset raise
     * it again.
     */
    public static boolean loadPending = true;
    /**
     * Checked first in paint: the first frame after setScreen only draws and collects garbage, so
     * image loading starts on the following frame.
     */
    public static boolean initNeeded = true;
    /**
     * Current screen: 0 is play, 2 is play with a message panel, 9-12 are the menus, 22 hands
     * control back to GameScreen; only setScreen assigns it.
     */
    public static int screenState = 0;
    /**
     * Text id drawn by drawTextPanel; modes 1 and 2 take it from the head of menuQueue, screen 25
     * sets it directly in setScreen.
     */
    public static int headerId = 0;
    /**
     * FIFO of int[2] messages {kind, textId} added by queueMessage; leaving screen 2 removes
     * element 0, so each message is shown once and the queue must not be empty while screen 2 is
     * shown.
     */
    public static final Vector menuQueue = new Vector(5);
    /**
     * Frame counters lowered by one at the end of every paint; menu and shop screens redraw only
     * while dirtyFlag is positive, and setScreen sets both to 2 so a new screen is drawn on two
     * frames.
     */
    public static int dirtyFlag = 1;
    public static int redrawPending = 1;
    /**
     * Map size in tiles; every index into levelData is row * mapCols + col.
     */
    private static int mapCols = 16;
    private static int mapRows = 370;
    /**
     * Ring-buffer offsets: tileShift is the buffer column (0-10) or row (0-13) that currently
     * holds the first visible tile, and offsetX/offsetY are the same values in pixels.
     */
    public static int tileShiftX;
    public static int tileShiftY;
    public static int offsetX;
    public static int offsetY;
    /**
     * Map size in pixels with 24-pixel tiles: 16 * 24 = 384 wide and 370 * 24 = 8880 high.
     */
    public static int mapPixelWidth = mapCols * 24;
    public static int mapPixelHeight = mapRows * 24;
    /**
     * Upper limits of the 4-bit fixed-point positions: 384 << 4 = 6144 and 8880 << 4 = 142080.
     */
    public static final int maxFixedX = mapPixelWidth << 4;
    public static final int maxFixedY = mapPixelHeight << 4;
    /**
     * 16 * 371 = 5936 bytes, one row more than the map, so the last generated row and neighbour
     * reads just past row 369 stay inside the array.
     */
    private static int levelBufferSize = mapCols * (mapRows + 1);
    private static byte[] levelData = new byte[levelBufferSize];
    /**
     * Per tile code, the pixel position of that tile's piece inside tileSheet; drawing code draws
     * the whole sheet shifted by these values under a 24 by 24 clip so only the piece shows.
     */
    private static short[] tileOffsetX;
    private static short[] tileOffsetY;
    private static Image tileSheet;
    private static Image backdropImage;
    /**
     * World index the cached tileSheet and backdropImage were loaded for; startLevel drops an
     * image whose tag differs from worldIndex so preloadImages loads the right one.
     */
    private static int tileSheetWorld = -1;
    private static int backdropWorld = -1;
    /**
     * Size of the stored surface block read by loadLevelData; rows from levelHeight down are
     * generated, and levelHeight is also the zero point of the depth readout and the quest trigger
     * rows.
     */
    public static int levelWidth = mapCols;
    public static int levelHeight = 20;
    /**
     * Byte index where generated rows begin, levelWidth * levelHeight after loading; the initial
     * value counts one extra row and is replaced when the level file is read.
     */
    private static int tileRowsOffset = levelWidth * (levelHeight + 1);
    public static int cellCols = mapCols;
    /**
     * cellRows is the height of the bottom area of world 2; cellRowsOffset = 16 * 6 = 96 bytes,
     * six rows, which generateLevel uses to place the last rows.
     */
    public static int cellRows = 5;
    /**
     * In world 2 generateLevel rewrites rows from here down, and spawnExplosion only costs the
     * second sprite hit points for particles below this row.
     */
    public static int bossRow = 341;
    private static int cellRowsOffset = cellCols * (cellRows + 1);
    /**
     * Top-left of the camera in map pixels; lastScroll keeps the previous frame's value so drawMap
     * can tell how many tiles the view moved.
     */
    public static int scrollX;
    public static int scrollY;
    public static int lastScrollX;
    public static int lastScrollY;
    /**
     * tileStart is the first visible tile; tileDelta is previous start minus current start, so it
     * is negative when the camera moved right or down.
     */
    public static int tileStartX;
    public static int tileStartY;
    public static int tileDeltaX;
    public static int tileDeltaY;
    /**
     * Off-screen image: during play it holds the 11 by 14 tile ring that drawMap blits in four
     * pieces, on menu screens it is drawn once as the full background.
     */
    public static Image bgImage;
    public static Graphics bufferGraphics;
    public static DirectGraphics bufferDirectGraphics;
    public static DirectGraphics directGraphics;
    /**
     * Clip area handed to every sprite drawn over the play view.
     */
    private static final int[] clipRect = {0, 20, 240, 281};
    /**
     * While positive, drawMap rewrites the whole ring through refreshTiles instead of only the
     * scrolled edge, and clearScreen repaints the frame only while it is non-zero.
     */
    public static int redrawCount = 1;
    public static int viewWidth = 240;
    /**
     * Player velocity in 1/16 pixel per frame; velX 72 moves the player 4.5 pixels each frame.
     */
    public static int velX = 0;
    public static int velY = 0;
    /**
     * accelX is added per frame while a direction is held; friction is added to velY while the
     * fall condition in updateMovement holds, and a quarter of it is taken from velX when no key
     * is held.
     */
    public static int accelX = 6;
    public static int friction = 6;
    /**
     * Row 366, where the tile-80 trigger sends the player.
     */
    public static final int spawnY = mapRows - 4;
    /**
     * Destination of the pending pause-and-teleport; paint moves the player there when pauseFrames
     * reaches half of pauseLength.
     */
    public static int teleportCol = 0;
    public static int teleportRow = 0;
    /**
     * Player position as tile, pixel and 4-bit fixed point; updateMovement integrates the fixed
     * values and derives the others, and setPosition keeps all three in step. Start cell (6, 13)
     * is pixel (144, 312) and fixed (2304, 4992).
     */
    public static int playerCol = 6;
    public static int playerRow = 13;
    public static int playerX = playerCol * 24;
    public static int playerY = playerRow * 24;
    public static int playerFixedX = playerX << 4;
    public static int playerFixedY = playerY << 4;
    /**
     * levelData index of the player cell; tileAtRelativeAt reads neighbours relative to it, so it
     * must be refreshed whenever playerCol or playerRow change, which is why updateMovement
     * recomputes it several times.
     */
    public static int currentTileIndex = 0;
    /**
     * Pixel centre the current snap move heads for; bits 1 and 2 of moveFlags say whether the x
     * and y axes are still travelling.
     */
    public static int targetX = 0;
    public static int targetY = 0;
    /**
     * Start cell of the second sprite: column 11, row 368, pixel (264, 8832); only its x changes,
     * through npcFixedX in updateEnemy.
     */
    public static final int spawnCol = mapCols - 5;
    public static final int spawnRow = mapRows - 2;
    public static int enemyCol = spawnCol;
    public static int enemyRow = spawnRow;
    public static int npcPixelX = enemyCol * 24;
    public static int npcPixelY = enemyRow * 24;
    /**
     * Horizontal speed in fixed units that updateEnemy adds to npcFixedX each frame; 0 while
     * standing, turning or attacking.
     */
    public static int enemySpeed = 0;
    public static int npcFixedX = 0;
    public static int animTick = 0;
    /**
     * Animation list ids drawn by drawEnemy at npcPixelX/npcPixelY: animId with animTick
     * for the body, animFrameSet with animFrame for the lower layer; the last values let it
     * restart frames when an id changes.
     */
    public static int animId = 138;
    public static int animFrameSet = 141;
    public static int animFrame = 0;
    public static int lastFrameSet = 141;
    public static int lastAnimId = 138;
    /**
     * Fixed-point position before the latest integration step of updateMovement.
     */
    public static int prevFixedX = playerX << 4;
    public static int prevFixedY = playerY << 4;
    /**
     * Tile code under the player on the previous checkTriggers call, so triggers fire only on the
     * first frame on a tile.
     */
    public static int lastTile = -1;
    /**
     * Held direction from the key callbacks: 1 left, 2 right, 3 up, 4 down; updateMovement resets
     * it to 0 at the end of each frame, so a key acts only on frames it is reported.
     */
    public static int moveDir = 0;
    public static int moveFlags = 0;
    /**
     * isMoving is true during a snap move to a neighbouring cell centre; isJumping marks an up
     * thrust this frame; airborne is recomputed each frame in updateMovement.
     */
    public static boolean isMoving = false;
    public static boolean isJumping = false;
    public static boolean airborne = false;
    /**
     * Last direction 1-4, kept after release so animations, the end sequence and quick-slot
     * explosions face the same way.
     */
    public static int lastDir = 4;
    public static int score = 0;
    /**
     * Amounts taken from upgradeState[4][0] every eighth frame: 2 at rest, 3 while sliding, 4
     * while thrusting up, 6 during a snap move.
     */
    public static final int[] fuelDrainRates = {2, 3, 4, 6};
    /**
     * 240 * 40 / 100 = 96: the part of a landing speed that takeDamage mode 0 ignores; only
     * the speed above it becomes damage.
     */
    public static final int fallDamageThreshold = viewWidth * 40 / 100;
    public static int flashFrames = 0;
    public static boolean playerDead = false;
    public static boolean enemyDefeated = false;
    /**
     * Nine values per upgrade row, one per level. Rows 0 and 1 scale with viewWidth, so row 0 runs
     * from 240 * 30 / 100 = 72 to 192; rows 2 and 4 are whole units that upgradeState stores
     * shifted left by 4; row 5 is the cargo capacity.
     */
    public static final short[][] upgradeRanges = {{(short) (viewWidth * 30 / 100), (short) (viewWidth * 35 / 100),
            (short) (viewWidth * 40 / 100), (short) (viewWidth * 45 / 100), (short) (viewWidth * 51 / 100),
            (short) (viewWidth * 57 / 100), (short) (viewWidth * 62 / 100), (short) (viewWidth * 70 / 100),
            (short) (viewWidth * 80 / 100)},
            {(short) (viewWidth * 40 / 100), (short) (viewWidth * 44 / 100), (short) (viewWidth * 48 / 100),
            (short) (viewWidth * 55 / 100), (short) (viewWidth * 60 / 100), (short) (viewWidth * 70 / 100),
            (short) (viewWidth * 80 / 100), (short) (viewWidth * 90 / 100), (short) (viewWidth * 100 / 100)},
            {10, 15, 20, 30, 40, 55, 70, 100, 120},
            {25, 44, 59, 78, 97, 116, 135, 154, 173}, {15, 25, 40, 60, 80, 100, 120, 150, 200},
            {10, 16, 24, 32, 40, 48, 56, 64, 80}};
    /**
     * Per row {current, maximum, purchased level}. Rows 2 and 4 are fixed point, so row 2 starts
     * at 10 << 4 = 160 and row 4 at 15 << 4 = 240; row 5 holds the cargo count against the
     * capacity in its maximum.
     */
    public static short[][] upgradeState = {{upgradeRanges[0][0], upgradeRanges[0][0], 0},
            {upgradeRanges[1][0], upgradeRanges[1][0], 0},
            {(short) (upgradeRanges[2][0] << 4), (short) (upgradeRanges[2][0] << 4), 0},
            {upgradeRanges[3][0], upgradeRanges[3][0], 0},
            {(short) (upgradeRanges[4][0] << 4), (short) (upgradeRanges[4][0] << 4), 0},
            {0, upgradeRanges[5][0], 0}};
    /**
     * Cargo count per item; tile codes 3-13 map to items 0-10, and sellCargo sells and zeroes
     * every slot.
     */
    public static short[] itemCounts = new short[20];
    /**
     * Excess rows summed by checkDepth over finished moves; reset to 0 each time it pays out
     * damage.
     */
    public static int fallDistance = 0;
    /**
     * Damage amounts in fixed units: tileDamage = 15 << 4 = 240 for tile 15, hitAmount = 10 << 4
     * = 160 for attacks of the second sprite.
     */
    public static int tileDamage = upgradeRanges[2][1] << 4;
    public static int hitAmount = upgradeRanges[2][0] << 4;
    public static int money = 0;
    public static int selectedRow = 0;
    /**
     * Text ids of the rows on menu screens 9-12, loaded in setScreen; drawScreen also takes its
     * title from menuLabels[shopRow], so it must be set before any sub-screen is drawn.
     */
    public static int[] menuLabels;
    /**
     * selectedRow saved when leaving a menu screen and put back by setScreen when the sub-screen
     * opened from it is left.
     */
    public static int lastSelectedRow = 0;
    /**
     * Highlighted row on menu screens 9-12; onRightSoftKey maps it to the sub-screen to open.
     */
    public static int shopRow = 0;
    public static int menuTitleId = -1;
    /**
     * [0] is the column picked on the upgrade or item screens, [1] the level shown; -1 in [1]
     * means that column has no further level.
     */
    public static int[] menuSelection = new int[2];
    /**
     * First visible wrapped line of the current text list; on screen 8 it is the chosen save slot
     * instead.
     */
    public static int listScroll = 0;
    /**
     * Wrapped lines of the text now shown; null means wrap again on the next draw, so any code
     * that changes which text is shown must null it.
     */
    public static Vector listTextCache;
    /**
     * Arrow drawn once by drawUpgradeScreen: 1 left, 2 right; set back to -1 after drawing.
     */
    public static int menuDirection = 0;
    /**
     * 0-2 during play; resetState sets -1 and the confirm key on screen 23 increments it before
     * startLevel.
     */
    public static int worldIndex = 0;
    /**
     * Floating numbers and labels as int[6] {value, x, y, frames left, starting frames, kind},
     * added by spawnPopup and aged and removed by drawPopups.
     */
    public static final Vector popupQueue = new Vector();
    /**
     * frameCounter counts play frames and gates the stamina drain and quest checks; elapsedTime
     * sums GameScreen2.frameDelta in milliseconds for the 60-second request timer.
     */
    public static long frameCounter = 0L;
    public static long elapsedTime = 0L;
    /**
     * Explosion particles as short[6] {col, row, pixel dx, pixel dy, frame, last frame}; each one
     * added also holds updates through transitionTimer.
     */
    public static Vector particleQueue = new Vector(9);
    /**
     * Frames left of the pause before a teleport and its length; paint counts pauseFrames down and
     * moves the player half way through.
     */
    public static int pauseFrames = 0;
    public static int pauseLength = 10;
    /**
     * While positive, paint skips updateGame and drawPopups and counts it down; onKey also
     * ignores the use key.
     */
    public static int transitionTimer = 0;
    /**
     * Frames into the second sprite's ranged attack, -100 when idle; damage lands at popupDuration
     * - 2, and drawPlayer hides the player while it is between 0 and popupDuration.
     */
    public static int popupTimer = -100;
    public static int popupDuration = -1;
    /**
     * Animation list of the second sprite's close attack and its frame, -100 when none;
     * updateEnemy tests for a hit on every frame it plays.
     */
    public static int attackAnim = -100;
    public static int attackFrame = 0;
    /**
     * Hit points of the second sprite: hitEnemy takes 8, so 13 hits bring 100 down to -4 and
     * start the end countdown in updateEnemy.
     */
    public static int enemyHealth = 100;
    /**
     * Frames left of the hit overlay drawn around the second sprite.
     */
    public static int hitFlashTimer = -1;
    /**
     * Frames left before screen 25 once enemyHealth has run out; -1 while not started.
     */
    public static int endCountdown = -1;
    /**
     * Price per whole unit (16 fixed units) to refill row 2 on screen 4 and row 4 on screen 5,
     * indexed by world.
     */
    public static final short[] repairPrices = {50, 100, 200};
    public static final short[] fuelPrices = {25, 30, 35};
    /**
     * Ore spread per world and ore: each entry {startDepth, startCount, peakDepth, peakCount}; the
     * last four values are the dimensions 3 worlds, 14 entries, 2 points, 2 fields read by
     * pointValueAt.
     */
    public static final short[] levelLayout = {0, 3, 20, 1, 0, 2, 20, 4, 10, 3, 150, 4, 50, 2, 100, 4, 0, 0, 0, 0, 80, 2,
            120, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0, 200, 14, 150, 0, 300, 14, 0, 4,
            200, 5, 0, 3, 200, 1, 0, 2, 20, 4, 10, 2, 50, 4, 50, 2, 100, 4, 150, 2, 300, 5, 80, 2, 120, 4, 200, 2, 300,
            5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 150, 0, 450, 5, 300, 0, 450, 5, 0, 4, 200, 5, 0, 3, 200,
            1, 0, 2, 20, 4, 10, 2, 50, 4, 50, 2, 100, 4, 150, 2, 300, 5, 80, 2, 120, 4, 200, 2, 300, 5, 150, 2, 200, 4,
            150, 2, 300, 4, 200, 2, 350, 4, 300, 2, 400, 5, 150, 0, 450, 6, 300, 0, 450, 6, 0, 4, 200, 5, 3, 14, 2, 2};
    /**
     * Objects per world as {type offset from tile 73, depth in rows}; a -1 depth ends a world's
     * list, and the last three values are 3 worlds, 12 entries, 2 fields.
     */
    public static final short[] monsterTable = {2, 18, 5, 45, 13, 130, 6, 55, 11, 70, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, 3, 120, 4, 210, 8, 75, 8, 75, 8, 75, 15, 190, 15, 190, 10, 120, 6, 250, -1, -1, -1,
            -1, -1, -1, 0, 210, 1, 175, 12, 100, 6, 200, 6, 230, 6, 250, 9, 230, 10, 210, 7,
            (short) ((bossRow - 20) * 9 / 10), -1, -1, -1, -1, -1, -1, 3, 12, 2};
    /**
     * Four quest entries per world {row offset, linked monsterTable entry or -1, money reward},
     * followed by the dimensions 3, 4, 3.
     */
    public static final int[] npcTable = {20, 3, 1000, 10, 0, 250, 3, -1, 700, 52, -1, 1200, 30, -1, 2000, 40, 7,
            10000, 3, -1, 7000, 60, 1, 12000, 150, -1, 40000, 50, 3, 50000, 80, 7, 30000, 30, 1, 25000, 3, 4, 3};
    /**
     * Sale price per item; collectItem also scores eight times this value when the item is picked
     * up.
     */
    public static final short[] itemPrices = {30, 100, 250, 500, 800, 1000, 2000, 4000, 7000, 10000, 15000, 0, 0};
    /**
     * quickSlot is the selected consumable (0-4, -1 none); slotCooldown counts frames of its slide
     * animation up to slotSpeed * 5 = 30; slotDir picks the arrow sprite.
     */
    public static int quickSlot = -1;
    public static int slotCooldown = 0;
    public static int slotDir = 0;
    public static int slotSpeed = 6;
    /**
     * Amount that consumables 0 and 2 restore to rows 4 and 2, in fixed units per world; 160 is 10
     * whole units.
     */
    public static final short[] fuelRefills = {160, 240, 320};
    public static final short[] repairAmounts = {80, 160, 240};
    /**
     * Count held of each of the five consumables; shop screen 13 increments it and useItem
     * decrements it.
     */
    public static short[] itemStock = new short[5];
    /**
     * Nested animation table per tier for the player, read with animStateA and animB.
     */
    public static final int[] introAnimIds = {133, 134, 135};
    /**
     * Player animation: animStateA with frameA, optional overlay animB with frameB, and nextAnim
     * queued to start when the current list ends; the last values let drawPlayer restart
     * frames on change.
     */
    public static int lastAnimA = 5;
    public static int animStateA = 5;
    public static int lastAnimB = -1;
    public static int animB = -1;
    public static int nextAnim = -1;
    public static int frameA = 0;
    public static int frameB = 0;
    /**
     * Selects the player sprite sheet (image slot 2 + tierIndex) and the animation table.
     */
    public static int tierIndex = 0;
    /**
     * Animation list id of the HUD figure and its frame; drawHudFigure chains it, and ids
     * 235-237 also slide the message panel on screen 2.
     */
    public static int introState = 0;
    public static int introFrame = 0;
    /**
     * Play-once animations near the two surface tiles at the phase positions: roofAnim toggles
     * between 218 and 219, wallAnim between 223 and 224.
     */
    public static int roofAnim = 219;
    public static int roofFrame = 0;
    public static int wallAnim = 224;
    public static int wallFrame = 0;
    /**
     * Cells of the first tile 44 and the first tile 25 in levelData, found by loadLevelData;
     * drawLayers switches their animations when the player is within one tile.
     */
    public static int phaseX = 0;
    public static int phaseY = 0;
    public static int phaseX2 = 0;
    public static int phaseY2 = 0;
    /**
     * Looping frame counters for the two animations of the world screen.
     */
    public static int cycleA = 0;
    public static int cycleB = 0;
    public static int animCounter = 0;
    /**
     * drawTile shades an empty cell by (bgColorA + bgColorB) * row / mapRows per channel;
     * tintColor holds the last result.
     */
    public static final int[] bgColorA = {28, 8, 11};
    public static final int[] bgColorB = {145, 41, 58};
    public static int[] tintColor = new int[3];
    public static final int[] upgradeIds = {161, 162, 163, 164, 165, 166};
    public static final int[] shopItemIds = {167, 168, 169, 171, 171};
    /**
     * Timed delivery request: [0] 0 while offered or running, 1 when there is none; [2] items
     * wanted; [3] item; [4] seconds shown; [5] milliseconds left; [6] reward.
     */
    public static int[] encounterStats = new int[7];
    /**
     * elapsedTime when the request was last rolled or failed; updateGame rolls again 60000 ms
     * later if none is accepted.
     */
    public static long lastEncounterTime = 0L;
    /**
     * listTop is how many lines fit in the text box and listCount the total, and scrolling stops
     * at listCount - listTop; listExtra reserves 9 lines for the figures below the request text.
     */
    public static int listTop = 0;
    public static int listCount = 0;
    public static int listExtra = 9;
    /**
     * True once the player accepts the request on screen 14; cleared when it is delivered or
     * fails.
     */
    public static boolean encounterActive = false;
    /**
     * Request templates per world {count spread, item, seconds}; dimensions 3, 4, 3 at the end,
     * and startEncounter draws its entry from nextRandom(4).
     */
    public static final short[] encounterTable = {20, 0, 360, 15, 0, 240, 10, 3, 240, 5, 5, 240, 15, 3, 180, 20, 2,
            300, 10, 5, 180, 5, 6, 480, 20, 4, 300, 10, 6, 180, 5, 7, 480, 10, 8, 600, 5, 9, 480, 3, 4, 3};
    /**
     * Both tables hold up to four quests as {status -1 none, 0 waiting, 1 active, 2 done;
     * progress; trigger row; text id; reward; linked indexes}; npcStates start one after another,
     * encounterStates by depth.
     */
    public static int[][] npcStates = new int[4][8];
    public static int[][] encounterStates = new int[4][8];
    /**
     * Cell {col, row} of each placed object; col becomes -1 once the object is collected and -100
     * once it is visited for a world-1 quest.
     */
    public static short[][] spawnPositions = new short[12][2];
    /**
     * Queue of up to three object types (tile - 73) met since the last checkEncounters pass;
     * checkEncounters shifts it by one each pass.
     */
    public static int pendingSlot = -1;
    public static int pendingSlot2 = -1;
    public static int pendingSlot3 = -1;
    /**
     * List id per world whose entries give the encounterStates texts.
     */
    public static final int[] encounterTextIds = {207, 208, 209};
    /**
     * List id per world whose entries give the npcStates texts; its length decides how many
     * npcStates are used.
     */
    public static final int[] npcTextIds = {210, 211, 212};

    /**
     * Allocates 20 image slots before the sprite tables are read; the slots are filled later, one
     * per frame, by preloadImages.
     */
    public GameEngine() {
        GameScreen3.spriteImages = new Image[20];
        GameScreen3.loadSpriteTables();
    }

    /**
     * Reads the surface block and tile offsets, finds the two phase positions, then resets game
     * state. Resource 6 begins with two shorts, width and height, followed by width * height tile
     * bytes; resource 8 has a count byte, then that many x offsets and as many y offsets. Any
     * exception is swallowed, leaving earlier data in place.
     */
    public static final void loadLevelData() {
        try {
            DataInputStream stream = openResource(resourceTable[6]);
            levelWidth = stream.readShort();
            levelHeight = stream.readShort();
            tileRowsOffset = levelWidth * levelHeight;
            byte[] bytes = readBytes(stream, tileRowsOffset);
            // Only the surface bytes are copied; the rest of levelData is written by
            // generateLevel.
            System.arraycopy(bytes, 0, levelData, 0, bytes.length);
            stream.close();
            DataInputStream offsets = openResource(resourceTable[8]);
            int count = offsets.readUnsignedByte();
            tileOffsetX = new short[count];
            tileOffsetY = new short[count];
            for (int i = 0; i < count; i++) {
                tileOffsetX[i] = (short) offsets.readUnsignedByte();
            }
            for (int i = 0; i < count; i++) {
                tileOffsetY[i] = (short) offsets.readUnsignedByte();
            }
            offsets.close();
        } catch (Exception ex) {}
        // Scans row by row for the first tile 44; the scan has no bound, so the level must contain
        // this tile, and tile 25 for the next scan.
        while (tileAt(phaseX, phaseY) != 44) {
            phaseX++;
            if (phaseX == mapCols) {
                phaseX = 0;
                phaseY++;
            }
        }
        while (tileAt(phaseX2, phaseY2) != 25) {
            phaseX2++;
            if (phaseX2 == mapCols) {
                phaseX2 = 0;
                phaseY2++;
            }
        }
        // Level data stays loaded; resetState only clears the player's progress and upgrades.
        resetState();
    }

    // Loads one missing image per call so the loading screen keeps refreshing.
    private static void preloadImages() {
        // Below 4000 free, nothing is loaded on this call; memory is collected and the loading
        // screen tries again next frame.
        if (GameScreen2.getFreeMemory() < 4000L) {
            System.gc();
            return;
        }
        System.gc();
        // Play screens need, in order, the world's tile sheet, its backdrop and then the sprite
        // slots; each branch loads one image and returns, so a full load takes several paint calls
        // and loadPending drops only after every check passes.
        switch (screenState) {
            case 0:
            case 2:
                // Cached images count only when tagged with the current worldIndex.
                if (tileSheet != null && tileSheetWorld == worldIndex) {
                    if (backdropImage != null && backdropWorld == worldIndex) {
                        if (spriteImages[6] == null) {
                            spriteImages[6] = loadSpriteImage(resourceTable[24]);
                            System.gc();
                            return;
                        }
                        if (spriteImages[13] == null) {
                            spriteImages[13] = loadSpriteImage(resourceTable[34]);
                            System.gc();
                            return;
                        }
                        // Only the current tier's slot is tested; loadTierSprites frees the other
                        // tiers first.
                        if (spriteImages[2 + tierIndex] == null) {
                            loadTierSprites();
                            System.gc();
                            return;
                        }
                        if (spriteImages[14] == null) {
                            spriteImages[14] = loadSpriteImage(resourceTable[9]);
                            System.gc();
                            return;
                        }
                        if (spriteImages[5] == null) {
                            spriteImages[5] = loadSpriteImage(resourceTable[18]);
                            System.gc();
                            return;
                        }
                        if (spriteImages[10] == null) {
                            spriteImages[10] = loadSpriteImage(resourceTable[23]);
                            System.gc();
                            return;
                        }
                        if (spriteImages[7] == null) {
                            spriteImages[7] = loadSpriteImage(resourceTable[25]);
                            spriteImages[8] = loadSpriteImage(resourceTable[26]);
                            spriteImages[9] = loadSpriteImage(resourceTable[27]);
                            System.gc();
                            return;
                        }
                        loadPending = false;
                        return;
                    }
                    backdropImage = loadSpriteImage(resourceTable[31 + worldIndex]);
                    backdropWorld = worldIndex;
                    System.gc();
                    return;
                }
                tileSheet = loadSpriteImage(resourceTable[28 + worldIndex]);
                tileSheetWorld = worldIndex;
                System.gc();
                return;
            // The other screens need at most two slots each; when they are present loading ends on
            // the same call.
            case 1:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
            case 24:
            case 25:
                if (spriteImages[5] == null) {
                    spriteImages[5] = loadSpriteImage(resourceTable[18]);
                    return;
                }
                loadPending = false;
                return;
            case 3:
                if (spriteImages[12] == null) {
                    spriteImages[12] = loadSpriteImage(resourceTable[36]);
                    return;
                }
                if (spriteImages[10] == null) {
                    spriteImages[10] = loadSpriteImage(resourceTable[23]);
                    return;
                }
                loadPending = false;
                return;
            case 4:
                if (spriteImages[12] == null) {
                    spriteImages[12] = loadSpriteImage(resourceTable[36]);
                    return;
                }
                loadPending = false;
                return;
            case 5:
                if (spriteImages[11] == null) {
                    spriteImages[11] = loadSpriteImage(resourceTable[35]);
                    return;
                }
                loadPending = false;
                return;
            case 17:
            case 26:
                if (spriteImages[10] == null) {
                    spriteImages[10] = loadSpriteImage(resourceTable[23]);
                    return;
                }
                loadPending = false;
                return;
            // Screen 22 needs no images, so loading ends at once.
            case 22:
                loadPending = false;
                break;
            case 23:
                if (spriteImages[15] == null) {
                    spriteImages[15] = loadSpriteImage(resourceTable[20]);
                    return;
                }
                loadPending = false;
                return;
            default:
                break;
        }
    }

    /**
     * Holds only one tier sheet: if the current tier's slot is empty, slots 2-4 are freed and
     * collected first, then resource 10 + tierIndex is loaded.
     */
    private static void loadTierSprites() {
        if (spriteImages[2 + tierIndex] != null) {
            return;
        }
        spriteImages[2] = null;
        spriteImages[3] = null;
        spriteImages[4] = null;
        System.gc();
        spriteImages[2 + tierIndex] = loadSpriteImage(resourceTable[10 + tierIndex]);
    }

    private static void clearInitFlag() {
        System.gc();
        initNeeded = false;
    }

    /**
     * Puts paint back into the loading path and asks for one redraw without changing the screen.
     */
    public final void onShow() {
        loadPending = true;
        dirtyFlag = 1;
        redrawPending = 1;
    }

    /**
     * Single point of screen change. The first switch undoes the state being left, the second
     * prepares the one entered, then dirtyFlag, redrawPending and redrawCount become 2,
     * repaintCountdown grows by 6, keys are cleared, and initNeeded and loadPending are raised so
     * the next paint only draws and the following ones load images.
     */
    public static final void setScreen(int screen) {
        listTextCache = null;
        switch (screenState) {
            case 0:
                listScroll = 0;
                selectedRow = 0;
                shopRow = 0;
                break;
            case 1:
            case 3:
            case 6:
            case 7:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 23:
                selectedRow = lastSelectedRow;
                break;
            case 2:
                // Leaving screen 2 consumes the message drawTextPanel was showing.
                menuQueue.removeElementAt(0);
                break;
            case 9:
            case 10:
            case 11:
                // Leaving menus 9-11 also stops the player, then falls through to screen 12's
                // sound and saving of the menu row.
                velX = 0;
                velY = 0;
                // falls through
            case 12:
                SoundManager.queueSound(11);
                lastSelectedRow = selectedRow;
                listScroll = 0;
                selectedRow = 0;
                break;
            default:
                break;
        }
        listTextCache = null;
        System.gc();
        switch (screen) {
            case 1:
            case 13:
            case 16:
            case 17:
                selectedRow = 0;
                if (screen == 16) {
                    menuSelection[0] = 0;
                }
                if (screen == 17) {
                    menuSelection[0] = 0;
                    // Upgrade info opens on column 0 at its purchased level.
                    menuSelection[1] = upgradeState[0][2];
                }
                break;
            case 7:
            case 15:
                // Number of rows that fit between layout points 0 and 1 of element 29 at font
                // height + 4, the same row step drawInventory uses.
                listTop = (getElementPosition(29, 1)[1] - getElementPosition(29, 0)[1]) / (getFontHeight(0) + 4);
                // One row per entry of list 200, the item names drawInventory prints.
                listCount = getListLength(200);
                selectedRow = 0;
                break;
            case 9:
                menuSelection[0] = 0;
                menuSelection[1] = 0;
                menuLabels = getListValues(180);
                menuTitleId = 272;
                break;
            case 10:
                menuLabels = getListValues(179);
                menuTitleId = 271;
                break;
            case 11:
                menuLabels = getListValues(181);
                menuTitleId = 270;
                break;
            case 12:
                menuLabels = getListValues(182);
                menuTitleId = 273;
                break;
            case 18:
                selectedRow = 0;
                break;
            case 19:
                selectedRow = 0;
                // Opens on the first active quest, or on row 0 when none is active.
                for (int i = 0; i < encounterStates.length; i++) {
                    if (encounterStates[i][0] == 1) {
                        selectedRow = i;
                        break;
                    }
                }
                break;
            case 25:
                headerId = 246;
                break;
            default:
                break;
        }
        // Redraw counters of 2 make the new screen draw on two frames even for screens that only
        // draw while dirty.
        screenState = screen;
        dirtyFlag = 2;
        redrawPending = 2;
        redrawCount = 2;
        GameScreen2.repaintCountdown += 6;
        GameScreen2.clearKeys();
        initNeeded = true;
        loadPending = true;
    }

    /**
     * New-game state: every upgrade back to level 0, money, score and the end flags cleared,
     * particles removed. worldIndex and tierIndex become -1 so the increment on screen 23 starts
     * at world 0.
     */
    private static void resetState() {
        worldIndex = -1;
        tierIndex = -1;
        for (int i = 0; i < itemStock.length; i++) {
            itemStock[i] = 0;
        }
        listScroll = 0;
        selectedRow = 0;
        upgradeState[0][0] = upgradeRanges[0][0];
        upgradeState[0][1] = upgradeRanges[0][0];
        upgradeState[0][2] = 0;
        upgradeState[1][0] = upgradeRanges[1][0];
        upgradeState[1][1] = upgradeRanges[1][0];
        upgradeState[1][2] = 0;
        upgradeState[2][0] = (short) (upgradeRanges[2][0] << 4);
        upgradeState[2][1] = (short) (upgradeRanges[2][0] << 4);
        upgradeState[2][2] = 0;
        upgradeState[3][0] = upgradeRanges[3][0];
        upgradeState[3][1] = upgradeRanges[3][0];
        upgradeState[3][2] = 0;
        upgradeState[4][0] = (short) (upgradeRanges[4][0] << 4);
        upgradeState[4][1] = (short) (upgradeRanges[4][0] << 4);
        upgradeState[4][2] = 0;
        upgradeState[5][0] = 0;
        upgradeState[5][1] = upgradeRanges[5][0];
        upgradeState[5][2] = 0;
        score = 0;
        money = 0;
        playerDead = false;
        enemyHealth = 100;
        animId = 138;
        hitFlashTimer = -1;
        attackAnim = -100;
        endCountdown = -1;
        enemyDefeated = false;
        particleQueue.removeAllElements();
        hitFlashTimer = -100;
        attackAnim = -100;
        popupTimer = -100;
    }

    /**
     * Refills rows 0-4 to their maximum and empties the cargo in row 5, for the start of a level.
     */
    private static void refillUpgrades() {
        upgradeState[0][0] = upgradeState[0][1];
        upgradeState[1][0] = upgradeState[1][1];
        upgradeState[2][0] = upgradeState[2][1];
        upgradeState[3][0] = upgradeState[3][1];
        upgradeState[4][0] = upgradeState[4][1];
        upgradeState[5][0] = 0;
    }

    /**
     * Prepares a level for the current worldIndex: drops images of another world, builds the map,
     * places objects and quests, and puts the player at the start with every animation, timer and
     * counter reset.
     */
    public static final void startLevel() {
        refillUpgrades();
        SoundManager.requestStop();
        if (tileSheetWorld != worldIndex) {
            tileSheet = null;
        }
        if (backdropWorld != worldIndex) {
            backdropImage = null;
        }
        // generateLevel must run before placeObjects, which writes object tiles into the rows just
        // generated, and both before startEncounter rolls a request for the new world.
        generateLevel();
        placeObjects(false);
        startEncounter();
        popupQueue.removeAllElements();
        frameCounter = 0L;
        elapsedTime = 0L;
        velX = 0;
        velY = 0;
        // With lastEncounterTime 0 and encounterStats[0] set to 1, no request is offered until 60
        // seconds of elapsedTime have passed.
        lastEncounterTime = 0L;
        encounterStats[0] = 1;
        animStateA = 5;
        transitionTimer = 10;
        // (6, 13) is the cell centre (156, 324).
        teleportTo(6, 13);
        encounterStats[0] = 1;
        playerDead = false;
        pendingSlot = -1;
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }
        upgradeState[2][0] = upgradeState[2][1];
        upgradeState[4][0] = upgradeState[4][1];
        upgradeState[5][0] = 0;
        enemyCol = spawnCol;
        enemyRow = spawnRow;
        npcPixelX = enemyCol * 24;
        npcPixelY = enemyRow * 24;
        npcFixedX = npcPixelX << 4;
        enemyHealth = 100;
        endCountdown = -1;
        popupTimer = -100;
        animId = 138;
        animFrameSet = 141;
        enemyDefeated = false;
        lastAnimA = 5;
        animStateA = 5;
        nextAnim = 5;
        introState = 228;
        introFrame = 0;
        roofAnim = 219;
        // Starts on the last frame so drawLayers treats the animation as finished and may switch
        // it straight away.
        roofFrame = getListLength(219) - 1;
        particleQueue.removeAllElements();
        isMoving = false;
        flashFrames = 0;
        // The player is already centred by teleportTo, so this leaves moveFlags 0 and no snap move
        // pending.
        startMove(0, 0);
    }

    // Fills the rows below the surface with dirt and scatters ores by depth.
    private static void generateLevel() {
        // Dirt codes picked per cell: 51 three times in five, 52 and 53 once in five each.
        int[] dirtTiles = new int[5];
        for (int i = 0; i < 3; i++) {
            dirtTiles[i] = 51 + i;
        }
        dirtTiles[3] = 51;
        dirtTiles[4] = 51;
        byte[] row = new byte[mapCols];
        byte[] rowCopy = new byte[mapCols];
        for (int i = 0; i < row.length; i++) {
            row[i] = (byte) (51 + nextRandom(3));
        }
        System.arraycopy(row, 0, rowCopy, 0, row.length);
        // In the last surface row every tile that isOpen accepts becomes 69, which isSolid
        // accepts, so drawTile gives it an edge piece.
        for (int i = tileRowsOffset - mapCols; i < tileRowsOffset; i++) {
            if (isOpen(levelData[i])) {
                levelData[i] = 69;
            }
        }
        // Fills every row from tileRowsOffset up to, but not including, the last row of the buffer
        // with random dirt.
        for (int offset = tileRowsOffset; offset < levelBufferSize - row.length; offset += mapCols) {
            for (int i = 0; i < row.length; i++) {
                row[i] = (byte) dirtTiles[nextRandom(5)];
            }
            System.arraycopy(row, 0, levelData, offset, row.length);
        }
        // For each of 14 ore entries the count per row rises linearly from startCount toward
        // peakDepth, then falls. Example world 0 entry 1 {0, 2, 20, 4}: slope 10; depth 0 gives 2,
        // depths 10-19 give 3, depth 20 gives -2 + 2 = 0 and deeper rows none. Entries with
        // peakDepth 0 are skipped; otherwise peakCount must differ from startCount or the slope
        // divides by zero.
        for (int i = 0; i < 14; i++) {
            int startDepth = pointValueAt(levelLayout, worldIndex, i, 0, 0);
            int startCount = pointValueAt(levelLayout, worldIndex, i, 0, 1);
            int peakDepth = pointValueAt(levelLayout, worldIndex, i, 1, 0);
            int peakCount = pointValueAt(levelLayout, worldIndex, i, 1, 1);
            if (peakDepth != 0) {
                int slope = (peakDepth - startDepth) / (peakCount - startCount);
                int offset = tileRowsOffset;
                int depth = 0;
                while (offset < levelBufferSize - row.length) {
                    int count;
                    if (depth < peakDepth) {
                        count = (depth - startDepth) / slope + startCount;
                    } else {
                        count = -(depth - startDepth) / slope + startCount;
                    }
                    if (count > 0) {
                        // Places nextRandom(count + 1) ores, each in a random column; entries 0-12
                        // write tile 3 + i, later entries tile 100, and a later ore may overwrite
                        // an earlier one.
                        int placed = nextRandom(count + 1);
                        for (int n = 0; n < placed; n++) {
                            int col = nextRandomBits(mapCols - 1);
                            if (i <= 12) {
                                levelData[offset + col] = (byte) (3 + i);
                            } else {
                                levelData[offset + col] = 100;
                            }
                        }
                    }
                    offset += mapCols;
                    depth++;
                }
            }
        }
        for (int i = 0; i < row.length; i++) {
            row[i] = 89;
        }
        // Writes a 16-byte run of tile 89 from byte 5936 - 49 = 5887, which is row 367 column 15,
        // so it covers the end of row 367 and columns 0-14 of row 368.
        System.arraycopy(row, 0, levelData, levelData.length - 3 * row.length - 1, row.length);
        // World 2 rebuilds its bottom: rows 341-362 become tile 89, rows 363-367 tile 100, row 368
        // tile 71 and row 369 tile 53. Rows from 363 are where paint runs updateEnemy.
        if (worldIndex == 2) {
            for (int i = 0; i < row.length; i++) {
                row[i] = 89;
            }
            for (int i = bossRow * mapCols; i < (mapRows - 1) * mapCols - cellRowsOffset; i += mapCols) {
                System.arraycopy(row, 0, levelData, i, row.length);
            }
            for (int i = 0; i < row.length; i++) {
                row[i] = 100;
            }
            for (int i = (mapRows - 1) * mapCols - cellRowsOffset; i < (mapRows - 1) * mapCols; i += mapCols) {
                System.arraycopy(row, 0, levelData, i, row.length);
            }
            for (int i = 0; i < row.length; i++) {
                row[i] = 71;
            }
            System.arraycopy(row, 0, levelData, (mapRows - 2) * mapCols, row.length);
            for (int i = 0; i < row.length; i++) {
                row[i] = 53;
            }
            System.arraycopy(row, 0, levelData, (mapRows - 1) * mapCols, row.length);
        }
    }

    /**
     * Writes the world's objects into levelData and sets up both quest tables. With restore false,
     * positions are rolled fresh and quest state reset; with restore true, the saved
     * spawnPositions are written back, collected ones skipped, and quest state is kept.
     */
    public static final void placeObjects(boolean restore) {
        int[] rows = new int[12];
        int depth;
        // Stops after the 12 entries of monsterTable or at the first -1 depth of the world.
        for (int i = 0; i < lastThreeShorts(monsterTable)[1] && (depth = valueAt(monsterTable, worldIndex, i, 1)) >= 0; i++) {
            int index;
            if (restore) {
                if (spawnPositions[i][0] < 0) {
                    continue;
                }
                index = indexOf(spawnPositions[i][0], spawnPositions[i][1]);
            } else {
                // The spread grows with depth: for depth 18, nextRandom(28) - 14 gives -14 to 13
                // bytes around the row start, so an object can land at the end of the row above.
                // The row is tileRowsOffset / 10 + depth, which is 32 + depth for a 16 by 20
                // surface block.
                int jitter = nextRandom(depth * mapCols / 10) - depth * mapCols / 20;
                index = (tileRowsOffset / 10 + depth) * mapCols + jitter;
                // Steps right past up to three cells already holding an object (codes 73-88) so
                // objects rarely overwrite each other.
                if (levelData[index] >= 73 && levelData[index] <= 88) {
                    index++;
                }
                if (levelData[index] >= 73 && levelData[index] <= 88) {
                    index++;
                }
                if (levelData[index] >= 73 && levelData[index] <= 88) {
                    index++;
                }
            }
            levelData[index] = (byte) (73 + valueAt(monsterTable, worldIndex, i, 0));
            // rows keeps each object's row for quests whose trigger row is measured from an
            // object.
            rows[i] = index / mapCols;
            spawnPositions[i][0] = (short) colOf(index);
            spawnPositions[i][1] = (short) rowOf(index);
        }
        // Fresh quest setup: entries past the four in npcTable are marked -1; a trigger row is
        // levelHeight + offset, or the linked object's row minus the offset. Example world 0 entry
        // 1 {10, 0, 250}: triggers 10 rows above object 0 and pays 250, and [5] keeps object 0's
        // type.
        if (!restore) {
            for (int i = 0; i < encounterStates.length; i++) {
                encounterStates[i][0] = 0;
                encounterStates[i][1] = 0;
                if (i >= lastThreeInts(npcTable)[1]) {
                    encounterStates[i][0] = -1;
                } else {
                    if (intValueAt(npcTable, worldIndex, i, 1) == -1) {
                        encounterStates[i][2] = levelHeight + intValueAt(npcTable, worldIndex, i, 0);
                    } else {
                        encounterStates[i][2] = rows[intValueAt(npcTable, worldIndex, i, 1)]
                                - intValueAt(npcTable, worldIndex, i, 0);
                    }
                    encounterStates[i][3] = getListValue(encounterTextIds[worldIndex], i);
                    encounterStates[i][4] = intValueAt(npcTable, worldIndex, i, 2);
                    encounterStates[i][5] = -1;
                    if (intValueAt(npcTable, worldIndex, i, 1) >= 0) {
                        encounterStates[i][5] = valueAt(monsterTable, worldIndex, intValueAt(npcTable, worldIndex, i, 1), 0);
                    }
                }
            }
        }
        // npcStates take their texts from the npcTextIds list, and [5]-[7] name spawnPositions
        // indexes set per world. While a quest is still waiting its linked objects are overwritten
        // with tile 53; checkEncounters writes them back as 73 + type when that quest starts.
        for (int i = 0; i < npcStates.length; i++) {
            if (!restore) {
                npcStates[i][0] = 0;
                npcStates[i][1] = 0;
                if (i >= getListLength(npcTextIds[worldIndex])) {
                    npcStates[i][0] = -1;
                    continue;
                }
                npcStates[i][3] = getListValue(npcTextIds[worldIndex], i);
                npcStates[i][5] = -1;
                npcStates[i][6] = -1;
                npcStates[i][7] = -1;
                switch (worldIndex) {
                    case 0:
                        if (i == 2) {
                            npcStates[i][5] = 2;
                        }
                        break;
                    case 1:
                        if (i == 0) {
                            npcStates[i][5] = 2;
                            npcStates[i][6] = 3;
                            npcStates[i][7] = 4;
                            break;
                        }
                        if (i == 1) {
                            npcStates[i][5] = 5;
                            npcStates[i][6] = 6;
                            break;
                        }
                        if (i == 2) {
                            npcStates[i][5] = 8;
                        }
                        break;
                    case 2:
                        if (i == 0) {
                            npcStates[i][5] = 2;
                            break;
                        }
                        if (i == 1) {
                            npcStates[i][5] = 6;
                            break;
                        }
                        if (i == 2) {
                            npcStates[i][5] = 8;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (npcStates[i][0] == 0) {
                if (npcStates[i][5] >= 0) {
                    setTile(spawnPositions[npcStates[i][5]][0], spawnPositions[npcStates[i][5]][1], (byte) 53);
                }
                if (npcStates[i][6] >= 0) {
                    setTile(spawnPositions[npcStates[i][6]][0], spawnPositions[npcStates[i][6]][1], (byte) 53);
                }
                if (npcStates[i][7] >= 0) {
                    setTile(spawnPositions[npcStates[i][7]][0], spawnPositions[npcStates[i][7]][1], (byte) 53);
                }
            }
        }
    }

    /**
     * Freezes play and starts the ending animation facing lastDir; nextAnim 39 or 40 makes
     * drawBanner show the banner once the first part ends.
     */
    private static void startEndSequence() {
        playerDead = true;
        popupTimer = -100;
        animId = 137;
        SoundManager.queueSound(8);
        if (lastDir == 1) {
            animStateA = 38;
            nextAnim = 40;
            return;
        }
        animStateA = 37;
        nextAnim = 39;
    }

    /**
     * Fire only matters after the level is finished, leaving the engine through screen 22.
     */
    public final void onFire() {
        if (playerDead) {
            setScreen(22);
            return;
        }
    }

    /**
     * Back navigation: each sub-screen returns to the menu that opened it, and menus 9-12 return
     * to play. On screen 14 it goes back only while a request is offered.
     */
    public final void onLeftSoftKey() {
        if (playerDead) {
            onFire();
            return;
        }
        switch (screenState) {
            case 0:
                setScreen(22);
                return;
            case 3:
            case 4:
            case 13:
                setScreen(9);
                return;
            case 5:
            case 7:
                setScreen(10);
                return;
            case 6:
            case 8:
                setScreen(11);
                return;
            case 9:
            case 10:
            case 11:
            case 12:
                setScreen(0);
                return;
            case 14:
                if (encounterStats[0] == 0) {
                    setScreen(11);
                    return;
                }
                break;
            case 15:
            case 19:
                setScreen(12);
                break;
            case 16:
            case 17:
            case 18:
                setScreen(12);
                return;
            case 24:
                setScreen(8);
                return;
            case 26:
                setScreen(3);
                return;
            default:
                break;
        }
    }

    /**
     * Confirm action of the current screen; ignored once the level is finished.
     */
    public final void onRightSoftKey() {
        if (playerDead) {
            return;
        }
        switch (screenState) {
            case 0:
                setScreen(12);
                return;
            case 2:
                // Closes the message panel through its closing animation 237; drawHudFigure
                // calls setScreen(0), or setScreen(2) for the next message, when it ends.
                if (introState == 235) {
                    listTextCache = null;
                    introState = 237;
                    introFrame = 0;
                    return;
                }
                break;
            case 3:
                if (canUpgrade()) {
                    setScreen(26);
                    return;
                }
                break;
            case 4:
                // Buys back row 2 in whole units. Example world 0, price 50, 100 fixed units
                // missing: with 120 money, 2 units fit (32 fixed) for 100. With 1000 money, 20
                // units exceed the gap, so units = (100 + 15) >> 4 = 7, costing 350, and the value
                // is then clamped to the maximum, so the last partial unit is charged in full.
                if (money <= 0) {
                    return;
                }
                if (upgradeState[2][0] != upgradeState[2][1]) {
                    SoundManager.queueSound(1);
                    int units;
                    if ((units = money / repairPrices[worldIndex]) << 4 > upgradeState[2][1] - upgradeState[2][0]) {
                        units = upgradeState[2][1] - upgradeState[2][0] + 16 - 1 >> 4;
                    }
                    money -= units * repairPrices[worldIndex];
                    upgradeState[2][0] += units << 4;
                }
                if (upgradeState[2][0] > upgradeState[2][1]) {
                    upgradeState[2][0] = upgradeState[2][1];
                }
                dirtyFlag = 1;
                return;
            case 5:
                if (money <= 0) {
                    return;
                }
                // Same purchase for row 4 at fuelPrices prices.
                if (upgradeState[4][0] != upgradeState[4][1]) {
                    SoundManager.queueSound(7);
                    int units;
                    if ((units = money / fuelPrices[worldIndex]) << 4 > upgradeState[4][1] - upgradeState[4][0]) {
                        units = upgradeState[4][1] - upgradeState[4][0] + 16 - 1 >> 4;
                    }
                    money -= units * fuelPrices[worldIndex];
                    upgradeState[4][0] += units << 4;
                }
                if (upgradeState[4][0] > upgradeState[4][1]) {
                    upgradeState[4][0] = upgradeState[4][1];
                }
                dirtyFlag = 1;
                return;
            case 7:
                // Sells the whole cargo and forces a full redraw of the screen.
                sellCargo();
                dirtyFlag = 1;
                redrawCount = 1;
                GameScreen2.repaintCountdown = 1;
                return;
            case 8:
                GameScreen2.repaintCountdown = 2;
                setScreen(24);
                dirtyFlag = 1;
                redrawCount = 1;
                return;
            case 9:
                // Menu 9 rows 0-2 open screens 3, 4 and 13; the other menus map their rows the
                // same way below.
                if (shopRow == 0) {
                    setScreen(3);
                    return;
                }
                if (shopRow == 1) {
                    setScreen(4);
                    return;
                }
                if (shopRow == 2) {
                    setScreen(13);
                    return;
                }
                break;
            case 10:
                if (shopRow == 0) {
                    setScreen(7);
                    return;
                }
                if (shopRow == 1) {
                    setScreen(5);
                    return;
                }
                break;
            case 11:
                if (shopRow == 0) {
                    setScreen(6);
                    return;
                }
                if (shopRow == 1) {
                    setScreen(14);
                    return;
                }
                if (shopRow == 2) {
                    setScreen(8);
                    return;
                }
                break;
            case 12:
                if (shopRow == 0) {
                    setScreen(15);
                    return;
                }
                if (shopRow == 1) {
                    setScreen(16);
                    return;
                }
                if (shopRow == 2) {
                    setScreen(17);
                    return;
                }
                if (shopRow == 3) {
                    setScreen(18);
                    return;
                }
                if (shopRow == 4) {
                    setScreen(19);
                    return;
                }
                if (shopRow == 5) {
                    setScreen(20);
                    return;
                }
                break;
            case 13:
                // Item price is the list value for this world times 100; buying raises that
                // consumable's count by one and stays on the screen.
                if (money < getListValue(shopItemIds[menuSelection[0]], worldIndex) * 100) {
                    return;
                }
                itemStock[menuSelection[0]]++;
                money -= getListValue(shopItemIds[menuSelection[0]], worldIndex) * 100;
                SoundManager.queueSound(3);
                dirtyFlag = 1;
                GameScreen2.repaintCountdown = 1;
                return;
            case 14:
                // Accepts an offered request; the screen returns to menu 11 either way.
                if (!encounterActive && encounterStats[0] == 0) {
                    encounterActive = true;
                    redrawCount = 1;
                    dirtyFlag = 1;
                    GameScreen2.repaintCountdown++;
                }
                setScreen(11);
                return;
            case 15:
                // Drops one item of the selected kind from the cargo, freeing one unit of row 5
                // without paying for it.
                if (itemCounts[selectedRow] > 0) {
                    itemCounts[selectedRow]--;
                    upgradeState[5][0]--;
                    dirtyFlag = 1;
                    GameScreen2.repaintCountdown = 1;
                    return;
                }
                break;
            // Jumps to the next active quest after selectedRow, wrapping to the first active one;
            // the scroll resets only when the selection changed.
            case 19: {
                int previous = selectedRow;
                for (int i = selectedRow + 1; i < encounterStates.length; i++) {
                    if (encounterStates[i][0] == 1) {
                        selectedRow = i;
                        break;
                    }
                }
                if (selectedRow == previous) {
                    selectedRow = 0;
                    for (int i = selectedRow; i < encounterStates.length; i++) {
                        if (encounterStates[i][0] == 1) {
                            selectedRow = i;
                            break;
                        }
                    }
                }
                if (selectedRow != previous) {
                    listScroll = 0;
                }
                listTextCache = null;
                dirtyFlag = 1;
                redrawCount = 1;
                GameScreen2.repaintCountdown = 1;
                return;
            }
            case 20:
                setScreen(12);
                return;
            // Advances world and tier together and starts the next level before returning to play.
            case 23:
                GameScreen2.repaintCountdown = 2;
                worldIndex++;
                tierIndex++;
                startLevel();
                setScreen(0);
                return;
            case 24:
                GameScreen2.repaintCountdown = 2;
                // Saves into the slot chosen with up and down, 0-2.
                GameScreen.saveGame(listScroll);
                setScreen(11);
                return;
            case 25:
                // A score of 0 is raised to 10 before it is added to the high score table and
                // saved.
                if (score == 0) {
                    score += 10;
                }
                GameScreen.insertScore(GameScreen.playerName, score);
                GameScreen.saveGame(-1);
                setScreen(22);
                break;
            case 26:
                // Buys level menuSelection[1] of column menuSelection[0] when it exists and money
                // covers the list price times 100. Rows 2 and 4 get the new value in fixed point,
                // row 5 only a new maximum, the other rows both current and maximum; the screen
                // then returns to the overview, where drawUpgradeScreen recomputes the next level.
                if (menuSelection[1] >= 0 && money >= getListValue(upgradeIds[menuSelection[0]], menuSelection[1]) * 100) {
                    upgradeState[menuSelection[0]][2] = (short) menuSelection[1];
                    if (menuSelection[0] != 2 && menuSelection[0] != 4 && menuSelection[0] != 5) {
                        upgradeState[menuSelection[0]][0] = upgradeRanges[menuSelection[0]][menuSelection[1]];
                        upgradeState[menuSelection[0]][1] = upgradeRanges[menuSelection[0]][menuSelection[1]];
                    } else if (menuSelection[0] != 5) {
                        upgradeState[menuSelection[0]][0] = (short) (upgradeRanges[menuSelection[0]][menuSelection[1]] << 4);
                        upgradeState[menuSelection[0]][1] = (short) (upgradeRanges[menuSelection[0]][menuSelection[1]] << 4);
                    } else {
                        upgradeState[menuSelection[0]][1] = upgradeRanges[menuSelection[0]][menuSelection[1]];
                    }
                    money -= getListValue(upgradeIds[menuSelection[0]], menuSelection[1]) * 100;
                    menuSelection[1]++;
                    SoundManager.queueSound(3);
                    setScreen(3);
                    dirtyFlag = 1;
                    GameScreen2.repaintCountdown = 1;
                    return;
                }
                return;
            default:
                break;
        }
    }

    /**
     * In play only sets moveDir; on the upgrade screens it moves the column left with wrap-around
     * and reloads the level shown.
     */
    public final void onLeft() {
        switch (screenState) {
            case 0:
                moveDir = 1;
                return;
            case 3:
            case 17:
                // At column 0 subtracting -(n - 1) lands on column n - 1, the last entry of list
                // 185; otherwise one step left.
                menuSelection[0] -= menuSelection[0] == 0 ? -(getListLength(185) - 1) : 1;
                listTextCache = null;
                menuSelection[1] = upgradeState[menuSelection[0]][2];
                // The overview shows the next level to buy, so it adds one; past the nine levels
                // the value becomes -1.
                if (screenState == 3) {
                    menuSelection[1]++;
                }
                if (menuSelection[1] >= upgradeRanges[menuSelection[0]].length) {
                    menuSelection[1] = -1;
                }
                listScroll = 0;
                GameScreen2.repaintCountdown = 1;
                menuDirection = 1;
                return;
            case 13:
            case 16:
                menuSelection[0] -= menuSelection[0] == 0 ? -(getListLength(186) - 1) : 1;
                listTextCache = null;
                listScroll = 0;
                GameScreen2.repaintCountdown = 1;
                break;
            default:
                break;
        }
    }

    public final void onRight() {
        switch (screenState) {
            case 0:
                moveDir = 2;
                return;
            case 3:
            case 17:
                menuSelection[0] += menuSelection[0] == getListLength(185) - 1 ? -(getListLength(185) - 1) : 1;
                listTextCache = null;
                menuSelection[1] = upgradeState[menuSelection[0]][2];
                if (screenState == 3) {
                    menuSelection[1]++;
                }
                if (menuSelection[1] >= upgradeRanges[menuSelection[0]].length) {
                    menuSelection[1] = -1;
                }
                listScroll = 0;
                GameScreen2.repaintCountdown = 1;
                menuDirection = 2;
                return;
            case 4:
                // Raises row 2 by one fixed unit, never past its maximum.
                if (upgradeState[2][0] < upgradeState[2][1]) {
                    upgradeState[2][0]++;
                }
                dirtyFlag = 1;
                return;
            case 5:
                if (upgradeState[4][0] < upgradeState[4][1]) {
                    upgradeState[4][0]++;
                }
                dirtyFlag = 1;
                break;
            case 13:
            case 16:
                menuSelection[0] += menuSelection[0] == getListLength(186) - 1 ? -(getListLength(186) - 1) : 1;
                listTextCache = null;
                listScroll = 0;
                GameScreen2.repaintCountdown = 1;
                return;
            default:
                break;
        }
    }

    /**
     * In play sets moveDir 3; on text screens scrolls up by four lines when more than four fit,
     * otherwise by one, never below 0.
     */
    public final void onUp() {
        switch (screenState) {
            case 0:
                moveDir = 3;
                return;
            case 2:
            case 6:
            case 7:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 25:
            case 26:
                if (listTop > 4) {
                    listScroll -= listScroll == 0 ? 0 : 4;
                    if (listScroll < 0) {
                        listScroll = 0;
                    }
                } else {
                    listScroll -= listScroll == 0 ? 0 : 1;
                }
                GameScreen2.repaintCountdown = 1;
                return;
            case 4:
                return;
            case 5:
                return;
            case 8:
                listScroll -= listScroll == 0 ? 0 : 1;
                GameScreen2.repaintCountdown = 1;
                return;
            case 9:
            case 10:
            case 11:
            case 12:
                SoundManager.queueSound(9);
                shopRow -= shopRow == 0 ? 0 : 1;
                GameScreen2.repaintCountdown = 1;
                break;
            // Moves the selection up and scrolls when it rises above the first visible line.
            case 15:
                selectedRow -= selectedRow == 0 ? 0 : 1;
                if (selectedRow < listScroll) {
                    listScroll--;
                }
                GameScreen2.repaintCountdown = 1;
                return;
            default:
                break;
        }
    }

    /**
     * In play sets moveDir 4; on text screens scrolls down, never past listCount - listTop, the
     * start of the last full page; the clamp to 0 covers text shorter than the box.
     */
    public final void onDown() {
        switch (screenState) {
            case 0:
                moveDir = 4;
                return;
            case 2:
            case 6:
            case 7:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 25:
            case 26:
                if (listTop > 4) {
                    listScroll += listScroll >= listCount - listTop ? 0 : 4;
                    if (listScroll > listCount - listTop) {
                        listScroll = listCount - listTop;
                    }
                    if (listScroll < 0) {
                        listScroll = 0;
                    }
                } else {
                    listScroll += listScroll >= listCount - listTop ? 0 : 1;
                }
                GameScreen2.repaintCountdown = 1;
                return;
            case 4:
                return;
            case 5:
                return;
            case 8:
                // Three save slots, 0-2.
                listScroll += listScroll == 2 ? 0 : 1;
                GameScreen2.repaintCountdown = 1;
                return;
            case 9:
            case 10:
            case 11:
            case 12:
                SoundManager.queueSound(9);
                // Stops at the last row of the menu.
                shopRow += shopRow >= menuLabels.length - 1 ? 0 : 1;
                GameScreen2.repaintCountdown = 1;
                break;
            case 15:
                // Moves the selection down and scrolls one line once it passes the last visible
                // line.
                selectedRow += selectedRow >= listCount - 1 ? 0 : 1;
                if (selectedRow >= listScroll + listTop) {
                    listScroll++;
                }
                GameScreen2.repaintCountdown = 1;
                return;
            default:
                break;
        }
    }

    /**
     * Handles number keys while the level runs. Codes 48, 49, 51, 55 and 57 are the MIDP Canvas
     * keys 0, 1, 3, 7 and 9.
     */
    public final void onKey(int key) {
        if (!playerDead && !enemyDefeated) {
            dirtyFlag = 1;
            // With cheatEnabled, airborne set and the player above row levelHeight + 2, the 3 key
            // toggles showQuestSpots and sets money to 2000000.
            if (key == 51 && cheatEnabled && airborne && playerRow < levelHeight + 2) {
                showQuestSpots = !showQuestSpots;
                money = 2000000;
            }
            // The 1 key toggles cheatEnabled while a snap move runs or it is already on, again
            // only above row levelHeight + 2.
            if (key == 49 && (isMoving || cheatEnabled) && playerRow < levelHeight + 2) {
                cheatEnabled = !cheatEnabled;
                if (cheatEnabled) {
                    showQuestSpots = false;
                }
            }
            if (screenState == 0) {
                switch (key) {
                    // Key 0 uses the selected consumable unless a transition is running.
                    case 48:
                        GameScreen2.repaintCountdown = 1;
                        if (transitionTimer > 0) {
                            return;
                        }
                        useItem(quickSlot);
                        break;
                    case 55:
                    case 57:
                        GameScreen2.repaintCountdown = 1;
                        // Keys 7 and 9 step quickSlot forward or back through 0-4 with wrap-around
                        // and stop at the first slot with a count, trying at most five. Example
                        // from -1 pressing 9: -2 wraps to 3.
                        for (int i = 0; i < itemStock.length; i++) {
                            quickSlot += key == 55 ? 1 : -1;
                            if (quickSlot == 5) {
                                quickSlot += key == 55 ? -5 : 5;
                            }
                            if (quickSlot < 0) {
                                quickSlot += 5;
                            }
                            if (itemStock[quickSlot] > 0) {
                                break;
                            }
                        }
                        // Drives the slot slide: a press while idle starts slotCooldown at 6;
                        // during 6-11 presses are ignored, 12-17 restart the hold at 12, and 18-23
                        // go back 12 frames. With no item held anywhere quickSlot returns to -1.
                        if (quickSlot >= 0 && itemStock[quickSlot] > 0) {
                            if (slotCooldown != 0) {
                                slotDir = key == 55 ? -1 : 1;
                            } else {
                                slotDir = 0;
                            }
                            if (slotCooldown == 0) {
                                slotCooldown = slotSpeed;
                                return;
                            }
                            if (slotCooldown < slotSpeed * 2) {
                                return;
                            }
                            if (slotCooldown < slotSpeed * 3) {
                                slotCooldown = slotSpeed * 2;
                                return;
                            }
                            if (slotCooldown < slotSpeed * 4) {
                                slotCooldown -= slotSpeed * 2;
                                return;
                            }
                            break;
                        }
                        quickSlot = -1;
                        return;
                    default:
                        break;
                }
            }
            return;
        }
    }

    /**
     * Sets the shown level to the one after the purchased level of the current column.
     */
    private static void selectNextLevel() {
        menuSelection[1] = upgradeState[menuSelection[0]][2] + 1;
    }

    /**
     * Allows levels up to (worldIndex + 1) * 2: level 2 in world 0, level 6 in world 2.
     */
    private static boolean canUpgrade() {
        if (menuSelection[1] <= (worldIndex + 1) * 2) {
            return true;
        }
        return false;
    }

    /**
     * Draws the player from the tier's nested animation table at the player pixel minus scroll.
     * When a list ends nextAnim takes over, and animB is a one-shot overlay dropped when it ends.
     * The player is not drawn while the ranged attack runs.
     */
    private static void drawPlayer(Graphics graphics) {
        if (popupTimer > 0 && popupTimer < popupDuration) {
            return;
        }
        if (lastAnimA != animStateA) {
            frameA = 0;
        }
        if (lastAnimB != animB) {
            frameB = 0;
        }
        if (frameA >= getNestedLength(introAnimIds[tierIndex], animStateA)) {
            if (nextAnim >= 0) {
                animStateA = nextAnim;
                nextAnim = -1;
            }
            frameA = 0;
        }
        if (animB < 0 || frameB >= getNestedLength(introAnimIds[tierIndex], animB)) {
            animB = -1;
            lastAnimB = -1;
            frameB = 0;
        }
        if (lastAnimA != animStateA) {
            frameA = 0;
        }
        if (lastAnimB != animB) {
            frameB = 0;
        }
        // Frame value 1068 is a marker: the screen is filled with one colour and the marker frame
        // is skipped.
        if (getNestedValue(introAnimIds[tierIndex], animStateA, frameA) == 1068) {
            clipToScreen(graphics);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            frameA++;
        }
        if (animB >= 0) {
            int overlay = getNestedValue(introAnimIds[tierIndex], animB, frameB);
            drawSpritesClipped(graphics, directGraphics, overlay, playerX - scrollX, playerY - scrollY, clipRect);
            frameB++;
        }
        int sprite = getNestedValue(introAnimIds[tierIndex], animStateA, frameA);
        drawSpritesClipped(graphics, directGraphics, sprite, playerX - scrollX, playerY - scrollY, clipRect);
        // While flashFrames counts down, the list-136 overlay is drawn and frameA holds; otherwise
        // frames advance only on screen 0, so the message screen freezes the pose.
        if (flashFrames > 0) {
            drawSpritesClipped(graphics, directGraphics, getListValue(136, flashFrames), playerX - scrollX, playerY - scrollY, clipRect);
            flashFrames--;
        } else if (screenState == 0) {
            frameA++;
        }
        lastAnimA = animStateA;
        lastAnimB = animB;
    }

    /**
     * Draws the second sprite at npcPixelX/npcPixelY, 32 pixels up: the lower layer from
     * animFrameSet unless animId is 150, then the body from animId, which loops. While
     * hitFlashTimer runs, four overlays are scattered up to 24 pixels around it.
     */
    private static void drawEnemy(Graphics graphics) {
        if (lastAnimId != animId) {
            animTick = 0;
        }
        if (lastFrameSet != animFrameSet) {
            animFrame = 0;
        }
        int legs = getListValue(animFrameSet, animFrame);
        if (animId != 150) {
            drawSpritesClipped(graphics, directGraphics, legs, npcPixelX - scrollX, npcPixelY - scrollY - 32, clipRect);
        }
        int body = getListValue(animId, animTick);
        drawSpritesClipped(graphics, directGraphics, body, npcPixelX - scrollX, npcPixelY - scrollY - 32, clipRect);
        if (body == 1068) {
            clipToScreen(graphics);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            animTick++;
        }
        if (hitFlashTimer > 0) {
            for (int i = 0; i < 4; i++) {
                drawSpritesClipped(graphics, directGraphics, getListValue(136, hitFlashTimer),
                        npcPixelX - scrollX + nextRandom(48) - 24, npcPixelY - scrollY + nextRandom(48) - 48 - 16, clipRect);
            }
            hitFlashTimer--;
        }
        animTick++;
        if (animTick >= getListLength(animId)) {
            animTick = 0;
        }
        lastAnimId = animId;
        // While play runs the attack overlay is drawn and the lower layer advances, holding its
        // last frame; after the end it keeps going only mid-animation, otherwise a finished level
        // forces animId 137.
        if (!enemyDefeated && !playerDead || animId != 137 && animTick < getListLength(animId) - 1 && animTick != 0) {
            if (attackAnim > 0) {
                drawSpritesClipped(graphics, directGraphics, getListValue(attackAnim, attackFrame), npcPixelX - scrollX,
                        npcPixelY - scrollY - 32, clipRect);
            }
            animFrame++;
            if (animFrame >= getListLength(animFrameSet)) {
                animFrame = getListLength(animFrameSet) - 1;
            }
            lastFrameSet = animFrameSet;
            return;
        }
        if (playerDead) {
            animId = 137;
        }
    }

    /**
     * Draws each particle at its tile with its frame wrapped by the length of list 132, ages it
     * and removes it at its last frame; i steps back after a removal so no entry is skipped.
     */
    private static void drawParticles(Graphics graphics, DirectGraphics direct) {
        for (int i = 0; i < particleQueue.size(); i++) {
            short[] particle = (short[]) particleQueue.elementAt(i);
            int frame = particle[4];
            if (frame >= getListLength(132)) {
                frame %= getListLength(132);
            }
            drawSprite(particle[0], particle[1], particle[2], particle[3], getListValue(132, frame), graphics, direct, clipRect);
            particle[4]++;
            if (particle[4] >= particle[5]) {
                particleQueue.removeElementAt(i);
                i--;
            } else {
                particleQueue.setElementAt(particle, i);
            }
        }
    }

    /**
     * Draws popups lying 30-291 pixels down the screen and drops those outside. Each drifts
     * nextRandom(5) - 2 pixels sideways and 2 up per frame for 10 frames.
     */
    private static void drawPopups(Graphics graphics) {
        int color = 0;
        for (int i = 0; i < popupQueue.size(); i++) {
            int[] popup = (int[]) popupQueue.elementAt(i);
            int x = popup[1] - scrollX;
            int y = popup[2] - scrollY;
            if (y >= 30 && y <= 291) {
                if (popup[4] - popup[3] == 5 && popup[0] == getListValue(203, 3)) {
                    SoundManager.queueSound(4);
                }
                // Kind 1 is a text id, drawn in another colour for entries 0 and 4 of list 202;
                // kinds 0 and 3 are numbers with their own colours.
                if (popup[5] != 0 && popup[5] != 3) {
                    if (popup[5] == 1) {
                        if (popup[0] != getListValue(202, 0) && popup[0] != getListValue(202, 4)) {
                            drawLabelAligned(popup[0], x, y, 3, 0, graphics, 9482448);
                        } else {
                            drawLabelAligned(popup[0], x, y, 3, 0, graphics, 16711680);
                        }
                    }
                } else {
                    if (popup[5] == 0) {
                        color = 16777215;
                    } else if (popup[5] == 3) {
                        color = 2293538;
                    }
                    if (popup[4] - popup[3] > 5) {
                        drawNumber(popup[0], x, y, 3, 0, graphics, color);
                    } else {
                        drawNumber(popup[0], x, y, 3, 0, graphics, color);
                    }
                }
                popup[1] += nextRandom(5) - 2;
                popup[2] -= 2;
                popup[3]--;
                if (popup[3] <= 0) {
                    popupQueue.removeElementAt(i);
                    i--;
                } else {
                    popupQueue.setElementAt(popup, i);
                }
                // The loop stops after a popup younger than 8 frames, so popups behind it wait and
                // appear one after another.
                if (popup[4] - popup[3] < 8) {
                    return;
                }
            } else {
                popupQueue.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Shown once the end animation reaches state 39 or 40: text 263 centred, with end pieces
     * placed from its measured width.
     */
    private static void drawBanner(Graphics graphics, DirectGraphics direct) {
        if (animStateA == 40 || animStateA == 39) {
            int width = measureTextWidth(0, 263);
            clipToScreen(graphics);
            drawSprites(graphics, direct, 1110, 120 - width / 2, 160);
            drawSprites(graphics, direct, 1111, 120, 160);
            drawSprites(graphics, direct, 1112, 120 + width / 2, 160);
            drawLabel(263, 120, 160, 3, graphics, 16720418);
        }
    }

    /**
     * Screen 25 draws the text panel with header 246 set by setScreen, under title 264.
     */
    private static void drawStatus(Graphics graphics) {
        drawTextPanel(0, graphics);
        drawTitle(264, graphics);
    }

    // The tile buffer is a ring of 11x14 tiles; only the rows/columns that scroll into view get redrawn.
    private static void drawMap(Graphics graphics) {
        // Camera clamp: 0-143 horizontally (384 - 240 - 1) and 0-8559 vertically (8880 - 320 - 1).
        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        if (scrollX > mapPixelWidth - 240 - 1) {
            scrollX = mapPixelWidth - 240 - 1;
        }
        if (scrollY > mapPixelHeight - 320 - 1) {
            scrollY = mapPixelHeight - 320 - 1;
        }
        tileStartX = scrollX / 24;
        tileStartY = scrollY / 24;
        tileDeltaX = lastScrollX / 24 - tileStartX;
        tileDeltaY = lastScrollY / 24 - tileStartY;
        // Updates only the scrolled edge when the camera moved at most one tile each way and no
        // full redraw is pending; otherwise refreshTiles rewrites the whole ring.
        if (tileDeltaX <= 1 && tileDeltaX >= -1 && tileDeltaY <= 1 && tileDeltaY >= -1 && redrawCount <= 0) {
            // Vertical move: +1 (camera moved up) shifts the ring up and writes map row tileStartY
            // into the freed slot; -1 (moved down) writes row tileStartY + 13 into the slot that
            // scrolled out at the top, then advances the shift.
            if (tileDeltaY != 0) {
                int row = tileStartY;
                int bufferRow;
                if (tileDeltaY > 0) {
                    if (--tileShiftY < 0) {
                        tileShiftY = 13;
                    }
                    bufferRow = tileShiftY;
                } else {
                    bufferRow = tileShiftY;
                    if (++tileShiftY == 14) {
                        tileShiftY = 0;
                    }
                    row += 13;
                }
                // Starts at the rightmost visible column, adding tileDeltaX because the column
                // ring is updated after this, so the row is drawn in the old column alignment; x
                // wraps from below 0 to 240.
                int index = row * mapCols + tileStartX + tileDeltaX + 11 - 1;
                int y = bufferRow * 24;
                offsetY = tileShiftY * 24;
                int x = offsetX - 24;
                for (int n = 11; n > 0; n--) {
                    if (x < 0) {
                        x = 240;
                    }
                    drawTile(x, y, index, bufferGraphics);
                    index--;
                    x -= 24;
                }
                tileDeltaY = 0;
            }
            // One-column move, handled the same way with 14 tiles drawn bottom to top and y
            // wrapping to 312.
            if (tileDeltaX != 0) {
                int col = tileStartX;
                int bufferCol;
                if (tileDeltaX > 0) {
                    if (--tileShiftX < 0) {
                        tileShiftX = 10;
                    }
                    bufferCol = tileShiftX;
                } else {
                    bufferCol = tileShiftX;
                    if (++tileShiftX == 11) {
                        tileShiftX = 0;
                    }
                    col += 10;
                }
                int index = col + (tileStartY + 14 - 1) * mapCols;
                int x = bufferCol * 24;
                offsetX = tileShiftX * 24;
                int y = offsetY - 24;
                for (int n = 14; n > 0; n--) {
                    if (y < 0) {
                        y = 312;
                    }
                    drawTile(x, y, index, bufferGraphics);
                    index -= mapCols;
                    y -= 24;
                }
                tileDeltaX = 0;
            }
        } else {
            refreshTiles();
        }
        // The ring is blitted in four pieces 264 (11 tiles) and 336 (14 tiles) apart so its
        // wrapped parts line up, shifted by the sub-tile scroll remainder.
        int x = -(scrollX % 24) - offsetX;
        int y = -(scrollY % 24) - offsetY;
        setClipIfVisible2(clipRect, graphics);
        graphics.drawImage(bgImage, x, y, 20);
        graphics.drawImage(bgImage, 264 + x, y, 20);
        graphics.drawImage(bgImage, x, 336 + y, 20);
        graphics.drawImage(bgImage, 264 + x, 336 + y, 20);
        lastScrollX = scrollX;
        lastScrollY = scrollY;
    }

    /**
     * Rewrites all 11 by 14 buffer cells from the bottom-right visible tile backwards. Example at
     * tileStart (0, 0): index starts at 10 + 13 * 16 = 218, and after 11 decrements per row
     * another 5 reach the end of the row above. Ring shifts return to 0 and redrawCount drops by
     * one.
     */
    private static void refreshTiles() {
        int index = Math.min(tileStartX + 11, mapCols + 1) - 1 + (Math.min(tileStartY + 14, mapRows + 1) - 1) * mapCols;
        for (int y = 312; y >= 0; y -= 24) {
            for (int x = 240; x >= 0; x -= 24) {
                drawTile(x, y, index, bufferGraphics);
                index--;
            }
            index -= mapCols - 11;
        }
        tileShiftX = 0;
        tileShiftY = 0;
        offsetX = 0;
        offsetY = 0;
        redrawCount -= redrawCount > 0 ? 1 : 0;
    }

    /**
     * Redraws one map cell in the ring if it lies in the visible 11 by 14 window: its slot is
     * counted back from the bottom-right corner and shifted by the ring offsets, wrapping at 264
     * and 336. Call it after changing a cell so the buffer matches levelData.
     */
    private static void drawTileAt(int col, int row, int index) {
        int lastCol = Math.min(tileStartX + 11, mapCols + 1) - 1;
        int lastRow = Math.min(tileStartY + 14, mapRows + 1) - 1;
        int x = 240 - 24 * (lastCol - col);
        int y = 312 - 24 * (lastRow - row);
        if (lastCol >= col && lastRow >= row && lastCol - col <= 11 && lastRow - row <= 14) {
            x += offsetX;
            y += offsetY;
            if (x >= 264) {
                x -= 264;
            }
            if (y >= 336) {
                y -= 336;
            }
            drawTile(x, y, index, bufferGraphics);
        }
    }

    /**
     * Places a sprite at the centre of tile (col, row) plus a pixel offset, converted to screen
     * coordinates.
     */
    private static void drawSprite(int col, int row, int pixelX, int pixelY, int sprite, Graphics graphics,
            DirectGraphics direct, int[] clip) {
        drawSpritesClipped(graphics, direct, sprite, col * 24 + pixelX - scrollX + 12, row * 24 + pixelY - scrollY + 12, clip);
    }

    /**
     * Draws a surface tile straight onto the screen over the backdrop; tiles 1 and 2, and cells
     * outside the clip, are skipped.
     */
    private static void drawTileOverlay(int col, int row, int tile, Graphics graphics, int[] clip) {
        if (tile != 1 && tile != 2) {
            int x = col * 24 - scrollX;
            int y = row * 24 - scrollY;
            if (setClipIfVisible2(clip, graphics) && clipIfVisible(x, y, 24, 24, graphics)) {
                graphics.drawImage(tileSheet, x - tileOffsetX[tile], y - tileOffsetY[tile], 20);
            }
            return;
        }
    }

    /**
     * Draws one map cell into the ring. Tiles 1 and 2 draw nothing. Others get a shaded fill, then
     * for isSolid tiles an edge piece, then the tile's own piece, except dirt 51-53, which stops
     * after the edge.
     */
    private static void drawTile(int x, int y, int index, Graphics graphics) {
        graphics.setClip(x, y, 24, 24);
        int[] neighbours = new int[4];
        byte tile;
        if ((tile = levelData[index]) != 1 && tile != 2) {
            // The shade follows the map row of the cell.
            tintColor = colorForRow(rowOf(index));
            graphics.setColor(tintColor[0], tintColor[1], tintColor[2]);
            graphics.fillRect(x, y, 24, 24);
            if (isSolid(tile)) {
                int col = colOf(index);
                int row = rowOf(index);
                // Mask bits are set where a neighbour is open; off-map neighbours read
                // -1 and set nothing. Example: left and below set gives 1 + 8 = 9, piece 62.
                neighbours[0] = isOpen(tileAtRelative(col, row, index, -1, 0)) ? 1 : 0;
                neighbours[1] = isOpen(tileAtRelative(col, row, index, 1, 0)) ? 1 : 0;
                neighbours[2] = isOpen(tileAtRelative(col, row, index, 0, -1)) ? 1 : 0;
                neighbours[3] = isOpen(tileAtRelative(col, row, index, 0, 1)) ? 1 : 0;
                // edge tiles start at 53 and are indexed by a 4-bit neighbour mask
                int edge = 53 + (neighbours[0] + (neighbours[1] << 1) + (neighbours[2] << 2) + (neighbours[3] << 3));
                graphics.drawImage(tileSheet, x - tileOffsetX[edge], y - tileOffsetY[edge], 20);
                if (tile >= 51 && tile <= 53) {
                    return;
                }
            }
            if (tile >= 0 && tile <= tileOffsetX.length) {
                graphics.drawImage(tileSheet, x - tileOffsetX[tile], y - tileOffsetY[tile], 20);
            }
            return;
        }
    }

    /**
     * Each channel is (A + B) * row / 370. Example row 185: red (28 + 145) * 185 / 370 = 86.
     */
    private static int[] colorForRow(int row) {
        int[] color = new int[3];
        color[0] = (bgColorA[0] + bgColorB[0]) * row / mapRows;
        color[1] = (bgColorA[1] + bgColorB[1]) * row / mapRows;
        color[2] = (bgColorA[2] + bgColorB[2]) * row / mapRows;
        return color;
    }

    /**
     * Drives and draws the HUD figure. From idle 228 it switches to 229 during a snap move, 231
     * while flashing, 232 on the end animations, 233 or 234 for the teleport states 41 and 42.
     * When a list ends the chain picks the next; on screen 2 it runs 236, loops 235 while the
     * message shows, and after 237 returns to play through setScreen(0), or shows the next queued
     * message through setScreen(2).
     */
    private static void drawHudFigure(int x, int y, Graphics graphics, DirectGraphics direct) {
        if (introState == 228) {
            if (isMoving) {
                introState = 229;
                introFrame = 0;
            } else if (flashFrames > 0) {
                introState = 231;
                introFrame = 0;
            } else if (animStateA != 38 && animStateA != 37) {
                if (animStateA == 41) {
                    introState = 233;
                    introFrame = 0;
                } else if (animStateA == 42) {
                    introState = 234;
                    introFrame = 0;
                }
            } else {
                introState = 232;
                introFrame = 0;
            }
        }
        if (introFrame >= getListLength(introState)) {
            if (playerDead && (introState == 231 || introState == 228)) {
                introState = 232;
                introFrame = 0;
            } else if (playerDead && introState == 232) {
                introState = 232;
                introFrame = getListLength(232) - 1;
            } else if (introState == 236) {
                introState = 235;
                introFrame = 0;
            } else if (introState == 235 && screenState == 2) {
                introState = 235;
                introFrame = 0;
            } else if (introState == 237) {
                introState = 234;
                introFrame = 0;
                setScreen(menuQueue.size() > 1 ? 2 : 0);
            } else if (introState == 228 && screenState == 2) {
                introState = 233;
                introFrame = 0;
            } else if (introState == 234 && screenState == 2) {
                introState = 236;
                introFrame = 0;
            } else if (introState == 233 && screenState == 2) {
                introState = 236;
                introFrame = 0;
            } else if (introState == 235) {
                introState = 237;
                introFrame = 0;
            } else {
                introState = 228;
                introFrame = 0;
            }
        }
        drawSprites(graphics, direct, getListValue(introState, introFrame), x, y);
        introFrame++;
    }

    /**
     * Draws the play HUD: frame, soft-key labels, cargo dots, the bars for rows 2 and 4, money,
     * the consumable slot, the HUD figure, the request counters, and the depth and score readouts.
     */
    private static void drawHud(Graphics graphics) {
        drawSprites(graphics, directGraphics, 8, 120, 0);
        drawSprites(graphics, directGraphics, 9, 0, 0);
        drawSprites(graphics, directGraphics, 12, 240, 0);
        drawSprites(graphics, directGraphics, 11, 120, 0);
        drawSprites(graphics, directGraphics, 1, 120, 320);
        drawSprites(graphics, directGraphics, 7, 0, 320);
        drawSprites(graphics, directGraphics, 2, 240, 320);
        drawSprites(graphics, directGraphics, 3, 120, 320);
        if (screenState == 0) {
            drawLabel(getListValue(173, 13), 26, 315, 33, graphics, 14614272);
            drawLabel(getListValue(173, 0), 216, 315, 33, graphics, 14614272);
        } else if (screenState == 2) {
            drawLabel(getListValue(173, 8), 26, 315, 33, graphics, 14614272);
            drawSprites(graphics, directGraphics, 1107, 240, 320);
        }
        clipToScreen(graphics);
        int dot = 0;
        graphics.setColor(12427306);
        // 40 dots of two cargo units each: the first count / 2 in one colour, the rest up to
        // capacity / 2 in a second, beyond capacity a third. Example 7 of 10: 3, 2 and 35 dots.
        for (int dotRow = 0; dotRow < 4; dotRow++) {
            for (int dotCol = 0; dotCol < 10; dotCol++) {
                if (dot >= upgradeState[5][1] >> 1) {
                    graphics.setColor(2236962);
                } else if (dot >= upgradeState[5][0] >> 1) {
                    graphics.setColor(0);
                }
                graphics.fillRect(120 + (dotCol - 5) * 3, 313 - dotRow * 3, 2, 2);
                dot++;
            }
        }
        int healthX = getElementPosition(10, 0)[0];
        int healthY = getElementPosition(10, 0)[1];
        int healthWidth = getElementPosition(10, 1)[0] - healthX;
        int healthHeight = getElementPosition(10, 1)[1] - healthY;
        clipToScreen(graphics);
        graphics.setColor(0);
        // Row 2 bar: everything right of current * width / maximum is covered in black, so the
        // visible part shrinks from the right.
        int filled = upgradeState[2][0] * healthWidth / upgradeState[2][1];
        graphics.fillRect(healthX + filled, healthY, healthWidth - filled, healthHeight);
        int staminaX = getElementPosition(13, 0)[0];
        int staminaY = getElementPosition(13, 0)[1];
        int staminaWidth = getElementPosition(13, 1)[0] - staminaX;
        int staminaHeight = getElementPosition(13, 1)[1] - staminaY;
        // Row 4 bar, drawn the same way 240 pixels to the right.
        graphics.fillRect(240 + staminaX, staminaY, staminaWidth - upgradeState[4][0] * staminaWidth / upgradeState[4][1], staminaHeight);
        drawPrice(money, 120, 8, 17, graphics);
        if (slotCooldown > 0 && quickSlot >= 0) {
            // Slot slide: below 12 frames lift runs -6 to -1 and the slot sits 2 pixels per step
            // below its rest position; 12-18 it rests; above 18 it sinks again; at 31 it is
            // cleared.
            int lift;
            if (slotCooldown < slotSpeed << 1) {
                lift = slotCooldown - (slotSpeed << 1);
            } else if (slotCooldown > slotSpeed * 3) {
                lift = slotSpeed * 3 - slotCooldown;
            } else {
                lift = 0;
            }
            drawSprites(graphics, directGraphics, slotDir == -1 ? 5 : slotDir == 1 ? 6 : 4, 120, 320 - lift * 2);
            drawSprites(graphics, directGraphics, getListValue(159, quickSlot), 120,
                    320 - lift * 2 + getElementPosition(getListValue(159, quickSlot), 0)[1] - 2);
            slotCooldown++;
            if (slotCooldown > slotSpeed * 5) {
                slotCooldown = 0;
            }
        }
        drawHudFigure(240 + getElementPosition(13, 2)[0], getElementPosition(13, 2)[1], graphics, directGraphics);
        if (encounterActive) {
            drawSprites(graphics, directGraphics, getListValue(160, encounterStats[3]), 210, 85);
            int remaining = encounterStats[2] - itemCounts[encounterStats[3]];
            drawNumber(remaining < 0 ? 0 : remaining, 235, 85, 10, 0, graphics, 14614272);
            // With 10 seconds or fewer the count blinks, skipped every fourth frame.
            if (encounterStats[4] > 10) {
                drawNumber(encounterStats[4], 235, 85 + getFontHeight(0) + 2, 10, 0, graphics, 14614272);
            } else if (frameCounter % 4L != 0L) {
                drawNumber(encounterStats[4], 235, 85 + getFontHeight(0) + 2, 10, 0, graphics, 16720418);
            }
        }
        int depth;
        // Depth readout is (playerRow - levelHeight + 2) * 10; at or above the surface the negated
        // value is shown in another colour.
        if ((depth = (playerRow - levelHeight + 2) * 10) <= 0) {
            drawNumber(-depth, 1, 30, 20, 0, graphics, 9482448);
        } else {
            drawNumber(depth, 1, 30, 20, 0, graphics, 16729156);
        }
        drawNumber(score, 1, 30 + getFontHeight(0) + 2, 20, 0, graphics, 16777215);
    }

    /**
     * Centres the rows 22 pixels apart around y 160 with top = 160 - (n * 22 - 44) / 2; four rows
     * sit at 138, 160, 182 and 204.
     */
    public static final void drawMenu(Graphics graphics, DirectGraphics direct) {
        clearScreen();
        graphics.drawImage(bgImage, 0, 0, 20);
        int top = 160 - (menuLabels.length * 22 - 22 - 22) / 2;
        for (int i = 0; i < menuLabels.length; i++) {
            drawSprites(graphics, directGraphics, i == shopRow ? 21 : 20, 120, top + i * 22);
            drawLabel(menuLabels[i], 120, top + i * 22, 3, graphics, i == shopRow ? 16720418 : 9482448);
        }
        drawTitle(menuTitleId, graphics);
        drawCornerIcon(graphics, direct);
        drawSoftKeyLabels(getListValue(173, 2), getListValue(173, 1), graphics);
    }

    /**
     * Draws the static screens; the title always uses menuLabels[shopRow], so the menu that opened
     * the screen must have set menuLabels.
     */
    private static void drawScreen(int screen, Graphics graphics) {
        clipToScreen(graphics);
        switch (screen) {
            case 3:
            case 13:
            case 16:
            case 17:
            case 26:
                drawUpgradeScreen(graphics);
                break;
            case 4: {
                clearScreen();
                graphics.drawImage(bgImage, 0, 0, 0);
                drawMoney(graphics);
                // Gauge frame scales the current value onto the list: current * (frames - 1) /
                // maximum.
                int frame = upgradeState[2][0] * (getListLength(239) - 1) / upgradeState[2][1];
                drawSprites(graphics, directGraphics, getListValue(239, frame), 120, 160);
                // Price of a full refill: missing whole units (shifted right by 4) times the world
                // price.
                drawPrice((upgradeState[2][1] - upgradeState[2][0] >> 4) * repairPrices[worldIndex],
                        120 + getElementPosition(89, 0)[0], 160 + getElementPosition(89, 0)[1], 3, graphics);
                int labelX = 120 + getElementPosition(89, 1)[0];
                int labelY = 160 + getElementPosition(89, 1)[1];
                drawLabel(getListValue(184, worldIndex), labelX, labelY, 3, graphics, 16777215);
                drawSoftKeyLabels(getListValue(173, 11), getListValue(173, 1), graphics);
                break;
            }
            case 5: {
                clearScreen();
                graphics.drawImage(bgImage, 0, 0, 0);
                drawMoney(graphics);
                int frame = upgradeState[4][0] * (getListLength(238) - 1) / upgradeState[4][1];
                drawSprites(graphics, directGraphics, getListValue(238, frame), 120, 160);
                drawPrice((upgradeState[4][1] - upgradeState[4][0] >> 4) * fuelPrices[worldIndex],
                        120 + getElementPosition(60, 0)[0], 160 + getElementPosition(60, 0)[1], 3, graphics);
                int labelX = 120 + getElementPosition(60, 1)[0];
                int labelY = 160 + getElementPosition(60, 1)[1];
                drawLabel(getListValue(183, worldIndex), labelX, labelY, 3, graphics, 16777215);
                drawSoftKeyLabels(getListValue(173, 12), getListValue(173, 1), graphics);
                break;
            }
            case 6:
            case 18: {
                clearScreen();
                graphics.drawImage(bgImage, 0, 0, 0);
                drawSprites(graphics, directGraphics, 32, 120, 160);
                int left = 120 + getElementPosition(33, 0)[0];
                int top = 160 + getElementPosition(33, 0)[1];
                int right = 120 + getElementPosition(33, 1)[0];
                int bottom = 160 + getElementPosition(33, 1)[1];
                int quest = 0;
                // Shows the text of the first active npcState; with none only the box, scroll bar
                // and icon are drawn.
                while (quest < npcStates.length) {
                    if (npcStates[quest][0] != 1) {
                        quest++;
                        continue;
                    }
                    if (listTextCache == null) {
                        listTextCache = splitLines(npcStates[quest][3], right - left, 0);
                        listCount = listTextCache.size();
                        listTop = (bottom - top) / getFontHeight(0);
                    }
                    drawLines(npcStates[quest][3], 120, top, 17, 0, graphics, listTextCache, listScroll, listTop, 16777215);
                    break;
                }
                drawScrollBar(listScroll, listCount - listTop, 4, graphics, directGraphics);
                drawSoftKeyLabels(-1, getListValue(173, 1), graphics);
                drawCornerIcon(graphics, directGraphics);
                break;
            }
            case 7:
            case 15:
                drawInventory(graphics);
                break;
            case 8:
            case 24:
                drawSaveScreen(graphics);
                drawCornerIcon(graphics, directGraphics);
                break;
            case 14:
            case 20:
                drawEncounterScreen(graphics);
                drawCornerIcon(graphics, directGraphics);
                break;
            case 19: {
                clearScreen();
                graphics.drawImage(bgImage, 0, 0, 0);
                drawSprites(graphics, directGraphics, 32, 120, 160);
                int left = 120 + getElementPosition(33, 0)[0];
                int top = 160 + getElementPosition(33, 0)[1];
                int right = 120 + getElementPosition(33, 1)[0];
                int bottom = 160 + getElementPosition(33, 1)[1];
                if (encounterStates[selectedRow][0] == 1) {
                    if (listTextCache == null) {
                        listTextCache = splitLines(encounterStates[selectedRow][3], right - left, 0);
                        listCount = listTextCache.size();
                        listTop = (bottom - top) / getFontHeight(0);
                    }
                    drawLines(encounterStates[selectedRow][3], 120, top, 17, 0, graphics, listTextCache, listScroll,
                            listTop, 16777215);
                    drawSoftKeyLabels(getListValue(173, 19), getListValue(173, 1), graphics);
                } else {
                    drawLabelAligned(getListValue(204, 6), left, top, 20, 0, graphics, 16777215);
                    listTop = 1;
                    listCount = 1;
                    drawSoftKeyLabels(-1, getListValue(173, 1), graphics);
                }
                drawScrollBar(listScroll, listCount - listTop, 4, graphics, directGraphics);
                drawCornerIcon(graphics, directGraphics);
                break;
            }
            default:
                break;
        }
        drawTitle(menuLabels[shopRow], graphics);
    }

    private static void drawMoney(Graphics graphics) {
        int x = getElementPosition(19, 0)[0];
        int y = getElementPosition(19, 0)[1];
        drawPrice(money, 240 + x, y, 3, graphics);
    }

    public static final void drawCornerIcon(Graphics graphics, DirectGraphics direct) {
        drawSprites(graphics, direct, 1104, 240, 0);
    }

    // Draws an amount preceded by the currency label.
    private static void drawPrice(int value, int x, int y, int anchor, Graphics graphics) {
        int valueX = x;
        // Anchor bits from Graphics: LEFT (4) puts the label at x and the number after its width,
        // RIGHT (8) puts the label left of x, HCENTER (1) puts it left of half the number's width.
        if ((anchor & 4) == 4) {
            drawLabelAligned(247, x, y, anchor ^ 4, 0, graphics, 505107);
            valueX += measureTextWidth(0, 247);
        } else if ((anchor & 8) == 8) {
            drawLabelAligned(247, x - measureTextWidth(0, 247) - 1, y, anchor ^ 4, 0, graphics, 505107);
            valueX++;
        } else if ((anchor & 1) == 1) {
            drawLabelAligned(247, x - (measureNumber(value, 0) >> 1) - 1, y, anchor, 0, graphics, 505107);
            valueX++;
        }
        drawNumber(value, valueX, y, anchor, 0, graphics, 14614272);
    }

    /**
     * Places thumb sprite 90 at top + (bottom - top) * position / range on the track of the chosen
     * layout element; range 0 means everything fits and nothing is drawn. Example position 2 of 4
     * puts it half way.
     */
    private static void drawScrollBar(int position, int range, int layout, Graphics graphics, DirectGraphics direct) {
        if (range <= 0) {
            return;
        }
        int x = 0;
        int top = 0;
        int bottom = 0;
        switch (layout) {
            case 0:
                x = 120 + getElementPosition(29, 2)[0];
                top = 160 + getElementPosition(29, 2)[1];
                bottom = 160 + getElementPosition(29, 3)[1];
                break;
            case 1:
                x = 120 + getElementPosition(37, 2)[0];
                top = 320 + getElementPosition(37, 2)[1];
                bottom = 320 + getElementPosition(37, 3)[1];
                break;
            case 2:
                x = 120 + getElementPosition(23, 2)[0];
                top = 320 + getElementPosition(23, 2)[1];
                bottom = 320 + getElementPosition(23, 3)[1];
                break;
            case 3:
                x = 120 + getElementPosition(35, 2)[0];
                top = 160 + getElementPosition(35, 2)[1];
                bottom = 160 + getElementPosition(35, 3)[1];
                break;
            case 4:
                x = 120 + getElementPosition(33, 2)[0];
                top = 160 + getElementPosition(33, 2)[1];
                bottom = 160 + getElementPosition(33, 3)[1];
                break;
            default:
                break;
        }
        if (position < 0) {
            position = 0;
        }
        drawSprites(graphics, direct, 90, x, top + (bottom - top) * position / range);
    }

    /**
     * Wraps the title to width 20 and draws every line at layout element 17.
     */
    public static final void drawTitle(int textId, Graphics graphics) {
        int x = getElementPosition(17, 0)[0];
        int y = getElementPosition(17, 0)[1];
        Vector lines = splitLines(textId, 20, 0);
        drawLines(textId, x, y + 3, 3, 0, graphics, lines, 0, lines.size(), 7377072);
    }

    /**
     * Modes 0 and 1 draw a full-screen text box, mode 1 taking its text from the head of
     * menuQueue; mode 2 draws the message panel over play. The text is wrapped once into
     * listTextCache and scrolling restarts at 0.
     */
    public static final void drawTextPanel(int mode, Graphics graphics) {
        if (mode != 0 && mode != 1) {
            if (mode == 2) {
                // Slide offset is stepWidth * step - 240: with a 10-frame list, step 3 places the
                // panel 168 pixels left; during 237 the steps count backwards so it slides out.
                if (introState == 235 || introState == 236 || introState == 237) {
                    int step = 1;
                    int steps = 1;
                    if (introState == 236 || introState == 237) {
                        step = introFrame;
                        steps = getListLength(introState);
                        if (introState == 237) {
                            step = steps - step;
                        }
                    }
                    clipToScreen(graphics);
                    int left = 120 + getElementPosition(35, 4)[0];
                    int top = 160 + getElementPosition(35, 4)[1];
                    int right = 120 + getElementPosition(35, 5)[0];
                    int bottom = 160 + getElementPosition(35, 5)[1];
                    int stepWidth = 240 / steps;
                    graphics.setColor(0);
                    graphics.fillRect(left + (stepWidth * step - 240), top, right - left, bottom - top);
                    drawSprites(graphics, directGraphics, 34, 120 + (stepWidth * step - 240), 160);
                }
                int left = 120 + getElementPosition(35, 0)[0];
                int top = 160 + getElementPosition(35, 0)[1];
                int right = 120 + getElementPosition(35, 1)[0];
                int bottom = 160 + getElementPosition(35, 1)[1];
                if (listTextCache == null) {
                    headerId = ((int[]) menuQueue.elementAt(0))[1];
                    listTextCache = splitLines(headerId, right - left, 0);
                    listTop = (bottom - top) / getFontHeight(0);
                    listCount = listTextCache.size();
                    listScroll = 0;
                }
                if (introState == 235) {
                    drawLines(headerId, (left + right) / 2, top, 17, 0, graphics, listTextCache, listScroll, listTop, 9482448);
                    drawScrollBar(listScroll, listCount - listTop, 3, graphics, directGraphics);
                }
            }
        } else {
            clearScreen();
            graphics.drawImage(bgImage, 0, 0, 0);
            drawSprites(graphics, directGraphics, 32, 120, 160);
            int left = 120 + getElementPosition(33, 0)[0];
            int top = 160 + getElementPosition(33, 0)[1];
            int right = 120 + getElementPosition(33, 1)[0];
            int bottom = 160 + getElementPosition(33, 1)[1];
            if (listTextCache == null) {
                if (mode == 1) {
                    headerId = ((int[]) menuQueue.elementAt(0))[1];
                }
                listTextCache = splitLines(headerId, right - left, 0);
                // One line fewer fits, leaving room under the text.
                listTop = (bottom - top) / getFontHeight(0) - 1;
                listCount = listTextCache.size();
                listScroll = 0;
            }
            drawLines(headerId, (left + right) / 2, top, 17, 0, graphics, listTextCache, listScroll, listTop, 9482448);
            drawScrollBar(listScroll, listCount - listTop, 4, graphics, directGraphics);
            if (mode == 0) {
                drawLeftSlot(getListValue(173, 8), graphics);
                return;
            }
            if (mode == 1) {
                drawSoftKeyLabels(-1, getListValue(173, 1), graphics);
                return;
            }
        }
    }

    private static void drawEncounterScreen(Graphics graphics) {
        clearScreen();
        drawMoney(bufferGraphics);
        clipToScreen(graphics);
        graphics.drawImage(bgImage, 0, 0, 0);
        drawSprites(graphics, directGraphics, 32, 120, 160);
        int left = 120 + getElementPosition(33, 0)[0];
        int top = 160 + getElementPosition(33, 0)[1];
        int right = 120 + getElementPosition(33, 1)[0];
        int bottom = 160 + getElementPosition(33, 1)[1];
        if (listTextCache == null) {
            listTextCache = splitLines(getListValue(204, 0), right - left, 0);
            listCount = listTextCache.size() + listExtra;
            listTop = (bottom - top) / getFontHeight(0);
        }
        // On screen 20 without an accepted request, or when none is offered, only the empty
        // message is drawn.
        if (screenState == 20 && !encounterActive || encounterStats[0] == 1) {
            drawLabelAligned(getListValue(204, 5), left, top, 20, 0, graphics, 16777215);
        } else {
            drawLines(getListValue(204, 0), (left + right) / 2, top, 17, 0, graphics, listTextCache, listScroll, listTop, 16777215);
            drawScrollBar(listScroll, listCount - listTop, 4, graphics, directGraphics);
        }
        if (screenState != 20 && encounterStats[0] != 1 || encounterActive) {
            // Lines of the box left after the wrapped text at the current scroll, so the figures
            // scroll in with the text.
            int extraLines = listTop - (listTextCache.size() - listScroll);
            int y = top + (listCount - listScroll - listExtra) * getFontHeight(0);
            for (int line = 0; line < extraLines; line++) {
                switch (line) {
                    case 1:
                        drawLabelAligned(getListValue(204, 4), left, y, 20, 0, graphics, 16777215);
                        break;
                    case 2:
                        drawNumber(encounterStats[2], left, y, 20, 0, graphics, 14614272);
                        drawLabelAligned(getListValue(201, encounterStats[3]), left + 15, y, 20, 0, graphics, 16777215);
                        break;
                    case 4:
                        drawLabelAligned(getListValue(204, 1), left, y, 20, 0, graphics, 16777215);
                        break;
                    case 5:
                        drawNumber(encounterStats[4], left, y, 20, 0, graphics, 14614272);
                        drawLabelAligned(getListValue(204, 3), left + 25, y, 20, 0, graphics, 16777215);
                        break;
                    case 7:
                        drawLabelAligned(getListValue(204, 2), (right + left) / 2, y, 17, 0, graphics, 16777215);
                        break;
                    case 8:
                        drawPrice(encounterStats[6], (left + right) / 2, y, 17, graphics);
                        break;
                    default:
                        break;
                }
                y += getFontHeight(0);
            }
        }
        if (screenState != 20 && encounterStats[0] != 1) {
            if (encounterActive) {
                drawSoftKeyLabels(-1, getListValue(173, 1), graphics);
                return;
            }
            drawSoftKeyLabels(getListValue(173, 14), getListValue(173, 1), graphics);
            return;
        }
        drawLeftSlot(getListValue(173, 8), graphics);
    }

    /**
     * Screen 7 lists the cargo with count, unit price and line value plus a total; screen 15 lists
     * it with a selection cursor and count over capacity. Rows are font height + 4 apart, matching
     * listTop from setScreen.
     */
    private static void drawInventory(Graphics graphics) {
        clearScreen();
        graphics.drawImage(bgImage, 0, 0, 0);
        int total = 0;
        int left = 120 + getElementPosition(29, 0)[0] + 3;
        int top = 160 + getElementPosition(29, 0)[1];
        int right = 120 + getElementPosition(29, 1)[0] - 8;
        getElementPosition(29, 1);
        int x = left;
        int y = top;
        drawMoney(graphics);
        int footerY = 298 + getElementPosition(31, 0)[1];
        drawSprites(graphics, directGraphics, 28, 120, 160);
        drawSprites(graphics, directGraphics, 30, 120, 298);
        for (int item = listScroll; item < listTop + listScroll; item++) {
            drawSprites(graphics, directGraphics, getListValue(160, item), left, y + getFontHeight(0) / 2);
            x += 5;
            if (screenState != 7 && item == selectedRow) {
                drawLabel(getListValue(200, item), x, y, 20, graphics, 16720418);
            } else {
                drawLabel(getListValue(200, item), x, y, 20, graphics, 9482448);
            }
            int countX = 114;
            if (screenState == 15) {
                countX = 120 + right >> 1;
            }
            drawLabel(248, countX, y, 20, graphics, 14614272);
            int valueX = countX + (measureTextWidth(0, 248) - 1);
            drawNumber(itemCounts[item], valueX, y, 20, 0, graphics, 505107);
            valueX += 15;
            if (screenState == 7) {
                drawLabel(249, valueX, y, 20, graphics, 14614272);
                int priceX = valueX + measureTextWidth(0, 249);
                drawPrice(itemCounts[item] * itemPrices[item], priceX, y, 20, graphics);
            }
            x = left;
            y += getFontHeight(0) + 4;
        }
        if (screenState == 7) {
            // Total over listCount items of count * price; the sell key is offered only when it is
            // positive.
            for (int i = 0; i < listCount; i++) {
                total += itemCounts[i] * itemPrices[i];
            }
            drawLabel(250, 105, footerY, 10, graphics, 9482448);
            drawPrice(total, 114, footerY, 6, graphics);
            drawScrollBar(listScroll, listCount - listTop, 0, graphics, directGraphics);
        } else {
            drawLabel(252, 128, footerY, 10, graphics, 9482448);
            drawNumber(upgradeState[5][0], 150, footerY, 10, 0, graphics, 14614272);
            drawLabelAligned(251, 151, footerY, 6, 0, graphics, 14614272);
            int capacityX = 151 + (measureTextWidth(0, 251) - 2);
            drawNumber(upgradeState[5][1], capacityX, footerY, 6, 0, graphics, 14614272);
            drawScrollBar(selectedRow, listCount, 0, graphics, directGraphics);
        }
        if (screenState == 7 && total > 0) {
            drawSoftKeyLabels(getListValue(173, 15), getListValue(173, 1), graphics);
            return;
        }
        if (screenState == 15 && itemCounts[selectedRow] > 0) {
            drawSoftKeyLabels(getListValue(173, 16), getListValue(173, 1), graphics);
            return;
        }
        drawSoftKeyLabels(-1, getListValue(173, 1), graphics);
    }

    /**
     * Screen 3 shows an upgrade column with its current icon, 13 and 16 the five consumables with
     * counts and text, 26 the current and next level with price, 17 level info; purchase keys are
     * offered only where the screen allows it.
     */
    private static void drawUpgradeScreen(Graphics graphics) {
        if (screenState == 3) {
            selectNextLevel();
        }
        clearScreen();
        graphics.drawImage(bgImage, 0, 0, 0);
        drawMoney(graphics);
        int textId = 0;
        if (screenState == 3) {
            drawSprites(graphics, directGraphics, getListValue(151, menuSelection[0]), 120, 160);
            int iconX = 240 + getElementPosition(73, 0)[0];
            int iconY = getElementPosition(73, 0)[1];
            // menuSelection[1] - 1 is the level already owned.
            drawSprites(graphics, directGraphics, getListValue(tileFrames[menuSelection[0]], menuSelection[1] - 1), iconX, iconY);
            drawSprites(graphics, directGraphics, getListValue(152, menuSelection[1] - 1), 240, 0);
            int nameX = getElementPosition(74, 0)[0];
            int nameY = getElementPosition(74, 0)[1];
            drawLabel(getListValue(185, menuSelection[0]), nameX, nameY, 20, graphics, 16762368);
            if (menuDirection == 1) {
                drawSprites(graphics, directGraphics, 75, 240, 0);
            } else if (menuDirection == 2) {
                drawSprites(graphics, directGraphics, 76, 240, 0);
            }
            // The arrow shows once; later frames draw none until left or right is pressed again.
            menuDirection = -1;
            if (canUpgrade()) {
                drawSoftKeyLabels(getListValue(173, 20), getListValue(173, 1), graphics);
                return;
            }
            drawSoftKeyLabels(-1, getListValue(173, 1), graphics);
            return;
        }
        if (screenState != 26 && screenState != 17) {
            if (screenState == 13 || screenState == 16) {
                drawSprites(graphics, directGraphics, 22, 120, 320);
                for (int item = 0; item < 5; item++) {
                    int x = 120 + getElementPosition(24, item)[0];
                    int y = getElementPosition(24, item)[1];
                    if (item == menuSelection[0]) {
                        drawSprites(graphics, directGraphics, 25, x, y);
                    } else {
                        drawSprites(graphics, directGraphics, 26, x, y);
                    }
                    drawSprites(graphics, directGraphics, getListValue(159, item), x, y);
                    drawNumber(itemStock[item], x + getElementPosition(27, 0)[0], y + getElementPosition(27, 0)[1], 24, 0,
                            graphics, 2293538);
                }
                if (screenState == 13) {
                    int priceX = 120 + getElementPosition(24, 5)[0];
                    int priceY = getElementPosition(24, 5)[1];
                    drawPrice(getListValue(shopItemIds[menuSelection[0]], worldIndex) * 100, priceX, priceY, 3, graphics);
                }
                int left = getElementPosition(23, 0)[0];
                int top = getElementPosition(23, 0)[1];
                int right = getElementPosition(23, 1)[0];
                int bottom = getElementPosition(23, 1)[1];
                int nameId = getListValue(186, menuSelection[0]);
                if (listScroll == 0) {
                    drawLabel(nameId, 120 + (left + right) / 2, 320 + top, 17, graphics, 16762368);
                }
                int descriptionId = getListValue(199, menuSelection[0]);
                if (listTextCache == null) {
                    listTextCache = splitLines(descriptionId, right - left - 20, 0);
                    listCount = listTextCache.size();
                }
                if (listScroll == 0) {
                    listTop = (bottom - top) / getFontHeight(0) - 1;
                } else {
                    listTop = (bottom - top) / getFontHeight(0);
                }
                drawLines(descriptionId, 120 + left + 10, 320 + top + (listScroll == 0 ? getFontHeight(0) : 0) + 3, 20, 0,
                        graphics, listTextCache, listScroll, listTop, 9482448);
                drawScrollBar(listScroll, listCount - listTop, 2, graphics, directGraphics);
                if (screenState == 13) {
                    drawSoftKeyLabels(getListValue(173, 10), getListValue(173, 1), graphics);
                    return;
                }
                if (screenState == 16) {
                    drawSoftKeyLabels(-1, getListValue(173, 1), graphics);
                }
            }
        } else {
            if (screenState == 26) {
                drawSprites(graphics, directGraphics, 41, 0, 0);
                drawSprites(graphics, directGraphics, 39, 240, 0);
                drawSprites(graphics, directGraphics, 44, 120, 0);
                int currentX = getElementPosition(43, 0)[0];
                int currentY = getElementPosition(43, 0)[1];
                drawSprites(graphics, directGraphics, getListValue(tileFrames[menuSelection[0]], menuSelection[1] - 1), currentX, currentY);
                int nextX = 240 + getElementPosition(40, 0)[0];
                int nextY = getElementPosition(40, 0)[1];
                drawSprites(graphics, directGraphics, getListValue(tileFrames[menuSelection[0]], menuSelection[1]), nextX, nextY);
                int priceX = getElementPosition(45, 0)[0];
                int priceY = getElementPosition(45, 0)[1];
                drawPrice(getListValue(upgradeIds[menuSelection[0]], menuSelection[1]) * 100, 120 + priceX, priceY, 3, graphics);
            } else if (screenState == 17) {
                drawSprites(graphics, directGraphics, 46, 120, 0);
                int iconX = 120 + getElementPosition(47, 0)[0];
                int iconY = getElementPosition(47, 0)[1];
                drawSprites(graphics, directGraphics, getListValue(tileFrames[menuSelection[0]], menuSelection[1]), iconX, iconY);
                drawSprites(graphics, directGraphics, 36, 120, 320);
            }
            drawSprites(graphics, directGraphics, 36, 120, 320);
            int left = getElementPosition(37, 0)[0];
            int top = getElementPosition(37, 0)[1];
            int right = getElementPosition(37, 1)[0];
            int bottom = getElementPosition(37, 1)[1];
            if (screenState == 26) {
                textId = getListValue(menuFrames[menuSelection[0]], menuSelection[1]);
            } else if (screenState == 17) {
                textId = getListValue(menuFrames[menuSelection[0]], menuSelection[1]);
            }
            drawLabel(textId, 120 + (left + right) / 2, 320 + top, 17, graphics, 16762368);
            if (screenState == 26) {
                textId = getListValue(panelFrames[menuSelection[0]], menuSelection[1]);
            } else if (screenState == 17) {
                textId = getListValue(panelFrames[menuSelection[0]], menuSelection[1]);
            }
            if (listTextCache == null) {
                listTextCache = splitLines(textId, right - left - 20, 0);
                listCount = listTextCache.size();
                listTop = (bottom - top) / getFontHeight(0) - 1;
            }
            drawLines(textId, 120 + left + 10, 320 + top + getFontHeight(0) + 6, 20, 0, graphics, listTextCache, listScroll,
                    listTop, 9482448);
            drawScrollBar(listScroll, listCount - listTop, 1, graphics, directGraphics);
            if (screenState == 26) {
                drawSoftKeyLabels(getListValue(173, 10), getListValue(173, 1), graphics);
                return;
            }
            if (screenState == 17) {
                drawSoftKeyLabels(-1, getListValue(173, 1), graphics);
                return;
            }
        }
    }

    /**
     * World selection between levels: two looping animations chosen by world and three names, with
     * the next world (worldIndex + 1) highlighted.
     */
    private static void drawWorldSelect(Graphics graphics) {
        clearScreen();
        graphics.drawImage(bgImage, 0, 0, 0);
        drawSprites(graphics, directGraphics, 1069, 120, 320);
        int frontAnim = 241;
        int backAnim = 240;
        if (worldIndex == 0) {
            frontAnim = 243;
            backAnim = 242;
        } else if (worldIndex == 1) {
            frontAnim = 245;
            backAnim = 244;
        }
        if (cycleA >= getListLength(frontAnim)) {
            cycleA = 0;
        }
        if (cycleB >= getListLength(backAnim)) {
            cycleB = 0;
        }
        drawSprites(graphics, directGraphics, getListValue(frontAnim, cycleA), 120, 320);
        drawSprites(graphics, directGraphics, getListValue(backAnim, cycleB), 120, 320);
        for (int world = 0; world < 3; world++) {
            drawLabel(getListValue(213, world), 120 + getElementPosition(1070, world)[0], 320 + getElementPosition(1070, world)[1], 17,
                    graphics, worldIndex + 1 == world ? 14614272 : 6710886);
        }
        drawSprites(graphics, directGraphics, 1, 120, 320);
        drawSprites(graphics, directGraphics, 14, 0, 320);
        drawSprites(graphics, directGraphics, 15, 240, 320);
        drawLeftSlot(getListValue(173, 8), graphics);
        cycleA++;
        cycleB++;
        drawTitle(274, graphics);
        drawCornerIcon(graphics, directGraphics);
    }

    /**
     * Screen 8 lists three save slots with listScroll highlighted; screen 24 shows a confirmation
     * text.
     */
    private static void drawSaveScreen(Graphics graphics) {
        clearScreen();
        graphics.drawImage(bgImage, 0, 0, 20);
        if (screenState == 8) {
            int spacing = defaultFontHeight + 2;
            for (int slot = 0; slot < 3; slot++) {
                GameScreen.drawTiles(GameScreen.savedNames[slot], 50, 120, 160 + spacing * slot - spacing * 3 / 2, 17, graphics,
                        slot == listScroll ? 16720418 : 9482448);
            }
            drawSoftKeyLabels(getListValue(173, 18), getListValue(173, 1), graphics);
            return;
        }
        drawLabel(260, 120, 160, 3, graphics, 9482448);
        drawSoftKeyLabels(getListValue(173, 6), getListValue(173, 7), graphics);
    }

    /**
     * Paints the fixed frame into bufferGraphics only while redrawCount is non-zero, so screens
     * drawn on every frame do not repaint it each time.
     */
    public static final void clearScreen() {
        if (redrawCount == 0) {
            return;
        }
        clipToScreen(bufferGraphics);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 240, 320);
        drawSprites(bufferGraphics, bufferDirectGraphics, 8, 120, 0);
        drawSprites(bufferGraphics, bufferDirectGraphics, 16, 0, 0);
        drawSprites(bufferGraphics, bufferDirectGraphics, 18, 240, 0);
        drawSprites(bufferGraphics, bufferDirectGraphics, 1, 120, 320);
        drawSprites(bufferGraphics, bufferDirectGraphics, 14, 0, 320);
        drawSprites(bufferGraphics, bufferDirectGraphics, 15, 240, 320);
    }

    // Parallax: the backdrop scrolls horizontally at a fraction of the map speed.
    private static void drawBackdrop(Graphics graphics) {
        clipToScreen(graphics);
        int width = backdropImage.getWidth();
        backdropImage.getHeight();
        // Example with a 480-pixel wide backdrop: scrollX 0 gives x 0 and scrollX 143 gives -(240
        // * 143 / 144) = -238, so its right edge almost meets the screen edge. Vertically it moves
        // with the map at y 168.
        int x = -(width - 240) * scrollX / (mapPixelWidth - 240);
        graphics.drawImage(backdropImage, x, 168 - scrollY, 20);
    }

    /**
     * Draws nine looping layers from animCounter, then the two play-once animations.
     */
    private static void drawLayers(Graphics graphics) {
        int y = -scrollY + 216 + 17;
        int frame = animCounter % getListLength(215);
        drawSpritesClipped(graphics, directGraphics, getListValue(215, frame), -scrollX, y, clipRect);
        frame = animCounter % getListLength(216);
        drawSpritesClipped(graphics, directGraphics, getListValue(216, frame), -scrollX, y, clipRect);
        frame = animCounter % getListLength(217);
        drawSpritesClipped(graphics, directGraphics, getListValue(217, frame), -scrollX, y, clipRect);
        frame = animCounter % getListLength(220);
        drawSpritesClipped(graphics, directGraphics, getListValue(220, frame), -scrollX, y, clipRect);
        frame = animCounter % getListLength(221);
        drawSpritesClipped(graphics, directGraphics, getListValue(221, frame), -scrollX, y, clipRect);
        frame = animCounter % getListLength(222);
        drawSpritesClipped(graphics, directGraphics, getListValue(222, frame), -scrollX, y, clipRect);
        frame = animCounter % getListLength(225);
        drawSpritesClipped(graphics, directGraphics, getListValue(225, frame), -scrollX, y, clipRect);
        frame = animCounter % getListLength(226);
        drawSpritesClipped(graphics, directGraphics, getListValue(226, frame), -scrollX, y, clipRect);
        frame = animCounter % getListLength(227);
        drawSpritesClipped(graphics, directGraphics, getListValue(227, frame), -scrollX, y, clipRect);
        try {
            // Each animation switches to its other list only after reaching its last frame,
            // depending on whether the player is within one tile of its phase position, so an
            // opening always finishes before a closing starts.
            if (Math.abs(playerCol - phaseX) < 2 && Math.abs(playerRow - phaseY) < 2) {
                if (roofAnim != 218 && roofFrame == getListLength(roofAnim) - 1) {
                    roofAnim = 218;
                    roofFrame = 0;
                }
            } else if (roofAnim != 219 && roofFrame == getListLength(roofAnim) - 1) {
                roofAnim = 219;
                roofFrame = 0;
            }
            drawSpritesClipped(graphics, directGraphics, getListValue(roofAnim, roofFrame), -scrollX, y, clipRect);
            if (roofFrame < getListLength(roofAnim) - 1) {
                roofFrame++;
            }
            if (Math.abs(playerCol - phaseX2) < 2 && Math.abs(playerRow - phaseY2) < 2) {
                if (wallAnim != 223 && wallFrame == getListLength(wallAnim) - 1) {
                    wallAnim = 223;
                    wallFrame = 0;
                }
            } else if (wallAnim != 224 && wallFrame == getListLength(wallAnim) - 1) {
                wallAnim = 224;
                wallFrame = 0;
            }
            drawSpritesClipped(graphics, directGraphics, getListValue(wallAnim, wallFrame), -scrollX, y, clipRect);
            if (wallFrame < getListLength(wallAnim) - 1) {
                wallFrame++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void drawLeftSlot(int leftLabel, Graphics graphics) {
        drawSoftKeyLabels(leftLabel, -1, graphics);
    }

    /**
     * A negative label draws a filler sprite in that corner before GameScreen3 draws the labels.
     */
    public static void drawSoftKeyLabels(int leftLabel, int rightLabel, Graphics graphics) {
        if (leftLabel < 0) {
            drawSprites(graphics, null, 1106, 0, 320);
        }
        if (rightLabel < 0) {
            drawSprites(graphics, null, 1108, 240, 320);
        }
        GameScreen3.drawSoftKeyLabels(leftLabel, rightLabel, graphics);
    }

    /**
     * Frame entry. After setScreen one frame only draws; loading frames call preloadImages; then
     * the screen is updated and drawn. On play screens the order is update, camera, map, backdrop,
     * surface row, layers, sprites, particles, popups, teleport pause, HUD, panel and banner.
     */
    public final void paint(Graphics graphics) {
        if (initNeeded) {
            drawOverlay(graphics);
            clearInitFlag();
            return;
        }
        if (loadPending) {
            drawOverlay(graphics);
            preloadImages();
            return;
        }
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        // A repaint request from GameScreen2 forces a full redraw of the ring and screen.
        if (GameScreen2.needsRepaint) {
            dirtyFlag = 1;
            redrawCount = 1;
            redrawPending = 1;
        }
        animCounter++;
        switch (screenState) {
            case 0:
            case 2:
                if (transitionTimer == 0) {
                    updateGame();
                }
                if (!playerDead) {
                    // The second sprite exists only in world 2's bottom rows: playerRow >= 370 - 5
                    // - 2 = 363.
                    if (worldIndex == 2 && playerRow >= mapRows - cellRows - 2 && screenState == 0) {
                        updateEnemy();
                    }
                    // Camera keeps the player at (120, 140) on screen; after the level ends it
                    // stays where it was.
                    scrollX = playerX - 120;
                    scrollY = playerY - 140;
                }
                drawMap(graphics);
                drawBackdrop(graphics);
                for (int col = 0; col < mapCols; col++) {
                    drawTileOverlay(col, levelHeight - 1, tileAt(col, levelHeight - 1), graphics, clipRect);
                }
                drawLayers(graphics);
                if (worldIndex == 2 && playerRow >= mapRows - cellRows - 2) {
                    drawEnemy(graphics);
                }
                drawPlayer(graphics);
                if (particleQueue.size() > 0) {
                    drawParticles(graphics, directGraphics);
                    dirtyFlag += dirtyFlag > 1 ? 0 : 1;
                }
                if (transitionTimer == 0) {
                    drawPopups(graphics);
                }
                clipToScreen(graphics);
                // Teleport pause: velocities are held at 0; with pauseLength 10 the player is
                // moved on frame 5 and state 42 starts. On the last frame transitionTimer 10 holds
                // play for ten more frames.
                if (pauseFrames > 0) {
                    isMoving = false;
                    graphics.setColor(0);
                    if (pauseFrames == pauseLength >> 1) {
                        teleportTo(teleportCol, teleportRow);
                        animStateA = 42;
                        nextAnim = 26;
                        popupTimer = -100;
                    }
                    velX = 0;
                    velY = 0;
                    if (pauseFrames <= 1) {
                        transitionTimer = 10;
                    }
                }
                drawHud(graphics);
                frameCounter += 1L;
                if (transitionTimer > 0) {
                    transitionTimer--;
                    if (transitionTimer == 0) {
                        GameScreen2.repaintCountdown = 2;
                    }
                }
                if (pauseFrames > 0) {
                    pauseFrames--;
                }
                // Prints col, row and tile code of each object linked to the first three
                // npcStates.
                if (showQuestSpots) {
                    int lineY = 0;
                    clipToScreen(graphics);
                    graphics.setColor(4521796);
                    for (int quest = 0; quest < 3; quest++) {
                        if (npcStates[quest][5] >= 0) {
                            int spot = npcStates[quest][5];
                            graphics.drawString(new StringBuffer().append(" ").append(spawnPositions[spot][0]).append(" ")
                                    .append(spawnPositions[spot][1]).append(" ")
                                    .append(tileAt(spawnPositions[spot][0], spawnPositions[spot][1])).toString(), 10,
                                    30 + lineY, 0);
                            lineY += 10;
                        }
                        if (npcStates[quest][6] >= 0) {
                            int spot = npcStates[quest][6];
                            graphics.drawString(new StringBuffer().append(" ").append(spawnPositions[spot][0]).append(" ")
                                    .append(spawnPositions[spot][1]).append(" ")
                                    .append(tileAt(spawnPositions[spot][0], spawnPositions[spot][1])).toString(), 10,
                                    30 + lineY, 0);
                            lineY += 10;
                        }
                        if (npcStates[quest][7] >= 0) {
                            int spot = npcStates[quest][7];
                            graphics.drawString(new StringBuffer().append(" ").append(spawnPositions[spot][0]).append(" ")
                                    .append(spawnPositions[spot][1]).append(" ")
                                    .append(tileAt(spawnPositions[spot][0], spawnPositions[spot][1])).toString(), 10,
                                    30 + lineY, 0);
                            lineY += 10;
                        }
                    }
                }
                if (screenState == 2) {
                    drawTextPanel(2, graphics);
                }
                if (playerDead) {
                    drawBanner(graphics, directGraphics);
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 24:
            case 26:
                if (dirtyFlag > 0) {
                    drawScreen(screenState, graphics);
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                if (dirtyFlag > 0) {
                    drawMenu(graphics, directGraphics);
                }
                break;
            // Hands control back to GameScreen: state 20 after game over, 0 otherwise;
            // noContinue records whether the level ended.
            case 22:
                GameScreen2.repaintCountdown = 2;
                GameScreen.noContinue = enemyDefeated || playerDead;
                GameScreen.mainMenuSelection = GameScreen.noContinue ? 1 : 0;
                if (enemyDefeated) {
                    GameScreen.setScreen(20);
                } else {
                    GameScreen.setScreen(0);
                }
                switchTo(GameMidlet.gameLogic);
                break;
            case 23:
                drawWorldSelect(graphics);
                break;
            case 25:
                drawStatus(graphics);
                break;
            default:
                break;
        }
        redrawCount -= redrawCount > 0 ? 1 : 0;
        // dirtyFlag and redrawPending count down to 0, one per frame.
        dirtyFlag -= dirtyFlag > 0 ? 1 : 0;
        redrawPending -= redrawPending > 0 ? 1 : 0;
    }

    /**
     * Updates only screen 0: request timer, movement and, while the level runs, stamina drain,
     * triggers, quests and the request countdown.
     */
    private static void updateGame() {
        switch (screenState) {
            case 0:
                if (!encounterActive && elapsedTime - lastEncounterTime > 60000L) {
                    startEncounter();
                }
                currentTileIndex = indexOf(playerCol, playerRow);
                updateMovement();
                if (!playerDead && !enemyDefeated) {
                    drainStamina();
                    checkTriggers();
                    checkEncounters();
                    // The countdown ignores frames longer than 500 ms and shows milliseconds >> 10
                    // as seconds; at 0 startEncounter fails the request.
                    if (encounterActive && GameScreen2.frameDelta < 500L) {
                        encounterStats[5] = (int) (encounterStats[5] - GameScreen2.frameDelta);
                        encounterStats[4] = encounterStats[5] >> 10;
                        if (encounterStats[4] <= 0) {
                            startEncounter();
                            spawnPopup(getListValue(202, 3), playerX, playerY, 1);
                        }
                    }
                    elapsedTime += GameScreen2.frameDelta;
                    break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Moves the player one frame: reads held direction into velocities or a snap move, steps the
     * snap move toward its target, clamps speeds, picks the animation, integrates the fixed-point
     * position, resolves collisions and settles the player on its cell.
     */
    private static void updateMovement() {
        if (playerDead) {
            moveDir = 0;
        }
        int[] center = positionOf(0, 0);
        airborne = false;
        isJumping = false;
        int dir = -1;
        // Free movement applies only when no snap move runs. airborne ends up true only when the
        // player's cell and the cell below, plus the lower diagonal on the side it leans more than
        // 3 pixels, all are open, which includes the dug codes 2 and 100; friction is
        // then added to velY each frame.
        if (!isMoving) {
            if (moveDir != 3) {
                int supported = isNear(0, 0) && !isOpen(tileAtRelativeAt(0, 0)) ? 1 : 0;
                supported = supported == 0 && (!isNear(0, 1) || isOpen(tileAtRelativeAt(0, 1))) ? 0 : 1;
                if (playerX < center[0] - 3) {
                    supported = supported == 0 && (!isNear(-1, 1) || isOpen(tileAtRelativeAt(-1, 1))) ? 0 : 1;
                } else if (playerX > center[0] + 3) {
                    supported = supported == 0 && (!isNear(1, 1) || isOpen(tileAtRelativeAt(1, 1))) ? 0 : 1;
                }
                airborne = supported == 0;
            }
            if (airborne && moveDir != 3) {
                velY += friction;
            }
            switch (moveDir) {
                case 0:
                    // No key: velX loses friction >> 2 per frame while above friction >> 1 and
                    // airborne holds; otherwise it stops.
                    if (Math.abs(velX) > friction >> 1 && airborne) {
                        if (velX > 0) {
                            velX -= friction >> 2;
                        } else {
                            velX += friction >> 2;
                        }
                    } else {
                        velX = 0;
                    }
                    dir = -1;
                    break;
                case 1:
                case 2: {
                    int step = moveDir == 1 ? -1 : 1;
                    int side = tileAtRelativeAt(step, 0);
                    // A sideways snap move into a passable tile needs no vertical speed, the
                    // player within 3 pixels of its cell centre, the target within 22 pixels and
                    // the cell below not open.
                    if (isPassable(side) && velY == 0 && chebyshevDist(center[0], center[1], playerX, playerY) <= 3
                            && distanceTo(step, 0) <= 22 && !isOpen(tileAtRelativeAt(0, 1)) && !isMoving) {
                        velY = 0;
                        startMove(step, 0);
                        isMoving = true;
                    } else if (center[0] - playerX < 3 && step < 0 || center[0] - playerX > -3 && step > 0
                            || isOpen(side) && (center[1] - playerY > -3 || isOpen(tileAtRelativeAt(step, 1)))
                                    && (center[1] - playerY < 3 || isOpen(tileAtRelativeAt(step, -1)))) {
                        // Otherwise the player is pushed: velX resets when reversing, then gains
                        // accelX per frame; the blocked cases stop it.
                        if (step * velX < 0) {
                            velX = 0;
                        }
                        velX += step * accelX;
                    } else {
                        velX = 0;
                    }
                    lastDir = moveDir;
                    dir = lastDir;
                    break;
                }
                case 3:
                    // Up: velY drops by accelX per frame, except that it is zeroed when the cell
                    // above is not open and the player is more than 3 pixels above its
                    // centre.
                    if (!isOpen(tileAtRelativeAt(0, -1)) && playerY - center[1] < -3) {
                        velY = 0;
                    } else {
                        velY -= accelX;
                    }
                    isJumping = true;
                    if (lastDir == 4) {
                        lastDir = 3;
                    }
                    dir = lastDir;
                    break;
                case 4: {
                    // Down: starts a snap move into the cell below when resting; isMoving is set
                    // only for a passable target, an open target just gets a move target.
                    int below = tileAtRelativeAt(0, 1);
                    if (velY == 0 && isPassable(below) && !isMoving) {
                        startMove(0, 1);
                        velX = 0;
                        isMoving = true;
                    } else if (velY == 0 && isOpen(below) && !isMoving) {
                        startMove(0, 1);
                    }
                    lastDir = 4;
                    dir = lastDir;
                    break;
                }
                default:
                    break;
            }
        }
        // Snap move: digSpeed toward the target, capped at the remaining distance in fixed
        // units so the last frame lands exactly; within 3 pixels it snaps and clears the axis bit.
        if ((moveFlags & 1) == 1) {
            if (Math.abs(targetX - playerX) < 3) {
                playerX = targetX;
                velX = 0;
                moveFlags ^= 1;
            } else if (targetX < playerX) {
                velX = -digSpeed();
                if (velX < targetX - playerX << 4) {
                    velX = targetX - playerX << 4;
                }
            } else if (targetX > playerX) {
                velX = digSpeed();
                if (velX > targetX - playerX << 4) {
                    velX = targetX - playerX << 4;
                }
            }
        }
        if ((moveFlags & 2) == 2) {
            if (Math.abs(targetY - playerY) < 3) {
                playerY = targetY;
                velY = 0;
                moveFlags ^= 2;
            } else if (targetY < playerY) {
                velY = -digSpeed();
                if (velY < targetY - playerY << 4) {
                    velY = targetY - playerY << 4;
                }
            } else if (targetY > playerY) {
                velY = digSpeed();
                if (velY > targetY - playerY << 4) {
                    velY = targetY - playerY << 4;
                }
            }
        }
        // Snap move done: collect the cell, check depth, mark it dug (100 below the surface, 2
        // above), recentre, and redraw it and its four neighbours in the ring.
        if (isMoving && velX == 0 && velY == 0) {
            collectItem(tileAtRelativeAt(0, 0), playerCol, playerRow);
            checkDepth();
            isMoving = false;
            velX = 0;
            velY = 0;
            if (playerRow >= levelHeight) {
                setTile(playerCol, playerRow, (byte) 100);
            } else {
                setTile(playerCol, playerRow, (byte) 2);
            }
            setPosition(tileX(playerCol), tileY(playerRow));
            int index = indexOf(playerCol, playerRow);
            if (playerRow >= levelHeight) {
                drawTileAt(playerCol, playerRow, index);
                if (playerCol > 0) {
                    drawTileAt(playerCol - 1, playerRow, index - 1);
                }
                if (playerCol < mapCols - 1) {
                    drawTileAt(playerCol + 1, playerRow, index + 1);
                }
                if (playerRow > 0) {
                    drawTileAt(playerCol, playerRow - 1, index - mapCols);
                }
                if (playerRow < mapRows - 1) {
                    drawTileAt(playerCol, playerRow + 1, index + mapCols);
                }
            }
        }
        clampVelocityBounds();
        updatePlayerAnim(dir);
        // Position is frozen during the states isFrozenAnim lists; otherwise the fixed position
        // integrates velocity and is clamped to the map.
        if (!isFrozenAnim(animStateA)) {
            prevFixedX = playerFixedX;
            playerFixedX += velX;
            if (playerFixedX < 0) {
                playerFixedX = 0;
            }
            if (playerFixedX > maxFixedX) {
                playerFixedX = maxFixedX;
            }
            prevFixedY = playerFixedY;
            playerFixedY += velY;
            if (playerFixedY < 0) {
                playerFixedY = 0;
            }
            if (playerFixedY > maxFixedY) {
                playerFixedY = maxFixedY;
            }
            currentTileIndex = indexOf(playerCol, playerRow);
        }
        playerX = playerFixedX >> 4;
        playerCol = tileXToCol(playerX);
        playerY = playerFixedY >> 4;
        playerRow = tileYToRow(playerY);
        // Collision is resolved only for free movement.
        if (!isMoving) {
            resolveCollisions();
        }
        // Resting below its cell centre, the player is lifted to the centre when the cell below is
        // not open, or when it leans more than 3 pixels toward a side whose lower cell is
        // not open.
        if (!isMoving && velY == 0 && playerY > tileY(playerRow)) {
            if (!isOpen(tileAtRelativeAt(0, 1))) {
                setPosition(playerX, tileY(playerRow));
            }
            if (tileX(playerCol) - playerX > 3 && !isOpen(tileAtRelativeAt(-1, 1))
                    || tileX(playerCol) - playerX < -3 && !isOpen(tileAtRelativeAt(1, 1))) {
                setPosition(playerX, tileY(playerRow));
            }
        }
        currentTileIndex = indexOf(playerCol, playerRow);
        // Direction keys act only on the frame they are reported.
        moveDir = 0;
    }

    /**
     * Moves and attacks with the second sprite; paint calls it only in world 2's bottom rows. With
     * hit points gone it plays animation 150, counts down its length - 3 frames, then switches to
     * screen 25 with enemyDefeated. Otherwise it runs the ranged attack timer, the close attack, the
     * turning animations and walking toward the player.
     */
    private static void updateEnemy() {
        if (!enemyDefeated && !playerDead) {
            if (enemyHealth <= 0) {
                if (endCountdown < 0) {
                    endCountdown = getListLength(150) - 3;
                    animId = 150;
                    SoundManager.queueSound(14);
                    return;
                }
                endCountdown--;
                if (endCountdown < 0) {
                    setScreen(25);
                    enemyDefeated = true;
                    animTick = getListLength(150) - 1;
                    SoundManager.queueSound(12);
                }
                return;
            }
            // Walk speed upgradeRanges[1][0] >> 1 = 36 fixed units, 2.25 pixels per frame.
            int speed = upgradeRanges[1][0] >> 1;
            int roll = nextRandom(30);
            // dy is the row gap minus one, so 0 means the rows are adjacent.
            int dx = Math.abs(playerCol - enemyCol);
            int dy = Math.abs(playerRow - enemyRow) - 1;
            // Ranged attack: transitionTimer 2 freezes player updates until the list ends; damage
            // lands two frames before the end.
            if (popupTimer != -100) {
                popupTimer++;
                transitionTimer = 2;
                if (popupTimer >= popupDuration) {
                    transitionTimer = 0;
                }
                if (popupTimer >= popupDuration && animTick == 0) {
                    animId = 137;
                    popupTimer = -100;
                }
                if (popupTimer == popupDuration - 2) {
                    takeDamage(1, hitAmount);
                }
            }
            if (attackAnim > 0) {
                // A close attack hurts on each frame it lines up, but not while flashFrames from
                // the last hit still run.
                if (attackHits(attackAnim, attackFrame) && flashFrames == 0) {
                    takeDamage(1, hitAmount);
                }
                if (attackFrame == getListLength(attackAnim) - 1) {
                    attackFrame = 0;
                    attackAnim = -100;
                    animId = 137;
                } else {
                    attackFrame++;
                }
                if (attackFrame == 10) {
                    SoundManager.queueSound(5);
                }
                return;
            }
            // Turn animations 141 and 140 hand over to the walking sets 143 and 142 on their last
            // frame.
            if (animFrameSet == 141 && animFrame == getListLength(141) - 1) {
                animFrameSet = 143;
                animFrame = 0;
            } else if (animFrameSet == 140 && animFrame == getListLength(140) - 1) {
                animId = 138;
                animFrameSet = 142;
                animFrame = 0;
            }
            if (animId == 138 || animId == 139 || animId == 137) {
                if (enemySpeed > 0) {
                    animId = 139;
                } else if (enemySpeed < 0) {
                    animId = 138;
                }
            }
            if (dx >= 2 || dx <= 5) {
                // With the player four columns away and dy 0, as inAttackReach(-1) tests, 6 in 30
                // rolls start a close attack toward it; with roll 10, dx 2 and dy 0 the ranged
                // attack starts, timed by the chosen list's length.
                if (inAttackReach(-1) && roll <= 5) {
                    if (playerCol < enemyCol) {
                        attackAnim = 144;
                    } else if (playerCol > enemyCol) {
                        attackAnim = 145;
                    }
                    enemySpeed = 0;
                    SoundManager.queueSound(13);
                } else if (roll == 10 && dx == 2 && dy == 0 && flashFrames == 0 && popupTimer == -100 && attackAnim < 0) {
                    if (playerCol < enemyCol) {
                        animId = 149;
                    } else if (playerCol >= enemyCol) {
                        animId = 148;
                    }
                    popupTimer = -1;
                    popupDuration = popupTimer + getListLength(animId);
                    enemySpeed = 0;
                }
            }
            // Two or more columns away it first turns to face the player, then walks when farther
            // than two; closer, one roll in 30 starts attack 147.
            if (dx >= 2 && attackAnim < 0 && popupTimer == -100) {
                if (playerCol > enemyCol) {
                    if (animFrameSet == 142) {
                        animFrameSet = 141;
                        enemySpeed = 0;
                    } else if (dx > 2) {
                        enemySpeed = speed;
                    }
                } else if (playerCol < enemyCol) {
                    if (animFrameSet == 143) {
                        animFrameSet = 140;
                        enemySpeed = 0;
                    } else if (dx > 2) {
                        enemySpeed = -speed;
                    }
                }
            } else if (dx < 2 && attackAnim < 0 && roll == 0 && popupTimer == -100) {
                animId = 146;
                attackAnim = 147;
                SoundManager.queueSound(13);
            }
            if ((animId == 138 || animId == 139) && enemySpeed == 0) {
                animId = 137;
            }
            // Clamped to the map width in fixed units; only the column follows, the row never
            // changes.
            npcFixedX += enemySpeed;
            if (npcFixedX < 0) {
                npcFixedX = 0;
            }
            if (npcFixedX > maxFixedX) {
                npcFixedX = maxFixedX;
            }
            npcPixelX = npcFixedX >> 4;
            enemyCol = tileXToCol(npcPixelX);
            return;
        }
    }

    // Picks the next player animation from the current one, the move direction and the ground state.
    private static void updatePlayerAnim(int dir) {
        if (playerDead) {
            return;
        }
        // During a snap move the direction picks a digging pair of animStateA and nextAnim; left
        // and right use separate pairs when coming out of state 26.
        if (isMoving) {
            if (lastDir == 1) {
                if (animStateA == 26) {
                    animStateA = 32;
                    nextAnim = 24;
                    return;
                }
                if (animStateA != 6 && animStateA != 12) {
                    animStateA = 6;
                    nextAnim = 12;
                    return;
                }
            } else if (lastDir == 2) {
                if (animStateA == 26) {
                    animStateA = 31;
                    nextAnim = 25;
                    return;
                }
                if (animStateA != 7 && animStateA != 13) {
                    animStateA = 7;
                    nextAnim = 13;
                    return;
                }
            } else if (lastDir == 4 || lastDir == 3) {
                if (animStateA == 24 || animStateA == 3) {
                    animStateA = 31;
                }
                if (animStateA != 8 && animStateA != 14) {
                    animStateA = 8;
                    nextAnim = 14;
                    return;
                }
            }
        } else {
            // No key this frame: transition states settle to their idle variants, mostly by
            // queueing nextAnim so the running list finishes first.
            if (dir == -1) {
                switch (animStateA) {
                    case 3:
                        animStateA = 24;
                        break;
                    case 4:
                        animStateA = 25;
                        break;
                    case 5:
                        if (airborne) {
                            animStateA = 5;
                            break;
                        }
                        animStateA = 26;
                        break;
                    case 9:
                        nextAnim = 24;
                        break;
                    case 10:
                        nextAnim = 25;
                        break;
                    case 11:
                        nextAnim = 26;
                        break;
                    case 12:
                        animStateA = 9;
                        break;
                    case 13:
                        animStateA = 10;
                        break;
                    case 14:
                        animStateA = 11;
                        break;
                    case 15:
                        nextAnim = 18;
                        break;
                    case 16:
                        nextAnim = 19;
                        break;
                    case 17:
                        nextAnim = 20;
                        break;
                    case 18:
                        nextAnim = 24;
                        break;
                    case 19:
                        nextAnim = 25;
                        break;
                    case 20:
                        nextAnim = 26;
                        break;
                    case 21:
                        animStateA = 18;
                        break;
                    case 22:
                        animStateA = 19;
                        break;
                    case 23:
                        animStateA = 20;
                        break;
                    case 26:
                        if (airborne) {
                            animStateA = 5;
                        }
                        break;
                    case 27:
                        nextAnim = 25;
                        break;
                    case 28:
                        nextAnim = 24;
                        break;
                    case 29:
                        nextAnim = 19;
                        break;
                    case 30:
                        nextAnim = 18;
                        break;
                    case 31:
                        nextAnim = 25;
                        break;
                    case 32:
                        nextAnim = 24;
                        break;
                    case 33:
                        nextAnim = 19;
                        break;
                    case 34:
                        nextAnim = 18;
                        break;
                    default:
                        break;
                }
                return;
            }
            // Up held or thrusting: switch to or queue the thrust states 15-17 and their
            // follow-ups.
            if (lastDir == 3 || isJumping) {
                switch (animStateA) {
                    case 3:
                        animStateA = 15;
                        break;
                    case 4:
                        animStateA = 16;
                        break;
                    case 5:
                        animStateA = 17;
                        break;
                    case 9:
                        nextAnim = 15;
                        break;
                    case 10:
                        nextAnim = 16;
                        break;
                    case 11:
                        nextAnim = 17;
                        break;
                    case 15:
                        nextAnim = 21;
                        break;
                    case 16:
                        nextAnim = 22;
                        break;
                    case 17:
                        nextAnim = 23;
                        break;
                    case 18:
                        nextAnim = 15;
                        break;
                    case 19:
                        nextAnim = 16;
                        break;
                    case 20:
                        nextAnim = 17;
                        break;
                    case 24:
                        animStateA = 15;
                        break;
                    case 25:
                        animStateA = 16;
                        break;
                    case 26:
                        animStateA = 17;
                        break;
                    case 27:
                        nextAnim = 16;
                        break;
                    case 28:
                        nextAnim = 15;
                        break;
                    case 29:
                        nextAnim = 22;
                        break;
                    case 30:
                        nextAnim = 21;
                        break;
                    case 31:
                        nextAnim = 16;
                        break;
                    case 32:
                        nextAnim = 15;
                        break;
                    case 33:
                        nextAnim = 22;
                        break;
                    case 34:
                        nextAnim = 21;
                        break;
                    default:
                        break;
                }
                return;
            }
            // Left and right each have their own table; some entries also start overlay animB 0 or
            // 1.
            if (lastDir == 1) {
                switch (animStateA) {
                    case 3:
                        animStateA = 3;
                        break;
                    case 4:
                        animStateA = 28;
                        break;
                    case 5:
                        animStateA = 32;
                        break;
                    case 9:
                        nextAnim = 3;
                        animB = 0;
                        break;
                    case 10:
                        nextAnim = 28;
                        break;
                    case 11:
                        nextAnim = 32;
                        break;
                    case 15:
                        nextAnim = 21;
                        break;
                    case 16:
                        nextAnim = 30;
                        break;
                    case 17:
                        nextAnim = 34;
                        break;
                    case 18:
                        nextAnim = 15;
                        break;
                    case 19:
                        nextAnim = 16;
                        break;
                    case 20:
                        nextAnim = 17;
                        break;
                    case 21:
                        animStateA = 21;
                        break;
                    case 22:
                        animStateA = 30;
                        break;
                    case 23:
                        animStateA = 34;
                        break;
                    case 24:
                        if (airborne) {
                            animStateA = 15;
                            break;
                        }
                        animStateA = 3;
                        animB = 0;
                        break;
                    case 25:
                        if (airborne) {
                            animStateA = 16;
                            nextAnim = 30;
                            break;
                        }
                        animStateA = 28;
                        break;
                    case 26:
                        if (airborne) {
                            animStateA = 17;
                            break;
                        }
                        animStateA = 32;
                        break;
                    case 27:
                        nextAnim = 28;
                        break;
                    case 28:
                        nextAnim = 3;
                        break;
                    case 29:
                        nextAnim = 30;
                        break;
                    case 30:
                        nextAnim = 21;
                        break;
                    case 31:
                        nextAnim = 32;
                        break;
                    case 32:
                        nextAnim = 3;
                        animB = 0;
                        break;
                    case 33:
                        nextAnim = 34;
                        break;
                    case 34:
                        nextAnim = 21;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (lastDir == 2) {
                switch (animStateA) {
                    case 3:
                        animStateA = 27;
                        break;
                    case 4:
                        animStateA = 4;
                        break;
                    case 5:
                        animStateA = 31;
                        break;
                    case 9:
                        nextAnim = 27;
                        break;
                    case 10:
                        nextAnim = 4;
                        animB = 1;
                        break;
                    case 11:
                        nextAnim = 31;
                        break;
                    case 15:
                        nextAnim = 29;
                        break;
                    case 16:
                        nextAnim = 22;
                        break;
                    case 17:
                        nextAnim = 33;
                        break;
                    case 18:
                        nextAnim = 16;
                        break;
                    case 19:
                        nextAnim = 16;
                        break;
                    case 20:
                        nextAnim = 17;
                        break;
                    case 21:
                        animStateA = 29;
                        break;
                    case 22:
                        animStateA = 22;
                        break;
                    case 23:
                        animStateA = 33;
                        break;
                    case 24:
                        if (airborne) {
                            animStateA = 15;
                            nextAnim = 29;
                            break;
                        }
                        animStateA = 27;
                        break;
                    case 25:
                        if (airborne) {
                            animStateA = 16;
                            break;
                        }
                        animStateA = 4;
                        animB = 1;
                        break;
                    case 26:
                        if (airborne) {
                            animStateA = 16;
                            break;
                        }
                        animStateA = 31;
                        break;
                    case 27:
                        nextAnim = 4;
                        break;
                    case 28:
                        nextAnim = 27;
                        break;
                    case 29:
                        nextAnim = 22;
                        break;
                    case 30:
                        nextAnim = 29;
                        break;
                    case 31:
                        nextAnim = 4;
                        break;
                    case 32:
                        nextAnim = 31;
                        break;
                    case 33:
                        nextAnim = 22;
                        break;
                    case 34:
                        nextAnim = 33;
                        break;
                    default:
                        break;
                }
                return;
            }
            // Down held without a snap move: states settle as with no key, with extra entries for
            // states 0-2.
            if (lastDir == 4) {
                switch (animStateA) {
                    case 0:
                        nextAnim = 24;
                        return;
                    case 1:
                        nextAnim = 25;
                        return;
                    case 2:
                        nextAnim = 26;
                        return;
                    case 3:
                        animStateA = 24;
                        return;
                    case 4:
                        animStateA = 25;
                        return;
                    case 5:
                        if (airborne) {
                            animStateA = 5;
                            return;
                        }
                        animStateA = 26;
                        return;
                    case 9:
                        nextAnim = 24;
                        return;
                    case 10:
                        nextAnim = 25;
                        return;
                    case 11:
                        if (airborne) {
                            nextAnim = 5;
                            return;
                        }
                        nextAnim = 26;
                        return;
                    case 15:
                        nextAnim = 18;
                        return;
                    case 16:
                        nextAnim = 19;
                        return;
                    case 17:
                        nextAnim = 20;
                        return;
                    case 18:
                        nextAnim = 24;
                        return;
                    case 19:
                        nextAnim = 25;
                        return;
                    case 20:
                        nextAnim = 26;
                        return;
                    case 21:
                        animStateA = 18;
                        return;
                    case 22:
                        animStateA = 19;
                        return;
                    case 23:
                        animStateA = 20;
                        return;
                    case 24:
                        return;
                    case 25:
                        return;
                    case 26:
                        if (airborne) {
                            nextAnim = 5;
                            return;
                        }
                        nextAnim = 26;
                        return;
                    case 27:
                        nextAnim = 25;
                        return;
                    case 28:
                        nextAnim = 24;
                        return;
                    case 29:
                        nextAnim = 19;
                        return;
                    case 30:
                        nextAnim = 18;
                        return;
                    case 31:
                        nextAnim = 25;
                        return;
                    case 32:
                        nextAnim = 24;
                        return;
                    case 33:
                        nextAnim = 19;
                        return;
                    case 34:
                        nextAnim = 18;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Animations during which the player position is frozen.
    private static boolean isFrozenAnim(int anim) {
        // Includes the teleport states 41 and 42, so the player stays put during the pause in
        // paint.
        if (anim != 8 && anim != 6 && anim != 7 && anim != 0 && anim != 1 && anim != 2 && anim != 11 && anim != 9
                && anim != 10 && anim != 27 && anim != 28 && anim != 31 && anim != 32 && anim != 41 && anim != 42) {
            return false;
        }
        return true;
    }

    /**
     * Every eighth frame takes a fuelDrainRates amount from row 4 by activity. Starting at 240 fixed
     * units, standing still lasts 120 drains, 960 frames; constant snap moving lasts 40 drains,
     * 320 frames. Below 0 the value is set to -1 and the end sequence starts.
     */
    private static void drainStamina() {
        if ((frameCounter & 7L) != 0L) {
            return;
        }
        if (isMoving) {
            upgradeState[4][0] -= fuelDrainRates[3];
        } else if (isJumping) {
            upgradeState[4][0] -= fuelDrainRates[2];
        } else if (velX != 0) {
            upgradeState[4][0] -= fuelDrainRates[1];
        } else {
            upgradeState[4][0] -= fuelDrainRates[0];
        }
        if (upgradeState[4][0] < 0) {
            upgradeState[4][0] = -1;
            startEndSequence();
        }
    }

    /**
     * Hit if this frame's cell pattern matches, or for attack 147 on frames 2, 6 and 10 within one
     * column and a dy of 2; the single | evaluates both tests.
     */
    private static boolean attackHits(int anim, int frame) {
        int dx = playerCol - enemyCol;
        int dy = Math.abs(playerRow - enemyRow) - 1;
        return inAttackReach(frame) | (Math.abs(dx) <= 1 && dy <= 2 && (frame == 2 || frame == 6 || frame == 10) && anim == 147);
    }

    /**
     * Exact cell test by frame, either side: frame 3 or negative needs 4 columns and dy 0, frame 2
     * needs 3 columns and dy 1, frame 1 needs 2 columns and dy 2, frame 0 needs 1 column and dy 2;
     * later frames never hit.
     */
    private static boolean inAttackReach(int frame) {
        int dx = playerCol - enemyCol;
        int dy = Math.abs(playerRow - enemyRow) - 1;
        boolean hit = false;
        if (frame >= 0 && frame != 3) {
            if (frame >= 0 && frame != 2) {
                if (frame >= 0 && frame != 1) {
                    if (frame < 0 || frame == 0) {
                        hit = (dx == 1 && dy == 2) | (dx == -1 && dy == 2);
                    }
                } else {
                    hit = (dx == 2 && dy == 2) | (dx == -2 && dy == 2);
                }
            } else {
                hit = (dx == 3 && dy == 1) | (dx == -3 && dy == 1);
            }
        } else {
            hit = (dx == 4 && dy == 0) | (dx == -4 && dy == 0);
        }
        return hit;
    }

    // mode 0 damages only the part of a fall speed above the threshold, mode 1 applies the value directly.
    private static void takeDamage(int mode, int value) {
        int amount = 0;
        short before = upgradeState[2][0];
        if (mode == 0) {
            int excess;
            if ((excess = value - fallDamageThreshold) <= 0) {
                return;
            }
            amount = excess;
        } else if (mode == 1) {
            if (value <= 0) {
                return;
            }
            amount = value;
        }
        // before still equals the current value here, so the test is amount >> 4 != 0 and amounts
        // under 16 fixed units do nothing. Example landing speed 150: 150 - 96 = 54 passes and 54
        // is subtracted from row 2.
        if (Math.abs(before - upgradeState[2][0] + amount) >> 4 != 0) {
            upgradeState[2][0] -= amount;
            SoundManager.requestVibrate();
            // Surviving sets flashFrames to the overlay length, during which close attacks cannot
            // hit; reaching 0 or below starts the end sequence.
            if (upgradeState[2][0] > 0) {
                flashFrames = getListLength(136) - 1;
                return;
            }
            startEndSequence();
        }
    }

    /**
     * Costs the second sprite 8 hit points and starts its hit overlay.
     */
    private static void hitEnemy() {
        enemyHealth -= 8;
        hitFlashTimer = getListLength(136) - 1;
    }

    // Digging speed shrinks with depth; the drill upgrade level offsets it.
    private static int digSpeed() {
        short base = upgradeState[0][0];
        // Slowdown is (16 * (row - level)) * base / 1000 >> 4. Example base 72, level 0, row 100:
        // 1600 * 72 / 1000 = 115, >> 4 = 7, speed 65; at row 370 the speed is 46. Each purchased
        // level offsets one row, and the result never drops below 10.
        int scaled = ((playerRow << 2) - (upgradeState[0][2] << 2) << 2) * base / 1000;
        int slowdown = scaled >> 4;
        if (slowdown < 0) {
            slowdown = 0;
        }
        int speed = base - slowdown;
        if (speed < 10) {
            speed = 10;
        }
        return speed;
    }

    /**
     * Depth limit is twice row 3's value, 50 rows at level 0. Each finished move below it adds the
     * excess rows to fallDistance; once the sum passes 100 that move's excess goes to
     * takeDamage, which ignores values under 16, and the sum resets. Always returns 0.
     */
    private static int checkDepth() {
        int limit;
        if ((limit = upgradeState[3][0] << 1) < playerRow) {
            int excess = playerRow - limit;
            fallDistance += excess;
            if (fallDistance > 100) {
                takeDamage(1, excess);
                spawnPopup(getListValue(202, 4), playerX, playerY, 1);
                fallDistance = 0;
            }
        }
        return 0;
    }

    /**
     * Horizontal speed is limited by row 0 during snap moves and by row 1 otherwise (72 fixed
     * units, 4.5 pixels, at level 0); falling is capped at viewWidth, 240 or 15 pixels per frame,
     * and rising by the same limit as horizontal.
     */
    private static void clampVelocityBounds() {
        short limit = isMoving ? upgradeState[0][0] : upgradeState[1][0];
        if (velX > limit) {
            velX = limit;
        } else if (velX < -limit) {
            velX = -limit;
        }
        if (velY > viewWidth) {
            velY = viewWidth;
        } else if (velY < -limit) {
            velY = -limit;
        }
        if (Math.abs(velY) < friction >> 2) {
            velY = 0;
        }
    }

    /**
     * Collision for free movement. Per moving axis, hit becomes 1 when the player's cell is not
     * open, or when the cell ahead, or the diagonal on the side it leans, lies within 21
     * pixels and is not open; then pushBack moves the player back and the speed stops.
     */
    private static void resolveCollisions() {
        int[] center = positionOf(0, 0);
        if (velX != 0) {
            int hit = isNear(0, 0) && !isOpen(tileAtRelativeAt(0, 0)) ? 1 : 0;
            if (velX > 0) {
                hit = hit == 0 && (distanceTo(1, 0) >= 21 || isOpen(tileAtRelativeAt(1, 0))) ? 0 : 1;
            }
            if (velX < 0) {
                hit = hit == 0 && (distanceTo(-1, 0) >= 21 || isOpen(tileAtRelativeAt(-1, 0))) ? 0 : 1;
            }
            if (playerY < center[1] - 3) {
                if (velX < 0) {
                    hit = hit == 0 && (distanceTo(-1, -1) >= 21 || isOpen(tileAtRelativeAt(-1, -1))) ? 0 : 1;
                }
                if (velX > 0) {
                    hit = hit == 0 && (distanceTo(1, -1) >= 21 || isOpen(tileAtRelativeAt(1, -1))) ? 0 : 1;
                }
            } else if (playerY > center[1] + 3) {
                if (velX < 0) {
                    hit = hit == 0 && (distanceTo(-1, 1) >= 21 || isOpen(tileAtRelativeAt(-1, 1))) ? 0 : 1;
                }
                if (velX > 0) {
                    hit = hit == 0 && (distanceTo(1, 1) >= 21 || isOpen(tileAtRelativeAt(1, 1))) ? 0 : 1;
                }
            }
            if (hit != 0) {
                pushBack(velX, 0);
                velX = 0;
            }
        }
        currentTileIndex = indexOf(playerCol, playerRow);
        if (velY != 0) {
            int hit = isNear(0, 0) && !isOpen(tileAtRelativeAt(0, 0)) ? 1 : 0;
            if (velY > 0) {
                hit = hit == 0 && (!isNear(0, 1) || isOpen(tileAtRelativeAt(0, 1))) ? 0 : 1;
            }
            if (velY < 0) {
                hit = hit == 0 && (distanceTo(0, -1) >= 21 || isOpen(tileAtRelativeAt(0, -1))) ? 0 : 1;
            }
            if (playerX < center[0] - 3) {
                if (velY < 0) {
                    hit = hit == 0 && (distanceTo(-1, -1) >= 21 || isOpen(tileAtRelativeAt(-1, -1))) ? 0 : 1;
                }
                if (velY > 0) {
                    hit = hit == 0 && (!isNear(-1, 1) || isOpen(tileAtRelativeAt(-1, 1))) ? 0 : 1;
                }
            } else if (playerX > center[0] + 3) {
                if (velY < 0) {
                    hit = hit == 0 && (distanceTo(1, -1) >= 21 || isOpen(tileAtRelativeAt(1, -1))) ? 0 : 1;
                }
                if (velY > 0) {
                    hit = hit == 0 && (!isNear(1, 1) || isOpen(tileAtRelativeAt(1, 1))) ? 0 : 1;
                }
            }
            // On a downward hit the landing speed becomes damage through takeDamage mode 0
            // and the player bounces at an eighth of it. Example velY 200: 104 damage, bounce -25.
            if (hit != 0) {
                pushBack(0, velY);
                if (Math.abs(velY) < friction >> 2) {
                    velY = 0;
                    return;
                }
                if (velY > 0) {
                    takeDamage(0, velY);
                    velY = -(velY >> 3);
                    return;
                }
                velY = 0;
            }
        }
    }

    /**
     * Pushes the player back toward an open cell on the axis of larger speed: its own cell centre
     * when that cell is open, else the centre of the cell behind it when that one is.
     */
    private static void pushBack(int dx, int dy) {
        int x = playerX;
        int y = playerY;
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx != 0 && isOpen(tileAtRelativeAt(0, 0))) {
                x = tileX(playerCol);
            } else if (dx > 0) {
                if (isOpen(tileAtRelativeAt(-1, 0))) {
                    x = tileX(playerCol - 1);
                }
            } else if (dx < 0 && isOpen(tileAtRelativeAt(1, 0))) {
                x = tileX(playerCol + 1);
            }
        }
        if (dy != 0 && isOpen(tileAtRelativeAt(0, 0))) {
            y = tileY(playerRow);
        } else if (dy > 0) {
            if (isOpen(tileAtRelativeAt(0, -1))) {
                y = tileY(playerRow - 1);
            }
        } else if (dy < 0 && isOpen(tileAtRelativeAt(0, 1))) {
            y = tileY(playerRow + 1);
        }
        // Only the axis needing the larger correction is applied; the target is then pulled 2
        // pixels (horizontal) or 3 pixels (downward) back toward the current position.
        if (Math.abs(x - playerX) < Math.abs(y - playerY)) {
            x = playerX;
        } else {
            y = playerY;
        }
        if (x >= playerX + 3) {
            x -= 2;
        } else if (x <= playerX - 3) {
            x += 2;
        }
        if (y >= playerY + 3) {
            y -= 3;
        }
        setPosition(x, y);
    }

    /**
     * True when the player lies within 24 pixels on both axes of that neighbour cell's centre.
     */
    private static boolean isNear(int dx, int dy) {
        int[] position = positionOf(dx, dy);
        if (Math.abs(playerX - position[0]) <= 24 && Math.abs(playerY - position[1]) <= 24) {
            return true;
        }
        return false;
    }

    /**
     * Chebyshev distance in pixels from the player to a neighbour cell's centre.
     */
    private static int distanceTo(int dx, int dy) {
        int[] position = positionOf(dx, dy);
        return Math.max(Math.abs(playerX - position[0]), Math.abs(playerY - position[1]));
    }

    private static int rowOf(int index) {
        return index / mapCols;
    }

    private static int colOf(int index) {
        return index % mapCols;
    }

    private static int indexOf(int col, int row) {
        return row * mapCols + col;
    }

    private static int tileAt(int col, int row) {
        return levelData[indexOf(col, row)];
    }

    /**
     * Reads a neighbour of currentTileIndex; -1 off the map. A dy other than -1, 0 or 1 reads the
     * same row.
     */
    private static int tileAtRelativeAt(int dx, int dy) {
        if (playerCol + dx >= 0 && playerCol + dx < mapCols) {
            if (playerRow + dy >= 0 && playerRow + dy < mapRows) {
                int index;
                if ((index = currentTileIndex + dx + (dy == 1 ? mapCols : dy == -1 ? -mapCols : 0)) >= 0
                        && index < levelData.length) {
                    return levelData[index];
                }
                return -1;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Same neighbour read for any cell given its col, row and index.
     */
    private static int tileAtRelative(int col, int row, int index, int dx, int dy) {
        if (col + dx >= 0 && col + dx < mapCols) {
            if (row + dy >= 0 && row + dy < mapRows) {
                int neighbour;
                if ((neighbour = index + dx + (dy == 1 ? mapCols : dy == -1 ? -mapCols : 0)) >= 0
                        && neighbour < levelData.length) {
                    return levelData[neighbour];
                }
                return -1;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Centre pixel of the cell offset from the player's cell.
     */
    private static int[] positionOf(int dx, int dy) {
        int[] position = new int[2];
        position[0] = (playerCol + dx) * 24 + 12;
        position[1] = (playerRow + dy) * 24 + 12;
        return position;
    }

    private static int tileXToCol(int x) {
        return x / 24;
    }

    private static int tileYToRow(int y) {
        return y / 24;
    }

    /**
     * Writes a tile code with no redraw; callers update the ring with drawTileAt when the cell may
     * be visible.
     */
    public static void setTile(int col, int row, byte tile) {
        levelData[indexOf(col, row)] = tile;
    }

    /**
     * Puts the player at rest on the centre of (col, row).
     */
    private static void teleportTo(int col, int row) {
        playerX = tileX(col);
        playerY = tileY(row);
        velX = 0;
        velY = 0;
        setPosition(playerX, playerY);
    }

    // -100 leaves the coordinate unchanged.
    private static void setPosition(int x, int y) {
        // Clamps to 0..mapPixelWidth and 0..mapPixelHeight and updates the tile and fixed-point
        // copies, so later integration starts from the new place.
        if (x != -100) {
            playerX = x;
            if (playerX > mapPixelWidth) {
                playerX = mapPixelWidth;
            }
            if (playerX < 0) {
                playerX = 0;
            }
            playerCol = tileXToCol(playerX);
            playerFixedX = playerX << 4;
        }
        if (y != -100) {
            playerY = y;
            if (playerY > mapPixelHeight) {
                playerY = mapPixelHeight;
            }
            if (playerY < 0) {
                playerY = 0;
            }
            playerRow = tileYToRow(playerY);
            playerFixedY = playerY << 4;
        }
    }

    private static int chebyshevDist(int x1, int y1, int x2, int y2) {
        return Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
    }

    /**
     * Centre pixel of a column or row: column 6 gives 156.
     */
    private static int tileX(int col) {
        return col * 24 + 12;
    }

    private static int tileY(int row) {
        return row * 24 + 12;
    }

    /**
     * Sets a target and its bit only for the axes not already centred on the target cell, so
     * startMove(0, 0) on a centred player clears any move.
     */
    private static void startMove(int dx, int dy) {
        moveFlags = 0;
        if (tileX(playerCol + dx) != playerX) {
            moveFlags = 1;
            targetX = tileX(playerCol + dx);
        }
        if (tileY(playerRow + dy) != playerY) {
            moveFlags |= 2;
            targetY = tileY(playerRow + dy);
        }
    }

    /**
     * Tiles a snap move may enter sideways or downward; -1 from off the map is excluded.
     */
    private static boolean isPassable(int tile) {
        if (tile != 14 && (tile < 0 || tile > 2) && tile != 100 && (tile < 70 || tile > 72) && tile != -1
                && (tile < 16 || tile > 48) && tile != 79 && tile != 79 && tile != 81 && tile != 88 && tile != 89) {
            return true;
        }
        return false;
    }

    /**
     * Codes 0-2, 16-48, 80 and 100. Movement treats these as open cells: dug cells become 2 or
     * 100, the fall test passes over them, and collisions come from cells outside this set.
     */
    private static boolean isOpen(int tile) {
        if (tile >= 0 && tile <= 2 || tile == 100 || tile >= 16 && tile <= 48 || tile == 80) {
            return true;
        }
        return false;
    }

    /**
     * Every code outside isOpen, 70-72 and -1; drawTile gives these an edge piece.
     */
    private static boolean isSolid(int tile) {
        if (tile >= 0 && tile <= 2 || tile == 100 || tile >= 70 && tile <= 72 || tile == -1 || tile >= 16 && tile <= 48
                || tile == 80) {
            return false;
        }
        return true;
    }

    /**
     * Cells an explosion destroys: isSolid codes below 73, plus 79 and 88.
     */
    private static boolean isDestructible(int tile) {
        if (!isSolid(tile) && tile != 15 && tile != 14 || tile >= 73 && tile != 79 && tile != 79 && tile != 88) {
            return false;
        }
        return true;
    }

    /**
     * Applies the cell the player just finished moving into. Ores 3-13 score eight times the price
     * (tile 3 gives 30 << 3 = 240) and take one cargo unit if there is room; with a full cargo
     * only a label appears. Dirt 51-53 and 69 score 10. Objects 73-88 join the pending queue and
     * are cleared from spawnPositions.
     */
    private static void collectItem(int tile, int col, int row) {
        int reward = 0;
        if (tile >= 3 && tile <= 13) {
            if (upgradeState[5][0] < upgradeState[5][1]) {
                int item = tile - 3;
                int points = itemPrices[item] << 3;
                score += points;
                itemCounts[item]++;
                upgradeState[5][0]++;
                spawnPopup(points, playerX, playerY, 0);
                SoundManager.queueSound(6);
                return;
            }
            SoundManager.queueSound(6);
            spawnPopup(getListValue(202, 0), playerX, playerY, 1);
            return;
        }
        if (tile >= 51 && tile <= 53 || tile == 69) {
            score += 10;
            spawnPopup(10, playerX, playerY, 0);
            return;
        }
        if (tile >= 73 && tile <= 88) {
            if (pendingSlot == -1) {
                pendingSlot = tile - 73;
            } else if (pendingSlot2 == -1) {
                pendingSlot2 = tile - 73;
            } else if (pendingSlot3 == -1) {
                pendingSlot3 = tile - 73;
            }
            // Money is looked up by the type just dug; points are a tenth of it.
            switch (tile - 73) {
                case 0:
                    reward = 30000;
                    break;
                case 1:
                    reward = 10000;
                    break;
                case 3:
                    reward = 30000;
                    break;
                case 4:
                    reward = 10000;
                    break;
                case 5:
                    reward = 1000;
                    break;
                case 11:
                    reward = 2500;
                    break;
                default:
                    break;
            }
            if (reward != 0) {
                money += reward;
                int points = reward / 10;
                score += points;
                spawnPopup(points, playerX, playerY, 0);
                spawnPopup(reward, playerX, playerY, 3);
            }
            for (int i = 0; i < spawnPositions.length; i++) {
                if (spawnPositions[i][0] == col && spawnPositions[i][1] == row) {
                    spawnPositions[i][0] = -1;
                    return;
                }
            }
        }
    }

    // kind: 0 points, 1 text id, 3 money.
    private static void spawnPopup(int value, int x, int y, int kind) {
        int[] popup = new int[6];
        popup[0] = value;
        popup[1] = x;
        popup[2] = y;
        // Lives 10 frames; the second 10 keeps the start so drawPopups can compute the popup's age.
        popup[3] = 10;
        popup[4] = 10;
        popup[5] = kind;
        popupQueue.addElement(popup);
    }

    /**
     * Acts only on the first frame on a new tile. Tile 15 deals tileDamage damage; 25, 41 and 44
     * open menus, 41 opening screen 23 instead once the fourth npcState is active outside world 2;
     * 80 starts the pause and teleport to column 3, row spawnY.
     */
    private static void checkTriggers() {
        if (playerDead) {
            return;
        }
        int tile = tileAt(playerCol, playerRow);
        if (lastTile != tile) {
            switch (tile) {
                case 15:
                    takeDamage(1, tileDamage);
                    break;
                case 25:
                    setScreen(10);
                    GameScreen2.repaintCountdown = 8;
                    break;
                case 41:
                    if (npcStates[3][0] != 1 || worldIndex == 2) {
                        setScreen(11);
                    } else {
                        setScreen(23);
                    }
                    GameScreen2.repaintCountdown = 8;
                    break;
                case 44:
                    setScreen(9);
                    GameScreen2.repaintCountdown = 8;
                    break;
                case 80:
                    pauseFrames = pauseLength;
                    transitionTimer = pauseFrames;
                    teleportCol = 3;
                    teleportRow = spawnY;
                    break;
                default:
                    break;
            }
        }
        lastTile = tile;
    }

    /**
     * Every fourth frame without a snap move, walks the four quest slots. An encounterState
     * starts, with a message through queueMessage, when the player reaches its trigger row, and
     * completes by a per-world rule, paying its reward. npcStates form a chain. Afterwards the
     * pending queue shifts by one.
     */
    private static void checkEncounters() {
        if ((frameCounter & 3L) == 0L && !isMoving) {
            int completed = 0;
            int i = 0;
            while (i < encounterStates.length) {
                if (encounterStates[i][0] == 0 && playerRow >= encounterStates[i][2]) {
                    queueMessage(0, encounterStates[i][3]);
                    encounterStates[i][0] = 1;
                } else if (encounterStates[i][0] == 1) {
                    // World 0 rules: standing near object 3, taking the linked object type, or
                    // reaching 50 and 120 rows below the surface.
                    if (worldIndex == 0) {
                        switch (i) {
                            case 0:
                                if (Math.abs(playerCol - spawnPositions[3][0]) <= 1 && Math.abs(playerRow - spawnPositions[3][1]) <= 1) {
                                    completed = 1;
                                }
                                break;
                            case 1:
                                if (pendingSlot == encounterStates[i][5]) {
                                    completed = 1;
                                }
                                break;
                            case 2:
                                if (playerRow >= 50 + levelHeight) {
                                    completed = 1;
                                }
                                break;
                            case 3:
                                if (playerRow >= 120 + levelHeight) {
                                    completed = 1;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (worldIndex == 1) {
                        switch (i) {
                            case 0:
                                // World 1 slot 0 completes on progress that sellCargo sets
                                // when item 4 is sold.
                                if (encounterStates[i][1] > 0) {
                                    completed = 1;
                                }
                                break;
                            case 1:
                            case 3:
                                if (pendingSlot == encounterStates[i][5]) {
                                    completed = 1;
                                }
                                break;
                            case 2:
                                if (playerRow >= 250 + levelHeight) {
                                    completed = 1;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (worldIndex == 2) {
                        switch (i) {
                            case 0:
                                // World 2 slot 0 completes at progress 3, set by sellCargo
                                // when items 6 and 8 are sold.
                                if (encounterStates[i][1] >= 3) {
                                    completed = 1;
                                }
                                break;
                            case 1:
                                // Standing within one tile of spots 2-4 records the spot's index
                                // in fields 5-7, so each spot counts once; two spots complete it.
                                for (int spot = 2; spot < 5; spot++) {
                                    if (Math.abs(playerCol - spawnPositions[spot][0]) <= 1
                                            && Math.abs(playerRow - spawnPositions[spot][1]) <= 1) {
                                        int field = spot == 2 ? 5 : spot == 3 ? 6 : 7;
                                        if (encounterStates[i][field] != indexOf(spawnPositions[spot][0], spawnPositions[spot][1])) {
                                            encounterStates[i][field] = indexOf(spawnPositions[spot][0], spawnPositions[spot][1]);
                                            encounterStates[i][1]++;
                                            spawnPopup(getListValue(203, 4), playerX, playerY, 1);
                                        }
                                    }
                                }
                                if (encounterStates[i][1] == 2) {
                                    completed = 1;
                                }
                                break;
                            case 2:
                            case 3:
                                if (pendingSlot == encounterStates[i][5]) {
                                    completed = 1;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Marks the quest done and pays once; status 2 never matches the checks again.
                if (completed != 0) {
                    encounterStates[i][0] = 2;
                    money += encounterStates[i][4];
                    spawnPopup(getListValue(203, 2), playerX, playerY, 1);
                    spawnPopup(encounterStates[i][4], playerX, playerY, 3);
                    completed = 0;
                }
                // The first npcState starts once 10 frames have passed and its linked objects are
                // written back into the map.
                if (frameCounter >= 10L && npcStates[0][0] == 0) {
                    queueMessage(0, npcStates[0][3]);
                    npcStates[0][0] = 1;
                    for (int k = 0; k < 3; k++) {
                        int field = k == 0 ? 5 : k == 1 ? 6 : 7;
                        if (npcStates[0][field] >= 0) {
                            setTile(spawnPositions[npcStates[0][field]][0], spawnPositions[npcStates[0][field]][1],
                                    (byte) (valueAt(monsterTable, worldIndex, npcStates[0][field], 0) + 73));
                        }
                    }
                }
                // Unless slot i is done, the next one is waiting and no popups remain, slot i is
                // checked for completion and the loop moves on; otherwise the next npcState starts
                // and the loop ends for this pass.
                if (i >= npcStates.length - 1 || npcStates[i][0] != 2 || npcStates[i + 1][0] != 0 || popupQueue.size() != 0) {
                    if (npcStates[i][0] == 1) {
                        if (worldIndex == 0) {
                            if (i == 2 && pendingSlot >= 0 && pendingSlot == valueAt(monsterTable, worldIndex, npcStates[i][5], 0)) {
                                completed = 1;
                            }
                        } else if (worldIndex == 1) {
                            // World 1 slot 0: standing near each of its three spots marks that
                            // spot -100.
                            if (i == 0) {
                                for (int k = 0; k < 3; k++) {
                                    int field = k == 0 ? 5 : k == 1 ? 6 : 7;
                                    short spotCol = spawnPositions[npcStates[i][field]][0];
                                    short spotRow = spawnPositions[npcStates[i][field]][1];
                                    if (Math.abs(playerCol - spotCol) <= 1 && Math.abs(playerRow - spotRow) <= 1) {
                                        spawnPopup(getListValue(203, 1), playerX, playerY, 1);
                                        spawnPositions[npcStates[i][field]][0] = -100;
                                    }
                                }
                                // all three spots have been visited once each is marked -100
                                if (spawnPositions[npcStates[i][5]][0] + spawnPositions[npcStates[i][6]][0]
                                        + spawnPositions[npcStates[i][7]][0] == -300) {
                                    completed = 1;
                                }
                            } else if (i == 1) {
                                // Slot 1 needs its object type taken twice.
                                if (pendingSlot == valueAt(monsterTable, worldIndex, npcStates[i][5], 0)) {
                                    spawnPopup(getListValue(203, 5), playerX, playerY, 1);
                                    npcStates[i][1]++;
                                }
                                if (npcStates[i][1] == 2) {
                                    completed = 1;
                                }
                            } else if (i == 2 && pendingSlot == valueAt(monsterTable, worldIndex, npcStates[i][5], 0)) {
                                completed = 1;
                            }
                        } else if (worldIndex == 2 && (i == 0 || i == 1)
                                && pendingSlot == valueAt(monsterTable, worldIndex, npcStates[i][5], 0)) {
                            completed = 1;
                        }
                        if (completed != 0) {
                            npcStates[i][0] = 2;
                            money += npcStates[i][4];
                            spawnPopup(getListValue(203, 3), playerX, playerY, 1);
                            completed = 0;
                        }
                    }
                    i++;
                    continue;
                }
                queueMessage(0, npcStates[i + 1][3]);
                npcStates[i + 1][0] = 1;
                for (int k = 0; k < 3; k++) {
                    int field = k == 0 ? 5 : k == 1 ? 6 : 7;
                    if (npcStates[i + 1][field] >= 0) {
                        setTile(spawnPositions[npcStates[i + 1][field]][0], spawnPositions[npcStates[i + 1][field]][1],
                                (byte) (valueAt(monsterTable, worldIndex, npcStates[i + 1][field], 0) + 73));
                    }
                }
                break;
            }
            // Shifts the queue so each object type gets one pass of the checks.
            pendingSlot = pendingSlot2;
            pendingSlot2 = pendingSlot3;
            pendingSlot3 = -1;
            return;
        }
    }

    // Spawns an explosion pattern around a tile and destroys what it hits.
    private static void spawnExplosion(int col, int row, int pixelX, int pixelY, int pattern) {
        int minX = 0;
        int maxX = 0;
        int minY = 0;
        int maxY = 0;
        int includeCenter = 0;
        int frames = getListLength(132);
        // Patterns: 0 the eight cells around, 1 the 24 cells of a 5 by 5 square, 4 three cells
        // below or, in world 2's bottom rows, three cells to the side (left for states 24 and 3,
        // right otherwise), 5 the centre only.
        switch (pattern) {
            case 0:
                minX = -1;
                maxX = 1;
                minY = -1;
                maxY = 1;
                includeCenter = 0;
                break;
            case 1:
                minX = -2;
                maxX = 2;
                minY = -2;
                maxY = 2;
                includeCenter = 0;
                break;
            case 4:
                if (worldIndex == 2 && playerRow >= mapRows - cellRows - 2) {
                    minX = animStateA != 24 && animStateA != 3 ? 1 : -3;
                    maxX = animStateA != 24 && animStateA != 3 ? 3 : -1;
                    minY = 0;
                    maxY = 0;
                } else {
                    minX = 0;
                    maxX = 0;
                    minY = 1;
                    maxY = 3;
                }
                includeCenter = 0;
                break;
            case 5:
                minX = 0;
                maxX = 0;
                minY = 0;
                maxY = 0;
                includeCenter = 1;
                break;
            default:
                break;
        }
        for (int dx = minX; dx <= maxX; dx++) {
            for (int dy = minY; dy <= maxY; dy++) {
                if (includeCenter != 0 || dx != 0 || dy != 0) {
                    short[] particle = new short[6];
                    particle[0] = (short) (col + dx);
                    particle[1] = (short) (row + dy);
                    particle[2] = (short) pixelX;
                    particle[3] = (short) pixelY;
                    particle[4] = 0;
                    particle[5] = (short) frames;
                    // Each particle sets transitionTimer to the animation length, holding updates
                    // while it plays.
                    transitionTimer = frames;
                    particleQueue.addElement(particle);
                    // Cells past the map's sides are left alone. Destroyed cells become 100 below
                    // the surface and 2 above; objects hit join the pending queue like collected
                    // ones.
                    if (particle[0] >= 0 && particle[0] < mapCols && isDestructible(tileAt(particle[0], particle[1]))) {
                        if (particle[1] >= levelHeight) {
                            if (tileAt(particle[0], particle[1]) >= 73) {
                                if (pendingSlot == -1) {
                                    pendingSlot = tileAt(particle[0], particle[1]) - 73;
                                } else if (pendingSlot2 == -1) {
                                    pendingSlot2 = tileAt(particle[0], particle[1]) - 73;
                                } else {
                                    pendingSlot3 = tileAt(particle[0], particle[1]) - 73;
                                }
                            }
                            setTile(particle[0], particle[1], (byte) 100);
                        } else {
                            setTile(particle[0], particle[1], (byte) 2);
                        }
                        drawTileAt(particle[0], particle[1], indexOf(playerCol, playerRow));
                        drawTileAt(particle[0] + 1, particle[1], indexOf(playerCol, playerRow));
                        drawTileAt(particle[0], particle[1] + 1, indexOf(playerCol, playerRow));
                        drawTileAt(particle[0] + 1, particle[1] + 1, indexOf(playerCol, playerRow));
                        redrawCount = 1;
                        dirtyFlag = 1;
                    }
                    // Hits in the second sprite's column below bossRow cost it 8 hit points.
                    if (particle[0] == enemyCol && particle[1] > bossRow) {
                        hitEnemy();
                    }
                }
            }
        }
    }

    /**
     * Queues a message and switches to screen 2, which shows it over play; while screen 2 is up
     * the message waits its turn. kind is stored but every call here passes 0.
     */
    private static void queueMessage(int kind, int textId) {
        GameScreen2.repaintCountdown = 1;
        int[] message = new int[2];
        message[0] = kind;
        message[1] = textId;
        menuQueue.addElement(message);
        if (screenState != 2) {
            setScreen(2);
        }
    }

    /**
     * Fails a running request, losing half its reward (money never below 0), or rolls a new offer.
     */
    private static void startEncounter() {
        lastEncounterTime = elapsedTime;
        if (encounterActive) {
            encounterActive = false;
            money -= encounterStats[6] >> 1;
            if (money < 0) {
                money = 0;
            }
            encounterStats[0] = 1;
            return;
        }
        int entry = nextRandom(lastThreeShorts(encounterTable)[1]);
        encounterStats[0] = 0;
        encounterStats[1] = 0;
        // Example world 0 entry 0 {20, 0, 360}: count nextRandom(20) + nextRandom(10) + 5, say 12;
        // 360 seconds; reward 12 * 30 * 2 = 720.
        encounterStats[2] = nextRandom(valueAt(encounterTable, worldIndex, entry, 0)) + nextRandom(10) + 5;
        encounterStats[3] = valueAt(encounterTable, worldIndex, entry, 1);
        encounterStats[4] = valueAt(encounterTable, worldIndex, entry, 2);
        encounterStats[5] = encounterStats[4] * 1000;
        encounterStats[6] = encounterStats[2] * itemPrices[encounterStats[3]] << 1;
    }

    /**
     * Consumes one of the selected item. Slot 0 refills row 4 by fuelRefills and slot 2 row 2 by
     * repairAmounts, both refused when full; slot 1 pauses and teleports to (6, 13); slots 3 and 4
     * explode patterns 0 and 4, only at rest with no particles running.
     */
    private static void useItem(int slot) {
        if (slot < 0 || itemStock[slot] <= 0) {
            return;
        }
        switch (slot) {
            case 0:
                if (upgradeState[4][0] >= upgradeState[4][1]) {
                    return;
                }
                upgradeState[4][0] += fuelRefills[worldIndex];
                if (upgradeState[4][0] > upgradeState[4][1]) {
                    upgradeState[4][0] = upgradeState[4][1];
                }
                SoundManager.queueSound(7);
                itemStock[slot]--;
                return;
            case 1:
                if (isMoving) {
                    return;
                }
                pauseLength = 4;
                animStateA = 41;
                nextAnim = 43;
                pauseFrames = pauseLength;
                transitionTimer = pauseFrames;
                teleportCol = 6;
                teleportRow = 13;
                itemStock[slot]--;
                SoundManager.queueSound(10);
                break;
            case 2:
                if (upgradeState[2][0] >= upgradeState[2][1]) {
                    return;
                }
                upgradeState[2][0] += repairAmounts[worldIndex];
                if (upgradeState[2][0] > upgradeState[2][1]) {
                    upgradeState[2][0] = upgradeState[2][1];
                }
                SoundManager.queueSound(1);
                itemStock[slot]--;
                return;
            case 3:
                if (isMoving) {
                    return;
                }
                if (velY == 0 && !isJumping && !airborne && particleQueue.size() == 0) {
                    spawnExplosion(playerCol, playerRow, 0, 0, 0);
                    SoundManager.queueSound(5);
                    itemStock[slot]--;
                    isMoving = false;
                    nextAnim = -1;
                    return;
                }
                break;
            case 4:
                if (isMoving) {
                    return;
                }
                if (velY == 0 && !isJumping && !airborne && particleQueue.size() == 0) {
                    spawnExplosion(playerCol, playerRow, 0, 0, 4);
                    SoundManager.queueSound(5);
                    itemStock[slot]--;
                    isMoving = false;
                    nextAnim = -1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sells the cargo: first counts it toward the request, which pays and rolls a new one when
     * filled, and toward the world's quests; then adds count * price per item, clears the counts
     * and empties row 5.
     */
    private static void sellCargo() {
        if (encounterActive) {
            encounterStats[2] -= itemCounts[encounterStats[3]];
            if (encounterStats[2] <= 0) {
                encounterActive = false;
                spawnPopup(getListValue(202, 1), playerX, playerY, 1);
                spawnPopup(encounterStats[6], playerX, playerY, 3);
                money += encounterStats[6];
                startEncounter();
            }
        }
        if (worldIndex == 0) {
            if (npcStates[0][0] == 1) {
                for (int i = 0; i < itemCounts.length; i++) {
                    npcStates[0][1] += itemCounts[i];
                }
                // World 0: the first quest needs 30 items sold in total, the second 40 of item 2.
                if (npcStates[0][1] >= 30) {
                    npcStates[0][0] = 2;
                    money += npcStates[0][4];
                    spawnPopup(getListValue(203, 3), playerX, playerY, 1);
                }
            } else if (npcStates[1][0] == 1) {
                npcStates[1][1] += itemCounts[2];
                if (npcStates[1][1] >= 40) {
                    npcStates[1][0] = 2;
                    money += npcStates[1][4];
                    spawnPopup(getListValue(203, 3), playerX, playerY, 1);
                }
            }
        } else if (worldIndex == 1) {
            if (encounterStates[0][0] == 1 && itemCounts[4] > 0) {
                encounterStates[0][1] = 1;
            }
        } else if (worldIndex == 2 && encounterStates[0][0] == 1) {
            if (itemCounts[6] > 0 && encounterStates[0][1] != 1) {
                encounterStates[0][1]++;
            }
            if (itemCounts[8] > 0 && encounterStates[0][1] != 2) {
                encounterStates[0][1] += 2;
            }
        }
        // Example 3 of item 0 and 1 of item 2: 90 + 250 = 340; the sound plays only when money
        // changed.
        int before = money;
        for (int i = 0; i < itemPrices.length; i++) {
            money += itemCounts[i] * itemPrices[i];
            itemCounts[i] = 0;
        }
        if (before != money) {
            SoundManager.queueSound(2);
        }
        upgradeState[5][0] = 0;
    }

    // Tables end with their dimensions: [..., worlds, entries, points, fields].
    private static int pointValueAt(short[] table, int world, int entry, int point, int field) {
        // Example levelLayout, world 1, entry 0, point 1, field 0: fields 2, entry size 4, 14
        // entries, so index 2 + 0 + 4 * 14 * 1 = 58, which holds 200.
        short fields = table[table.length - 1];
        int offset = field + fields * point;
        int entrySize = fields * table[table.length - 2];
        return table[offset + entrySize * entry + entrySize * table[table.length - 3] * world];
    }

    // Tables end with their dimensions: [..., worlds, entries, fields].
    private static int valueAt(short[] table, int world, int entry, int field) {
        // Example monsterTable, world 1, entry 0, field 1: 1 + 0 + 2 * 12 * 1 = 25, value 120.
        short fields = table[table.length - 1];
        return table[field + fields * entry + fields * table[table.length - 2] * world];
    }

    /**
     * Same layout for int tables: npcTable, world 0, entry 1, field 2 is index 2 + 3 = 5, value
     * 250.
     */
    private static int intValueAt(int[] table, int world, int entry, int field) {
        int fields = table[table.length - 1];
        return table[field + fields * entry + fields * table[table.length - 2] * world];
    }

    /**
     * Returns the last three values; placeObjects uses [1] as the entry count of monsterTable and
     * startEncounter [1] as the pick range of encounterTable.
     */
    private static short[] lastThreeShorts(short[] table) {
        short[] dimensions = new short[3];
        System.arraycopy(table, table.length - 3, dimensions, 0, 3);
        return dimensions;
    }

    private static int[] lastThreeInts(int[] table) {
        int[] dimensions = new int[3];
        System.arraycopy(table, table.length - 3, dimensions, 0, 3);
        return dimensions;
    }
}
