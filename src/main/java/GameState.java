/*
 * Runs the in-game part of a digging game on a MIDP canvas: a fixed 16-column, 370-row byte map
 * that the player drills down through, with shops, cargo, contracts, missions and a boss at the
 * bottom of the last level. The surface rows come from a resource and everything below them is
 * generated at random for each level. All state is kept in static fields, and paint drives every
 * frame: after changeScreen it spends one frame clearing, then one frame per missing image in
 * loadScreenImages, and only then draws the current screenId. On the play screens paint calls
 * updateGame (movement, fuel, tile events, triggers) and then draws the wrapping tile buffer,
 * sprites, floating texts and HUD; the key methods only set flags or switch screens for paint to
 * act on. Positions are kept both in pixels and in sixteenths of a pixel, and hull and fuel are
 * stored at sixteen times their shown value. loadMapData must run before startNewGame, because map
 * generation and entity placement read the loaded surface block.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Uses many helpers inherited from ScreenBase without qualification, among them the shared image
 * cache, resource loading, frame drawing, text wrapping and random numbers; every member here is
 * static except the key handlers and paint.
 */
public final class GameState extends ScreenBase {
    /**
     * Debug switches flipped by digit keys in handleKey; while godMode is on, paint prints
     * spawn-point data over the play view.
     */
    public static boolean cheatMode = false;
    public static boolean godMode = false;
    /**
     * paint works in three phases after changeScreen sets both flags: one frame with needsClear
     * only clears that flag, then each frame with needsLoad loads one image through
     * loadScreenImages, and only then does normal drawing start.
     */
    public static boolean needsLoad = true;
    public static boolean needsClear = true;
    /**
     * Chooses what paint draws and how keys are read: 0 and 2 are the play view (2 adds the
     * sliding message panel), 9 to 12 are the menus opened from play, the others are shop, cargo,
     * contract, save, story and score pages, and 22 hands control back to the main menu.
     */
    public static int screenId = 0;
    /**
     * Text id drawn by drawMessagePage in mode 0; changeScreen sets it to 246 when the score screen
     * 25 opens.
     */
    public static int messageTextId = 0;
    /**
     * Each entry is an int[2] of {id, text id}. queueMessage appends one and switches to screen 2,
     * and leaving screen 2 removes the head, so messages show one at a time in the order queued.
     */
    public static final Vector messageQueue = new Vector(5);
    /**
     * Frame counters for redrawing: paint lowers both by one at its end, and a page or the HUD
     * redraws fully while its counter is above zero. changeScreen sets them to 2, so a new page is
     * drawn on two frames.
     */
    public static int renderPasses = 1;
    public static int redrawCount = 1;
    /**
     * Columns in the scrolling tile buffer: enough 24-pixel tiles to cover the screen width plus a
     * spare for the partial tile at any scroll offset. For a 176-pixel screen this is 175 / 24 + 2
     * = 9 columns, 216 pixels wide.
     */
    private static final int viewTilesWide = (screenWidth - 1) / 24 + 2;
    public static final int viewPixelWidth = viewTilesWide * 24;
    /**
     * The map is fixed at 16 columns by 370 rows of 24-pixel tiles, stored row by row in mapData,
     * so a cell's index is row × 16 + column.
     */
    private static int mapWidth = 16;
    private static int mapHeight = 370;
    public static int bufferColumn;
    public static int bufferRow;
    public static int bufferOffsetX;
    public static int bufferOffsetY;
    /**
     * Map size in pixels: 16 × 24 = 384 wide and 370 × 24 = 8880 high; the camera clamp in drawMap
     * and setPlayerPos use these.
     */
    public static int mapPixelWidth = mapWidth * 24;
    public static int mapPixelHeight = mapHeight * 24;
    /**
     * The same limits in sixteenths of a pixel, the unit of playerPosX, playerPosY and bossPosX:
     * 384 << 4 = 6144 and 8880 << 4 = 142080.
     */
    public static final int maxPlayerX = mapPixelWidth << 4;
    public static final int maxPlayerY = mapPixelHeight << 4;
    /**
     * One row more than the map (16 × 371 = 5936 bytes). generateMap stops filling at the start of
     * this spare row, and the neighbour lookups bound their indexes by the array length.
     */
    private static int mapDataSize = mapWidth * (mapHeight + 1);
    private static byte[] mapData = new byte[mapDataSize];
    /**
     * For each tile id, the source position of that tile inside tileImage. Drawing shifts the
     * whole atlas by minus these values so that the wanted tile lands in the 24 × 24 cell being
     * painted.
     */
    private static short[] tileOffsetX;
    private static short[] tileOffsetY;
    private static Image tileImage;
    private static Image skylineImage;
    /**
     * Level whose images are currently held in tileImage and skylineImage, -1 for none;
     * startNewGame drops an image whose key no longer matches currentLevel so the loader fetches
     * the right one.
     */
    private static int tileImageKey = -1;
    private static int skylineImageKey = -1;
    /**
     * Size of the surface block read by loadMapData. The starting values hold only until that
     * call, after which mapDataStart is columns × rows, the index of the first generated cell.
     */
    public static int mapColumnsLoaded = mapWidth;
    public static int mapRowsLoaded = 20;
    private static int mapDataStart = mapColumnsLoaded * (mapRowsLoaded + 1);
    public static int viewColumns = mapWidth;
    /**
     * Rows kept for the floor at the bottom of the last level. With mapHeight 370 the tests
     * mapHeight - viewExtraRows - 4 and - 2 mean rows 361 and 363 and below.
     */
    public static int viewExtraRows = 5;
    /**
     * Row from which generateMap fills the last level with tile 89; spawnProjectiles also needs a
     * blast row greater than this to hurt the boss.
     */
    public static int horizonY = 341;
    /**
     * 6 rows × 16 columns = 96 cells, the size of the bottom band that generateMap fills with tile
     * 100 on the last level.
     */
    private static int floorBandSize = viewColumns * (viewExtraRows + 1);
    /**
     * Camera top-left in map pixels, set from the player each play frame and clamped in drawMap.
     * The prev copies hold last frame's camera, so drawMap can tell how many tile rows and columns
     * scrolled in between.
     */
    public static int cameraX;
    public static int cameraY;
    public static int prevCameraX;
    public static int prevCameraY;
    /**
     * Camera position in whole tiles and the scroll since the previous frame in tiles; a positive
     * delta means the camera moved left or up.
     */
    public static int tileCameraX;
    public static int tileCameraY;
    public static int tileDeltaX;
    public static int tileDeltaY;
    /**
     * drawMap paints tiles through backBuffer and blits backgroundImage as a wrapped buffer 10
     * rows (240 px) high and viewPixelWidth wide.
     */
    public static Image backgroundImage;
    public static Graphics backBuffer;
    public static RenderContext renderContext;
    /**
     * Clip used for everything drawn inside the play area, passed to applyClip and
     * drawFrameClipped.
     */
    private static final int[] viewClip = {0, 18, screenWidth, 184};
    /**
     * While above zero the next drawMap rebuilds the whole tile buffer through rebuildTileBuffer,
     * which lowers it by one, and drawBackdrop redraws the page frame.
     */
    public static int redrawLevel = 1;
    /**
     * Velocities are in sixteenths of a pixel per frame. maxFallSpeed 288 caps descent at 18 px
     * per frame, accelStep is added for each frame of thrust, and friction is added to velocityY
     * on each falling frame.
     */
    public static int maxFallSpeed = 288;
    public static int velocityX = 0;
    public static int velocityY = 0;
    public static int accelStep = 5;
    public static int friction = 6;
    /**
     * Row 366; stepping on tile 80 sets column 3 of this row as the teleport destination.
     */
    public static final int teleportRow = mapHeight - 4;
    /**
     * Destination of the teleport in progress; paint moves the player there when teleportTimer
     * reaches half of teleportLength.
     */
    public static int teleportTileX = 0;
    public static int teleportTileY = 0;
    /**
     * Start cell (6, 13); startNewGame and consumable 1 both send the player here.
     */
    public static int playerTileX = 6;
    public static int playerTileY = 13;
    // Player position in pixels and in 1/16 pixel units.
    public static int playerX = playerTileX * 24;
    public static int playerY = playerTileY * 24;
    public static int playerPosX = playerX << 4;
    public static int playerPosY = playerY << 4;
    /**
     * Cached map index of the player's cell. neighborValue adds its offsets to this, so it must be
     * refreshed whenever playerTileX or playerTileY change, which updateMovement and applyPhysics
     * do before their lookups.
     */
    public static int playerIndex = 0;
    /**
     * Tile-centre pixel the player glides to during a one-cell move; moveFlags bit 1 marks targetX
     * as active and bit 2 targetY.
     */
    public static int targetX = 0;
    public static int targetY = 0;
    /**
     * The sprite driven by updateAiTurn starts at column 11, row 368 (mapWidth - 5, mapHeight -
     * 2); startNewGame puts it back there.
     */
    public static final int bossStartTileX = mapWidth - 5;
    public static final int bossStartTileY = mapHeight - 2;
    public static int bossTileX = bossStartTileX;
    public static int bossTileY = bossStartTileY;
    public static int bossPixelX = bossTileX * 24;
    public static int bossPixelY = bossTileY * 24;
    /**
     * Horizontal speed of that sprite in sixteenths of a pixel per frame, added to bossPosX each
     * turn; positive moves right, negative left.
     */
    public static int bossWalkSpeed = 0;
    public static int bossPosX = 0;
    /**
     * Body and base animation ids and frames of that sprite; the prev copies let drawBoss
     * restart a frame counter whenever its animation id changes.
     */
    public static int bossFrame = 0;
    public static int bossAnim = 138;
    public static int bossBaseAnim = 141;
    public static int bossBaseFrame = 0;
    public static int prevBossBaseAnim = 141;
    public static int prevBossAnim = 138;
    /**
     * Position before the last velocity step, in sixteenths of a pixel.
     */
    public static int lastPosX = playerX << 4;
    public static int lastPosY = playerY << 4;
    /**
     * Tile id under the player on the previous frame. handleTileEvent acts only when the id
     * changes, so standing on a shop tile opens its menu once rather than every frame.
     */
    public static int prevTileId = -1;
    /**
     * Direction key seen this frame, cleared at the end of updateMovement: 1 and 2 steer sideways,
     * 3 thrusts up, 4 drills down and 0 is no key. moveFlags holds the glide bits described at
     * targetX.
     */
    public static int keyDir = 0;
    public static int moveFlags = 0;
    /**
     * digging stays true from the start of a one-cell drill until the target centre is reached;
     * climbing and falling are recomputed from scratch every frame by updateMovement.
     */
    public static boolean digging = false;
    public static boolean climbing = false;
    public static boolean falling = false;
    /**
     * Last direction held, in the same codes as keyDir; it keeps the facing used by
     * animations and starts at 4.
     */
    public static int lastDir = 4;
    public static int score = 0;
    /**
     * Fuel burned every eighth frame when idle, moving sideways, thrusting up and drilling, in the
     * ×16 fuel units.
     */
    public static final int[] fuelUsage = {2, 3, 4, 6};
    /**
     * Landing speed above which a fall hurts: 288 × 40 / 100 = 115.
     */
    public static final int fallDamageThreshold = maxFallSpeed * 40 / 100;
    /**
     * Frames left of the hit flash; while above zero drawPlayer overlays it and the player's own
     * animation frame does not advance.
     */
    public static int hitFrames = 0;
    public static boolean playerDead = false;
    public static boolean bossDefeated = false;
    /**
     * Upgrade values, nine levels per row: row 0 feeds the drilling speed, row 1 the move speed,
     * row 2 the hull, row 3 the depth limit used by checkDepthDamage, row 4 the fuel and row 5 the
     * cargo capacity. Rows 0 and 1 scale with maxFallSpeed, e.g. 288 × 30 / 100 = 86 for the first
     * drill level.
     */
    public static final short[][] resourceLevels = {{(short) (maxFallSpeed * 30 / 100),
            (short) (maxFallSpeed * 35 / 100), (short) (maxFallSpeed * 40 / 100), (short) (maxFallSpeed * 45 / 100),
            (short) (maxFallSpeed * 51 / 100), (short) (maxFallSpeed * 57 / 100), (short) (maxFallSpeed * 62 / 100),
            (short) (maxFallSpeed * 70 / 100), (short) (maxFallSpeed * 80 / 100)},
            {(short) (maxFallSpeed * 40 / 100), (short) (maxFallSpeed * 44 / 100), (short) (maxFallSpeed * 48 / 100),
            (short) (maxFallSpeed * 55 / 100), (short) (maxFallSpeed * 60 / 100), (short) (maxFallSpeed * 70 / 100),
            (short) (maxFallSpeed * 80 / 100), (short) (maxFallSpeed * 90 / 100),
            (short) (maxFallSpeed * 100 / 100)}, {10, 15, 20, 30, 40, 55, 70, 100, 120},
            {25, 44, 59, 78, 97, 116, 135, 154, 173}, {15, 25, 40, 60, 80, 100, 120, 150, 200},
            {10, 16, 24, 32, 40, 48, 56, 64, 80}};
    /**
     * Per stat {current, maximum, upgrade level}, rows as in resourceLevels. Hull and fuel are
     * stored shifted left by 4 so they can fall in sixteenths; the cargo row starts with 0 carried
     * out of a capacity of resourceLevels[5][0].
     */
    public static short[][] playerStats = {{resourceLevels[0][0], resourceLevels[0][0], 0},
            {resourceLevels[1][0], resourceLevels[1][0], 0},
            {(short) (resourceLevels[2][0] << 4), (short) (resourceLevels[2][0] << 4), 0},
            {resourceLevels[3][0], resourceLevels[3][0], 0},
            {(short) (resourceLevels[4][0] << 4), (short) (resourceLevels[4][0] << 4), 0},
            {0, resourceLevels[5][0], 0}};
    /**
     * Count carried of each mineral, indexed by tile id minus 3.
     */
    public static short[] itemCounts = new short[20];
    /**
     * Running total of excess depth that checkDepthDamage turns into damage once it passes 100.
     */
    public static int damageAccum = 0;
    /**
     * Damage from tile 15 (resourceLevels[2][1] << 4 = 240) and from boss hits
     * (resourceLevels[2][0] << 4 = 160), both in the ×16 hull units.
     */
    public static int hazardDamage = resourceLevels[2][1] << 4;
    public static int bossDamage = resourceLevels[2][0] << 4;
    public static int gold = 0;
    /**
     * Shared list cursor of the pages. savedSelection keeps the play-screen value while a menu is
     * open, and subSelection is the highlighted menu entry.
     */
    public static int selectedIndex = 0;
    /**
     * Caption ids of the open menu, loaded by changeScreen for screens 9 to 12; drawPage still
     * reads it afterwards to title the sub-page.
     */
    public static int[] menuEntries;
    public static int savedSelection = 0;
    public static int subSelection = 0;
    public static int menuTitleId = -1;
    /**
     * Shop cursor: [0] is the stat row or consumable slot, [1] the upgrade level being shown, -1
     * when no level is left to buy.
     */
    public static int[] shopSelection = new int[2];
    /**
     * First visible line of the wrapped text or list on the current page.
     */
    public static int scrollOffset = 0;
    /**
     * Wrapped lines of the page's current text, built on the first draw and reused after; anything
     * that changes the text sets this to null so the next draw wraps again.
     */
    public static Vector wrappedLines;
    /**
     * Which arrow the upgrade page draws on its next draw: 1 up, 2 down, -1 none.
     */
    public static int arrowFlag = 0;
    /**
     * Level 0 to 2. It indexes every per-level table, so it must be valid before generateMap runs.
     */
    public static int currentLevel = 0;
    /**
     * Each entry is an int[6]: text id or number, x, y, frames left, starting frames and style (0
     * and 3 draw a number, 1 a text label).
     */
    public static final Vector floatTexts = new Vector();
    /**
     * frameCounter counts play frames; elapsedTime sums real milliseconds of play and drives the
     * contract offer timer.
     */
    public static long frameCounter = 0L;
    public static long elapsedTime = 0L;
    /**
     * Each entry is a short[6] blast: tile column, tile row, pixel offsets x and y, current frame
     * and last frame.
     */
    public static Vector blastList = new Vector(9);
    /**
     * Frames left of a teleport and its full length; paint moves the player when the timer reaches
     * half the length.
     */
    public static int teleportTimer = 0;
    public static int teleportLength = 10;
    /**
     * While above zero updateGame is skipped and items cannot be used; blasts, teleports and the
     * boss grab set it.
     */
    public static int pauseTimer = 0;
    /**
     * Boss grab sequence: -100 means idle, otherwise it counts frames up to bossAttackEnd, the
     * length of the grab animation. bossAttackAnim is a separate attack overlay (-100 when none)
     * with its own frame counter.
     */
    public static int bossAttackTimer = -100;
    public static int bossAttackEnd = -1;
    public static int bossAttackAnim = -100;
    public static int bossAttackFrame = 0;
    /**
     * Boss hit points start at 100 and lose 8 per blast, so 13 blasts finish it. bossHitFrames
     * counts the spark effect and bossDeathCountdown the frames of the death animation.
     */
    public static int bossHealth = 100;
    public static int bossHitFrames = -1;
    public static int bossDeathCountdown = -1;
    /**
     * Per-level price of one repair or fuel unit, which restores 16 internal units.
     */
    public static final short[] repairPrice = {50, 100, 200};
    public static final short[] fuelPrice = {25, 30, 35};
    /**
     * Mineral spread per level: 14 kinds × 2 points × {depth, count}, followed by the dimensions
     * 3, 14, 2, 2 that tableValue5 reads from the end. Entry (level, kind, point, field) sits at
     * field + 2 × point + 4 × kind + 56 × level.
     */
    public static final short[] mineralTable = {0, 3, 20, 1, 0, 2, 20, 4, 10, 3, 150, 4, 50, 2, 100, 4, 0, 0, 0, 0,
            80, 2, 120, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0, 200, 14, 150, 0, 300, 14,
            0, 4, 200, 5, 0, 3, 200, 1, 0, 2, 20, 4, 10, 2, 50, 4, 50, 2, 100, 4, 150, 2, 300, 5, 80, 2, 120, 4, 200, 2,
            300, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 150, 0, 450, 5, 300, 0, 450, 5, 0, 4, 200, 5, 0, 3,
            200, 1, 0, 2, 20, 4, 10, 2, 50, 4, 50, 2, 100, 4, 150, 2, 300, 5, 80, 2, 120, 4, 200, 2, 300, 5, 150, 2,
            200, 4, 150, 2, 300, 4, 200, 2, 350, 4, 300, 2, 400, 5, 150, 0, 450, 6, 300, 0, 450, 6, 0, 4, 200, 5, 3, 14,
            2, 2};
    /**
     * Artifact placement per level: 12 rows of {artifact type, depth}, with -1 ending a level's
     * list, then the dimensions 3, 12, 2. One depth value is computed from horizonY.
     */
    public static final short[] artifactTable = {2, 18, 5, 45, 13, 130, 6, 55, 11, 70, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, 3, 120, 4, 210, 8, 75, 8, 75, 8, 75, 15, 190, 15, 190, 10, 120, 6, 250, -1, -1,
            -1, -1, -1, -1, 0, 210, 1, 175, 12, 100, 6, 200, 6, 230, 6, 250, 9, 230, 10, 210, 7,
            (short) ((horizonY - 20) * 9 / 10), -1, -1, -1, -1, -1, -1, 3, 12, 2};
    /**
     * Missions per level: 4 rows of {depth, artifact row or -1, reward}, then the dimensions 3, 4,
     * 3.
     */
    public static final int[] missionTable = {20, 3, 1000, 10, 0, 250, 3, -1, 700, 52, -1, 1200, 30, -1, 2000, 40, 7,
            10000, 3, -1, 7000, 60, 1, 12000, 150, -1, 40000, 50, 3, 50000, 80, 7, 30000, 30, 1, 25000, 3, 4, 3};
    /**
     * Values last drawn by drawHud, so a HUD number or bar is redrawn only when it changes or a
     * full HUD redraw is pending; -1 forces the first draw.
     */
    public static int lastGold = -1;
    public static int lastHullShown = -1;
    public static int lastFuelShown = -1;
    public static int lastCargoShown = -1;
    /**
     * Sale value of each mineral by item index (tile id minus 3); collectTile also scores eight
     * times these.
     */
    public static final short[] itemValues = {30, 100, 250, 500, 800, 1000, 2000, 4000, 7000, 10000, 15000, 0, 0};
    /**
     * Highlighted consumable slot, -1 when none. itemAnim drives the slide of its icon in drawHud:
     * 0 is idle, otherwise a frame count in which itemAnimSpeed frames make one phase, ending
     * after 5 phases.
     */
    public static int selectedItem = -1;
    public static int itemAnim = 0;
    public static int itemAnimDir = 0;
    public static int itemAnimSpeed = 6;
    /**
     * Per-level amount restored by one fuel canister or repair kit, in ×16 units.
     */
    public static final short[] fuelRefill = {160, 240, 320};
    public static final short[] repairRefill = {80, 160, 240};
    /**
     * Owned count of each of the five consumables; useItem spends them and screen 13 buys them.
     */
    public static short[] consumables = new short[5];
    /**
     * Animation set per levelIndex, so each level draws the player from its own set.
     */
    public static final int[] playerAnimSets = {133, 134, 135};
    /**
     * Player animation state: playerAnim runs now, nextPlayerAnim (-1 for none) replaces it when
     * its frames run out, overlayAnim is a one-shot drawn on top, and the prev copies let
     * drawPlayer restart frames on a change.
     */
    public static int prevPlayerAnim = 5;
    public static int playerAnim = 5;
    public static int prevOverlayAnim = -1;
    public static int overlayAnim = -1;
    public static int nextPlayerAnim = -1;
    public static int playerFrame = 0;
    public static int overlayFrame = 0;
    /**
     * Which sprite set, images[2 + levelIndex], is loaded; it moves in step with currentLevel.
     */
    public static int levelIndex = 0;
    /**
     * Animation id and frame of the small character panel run by updateCharacterAnimation; ids 235
     * to 237 also drive the sliding message panel.
     */
    public static int panelAnim = 0;
    public static int panelFrame = 0;
    /**
     * Found by loadMapData: the first tile 44 and the first tile 25 in row order.
     */
    public static int shopTileX = 0;
    public static int shopTileY = 0;
    public static int stationTileX = 0;
    public static int stationTileY = 0;
    /**
     * Frame counters of the two looping animations on the level intro page.
     */
    public static int introFrameA = 0;
    public static int introFrameB = 0;
    public static int tickCounter = 0;
    /**
     * Depth tint: each channel rises from 0 at the top row to base + range at the bottom row.
     */
    public static final int[] tintBase = {28, 8, 11};
    public static final int[] tintRange = {145, 41, 58};
    public static int[] tintColors = new int[3];
    /**
     * Ids of per-stat upgrade price tables and per-consumable price tables; prices are read in
     * hundreds of gold.
     */
    public static final int[] upgradePriceTables = {161, 162, 163, 164, 165, 166};
    public static final int[] itemPriceTables = {167, 168, 169, 171, 171};
    // Delivery contract: state, unused, amount, item type, seconds left, milliseconds left, reward.
    public static int[] contract = new int[7];
    public static long lastCheckpoint = 0L;
    public static int listVisible = 0;
    public static int listCount = 0;
    public static int contractDetailLines = 9;
    public static boolean contractActive = false;
    /**
     * Contract offers per level: 4 rows of {amount spread, item index, seconds}, then the
     * dimensions 3, 4, 3.
     */
    public static final short[] contractTable = {20, 0, 360, 15, 0, 240, 10, 3, 240, 5, 5, 240, 15, 3, 180, 20, 2,
            300, 10, 5, 180, 5, 6, 480, 20, 4, 300, 10, 6, 180, 5, 7, 480, 10, 8, 600, 5, 9, 480, 3, 4, 3};
    /**
     * Story tasks (taskStates) and missions (missionStates), 4 slots each of int[8]: [0] state (-1
     * unused, 0 waiting, 1 active, 2 done), [1] progress, [3] text id, [4] reward. Missions use
     * [2] as trigger row and [5] as artifact type; tasks use [5] to [7] as artifactCells indexes.
     */
    public static int[][] taskStates = new int[4][8];
    public static int[][] missionStates = new int[4][8];
    /**
     * Cell {column, row} of each placed artifact; column -1 marks it collected and -100 marks a
     * cell already visited by a level-1 task.
     */
    public static short[][] artifactCells = new short[12][2];
    /**
     * Queue of up to three artifact types collected since the last trigger pass, oldest in
     * collectedA; updateTriggers shifts it by one each pass.
     */
    public static int collectedA = -1;
    public static int collectedB = -1;
    public static int collectedC = -1;
    /**
     * Text table ids per level for missions and story tasks; placeEntities reads entry idx of the
     * current level's table.
     */
    public static final int[] missionTextTables = {207, 208, 209};
    public static final int[] taskTextTables = {210, 211, 212};

    /**
     * Allocates the 20-slot image cache shared with ScreenBase before loading the common
     * resources; loadScreenImages fills the remaining slots later, one per frame.
     */
    public GameState() {
        ScreenBase.images = new Image[20];
        ScreenBase.loadCommonResources();
    }

