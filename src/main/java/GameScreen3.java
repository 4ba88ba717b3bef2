/*
 * Loads packed resource data and provides the static drawing helpers the screens use, plus a base
 * class whose paintFrame drives each screen's input and painting. Resources are located through
 * resourceTable rows that name a file and a block within it. From these rows come bitmap fonts, a
 * table of glyph-code strings, sprite and element layout tables, and flat integer lists, all held
 * in static arrays shared by every instance. Text and numbers are drawn glyph by glyph from a font
 * image, and measuring decodes codes the same way as drawing, so alignment matches what is drawn.
 * paint, onShow and the key hooks have empty bodies here; screen changes start in switchScreen and
 * finish over the following paintFrame calls, working with GameScreen2's key queues and
 * repaintCountdown.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen3 {

  /**
   * Per-font glyph tables, indexed [font][code], for three fonts: the glyph's x offset in the font
   * image (read unsigned when drawing), its y offset (signed), and its advance width, from which
   * both drawing and measuring subtract 1.
   */
  private static final byte[][] frameOffsetX = new byte[3][];
  private static final byte[][] frameOffsetY = new byte[3][];
  private static final byte[][] frameAdvance = new byte[3][];
  /**
   * Per-font cell height and space width; any negative glyph code advances by the space width.
   */
  private static final byte[] fontHeight = new byte[3];
  private static final byte[] spaceWidth = new byte[3];
  private static final byte[] fontExtra = new byte[3];

  /**
   * Per-font glyph atlas, null until loadFont has loaded the image.
   */
  public static final Image[] fontImages = new Image[3];

  /**
   * Codes are glyph indices into the current font; stored bytes 0xF0 and above read back as small
   * negative control codes such as -1 and -2.
   */
  private static short[] textOffsets;
  private static byte[] glyphCodes;

  /**
   * Sprite table indexed by sprite: which spriteImages entry holds the sprite, where its top-left
   * lies inside that image, its size, and its transform flags.
   */
  public static byte[] spriteImageIndex;
  public static short[] spriteOffsetX;
  public static short[] spriteOffsetY;
  public static short[] spriteWidth;
  public static short[] spriteHeight;
  private static short[] spriteFlags;

  /**
   * Element layout: elementStart[e] indexes the parallel arrays elementSprite, elementX and
   * elementY, and an element's entries run until a negative elementSprite value.
   */
  public static short[] elementStart;
  public static short[] elementX;
  public static short[] elementY;
  public static short[] elementSprite;

  public static Image[] spriteImages;

  /**
   * Flat integer lists: list n is listLength[n] values starting at listValues[listStart[n]]; a
   * value may itself be a list number, see getNestedValue.
   */
  public static short[] listStart;
  public static short[] listLength;
  public static short[] listValues;

  public static int defaultFontHeight;

  /**
   * Time of the last frame that passed the throttle in paintFrame; frameInterval is the minimum
   * gap between such frames, in milliseconds.
   */
  private long lastFrameTime = System.currentTimeMillis();
  private long currentTime;
  public long frameInterval = 10L;

  public static final GameMidlet midlet;
  public boolean hidden;
  /**
   * Screen-change state shared by all screens: 0 idle, 1 change requested, 2 overlay shown once;
   * pendingScreen is the target while the state is nonzero.
   */
  public static int transitionState;
  public static GameScreen3 pendingScreen;
  public static boolean overlayVisible;

  /**
   * String indices of the current soft-key labels; a negative value draws nothing.
   */
  public static int leftSoftLabel;
  public static int rightSoftLabel;

  private static final Random random;

  /**
   * Clip given as {left, top, right, bottom}, covering the 240 by 320 screen; the text helpers
   * hand it to applyClip.
   */
  public static final int[] screenClip;
  public static final int[] cursorFrames;
  public static final int[] menuFrames;
  public static final int[] panelFrames;
  public static final int[] tileFrames;
  public static final String[] resourceNames;
  public static final short[][] resourceTable;

  static {
    defaultFontHeight = getFontHeight( 0);
    midlet = GameScreen2.midlet;
    transitionState = 0;
    overlayVisible = true;
    leftSoftLabel = -1;
    rightSoftLabel = -1;
    random = new Random();
    screenClip = new int[]{0, 0, 240, 320};
    cursorFrames = new int[]{175, 176, 177};
    menuFrames = new int[]{187, 188, 189, 190, 191, 192};
    panelFrames = new int[]{193, 194, 195, 196, 197, 198};
    tileFrames = new int[]{153, 156, 155, 158, 157, 154};
    int[] indices = {29, 30};
    resourceNames = new String[] {
        "ch", "t0", "a", "b", "c", "icon.png", "logo.png", "logo1.png", "menu.png", "d",
        "t1.png", "upgrades.png", "bur1.png", "postr1.png", "postr2.png", "postr3.png",
        "t1.png", "t2.png", "t3.png", "fon1.png", "fon2.png", "fon3.png", "avatars.png",
        "fuel.png", "service.png", "menuv.png"
    };
    // Rows are used by position: loadSpriteTables reads row 0, loadListTables row 2, loadTextTable
    // row 1 + n, and loadFont rows 3 + 2n and 4 + 2n.
    resourceTable = new short[][] {
        {2, 20, 1, 1}, {1, 0, 0, 0}, {2, 0, 1, 1}, {2, 1, 1, 1}, {2, 2, 1, 0}, {2, 3, 1, 1},
        {2, 4, 1, 1}, {2, 5, 1, 1}, {2, 6, 1, 1}, {2, 7, 1, 0}, {2, 8, 1, 0}, {2, 9, 1, 0},
        {2, 10, 1, 0}, {2, 11, 1, 0}, {5, 0, 0, 0}, {6, 0, 0, 0}, {2, 18, 1, 0}, {2, 17, 1, 0},
        {2, 12, 1, 0}, {2, 13, 1, 0}, {2, 14, 1, 0}, {2, 15, 1, 0}, {10, 0, 0, 0}, {2, 16, 1, 0},
        {2, 19, 1, 0}, {13, 0, 0, 0}, {14, 0, 0, 0}, {15, 0, 0, 0}, {16, 0, 0, 0}, {17, 0, 0, 0},
        {18, 0, 0, 0}, {19, 0, 0, 0}, {20, 0, 0, 0}, {21, 0, 0, 0}, {22, 0, 0, 0}, {23, 0, 0, 0},
        {24, 0, 0, 0}, {25, 0, 0, 0}
    };
  }

  /**
   * Opens a named resource; when entry[2] is 1 the file is a pack of blocks, each led by a short
   * length. The first entry[1] blocks are skipped, and when entry[3] is 1 the length short of the
   * wanted block is consumed too. Read errors are swallowed, so the stream comes back at whatever
   * position it had reached.
   */
  public static DataInputStream openResource(short[] entry) {
    // The path is the row's name with a leading slash, so {2, 20, 1, 1} opens "/a", skips twenty
    // length-led blocks and leaves the stream just after the length of the twenty-first.
    DataInputStream stream = new DataInputStream(GameMidlet.midletInstance.getClass().getResourceAsStream("/" + resourceNames[entry[0]]));
    if (entry[2] == 1) {
      try {
        for (int k = 0; k < entry[1]; k++) {
          // skip is given the length that was just read, so each turn moves from one length prefix
          // to the next.
          stream.skip(stream.readShort());
        }
        if (entry[3] == 1) {
          stream.readShort();
        }
      } catch (Exception e) {
      }
    }

    return stream;
  }

  public static byte[] readBytes(DataInputStream stream, int count) throws Exception {
    byte[] bytes = new byte[count];
    stream.readFully(bytes);
    return bytes;
  }

  /**
   * Reads count big-endian shorts in order; a stream that ends early throws, which each loader
   * either passes on or catches.
   */
  public static short[] readShorts(DataInputStream stream, int count) throws Exception {
    short[] shorts = new short[count];
    for (int k = 0; k < count; k++) {
      shorts[k] = stream.readShort();
    }
    return shorts;
  }

  /**
   * The image slot doubles as the loaded flag, so a second call returns early. Metrics are a glyph
   * count byte, then the x-offset, y-offset and advance arrays of that length, then height, space
   * width and one more byte.
   */
  public static void loadFont(int font) throws Exception {
    if (fontImages[font] != null) {
      return;
    }
    // Font n uses two table entries: 3 + 2n for its metrics and 4 + 2n for its glyph image.
    DataInputStream stream = openResource(resourceTable[3 + font * 2]);
    int glyphCount = stream.readUnsignedByte();
    frameOffsetX[font] = readBytes(stream, glyphCount);
    frameOffsetY[font] = readBytes(stream, glyphCount);
    frameAdvance[font] = readBytes(stream, glyphCount);
    fontHeight[font] = stream.readByte();
    spaceWidth[font] = stream.readByte();
    fontExtra[font] = stream.readByte();
    // If the image fails, loadSpriteImage returns null, so fontImages[font] stays null and a later
    // call reads this font again.
    fontImages[font] = loadSpriteImage(resourceTable[4 + font * 2]);
    stream.close();
  }

  /**
   * Negative codes count as a space of spaceWidth + 1, so after the usual minus one they advance
   * exactly spaceWidth.
   */
  public static int getGlyphAdvance(int font, int code) {
    if (code < 0) {
      return spaceWidth[font] + 1;
    }
    return frameAdvance[font][code];
  }

  // a color of 3213313 leaves the current color and draws no background
  public static int drawGlyph(Graphics graphics, int font, int rawCode, int x, int y, int anchor, int[] clip, int color) {
    // When a byte is passed, a low byte under 0xF0 becomes its unsigned glyph index (byte 0xC8,
    // int -56, becomes 200), while 0xF0 to 0xFF stay as -16 to -1 and draw as blanks.
    int code = rawCode;
    if ((rawCode & 0xFF) < 0xF0) {
      code = rawCode & 0xFF;
    }
    if (code == -3 || code == -2) {
      code = -1;
    }
    int width = (code < 0) ? spaceWidth[font] : getGlyphAdvance(font, code);
    if (color != 3213313) {
      graphics.setColor(color);
    }
    // Negative codes draw nothing and only advance the pen.
    if (code >= 0) {
      int height = getFontHeight(font);
      int cellX = x + alignX(width, anchor);
      int cellY = y + alignY(height, anchor);
      // applyClip replaces the clip with the caller's rectangle, and clipRect then narrows it to
      // this cell so only one glyph of the atlas shows.
      applyClip(graphics, clip);
      graphics.clipRect(cellX, cellY, width + 1, height);
      // With a background color the cell gets a black fill one pixel wider, which leaves a dark
      // right edge, then the color itself, then a darker band over the top quarter.
      if (color != 3213313) {
        graphics.setColor(0);
        graphics.fillRect(cellX, cellY, width + 1, height);
        graphics.setColor(color);
        graphics.fillRect(cellX, cellY, width, height);
        // Each component loses a quarter plus an eighth, keeping about five eighths: red 200
        // becomes 200 - 50 - 25 = 125.
        graphics.setColor(graphics.getRedComponent() - (graphics.getRedComponent() >> 2) - (graphics.getRedComponent() >> 3),
                graphics.getGreenComponent() - (graphics.getGreenComponent() >> 2) - (graphics.getGreenComponent() >> 3),
                graphics.getBlueComponent() - (graphics.getBlueComponent() >> 2) - (graphics.getBlueComponent() >> 3));
        graphics.fillRect(cellX, cellY, width, height >> 2);
      }
      // Narrowing again to width keeps the glyph out of the dark edge column.
      graphics.clipRect(cellX, cellY, width, height);
      // The whole font image is drawn shifted so this glyph's atlas position lands on the cell
      // origin.
      graphics.drawImage(fontImages[font], (cellX - (frameOffsetX[font][code] & 0xFF)), cellY - frameOffsetY[font][code], 0);
    }
    // The return value is the pen advance, which the caller adds to x for the next glyph.
    return getGlyphAdvance(font, code) - 1;
  }

  /**
   * Anchor bits follow the Graphics constants: HCENTER (1) centres and RIGHT (8) ends at x, with
   * centring winning if both are set; a width of 37 centred gives -18.
   */
  public static int alignX(int width, int anchor) {
    if ((anchor & 1) == 1) {
      return -(width >>> 1);
    }
    if ((anchor & 8) == 8) {
      return -width;
    }
    return 0;
  }

  /**
   * VCENTER (2) and BOTTOM (32) work the same way; other bits, such as TOP or BASELINE, leave y as
   * the top edge.
   */
  public static int alignY(int height, int anchor) {
    if ((anchor & 2) == 2) {
      return -(height >>> 1);
    }
    if ((anchor & 32) == 32) {
      return -height;
    }
    return 0;
  }

  /**
   * The stream holds a count and that many offset shorts, then a count and that many code bytes; a
   * new call replaces the whole table, so string indices refer to whichever table was loaded last.
   */
  public static void loadTextTable(int table) throws Exception {
    DataInputStream stream = openResource(resourceTable[1 + table]);
    textOffsets = readShorts(stream, stream.readUnsignedShort());
    glyphCodes = readBytes(stream, stream.readUnsignedShort());
    stream.close();
  }

  /**
   * textOffsets is a table of start offsets; string n spans glyphCodes[textOffsets[n]] up to,
   * not including, textOffsets[n + 1], so n + 1 must be a valid index.
   */
  public static int getTextLength(int stringIndex) {
    return textOffsets[stringIndex + 1] - textOffsets[stringIndex];
  }

  public static int measureTextWidth(int font, int stringIndex) {
    return measureBytes(font, glyphCodes, textOffsets[stringIndex], textOffsets[stringIndex + 1]);
  }

  /**
   * Codes are decoded as in drawGlyph, so the sum equals how far drawBytes moves its pen over the
   * same range.
   */
  public static int measureBytes(int font, byte[] bytes, int sIndex, int eIndex) {
    int width = 0;
    for (int index = sIndex; index < eIndex; index++) {
      width += getGlyphAdvance(font, (bytes[index] & 0xFF) < 0xF0 ? bytes[index] & 0xFF : bytes[index]) - 1;
    }
    return width;
  }

  public static int getFontHeight( int font) {
    return fontHeight[font];
  }

  public static void drawText(Graphics graphics, int font, int stringIndex, int x, int y, int anchor, int[] clip, int color) {
    drawBytes(graphics, font, glyphCodes, textOffsets[stringIndex], textOffsets[stringIndex + 1], x, y, anchor, clip, color);
  }

  /**
   * sIndex is relative to the string's start, as in the pairs splitLines returns.
   */
  public static void drawTextSegment(Graphics graphics, int font, int stringIndex, int sIndex, int length, int x, int y, int anchor, int[] clip, int color) {
    drawBytes(graphics, font, glyphCodes, textOffsets[stringIndex] + sIndex, textOffsets[stringIndex] + sIndex + length, x, y, anchor, clip, color);
  }

  public static void drawBytes(Graphics graphics, int font, byte[] bytes, int sIndex, int eIndex, int x, int y, int anchor, int[] clip, int color) {
    // The whole run is measured once and aligned as a block; then each glyph is drawn top-left
    // (anchor 0) from the pen position.
    int drawX = x + alignX(measureBytes(font, bytes, sIndex, eIndex), anchor);
    int drawY = y + alignY(getFontHeight(font), anchor);
    for (int index = sIndex; index < eIndex; index++) {
      drawX += drawGlyph(graphics, font, bytes[index], drawX, drawY, 0, clip, color);
    }
  }

  /**
   * Right and bottom become width and height, so screenClip gives 0, 0, 240, 320.
   */
  public static void applyClip(Graphics graphics, int[] clip) {
    graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
  }

  /**
   * Trims the rectangle to what can be shown: left and top stop at the device origin, found from
   * the translation, and right and bottom at 240 and 320. With no translation, x -10 and width 30
   * become x 0 and width 20. Only a non-empty result replaces the clip; otherwise the clip is left
   * unchanged and false is returned. The array form reads {x, y, w, h}.
   */
  public static boolean setClipIfVisible( int[] rect,Graphics g) { return setClipIfVisible(rect[0], rect[1], rect[2], rect[3],g); } public static boolean setClipIfVisible(int x, int y, int w, int h,Graphics g)
  {
      if( x < -g.getTranslateX())
      {
          w += ( x + g.getTranslateX());
          x = -g.getTranslateX();
      }
      if( y < -g.getTranslateY())
      {
          h += ( y + g.getTranslateY());
          y = -g.getTranslateY();
      }
      if( x + w > 240)
          w = 240 - x;
      if( y + h > 320)
          h = 320 - y;
      if( w > 0 && h > 0)
      {
          g.setClip(x, y, w, h);
          return true;
      } else
      {
          return false;
      }
  }

  /**
   * Trims the rectangle the same way as setClipIfVisible but intersects it with the current clip
   * instead of replacing it; drawSpritesClipped relies on this to keep its outer clip.
   */
  public static boolean clipRectIfVisible(int x, int y, int w, int h, Graphics g)
  {
      if( x < -g.getTranslateX())
      {
          w += ( x + g.getTranslateX());
          x = -g.getTranslateX();
      }
      if( y < -g.getTranslateY())
      {
          h += ( y + g.getTranslateY());
          y = -g.getTranslateY();
      }
      if( x + w > 240)
          w = 240 - x;
      if( y + h > 320)
          h = 320 - y;
      if( w > 0 && h > 0)
      {
          g.clipRect(x, y, w, h);
          return true;
      } else
      {
          return false;
      }
  }

  public static final boolean clipIfVisible(int x, int y, int w, int h, Graphics g)
  {
      return setClipIfVisible( x, y, w, h, g);
  }

  /**
   * For a packed row the stream is positioned where a length short comes next, and that many bytes
   * are decoded as an image; otherwise the named file is loaded directly. Any failure prints the
   * row and returns null.
   */
  public static Image loadSpriteImage(short[] entry) {
    Image image = null;
    try {
      if (entry[2] == 1) {
        DataInputStream stream = openResource(entry);
        byte[] bytes = new byte[stream.readShort()];
        stream.readFully(bytes);
        image = Image.createImage(bytes, 0, bytes.length);
        stream.close();
      } else {
        image = Image.createImage("/" + resourceNames[entry[0]]);
      }
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("Error ").append(entry[1]).append(" ").append(resourceNames[entry[0]]).toString());
      e.printStackTrace();
    }
    return image;
  }

  /**
   * Breaks string stringIndex into lines no wider than maxWidth and returns int[]{start, length}
   * pairs relative to the string. Code -1 is a breaking point between words, and code -2 forces a
   * break on the next pass.
   */
  public static Vector splitLines(int stringIndex, int maxWidth, int font) {
    // breakPos is the candidate end of the current line, lineStart is its start, and forceBreak is
    // a flag set by a -2 found in the previous pass.
    Vector lines = new Vector();
    int breakPos = 1;
    int lineStart = 0;
    int forceBreak = 0;
    do {
      // Searches begin at breakPos, so each pass looks only beyond the last break point already
      // considered.
      int spaceIndex = indexOfCode(stringIndex, -1, breakPos);
      int forcedIndex = indexOfCode(stringIndex, -2, breakPos);
      int nextBreak = getTextLength(stringIndex);
      // nextBreak is the nearest -1 or -2 ahead, or the string's end when neither remains.
      if (forcedIndex > 0) {
        nextBreak = spaceIndex > 0 ? Math.min(spaceIndex, forcedIndex) : forcedIndex;
      } else {
        if (spaceIndex > 0) {
          nextBreak = spaceIndex;
        }
      }
      // On a line's first pass the first word is taken as the candidate end, whatever its width.
      if (breakPos == lineStart + 1) {
        breakPos = nextBreak;
      }
      // A break is emitted either when a forced break is pending (forceBreak) or when text up to the
      // next break point would exceed maxWidth; breakPos then marks the last break point that fitted.
      if (forceBreak != 0 || measureSegment(font, stringIndex, lineStart, nextBreak - 1) > maxWidth) {
        int[] startEnd = new int[2];
        startEnd[0] = lineStart;
        startEnd[1] = breakPos - lineStart;
        lines.addElement(startEnd);
        // The next line starts at the break point, and breakPos moves one past it so the next
        // search skips the code there.
        lineStart = breakPos;
        ++breakPos;
        if (forceBreak != 0) {
          breakPos = nextBreak + 1;
        }
        forceBreak = 0;
      } else {
        breakPos = nextBreak + 1;
      }
      // Reaching the string's end adds what is left as the last line and is the loop's only exit.
      // For a five-code string ab, space, cd that fits, the first pass finds the space at 2 and
      // goes on; the second finds no break, so nextBreak is 5 and this adds the single pair {0,
      // 5}.
      if (nextBreak == getTextLength(stringIndex)) {
        if (nextBreak - lineStart > 0) {
          int[] startEnd = new int[2];
          startEnd[0] = lineStart;
          startEnd[1] = nextBreak - lineStart;
          lines.addElement(startEnd);
        }
        return lines;
      }
      // A -2 that comes before the next space, or with no space after it, sets forceBreak, so the
      // next pass ends the line there.
      if (forcedIndex > 0 && (forcedIndex < spaceIndex || spaceIndex < 0)) {
        forceBreak = 1;
      }
    } while (true);
  }

  /**
   * Both index and the result are relative to the string's start, and -1 means not found.
   */
  public static int indexOfCode(int stringIndex, int code, int index) {
    for (int pos = textOffsets[stringIndex] + index; pos < textOffsets[stringIndex + 1]; pos++) {
      if (glyphCodes[pos] == code) {
        return pos - textOffsets[stringIndex];
      }
    }
    return -1;
  }

  /**
   * Both offsets are relative to the string's start, and eIndex is exclusive.
   */
  public static int measureSegment(int font, int stringIndex, int sIndex, int eIndex) {
    return measureBytes(font, glyphCodes, textOffsets[stringIndex] + sIndex, textOffsets[stringIndex] + eIndex);
  }

  public static int measureSegmentLength(int font, int stringIndex, int sIndex, int length) {
    return measureBytes(font, glyphCodes, textOffsets[stringIndex] + sIndex, textOffsets[stringIndex] + sIndex + length);
  }

  /**
   * Layout: a sprite count, then one byte array and five short arrays of that length; then a count
   * and the elementStart array; then an entry count and the sprite, x and y arrays. A read error
   * is swallowed.
   */
  public static void loadSpriteTables() {
    try {
      DataInputStream stream = openResource(resourceTable[0]);
      int spriteCount = stream.readShort();
      spriteImageIndex = readBytes(stream, spriteCount);
      spriteOffsetX = readShorts(stream, spriteCount);
      spriteOffsetY = readShorts(stream, spriteCount);
      spriteWidth = readShorts(stream, spriteCount);
      spriteHeight = readShorts(stream, spriteCount);
      spriteFlags = readShorts(stream, spriteCount);
      elementStart = readShorts(stream, stream.readShort());
      int elementCount = stream.readShort();
      elementSprite = readShorts(stream, elementCount);
      elementX = readShorts(stream, elementCount);
      elementY = readShorts(stream, elementCount);
      stream.close();
    } catch (Exception e) {
    }
  }

  /**
   * component counts from the element's first entry, so 0 gives the first sprite's offset.
   */
  public static int[] getElementPosition(int element, int component) {
    int combined = elementStart[element] + component;
    int[] xy = new int[2];
    xy[0] = elementX[combined];
    xy[1] = elementY[combined];
    return xy;
  }

  /**
   * Walks the element's entries up to the negative terminator, placing each sprite at the given
   * origin plus its entry offset.
   */
  public static void drawSprites(Graphics graphics, DirectGraphics direct, int element, int x, int y) {
    for (int elementIndex = elementStart[element]; elementSprite[elementIndex] >= 0; ++elementIndex) {
      int spriteIndex = elementSprite[elementIndex];
      int drawX = x + elementX[elementIndex];
      int drawY = y + elementY[elementIndex];
      // The clip is set to the sprite's box, so drawing the whole atlas image shifted by the
      // sprite's offset shows only that sprite; off-screen sprites and sprites with flag bit
      // 0x4000 are skipped.
      if (setClipIfVisible( drawX, drawY, spriteWidth[spriteIndex], spriteHeight[spriteIndex], graphics) && (spriteFlags[spriteIndex] & 0x4000) != 16384) {
        // Nonzero flags go to Nokia's DirectGraphics as the manipulation argument; anchor 20 is
        // TOP | LEFT.
        if (spriteFlags[spriteIndex] != 0) {
          direct.drawImage(spriteImages[spriteImageIndex[spriteIndex]], drawX - spriteOffsetX[spriteIndex], drawY - spriteOffsetY[spriteIndex], 20, spriteFlags[spriteIndex]);
        } else {
          graphics.drawImage(spriteImages[spriteImageIndex[spriteIndex]], drawX - spriteOffsetX[spriteIndex], drawY - spriteOffsetY[spriteIndex], 20);
        }
      }
    }
  }

  /**
   * Before each sprite the outer clip is set again and then intersected with the sprite's box, so
   * every sprite stays inside clip; if clip is entirely off screen, drawing stops at once.
   */
  public static void drawSpritesClipped(Graphics graphics, DirectGraphics direct, int element, int x, int y, int[] clip) {
    for (int elementIndex = elementStart[element]; elementSprite[elementIndex] >= 0; ++elementIndex) {
      int spriteIndex = elementSprite[elementIndex];
      int drawX = x + elementX[elementIndex];
      int drawY = y + elementY[elementIndex];
      if (!setClipIfVisible( clip, graphics)) {
        return;
      }
      if (clipRectIfVisible(drawX, drawY, spriteWidth[spriteIndex], spriteHeight[spriteIndex], graphics)) {
        direct.drawImage(spriteImages[spriteImageIndex[spriteIndex]], drawX - spriteOffsetX[spriteIndex], drawY - spriteOffsetY[spriteIndex], 20, spriteFlags[spriteIndex]);
      }
    }
  }

  /**
   * The stream holds the list count, the value count, then the start and length arrays of
   * list-count size and the flat values; a read error is swallowed.
   */
  public static void loadListTables() {
    DataInputStream stream = openResource(resourceTable[2]);
    try {
      short listCount = stream.readShort();
      short valueCount = stream.readShort();
      listStart = readShorts(stream, listCount);
      listLength = readShorts(stream, listCount);
      listValues = readShorts(stream, valueCount);
      stream.close();
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Copies the values into a new array, so changing the result leaves listValues as it was.
   */
  public static int[] getListValues(int list) {
    int[] values = new int[listLength[list]];
    for (int k = 0; k < listLength[list]; ++k) {
      values[k] = listValues[listStart[list] + k];
    }
    return values;
  }

  public static int getListValue(int list, int index) {
    return listValues[listStart[list] + index];
  }

  public static int getListLength(int list) {
    return listLength[list];
  }

  /**
   * The value at index of list is read as a list number: if list 3 holds {7, 9}, getNestedValue(3,
   * 1, 0) returns the first value of list 9.
   */
  public static int getNestedValue(int list, int index, int subIndex) {
    return GameScreen3.getListValue(GameScreen3.getListValue(list, index), subIndex);
  }

  public static int getNestedLength(int list, int index) {
    return listLength[GameScreen3.getListValue(list, index)];
  }

  public final void switchTo(GameScreen3 screen) {
    this.switchScreen(screen, true);
  }

  /**
   * Called in state 0, it only records the request; paintFrame then draws the overlay, moves to
   * state 2 and calls switchTo again, which reaches the swap below. A call in state 1 is ignored.
   * Each call adds 2 to repaintCountdown, and paintFrame handles no keys while that is nonzero.
   */
  public final void switchScreen(GameScreen3 screen, boolean showOverlay) {
    GameScreen2.repaintCountdown += 2;
    overlayVisible = showOverlay;
    System.gc();
    if (transitionState == 0) {
      transitionState = 1;
      pendingScreen = screen;
      return;
    }
    if (transitionState == 1) {
      return;
    }
    // The new screen is shown and this one hidden, and onShow runs before GameScreen2 is given the
    // new screen; the state then returns to idle.
    screen.hidden = false;
    this.hidden = true;
    screen.onShow();
    GameScreen2.setWorld(screen);
    transitionState = 0;
  }

        
/**
 * Receives every key code that paintFrame dispatches, before the direction and soft-key hooks.
 */
public void onKey( int keyCode) { }

/**
 * Maps device codes -1 to -4 (up, down, left, right), -5 (fire) and -6 and -7 (soft keys), as well
 * as keypad 2, 8, 4, 6 and 5 (character codes 50, 56, 52, 54, 53); other codes reach only onKey.
 */
private void dispatchKey( int keyCode)
{
    switch( keyCode)
    {
        default: 
            break;

        case -5: 
        case 53: 
            onFire();
            break;

        case -1:
        case 50:
            onUp();
            return;


        case -2:
        case 56:
            onDown();
            return;

        case -3:
        case 52:
            onLeft();
            return;

        case -4:
        case 54:
            onRight();
            return;

        case -6:
            onLeftSoftKey();
            return;

        case -7:
            onRightSoftKey();
            return;
    }
}

public void onLeft()
{
}

public void onRight()
{
}

public void onUp()
{
}

public void onDown()
{
}

public void onRightSoftKey()
{
}

public void onLeftSoftKey()
{
}

public void onFire()
{
}

/**
 * A hidden screen draws nothing, and a pending change draws only the overlay; otherwise keys are
 * handled and paint runs at most once per frameInterval.
 */
public final void paintFrame( Graphics graphics)
{
    if( hidden)
        return;
    // State 1 becomes 2 after one overlay frame; on the next frame, state 2 completes the change
    // through switchTo on this screen.
    if( transitionState >= 1)
    {
        drawOverlay(graphics);
        if( transitionState == 2)
            switchTo( pendingScreen);
        else
            transitionState++;
        return;
    }
    currentTime = System.currentTimeMillis();
    // If too little time has passed, nothing is drawn and lastFrameTime keeps its value, so the
    // next call measures from the same point.
    if( currentTime - lastFrameTime < frameInterval)
        return;
    // Input waits while repaintCountdown is nonzero, which switchScreen raises.
    if( GameScreen2.repaintCountdown == 0)
    {
        if( GameScreen2.hasPressedKeys())
        {
            int keyCode = nextKeyCode();
            onKey( keyCode);
            dispatchKey( keyCode);
        }
        // A released key is taken off its queue and dropped.
        if( GameScreen2.hasReleasedKeys())
            nextReleasedKey();
        // keys currently held
        for(int i = 0; i < GameScreen2.pressedKeys.size() && GameScreen2.repaintCountdown == 0; i++)
        {
            // Each held key is dispatched on every frame while it stays down; it is first removed
            // from pressedQueue so the queued pass below does not send it again this frame. Both
            // loops stop once a handler makes repaintCountdown nonzero.
            Object o = GameScreen2.pressedKeys.elementAt(i);
            if(GameScreen2.pressedQueue.size() > 0)
            {
                if(GameScreen2.pressedQueue.contains(o))
                {
                    GameScreen2.pressedQueue.removeElement(o);
                }
            }
            
            int keyCode = ((Integer)o).intValue();
            onKey( keyCode);
            dispatchKey( keyCode);
        }
        // queued keys left after the held ones
        for( int j = 0; j < GameScreen2.pressedQueue.size() && GameScreen2.repaintCountdown == 0; j++)
        {
            
            // This pass leaves pressedQueue as it is.
            Object o = GameScreen2.pressedQueue.elementAt( j);
            int keyCode = ((Integer)o).intValue();
            onKey( keyCode);
            dispatchKey( keyCode);
        }

    }
    // Updated only for frames that got past the throttle, just before the screen paints.
    lastFrameTime = currentTime;
    paint(graphics);
}

public void paint(Graphics graphics)
{
}

private static int nextKeyCode()
{
    return GameScreen2.popPressedKey();
}

private static int nextReleasedKey()
{
    return GameScreen2.popReleasedKey();
}


    public void onShow() {
        
    }

    /**
     * The ids are stored, and a negative id hides that side. Labels use font 0 and anchor 33
     * (HCENTER | BOTTOM), so they are centred on x 36 and x 212 with their bottom at y 315.
     */
    public static void drawSoftKeyLabels( int leftId, int rightId, Graphics g) {
        if (leftSoftLabel != leftId) {
            leftSoftLabel = leftId;
        }
        if (rightSoftLabel != rightId) {
            rightSoftLabel = rightId;
        }
        if (leftSoftLabel >= 0) {
            GameScreen3.drawLabelAligned(leftSoftLabel, 36, 315, 33, 0, g, 14614272);
        }
        if (rightSoftLabel >= 0) {
            GameScreen3.drawLabelAligned(rightSoftLabel, 240 - 28, 315, 33, 0, g, 14614272);
        }
    }

    /**
     * n of zero returns 0 instead of dividing by zero; otherwise the result is a draw's absolute
     * value modulo n.
     */
    public static int nextRandom( int n) {
        if (n == 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % n;
    }

    /**
     * n acts as a bit mask: 7 keeps the low three bits, while 6 can only give 0, 2, 4 or 6.
     */
    public static int nextRandomBits( int n) {
        if (n == 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) & n;
    }

    /**
     * Draws a 60 by 20 black box with a white outline at (90, 150), and string 52 at (120, 160),
     * the box's centre, with anchor 3 (HCENTER | VCENTER).
     */
    public static final void drawOverlay(Graphics g) {
        if (!overlayVisible) {
            return;
        }
        GameScreen3.clipToScreen(g);
        GameScreen3.drawBox(90, 150, 60, 20, 0, 0xFFFFFF, g);
        GameScreen3.drawLabel( 52, 120, 160, 3, g, 0xFFFFFF);
    }

    public static final void drawBox( int x, int y, int width, int height, int brush, int pen, Graphics g) {
        g.setColor(brush);
        g.fillRect(x, y, width - 1, height);
        g.setColor(pen);
        g.drawRect(x, y, width - 1, height);
    }

    public static final void clipToScreen(Graphics g) {
        GameScreen3.clipIfVisible( 0, 0, 240, 320, g);
    }

    public static final boolean setClipIfVisible2( int[] rect, Graphics g) {
        return GameScreen3.setClipIfVisible( rect[0], rect[1], rect[2], rect[3], g);
    }

    public static final void drawLabel(int stringIndex, int x, int y, int anchor, Graphics g, int color) {
        GameScreen3.drawText(g, 0, stringIndex, x, y, anchor, screenClip, color);
    }

    public static final void drawLabelAligned(int stringIndex, int x, int y, int anchor, int font, Graphics g, int color) {
        GameScreen3.drawText(g, font, stringIndex, x, y, anchor, screenClip, color);
    }

    /**
     * Draws lines start to start + lineCount - 1 of a splitLines result, one font height apart.
     * For a BOTTOM or VCENTER anchor the block is first raised by the height of every line in the
     * vector, or by half of it, whichever lines are drawn; each line is also aligned horizontally
     * on its own.
     */
    public static final void drawLines( int stringIndex, int x, int y, int anchor, int font,
            Graphics g, Vector  lines, int start, int lineCount, int color) {
        int drawX = x;
        int drawY = y;
        int[] line;
        if ((anchor & 32) == 32) {
            drawY -= lines.size() * getFontHeight( font);
        } else if ((anchor & 2) == 2) {
            drawY -= (lines.size() * getFontHeight( font)) >> 1;
        }
        // lineCount becomes an end index, capped at the vector's size.
        if ((lineCount += start) > lines.size()) {
            lineCount = lines.size();
        }
        for (int i = start; i < lineCount; ++i) {
            if (i >= lines.size()) {
                return;
            }
            line = (int[]) lines.elementAt(i);
            GameScreen3.drawTextWithFont( stringIndex, line[0], line[1], drawX, drawY, anchor, font, g, color);
            drawY += getFontHeight( font);
        }
    }

    public static final void drawTextWithFont( int stringIndex, int start, int length, int x, int y, int anchor, int font, Graphics g, int color) {
        GameScreen3.drawTextSegment(g, font, stringIndex, start, length, x, y, anchor, screenClip, color);
    }

    public static void drawNumber( int value, int x, int y, int anchor, int font, Graphics g, int color) {
        drawDigits(numberToDigits(value), x, y, anchor, font, g, color);
    }

    /**
     * Each code is drawn as the single code at that position in string 51, so code 10 draws
     * whatever sits at position 10 there, which is what stringToCodes uses for '-'.
     */
    public static void drawDigits( int[] digits, int x, int y, int anchor, int font, Graphics g, int color) {
        int offsetX = 0;
        int length = digits.length;
        int width = measureDigits(digits, font);
        int alignH = 0;
        int alignV = 0;
        if ((anchor & 8) == 8) {
            alignH = 8;
        } else if ((anchor & 1) == 1) {
            alignH = 1;
        }
        if ((anchor & 32) == 32) {
            alignV = 32;
        } else if ((anchor & 2) == 2) {
            alignV = 2;
        }
        // Right alignment starts one pixel left of x - width; the + 1 below shifts every glyph
        // back, so right-aligned width 20 at x 100 puts the first glyph at 80.
        int startX = alignH == 8 ? x - width - 1 : (alignH == 1 ? x - width / 2 : x);
        for (int digitIndex = 0; digitIndex < length; ++digitIndex) {
            // Anchor 4 is LEFT, so alignX adds nothing, while the vertical part of the caller's
            // anchor is kept.
            drawTextWithFont( 51, digits[digitIndex], 1, startX + offsetX + 1, y, 4 | alignV, font, g, color);
            offsetX += measureSegmentLength(font, 51, digits[digitIndex], 1);
        }
    }

    /**
     * Lays out codes from stringToCodes exactly as drawDigits lays out digits.
     */
    public static void drawString(String string, int x, int y, int anchor, int font, Graphics g, int color) {
        int[] codes = stringToCodes(string);

        int offsetX = 0;
        int length = codes.length;
        int width = measureDigits(codes, font);

        int alignH = 0;
        int alignV = 0;
        if ((anchor & 8) == 8) {
            alignH = 8;
        } else if ((anchor & 1) == 1) {
            alignH = 1;
        }
        if ((anchor & 32) == 32) {
            alignV = 32;
        } else if ((anchor & 2) == 2) {
            alignV = 2;
        }
        int startX = alignH == 8 ? x - width - 1 : (alignH == 1 ? x - width / 2 : x);
        for (int digitIndex = 0; digitIndex < length; ++digitIndex) {
            drawTextWithFont( 51, codes[digitIndex], 1, startX + offsetX + 1, y, 4 | alignV, font, g, color);
            offsetX += measureSegmentLength(font, 51, codes[digitIndex], 1);
        }
    }

    // '.' maps to 11, '-' to 10, digits to their value, anything else to 0
    public static int[] stringToCodes(String s) {
        int[] codes = new int[s.length()];

        for (int digitIndex = 0; digitIndex < s.length(); ++digitIndex) {
            char ch = s.charAt(digitIndex);
            if (ch == '.') {
                codes[digitIndex] = 11;
                continue;
            }
            if (ch == '-') {
                codes[digitIndex] = 10;
                continue;
            }
            if (ch < '0' || ch > '9') {
                codes[digitIndex] = 0;
                continue;
            }
            codes[digitIndex] = ch - 48;
        }
        return codes;
    }

    /**
     * Divides by powers of ten from 10^8 down, starting at the first divisor not above the value;
     * divisors[0] is always skipped, and a later divisor larger than the remainder is skipped too,
     * which leaves that slot's zero. 105 gives nums[7..9] = 1, 0, 5 and size 3.
     */
    public static int[] numberToDigits( int value) {
        int abs = Math.abs(value);
        int[] divisors = new int[] { -1, 100000000, 10000000, 1000000, 100000, 10000, 1000, 100, 10, 1};
        int[] nums = new int[divisors.length + 1];
        int size = 0;
        for (int digitIndex = 0; digitIndex < divisors.length; ++digitIndex) {
            if (abs < divisors[digitIndex] || digitIndex <= 0) {
                continue;
            }
            // For a negative value the minus code 10 goes in the slot before the first digit, so
            // -42 ends as {10, 4, 2}.
            if (value < 0 && size == 0) {
                nums[digitIndex - 1] = 10;// minus sign
            }
            nums[digitIndex] = abs / divisors[digitIndex];
            abs %= divisors[digitIndex];
            if (size != 0) {
                continue;
            }
            size = divisors.length - digitIndex;
        }
        // Zero gets no digit in the loop, so size becomes 1 and the copied slot nums[9] holds 0; a
        // negative value gets one more slot for its sign.
        if (value <= 0) {
            ++size;
        }

        int[] digits = new int[size];
        // Digits always end at nums[9], so the last size slots before index 10 are copied.
        System.arraycopy(nums, divisors.length - size, digits, 0, size);
        
        return digits;
    }

    public static int measureString(String string, int font) {
        return measureDigits( stringToCodes(string), font);
    }

    /**
     * Adds up the advance of each code as a one-code segment of string 51, the same widths that
     * drawDigits steps by.
     */
    public static int measureDigits( int[] codes, int font) {
        int width = 0;
        for (int j = 0; j < codes.length; ++j) {
            width += measureSegmentLength(font, 51, codes[j], 1);
        }
        return width;
    }

    public static int measureNumber( int value, int font) {
        int[] digits = numberToDigits(value);
        int width = 0;
        for (int i = 0; i < digits.length; ++i) {
            width += measureSegmentLength(font, 51, digits[i], 1);
        }
        return width;
    }

  }
