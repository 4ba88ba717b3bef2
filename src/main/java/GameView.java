/*
 * Full-screen canvas that runs the game loop and buffers key input for polling. startLoop clears
 * stopped and starts a thread whose run repaints about every 20 ms. paint hands a frame to the
 * renderer at most once per slot set by throttleFrame. Key callbacks normalise codes and push them
 * onto static vectors, which game code drains with the has/poll methods. All fields are static, so
 * every instance shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameView extends BaseCanvas implements Runnable {
	private static GameScreen3 renderer;
	public static GameView instance;
	public static final Vector pressedKeys = new Vector(2);

	public static final Vector keyPressQueue = new Vector(2);

	private static final Vector keyReleaseQueue = new Vector(2);

	public static GameMidlet midlet;
	public static boolean stopped = true;
	
	public static final int screenWidth = computeScreenWidth();

	private static long nextFrameTime = System.currentTimeMillis();

	public static long frameStartTime = 0L;

	public static long previousFrameTime = 0L;

	public static long frameDelta = 0L;

	public static int clearCountdown = 0;

	public static boolean dirty = true;
	public GameView(GameMidlet game) {
		midlet = game;
		instance = this;
		frameStartTime = System.currentTimeMillis();
		previousFrameTime = System.currentTimeMillis();
		setFullScreenMode(true);
	}
	public final void showNotify()
	{
	
		clearKeys();
		dirty = true;

	}
	public final void hideNotify()
	{

		clearKeys();
		dirty = true;
		SoundManager.requestStop();
	}

	public final void keyPressed(int keyCode)
	{
		// Code -100 becomes 5, then any negative code is negated, so -5 also ends up as 5.
		if (keyCode == -100)
			keyCode = 5;
		if (keyCode < 0) {
			keyCode = -keyCode;
		}
		// Presses are dropped while a transition runs or a key clear is pending.
		if ((GameScreen3.transitionState != 0) || (clearCountdown != 0)) return;
		// Reporting a release first removes the key from pressedKeys, so a press is blocked here
		// only while its earlier press is still waiting in keyPressQueue.
		keyReleased(keyCode);

		if ((pressedKeys.contains(new Integer(keyCode))) || (keyPressQueue.contains(new Integer(keyCode)))) return;
		pressedKeys.addElement(new Integer(keyCode));
		keyPressQueue.addElement(new Integer(keyCode));

		// Past 10 entries the whole queue is discarded, not trimmed.
		if (keyPressQueue.size() > 10) {
			keyPressQueue.removeAllElements();
		}
	}

	public final void keyReleased(int keyCode) {
		if (keyCode == -100)
			keyCode = 5;
		if (keyCode < 0) {
			keyCode = -keyCode;
		}
		pressedKeys.removeElement(new Integer(keyCode));

		keyReleaseQueue.addElement(new Integer(keyCode));

		if (keyReleaseQueue.size() > 10)
			keyReleaseQueue.removeAllElements();
	}

	public final void keyRepeated(int keyCode)
	{
		if ((GameScreen3.transitionState != 0) || (clearCountdown != 0)) return;
	}

	public static void setRenderer(GameScreen3 renderer)
	{
		GameView.renderer = renderer;
	}
	public final void paint(Graphics g)
	{
		// clearCountdown counts painted frames: set to 3, the key buffers are flushed on the third
		// paint.
		if (clearCountdown > 0)
		{
			clearCountdown -= 1;

			if (clearCountdown <= 0)
			{
				clearKeys();
				clearCountdown = 0;
			}
		}

		g.setClip(0, 0, screenWidth, 320);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, 1);

		try
		{
			if (stopped) return;
			// The frame runs only once nextFrameTime has been reached.
			if (System.currentTimeMillis() - nextFrameTime >= 0L)
			{
				// Pushing the deadline 60 ms ahead limits rendering to about one frame per 60 ms,
				// though run repaints every 20 ms.
				throttleFrame(60L);
				previousFrameTime = frameStartTime;
				frameStartTime = System.currentTimeMillis();
				frameDelta = frameStartTime - previousFrameTime;

				if (renderer != null)
					renderer.paintFrame(g);
				dirty = false;
			}
			g.setClip(0, 0, screenWidth, 320);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, 1);
		}
		catch (Exception e) {
		}
	}

	public static void stop()
	{
		stopped = true;
	}

	public final void run()
	{
		try
		{
			while (!stopped)
			{
				repaint();
				serviceRepaints();
				Thread.yield();
				Thread.sleep(20L);
			}
		} catch (Exception e) {
			// An exception restarts the loop on a new thread; destroyApp runs only after stopped
			// ends the loop normally.
			startLoop();
			return;
		}

		midlet.destroyApp(true);
	}

	public final void startLoop()
	{
		stopped = false;

		Thread thread = new Thread(this);

		thread.start();
	}

	public static boolean hasPressedKey()
	{
		if (keyPressQueue.size() > 0) {
			return true;
		}

		return false;
	}

	public static boolean hasReleasedKey() {
		if (keyReleaseQueue.size() > 0) {
			return true;
		}

		return false;
	}

	public static int pollPressedKey() {
		// Takes the newest entry, so presses are polled last-in first-out; lastElement throws on
		// an empty queue, so check hasPressedKey first.
		int value = ((Integer)keyPressQueue.lastElement()).intValue();
		keyPressQueue.removeElement(keyPressQueue.lastElement());
		keyPressQueue.trimToSize();

		return value;
	}

	public static int pollReleasedKey()
	{
		// Call hasReleasedKey first; an empty queue makes lastElement throw.
		int value = ((Integer)keyReleaseQueue.lastElement()).intValue();
		keyReleaseQueue.removeElement(keyReleaseQueue.lastElement());

		return value;
	}

	public static void throttleFrame(long ms)
	{
		// The deadline is only ever moved later, never earlier.
		if (nextFrameTime - System.currentTimeMillis() < ms)
			nextFrameTime = System.currentTimeMillis() + ms;
	}

	public static void clearKeys()
	{
		pressedKeys.removeAllElements();
		keyPressQueue.removeAllElements();
		keyReleaseQueue.removeAllElements();
	}

	private static int computeScreenWidth()
	{
		// The width is read from a throwaway canvas because this runs during static
		// initialisation, before any instance exists.
		return createDummyCanvas().getWidth();
	}

	// Throwaway canvas used only to query the screen width.
	private static BaseCanvas createDummyCanvas()
	{
		return new BaseCanvas()
		{
			public final void paint(Graphics g)
			{
			}
		};
	}

}