    /**
     * Reads the surface block and the atlas offsets, locates the shop tiles, then resets the
     * player's career; it must run before startNewGame.
     */
    public static final void loadMapData() {
        try {
            DataInputStream stream = ScreenBase.openResource(ScreenBase.resourceNames[6]);
            // Header of two shorts, columns and rows; with 16 columns and, say, 20 rows,
            // mapDataStart becomes 320, the first index that generateMap fills.
            mapColumnsLoaded = stream.readShort();
            mapRowsLoaded = stream.readShort();
            mapDataStart = mapColumnsLoaded * mapRowsLoaded;
            byte[] mapBuffer = ScreenBase.readBytes(stream, mapDataStart);
            // Only the bytes read are copied; the rest of mapData keeps its old content until
            // generateMap overwrites it.
            System.arraycopy(mapBuffer, 0, mapData, 0, mapBuffer.length);
            stream.close();
            DataInputStream offsetStream = ScreenBase.openResource(ScreenBase.resourceNames[8]);
            // One count byte, then every x offset, then every y offset, each an unsigned byte from
            // 0 to 255.
            int tileCount = offsetStream.readUnsignedByte();
            tileOffsetX = new short[tileCount];
            tileOffsetY = new short[tileCount];
            int k;
            for (k = 0; k < tileCount; k++) {
                tileOffsetX[k] = (short) offsetStream.readUnsignedByte();
            }

            for (k = 0; k < tileCount; k++) {
                tileOffsetY[k] = (short) offsetStream.readUnsignedByte();
            }

            offsetStream.close();
        } catch (Exception e) {
        }

        // Row-order scan from the last cell found; the map must contain tile 44 and tile 25, or
        // the scan runs past the end of mapData. On a second call each scan stops at once on the
        // cell found before.
        while (tileAt(shopTileX, shopTileY) != 44) {
            ++shopTileX;
            if (shopTileX == mapWidth) {
                shopTileX = 0;
                ++shopTileY;
            }
        }

        while (tileAt(stationTileX, stationTileY) != 25) {
            ++stationTileX;
            if (stationTileX == mapWidth) {
                stationTileX = 0;
                ++stationTileY;
            }
        }

        resetPlayer();
    }

    // Loads one missing image per call, so loading spreads over several frames.
    private static void loadScreenImages() {
        System.gc();
        // Screens 0 and 2 load, one per call: the level's tile atlas, the skyline (not needed near
        // the bottom of the last level), then the fixed images and the sprite set, and clear
        // needsLoad only once all are present.
        switch (screenId) {
            case 0:
            case 2:
                if (tileImage != null && tileImageKey == currentLevel) {
                    if (skylineImage != null && skylineImageKey == currentLevel || currentLevel == 2 && playerTileY >= mapHeight - viewExtraRows - 4) {
                        if (ScreenBase.images[6] == null) {
                            ScreenBase.images[6] = ScreenBase.loadImage(ScreenBase.resourceNames[24]);
                            System.gc();
                            return;
                        }

                        if (ScreenBase.images[13] == null) {
                            ScreenBase.images[13] = ScreenBase.loadImage(ScreenBase.resourceNames[34]);
                            System.gc();
                            return;
                        }

                        if (ScreenBase.images[2 + levelIndex] == null) {
                            loadSpriteImages();
                            System.gc();
                            return;
                        }

                        if (ScreenBase.images[14] == null && currentLevel == 2 && playerTileY >= mapHeight - viewExtraRows - 4) {
                            ScreenBase.images[14] = ScreenBase.loadImage(ScreenBase.resourceNames[9]);
                            System.gc();
                            return;
                        }

                        if (ScreenBase.images[5] == null) {
                            ScreenBase.images[5] = ScreenBase.loadImage(ScreenBase.resourceNames[18]);
                            System.gc();
                            return;
                        }

                        if (ScreenBase.images[10] == null) {
                            ScreenBase.images[10] = ScreenBase.loadImage(ScreenBase.resourceNames[23]);
                            System.gc();
                            return;
                        }

                        if (ScreenBase.images[7] == null && (currentLevel != 2 || playerTileY < mapHeight - viewExtraRows - 4)) {
                            ScreenBase.images[7] = ScreenBase.loadImage(ScreenBase.resourceNames[25]);
                            ScreenBase.images[8] = ScreenBase.loadImage(ScreenBase.resourceNames[26]);
                            ScreenBase.images[9] = ScreenBase.loadImage(ScreenBase.resourceNames[27]);
                            System.gc();
                            return;
                        }

                        needsLoad = false;
                        return;
                    }

                    skylineImage = ScreenBase.loadImage(ScreenBase.resourceNames[31 + currentLevel]);
                    skylineImageKey = currentLevel;
                    System.gc();
                } else {
                    Graphics g;
                    // Near the bottom of the last level the atlas is copied into a black-filled
                    // image only 72 pixels high, keeping just its top three tile rows.
                    if (currentLevel == 2 && playerTileY >= mapHeight - viewExtraRows - 4) {
                        Image source = ScreenBase.loadImage(ScreenBase.resourceNames[28 + currentLevel]);
                        tileImage = Image.createImage(source.getWidth(), 72);
                        g = tileImage.getGraphics();
                        g.setColor(0);
                        g.fillRect(0, 0, tileImage.getWidth(), tileImage.getHeight());
                        g.drawImage(source, 0, 0, 0);
                    } else {
                        tileImage = ScreenBase.loadImage(ScreenBase.resourceNames[28 + currentLevel]);
                    }

                    tileImageKey = currentLevel;
                    System.gc();
                }

                return;
            case 1:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 18:
            case 19:
            case 20:
            case 24:
            case 25:
                // Pages that need only images[5].
                if (ScreenBase.images[5] == null) {
                    ScreenBase.images[5] = ScreenBase.loadImage(ScreenBase.resourceNames[18]);
                    return;
                }

                needsLoad = false;
                return;
            case 3:
                if (ScreenBase.images[12] == null) {
                    ScreenBase.images[12] = ScreenBase.loadImage(ScreenBase.resourceNames[36]);
                    return;
                }

                if (ScreenBase.images[10] == null) {
                    ScreenBase.images[10] = ScreenBase.loadImage(ScreenBase.resourceNames[23]);
                    return;
                }

                needsLoad = false;
                return;
            case 4:
                if (ScreenBase.images[12] == null) {
                    ScreenBase.images[12] = ScreenBase.loadImage(ScreenBase.resourceNames[36]);
                    return;
                }

                needsLoad = false;
                return;
            case 5:
                if (ScreenBase.images[11] == null) {
                    ScreenBase.images[11] = ScreenBase.loadImage(ScreenBase.resourceNames[35]);
                    return;
                }

                needsLoad = false;
                return;
            case 13:
            case 16:
            case 17:
            case 26:
                if (ScreenBase.images[10] == null) {
                    ScreenBase.images[10] = ScreenBase.loadImage(ScreenBase.resourceNames[23]);
                    return;
                }

                needsLoad = false;
                return;
            // Screen 22 needs nothing, since paint leaves for the main menu at once.
            case 22:
                needsLoad = false;
                break;
            case 23:
                if (ScreenBase.images[15] == null) {
                    ScreenBase.images[15] = ScreenBase.loadImage(ScreenBase.resourceNames[20]);
                    return;
                }

                needsLoad = false;
                return;
            // Screens not listed keep needsLoad set, so paint keeps calling this method for them.
            default:
                break;
        }
    }

    /**
     * Keeps one sprite set resident at a time: all three slots are freed and collected before the
     * set for levelIndex loads.
     */
    private static void loadSpriteImages() {
        if (ScreenBase.images[2 + levelIndex] == null) {
            ScreenBase.images[2] = null;
            ScreenBase.images[3] = null;
            ScreenBase.images[4] = null;
            System.gc();
            ScreenBase.images[2 + levelIndex] = ScreenBase.loadImage(ScreenBase.resourceNames[10 + levelIndex]);
        }
    }

    /**
     * First paint phase after changeScreen: runs the collector so the loads that follow have room,
     * then lets the next paint start loading.
     */
    private static void endClearPhase() {
        System.gc();
        needsClear = false;
    }

    /**
     * Makes the next paint reload missing images and redraw the page once.
     */
    public final void resetState() {
        needsLoad = true;
        renderPasses = 1;
        redrawCount = 1;
    }

    /**
     * Leaves the current screen, sets up the new one, then asks paint to clear, reload and draw on
     * two frames.
     */
    public static final void changeScreen(int screen) {
        wrappedLines = null;

        // Cleanup depends on the screen being left: leaving play resets the shared cursors,
        // leaving a sub-page restores the cursor saved when its menu opened, and leaving the
        // message screen drops the message just shown.
        switch (screenId) {
            case 0:
                scrollOffset = 0;
                selectedIndex = 0;
                subSelection = 0;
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
                selectedIndex = savedSelection;
                break;
            case 2:
                messageQueue.removeElementAt(0);
                break;
            // Opening a menu from play: screens 9 to 11 first stop the player, then all four fall
            // through to play the menu sound and save the cursor.
            case 9:
            case 10:
            case 11:
                velocityX = 0;
                velocityY = 0;
            case 12:
                Effects.playSound(11);
                savedSelection = selectedIndex;
                scrollOffset = 0;
                selectedIndex = 0;
                break;
            default:
                break;
        }

        wrappedLines = null;
        System.gc();

        // Setup depends on the screen entered.
        switch (screen) {
            case 1:
            case 13:
            case 16:
            case 17:
                selectedIndex = 0;
                if (screen == 16) {
                    shopSelection[0] = 0;
                }

                if (screen == 17) {
                    shopSelection[0] = 0;
                    shopSelection[1] = playerStats[0][2];
                }
                break;
            case 7:
            case 15:
                // Rows that fit between the list frame's two points at a pitch of font height + 4;
                // e.g. a 100-pixel gap with a 12-pixel font gives 100 / 16 = 6 rows.
                listVisible = (framePoint(29, 1)[1] - framePoint(29, 0)[1]) / (fontHeight(0) + 4);
                listCount = frameCount(200);
                selectedIndex = 0;
                break;
            case 9:
                shopSelection[0] = 0;
                shopSelection[1] = 0;
                // Each menu loads its entry captions and title; moveRight bounds subSelection by
                // this list's length.
                menuEntries = ScreenBase.loadIdList(180);
                menuTitleId = 272;
                break;
            case 10:
                menuEntries = ScreenBase.loadIdList(179);
                menuTitleId = 271;
                break;
            case 11:
                menuEntries = ScreenBase.loadIdList(181);
                menuTitleId = 270;
                break;
            case 12:
                menuEntries = ScreenBase.loadIdList(182);
                menuTitleId = 273;
                break;
            case 18:
                selectedIndex = 0;
                break;
            // The mission page opens on the first active mission, or on slot 0 if none is active.
            case 19:
                selectedIndex = 0;

                for (int i = 0; i < missionStates.length; ++i) {
                    if (missionStates[i][0] == 1) {
                        selectedIndex = i;
                        break;
                    }
                }
                break;
            case 25:
                messageTextId = 246;
                break;
            default:
                break;
        }

        screenId = screen;
        renderPasses = 2;
        redrawCount = 2;
        redrawLevel = 2;

        // The extra key delay keeps a held key from acting on the new screen straight away, and
        // frame timing restarts.
        FrameTimer.keyDelay += 6;
        FrameTimer.reset();
        needsClear = true;
        needsLoad = true;
    }

    /**
     * Restores a fresh career: base stats at upgrade level 0, no money or score, boss reset.
     * currentLevel and levelIndex become -1 so that confirm on screen 23, which increments both
     * before startNewGame, begins at level 0.
     */
    private static void resetPlayer() {
        currentLevel = -1;
        levelIndex = -1;

        for (int i = 0; i < consumables.length; ++i) {
            consumables[i] = 0;
        }

        scrollOffset = 0;
        selectedIndex = 0;
        // Same values as the playerStats initialiser; the hull and fuel rows are shifted left by
        // 4.
        playerStats[0][0] = resourceLevels[0][0];
        playerStats[0][1] = resourceLevels[0][0];
        playerStats[0][2] = 0;
        playerStats[1][0] = resourceLevels[1][0];
        playerStats[1][1] = resourceLevels[1][0];
        playerStats[1][2] = 0;
        playerStats[2][0] = (short) (resourceLevels[2][0] << 4);
        playerStats[2][1] = (short) (resourceLevels[2][0] << 4);
        playerStats[2][2] = 0;
        playerStats[3][0] = resourceLevels[3][0];
        playerStats[3][1] = resourceLevels[3][0];
        playerStats[3][2] = 0;
        playerStats[4][0] = (short) (resourceLevels[4][0] << 4);
        playerStats[4][1] = (short) (resourceLevels[4][0] << 4);
        playerStats[4][2] = 0;
        playerStats[5][0] = 0;
        playerStats[5][1] = resourceLevels[5][0];
        playerStats[5][2] = 0;
        score = 0;
        gold = 0;
        playerDead = false;
        bossHealth = 100;
        bossAnim = 138;
        bossHitFrames = -1;
        bossAttackAnim = -100;
        bossDeathCountdown = -1;
        bossDefeated = false;
        blastList.removeAllElements();
        bossHitFrames = -100;
        bossAttackAnim = -100;
        bossAttackTimer = -100;
    }

    /**
     * Refills hull, fuel and the other bars to their maximum and empties the cargo count, keeping
     * the upgrade levels.
     */
    private static void restoreBars() {
        playerStats[0][0] = playerStats[0][1];
        playerStats[1][0] = playerStats[1][1];
        playerStats[2][0] = playerStats[2][1];
        playerStats[3][0] = playerStats[3][1];
        playerStats[4][0] = playerStats[4][1];
        playerStats[5][0] = 0;
    }

    /**
     * Starts a level with the current stats: images of another level are dropped, the map is
     * generated and populated, the player is placed at (6, 13), and counters, boss and animations
     * are reset. generateMap needs mapDataStart from loadMapData, and placeEntities needs the
     * generated map.
     */
    public static final void startNewGame() {
        restoreBars();
        Effects.stopSounds();

        // A mismatched image is dropped so that loadScreenImages loads the new level's one;
        // matching images are kept.
        if (tileImageKey != currentLevel) {
            tileImage = null;
        }

        if (skylineImageKey != currentLevel) {
            skylineImage = null;
        }

        generateMap();
        placeEntities(false);
        rollContract();
        floatTexts.removeAllElements();
        frameCounter = 0L;
        elapsedTime = 0L;
        velocityX = 0;
        velocityY = 0;
        lastCheckpoint = 0L;
        // Marks the contract slot closed, over the offer rollContract just made; with
        // lastCheckpoint 0, updateGame offers a new one after 60 s of play.
        contract[0] = 1;
        playerAnim = 5;
        pauseTimer = 10;
        // teleportTo puts the player on the cell centre (156, 324) and zeroes velocity.
        teleportTo(6, 13);
        contract[0] = 1;
        playerDead = false;
        collectedA = -1;

        for (int i = 0; i < itemCounts.length; ++i) {
            itemCounts[i] = 0;
        }

        playerStats[2][0] = playerStats[2][1];
        playerStats[4][0] = playerStats[4][1];
        playerStats[5][0] = 0;
        bossTileX = bossStartTileX;
        bossTileY = bossStartTileY;
        bossPixelX = bossTileX * 24;
        bossPixelY = bossTileY * 24;
        bossPosX = bossPixelX << 4;
        bossHealth = 100;
        bossDeathCountdown = -1;
        bossAttackTimer = -100;
        bossAnim = 138;
        bossBaseAnim = 141;
        bossDefeated = false;
        digging = false;
        prevPlayerAnim = 5;
        playerAnim = 5;
        nextPlayerAnim = 5;
        // 228 starts the character panel's idle cycle in updateCharacterAnimation.
        panelAnim = 228;
        panelFrame = 0;
        blastList.removeAllElements();
        digging = false;
        hitFrames = 0;
        // The player is already centred on its cell, so this only clears moveFlags and stops any
        // glide left over.
        startGlide(0, 0);
    }

    /**
     * Builds the underground below the loaded surface block: closes the last surface row, fills
     * every lower row with random fill tiles, scatters minerals by depth, and on the last level
     * lays out the floor.
     */
    private static void generateMap() {
        // Fill tiles 51, 52, 53, 51, 51, so a random pick gives 51 three times in five and 52 or
        // 53 once each.
        int[] fillTiles = new int[5];
        int i;
        for (i = 0; i < 3; ++i) {
            fillTiles[i] = 51 + i;
        }

        fillTiles[3] = 51;
        fillTiles[4] = 51;
        byte[] row = new byte[mapWidth];
        byte[] rowCopy = new byte[mapWidth];

        for (i = 0; i < row.length; ++i) {
            row[i] = (byte) (51 + random(3));
        }

        System.arraycopy(row, 0, rowCopy, 0, row.length);

        // In the last surface row, open cells become tile 69, so the generated ground starts
        // under a closed surface.
        for (i = mapDataStart - mapWidth; i < mapDataStart; ++i) {
            if (isOpen(mapData[i])) {
                mapData[i] = (byte) 69;
            }
        }

        // Stops at mapDataSize - 16, the start of the spare row, so rows from the surface block's
        // end to row 369 are filled.
        for (int rowStart = mapDataStart; rowStart < mapDataSize - row.length; rowStart += mapWidth) {
            for (int k = 0; k < row.length; ++k) {
                row[k] = (byte) fillTiles[random(5)];
            }

            System.arraycopy(row, 0, mapData, rowStart, row.length);
        }

        // Scatter each mineral type with a density that grows towards a peak depth and falls off below it.
        for (i = 0; i < 14; ++i) {
            // With 2 values per point and 2 points per kind, kind i of level L is read from 4 × i
            // + 56 × L; level 0, kind 1 reads 0, 2, 20, 4.
            int peakDepth = tableValue5(mineralTable, currentLevel, i, 0, 0);
            int peakCount = tableValue5(mineralTable, currentLevel, i, 0, 1);
            int endDepth = tableValue5(mineralTable, currentLevel, i, 1, 0);
            int endCount = tableValue5(mineralTable, currentLevel, i, 1, 1);
            // Kinds with endDepth 0 do not appear on that level. Others need a nonzero slope, so
            // the depth span must be at least as large as the count span.
            if (endDepth != 0) {
                // Depth counts rows below mapDataStart. Level 0, kind 1: slope = (20 - 0) / (4 -
                // 2) = 10, so up to 2 per row at depth 0 and 3 from depth 10; from endDepth the
                // sign flips, giving -(20) / 10 + 2 = 0 at depth 20 and less below.
                int slope = (endDepth - peakDepth) / (endCount - peakCount);
                int rowStart = mapDataStart;
                int depth = 0;

                while (rowStart < mapDataSize - row.length) {
                    int count;
                    if (depth < endDepth) {
                        count = (depth - peakDepth) / slope + peakCount;
                    } else {
                        count = -(depth - peakDepth) / slope + peakCount;
                    }

                    if (count > 0) {
                        // Places 0 to count pieces of this kind at random columns in the row; two
                        // pieces may land on the same cell.
                        int placed = random(count + 1);

                        for (int t = 0; t < placed; ++t) {
                            int column = rand(mapWidth - 1);
                            // Kinds 0 to 12 become tile ids 3 to 15; kind 13 becomes tile 100.
                            if (i <= 12) {
                                mapData[rowStart + column] = (byte) (3 + i);
                            } else {
                                mapData[rowStart + column] = (byte) 100;
                            }
                        }
                    }

                    rowStart += mapWidth;
                    ++depth;
                }
            }
        }

        // A band of tile 89 near the bottom, written on every level.
        for (i = 0; i < row.length; ++i) {
            row[i] = 89;
        }

        System.arraycopy(row, 0, mapData, mapData.length - 3 * row.length - 1, row.length);
        // Last level only: tile 89 from row 341 (horizonY) down to row 362, tile 100 in rows 363
        // to 367, one row of 71 at row 368 and a bottom row of 53.
        if (currentLevel == 2) {
            for (i = 0; i < row.length; ++i) {
                row[i] = 89;
            }

            for (i = horizonY * mapWidth; i < (mapHeight - 1) * mapWidth - floorBandSize; i += mapWidth) {
                System.arraycopy(row, 0, mapData, i, row.length);
            }

            for (i = 0; i < row.length; ++i) {
                row[i] = 100;
            }

            for (i = (mapHeight - 1) * mapWidth - floorBandSize; i < (mapHeight - 1) * mapWidth; i += mapWidth) {
                System.arraycopy(row, 0, mapData, i, row.length);
            }

            for (i = 0; i < row.length; ++i) {
                row[i] = 71;
            }

            System.arraycopy(row, 0, mapData, (mapHeight - 2) * mapWidth, row.length);

            for (i = 0; i < row.length; ++i) {
                row[i] = 53;
            }

            System.arraycopy(row, 0, mapData, (mapHeight - 1) * mapWidth, row.length);
        }

    }

    /**
     * Places the level's artifacts, sets up missions and story tasks, and hides the artifacts of
     * tasks not yet started. With reuse true, artifacts go back to their recorded cells and
     * mission and task state is kept.
     */
    public static final void placeEntities(boolean reuse) {
        int[] spawnRows = new int[12];
        int idx;
        int depth;
        // Walks the level's artifactTable rows until 12 rows or a negative depth (column 1) ends
        // the list.
        for (idx = 0; idx < lastThree(artifactTable)[1] && (depth = tableValue4(artifactTable, currentLevel, idx, 1)) >= 0; ++idx) {
            int mapIndex;
            if (reuse) {
                // Collected artifacts (column -1) are not placed again.
                if (artifactCells[idx][0] < 0) {
                    continue;
                }

                mapIndex = indexOf(artifactCells[idx][0], artifactCells[idx][1]);
            } else {
                // Random cell around row mapDataStart / 10 + depth, shifted up to depth × 16 / 20
                // cells either way, which can cross into a neighbouring row. E.g. mapDataStart 320
                // and depth 18: offset = random(28) - 14, base (32 + 18) × 16 = 800, so index 786
                // to 813.
                int offset = random(depth * mapWidth / 10) - depth * mapWidth / 20;
                mapIndex = (mapDataStart / 10 + depth) * mapWidth + offset;
                // Up to three steps right skip cells already holding an artifact (73 to 88).
                if (mapData[mapIndex] >= 73 && mapData[mapIndex] <= 88) {
                    ++mapIndex;
                }

                if (mapData[mapIndex] >= 73 && mapData[mapIndex] <= 88) {
                    ++mapIndex;
                }

                if (mapData[mapIndex] >= 73 && mapData[mapIndex] <= 88) {
                    ++mapIndex;
                }
            }

            // An artifact tile is 73 + its type; the row kept in spawnRows lets missions measure
            // their trigger row from it.
            mapData[mapIndex] = (byte) (73 + tableValue4(artifactTable, currentLevel, idx, 0));
            spawnRows[idx] = mapIndex / mapWidth;
            artifactCells[idx][0] = (short) indexToCol(mapIndex);
            artifactCells[idx][1] = (short) indexToRow(mapIndex);
        }

        // Missions are rebuilt only for a fresh placement.
        if (!reuse) {
            for (idx = 0; idx < missionStates.length; ++idx) {
                missionStates[idx][0] = 0;
                missionStates[idx][1] = 0;
                if (idx >= lastThreeInt(missionTable)[1]) {
                    missionStates[idx][0] = -1;
                } else {
                    // Column 1 of -1 means a trigger a fixed depth below the surface block, e.g.
                    // 20 rows with mapRowsLoaded 20 gives row 40; otherwise the trigger lies
                    // column 0 rows above the referenced artifact's row.
                    if (tableValue4Int(missionTable, currentLevel, idx, 1) == -1) {
                        missionStates[idx][2] = mapRowsLoaded + tableValue4Int(missionTable, currentLevel, idx, 0);
                    } else {
                        missionStates[idx][2] = spawnRows[tableValue4Int(missionTable, currentLevel, idx, 1)] - tableValue4Int(missionTable, currentLevel, idx, 0);
                    }

                    missionStates[idx][3] = entry(missionTextTables[currentLevel], idx);
                    missionStates[idx][4] = tableValue4Int(missionTable, currentLevel, idx, 2);
                    missionStates[idx][5] = -1;
                    // Missions tied to an artifact remember its type, which updateTriggers
                    // compares with the collected queue.
                    if (tableValue4Int(missionTable, currentLevel, idx, 1) >= 0) {
                        missionStates[idx][5] = tableValue4(artifactTable, currentLevel, tableValue4Int(missionTable, currentLevel, idx, 1), 0);
                    }
                }
            }
        }

        // Task slots past the count of the level's text table stay unused (-1).
        for (idx = 0; idx < taskStates.length; ++idx) {
            if (!reuse) {
                taskStates[idx][0] = 0;
                taskStates[idx][1] = 0;
                if (idx >= frameCount(taskTextTables[currentLevel])) {
                    taskStates[idx][0] = -1;
                    continue;
                }

                taskStates[idx][3] = entry(taskTextTables[currentLevel], idx);
                taskStates[idx][5] = -1;
                taskStates[idx][6] = -1;
                taskStates[idx][7] = -1;

                // Which artifacts each task asks for, as artifactCells indexes, fixed per level.
                switch (currentLevel) {
                    case 0:
                        if (idx == 2) {
                            taskStates[idx][5] = 2;
                        }
                        break;
                    case 1:
                        if (idx == 0) {
                            taskStates[idx][5] = 2;
                            taskStates[idx][6] = 3;
                            taskStates[idx][7] = 4;
                        } else if (idx == 1) {
                            taskStates[idx][5] = 5;
                            taskStates[idx][6] = 6;
                        } else if (idx == 2) {
                            taskStates[idx][5] = 8;
                        }
                        break;
                    case 2:
                        if (idx == 0) {
                            taskStates[idx][5] = 2;
                        } else if (idx == 1) {
                            taskStates[idx][5] = 6;
                        } else if (idx == 2) {
                            taskStates[idx][5] = 8;
                        }
                        break;
                    default:
                        break;
                }
            }

            // While a task waits, its artifacts are covered with fill tile 53; updateTriggers
            // restores 73 + type when the task starts.
            if (taskStates[idx][0] == 0) {
                if (taskStates[idx][5] >= 0) {
                    setTile(artifactCells[taskStates[idx][5]][0], artifactCells[taskStates[idx][5]][1], (byte) 53);
                }

                if (taskStates[idx][6] >= 0) {
                    setTile(artifactCells[taskStates[idx][6]][0], artifactCells[taskStates[idx][6]][1], (byte) 53);
                }

                if (taskStates[idx][7] >= 0) {
                    setTile(artifactCells[taskStates[idx][7]][0], artifactCells[taskStates[idx][7]][1], (byte) 53);
                }
            }
        }

    }

