/*
 * Base type for the game's canvases; it adds no members of its own.
 */
import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas {
}
