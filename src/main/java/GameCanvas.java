/*
 * A full-screen canvas that drives the game by repainting itself. Each paint, once at least 60 ms
 * have passed since the last frame, times the frame, draws through the GameScreen3 given to
 * setGame and then requests the next repaint. Key events collect in static vectors that the game
 * drains with the has and pop methods. The stopped flag, set by pause, ends this loop.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	private static GameScreen3 currentGame;
	public static GameCanvas instance;
	public final static Vector pressedKeys = new Vector( 2);
	public final static Vector pressedQueue = new Vector( 2);
	private final static Vector releasedKeys = new Vector( 2);
	public static GameMidlet midlet;

	public static boolean stopped = true;
	/**
	 * The screen size is read once at class load from a throwaway canvas, so it is known before
	 * any instance exists.
	 */
	public final static int screenWidth = getScreenWidth();
	private final static int getScreenWidth() {
		return createProbeCanvas().getWidth();
	}
	public final static int screenHeight = getScreenHeight();
	private final static int getScreenHeight() {
		return createProbeCanvas().getHeight();
	}
	// Throwaway canvas used only to read the screen size
	private final static FullCanvas createProbeCanvas() {
		return new FullCanvas() {
			public final void paint(Graphics g) {
			}
		};
	}
	private static long nextFrameTime = System.currentTimeMillis();
	public static long lastFrameTime = 0, prevFrameTime = 0, frameDelta = 0;
	public static int pendingRepaints = 0;
	public static boolean repaintNeeded = true;



	public GameCanvas(GameMidlet midlet) {
		this.midlet = midlet; 
		GameCanvas.instance = this;
		lastFrameTime = System.currentTimeMillis();
		prevFrameTime = System.currentTimeMillis();
		
	}

	public final void showNotify() {
		clearKeys();
		repaintNeeded = true;
	}

	public final void hideNotify() {
		clearKeys();
		repaintNeeded = true; 
		SoundManager.requestStop();
	}

	public final void keyPressed(int code) {
		if (code == -100)
			code = -5;

		if (GameScreen3.transitionState != 0 || pendingRepaints != 0)
			return;
		// keyReleased runs first, which removes the code from pressedKeys and also records it as
		// released, so only pressedQueue can block a repeat of the same code.
		keyReleased(code);

		if (!(pressedKeys.contains(new Integer(code)))
				&& !(pressedQueue.contains(new Integer(code)))) {
			pressedKeys.addElement(new Integer(code));
			pressedQueue.addElement(new Integer(code));
			// The queue is emptied entirely, not trimmed, once it passes 10 entries.
			if (pressedQueue.size() > 10)
				pressedQueue.removeAllElements();
		}
	}

	public final void keyReleased(int code) {
		if (code == -100)
			code = -5;
		pressedKeys.removeElement(new Integer(code));
		releasedKeys.addElement(new Integer(code));
		if (releasedKeys.size() > 10)
			releasedKeys.removeAllElements();
	}

	public final void keyRepeated(int code) {
		if (GameScreen3.transitionState != 0 || pendingRepaints != 0)
			return;
	}

	public static void setGame(GameScreen3 game) {
		currentGame = game;
	}

	public final void paint(Graphics g) {
		// Presses are ignored while this count is nonzero, and when it reaches zero all key
		// buffers are cleared, so nothing gathered during the countdown survives.
		if (pendingRepaints > 0) {
			pendingRepaints--;
			if (pendingRepaints <= 0) {
				clearKeys();
				pendingRepaints = 0;
			}
		}
		try {
			// No painting while stopped
			if (stopped)
				return;
			// For example, with nextFrameTime at 1000 a paint at 1010 draws and moves
			// nextFrameTime to 1070, while a paint at 1050 draws nothing but still requests the
			// next repaint.
			if (System.currentTimeMillis() - nextFrameTime >= 0) {
				// Wait at least 60 ms until the next frame.
				extendFrameTime(60L);
				prevFrameTime = lastFrameTime;
				lastFrameTime = System.currentTimeMillis();
				frameDelta = lastFrameTime - prevFrameTime;
				if (currentGame != null)
					currentGame.paintFrame(g);
				repaintNeeded = false;
			}
		} catch (Exception ex) {
		}
		// Each paint requests the next, which keeps the loop running; once stopped is set, paint
		// calls destroyApp(true) instead.
		if (!stopped) {
			repaint( );
				} else {
			midlet.destroyApp(true);
		}
	}

	public static void pause() {
		stopped = true;
	}

	public final void run() {
		repaint();
	}

	public final void resume() {
		stopped = false;

		repaint();
	}

	public static boolean hasPressedKeys() {
		if (pressedQueue.size() > 0)
			return true;
		return false;
	}

	public static boolean hasReleasedKeys() {
		if (releasedKeys.size() > 0)
			return true;
		return false;
	}

	public static int popPressedKey() {
		// Keys are taken newest first, and lastElement throws on an empty vector, so callers check
		// hasPressedKeys first. Codes are unique in pressedQueue, so removeElement deletes exactly
		// this entry.
		int code = ((Integer) pressedQueue.lastElement()).intValue();
		pressedQueue.removeElement(pressedQueue.lastElement());
		pressedQueue.trimToSize();

		return code;
	}
	public static int popReleasedKey() {
		int code = ((Integer) releasedKeys.lastElement()).intValue();

		// releasedKeys can hold the same code twice, and removeElement deletes the first equal
		// entry, which still lowers the count by one.
		releasedKeys.removeElement(releasedKeys.lastElement());
		return code;
	}

	public static void extendFrameTime(long frameExtendInMS) {
		// The deadline only moves later; if it is already at least frameExtendInMS ahead, it is
		// left alone.
		if (nextFrameTime - System.currentTimeMillis() < frameExtendInMS) {
			nextFrameTime = System.currentTimeMillis() + frameExtendInMS;
		}
	}

	public static void clearKeys() {
		pressedKeys.removeAllElements(); 
		pressedQueue.removeAllElements();
		releasedKeys.removeAllElements();
	}
}
