/*
 * Full-screen canvas that runs the game loop and collects key input for the game world. startLoop
 * clears the paused flag and starts a thread whose run method repeatedly forces a synchronous
 * paint. The paint method draws a world frame only once the 60 ms deadline has passed, recording
 * frame timing before it hands drawing to the world given to setWorld. Key callbacks fill shared
 * static vectors that game code drains newest-first through hasPressedKeys/popPressedKey and
 * hasReleasedKeys/popReleasedKey. Calling pause ends the loop, and the MIDlet is then destroyed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends BaseCanvas implements Runnable
{
	/**
	 * The loop sleeps 20 ms per pass, but paint skips passes before the deadline, so a world frame
	 * is drawn about every 60 ms.
	 */
	public static final int FRAME_DELAY_MS = 60;
    private static GameScreen3 world;
    public static GameScreen2 instance;
	/**
	 * Keys currently held; releasing a key removes its entry.
	 */
	public static final Vector pressedKeys = new Vector(2);
	/**
	 * Presses not yet consumed. The check before adding keeps each key in it at most once.
	 */
	public static final Vector pressedQueue = new Vector(2);
	private static final Vector releasedKeys = new Vector(2);
    public static GameMidlet midlet;
    public static boolean paused = true;
    /**
     * Earliest time the next world frame may be drawn. It starts at class load, so the first
     * unpaused paint draws at once.
     */
    private static long frameDeadline = System.currentTimeMillis();
    public static long frameStartTime = 0L;
    public static long previousFrameTime = 0L;
    public static long frameDelta = 0L;
    /**
     * Number of paints left during which key input is ignored. When it reaches zero, stale keys
     * are cleared.
     */
    public static int repaintCountdown = 0;
    public static boolean needsRepaint = true;

    public GameScreen2(GameMidlet owner)
    {
        midlet = owner;
        instance = this;

        frameStartTime = previousFrameTime = System.currentTimeMillis();

        this.setFullScreenMode(true);
    }

    public final void showNotify()
    {
        clearKeys();
        needsRepaint = true;
    }

    public final void hideNotify()
    {
        clearKeys();
        needsRepaint = true;
        SoundManager.requestStop();
    }

    public final void keyPressed(int keyCode)
    {
        // key code -100 is handled as -5
        if(keyCode == -100) {
            keyCode = -5;
        }

        if(GameScreen3.transitionState != 0) {
			return;
		}

        if(repaintCountdown != 0) {
			return;
		}

        // Records a release for the same key first and drops it from the held set, so the
        // duplicate check below cannot block the new press.
        keyReleased(keyCode);

        if(!pressedKeys.contains(new Integer(keyCode)) && !pressedQueue.contains(new Integer(keyCode)))
        {
            pressedKeys.addElement(new Integer(keyCode));
            pressedQueue.addElement(new Integer(keyCode));

            // An eleventh unconsumed press discards the whole queue. The held set is left as it
            // is.
            if(pressedQueue.size() > 10) {
                pressedQueue.removeAllElements();
            }
        }
    }

    public final void keyReleased(int keyCode)
    {
        if(keyCode == -100) {
            keyCode = -5;
        }

        pressedKeys.removeElement(new Integer(keyCode));
        releasedKeys.addElement(new Integer(keyCode));

        if(releasedKeys.size() > 10) {
            releasedKeys.removeAllElements();
        }
    }

    public final void keyRepeated(int keyCode)
    {
        if((GameScreen3.transitionState != 0) || (repaintCountdown != 0)) {
			return;
		}
    }

    public static void setWorld(GameScreen3 newWorld)
    {
        world = newWorld;
    }

    public final void paint(Graphics graphics)
    {

        // Counts down even while paused. For example, a value of 3 clears keys on the third paint.
        if(repaintCountdown > 0)
        {
            if(--repaintCountdown <= 0) {
                clearKeys();
                repaintCountdown = 0;
            }
        }

        try
        {
            if(paused) {
                return;

            }

            long now = System.currentTimeMillis();

            // Paint calls that arrive before the deadline draw nothing new.
            if(now - frameDeadline >= 0L)
            {
                // The deadline has passed here, so it is reset to now plus 60 ms.
                extendFrameDeadline(FRAME_DELAY_MS);
                previousFrameTime = frameStartTime;

                frameStartTime = System.currentTimeMillis();
                // Gap between the starts of two drawn frames; for example, starts at 1000 and 1062
                // give 62.
                frameDelta = frameStartTime - previousFrameTime;

                if(world != null) {
                    world.paintFrame(graphics);
                }

                needsRepaint = false;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void pause()
    {
        paused = true;
    }

    public final void run()
    {
        try
        {
            // Leaving the loop by pause destroys the MIDlet; an exception restarts a new loop
            // thread, which carries on instead of this one.
            while(!paused)
            {
                repaint();
                // Makes paint run now on each pass instead of only being queued.
                serviceRepaints();
				Thread.yield();

				Thread.sleep(20L);
            }
        }
        catch(Exception e)
        {
			startLoop();
			return;
        }

        midlet.destroyApp(true);
    }

    public final void startLoop()
    {
		paused = false;
        (new Thread(this)).start();
    }

    public static boolean hasPressedKeys()
    {
        return pressedQueue.size() > 0;
    }

    public static boolean hasReleasedKeys()
    {
        return releasedKeys.size() > 0;
    }

    public static int popPressedKey()
    {
        // Callers must check hasPressedKeys first, because lastElement throws on an empty vector.
        int key = ((Integer)pressedQueue.lastElement()).intValue();
        pressedQueue.removeElement(pressedQueue.lastElement());
        pressedQueue.trimToSize();
        return key;
    }

    public static int popReleasedKey()
    {
        int key = ((Integer)releasedKeys.lastElement()).intValue();
        releasedKeys.removeElement(releasedKeys.lastElement());
        return key;
    }

    public static void extendFrameDeadline(long delay)
    {
        // Only ever moves the deadline later. A deadline 100 ms away stays as it is when the delay
        // is 60.
        if(frameDeadline - System.currentTimeMillis() < delay) {
            frameDeadline = System.currentTimeMillis() + delay;
        }

    }

    public static long getFreeMemory(){
        return  Runtime.getRuntime().freeMemory();
     }

    public static void clearKeys()
    {
        pressedKeys.removeAllElements();
        pressedQueue.removeAllElements();
        releasedKeys.removeAllElements();
    }
}
