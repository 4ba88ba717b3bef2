import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** The text rules under the message panels and help pages, and the reads of the data pack. */
public class TextRulesTest {

	static Field field(String name) throws Exception {
		Field f = GameScreen3.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Font 0 with 240 glyphs, glyph g g % 7 + 2 wide, a space 3 wide; string 0 holds codes. */
	static void font(byte[] codes) throws Exception {
		byte[] advance = new byte[240];
		for (int g = 0; g < 240; g++)
			advance[g] = (byte) (g % 7 + 2);
		((byte[][]) field("frameAdvance").get(null))[0] = advance;
		((byte[]) field("spaceWidth").get(null))[0] = 3;
		field("textOffsets").set(null, new short[] { 0, (short) codes.length });
		field("glyphCodes").set(null, codes);
	}

	@Test(timeout = 5000)
	public void aForcedBreakWithNoWordGapAfterItEndsTheLine() throws Exception {
		font(new byte[] { 1, 2, -2, 3, 4 });
		Vector lines = GameScreen3.splitLines(0, 200, 0);
		assertEquals(2, lines.size());
		assertArrayEquals(new int[] { 0, 3 }, (int[]) lines.elementAt(0));
		assertArrayEquals(new int[] { 3, 2 }, (int[]) lines.elementAt(1));
	}

	@Test
	public void glyphCodesFrom128MeasureAsTheyAreDrawn() throws Exception {
		byte[] codes = { (byte) 130, (byte) 200, -1 };
		font(codes);
		// each glyph advances its width - 1, the word gap the space width
		assertEquals((130 % 7 + 1) + (200 % 7 + 1) + 3, GameScreen3.measureBytes(0, codes, 0, 3));
	}

	@Test
	public void aPackReadFillsTheArrayFromAStreamThatDeliversLess() throws Exception {
		// as an inflating jar stream does, one byte a read
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(new byte[] { 5, 6, 7, 8 }) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		});
		assertArrayEquals(new byte[] { 5, 6, 7 }, GameScreen3.readBytes(stream, 3));
		assertEquals(8, stream.readByte());
	}
}