    /**
     * Kills the player: hull is set to -1, boss attacks are cancelled, the boss returns to its
     * idle body, and a death animation facing lastDir plays, followed by the pose (39 or 40) that
     * drawGameOverBanner checks for.
     */
    private static void onPlayerDeath() {
        playerDead = true;
        bossAttackTimer = -100;
        bossAttackAnim = -100;
        playerStats[2][0] = -1;
        bossAnim = 137;
        Effects.playSound(8);
        if (lastDir == 1) {
            playerAnim = 38;
            nextPlayerAnim = 40;
        } else {
            playerAnim = 37;
            nextPlayerAnim = 39;
        }

    }

    /**
     * After death the select key leaves for screen 22, which paint turns into a return to the main
     * menu.
     */
    public final void select() {
        if (playerDead) {
            changeScreen(22);
        }
    }

    /**
     * Back steps up one level in the menu tree; after death it acts like select.
     */
    public final void back() {
        if (playerDead) {
            select();
        } else {
            switch (screenId) {
                case 0:
                    changeScreen(22);
                    return;
                case 3:
                case 4:
                case 13:
                    changeScreen(9);
                    return;
                case 5:
                case 7:
                    changeScreen(10);
                    return;
                case 6:
                case 8:
                    changeScreen(11);
                    return;
                case 9:
                case 10:
                case 11:
                case 12:
                    changeScreen(0);
                    return;
                case 14:
                    // The contract page closes with back only while an offer is open (contract[0]
                    // is 0).
                    if (contract[0] == 0) {
                        changeScreen(11);
                        return;
                    }
                    break;
                case 15:
                case 19:
                    changeScreen(12);
                    break;
                case 16:
                case 17:
                case 18:
                    changeScreen(12);
                    return;
                case 24:
                    changeScreen(8);
                    return;
                case 26:
                    changeScreen(3);
                    return;
                default:
                    break;
            }

        }
    }

    /**
     * Confirm acts per screen; nothing happens after death.
     */
    public final void confirm() {
        if (playerDead) {
            return;
        }

        switch (screenId) {
            case 0:
                changeScreen(12);
                return;
            case 2:
                // Skips the rest of the message: 237 slides the panel out, and
                // updateCharacterAnimation returns to play, or to the next message, when it ends.
                if (panelAnim == 235) {
                    wrappedLines = null;
                    panelAnim = 237;
                    panelFrame = 0;
                    return;
                }
                break;
            case 3:
                // Only upgrade levels allowed on this level can be opened for purchase.
                if (canBuy()) {
                    changeScreen(26);
                    return;
                }
                break;
            case 4:
                // Buys as many whole repair units (16 internal units each) as gold allows, but no
                // more than needed, rounded up. E.g. price 50 and gold 420 give n = 8; if 100
                // units are missing, 128 > 100 so n = (100 + 15) >> 4 = 7, costing 350 and adding
                // 112, then clamped to the maximum.
                if (playerStats[2][0] != playerStats[2][1]) {
                    Effects.playSound(1);
                    int n = gold / repairPrice[currentLevel];
                    if (n << 4 > playerStats[2][1] - playerStats[2][0]) {
                        n = playerStats[2][1] - playerStats[2][0] + 16 - 1 >> 4;
                    }

                    gold -= n * repairPrice[currentLevel];
                    playerStats[2][0] += n << 4;
                }

                if (playerStats[2][0] > playerStats[2][1]) {
                    playerStats[2][0] = playerStats[2][1];
                }

                renderPasses = 1;
                return;
            case 5:
                // Same purchase rule for fuel at fuelPrice.
                if (playerStats[4][0] != playerStats[4][1]) {
                    Effects.playSound(7);
                    int n = gold / fuelPrice[currentLevel];
                    if (n << 4 > playerStats[4][1] - playerStats[4][0]) {
                        n = playerStats[4][1] - playerStats[4][0] + 16 - 1 >> 4;
                    }

                    gold -= n * fuelPrice[currentLevel];
                    playerStats[4][0] += n << 4;
                }

                if (playerStats[4][0] > playerStats[4][1]) {
                    playerStats[4][0] = playerStats[4][1];
                }

                renderPasses = 1;
                return;
            case 7:
                // Sells the cargo and settles contract and mission counts; keyDelay 1 lets the
                // next key act almost at once.
                sellCargo();
                renderPasses = 1;
                redrawLevel = 1;
                FrameTimer.keyDelay = 1;
                return;
            case 8:
                // The chosen save slot moves on to the confirm screen 24 with scrollOffset still
                // holding it.
                FrameTimer.keyDelay = 2;
                changeScreen(24);
                renderPasses = 1;
                redrawLevel = 1;
                return;
            case 9:
                // Menu entries open their pages in the order of subSelection.
                if (subSelection == 0) {
                    changeScreen(3);
                    return;
                }
                if (subSelection == 1) {
                    changeScreen(4);
                    return;
                }
                if (subSelection == 2) {
                    changeScreen(13);
                    return;
                }
                break;
            case 10:
                if (subSelection == 0) {
                    changeScreen(7);
                    return;
                }
                if (subSelection == 1) {
                    changeScreen(5);
                    return;
                }
                break;
            case 11:
                if (subSelection == 0) {
                    changeScreen(6);
                    return;
                }
                if (subSelection == 1) {
                    changeScreen(14);
                    return;
                }
                if (subSelection == 2) {
                    changeScreen(8);
                    return;
                }
                break;
            case 12:
                if (subSelection == 0) {
                    changeScreen(15);
                    return;
                }
                if (subSelection == 1) {
                    changeScreen(16);
                    return;
                }
                if (subSelection == 2) {
                    changeScreen(17);
                    return;
                }
                if (subSelection == 3) {
                    changeScreen(18);
                    return;
                }
                if (subSelection == 4) {
                    changeScreen(19);
                    return;
                }
                if (subSelection == 5) {
                    changeScreen(20);
                    return;
                }
                break;
            case 13:
                // Prices are read in hundreds; without enough gold nothing happens.
                if (gold < entry(itemPriceTables[shopSelection[0]], currentLevel) * 100) {
                    return;
                }

                consumables[shopSelection[0]]++;
                gold -= entry(itemPriceTables[shopSelection[0]], currentLevel) * 100;
                Effects.playSound(3);
                renderPasses = 1;
                FrameTimer.keyDelay = 1;
                return;
            case 14:
                // Accepts an open offer: contractActive starts its timer in updateGame and its
                // counters in drawHud.
                if (!contractActive && contract[0] == 0) {
                    contractActive = true;
                    redrawLevel = 1;
                    renderPasses = 1;
                    FrameTimer.keyDelay++;
                }

                changeScreen(11);
                return;
            case 15:
                // Drops one unit of the selected mineral from the cargo.
                if (itemCounts[selectedIndex] > 0) {
                    itemCounts[selectedIndex]--;
                    playerStats[5][0]--;
                    renderPasses = 1;
                    FrameTimer.keyDelay = 1;
                    return;
                }
                break;
            case 19: {
                // Moves to the next active mission after the current one, wrapping to the first
                // active one; the text is wrapped again for it.
                int previous = selectedIndex;

                for (int i = selectedIndex + 1; i < missionStates.length; ++i) {
                    if (missionStates[i][0] == 1) {
                        selectedIndex = i;
                        break;
                    }
                }

                if (selectedIndex == previous) {
                    selectedIndex = 0;

                    for (int i = selectedIndex; i < missionStates.length; ++i) {
                        if (missionStates[i][0] == 1) {
                            selectedIndex = i;
                            break;
                        }
                    }
                }

                if (selectedIndex != previous) {
                    scrollOffset = 0;
                }

                wrappedLines = null;
                renderPasses = 1;
                redrawLevel = 1;
                FrameTimer.keyDelay = 1;
                return;
            }
            case 20:
                changeScreen(12);
                return;
            case 23:
                FrameTimer.keyDelay = 2;
                // Moves to the next level: both indexes advance together before startNewGame
                // builds it.
                ++currentLevel;
                ++levelIndex;
                startNewGame();
                changeScreen(0);
                return;
            case 24:
                FrameTimer.keyDelay = 2;
                // Saves into the slot picked on screen 8.
                MenuScreen.saveGame(scrollOffset);
                changeScreen(11);
                return;
            case 25:
                // A zero score becomes 10 before it enters the score list.
                if (score == 0) {
                    score += 10;
                }

                MenuScreen.insertScore(MenuScreen.pendingList, score);
                MenuScreen.saveGame(-1);
                changeScreen(22);
                break;
            case 26:
                // shopSelection[1] below 0 means nothing left to buy. Hull and fuel are stored ×16
                // and refilled to the new maximum, cargo only raises its capacity and keeps the
                // load, and other stats set current and maximum. E.g. drill level 1 sets row 0 to
                // 288 × 35 / 100 = 100.
                if (shopSelection[1] >= 0 && gold >= entry(upgradePriceTables[shopSelection[0]], shopSelection[1]) * 100) {
                    playerStats[shopSelection[0]][2] = (short) shopSelection[1];
                    if (shopSelection[0] != 2 && shopSelection[0] != 4 && shopSelection[0] != 5) {
                        playerStats[shopSelection[0]][0] = resourceLevels[shopSelection[0]][shopSelection[1]];
                        playerStats[shopSelection[0]][1] = resourceLevels[shopSelection[0]][shopSelection[1]];
                    } else if (shopSelection[0] != 5) {
                        playerStats[shopSelection[0]][0] = (short) (resourceLevels[shopSelection[0]][shopSelection[1]] << 4);
                        playerStats[shopSelection[0]][1] = (short) (resourceLevels[shopSelection[0]][shopSelection[1]] << 4);
                    } else {
                        playerStats[shopSelection[0]][1] = resourceLevels[shopSelection[0]][shopSelection[1]];
                    }

                    gold -= entry(upgradePriceTables[shopSelection[0]], shopSelection[1]) * 100;
                    // The offer moves on to the following level before the upgrade overview
                    // returns.
                    shopSelection[1]++;
                    Effects.playSound(3);
                    changeScreen(3);
                    renderPasses = 1;
                    FrameTimer.keyDelay = 1;
                    return;
                }
                return;
            default:
                break;
        }
    }

    /**
     * In the play view this sets code 1, which updateMovement treats as a sideways move or drill
     * to the left; shop lists move the cursor up with wrap-around.
     */
    public final void moveUp() {
        switch (screenId) {
            case 0:
                keyDir = 1;
                return;
            case 3:
            case 17:
                // From 0 wraps to the last of frameCount(185) stat rows, otherwise steps back one.
                // The upgrade page then offers the level after the owned one, or -1 once all nine
                // are owned.
                shopSelection[0] -= shopSelection[0] == 0 ? -(frameCount(185) - 1) : 1;
                wrappedLines = null;
                shopSelection[1] = playerStats[shopSelection[0]][2];
                if (screenId == 3) {
                    ++shopSelection[1];
                }

                if (shopSelection[1] >= resourceLevels[shopSelection[0]].length) {
                    shopSelection[1] = -1;
                }

                scrollOffset = 0;
                FrameTimer.keyDelay = 1;
                arrowFlag = 1;
                return;
            case 13:
            case 16:
                // Consumable pages wrap over frameCount(186) entries.
                shopSelection[0] -= shopSelection[0] == 0 ? -(frameCount(186) - 1) : 1;
                wrappedLines = null;
                scrollOffset = 0;
                FrameTimer.keyDelay = 1;
                break;
            default:
                break;
        }

    }

    /**
     * In the play view this sets code 2, a move or drill to the right; shop lists move the cursor
     * down with wrap-around.
     */
    public final void moveDown() {
        switch (screenId) {
            case 0:
                keyDir = 2;
                return;
            case 3:
            case 17:
                // At the last row wraps to 0, otherwise steps forward one.
                shopSelection[0] += shopSelection[0] == frameCount(185) - 1 ? -(frameCount(185) - 1) : 1;
                wrappedLines = null;
                shopSelection[1] = playerStats[shopSelection[0]][2];
                if (screenId == 3) {
                    ++shopSelection[1];
                }

                if (shopSelection[1] >= resourceLevels[shopSelection[0]].length) {
                    shopSelection[1] = -1;
                }

                scrollOffset = 0;
                FrameTimer.keyDelay = 1;
                arrowFlag = 2;
                return;
            case 4:
                if (playerStats[2][0] < playerStats[2][1]) {
                    playerStats[2][0]++;
                }

                renderPasses = 1;
                return;
            case 5:
                if (playerStats[4][0] < playerStats[4][1]) {
                    playerStats[4][0]++;
                }

                renderPasses = 1;
                break;
            case 13:
            case 16:
                shopSelection[0] += shopSelection[0] == frameCount(186) - 1 ? -(frameCount(186) - 1) : 1;
                wrappedLines = null;
                scrollOffset = 0;
                FrameTimer.keyDelay = 1;
                return;
            default:
                break;
        }

    }

    /**
     * In the play view this sets code 3, thrust upward. Text pages scroll back, by 4 lines when
     * more than 4 are visible; menus move the highlight; the cargo page moves its selection and
     * keeps it in view.
     */
    public final void moveLeft() {
        switch (screenId) {
            case 0:
                keyDir = 3;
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
                // Paging by 4 stops at offset 0.
                if (listVisible > 4) {
                    scrollOffset -= scrollOffset == 0 ? 0 : 4;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                } else {
                    scrollOffset -= scrollOffset == 0 ? 0 : 1;
                }

                FrameTimer.keyDelay = 1;
                return;
            case 4:
                return;
            case 5:
                return;
            case 8:
                // Save slot index, 0 to 2.
                scrollOffset -= scrollOffset == 0 ? 0 : 1;
                FrameTimer.keyDelay = 1;
                return;
            case 9:
            case 10:
            case 11:
            case 12:
                Effects.playSound(9);
                subSelection -= subSelection == 0 ? 0 : 1;
                FrameTimer.keyDelay = 1;
                break;
            case 15:
                selectedIndex -= selectedIndex == 0 ? 0 : 1;
                if (selectedIndex < scrollOffset) {
                    --scrollOffset;
                }

                FrameTimer.keyDelay = 1;
                return;
            default:
                break;
        }
    }

    /**
     * In the play view this sets code 4, drill down. Text pages scroll forward but never past
     * listCount - listVisible.
     */
    public final void moveRight() {
        switch (screenId) {
            case 0:
                keyDir = 4;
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
                if (listVisible > 4) {
                    // E.g. 20 lines with 6 visible: the offset goes 0, 4, 8, 12, then clamps to
                    // 14.
                    scrollOffset += scrollOffset >= listCount - listVisible ? 0 : 4;
                    if (scrollOffset > listCount - listVisible) {
                        scrollOffset = listCount - listVisible;
                    }

                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                } else {
                    scrollOffset += scrollOffset >= listCount - listVisible ? 0 : 1;
                }

                FrameTimer.keyDelay = 1;
                return;
            case 4:
                return;
            case 5:
                return;
            case 8:
                // The slot index stops at 2, the last of three save slots.
                scrollOffset += scrollOffset == 2 ? 0 : 1;
                FrameTimer.keyDelay = 1;
                return;
            case 9:
            case 10:
            case 11:
            case 12:
                Effects.playSound(9);
                // Stops at the last entry of the open menu.
                subSelection += subSelection >= menuEntries.length - 1 ? 0 : 1;
                FrameTimer.keyDelay = 1;
                break;
            case 15:
                // Scrolling by one line keeps the selection inside the visible window.
                selectedIndex += selectedIndex >= listCount - 1 ? 0 : 1;
                if (selectedIndex >= scrollOffset + listVisible) {
                    ++scrollOffset;
                }

                FrameTimer.keyDelay = 1;
                return;
            default:
                break;
        }
    }

    /**
     * Key codes 48 to 57 are the digit keys (Canvas.KEY_NUM0 to KEY_NUM9). In the play view 0 uses
     * the highlighted consumable and 7 and 9 cycle through the owned ones; nothing is handled
     * after death or after the boss falls.
     */
    public final void handleKey(int keyCode) {
        if (!playerDead && !bossDefeated) {
            renderPasses = 1;
            // Digit 3 toggles godMode and sets gold, only while cheatMode is on, the player is
            // falling and is within two rows of the surface block's end.
            if (keyCode == 51 && cheatMode && falling && playerTileY < mapRowsLoaded + 2) {
                godMode = !godMode;
                gold = 2000000;
            }

            // Digit 1 toggles cheatMode while drilling (or while already on) near the surface;
            // turning it on also clears godMode.
            if (keyCode == 49 && (digging || cheatMode) && playerTileY < mapRowsLoaded + 2) {
                cheatMode = !cheatMode;
                if (cheatMode) {
                    godMode = false;
                }
            }

            if (screenId == 0) {
                switch (keyCode) {
                    case 48:
                        FrameTimer.keyDelay = 1;
                        // No item use while the game is paused by a blast or teleport.
                        if (pauseTimer > 0) {
                            return;
                        }

                        useItem(selectedItem);
                        break;
                    case 55:
                    case 57:
                        FrameTimer.keyDelay = 1;

                        // Steps at most five times in the key's direction, wrapping between 0 and
                        // 4, and stops on the first slot with items. From -1, key 7 lands on slot
                        // 0 and key 9 on slot 3.
                        for (int i = 0; i < consumables.length; ++i) {
                            selectedItem += keyCode == 55 ? 1 : -1;
                            if (selectedItem == 5) {
                                selectedItem += keyCode == 55 ? -5 : 5;
                            }

                            if (selectedItem < 0) {
                                selectedItem += 5;
                            }

                            if (consumables[selectedItem] > 0) {
                                break;
                            }
                        }

                        // Starts or extends the icon slide in drawHud: from idle it starts at 6,
                        // while rising it continues, while holding it restarts the hold at 12,
                        // early in the fall (18 to 23) it jumps back 12 into the rise, later it
                        // finishes. itemAnimDir picks the arrow frame.
                        if (selectedItem >= 0 && consumables[selectedItem] > 0) {
                            if (itemAnim != 0) {
                                itemAnimDir = keyCode == 55 ? -1 : 1;
                            } else {
                                itemAnimDir = 0;
                            }

                            if (itemAnim == 0) {
                                itemAnim = itemAnimSpeed;
                                return;
                            }

                            if (itemAnim < itemAnimSpeed * 2) {
                                return;
                            }

                            if (itemAnim < itemAnimSpeed * 3) {
                                itemAnim = itemAnimSpeed * 2;
                                return;
                            }

                            if (itemAnim < itemAnimSpeed * 4) {
                                itemAnim -= itemAnimSpeed * 2;
                                return;
                            }
                            break;
                        }

                        // No slot holds items, so nothing is highlighted.
                        selectedItem = -1;
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Offers the upgrade level after the owned one for the chosen stat.
     */
    private static void selectNextUpgrade() {
        shopSelection[1] = playerStats[shopSelection[0]][2] + 1;
    }

    /**
     * Upgrade levels are capped by currentLevel: up to 2 on level 0, 4 on level 1 and 6 on level
     * 2.
     */
    private static boolean canBuy() {
        return shopSelection[1] <= (currentLevel + 1) * 2;
    }

    /**
     * Advances and draws the player's animations: resets frames when an animation changes, chains
     * into nextPlayerAnim when the current one runs out, drops a finished overlay, then draws
     * overlay and main frame at the player's screen position.
     */
    private static void drawPlayer(Graphics g) {
        // Hidden for the middle part of the boss grab sequence.
        if (bossAttackTimer > 1 && bossAttackTimer < bossAttackEnd) {
            return;
        }

        if (prevPlayerAnim != playerAnim) {
            playerFrame = 0;
        }

        if (prevOverlayAnim != overlayAnim) {
            overlayFrame = 0;
        }

        if (playerFrame >= animLength(playerAnimSets[levelIndex], playerAnim)) {
            if (nextPlayerAnim >= 0) {
                playerAnim = nextPlayerAnim;
                nextPlayerAnim = -1;
            }

            playerFrame = 0;
        }

        if (overlayAnim < 0 || overlayFrame >= animLength(playerAnimSets[levelIndex], overlayAnim)) {
            overlayAnim = -1;
            prevOverlayAnim = -1;
            overlayFrame = 0;
        }

        // Checked again because the chaining above may have changed the animation during this
        // call.
        if (prevPlayerAnim != playerAnim) {
            playerFrame = 0;
        }

        if (prevOverlayAnim != overlayAnim) {
            overlayFrame = 0;
        }

        // Frame 1068 marks a full-screen white flash.
        if (animFrame(playerAnimSets[levelIndex], playerAnim, playerFrame) == 1068) {
            applyClip(viewClip, g);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, 220);
            ++playerFrame;
        }

        if (overlayAnim >= 0) {
            drawFrameClipped(g, animFrame(playerAnimSets[levelIndex], overlayAnim, overlayFrame), playerX - cameraX, playerY - cameraY, viewClip);
            ++overlayFrame;
        }

        drawFrameClipped(g, animFrame(playerAnimSets[levelIndex], playerAnim, playerFrame), playerX - cameraX, playerY - cameraY, viewClip);
        // The hit flash takes the place of frame advance; the pose advances only on screen 0, so
        // it holds still under the message panel.
        if (hitFrames > 0) {
            drawFrameClipped(g, entry(136, hitFrames), playerX - cameraX, playerY - cameraY, viewClip);
            --hitFrames;
        } else if (screenId == 0) {
            ++playerFrame;
        }

        prevPlayerAnim = playerAnim;
        prevOverlayAnim = overlayAnim;
    }

    /**
     * Draws the boss: base layer then body, both 32 px above its cell, then hit sparks and any
     * attack overlay.
     */
    private static void drawBoss(Graphics g) {
        if (prevBossAnim != bossAnim) {
            bossFrame = 0;
        }

        if (prevBossBaseAnim != bossBaseAnim) {
            bossBaseFrame = 0;
        }

        int baseFrame = entry(bossBaseAnim, bossBaseFrame);
        // Animation 150 is the death animation started by updateAiTurn; it is drawn without the
        // base.
        if (bossAnim != 150) {
            drawFrameClipped(g, baseFrame, bossPixelX - cameraX, bossPixelY - cameraY - 32, viewClip);
        }

        int bodyFrame = entry(bossAnim, bossFrame);
        drawFrameClipped(g, bodyFrame, bossPixelX - cameraX, bossPixelY - cameraY - 32, viewClip);
        if (bodyFrame == 1068) {
            applyClip(viewClip, g);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, 220);
            ++bossFrame;
        }

        // Four sparks per frame at random offsets: x within 24 px either side of the boss and y
        // from 64 to 17 px above it.
        if (bossHitFrames > 0) {
            for (int i = 0; i < 4; ++i) {
                drawFrameClipped(g, entry(136, bossHitFrames), bossPixelX - cameraX + random(48) - 24, bossPixelY - cameraY + random(48) - 48 - 16, viewClip);
            }

            --bossHitFrames;
        }

        // The body animation loops.
        ++bossFrame;
        if (bossFrame >= frameCount(bossAnim)) {
            bossFrame = 0;
        }

        prevBossAnim = bossAnim;
        // While the fight is on, or a non-idle body animation is still mid-way, the attack overlay
        // is drawn and the base advances; the base holds its last frame, which updateAiTurn reads
        // as the end of a turn.
        if (!bossDefeated && !playerDead || bossAnim != 137 && bossFrame < frameCount(bossAnim) - 1 && bossFrame != 0) {
            if (bossAttackAnim > 0) {
                drawFrameClipped(g, entry(bossAttackAnim, bossAttackFrame), bossPixelX - cameraX, bossPixelY - cameraY - 32, viewClip);
            }

            ++bossBaseFrame;
            if (bossBaseFrame >= frameCount(bossBaseAnim)) {
                bossBaseFrame = frameCount(bossBaseAnim) - 1;
            }

            prevBossBaseAnim = bossBaseAnim;
            return;
        }

        if (playerDead) {
            bossAnim = 137;
        }
    }

    /**
     * Each blast animates through animation 132, wrapping its frame, and is removed once its
     * counter reaches its lifetime; i steps back after a removal so the next entry is not skipped.
     */
    private static void drawProjectiles(Graphics g, RenderContext rc) {
        for (int i = 0; i < blastList.size(); ++i) {
            short[] projectile = (short[]) blastList.elementAt(i);
            int frame;
            if ((frame = projectile[4]) >= frameCount(132)) {
                frame %= frameCount(132);
            }

            drawSprite(projectile[0], projectile[1], projectile[2], projectile[3], entry(132, frame), g, rc, viewClip);
            projectile[4]++;
            if (projectile[4] >= projectile[5]) {
                blastList.removeElementAt(i);
                --i;
            } else {
                blastList.setElementAt(projectile, i);
            }
        }

    }

    /**
     * Draws floating texts, which rise 2 px and jitter sideways each frame over a 10-frame life.
     * It returns after handling a text younger than 8 frames, so later texts start only as the
     * earlier one ages, which staggers several rewards.
     */
    private static void drawTextFloats(Graphics g) {
        int rgb = 0;

        for (int i = 0; i < floatTexts.size(); ++i) {
            int[] effect = (int[]) floatTexts.elementAt(i);
            int x = effect[1] - cameraX;
            int y;
            // Texts off the visible band (screen y 28 to 192) are removed at once.
            if ((y = effect[2] - cameraY) >= 28 && y <= 192) {
                // Plays a sound once, at age 5, for the text entry(203, 3).
                if (effect[4] - effect[3] == 5 && effect[0] == entry(203, 3)) {
                    Effects.playSound(4);
                }

                // Style 1 draws a label, in a different colour for entry(202, 0) and entry(202,
                // 4); styles 0 and 3 draw a number in their own colour.
                if (effect[5] != 0 && effect[5] != 3) {
                    if (effect[5] == 1) {
                        if (effect[0] != entry(202, 0) && effect[0] != entry(202, 4)) {
                            drawLabel(effect[0], x, y, 3, 0, g, 9482448);
                        } else {
                            drawLabel(effect[0], x, y, 3, 0, g, 16711680);
                        }
                    }
                } else {
                    if (effect[5] == 0) {
                        rgb = 16777215;
                    } else if (effect[5] == 3) {
                        rgb = 2293538;
                    }

                    if (effect[4] - effect[3] > 5) {
                        drawText(effect[0], x, y, 3, 0, g, rgb);
                    } else {
                        drawText(effect[0], x, y, 3, 0, g, rgb);
                    }
                }

                // Random sideways drift of -2 to 2 px, a rise of 2 px, and one frame less to live.
                effect[1] += random(5) - 2;
                effect[2] -= 2;
                effect[3]--;
                if (effect[3] <= 0) {
                    floatTexts.removeElementAt(i);
                    --i;
                } else {
                    floatTexts.setElementAt(effect, i);
                }

                if (effect[4] - effect[3] < 8) {
                    return;
                }
            } else {
                floatTexts.removeElementAt(i);
                --i;
            }
        }

    }

    /**
     * Shows the game-over banner once the post-death pose (39 or 40) is playing; its left, middle
     * and right pieces are spaced by the caption's width.
     */
    private static void drawGameOverBanner(Graphics g, RenderContext rc) {
        if (playerAnim == 40 || playerAnim == 39) {
            int bannerWidth = textWidth(0, 263);
            resetClip(g);
            drawFrame(g, 1110, centerX - bannerWidth / 2, 110);
            drawFrame(g, 1111, centerX, 110);
            drawFrame(g, 1112, centerX + bannerWidth / 2, 110);
            drawCaption(263, centerX, 110, 3, g, 16720418);
        }

    }

    /**
     * Score screen: the message page showing messageTextId, set to 246 by changeScreen, titled
     * with 264.
     */
    private static void drawScoreEntry(Graphics g, RenderContext rc) {
        drawMessagePage(0, g, rc);
        drawPageTitle(264, g);
    }

    // Scrolls the wrapping tile buffer, redrawing only the row or column that came into view.
    private static void drawMap(Graphics g) {
        // The camera is clamped so the view never leaves the map: x from 0 to mapPixelWidth -
        // screenWidth - 1 and y from 0 to mapPixelHeight - 221.
        if (cameraX < 0) {
            cameraX = 0;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        if (cameraX > mapPixelWidth - screenWidth - 1) {
            cameraX = mapPixelWidth - screenWidth - 1;
        }

        if (cameraY > mapPixelHeight - 220 - 1) {
            cameraY = mapPixelHeight - 220 - 1;
        }

        tileCameraX = cameraX / 24;
        tileCameraY = cameraY / 24;
        tileDeltaX = prevCameraX / 24 - tileCameraX;
        tileDeltaY = prevCameraY / 24 - tileCameraY;

        // Only scrolls of at most one tile per axis are patched in place; bigger jumps, or a
        // pending redrawLevel, rebuild the whole buffer.
        if (tileDeltaX <= 1 && tileDeltaX >= -1 && tileDeltaY <= 1 && tileDeltaY >= -1 && redrawLevel <= 0) {
            // Vertical step first. Moving up draws the new top row into the slot before the ring
            // origin; moving down reuses the slot of the row that left the top and draws map row
            // tileCameraY + 9 there.
            if (tileDeltaY != 0) {
                int mapRow = tileCameraY;
                int rowSlot;
                if (tileDeltaY > 0) {
                    if (--bufferRow < 0) {
                        bufferRow = 9;
                    }

                    rowSlot = bufferRow;
                } else {
                    rowSlot = bufferRow;
                    if (++bufferRow == 10) {
                        bufferRow = 0;
                    }

                    mapRow += 9;
                }

                // The row uses the old column alignment (tileCameraX + tileDeltaX), since the
                // buffer columns shift only in the step below; it is drawn right to left from the
                // slot left of bufferOffsetX, wrapping to the buffer's right edge.
                int mapIndex = mapRow * mapWidth + tileCameraX + tileDeltaX + viewTilesWide - 1;
                int dstY = rowSlot * 24;
                bufferOffsetY = bufferRow * 24;
                int dstX = bufferOffsetX - 24;

                for (int n = viewTilesWide; n > 0; --n) {
                    if (dstX < 0) {
                        dstX = viewPixelWidth - 24;
                    }

                    drawTileCell(dstX, dstY, mapIndex, backBuffer);
                    --mapIndex;
                    dstX -= 24;
                }

                tileDeltaY = 0;
            }

            // Horizontal step: the same ring logic for one column of 10 rows, drawn bottom to top
            // from the slot above bufferOffsetY.
            if (tileDeltaX != 0) {
                int mapCol = tileCameraX;
                int columnSlot;
                if (tileDeltaX > 0) {
                    if (--bufferColumn < 0) {
                        bufferColumn = viewTilesWide - 1;
                    }

                    columnSlot = bufferColumn;
                } else {
                    columnSlot = bufferColumn;
                    if (++bufferColumn == viewTilesWide) {
                        bufferColumn = 0;
                    }

                    mapCol += viewTilesWide - 1;
                }

                int mapIndex = mapCol + (tileCameraY + 10 - 1) * mapWidth;
                int dstX = columnSlot * 24;
                bufferOffsetX = bufferColumn * 24;
                int dstY = bufferOffsetY - 24;

                for (int n = 10; n > 0; --n) {
                    if (dstY < 0) {
                        // 216 is the top of the last of the 10 buffer rows.
                        dstY = 216;
                    }

                    drawTileCell(dstX, dstY, mapIndex, backBuffer);
                    mapIndex -= mapWidth;
                    dstY -= 24;
                }

                tileDeltaX = 0;
            }
        } else {
            rebuildTileBuffer();
        }

        // The ring origin sits at bufferOffsetX/Y inside the buffer, so four copies offset by its
        // width and 240 px height put it back in map order. E.g. bufferOffsetX 48 and cameraX 101:
        // drawX = -5 - 48 = -53, with copies at -53 and viewPixelWidth - 53.
        int drawX = -(cameraX % 24) - bufferOffsetX;
        int drawY = -(cameraY % 24) - bufferOffsetY;
        applyClip(viewClip, g);
        g.drawImage(backgroundImage, drawX, drawY, 20);
        g.drawImage(backgroundImage, viewPixelWidth + drawX, drawY, 20);
        g.drawImage(backgroundImage, drawX, 240 + drawY, 20);
        g.drawImage(backgroundImage, viewPixelWidth + drawX, 240 + drawY, 20);
        // Remembered so the next call can measure the scroll.
        prevCameraX = cameraX;
        prevCameraY = cameraY;
    }

    /**
     * Rebuilds the whole tile buffer from the camera's bottom-right tile backwards, puts the ring
     * origin back at the buffer's corner, and counts one rebuild off redrawLevel.
     */
    private static void rebuildTileBuffer() {
        int bottomRightCol = Math.min(tileCameraX + viewTilesWide, mapWidth + 1) - 1;
        int bottomRightRow = Math.min(tileCameraY + 10, mapHeight + 1) - 1;
        int mapCol = bottomRightCol + bottomRightRow * mapWidth;

        for (int dstY = 216; dstY >= 0; dstY -= 24) {
            for (int dstX = viewPixelWidth - 24; dstX >= 0; dstX -= 24) {
                drawTileCell(dstX, dstY, mapCol, backBuffer);
                --mapCol;
            }

            // After each row, steps back from its first drawn column to the last column of the row
            // above.
            mapCol -= mapWidth - viewTilesWide;
        }

        bufferColumn = bufferRow = bufferOffsetX = bufferOffsetY = 0;
        redrawLevel -= redrawLevel > 0 ? 1 : 0;
    }

    /**
     * Repaints one map cell in the tile buffer if it is visible, so a changed tile shows without a
     * rebuild. Its place is found relative to the bottom-right visible tile, then shifted by the
     * ring origin and wrapped.
     */
    private static void repaintTile(int x, int y, int mapIndex) {
        int bottomRightCol = Math.min(tileCameraX + viewTilesWide, mapWidth + 1) - 1;
        int bottomRightRow = Math.min(tileCameraY + 10, mapHeight + 1) - 1;
        // E.g. bottom-right column 8 and x 6 give dstX = viewPixelWidth - 24 - 48.
        int dstX = viewPixelWidth - 24 - 24 * (bottomRightCol - x);
        int dstY = 216 - 24 * (bottomRightRow - y);
        if (bottomRightCol >= x && bottomRightRow >= y) {
            if (bottomRightCol - x <= viewTilesWide && bottomRightRow - y <= 10) {
                int localBufferOffsetX = dstX + bufferOffsetX;
                int localBufferOffsetY = dstY + bufferOffsetY;
                if (localBufferOffsetX >= viewPixelWidth) {
                    localBufferOffsetX -= viewPixelWidth;
                }

                if (localBufferOffsetY >= 240) {
                    localBufferOffsetY -= 240;
                }

                drawTileCell(localBufferOffsetX, localBufferOffsetY, mapIndex, backBuffer);
            }
        }
    }

    /**
     * Converts a tile cell plus a pixel offset to screen coordinates; + 12 puts the frame's anchor
     * on the tile centre.
     */
    private static void drawSprite(int tileX, int tileY, int offsetX, int offsetY, int frame, Graphics g, RenderContext rc, int[] clip) {
        drawFrameClipped(g, frame, tileX * 24 + offsetX - cameraX + 12, tileY * 24 + offsetY - cameraY + 12, clip);
    }

    /**
     * Draws one tile from the atlas straight to the screen, skipping tiles 1 and 2; paint uses it
     * for the surface row drawn over the skyline.
     */
    private static void drawTileSprite(int tileX, int tileY, int tile, Graphics g, int[] clip) {
        if (tile != 1 && tile != 2) {
            int x = tileX * 24 - cameraX;
            int y = tileY * 24 - cameraY;
            if (applyClip(clip, g) && intersectsClip(x, y, 24, 24, g)) {
                g.drawImage(tileImage, x - tileOffsetX[tile], y - tileOffsetY[tile], 20);
            }

        }
    }

    /**
     * Paints one map cell into the tile buffer: a depth tint, then for most solid tiles an edge
     * piece chosen by its open sides, then the tile itself.
     */
    private static void drawTileCell(int x, int y, int mapIndex, Graphics g) {
        g.setClip(x, y, 24, 24);
        int[] openSides = new int[4];
        byte tile = mapData[mapIndex];
        // Tiles 1 and 2 are not painted at all, so the cell keeps its previous pixels.
        if (tile == 1 || tile == 2) {
            return;
        }

        tintColors = tintForRow(indexToRow(mapIndex));
        g.setColor(tintColors[0], tintColors[1], tintColors[2]);
        g.fillRect(x, y, 24, 24);
        // Each openSides entry marks a side whose neighbour is open: left 1, right 2,
        // up 4, down 8. Open above and to the left gives 53 + 5 = 58.
        if (isDecorated(tile)) {
            int mapCol = indexToCol(mapIndex);
            int row = indexToRow(mapIndex);
            openSides[0] = isOpen(neighborAt(mapCol, row, mapIndex, -1, 0)) ? 1 : 0;
            openSides[1] = isOpen(neighborAt(mapCol, row, mapIndex, 1, 0)) ? 1 : 0;
            openSides[2] = isOpen(neighborAt(mapCol, row, mapIndex, 0, -1)) ? 1 : 0;
            openSides[3] = isOpen(neighborAt(mapCol, row, mapIndex, 0, 1)) ? 1 : 0;
            // Edge overlay chosen by which neighbours are open.
            int edgeTile = 53 + (openSides[0] + (openSides[1] << 1) + (openSides[2] << 2) + (openSides[3] << 3));
            g.drawImage(tileImage, x - tileOffsetX[edgeTile], y - tileOffsetY[edgeTile], 20);
            // Fill tiles 51 to 53 show only the edge piece.
            if (tile >= 51 && tile <= 53) {
                return;
            }
        }

        if (tile >= 0 && tile <= tileOffsetX.length) {
            g.drawImage(tileImage, x - tileOffsetX[tile], y - tileOffsetY[tile], 20);
        }

    }

    /**
     * Each channel rises linearly with the row: (base + range) × row / mapHeight. For red at row
     * 185: 173 × 185 / 370 = 86.
     */
    private static int[] tintForRow(int row) {
        int[] tint = new int[3];
        tint[0] = (tintBase[0] + tintRange[0]) * row / mapHeight;
        tint[1] = (tintBase[1] + tintRange[1]) * row / mapHeight;
        tint[2] = (tintBase[2] + tintRange[2]) * row / mapHeight;
        return tint;
    }

    /**
     * Advances the character panel: from idle (228) it switches on drilling, a hit, death or the
     * teleport poses, and when an animation ends it picks the next. On screen 2 the cycle runs 228
     * or 234, then 233 or 236, then 235, which loops until confirm starts 237; 237 ends by
     * returning to play, or by showing the next queued message.
     */
    private static void updateCharacterAnimation() {
        if (panelAnim == 228) {
            if (digging) {
                panelAnim = 229;
                panelFrame = 0;
            } else if (hitFrames > 0) {
                panelAnim = 231;
                panelFrame = 0;
            } else if (playerAnim != 38 && playerAnim != 37) {
                if (playerAnim == 41) {
                    panelAnim = 233;
                    panelFrame = 0;
                } else if (playerAnim == 42) {
                    panelAnim = 234;
                    panelFrame = 0;
                }
            } else {
                panelAnim = 232;
                panelFrame = 0;
            }
        }

        if (panelFrame >= frameCount(panelAnim)) {
            // After death the panel plays 232 once and then holds its last frame.
            if (playerDead && (panelAnim == 231 || panelAnim == 228)) {
                panelAnim = 232;
                panelFrame = 0;
            } else if (playerDead && panelAnim == 232) {
                panelAnim = 232;
                panelFrame = frameCount(232) - 1;
            } else if (panelAnim == 236) {
                panelAnim = 235;
                panelFrame = 0;
            } else if (panelAnim == 235 && screenId == 2) {
                panelAnim = 235;
                panelFrame = 0;
            } else if (panelAnim == 237) {
                panelAnim = 234;
                panelFrame = 0;
                changeScreen(messageQueue.size() > 1 ? 2 : 0);
            } else if (panelAnim == 228 && screenId == 2) {
                panelAnim = 233;
                panelFrame = 0;
            } else if (panelAnim == 234 && screenId == 2) {
                panelAnim = 236;
                panelFrame = 0;
            } else if (panelAnim == 233 && screenId == 2) {
                panelAnim = 236;
                panelFrame = 0;
            } else if (panelAnim == 235) {
                panelAnim = 237;
                panelFrame = 0;
            } else {
                panelAnim = 228;
                panelFrame = 0;
            }
        }

        ++panelFrame;
    }

    /**
     * Draws the HUD frame, cargo dots, hull and fuel bars, gold, item slide, contract status,
     * depth and score. Each part is redrawn only when its value changed or a full HUD redraw
     * (redrawCount) is pending; it also advances the character panel.
     */
    private static void drawHud(Graphics g) {
        if (redrawCount == 0) {
            drawFrameClipped(g, 9, 0, 0, viewClip);
            drawFrameClipped(g, 12, screenWidth, 0, viewClip);
            drawFrameClipped(g, 11, centerX, 0, viewClip);
            drawFrameClipped(g, 7, 0, 220, viewClip);
            drawFrameClipped(g, 2, screenWidth, 220, viewClip);
            drawFrameClipped(g, 3, centerX, 220, viewClip);
        } else {
            drawFrame(g, 8, centerX, 0);
            drawFrame(g, 9, 0, 0);
            drawFrame(g, 12, screenWidth, 0);
            drawFrame(g, 11, centerX, 0);
            drawFrame(g, 1, centerX, 220);
            drawFrame(g, 7, 0, 220);
            drawFrame(g, 2, screenWidth, 220);
            drawFrame(g, 3, centerX, 220);
            if (screenId == 0) {
                drawCaption(entry(173, 13), 26, 215, 33, g, 14614272);
                drawCaption(entry(173, 0), screenWidth - 24, 215, 33, g, 14614272);
            } else if (screenId == 2) {
                drawCaption(entry(173, 8), 26, 215, 33, g, 14614272);
                drawFrame(g, 1107, screenWidth, 220);
            }
        }

        if (lastCargoShown != playerStats[5][0] || redrawCount != 0) {
            resetClip(g);
            int cell = 0;
            g.setColor(12427306);

            // Cargo as 4 rows of 10 dots, each dot 2 units: dots up to the load keep the first
            // colour, then black up to the capacity, then a third colour. E.g. load 4 and capacity
            // 10: 2 filled dots, 3 empty and 35 beyond the capacity.
            for (int row = 0; row < 4; ++row) {
                for (int col = 0; col < 10; ++col) {
                    if (cell >= playerStats[5][1] >> 1) {
                        g.setColor(2236962);
                    } else if (cell >= playerStats[5][0] >> 1) {
                        g.setColor(0);
                    }

                    g.fillRect(centerX + (col - 5) * 3, 213 - row * 3, 2, 2);
                    ++cell;
                }
            }

            lastCargoShown = playerStats[5][1];
        }

        resetClip(g);
        g.setColor(0);
        int left;
        int top;
        int width;
        int height;
        int filled;
        // Hull bar: black covers the empty part right of the fill. E.g. width 40 with hull 240 of
        // 320: filled 30, so 10 px are covered.
        if (lastHullShown != playerStats[2][0] || redrawCount != 0) {
            left = framePoint(10, 0)[0];
            top = framePoint(10, 0)[1];
            width = framePoint(10, 1)[0] - left;
            height = framePoint(10, 1)[1] - top;
            filled = playerStats[2][0] * width / playerStats[2][1];
            g.fillRect(left + filled, top, width - filled, height);
            lastHullShown = playerStats[2][0];
        }

        // The fuel frame's points are measured from the right edge, hence screenWidth + left.
        if (lastFuelShown != playerStats[4][0] || redrawCount != 0) {
            left = framePoint(13, 0)[0];
            top = framePoint(13, 0)[1];
            width = framePoint(13, 1)[0] - left;
            height = framePoint(13, 1)[1] - top;
            filled = playerStats[4][0] * width / playerStats[4][1];
            g.fillRect(screenWidth + left, top, width - filled, height);
            lastFuelShown = playerStats[4][0];
        }

        if (gold != lastGold || redrawCount != 0) {
            drawNumber(gold, centerX, 8, 17, g);
            lastGold = gold;
        }

        // Consumable icon slide: it rises during the first two phases, holds through the third,
        // then sinks; each frame it runs it advances and keeps redrawCount up, and it ends past 5
        // phases (30 frames at speed 6).
        if (itemAnim > 0 && selectedItem >= 0) {
            redrawCount += 2;
            int lift;
            if (itemAnim < itemAnimSpeed << 1) {
                // E.g. itemAnim 6 gives lift -6, drawn 12 px lower; 12 to 18 give no offset; 24
                // gives -6 again.
                lift = itemAnim - (itemAnimSpeed << 1);
            } else if (itemAnim > itemAnimSpeed * 3) {
                lift = itemAnimSpeed * 3 - itemAnim;
            } else {
                lift = 0;
            }

            drawFrame(g, itemAnimDir == -1 ? 5 : (itemAnimDir == 1 ? 6 : 4), centerX, 220 - lift * 2);
            drawFrame(g, entry(159, selectedItem), centerX, 220 - lift * 2 + framePoint(entry(159, selectedItem), 0)[1] - 2);
            ++itemAnim;
            if (itemAnim > itemAnimSpeed * 5) {
                itemAnim = 0;
            }
        }

        framePoint(13, 2);
        framePoint(13, 2);
        updateCharacterAnimation();
        if (contractActive) {
            // Active contract: icon of the wanted item, how many are still missing (never below
            // 0), and seconds left, which blink at 10 s or less by skipping every fourth frame.
            drawFrame(g, entry(160, contract[3]), screenWidth - 30, 83);
            int remaining = contract[2] - itemCounts[contract[3]];
            drawText(remaining < 0 ? 0 : remaining, screenWidth - 5, 83, 10, 0, g, 14614272);
            if (contract[4] > 10) {
                drawText(contract[4], screenWidth - 5, 83 + fontHeight(0) + 2, 10, 0, g, 14614272);
            } else if (frameCounter % 4L != 0L) {
                drawText(contract[4], screenWidth - 5, 83 + fontHeight(0) + 2, 10, 0, g, 16720418);
            }
        }

        int depth;
        // Depth in tens, measured from two rows above the end of the surface block; zero or less
        // shows as a positive height in another colour. E.g. mapRowsLoaded 20 and row 13: (13 - 20
        // + 2) × 10 = -50, shown as 50.
        if ((depth = (playerTileY - mapRowsLoaded + 2) * 10) <= 0) {
            drawText(-depth, 1, 28, 20, 0, g, 9482448);
        } else {
            drawText(depth, 1, 28, 20, 0, g, 16729156);
        }

        drawText(score, 1, 28 + fontHeight(0) + 2, 20, 0, g, 16777215);
    }

    /**
     * Menu from play: entries 22 px apart centred near y 121, the highlighted one with its own
     * plate and colour. E.g. 3 entries: first y = 110 - 22 / 2 = 99, then 121 and 143.
     */
    public static final void drawPauseMenu(Graphics g, RenderContext rc) {
        drawBackdrop(g, rc);
        int firstY = 110 - (menuEntries.length * 22 - 22 - 22) / 2;

        for (int i = 0; i < menuEntries.length; ++i) {
            drawFrame(g, i == subSelection ? 21 : 20, centerX, firstY + i * 22);
            drawCaption(menuEntries[i], centerX, firstY + i * 22, 3, g, i == subSelection ? 16720418 : 9482448);
        }

        drawPageTitle(menuTitleId, g);
        drawTopBar(g, rc);
        drawFooterIcons(entry(173, 2), entry(173, 1), g);
    }

    /**
     * Draws the non-play page for screen; the title comes last from menuEntries[subSelection], so
     * the menu that opened the page must have been loaded.
     */
    private static void drawPage(int screen, Graphics g, RenderContext rc) {
        resetClip(g);
        int x1;
        int y1;
        int x2;
        int y2;
        switch (screen) {
            case 3:
            case 13:
            case 16:
            case 17:
            case 26:
                drawInventory(g, rc);
                break;
            case 4: {
                drawBackdrop(g, rc);
                drawCoinBar(g);
                // Gauge frame from the hull fraction, entry(239, current × (frames - 1) / max);
                // the price shown is the missing whole units times repairPrice.
                drawFrame(g, entry(239, playerStats[2][0] * (frameCount(239) - 1) / playerStats[2][1]), centerX, 110);
                drawNumber((playerStats[2][1] - playerStats[2][0] >> 4) * repairPrice[currentLevel], centerX + framePoint(89, 0)[0], 110 + framePoint(89, 0)[1], 3, g);
                int x = centerX + framePoint(89, 1)[0];
                int y = 110 + framePoint(89, 1)[1];
                drawCaption(entry(184, currentLevel), x, y, 3, g, 16777215);
                drawFooterIcons(entry(173, 11), entry(173, 1), g);
                break;
            }
            case 5: {
                drawBackdrop(g, rc);
                drawCoinBar(g);
                // Same gauge and price for fuel.
                drawFrame(g, entry(238, playerStats[4][0] * (frameCount(238) - 1) / playerStats[4][1]), centerX, 110);
                drawNumber((playerStats[4][1] - playerStats[4][0] >> 4) * fuelPrice[currentLevel], centerX + framePoint(60, 0)[0], 110 + framePoint(60, 0)[1], 3, g);
                int x = centerX + framePoint(60, 1)[0];
                int y = 110 + framePoint(60, 1)[1];
                drawCaption(entry(183, currentLevel), x, y, 3, g, 16777215);
                drawFooterIcons(entry(173, 12), entry(173, 1), g);
                break;
            }
            case 6:
            case 18:
                drawBackdrop(g, rc);
                drawFrame(g, 32, centerX, 110);
                x1 = centerX + framePoint(33, 0)[0];
                y1 = 110 + framePoint(33, 0)[1];
                x2 = centerX + framePoint(33, 1)[0];
                y2 = 110 + framePoint(33, 1)[1];

                // Shows the text of the first active story task, wrapping it once and caching the
                // lines.
                for (int i = 0; i < taskStates.length; ++i) {
                    if (taskStates[i][0] == 1) {
                        if (wrappedLines == null) {
                            wrappedLines = wrapText(taskStates[i][3], x2 - x1, 0);
                            listCount = wrappedLines.size();
                            listVisible = (y2 - y1) / fontHeight(0);
                        }

                        drawPickerItems(taskStates[i][3], centerX, y1, 17, 0, g, wrappedLines, scrollOffset, listVisible, 16777215);
                        break;
                    }
                }

                drawScrollBar(scrollOffset, listCount - listVisible, 4, g, rc);
                drawFooterIcons(-1, entry(173, 1), g);
                drawTopBar(g, rc);
                break;
            case 7:
            case 15:
                drawCargoList(g, rc);
                break;
            case 8:
            case 24:
                drawSaveScreen(g, rc);
                drawTopBar(g, rc);
                break;
            case 14:
            case 20:
                drawContractPage(g, rc);
                drawTopBar(g, rc);
                break;
            case 19:
                drawBackdrop(g, rc);
                drawFrame(g, 32, centerX, 110);
                x1 = centerX + framePoint(33, 0)[0];
                y1 = 110 + framePoint(33, 0)[1];
                x2 = centerX + framePoint(33, 1)[0];
                y2 = 110 + framePoint(33, 1)[1];
                // Mission page: text of the selected mission when it is active, else a placeholder
                // counted as one line so no scroll thumb shows.
                if (missionStates[selectedIndex][0] == 1) {
                    if (wrappedLines == null) {
                        wrappedLines = wrapText(missionStates[selectedIndex][3], x2 - x1, 0);
                        listCount = wrappedLines.size();
                        listVisible = (y2 - y1) / fontHeight(0);
                    }

                    drawPickerItems(missionStates[selectedIndex][3], centerX, y1, 17, 0, g, wrappedLines, scrollOffset, listVisible, 16777215);
                    drawFooterIcons(entry(173, 19), entry(173, 1), g);
                } else {
                    drawLabel(entry(204, 6), x1, y1, 20, 0, g, 16777215);
                    listVisible = 1;
                    listCount = 1;
                    drawFooterIcons(-1, entry(173, 1), g);
                }

                drawScrollBar(scrollOffset, listCount - listVisible, 4, g, rc);
                drawTopBar(g, rc);
                break;
            default:
                break;
        }

        drawPageTitle(menuEntries[subSelection], g);
    }

    /**
     * Gold at frame 19's point, measured from the right edge.
     */
    private static void drawCoinBar(Graphics g) {
        int x = framePoint(19, 0)[0];
        int y = framePoint(19, 0)[1];
        drawNumber(gold, screenWidth + x, y, 3, g);
    }

    /**
     * Draws only the top bar frame.
     */
    public static final void drawTopBar(Graphics g, RenderContext rc) {
        drawFrame(g, 1104, screenWidth, 0);
    }

    /**
     * Draws a number with caption 247 beside it; the alignment bits follow Graphics: LEFT (4) puts
     * the caption first and the number after it, RIGHT (8) puts the caption left of the point,
     * HCENTER (1) shifts it left by half the number's width.
     */
    private static void drawNumber(int value, int x, int y, int align, Graphics g) {
        int textX = x;
        if ((align & 4) == 4) {
            drawLabel(247, x, y, align ^ 4, 0, g, 505107);
            textX += textWidth(0, 247);
        } else if ((align & 8) == 8) {
            drawLabel(247, x - textWidth(0, 247) - 1, y, align ^ 4, 0, g, 505107);
            ++textX;
        } else if ((align & 1) == 1) {
            drawLabel(247, x - (digitsValue(value, 0) >> 1) - 1, y, align, 0, g, 505107);
            ++textX;
        }

        drawText(value, textX, y, align, 0, g, 14614272);
    }

    /**
     * Places the scroll thumb in proportion: top + (bottom - top) × position / range. E.g. top 30,
     * bottom 130, position 2 of 8 gives y 55. A range of 0 draws nothing; style picks which
     * frame's points give the track.
     */
    private static void drawScrollBar(int position, int range, int style, Graphics g, RenderContext rc) {
        if (range > 0) {
            int x = 0;
            int top = 0;
            int bottom = 0;
            switch (style) {
                case 0:
                    x = centerX + framePoint(29, 2)[0];
                    top = 110 + framePoint(29, 2)[1];
                    bottom = 110 + framePoint(29, 3)[1];
                    break;
                case 1:
                    x = centerX + framePoint(37, 2)[0];
                    top = 220 + framePoint(37, 2)[1];
                    bottom = 220 + framePoint(37, 3)[1];
                    break;
                case 2:
                    x = centerX + framePoint(23, 2)[0];
                    top = 220 + framePoint(23, 2)[1];
                    bottom = 220 + framePoint(23, 3)[1];
                    break;
                case 3:
                    x = centerX + framePoint(35, 2)[0];
                    top = 110 + framePoint(35, 2)[1];
                    bottom = 110 + framePoint(35, 3)[1];
                    break;
                case 4:
                    x = centerX + framePoint(33, 2)[0];
                    top = 110 + framePoint(33, 2)[1];
                    bottom = 110 + framePoint(33, 3)[1];
                    break;
                default:
                    break;
            }

            if (position < 0) {
                position = 0;
            }

            drawFrame(g, 90, x, top + (bottom - top) * position / range);
        }
    }

    /**
     * Draws the page title id, wrapped at 20 px, at frame 17's point.
     */
    public static final void drawPageTitle(int id, Graphics g) {
        int x = framePoint(17, 0)[0];
        int y = framePoint(17, 0)[1];
        Vector v = wrapText(id, 20, 0);
        drawPickerItems(id, x, y + 3, 3, 0, g, v, 0, v.size(), 7377072);
    }

    /**
     * Message pages. Modes 0 and 1 draw a boxed page of wrapped text, mode 1 taking its text from
     * the queue head; mode 2 draws the sliding panel over the play view during the character cycle
     * 235 to 237.
     */
    public static final void drawMessagePage(int mode, Graphics g, RenderContext rc) {
        int x1;
        int y1;
        int x2;
        int y2;
        if (mode == 0 || mode == 1) {
            drawBackdrop(g, rc);
            drawFrame(g, 32, centerX, 110);
            x1 = centerX + framePoint(33, 0)[0];
            y1 = 110 + framePoint(33, 0)[1];
            x2 = centerX + framePoint(33, 1)[0];
            y2 = 110 + framePoint(33, 1)[1];
            if (wrappedLines == null) {
                if (mode == 1) {
                    messageTextId = ((int[]) messageQueue.elementAt(0))[1];
                }

                wrappedLines = wrapText(messageTextId, x2 - x1, 0);
                // One line less than fits, in modes 0 and 1.
                listVisible = (y2 - y1) / fontHeight(0) - 1;
                listCount = wrappedLines.size();
                scrollOffset = 0;
            }

            drawPickerItems(messageTextId, (x1 + x2) / 2, y1, 17, 0, g, wrappedLines, scrollOffset, listVisible, 9482448);
            drawScrollBar(scrollOffset, listCount - listVisible, 4, g, rc);
            if (mode == 0) {
                drawLeftFooterIcon(entry(173, 8), g);
            } else if (mode == 1) {
                drawFooterIcons(-1, entry(173, 1), g);
            }
        } else if (mode == 2) {
            // The panel slides: frame runs from 0 to the animation length during 236 and backwards
            // during 237, moving it from one screen width to the left into place. E.g. 8 steps on
            // a 176-pixel screen: step 22, so frame 4 leaves it 88 px left of place.
            if (panelAnim == 235 || panelAnim == 236 || panelAnim == 237) {
                int frame = 1;
                int steps = 1;
                if (panelAnim == 236 || panelAnim == 237) {
                    frame = panelFrame;
                    steps = frameCount(panelAnim);
                    if (panelAnim == 237) {
                        frame = steps - frame;
                    }
                }

                resetClip(g);
                int left = centerX + framePoint(35, 4)[0];
                int top = 110 + framePoint(35, 4)[1];
                int right = centerX + framePoint(35, 5)[0];
                int bottom = 110 + framePoint(35, 5)[1];
                int stepWidth = screenWidth / steps;
                g.setColor(0);
                g.fillRect(left + (stepWidth * frame - screenWidth), top, right - left, bottom - top);
                drawFrame(g, 34, centerX + (stepWidth * frame - screenWidth), 110);
            }

            x1 = centerX + framePoint(35, 0)[0];
            y1 = 110 + framePoint(35, 0)[1];
            x2 = centerX + framePoint(35, 1)[0];
            y2 = 110 + framePoint(35, 1)[1];
            if (wrappedLines == null) {
                messageTextId = ((int[]) messageQueue.elementAt(0))[1];
                wrappedLines = wrapText(messageTextId, x2 - x1, 0);
                listVisible = (y2 - y1) / fontHeight(0);
                listCount = wrappedLines.size();
                scrollOffset = 0;
            }

            // The text is drawn only while the panel rests (235).
            if (panelAnim == 235) {
                drawPickerItems(messageTextId, (x1 + x2) / 2, y1, 17, 0, g, wrappedLines, scrollOffset, listVisible, 9482448);
                drawScrollBar(scrollOffset, listCount - listVisible, 3, g, rc);
            }

        }
    }

    /**
     * Contract page: an intro text that scrolls, followed by contractDetailLines rows of contract details
     * (amount and item, seconds, reward) in the fixed rows 1, 2, 4, 5, 7 and 8.
     */
    private static void drawContractPage(Graphics g, RenderContext rc) {
        drawBackdrop(g, rc);
        drawCoinBar(g);
        resetClip(g);
        drawFrame(g, 32, centerX, 110);
        int x1 = centerX + framePoint(33, 0)[0];
        int y1 = 110 + framePoint(33, 0)[1];
        int x2 = centerX + framePoint(33, 1)[0];
        int y2 = 110 + framePoint(33, 1)[1];
        if (wrappedLines == null) {
            wrappedLines = wrapText(entry(204, 0), x2 - x1, 0);
            listCount = wrappedLines.size() + contractDetailLines;
            listVisible = (y2 - y1) / fontHeight(0);
        }

        if (screenId == 20 && !contractActive || contract[0] == 1) {
            drawLabel(entry(204, 5), x1, y1, 20, 0, g, 16777215);
        } else {
            drawPickerItems(entry(204, 0), (x1 + x2) / 2, y1, 17, 0, g, wrappedLines, scrollOffset, listVisible, 16777215);
            drawScrollBar(scrollOffset, listCount - listVisible, 4, g, rc);
        }

        if (screenId != 20 && contract[0] != 1 || contractActive) {
            // Detail rows use the lines left after the visible intro text and start right below
            // it. E.g. 5 intro lines, 8 visible and offset 0: 3 rows, with the amount on row 2.
            int rows = listVisible - (wrappedLines.size() - scrollOffset);
            int lineY = y1 + (listCount - scrollOffset - contractDetailLines) * fontHeight(0);

            for (int line = 0; line < rows; ++line) {
                switch (line) {
                    case 1:
                        drawLabel(entry(204, 4), x1, lineY, 20, 0, g, 16777215);
                        break;
                    case 2:
                        drawText(contract[2], x1, lineY, 20, 0, g, 14614272);
                        drawLabel(entry(201, contract[3]), x1 + 15, lineY, 20, 0, g, 16777215);
                        break;
                    case 4:
                        drawLabel(entry(204, 1), x1, lineY, 20, 0, g, 16777215);
                        break;
                    case 5:
                        drawText(contract[4], x1, lineY, 20, 0, g, 14614272);
                        drawLabel(entry(204, 3), x1 + 25, lineY, 20, 0, g, 16777215);
                        break;
                    case 7:
                        drawLabel(entry(204, 2), (x2 + x1) / 2, lineY, 17, 0, g, 16777215);
                        break;
                    case 8:
                        drawNumber(contract[6], (x1 + x2) / 2, lineY, 17, g);
                        break;
                    default:
                        break;
                }

                lineY += fontHeight(0);
            }
        }

        if (screenId != 20 && contract[0] != 1) {
            if (contractActive) {
                drawFooterIcons(-1, entry(173, 1), g);
            } else {
                drawFooterIcons(entry(173, 14), entry(173, 1), g);
            }
        } else {
            drawLeftFooterIcon(entry(173, 8), g);
        }

    }

    /**
     * Cargo list for selling (screen 7, with the value of each line and the total) or for dropping
     * (screen 15, with a selection and load out of capacity).
     */
    private static void drawCargoList(Graphics g, RenderContext rc) {
        drawBackdrop(g, rc);
        g.drawImage(backgroundImage, 0, 0, 0);
        int totalGold = 0;
        int x1 = centerX + framePoint(29, 0)[0] + 3;
        int y1 = 110 + framePoint(29, 0)[1];
        int listRight = centerX + framePoint(29, 1)[0] - 8;
        framePoint(29, 1);
        int nameX = x1;
        int rowY = y1;
        drawCoinBar(g);
        int summaryY = 198 + framePoint(31, 0)[1];
        drawFrame(g, 28, centerX, 110);
        drawFrame(g, 30, centerX, 198);

        // One row per visible mineral from scrollOffset, font height + 4 apart.
        for (int i = scrollOffset; i < listVisible + scrollOffset; ++i) {
            drawFrame(g, entry(160, i), x1, rowY + fontHeight(0) / 2);
            nameX += 5;
            if (screenId != 7 && i == selectedIndex) {
                drawCaption(entry(200, i), nameX, rowY, 20, g, 16720418);
            } else {
                drawCaption(entry(200, i), nameX, rowY, 20, g, 9482448);
            }

            int countX = centerX - 6;
            if (screenId == 15) {
                countX = centerX + listRight >> 1;
            }

            drawCaption(248, countX, rowY, 20, g, 14614272);
            int valueX = countX + (textWidth(0, 248) - 1);
            drawText(itemCounts[i], valueX, rowY, 20, 0, g, 505107);
            valueX += 15;
            if (screenId == 7) {
                drawCaption(249, valueX, rowY, 20, g, 14614272);
                int priceX = valueX + textWidth(0, 249);
                drawNumber(itemCounts[i] * itemValues[i], priceX, rowY, 20, g);
            }

            nameX = x1;
            rowY += fontHeight(0) + 4;
        }

        // The total is the sale value of everything carried; the footer offers selling only when
        // it is above 0.
        if (screenId == 7) {
            for (int i = 0; i < listCount; ++i) {
                totalGold += itemCounts[i] * itemValues[i];
            }

            drawCaption(250, centerX - 15, summaryY, 10, g, 9482448);
            drawNumber(totalGold, centerX - 6, summaryY, 6, g);
            drawScrollBar(scrollOffset, listCount - listVisible, 0, g, rc);
        } else {
            drawCaption(252, centerX - 2 + 10, summaryY, 10, g, 9482448);
            int cargoX = centerX + 22 + 8;
            drawText(playerStats[5][0], cargoX, summaryY, 10, 0, g, 14614272);
            ++cargoX;
            drawLabel(251, cargoX, summaryY, 6, 0, g, 14614272);
            int capacityX = cargoX + (textWidth(0, 251) - 2);
            drawText(playerStats[5][1], capacityX, summaryY, 6, 0, g, 14614272);
            drawScrollBar(selectedIndex, listCount, 0, g, rc);
        }

        if (screenId == 7 && totalGold > 0) {
            drawFooterIcons(entry(173, 15), entry(173, 1), g);
        } else if (screenId == 15 && itemCounts[selectedIndex] > 0) {
            drawFooterIcons(entry(173, 16), entry(173, 1), g);
        } else {
            drawFooterIcons(-1, entry(173, 1), g);
        }

    }

    /**
     * Shop pages: screen 3 previews the next upgrade of the chosen stat, 13 and 16 show the five
     * consumables with their text, and 26 and 17 detail one upgrade level, 26 with its price.
     */
    private static void drawInventory(Graphics g, RenderContext rc) {
        if (screenId == 3) {
            selectNextUpgrade();
        }

        drawBackdrop(g, rc);
        drawCoinBar(g);
        int value = 0;
        if (screenId == 3) {
            drawFrame(g, entry(151, shopSelection[0]), centerX, 110);
            int x = screenWidth + framePoint(73, 0)[0];
            int y = framePoint(73, 0)[1];
            drawFrame(g, entry(upgradeIcons[shopSelection[0]], shopSelection[1] - 1), x, y);
            drawFrame(g, entry(152, shopSelection[1] - 1), screenWidth, 0);
            int nameX = framePoint(74, 0)[0];
            int nameY = framePoint(74, 0)[1];
            drawCaption(entry(185, shopSelection[0]), nameX, nameY, 20, g, 16762368);
            if (arrowFlag == 1) {
                drawFrame(g, 75, screenWidth, 0);
            } else if (arrowFlag == 2) {
                drawFrame(g, 76, screenWidth, 0);
            }

            // The arrow shows on one draw only.
            arrowFlag = -1;
            if (canBuy()) {
                drawFooterIcons(entry(173, 20), entry(173, 1), g);
            } else {
                drawFooterIcons(-1, entry(173, 1), g);
            }

        } else if (screenId != 26 && screenId != 17) {
            if (screenId == 13 || screenId == 16) {
                drawFrame(g, 22, centerX, 220);

                for (int i = 0; i < 5; ++i) {
                    int x = centerX + framePoint(24, i)[0];
                    int y = framePoint(24, i)[1];
                    if (i == shopSelection[0]) {
                        drawFrame(g, 25, x, y);
                    } else {
                        drawFrame(g, 26, x, y);
                    }

                    drawFrame(g, entry(159, i), x, y);
                    drawText(consumables[i], x + framePoint(27, 0)[0], y + framePoint(27, 0)[1], 24, 0, g, 2293538);
                }

                if (screenId == 13) {
                    int x = centerX + framePoint(24, 5)[0];
                    int y = framePoint(24, 5)[1];
                    drawNumber(entry(itemPriceTables[shopSelection[0]], currentLevel) * 100, x, y, 3, g);
                }

                int left = framePoint(23, 0)[0];
                int top = framePoint(23, 0)[1];
                int right = framePoint(23, 1)[0];
                int bottom = framePoint(23, 1)[1];
                int titleId = entry(186, shopSelection[0]);
                // The title takes the first text line only on the first scroll page, so one more
                // line of text fits after scrolling.
                if (scrollOffset == 0) {
                    drawCaption(titleId, centerX + (left + right) / 2, 220 + top, 17, g, 16762368);
                }

                int textId = entry(199, shopSelection[0]);
                if (wrappedLines == null) {
                    wrappedLines = wrapText(textId, right - left - 20, 0);
                    listCount = wrappedLines.size();
                }

                if (scrollOffset == 0) {
                    listVisible = (bottom - top) / fontHeight(0) - 1;
                } else {
                    listVisible = (bottom - top) / fontHeight(0);
                }

                drawPickerItems(textId, centerX + left + 10, 220 + top + (scrollOffset == 0 ? fontHeight(0) : 0) + 3, 20, 0, g, wrappedLines, scrollOffset, listVisible, 9482448);
                drawScrollBar(scrollOffset, listCount - listVisible, 2, g, rc);
                if (screenId == 13) {
                    drawFooterIcons(entry(173, 10), entry(173, 1), g);
                } else if (screenId == 16) {
                    drawFooterIcons(-1, entry(173, 1), g);
                }

            }
        } else {
            if (screenId == 26) {
                drawFrame(g, 41, 0, 0);
                drawFrame(g, 39, screenWidth, 0);
                drawFrame(g, 44, centerX, 0);
                int x = framePoint(43, 0)[0];
                int y = framePoint(43, 0)[1];
                drawFrame(g, entry(upgradeIcons[shopSelection[0]], shopSelection[1] - 1), x, y);
                int nextX = screenWidth + framePoint(40, 0)[0];
                int nextY = framePoint(40, 0)[1];
                drawFrame(g, entry(upgradeIcons[shopSelection[0]], shopSelection[1]), nextX, nextY);
                int priceX = framePoint(45, 0)[0];
                int priceY = framePoint(45, 0)[1];
                drawNumber(value = entry(upgradePriceTables[shopSelection[0]], shopSelection[1]) * 100, centerX + priceX, priceY, 3, g);
            } else if (screenId == 17) {
                drawFrame(g, 46, centerX, 0);
                int x = centerX + framePoint(47, 0)[0];
                int y = framePoint(47, 0)[1];
                drawFrame(g, entry(upgradeIcons[shopSelection[0]], shopSelection[1]), x, y);
                drawFrame(g, 36, centerX, 220);
            }

            drawFrame(g, 36, centerX, 220);
            int left = framePoint(37, 0)[0];
            int top = framePoint(37, 0)[1];
            int right = framePoint(37, 1)[0];
            int bottom = framePoint(37, 1)[1];
            if (screenId == 26) {
                value = entry(upgradeNames[shopSelection[0]], shopSelection[1]);
            } else if (screenId == 17) {
                value = entry(upgradeNames[shopSelection[0]], shopSelection[1]);
            }

            drawCaption(value, centerX + (left + right) / 2, 220 + top, 17, g, 16762368);
            if (screenId == 26) {
                value = entry(upgradeDescriptions[shopSelection[0]], shopSelection[1]);
            } else if (screenId == 17) {
                value = entry(upgradeDescriptions[shopSelection[0]], shopSelection[1]);
            }

            if (wrappedLines == null) {
                wrappedLines = wrapText(value, right - left - 20, 0);
                listCount = wrappedLines.size();
                listVisible = (bottom - top) / fontHeight(0) - 1;
            }

            drawPickerItems(value, centerX + left + 10, 220 + top + fontHeight(0) + 6, 20, 0, g, wrappedLines, scrollOffset, listVisible, 9482448);
            drawScrollBar(scrollOffset, listCount - listVisible, 1, g, rc);
            if (screenId == 26) {
                drawFooterIcons(entry(173, 10), entry(173, 1), g);
            } else if (screenId == 17) {
                drawFooterIcons(-1, entry(173, 1), g);
            }

        }
    }

    /**
     * Level intro page (screen 23): two looping animations chosen by currentLevel and three level
     * captions, highlighting the next level, which confirm starts.
     */
    private static void drawLevelIntro(Graphics g, RenderContext rc) {
        drawBackdrop(g, rc);
        drawFrame(g, 1069, centerX, 220);
        int levelAnim1 = 241;
        int levelAnim2 = 240;
        if (currentLevel == 0) {
            levelAnim1 = 243;
            levelAnim2 = 242;
        } else if (currentLevel == 1) {
            levelAnim1 = 245;
            levelAnim2 = 244;
        }

        if (introFrameA >= frameCount(levelAnim1)) {
            introFrameA = 0;
        }

        if (introFrameB >= frameCount(levelAnim2)) {
            introFrameB = 0;
        }

        drawFrame(g, entry(levelAnim1, introFrameA), centerX, 220);
        drawFrame(g, entry(levelAnim2, introFrameB), centerX, 220);

        for (int i = 0; i < 3; ++i) {
            drawCaption(entry(213, i), centerX + framePoint(1070, i)[0], 220 + framePoint(1070, i)[1], 17, g, currentLevel + 1 == i ? 14614272 : 6710886);
        }

        drawFrame(g, 1, centerX, 220);
        drawFrame(g, 14, 0, 220);
        drawFrame(g, 15, screenWidth, 220);
        drawLeftFooterIcon(entry(173, 8), g);
        ++introFrameA;
        ++introFrameB;
        drawPageTitle(274, g);
        drawTopBar(g, rc);
    }

    /**
     * Save pages: screen 8 lists three slots around y 110 and highlights scrollOffset; screen 24
     * asks for confirmation.
     */
    private static void drawSaveScreen(Graphics g, RenderContext rc) {
        drawBackdrop(g, rc);
        if (screenId == 8) {
            int spacing = lineHeight + 2;

            for (int i = 0; i < 3; ++i) {
                MenuScreen.drawCenteredList(MenuScreen.slotLists[i], 50, centerX, 110 + spacing * i - spacing * 3 / 2, 17, g, i == scrollOffset ? 16720418 : 9482448);
            }

            drawFooterIcons(entry(173, 18), entry(173, 1), g);
        } else {
            drawCaption(260, centerX, 110, 3, g, 9482448);
            drawFooterIcons(entry(173, 6), entry(173, 7), g);
        }
    }

    /**
     * Clears the play area and draws the frame pieces, only while redrawLevel is nonzero.
     */
    public static final void drawBackdrop(Graphics g, RenderContext rc) {
        if (redrawLevel != 0) {
            resetClip(backBuffer);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, 220);
            drawFrame(g, 8, centerX, 0);
            drawFrame(g, 16, 0, 0);
            drawFrame(g, 18, screenWidth, 0);
            drawFrame(g, 1, centerX, 220);
            drawFrame(g, 15, screenWidth, 220);
            drawFrame(g, 14, 0, 220);
            drawFrame(g, 90, screenWidth - 1, 219);
        }
    }

    // Surface skyline, scrolled with parallax against the camera.
    private static void drawCityBackground(Graphics g) {
        resetClip(g);
        int width = skylineImage.getWidth();
        skylineImage.getHeight();
        // Parallax: x runs from 0 to -(width - screenWidth) as the camera crosses the map. E.g.
        // image width 400 on a 176-pixel screen at cameraX 104: -(224 × 104 / 208) = -112. The
        // image sits at map y 336, 14 rows down.
        int x = -(width - screenWidth) * cameraX / (mapPixelWidth - screenWidth);
        applyClip(viewClip, g);
        g.drawImage(skylineImage, x, 336 - cameraY, 20);
    }

    /**
     * Three looping cloud layers, all stepped by tickCounter, drawn 233 px below the map top.
     */
    private static void drawClouds(Graphics g) {
        int cloudY = -cameraY + 216 + 17;
        drawFrameClipped(g, entry(215, tickCounter % frameCount(215)), -cameraX, cloudY, viewClip);
        drawFrameClipped(g, entry(220, tickCounter % frameCount(220)), -cameraX, cloudY, viewClip);
        drawFrameClipped(g, entry(225, tickCounter % frameCount(225)), -cameraX, cloudY, viewClip);
    }

    /**
     * Left label only; the right side gets its blank plate.
     */
    private static void drawLeftFooterIcon(int left, Graphics g) {
        drawFooterIcons(left, -1, g);
    }

    /**
     * A side given as a negative id gets a blank plate before the labels are drawn.
     */
    public static void drawFooterIcons(int left, int right, Graphics g) {
        if (left < 0) {
            drawFrame(g, 1106, 0, 220);
        }

        if (right < 0) {
            drawFrame(g, 1108, screenWidth, 220);
        }

        ScreenBase.drawSoftkeyLabels(left, right, g);
    }

    /**
     * Per-frame entry point. After a screen change it spends one frame clearing and one frame per
     * missing image before drawing; then it updates and draws the current screen and counts down
     * the redraw counters.
     */
    public final void paint(Graphics g) {
        if (needsClear) {
            drawBackground(g);
            endClearPhase();
            return;
        }

        if (needsLoad) {
            drawBackground(g);
            loadScreenImages();
            return;
        }

        renderContext = ScreenRenderer.createContext(g);
        // A full repaint request forces a complete redraw of page, tile buffer and HUD.
        if (FrameTimer.repaintAll) {
            renderPasses = 1;
            redrawLevel = 1;
            redrawCount = 1;
        }

        ++tickCounter;
        switch (screenId) {
            case 0:
            case 2:
                // Game logic runs only while not paused; drawing continues either way.
                if (pauseTimer == 0) {
                    updateGame();
                }

                if (!playerDead) {
                    // The boss acts only while the player is near the bottom of the last level
                    // (row 363 and below) and only on screen 0.
                    if (currentLevel == 2 && playerTileY >= mapHeight - viewExtraRows - 2 && screenId == 0) {
                        updateAiTurn();
                    }

                    // The camera keeps the player centred horizontally and 92 px below the top of
                    // the view.
                    cameraX = playerX - centerX;
                    cameraY = playerY - 92;
                }

                drawMap(g);
                // Near the surface (camera in the first 60 rows) the skyline, the surface row and
                // the clouds are drawn over the tiles.
                if (tileCameraY < 60) {
                    drawCityBackground(g);

                    for (int i = 0; i < mapWidth; ++i) {
                        drawTileSprite(i, mapRowsLoaded - 1, tileAt(i, mapRowsLoaded - 1), g, viewClip);
                    }

                    drawClouds(g);
                }

                if (currentLevel == 2 && playerTileY >= mapHeight - viewExtraRows - 2) {
                    drawBoss(g);
                }

                drawPlayer(g);
                if (blastList.size() > 0) {
                    drawProjectiles(g, renderContext);
                    // Raises renderPasses by one unless it is already above 1, so frames keep
                    // redrawing while blasts play.
                    renderPasses += renderPasses > 1 ? 0 : 1;
                }

                if (pauseTimer == 0) {
                    drawTextFloats(g);
                }

                resetClip(g);
                // Teleport: at the halfway frame the player moves to the respawn cell, screen 0 is
                // set again and the arrival animation starts; the game then pauses 10 frames once
                // the timer ends.
                if (teleportTimer > 0) {
                    digging = false;
                    g.setColor(0);
                    if (teleportTimer == teleportLength >> 1) {
                        teleportTo(teleportTileX, teleportTileY);
                        changeScreen(0);
                        targetX = playerX;
                        targetY = playerY;
                        playerAnim = 42;
                        nextPlayerAnim = 26;
                        bossAttackTimer = -100;
                    }

                    velocityX = 0;
                    velocityY = 0;
                    if (teleportTimer <= 1) {
                        pauseTimer = 10;
                    }
                }

                drawHud(g);
                frameCounter += 1L;
                if (pauseTimer > 0) {
                    --pauseTimer;
                    if (pauseTimer == 0) {
                        FrameTimer.keyDelay = 2;
                    }
                }

                if (teleportTimer > 0) {
                    --teleportTimer;
                }

                // Debug overlay listing the column, row and current tile of each spawn point used
                // by the first three tasks.
                if (godMode) {
                    int lineY = 0;
                    resetClip(g);
                    g.setColor(4521796);

                    for (int i = 0; i < 3; ++i) {
                        int point;
                        if (taskStates[i][5] >= 0) {
                            point = taskStates[i][5];
                            g.drawString(" " + artifactCells[point][0] + " " + artifactCells[point][1] + " " + tileAt(artifactCells[point][0], artifactCells[point][1]), 10, 30 + lineY, 0);
                            lineY += 10;
                        }

                        if (taskStates[i][6] >= 0) {
                            point = taskStates[i][6];
                            g.drawString(" " + artifactCells[point][0] + " " + artifactCells[point][1] + " " + tileAt(artifactCells[point][0], artifactCells[point][1]), 10, 30 + lineY, 0);
                            lineY += 10;
                        }

                        if (taskStates[i][7] >= 0) {
                            point = taskStates[i][7];
                            g.drawString(" " + artifactCells[point][0] + " " + artifactCells[point][1] + " " + tileAt(artifactCells[point][0], artifactCells[point][1]), 10, 30 + lineY, 0);
                            lineY += 10;
                        }
                    }
                }

                if (screenId == 2) {
                    drawMessagePage(2, g, renderContext);
                }

                if (playerDead) {
                    drawGameOverBanner(g, renderContext);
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
                if (renderPasses > 0) {
                    drawPage(screenId, g, renderContext);
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                if (renderPasses > 0) {
                    drawPauseMenu(g, renderContext);
                }
                break;
            case 22:
                // Leaves the game: the main menu opens on screen 20 after a win and on screen 0
                // otherwise, with its cursor starting at 1 after a win or death.
                FrameTimer.keyDelay = 2;
                MenuScreen.wrapAround = bossDefeated || playerDead;
                MenuScreen.selectedIndex = MenuScreen.wrapAround ? 1 : 0;
                if (bossDefeated) {
                    MenuScreen.setScreen(20);
                } else {
                    MenuScreen.setScreen(0);
                }

                showDisplay(GameMidlet.mainMenu);
                break;
            case 23:
                drawLevelIntro(g, renderContext);
                break;
            case 25:
                drawScoreEntry(g, renderContext);
                break;
            default:
                break;
        }

        redrawLevel -= redrawLevel > 0 ? 1 : 0;
        // renderPasses and redrawCount count down to 0, one per frame.
        renderPasses -= renderPasses > 0 ? 1 : 0;
        redrawCount -= redrawCount > 0 ? 1 : 0;
    }

    /**
     * Play-screen logic for one frame; only screen 0 advances, so the game holds still under the
     * message panel.
     */
    private static void updateGame() {
        switch (screenId) {
            case 0:
                // A new contract is offered after 60 s of play without an active one.
                if (!contractActive && elapsedTime - lastCheckpoint > 60000L) {
                    rollContract();
                }

                playerIndex = indexOf(playerTileX, playerTileY);
                updateMovement();
                if (!playerDead && !bossDefeated) {
                    burnFuel();
                    handleTileEvent();
                    updateTriggers();
                    // The contract timer counts real milliseconds and skips frames of 500 ms or
                    // more; seconds shown are ms >> 10, a division by 1024. Running out ends the
                    // contract with its penalty.
                    if (contractActive && FrameTimer.frameTime < 500L) {
                        contract[5] = (int) (contract[5] - FrameTimer.frameTime);
                        contract[4] = contract[5] >> 10;
                        if (contract[4] <= 0) {
                            rollContract();
                            spawnFloatText(entry(202, 3), playerX, playerY, 1);
                        }
                    }

                    elapsedTime += FrameTimer.frameTime;
                    break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Turns the direction code into velocity, drives one-cell glides, finishes drills and
     * integrates position; applyPhysics then resolves collisions. It does nothing while the boss
     * grab plays.
     */
    private static void updateMovement() {
        if (playerDead) {
            keyDir = 0;
        }

        if (bossAttackTimer > 0 && bossAttackTimer < bossAttackEnd) {
            return;
        }

        int[] center = tileCenter(0, 0);
        falling = false;
        climbing = false;
        int moveDir = -1;
        if (!digging) {
            if (keyDir != 3) {
                // Supported when the player's cell, the cell below, or (when more than 3 px
                // off-centre) the diagonal below on that side is solid and within 24 px.
                // Unsupported players fall, gaining friction (6) in velocityY per frame.
                int supported = isOnGround(0, 0) && !isOpen(neighborValue(0, 0)) ? 1 : 0;
                supported = supported == 0 && (!isOnGround(0, 1) || isOpen(neighborValue(0, 1))) ? 0 : 1;
                if (playerX < center[0] - 3) {
                    supported = supported == 0 && (!isOnGround(-1, 1) || isOpen(neighborValue(-1, 1))) ? 0 : 1;
                } else if (playerX > center[0] + 3) {
                    supported = supported == 0 && (!isOnGround(1, 1) || isOpen(neighborValue(1, 1))) ? 0 : 1;
                }

                falling = supported == 0;
            }

            if (falling && keyDir != 3) {
                velocityY += friction;
            }

            switch (keyDir) {
                case 0:
                    // No key: while falling fast sideways, drag of 1 per frame; otherwise sideways
                    // motion stops.
                    if (Math.abs(velocityX) > friction >> 1 && falling) {
                        if (velocityX > 0) {
                            velocityX -= friction >> 2;
                        } else {
                            velocityX += friction >> 2;
                        }
                    } else {
                        velocityX = 0;
                    }

                    moveDir = -1;
                    break;
                case 1:
                case 2: {
                    // Codes 1 and 2 are sideways. A drill starts when the next cell is diggable
                    // and the player is still vertically, within 3 px of its centre, within 22 px
                    // of the next centre and on solid ground. Otherwise it accelerates by
                    // accelStep (a reversal resets first) when not against a wall, or stops.
                    int dir = keyDir == 1 ? -1 : 1;
                    int tileAtDir = neighborValue(dir, 0);
                    if (isDiggable(tileAtDir) && velocityY == 0 && pixelDistance(center[0], center[1], playerX, playerY) <= 3 && tileDistance(dir, 0) <= 22 && !isOpen(neighborValue(0, 1)) && !digging) {
                        velocityY = 0;
                        startGlide(dir, 0);
                        digging = true;
                    } else if (center[0] - playerX < 3 && dir < 0 || center[0] - playerX > -3 && dir > 0 || isOpen(tileAtDir) && (center[1] - playerY > -3 || isOpen(neighborValue(dir, 1))) && (center[1] - playerY < 3 || isOpen(neighborValue(dir, -1)))) {
                        if (dir * velocityX < 0) {
                            velocityX = 0;
                        }

                        velocityX += dir * accelStep;
                    } else {
                        velocityX = 0;
                    }

                    lastDir = keyDir;
                    moveDir = lastDir;
                    break;
                }
                case 3: {
                    // Code 3 thrusts up by accelStep per frame, except when the cell above is
                    // solid and the player is already more than 3 px above centre.
                    int tileAbove = neighborValue(0, -1);
                    if (!isOpen(tileAbove) && playerY - center[1] < -3) {
                        velocityY = 0;
                    } else {
                        velocityY -= accelStep;
                    }

                    climbing = true;
                    if (lastDir == 4) {
                        lastDir = 3;
                    }

                    moveDir = lastDir;
                    break;
                }
                case 4: {
                    // Code 4 drills into a diggable cell below when standing still; into an open
                    // cell below it only glides down.
                    int tileBelow = neighborValue(0, 1);
                    if (velocityY == 0 && isDiggable(tileBelow) && !digging) {
                        startGlide(0, 1);
                        velocityX = 0;
                        digging = true;
                    } else if (velocityY == 0 && isOpen(tileBelow) && !digging) {
                        startGlide(0, 1);
                    }

                    lastDir = 4;
                    moveDir = lastDir;
                    break;
                }
                default:
                    break;
            }
        }

        // Glides toward the target at computeStepSpeed without passing it and snaps once within 3
        // px. E.g. 10 px to go allows up to 160 per frame, so a speed of 86 is kept.
        if ((moveFlags & 1) == 1) {
            if (Math.abs(targetX - playerX) < 3) {
                playerX = targetX;
                velocityX = 0;
                moveFlags ^= 1;
            } else if (targetX < playerX) {
                velocityX = -computeStepSpeed();
                if (velocityX < targetX - playerX << 4) {
                    velocityX = targetX - playerX << 4;
                }
            } else if (targetX > playerX) {
                velocityX = computeStepSpeed();
                if (velocityX > targetX - playerX << 4) {
                    velocityX = targetX - playerX << 4;
                }
            }
        }

        if ((moveFlags & 2) == 2) {
            if (Math.abs(targetY - playerY) < 3) {
                playerY = targetY;
                velocityY = 0;
                moveFlags ^= 2;
            } else if (targetY < playerY) {
                velocityY = -computeStepSpeed();
                if (velocityY < targetY - playerY << 4) {
                    velocityY = targetY - playerY << 4;
                }
            } else if (targetY > playerY) {
                velocityY = computeStepSpeed();
                if (velocityY > targetY - playerY << 4) {
                    velocityY = targetY - playerY << 4;
                }
            }
        }

        // Digging finished: collect the tile and clear it from the map.
        if (digging && velocityX == 0 && velocityY == 0) {
            // Reaching the target ends the drill: the old tile is scored, depth damage is checked,
            // and the cell becomes open (100 below the surface block, 2 above).
            collectTile(neighborValue(0, 0), playerTileX, playerTileY);
            checkDepthDamage();
            digging = false;
            velocityX = 0;
            velocityY = 0;
            if (playerTileY >= mapRowsLoaded) {
                setTile(playerTileX, playerTileY, (byte) 100);
            } else {
                setTile(playerTileX, playerTileY, (byte) 2);
            }

            setPlayerPos(tileCenterX(playerTileX), tileCenterY(playerTileY));
            int mapIndex = indexOf(playerTileX, playerTileY);
            // The cell and its four neighbours are repainted, since their edge pieces depend on
            // it.
            if (playerTileY >= mapRowsLoaded) {
                repaintTile(playerTileX, playerTileY, mapIndex);
                if (playerTileX > 0) {
                    repaintTile(playerTileX - 1, playerTileY, mapIndex - 1);
                }

                if (playerTileX < mapWidth - 1) {
                    repaintTile(playerTileX + 1, playerTileY, mapIndex + 1);
                }

                if (playerTileY > 0) {
                    repaintTile(playerTileX, playerTileY - 1, mapIndex - mapWidth);
                }

                if (playerTileY < mapHeight - 1) {
                    repaintTile(playerTileX, playerTileY + 1, mapIndex + mapWidth);
                }
            }
        }

        clampVelocity();
        updatePlayerAnim(moveDir);
        // Position moves only outside the animations holdsPosition lists, clamped to the map in
        // sixteenths.
        if (!holdsPosition(playerAnim)) {
            lastPosX = playerPosX;
            playerPosX += velocityX;
            if (playerPosX < 0) {
                playerPosX = 0;
            }

            if (playerPosX > maxPlayerX) {
                playerPosX = maxPlayerX;
            }

            lastPosY = playerPosY;
            playerPosY += velocityY;
            if (playerPosY < 0) {
                playerPosY = 0;
            }

            if (playerPosY > maxPlayerY) {
                playerPosY = maxPlayerY;
            }

            playerIndex = indexOf(playerTileX, playerTileY);
        }

        playerX = playerPosX >> 4;
        playerTileX = tileOfPixel(playerX);
        playerY = playerPosY >> 4;
        playerTileY = tileOfPixelY(playerY);
        if (!digging) {
            applyPhysics();
        }

        // Not drilling, not moving vertically and below the centre line: snaps up to the centre
        // when the cell below is solid, or when off-centre toward a solid diagonal below.
        if (!digging && velocityY == 0 && playerY > tileCenterY(playerTileY)) {
            if (!isOpen(neighborValue(0, 1))) {
                setPlayerPos(playerX, tileCenterY(playerTileY));
            }

            if (tileCenterX(playerTileX) - playerX > 3 && !isOpen(neighborValue(-1, 1)) || tileCenterX(playerTileX) - playerX < -3 && !isOpen(neighborValue(1, 1))) {
                setPlayerPos(playerX, tileCenterY(playerTileY));
            }
        }

        playerIndex = indexOf(playerTileX, playerTileY);
        keyDir = 0;
    }

    /**
     * Boss turn, once per play frame near the bottom of the last level. Order: death countdown,
     * grab sequence, attack overlay, turning, then an attack or a walk toward the player.
     */
    private static void updateAiTurn() {
        if (!bossDefeated && !playerDead) {
            // At 0 hit points the death animation runs for its length minus 3 frames, then the
            // score screen (25) opens and bossDefeated is set.
            if (bossHealth <= 0) {
                if (bossDeathCountdown < 0) {
                    bossDeathCountdown = frameCount(150) - 3;
                    bossAnim = 150;
                    Effects.playSound(14);
                    return;
                }

                --bossDeathCountdown;
                if (bossDeathCountdown < 0) {
                    changeScreen(25);
                    bossDefeated = true;
                    bossFrame = frameCount(150) - 1;
                    Effects.playSound(12);
                }
                return;
            }

            // Walking speed is half the base move speed: 115 >> 1 = 57 sixteenths per frame.
            int speed = resourceLevels[1][0] >> 1;
            int roll = random(30);
            int offsetX = Math.abs(playerTileX - bossTileX);
            // offsetY is one less than the row gap, so 0 means the player is one row above or
            // below the boss's cell.
            int offsetY = Math.abs(playerTileY - bossTileY) - 1;
            // Grab running: counts up to bossAttackEnd, pins the player with pauseTimer 2, hits
            // with bossDamage two frames before the end, and resets once the body loops back to
            // frame 0.
            if (bossAttackTimer != -100) {
                ++bossAttackTimer;
                pauseTimer = 2;
                if (bossAttackTimer >= bossAttackEnd) {
                    pauseTimer = 0;
                }

                if (bossAttackTimer >= bossAttackEnd && bossFrame == 0) {
                    bossAnim = 137;
                    bossAttackTimer = -100;
                }

                if (bossAttackTimer == bossAttackEnd - 2) {
                    damagePlayer(1, bossDamage);
                }
                return;
            }

            // Attack overlay running: deals damage on frames where attackHits holds and the
            // player is not already flashing, and ends on its last frame.
            if (bossAttackAnim > 0) {
                if (attackHits(bossAttackAnim, bossAttackFrame) && hitFrames == 0) {
                    damagePlayer(1, bossDamage);
                }

                if (bossAttackFrame == frameCount(bossAttackAnim) - 1) {
                    bossAttackFrame = 0;
                    bossAttackAnim = -100;
                    bossAnim = 137;
                } else {
                    ++bossAttackFrame;
                }

                if (bossAttackFrame == 10) {
                    Effects.playSound(5);
                }
                return;
            }

            // Base turning animations 141 and 140 finish into the facings 143 and 142.
            if (bossBaseAnim == 141 && bossBaseFrame == frameCount(141) - 1) {
                bossBaseAnim = 143;
                bossBaseFrame = 0;
            } else if (bossBaseAnim == 140 && bossBaseFrame == frameCount(140) - 1) {
                bossAnim = 138;
                bossBaseAnim = 142;
                bossBaseFrame = 0;
            }

            // The walking body follows the sign of bossWalkSpeed.
            if (bossAnim == 138 || bossAnim == 139 || bossAnim == 137) {
                if (bossWalkSpeed > 0) {
                    bossAnim = 139;
                } else if (bossWalkSpeed < 0) {
                    bossAnim = 138;
                }
            }

            if ((offsetX >= 2 || offsetX <= 5) && bossAttackTimer == -100) {
                // Ranged attack with chance 6 in 30 per frame when the player is 4 columns away on
                // the adjacent row; otherwise a grab with chance 1 in 30 when exactly 2 columns
                // away on the adjacent row.
                if (inAttackRange(-1) && roll <= 5) {
                    if (playerTileX < bossTileX) {
                        bossAttackAnim = 144;
                    } else if (playerTileX > bossTileX) {
                        bossAttackAnim = 145;
                    }

                    bossWalkSpeed = 0;
                    Effects.playSound(13);
                } else if (roll == 10 && offsetX == 2 && offsetY == 0 && hitFrames == 0 && bossAttackTimer == -100 && bossAttackAnim < 0) {
                    if (playerTileX < bossTileX) {
                        bossAnim = 149;
                    } else if (playerTileX >= bossTileX) {
                        bossAnim = 148;
                    }

                    bossAttackTimer = -1;
                    bossAttackEnd = bossAttackTimer + frameCount(bossAnim);
                    bossWalkSpeed = 0;
                    return;
                }
            }

            // Beyond 2 columns the boss first turns if facing away, then walks while more than 2
            // away; nearer than 2 it starts a close attack with chance 1 in 30.
            if (offsetX >= 2 && bossAttackAnim < 0 && bossAttackTimer == -100) {
                if (playerTileX > bossTileX) {
                    if (bossBaseAnim == 142) {
                        bossBaseAnim = 141;
                        bossWalkSpeed = 0;
                    } else if (offsetX > 2) {
                        bossWalkSpeed = speed;
                    }
                } else if (playerTileX < bossTileX) {
                    if (bossBaseAnim == 143) {
                        bossBaseAnim = 140;
                        bossWalkSpeed = 0;
                    } else if (offsetX > 2) {
                        bossWalkSpeed = -speed;
                    }
                }
            } else if (offsetX < 2 && bossAttackAnim < 0 && roll == 0 && bossAttackTimer == -100) {
                bossAnim = 146;
                bossAttackAnim = 147;
                Effects.playSound(13);
            }

            if ((bossAnim == 138 || bossAnim == 139) && bossWalkSpeed == 0) {
                bossAnim = 137;
            }

            // Boss position in sixteenths, clamped to the map width.
            bossPosX += bossWalkSpeed;
            if (bossPosX < 0) {
                bossPosX = 0;
            }

            if (bossPosX > maxPlayerX) {
                bossPosX = maxPlayerX;
            }

            bossPixelX = bossPosX >> 4;
            bossTileX = tileOfPixel(bossPixelX);
        }
    }

    /**
     * Picks the player animation from direction and state. Setting playerAnim switches at once;
     * setting nextPlayerAnim lets the running animation finish first, as drawPlayer applies it. A
     * dead player keeps the death animation.
     */
    private static void updatePlayerAnim(int dir) {
        if (playerDead) {
            return;
        }

        // While drilling, the drill animation for lastDir plays, entered through its lead-in (6, 7
        // or 8) and then 12, 13 or 14.
        if (digging) {
            if (lastDir == 1) {
                if (playerAnim == 26) {
                    playerAnim = 32;
                    nextPlayerAnim = 24;
                    return;
                }
                if (playerAnim != 6 && playerAnim != 12) {
                    playerAnim = 6;
                    nextPlayerAnim = 12;
                    return;
                }
            } else if (lastDir == 2) {
                if (playerAnim == 26) {
                    playerAnim = 31;
                    nextPlayerAnim = 25;
                    return;
                }
                if (playerAnim != 7 && playerAnim != 13) {
                    playerAnim = 7;
                    nextPlayerAnim = 13;
                    return;
                }
            } else if (lastDir == 4 || lastDir == 3) {
                if (playerAnim == 24 || playerAnim == 3) {
                    playerAnim = 31;
                }
                if (playerAnim != 8 && playerAnim != 14) {
                    playerAnim = 8;
                    nextPlayerAnim = 14;
                    return;
                }
            }
        } else {
            // No key: moving animations return toward their resting counterparts.
            if (dir == -1) {
                switch (playerAnim) {
                    case 3:
                        playerAnim = 24;
                        break;
                    case 4:
                        playerAnim = 25;
                        break;
                    case 5:
                        if (falling) {
                            playerAnim = 5;
                            break;
                        }
                        playerAnim = 26;
                        break;
                    case 9:
                        nextPlayerAnim = 24;
                        break;
                    case 10:
                        nextPlayerAnim = 25;
                        break;
                    case 11:
                        nextPlayerAnim = 26;
                        break;
                    case 12:
                        playerAnim = 9;
                        break;
                    case 13:
                        playerAnim = 10;
                        break;
                    case 14:
                        playerAnim = 11;
                        break;
                    case 15:
                        nextPlayerAnim = 18;
                        break;
                    case 16:
                        nextPlayerAnim = 19;
                        break;
                    case 17:
                        nextPlayerAnim = 20;
                        break;
                    case 18:
                        nextPlayerAnim = 24;
                        break;
                    case 19:
                        nextPlayerAnim = 25;
                        break;
                    case 20:
                        nextPlayerAnim = 26;
                        break;
                    case 21:
                        playerAnim = 18;
                        break;
                    case 22:
                        playerAnim = 19;
                        break;
                    case 23:
                        playerAnim = 20;
                        break;
                    case 26:
                        if (falling) {
                            playerAnim = 5;
                        }
                        break;
                    case 27:
                        nextPlayerAnim = 25;
                        break;
                    case 28:
                        nextPlayerAnim = 24;
                        break;
                    case 29:
                        nextPlayerAnim = 19;
                        break;
                    case 30:
                        nextPlayerAnim = 18;
                        break;
                    case 31:
                        nextPlayerAnim = 25;
                        break;
                    case 32:
                        nextPlayerAnim = 24;
                        break;
                    case 33:
                        nextPlayerAnim = 19;
                        break;
                    case 34:
                        nextPlayerAnim = 18;
                        break;
                    default:
                        break;
                }
                return;
            }

            // Thrusting up or climbing switches to the 15 to 23 group.
            if (lastDir == 3 || climbing) {
                switch (playerAnim) {
                    case 3:
                        playerAnim = 15;
                        break;
                    case 4:
                        playerAnim = 16;
                        break;
                    case 5:
                        playerAnim = 17;
                        break;
                    case 9:
                        nextPlayerAnim = 15;
                        break;
                    case 10:
                        nextPlayerAnim = 16;
                        break;
                    case 11:
                        nextPlayerAnim = 17;
                        break;
                    case 15:
                        nextPlayerAnim = 21;
                        break;
                    case 16:
                        nextPlayerAnim = 22;
                        break;
                    case 17:
                        nextPlayerAnim = 23;
                        break;
                    case 18:
                        nextPlayerAnim = 15;
                        break;
                    case 19:
                        nextPlayerAnim = 16;
                        break;
                    case 20:
                        nextPlayerAnim = 17;
                        break;
                    case 24:
                        playerAnim = 15;
                        break;
                    case 25:
                        playerAnim = 16;
                        break;
                    case 26:
                        playerAnim = 17;
                        break;
                    case 27:
                        nextPlayerAnim = 16;
                        break;
                    case 28:
                        nextPlayerAnim = 15;
                        break;
                    case 29:
                        nextPlayerAnim = 22;
                        break;
                    case 30:
                        nextPlayerAnim = 21;
                        break;
                    case 31:
                        nextPlayerAnim = 16;
                        break;
                    case 32:
                        nextPlayerAnim = 15;
                        break;
                    case 33:
                        nextPlayerAnim = 22;
                        break;
                    case 34:
                        nextPlayerAnim = 21;
                        break;
                    default:
                        break;
                }
                return;
            }

            // Sideways facings map each animation to that facing's version, through a transition
            // where one exists; falling picks the airborne group instead.
            if (lastDir == 1) {
                switch (playerAnim) {
                    case 3:
                        playerAnim = 3;
                        break;
                    case 4:
                        playerAnim = 28;
                        break;
                    case 5:
                        playerAnim = 32;
                        break;
                    case 9:
                        nextPlayerAnim = 3;
                        overlayAnim = 0;
                        break;
                    case 10:
                        nextPlayerAnim = 28;
                        break;
                    case 11:
                        nextPlayerAnim = 32;
                        break;
                    case 15:
                        nextPlayerAnim = 21;
                        break;
                    case 16:
                        nextPlayerAnim = 30;
                        break;
                    case 17:
                        nextPlayerAnim = 34;
                        break;
                    case 18:
                        nextPlayerAnim = 15;
                        break;
                    case 19:
                        nextPlayerAnim = 16;
                        break;
                    case 20:
                        nextPlayerAnim = 17;
                        break;
                    case 21:
                        playerAnim = 21;
                        break;
                    case 22:
                        playerAnim = 30;
                        break;
                    case 23:
                        playerAnim = 34;
                        break;
                    case 24:
                        if (falling) {
                            playerAnim = 15;
                            break;
                        }
                        playerAnim = 3;
                        overlayAnim = 0;
                        break;
                    case 25:
                        if (falling) {
                            playerAnim = 16;
                            nextPlayerAnim = 30;
                            break;
                        }
                        playerAnim = 28;
                        break;
                    case 26:
                        if (falling) {
                            playerAnim = 17;
                            break;
                        }
                        playerAnim = 32;
                        break;
                    case 27:
                        nextPlayerAnim = 28;
                        break;
                    case 28:
                        nextPlayerAnim = 3;
                        break;
                    case 29:
                        nextPlayerAnim = 30;
                        break;
                    case 30:
                        nextPlayerAnim = 21;
                        break;
                    case 31:
                        nextPlayerAnim = 32;
                        break;
                    case 32:
                        nextPlayerAnim = 3;
                        overlayAnim = 0;
                        break;
                    case 33:
                        nextPlayerAnim = 34;
                        break;
                    case 34:
                        nextPlayerAnim = 21;
                        break;
                    default:
                        break;
                }
                return;
            }

            if (lastDir == 2) {
                switch (playerAnim) {
                    case 3:
                        playerAnim = 27;
                        break;
                    case 4:
                        playerAnim = 4;
                        break;
                    case 5:
                        playerAnim = 31;
                        break;
                    case 9:
                        nextPlayerAnim = 27;
                        break;
                    case 10:
                        nextPlayerAnim = 4;
                        overlayAnim = 1;
                        break;
                    case 11:
                        nextPlayerAnim = 31;
                        break;
                    case 15:
                        nextPlayerAnim = 29;
                        break;
                    case 16:
                        nextPlayerAnim = 22;
                        break;
                    case 17:
                        nextPlayerAnim = 33;
                        break;
                    case 18:
                        nextPlayerAnim = 16;
                        break;
                    case 19:
                        nextPlayerAnim = 16;
                        break;
                    case 20:
                        nextPlayerAnim = 17;
                        break;
                    case 21:
                        playerAnim = 29;
                        break;
                    case 22:
                        playerAnim = 22;
                        break;
                    case 23:
                        playerAnim = 33;
                        break;
                    case 24:
                        if (falling) {
                            playerAnim = 15;
                            nextPlayerAnim = 29;
                            break;
                        }
                        playerAnim = 27;
                        break;
                    case 25:
                        if (falling) {
                            playerAnim = 16;
                            break;
                        }
                        playerAnim = 4;
                        overlayAnim = 1;
                        break;
                    case 26:
                        if (falling) {
                            playerAnim = 16;
                            break;
                        }
                        playerAnim = 31;
                        break;
                    case 27:
                        nextPlayerAnim = 4;
                        break;
                    case 28:
                        nextPlayerAnim = 27;
                        break;
                    case 29:
                        nextPlayerAnim = 22;
                        break;
                    case 30:
                        nextPlayerAnim = 29;
                        break;
                    case 31:
                        nextPlayerAnim = 4;
                        break;
                    case 32:
                        nextPlayerAnim = 31;
                        break;
                    case 33:
                        nextPlayerAnim = 22;
                        break;
                    case 34:
                        nextPlayerAnim = 33;
                        break;
                    default:
                        break;
                }
                return;
            }

            // Facing 4 (down) returns each animation toward the resting group.
            if (lastDir == 4) {
                switch (playerAnim) {
                    case 0:
                        nextPlayerAnim = 24;
                        return;
                    case 1:
                        nextPlayerAnim = 25;
                        return;
                    case 2:
                        nextPlayerAnim = 26;
                        return;
                    case 3:
                        playerAnim = 24;
                        return;
                    case 4:
                        playerAnim = 25;
                        return;
                    case 5:
                        if (falling) {
                            playerAnim = 5;
                            return;
                        }
                        playerAnim = 26;
                        return;
                    case 9:
                        nextPlayerAnim = 24;
                        return;
                    case 10:
                        nextPlayerAnim = 25;
                        return;
                    case 11:
                        if (falling) {
                            nextPlayerAnim = 5;
                            return;
                        }
                        nextPlayerAnim = 26;
                        return;
                    case 15:
                        nextPlayerAnim = 18;
                        return;
                    case 16:
                        nextPlayerAnim = 19;
                        return;
                    case 17:
                        nextPlayerAnim = 20;
                        return;
                    case 18:
                        nextPlayerAnim = 24;
                        return;
                    case 19:
                        nextPlayerAnim = 25;
                        return;
                    case 20:
                        nextPlayerAnim = 26;
                        return;
                    case 21:
                        playerAnim = 18;
                        return;
                    case 22:
                        playerAnim = 19;
                        return;
                    case 23:
                        playerAnim = 20;
                        return;
                    case 24:
                        return;
                    case 25:
                        return;
                    case 26:
                        if (falling) {
                            nextPlayerAnim = 5;
                            return;
                        }
                        nextPlayerAnim = 26;
                        return;
                    case 27:
                        nextPlayerAnim = 25;
                        return;
                    case 28:
                        nextPlayerAnim = 24;
                        return;
                    case 29:
                        nextPlayerAnim = 19;
                        return;
                    case 30:
                        nextPlayerAnim = 18;
                        return;
                    case 31:
                        nextPlayerAnim = 25;
                        return;
                    case 32:
                        nextPlayerAnim = 24;
                        return;
                    case 33:
                        nextPlayerAnim = 19;
                        return;
                    case 34:
                        nextPlayerAnim = 18;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Animations during which the player position is not advanced by velocity.
    private static boolean holdsPosition(int anim) {
        if (anim != 8 && anim != 6 && anim != 7 && anim != 0 && anim != 1 && anim != 2 && anim != 11 && anim != 9 && anim != 10 && anim != 27 && anim != 28 && anim != 31 && anim != 32 && anim != 41 && anim != 42) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Every eighth frame burns fuel by activity, in ×16 units: drilling 6, thrusting 4, moving 3,
     * idle 2. E.g. the first tank of 15 << 4 = 240 lasts 120 idle burns, 960 frames.
     */
    private static void burnFuel() {
        if ((frameCounter & 7L) != 0L) {
            return;
        }

        if (digging) {
            playerStats[4][0] -= fuelUsage[3];
        } else if (climbing) {
            playerStats[4][0] -= fuelUsage[2];
        } else if (velocityX != 0) {
            playerStats[4][0] -= fuelUsage[1];
        } else {
            playerStats[4][0] -= fuelUsage[0];
        }

        // Running dry kills the player, with fuel held at -1.
        if (playerStats[4][0] < 0) {
            playerStats[4][0] = -1;
            onPlayerDeath();
        }
    }

    /**
     * Whether a boss attack frame hits: frame doubles as a distance code for inAttackRange, and the
     * close attack 147 also hits on frames 2, 6 and 10 within one column and a row gap of up to 3.
     */
    private static boolean attackHits(int anim, int frame) {
        int offsetX = playerTileX - bossTileX;
        int offsetY = Math.abs(playerTileY - bossTileY) - 1;
        return inAttackRange(frame) | (Math.abs(offsetX) <= 1 && offsetY <= 2 && (frame == 2 || frame == 6 || frame == 10) && anim == 147);
    }

    /**
     * Distance patterns by code, with offsetY one less than the row gap: below 0 and 3 mean 4
     * columns on the adjacent row, 2 means 3 columns two rows apart, 1 means 2 columns three rows
     * apart, 0 means 1 column three rows apart; either side counts.
     */
    private static boolean inAttackRange(int code) {
        int offsetX = playerTileX - bossTileX;
        int offsetY = Math.abs(playerTileY - bossTileY) - 1;
        boolean result = false;
        if (code < 0 || code == 3) {
            result = (offsetX == 4 && offsetY == 0) | (offsetX == -4 && offsetY == 0);
        } else if (code == 2) {
            result = (offsetX == 3 && offsetY == 1) | (offsetX == -3 && offsetY == 1);
        } else if (code == 1) {
            result = (offsetX == 2 && offsetY == 2) | (offsetX == -2 && offsetY == 2);
        } else if (code == 0) {
            result = (offsetX == 1 && offsetY == 2) | (offsetX == -1 && offsetY == 2);
        }

        return result;
    }

    // Mode 0 applies damage above the fall threshold, mode 1 applies the given amount.
    private static void damagePlayer(int mode, int value) {
        int amount = 0;
        short hp = playerStats[2][0];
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

        // hp still equals the current hull here, so damage applies only when amount is at least
        // 16. E.g. landing at 200: 200 - 115 = 85, so the hull drops by 85; landing at 120 gives 5
        // and no damage.
        if (Math.abs(hp - playerStats[2][0] + amount) >> 4 != 0) {
            playerStats[2][0] -= amount;
            Effects.vibrate();
            // A survived hit starts the hit flash; 0 or less kills.
            if (playerStats[2][0] > 0) {
                hitFrames = frameCount(136) - 1;
                return;
            }

            onPlayerDeath();
        }
    }

    /**
     * Each blast in the boss's column costs 8 of its 100 points and starts the spark effect.
     */
    private static void hitBoss() {
        bossHealth -= 8;
        bossHitFrames = frameCount(136) - 1;
    }

    /**
     * Glide speed for one-cell moves: the drill stat less a penalty of about (row - drill level) ×
     * drill / 1000, with a floor of 10. E.g. drill 86 at row 120, level 0: 1920 × 86 / 1000 = 165,
     * >> 4 = 10, speed 76.
     */
    private static int computeStepSpeed() {
        short digSpeed = playerStats[0][0];
        int slowdown = ((playerTileY << 2) - (playerStats[0][2] << 2) << 2) * digSpeed / 1000;
        int penalty = slowdown >> 4;
        if (penalty < 0) {
            penalty = 0;
        }

        int speed = digSpeed - penalty;
        if (speed < 10) {
            speed = 10;
        }

        return speed;
    }

    /**
     * Below twice the depth stat, each finished drill adds the excess rows to damageAccum; past
     * 100 it deals the latest excess as damage and resets. E.g. stat 25 (limit 50) at row 80:
     * excess 30, so the fourth drill there reaches 120 and deals 30. Returns 0.
     */
    private static int checkDepthDamage() {
        int depthLimit;
        if ((depthLimit = playerStats[3][0] << 1) < playerTileY) {
            int excess = playerTileY - depthLimit;
            damageAccum += excess;
            if (damageAccum > 100) {
                damagePlayer(1, excess);
                spawnFloatText(entry(202, 4), playerX, playerY, 1);
                damageAccum = 0;
            }
        }

        return 0;
    }

    /**
     * Sideways speed is capped by the drill stat while drilling and by the move stat otherwise;
     * falling is capped at 288 and rising at the same stat.
     */
    private static void clampVelocity() {
        short moveSpeed = digging ? playerStats[0][0] : playerStats[1][0];
        if (velocityX > moveSpeed) {
            velocityX = moveSpeed;
        } else if (velocityX < -moveSpeed) {
            velocityX = -moveSpeed;
        }

        if (velocityY > maxFallSpeed) {
            velocityY = maxFallSpeed;
        } else if (velocityY < -moveSpeed) {
            velocityY = -moveSpeed;
        }

        if (Math.abs(velocityY) < friction >> 2) {
            velocityY = 0;
        }

    }

    /**
     * Collision after a step. A move is blocked when the player overlaps a solid cell, or the next
     * cell ahead is solid and nearer than 21 px, with diagonals checked when more than 3 px
     * off-centre. A blocked move is pushed back and zeroed.
     */
    private static void applyPhysics() {
        int[] center = tileCenter(0, 0);
        int blocked;
        if (velocityX != 0) {
            blocked = isOnGround(0, 0) && !isOpen(neighborValue(0, 0)) ? 1 : 0;
            if (velocityX > 0) {
                blocked = blocked == 0 && (tileDistance(1, 0) >= 21 || isOpen(neighborValue(1, 0))) ? 0 : 1;
            }

            if (velocityX < 0) {
                blocked = blocked == 0 && (tileDistance(-1, 0) >= 21 || isOpen(neighborValue(-1, 0))) ? 0 : 1;
            }

            if (playerY < center[1] - 3) {
                if (velocityX < 0) {
                    blocked = blocked == 0 && (tileDistance(-1, -1) >= 21 || isOpen(neighborValue(-1, -1))) ? 0 : 1;
                }

                if (velocityX > 0) {
                    blocked = blocked == 0 && (tileDistance(1, -1) >= 21 || isOpen(neighborValue(1, -1))) ? 0 : 1;
                }
            } else if (playerY > center[1] + 3) {
                if (velocityX < 0) {
                    blocked = blocked == 0 && (tileDistance(-1, 1) >= 21 || isOpen(neighborValue(-1, 1))) ? 0 : 1;
                }

                if (velocityX > 0) {
                    blocked = blocked == 0 && (tileDistance(1, 1) >= 21 || isOpen(neighborValue(1, 1))) ? 0 : 1;
                }
            }

            if (blocked != 0) {
                pushPlayer(velocityX, 0);
                velocityX = 0;
            }
        }

        playerIndex = indexOf(playerTileX, playerTileY);
        if (velocityY != 0) {
            // Vertical motion uses the same checks, except that downward it tests any solid cell
            // within 24 px below.
            blocked = isOnGround(0, 0) && !isOpen(neighborValue(0, 0)) ? 1 : 0;
            if (velocityY > 0) {
                blocked = blocked == 0 && (!isOnGround(0, 1) || isOpen(neighborValue(0, 1))) ? 0 : 1;
            }

            if (velocityY < 0) {
                blocked = blocked == 0 && (tileDistance(0, -1) >= 21 || isOpen(neighborValue(0, -1))) ? 0 : 1;
            }

            if (playerX < center[0] - 3) {
                if (velocityY < 0) {
                    blocked = blocked == 0 && (tileDistance(-1, -1) >= 21 || isOpen(neighborValue(-1, -1))) ? 0 : 1;
                }

                if (velocityY > 0) {
                    blocked = blocked == 0 && (!isOnGround(-1, 1) || isOpen(neighborValue(-1, 1))) ? 0 : 1;
                }
            } else if (playerX > center[0] + 3) {
                if (velocityY < 0) {
                    blocked = blocked == 0 && (tileDistance(1, -1) >= 21 || isOpen(neighborValue(1, -1))) ? 0 : 1;
                }

                if (velocityY > 0) {
                    blocked = blocked == 0 && (!isOnGround(1, 1) || isOpen(neighborValue(1, 1))) ? 0 : 1;
                }
            }

            if (blocked != 0) {
                pushPlayer(0, velocityY);
                if (Math.abs(velocityY) < friction >> 2) {
                    velocityY = 0;
                    return;
                }

                // Landing deals fall damage and bounces back up at an eighth of the speed. E.g.
                // 288: damage 173 and new velocity -36.
                if (velocityY > 0) {
                    damagePlayer(0, velocityY);
                    velocityY = -(velocityY >> 3);
                    return;
                }

                velocityY = 0;
            }
        }

    }

    /**
     * Moves the player out of a solid cell toward the centre of the free cell it came from, on the
     * axis needing the smaller correction; it stops 2 px short sideways and 3 px short downward,
     * so each push stays small.
     */
    private static void pushPlayer(int stepX, int stepY) {
        int px = playerX;
        int py = playerY;
        if (Math.abs(stepX) > Math.abs(stepY)) {
            if (stepX != 0 && isOpen(neighborValue(0, 0))) {
                px = tileCenterX(playerTileX);
            } else if (stepX > 0) {
                if (isOpen(neighborValue(-1, 0))) {
                    px = tileCenterX(playerTileX - 1);
                }
            } else if (stepX < 0 && isOpen(neighborValue(1, 0))) {
                px = tileCenterX(playerTileX + 1);
            }
        }

        if (stepY != 0 && isOpen(neighborValue(0, 0))) {
            py = tileCenterY(playerTileY);
        } else if (stepY > 0) {
            if (isOpen(neighborValue(0, -1))) {
                py = tileCenterY(playerTileY - 1);
            }
        } else if (stepY < 0 && isOpen(neighborValue(0, 1))) {
            py = tileCenterY(playerTileY + 1);
        }

        if (Math.abs(px - playerX) < Math.abs(py - playerY)) {
            px = playerX;
        } else {
            py = playerY;
        }

        if (px >= playerX + 3) {
            px -= 2;
        } else if (px <= playerX - 3) {
            px += 2;
        }

        if (py >= playerY + 3) {
            py -= 3;
        }

        setPlayerPos(px, py);
    }

    /**
     * True when the player is within 24 px on both axes of the centre of the cell at offset (dx,
     * dy); callers pair it with isOpen to treat a close solid cell as ground.
     */
    private static boolean isOnGround(int dx, int dy) {
        int[] center = tileCenter(dx, dy);
        if (Math.abs(playerX - center[0]) <= 24 && Math.abs(playerY - center[1]) <= 24) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Largest axis distance in pixels from the player to the centre of the cell at offset (dx, dy);
     * a centred player is 24 from each side neighbour.
     */
    private static int tileDistance(int dx, int dy) {
        int[] center = tileCenter(dx, dy);
        return Math.max(Math.abs(playerX - center[0]), Math.abs(playerY - center[1]));
    }

    private static int indexToRow(int index) {
        return index / mapWidth;
    }

    private static int indexToCol(int index) {
        return index % mapWidth;
    }

    private static int indexOf(int x, int y) {
        return y * mapWidth + x;
    }

    private static int tileAt(int x, int y) {
        return mapData[indexOf(x, y)];
    }

    /**
     * Tile at offset (dx, dy) from the player, dy being -1, 0 or 1, or -1 outside the map. It adds
     * to playerIndex, so that cache must match playerTileX and playerTileY.
     */
    private static int neighborValue(int dx, int dy) {
        if (playerTileX + dx >= 0 && playerTileX + dx < mapWidth) {
            if (playerTileY + dy >= 0 && playerTileY + dy < mapHeight) {
                int index = playerIndex + dx + (dy == 1 ? mapWidth : (dy == -1 ? -mapWidth : 0));
                if (index >= 0 && index < mapData.length) {
                    return mapData[index];
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Same lookup for any cell given its column, row and index.
     */
    private static int neighborAt(int x, int y, int index, int dx, int dy) {
        if (x + dx >= 0 && x + dx < mapWidth) {
            if (y + dy >= 0 && y + dy < mapHeight) {
                int neighborIndex = index + dx + (dy == 1 ? mapWidth : (dy == -1 ? -mapWidth : 0));
                if (neighborIndex >= 0 && neighborIndex < mapData.length) {
                    return mapData[neighborIndex];
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Pixel centre of the cell at offset (dx, dy) from the player's cell: tile × 24 + 12.
     */
    private static int[] tileCenter(int dx, int dy) {
        int[] xy = new int[2];
        xy[0] = (playerTileX + dx) * 24 + 12;
        xy[1] = (playerTileY + dy) * 24 + 12;
        return xy;
    }

    private static int tileOfPixel(int pixelX) {
        return pixelX / 24;
    }

    private static int tileOfPixelY(int pixelY) {
        return pixelY / 24;
    }

    /**
     * Writes a tile without redrawing; callers repaint through repaintTile or redrawLevel when it
     * is visible.
     */
    public static void setTile(int x, int y, byte tile) {
        mapData[indexOf(x, y)] = tile;
    }

    /**
     * Puts the player on a cell centre, at rest.
     */
    private static void teleportTo(int tileX, int tileY) {
        playerX = tileCenterX(tileX);
        playerY = tileCenterY(tileY);
        velocityX = 0;
        velocityY = 0;
        setPlayerPos(playerX, playerY);
    }

    /**
     * Sets the pixel position clamped to the map and keeps the tile and sixteenths copies in step;
     * -100 on an axis leaves that axis unchanged.
     */
    private static void setPlayerPos(int pixelX, int pixelY) {
        if (pixelX != -100) {
            playerX = pixelX;
            if (playerX > mapPixelWidth) {
                playerX = mapPixelWidth;
            }

            if (playerX < 0) {
                playerX = 0;
            }

            playerTileX = tileOfPixel(playerX);
            playerPosX = playerX << 4;
        }

        if (pixelY != -100) {
            playerY = pixelY;
            if (playerY > mapPixelHeight) {
                playerY = mapPixelHeight;
            }

            if (playerY < 0) {
                playerY = 0;
            }

            playerTileY = tileOfPixelY(playerY);
            playerPosY = playerY << 4;
        }

    }

    private static int pixelDistance(int x1, int y1, int x2, int y2) {
        return Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
    }

    private static int tileCenterX(int x) {
        return x * 24 + 12;
    }

    private static int tileCenterY(int y) {
        return y * 24 + 12;
    }

    /**
     * Starts a glide into the neighbouring cell (dx, dy): bit 1 for x and bit 2 for y, each only
     * when the target centre differs from the current pixel.
     */
    private static void startGlide(int dx, int dy) {
        moveFlags = 0;
        if (tileCenterX(playerTileX + dx) != playerX) {
            moveFlags = 1;
            targetX = tileCenterX(playerTileX + dx);
        }

        if (tileCenterY(playerTileY + dy) != playerY) {
            moveFlags |= 2;
            targetY = tileCenterY(playerTileY + dy);
        }

    }

    /**
     * Diggable cells: everything except 0 to 2, 14, 16 to 48, 70 to 72, 79 to 81, 88, 89, 100 and
     * -1 (off the map).
     */
    private static boolean isDiggable(int tile) {
        if (tile != 14 && (tile < 0 || tile > 2) && tile != 100 && (tile < 70 || tile > 72) && tile != -1 && (tile < 16 || tile > 48) && tile != 79 && tile != 79 && tile != 81 && tile != 88 && tile != 89 && tile != 80) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The open set: empty cells (0 to 2 and 100) plus 16 to 48 and 80. Callers treat true as open
     * and false as solid.
     */
    private static boolean isOpen(int tile) {
        return tile >= 0 && tile <= 2 || tile == 100 || tile >= 16 && tile <= 48 || tile == 80;
    }

    /**
     * Tiles drawn with edge pieces: everything outside the open set, 70 to 72 and -1.
     */
    private static boolean isDecorated(int tile) {
        return tile >= 0 && tile <= 2 || tile == 100 || tile >= 70 && tile <= 72 || tile == -1 || tile >= 16 && tile <= 48 || tile == 80 ? false : true;
    }

    /**
     * Tiles a blast removes: edge-drawn tiles plus 14 and 15, except ids 73 and up other than 79
     * and 88.
     */
    private static boolean isBlastable(int tile) {
        if (!isDecorated(tile) && tile != 15 && tile != 14 || tile >= 73 && tile != 79 && tile != 79 && tile != 88) {
            return false;
        }
        return true;
    }

    /**
     * Scores the tile just drilled at (tileX, tileY): minerals 3 to 13 go into the cargo if there
     * is room, fill tiles give 10 points, artifacts are queued and rewarded.
     */
    private static void collectTile(int tile, int tileX, int tileY) {
        int reward = 0;
        if (tile >= 3 && tile <= 13) {
            if (playerStats[5][0] < playerStats[5][1]) {
                int item = tile - 3;
                // Points are value × 8; e.g. tile 5 (item 2) gives 250 × 8 = 2000.
                int points = itemValues[item] << 3;
                score += points;
                itemCounts[item]++;
                playerStats[5][0]++;
                spawnFloatText(points, playerX, playerY, 0);
                Effects.playSound(6);
                return;
            }

            // Cargo full: only a sound and a message; the caller clears the cell anyway.
            Effects.playSound(6);
            spawnFloatText(entry(202, 0), playerX, playerY, 1);
            return;
        }

        if (tile >= 51 && tile <= 53 || tile == 69) {
            score += 10;
            spawnFloatText(10, playerX, playerY, 0);
            return;
        }

        // Artifacts join the queue in its first free slot; with the queue full nothing is added.
        // The reward is chosen by the type just dug, and the spawn point is marked collected so
        // placeEntities(true) skips it.
        if (tile >= 73 && tile <= 88) {
            if (collectedA == -1) {
                collectedA = tile - 73;
            } else if (collectedB == -1) {
                collectedB = tile - 73;
            } else if (collectedC == -1) {
                collectedC = tile - 73;
            }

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

            // Gold plus a tenth of it in points; e.g. 30000 gold gives 3000 points.
            if (reward != 0) {
                gold += reward;
                int points = reward / 10;
                score += points;
                spawnFloatText(points, playerX, playerY, 0);
                spawnFloatText(reward, playerX, playerY, 3);
            }

            for (int i = 0; i < artifactCells.length; ++i) {
                if (artifactCells[i][0] == tileX && artifactCells[i][1] == tileY) {
                    artifactCells[i][0] = -1;
                    return;
                }
            }
        }
    }

    /**
     * Adds a floating text with a 10-frame life; style is the one drawTextFloats reads.
     */
    private static void spawnFloatText(int text, int x, int y, int style) {
        int[] effect = new int[6];
        effect[0] = text;
        effect[1] = x;
        effect[2] = y;
        effect[3] = 10;
        effect[4] = 10;
        effect[5] = style;
        floatTexts.addElement(effect);
    }

    /**
     * Acts once on entering a new tile id: 15 damages, 25 and 44 open shop menus, 41 opens the
     * level end when story task 3 is active and this is not the last level (otherwise a menu), and
     * 80 starts a teleport to column 3 of row 366.
     */
    private static void handleTileEvent() {
        if (playerDead) {
            return;
        }

        int tileAtHere = tileAt(playerTileX, playerTileY);
        if (prevTileId != tileAtHere) {
            switch (tileAtHere) {
                case 15:
                    damagePlayer(1, hazardDamage);
                    break;
                case 25:
                    changeScreen(10);
                    // A long key delay keeps the key still held for moving from acting inside the
                    // menu.
                    FrameTimer.keyDelay = 8;
                    break;
                case 41:
                    if (taskStates[3][0] == 1 && currentLevel != 2) {
                        changeScreen(23);
                    } else {
                        changeScreen(11);
                    }

                    FrameTimer.keyDelay = 8;
                    break;
                case 44:
                    changeScreen(9);
                    FrameTimer.keyDelay = 8;
                    break;
                case 80:
                    teleportTimer = teleportLength;
                    pauseTimer = teleportTimer;
                    teleportTileX = 3;
                    teleportTileY = teleportRow;
                    break;
                default:
                    break;
            }
        }

        prevTileId = tileAtHere;
    }

    /**
     * Every fourth frame, not while drilling, checks missions and story tasks. Slot i of both
     * arrays is handled in the same pass; the loop stops early when it starts the next task. The
     * collected queue then shifts by one.
     */
    private static void updateTriggers() {
        if ((frameCounter & 3L) == 0L && !digging) {
            boolean triggered = false;
            int i = 0;
            int u;
            int field;

            while (i < missionStates.length) {
                // A waiting mission starts when the player reaches its trigger row, queuing its
                // text.
                if (missionStates[i][0] == 0 && playerTileY >= missionStates[i][2]) {
                    queueMessage(0, missionStates[i][3]);
                    missionStates[i][0] = 1;
                } else if (missionStates[i][0] == 1) {
                    // Per-level completion rules: closeness to an artifact cell, collecting the
                    // mission's artifact, reaching a depth, or a progress count set in
                    // sellCargo.
                    if (currentLevel == 0) {
                        switch (i) {
                            case 0:
                                if (Math.abs(playerTileX - artifactCells[3][0]) <= 1 && Math.abs(playerTileY - artifactCells[3][1]) <= 1) {
                                    triggered = true;
                                }
                                break;
                            case 1:
                                if (collectedA == missionStates[i][5]) {
                                    triggered = true;
                                }
                                break;
                            case 2:
                                if (playerTileY >= 50 + mapRowsLoaded) {
                                    triggered = true;
                                }
                                break;
                            case 3:
                                if (playerTileY >= 120 + mapRowsLoaded) {
                                    triggered = true;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (currentLevel == 1) {
                        switch (i) {
                            case 0:
                                if (missionStates[i][1] > 0) {
                                    triggered = true;
                                }
                                break;
                            case 1:
                            case 3:
                                if (collectedA == missionStates[i][5]) {
                                    triggered = true;
                                }
                                break;
                            case 2:
                                if (playerTileY >= 250 + mapRowsLoaded) {
                                    triggered = true;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (currentLevel == 2) {
                        switch (i) {
                            case 0:
                                if (missionStates[i][1] >= 3) {
                                    triggered = true;
                                }
                                break;
                            case 1:
                                // Level 2 mission 1 counts distinct visits to spawn points 2 to 4
                                // by storing each visited map index in [5] to [7]; two visits
                                // complete it.
                                for (u = 2; u < 5; ++u) {
                                    if (Math.abs(playerTileX - artifactCells[u][0]) <= 1 && Math.abs(playerTileY - artifactCells[u][1]) <= 1) {
                                        field = u == 2 ? 5 : (u == 3 ? 6 : 7);
                                        if (missionStates[i][field] != indexOf(artifactCells[u][0], artifactCells[u][1])) {
                                            missionStates[i][field] = (short) indexOf(artifactCells[u][0], artifactCells[u][1]);
                                            missionStates[i][1]++;
                                            spawnFloatText(entry(203, 4), playerX, playerY, 1);
                                        }
                                    }
                                }

                                if (missionStates[i][1] == 2) {
                                    triggered = true;
                                }
                                break;
                            case 2:
                            case 3:
                                if (collectedA == missionStates[i][5]) {
                                    triggered = true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                // Completion pays the mission reward and shows it as floating text.
                if (triggered) {
                    missionStates[i][0] = 2;
                    gold += missionStates[i][4];
                    spawnFloatText(entry(203, 2), playerX, playerY, 1);
                    spawnFloatText(missionStates[i][4], playerX, playerY, 3);
                    triggered = false;
                }

                // Ten frames into the level the first story task starts and its artifacts are
                // revealed.
                if (frameCounter >= 10L && taskStates[0][0] == 0) {
                    queueMessage(0, taskStates[0][3]);
                    taskStates[0][0] = 1;

                    for (u = 0; u < 3; ++u) {
                        field = u == 0 ? 5 : (u == 1 ? 6 : 7);
                        if (taskStates[0][field] >= 0) {
                            setTile(artifactCells[taskStates[0][field]][0], artifactCells[taskStates[0][field]][1], (byte) (tableValue4(artifactTable, currentLevel, taskStates[0][field], 0) + 73));
                        }
                    }
                }

                // Start the next task once the previous one is done and no floating text is showing.
                if (i >= taskStates.length - 1 || taskStates[i][0] != 2 || taskStates[i + 1][0] != 0 || floatTexts.size() != 0) {
                    // Otherwise, checks whether active task i is complete.
                    if (taskStates[i][0] == 1) {
                        if (currentLevel == 0) {
                            if (i == 2 && collectedA >= 0 && collectedA == tableValue4(artifactTable, currentLevel, taskStates[i][5], 0)) {
                                triggered = true;
                            }
                        } else if (currentLevel == 1) {
                            // Level 1 task 0: visiting each of its three cells marks it -100, so a
                            // sum of -300 means all three were visited.
                            if (i == 0) {
                                for (u = 0; u < 3; ++u) {
                                    field = u == 0 ? 5 : (u == 1 ? 6 : 7);
                                    short x = artifactCells[taskStates[i][field]][0];
                                    short y = artifactCells[taskStates[i][field]][1];
                                    if (Math.abs(playerTileX - x) <= 1 && Math.abs(playerTileY - y) <= 1) {
                                        spawnFloatText(entry(203, 1), playerX, playerY, 1);
                                        artifactCells[taskStates[i][field]][0] = -100;
                                    }
                                }

                                if (artifactCells[taskStates[i][5]][0] + artifactCells[taskStates[i][6]][0] + artifactCells[taskStates[i][7]][0] == -300) {
                                    triggered = true;
                                }
                            } else if (i == 1) {
                                if (collectedA == tableValue4(artifactTable, currentLevel, taskStates[i][5], 0)) {
                                    spawnFloatText(entry(203, 5), playerX, playerY, 1);
                                    taskStates[i][1]++;
                                }

                                if (taskStates[i][1] == 2) {
                                    triggered = true;
                                }
                            } else if (i == 2 && collectedA == tableValue4(artifactTable, currentLevel, taskStates[i][5], 0)) {
                                triggered = true;
                            }
                        } else if (currentLevel == 2 && (i == 0 || i == 1) && collectedA == tableValue4(artifactTable, currentLevel, taskStates[i][5], 0)) {
                            triggered = true;
                        }

                        if (triggered) {
                            taskStates[i][0] = 2;
                            gold += taskStates[i][4];
                            spawnFloatText(entry(203, 3), playerX, playerY, 1);
                            triggered = false;
                        }
                    }

                    ++i;
                    continue;
                }

                // Starting the next task: its text is queued and its covered artifacts come back
                // as 73 + type.
                queueMessage(0, taskStates[i + 1][3]);
                taskStates[i + 1][0] = 1;

                for (u = 0; u < 3; ++u) {
                    field = u == 0 ? 5 : (u == 1 ? 6 : 7);
                    if (taskStates[i + 1][field] >= 0) {
                        setTile(artifactCells[taskStates[i + 1][field]][0], artifactCells[taskStates[i + 1][field]][1], (byte) (tableValue4(artifactTable, currentLevel, taskStates[i + 1][field], 0) + 73));
                    }
                }
                break;
            }

            // Shifts the collected queue so each artifact is seen by one pass.
            collectedA = collectedB;
            collectedB = collectedC;
            collectedC = -1;
        }
    }

    /**
     * Creates blast entries around a tile and removes what they cover. Shapes: 0 the 8 cells
     * around it, 1 the 24 other cells of a 5 × 5 square, 4 a line of 3 (down, or sideways toward
     * the facing on the boss floor), 5 the centre only. Each blast pauses the game for its
     * lifetime.
     */
    private static void spawnProjectiles(int tileX, int tileY, int offsetX, int offsetY, int shape) {
        int dx1 = 0;
        int dx2 = 0;
        int dy1 = 0;
        int dy2 = 0;
        boolean includeCenter = false;
        int duration = frameCount(132);
        switch (shape) {
            case 0:
                dx1 = -1;
                dx2 = 1;
                dy1 = -1;
                dy2 = 1;
                includeCenter = false;
                break;
            case 1:
                dx1 = -2;
                dx2 = 2;
                dy1 = -2;
                dy2 = 2;
                includeCenter = false;
                break;
            case 4:
                if (currentLevel == 2 && playerTileY >= mapHeight - viewExtraRows - 2) {
                    // Facing from the animation: 24 and 3 count as left, giving columns -3 to -1,
                    // others 1 to 3.
                    dx1 = playerAnim != 24 && playerAnim != 3 ? 1 : -3;
                    dx2 = playerAnim != 24 && playerAnim != 3 ? 3 : -1;
                    dy1 = 0;
                    dy2 = 0;
                } else {
                    dx1 = 0;
                    dx2 = 0;
                    dy1 = 1;
                    dy2 = 3;
                }

                includeCenter = false;
                break;
            case 5:
                dx1 = 0;
                dx2 = 0;
                dy1 = 0;
                dy2 = 0;
                includeCenter = true;
                break;
            default:
                break;
        }

        for (int x = dx1; x <= dx2; ++x) {
            for (int y = dy1; y <= dy2; ++y) {
                if (includeCenter || x != 0 || y != 0) {
                    short[] blast = new short[6];
                    blast[0] = (short) (tileX + x);
                    blast[1] = (short) (tileY + y);
                    blast[2] = (short) offsetX;
                    blast[3] = (short) offsetY;
                    blast[4] = 0;
                    blast[5] = (short) duration;
                    pauseTimer = duration;
                    blastList.addElement(blast);
                    // A removable tile becomes open (100 below the surface block, 2 above), and an
                    // artifact is queued as collected first.
                    if (blast[0] >= 0 && blast[0] < mapWidth && isBlastable(tileAt(blast[0], blast[1]))) {
                        if (blast[1] >= mapRowsLoaded) {
                            if (tileAt(blast[0], blast[1]) >= 73) {
                                if (collectedA == -1) {
                                    collectedA = tileAt(blast[0], blast[1]) - 73;
                                } else if (collectedB == -1) {
                                    collectedB = tileAt(blast[0], blast[1]) - 73;
                                } else {
                                    collectedC = tileAt(blast[0], blast[1]) - 73;
                                }
                            }

                            setTile(blast[0], blast[1], (byte) 100);
                        } else {
                            setTile(blast[0], blast[1], (byte) 2);
                        }

                        repaintTile(blast[0], blast[1], indexOf(playerTileX, playerTileY));
                        repaintTile(blast[0] + 1, blast[1], indexOf(playerTileX, playerTileY));
                        repaintTile(blast[0], blast[1] + 1, indexOf(playerTileX, playerTileY));
                        repaintTile(blast[0] + 1, blast[1] + 1, indexOf(playerTileX, playerTileY));
                        redrawLevel = 1;
                        renderPasses = 1;
                    }

                    // A blast in the boss's column below the horizon row counts as a hit.
                    if (blast[0] == bossTileX && blast[1] > horizonY) {
                        hitBoss();
                    }
                }
            }
        }

    }

    /**
     * Queues a message and switches to screen 2, or leaves it waiting while screen 2 is up;
     * changeScreen removes it when screen 2 is left.
     */
    private static void queueMessage(int id, int textId) {
        FrameTimer.keyDelay = 1;
        int[] message = new int[2];
        message[0] = id;
        message[1] = textId;
        messageQueue.addElement(message);
        if (screenId != 2) {
            changeScreen(2);
        }
    }

    // Ends the running contract with a penalty, or offers a new random one.
    private static void rollContract() {
        // Either way the 60-second offer timer restarts from now.
        lastCheckpoint = elapsedTime;
        // Ending an active contract costs half its reward, never taking gold below zero.
        if (contractActive) {
            contractActive = false;
            gold -= contract[6] >> 1;
            if (gold < 0) {
                gold = 0;
            }

            contract[0] = 1;
            return;
        }

        // New offer: a random row below lastThree(contractTable)[0] of this level; amount =
        // random(spread) + random(10) + 5, and reward = amount × item value × 2. E.g. 20 of item
        // 1: 20 × 100 × 2 = 4000.
        int idx = random(lastThree(contractTable)[1]);
        contract[0] = 0;
        contract[1] = 0;
        contract[2] = random(tableValue4(contractTable, currentLevel, idx, 0)) + random(10) + 5;
        contract[3] = tableValue4(contractTable, currentLevel, idx, 1);
        contract[4] = tableValue4(contractTable, currentLevel, idx, 2);
        contract[5] = contract[4] * 1000;
        contract[6] = contract[2] * itemValues[contract[3]] << 1;
    }

    /**
     * Uses one consumable when it would have an effect, never during a boss grab: 0 refuels, 1
     * teleports to (6, 13) over 4 frames, 2 repairs, 3 and 4 blast (ring and line) only while
     * standing still with no blast running.
     */
    private static void useItem(int item) {
        if (bossAttackTimer != -100) {
            return;
        }

        if (item < 0 || consumables[item] <= 0) {
            return;
        }

        switch (item) {
            case 0:
                if (playerStats[4][0] >= playerStats[4][1]) {
                    return;
                }

                playerStats[4][0] += fuelRefill[currentLevel];
                if (playerStats[4][0] > playerStats[4][1]) {
                    playerStats[4][0] = playerStats[4][1];
                }

                Effects.playSound(7);
                consumables[item]--;
                break;
            case 1:
                if (digging) {
                    return;
                }

                teleportLength = 4;
                playerAnim = 41;
                nextPlayerAnim = 43;
                teleportTimer = teleportLength;
                pauseTimer = teleportTimer;
                teleportTileX = 6;
                teleportTileY = 13;
                consumables[item]--;
                Effects.playSound(10);
                break;
            case 2:
                if (playerStats[2][0] >= playerStats[2][1]) {
                    return;
                }

                playerStats[2][0] += repairRefill[currentLevel];
                if (playerStats[2][0] > playerStats[2][1]) {
                    playerStats[2][0] = playerStats[2][1];
                }

                Effects.playSound(1);
                consumables[item]--;
                break;
            case 3:
                if (digging) {
                    return;
                }

                if (velocityY == 0 && !climbing && !falling && blastList.size() == 0) {
                    spawnProjectiles(playerTileX, playerTileY, 0, 0, 0);
                    Effects.playSound(5);
                    consumables[item]--;
                }
                break;
            case 4:
                if (digging) {
                    return;
                }

                if (velocityY == 0 && !climbing && !falling && blastList.size() == 0) {
                    spawnProjectiles(playerTileX, playerTileY, 0, 0, 4);
                    Effects.playSound(5);
                    consumables[item]--;
                }
                break;
            default:
                break;
        }

        // Makes the HUD redraw the new counts.
        ++redrawCount;
    }

    /**
     * Sale at the station: settles the contract from carried items, advances level-specific
     * counts, then sells all cargo at itemValues and empties it.
     */
    private static void sellCargo() {
        if (contractActive) {
            // Carried items of the wanted kind count against the contract amount; reaching 0 pays
            // the reward and makes a new offer.
            contract[2] -= itemCounts[contract[3]];
            if (contract[2] <= 0) {
                contractActive = false;
                spawnFloatText(entry(202, 1), playerX, playerY, 1);
                spawnFloatText(contract[6], playerX, playerY, 3);
                gold += contract[6];
                rollContract();
            }
        }

        int i;
        // Level counters: on level 0 task 0 needs 30 items in total and task 1 needs 40 of item 2;
        // on levels 1 and 2 selling certain items sets mission 0's progress.
        if (currentLevel == 0) {
            if (taskStates[0][0] == 1) {
                for (i = 0; i < itemCounts.length; ++i) {
                    taskStates[0][1] += itemCounts[i];
                }

                if (taskStates[0][1] >= 30) {
                    taskStates[0][0] = 2;
                    gold += taskStates[0][4];
                    spawnFloatText(entry(203, 3), playerX, playerY, 1);
                }
            } else if (taskStates[1][0] == 1) {
                taskStates[1][1] += itemCounts[2];
                if (taskStates[1][1] >= 40) {
                    taskStates[1][0] = 2;
                    gold += taskStates[1][4];
                    spawnFloatText(entry(203, 3), playerX, playerY, 1);
                }
            }
        } else if (currentLevel == 1) {
            if (missionStates[0][0] == 1 && itemCounts[4] > 0) {
                missionStates[0][1] = 1;
            }
        } else if (currentLevel == 2 && missionStates[0][0] == 1) {
            if (itemCounts[6] > 0 && missionStates[0][1] != 1) {
                missionStates[0][1]++;
            }

            if (itemCounts[8] > 0 && missionStates[0][1] != 2) {
                missionStates[0][1] += 2;
            }
        }

        int oldGold = gold;

        // Every count is sold and cleared, so later reads see an empty cargo.
        for (i = 0; i < itemValues.length; ++i) {
            gold += itemCounts[i] * itemValues[i];
            itemCounts[i] = 0;
        }

        if (oldGold != gold) {
            Effects.playSound(2);
        }

        playerStats[5][0] = 0;
    }

    // Tables end with their dimensions; these read one entry by level, row and column.
    private static int tableValue5(short[] table, int level, int row, int sub, int col) {
        // Example for mineralTable (dimensions 3, 14, 2, 2): width 2, rowLen 4, level stride 56;
        // level 1, row 0, sub 1, col 0 reads index 2 + 56 = 58.
        int width = table[table.length - 1];
        int basePos = col + width * sub;
        int rowLen = width * table[table.length - 2];
        return table[basePos + rowLen * row + rowLen * table[table.length - 3] * level];
    }

    /**
     * Index = col + width × row + width × rows × level. For artifactTable (width 2, 12 rows):
     * level 1, row 3, col 1 is 1 + 6 + 24 = 31.
     */
    private static int tableValue4(short[] table, int level, int row, int col) {
        int width = table[table.length - 1];
        return table[col + width * row + width * table[table.length - 2] * level];
    }

    /**
     * Same layout for int tables; missionTable's width 3 and 4 rows put level 2, row 1, col 2 at 2
     * + 3 + 24 = 29.
     */
    private static int tableValue4Int(int[] table, int level, int row, int col) {
        int width = table[table.length - 1];
        return table[col + width * row + width * table[table.length - 2] * level];
    }

    /**
     * Copies the three trailing dimension values, last one being the row width.
     */
    private static short[] lastThree(short[] table) {
        short[] r = new short[3];
        System.arraycopy(table, table.length - 3, r, 0, 3);
        return r;
    }

    private static int[] lastThreeInt(int[] table) {
        int[] r = new int[3];
        System.arraycopy(table, table.length - 3, r, 0, 3);
        return r;
    }
}
