/*
 * Full-screen canvas that runs the game loop and buffers key input. startLoop starts a thread that
 * asks for a repaint about every 20 ms. paint draws at most one frame per 100 ms, records frame
 * timing and hands the Graphics to the current scene. Key callbacks fill static vectors that game
 * code drains with the has/poll methods. All fields are static, so the last constructed canvas and
 * the last scene set are what the rest of the program sees.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Display extends Canvas implements Runnable {
    private static GameScreen3 scene;
    public static Display instance;
    public static final Vector pressedKeys = new Vector(2);
    public static final Vector keyQueue = new Vector(2);
    private static final Vector releasedKeys = new Vector(2);
    public static GameMidlet midlet;
    /**
     * Starts true, so paint draws nothing until startLoop clears it.
     */
    public static boolean stopped = true;
    private static long nextFrameTime = System.currentTimeMillis();
    public static long frameStart = 0L;
    public static long prevFrameStart = 0L;
    public static long frameDelta = 0L;
    /**
     * While positive, presses and repeats are ignored; each paint lowers it by one and clears
     * every queue when it reaches zero, so input buffered during the lock is dropped.
     */
    public static int inputLockCount = 0;
    public static boolean dirty = true;

    public Display(GameMidlet midlet) {
        Display.midlet = midlet;
        instance = this;
        frameStart = System.currentTimeMillis();
        prevFrameStart = System.currentTimeMillis();
        setFullScreenMode(true);
    }

    public final void showNotify() {
        clearInputQueues();
        dirty = true;
    }

    public final void hideNotify() {
        clearInputQueues();
        dirty = true;
        SoundPlayer.stopCurrent();
    }

    public final void keyPressed(int keyCode) {
        // key code -100 is handled as -20
        if (keyCode == -100) {
            keyCode = -20;
        }
        if (GameScreen3.transitionState != 0 || inputLockCount != 0) return;
        // Besides dropping any stale entry from pressedKeys, this also queues a release of the
        // same code in releasedKeys on every accepted press.
        keyReleased(keyCode);
        if (pressedKeys.contains(new Integer(keyCode)) || keyQueue.contains(new Integer(keyCode))) return;
        pressedKeys.addElement(new Integer(keyCode));
        keyQueue.addElement(new Integer(keyCode));
        // An overflowing queue is emptied entirely rather than trimmed to its newest keys.
        if (keyQueue.size() > 10) keyQueue.removeAllElements();
    }

    public final void keyReleased(int keyCode) {
        if (keyCode == -100) {
            keyCode = -20;
        }
        pressedKeys.removeElement(new Integer(keyCode));
        releasedKeys.addElement(new Integer(keyCode));
        if (releasedKeys.size() > 10) releasedKeys.removeAllElements();
    }

    public final void keyRepeated(final int keyCode) {
        if (GameScreen3.transitionState != 0 || inputLockCount != 0) return;
    }

    public static void setScene(final GameScreen3 scene) {
        Display.scene = scene;
    }

    public final void paint(final Graphics g) {
        if (inputLockCount > 0) {
            --inputLockCount;
            if (inputLockCount <= 0) {
                clearInputQueues();
                inputLockCount = 0;
            }
        }
        try {
            if (stopped) return;
            // Calling delayFrame(100) as soon as a frame is due sets the next one at least 100 ms
            // ahead, so with the thread's 20 ms cycle only about every fifth repaint draws.
            if ((System.currentTimeMillis() - nextFrameTime) >= 0L) {
                // Any exception from scene painting is swallowed by the catch below, and dirty
                // then keeps its old value.
                delayFrame(100L);
                prevFrameStart = frameStart;
                frameStart = System.currentTimeMillis();
                frameDelta = frameStart - prevFrameStart;
                if (scene != null) scene.paintFrame(g);
                dirty = false;
            }
        } catch (final Exception e) {
        }
    }

    public static void stopLoop() {
        stopped = true;
    }

    public final void run() {
        try {
            while (!stopped) {
                synchronized (this) {
                    // low on memory: collect garbage and skip this frame
                    if (Display.getFreeMemory() < 1200L) {
                        System.gc();
                        Thread.yield();
                        Thread.sleep(20);
                        continue;
                    }
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                    Thread.sleep(20);
                }
            }
        } catch (Exception e) {
            // After an exception the loop restarts on a new thread and this one returns without
            // destroying the midlet; only a normal exit after stopLoop reaches destroyApp.
            startLoop();
            return;
        }
        midlet.destroyApp(true);
    }

    public final void startLoop() {
        stopped = false;
        Thread thread = new Thread(this);
        thread.start();
    }

    public static boolean hasPressedKeys() {
        if (keyQueue.size() > 0) return true;
        return false;
    }

    public static boolean hasReleasedKeys() {
        if (releasedKeys.size() > 0) return true;
        return false;
    }

    public static int pollPressedKey() {
        // Returns the newest key, not the oldest. On an empty queue lastElement throws, so callers
        // check hasPressedKeys first.
        final int result = ((Integer) keyQueue.lastElement()).intValue();
        Display.keyQueue.removeElement(keyQueue.lastElement());
        keyQueue.trimToSize();
        return result;
    }

    public static int pollReleasedKey() {
        final int result = ((Integer) releasedKeys.lastElement()).intValue();
        // removeElement drops the first equal entry; releasedKeys can hold duplicates, so the
        // removed one may sit earlier than the last.
        Display.releasedKeys.removeElement(releasedKeys.lastElement());
        return result;
    }

    public static void delayFrame(final long delay) {
        // This only ever pushes the next frame later. With 30 ms left and delay 100, nextFrameTime
        // becomes now plus 100. With 150 ms left, it stays unchanged.
        if (Display.nextFrameTime - System.currentTimeMillis() < delay) Display.nextFrameTime = System.currentTimeMillis() + delay;
    }

    public static long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public static void clearInputQueues() {
        pressedKeys.removeAllElements();
        keyQueue.removeAllElements();
        releasedKeys.removeAllElements();
    }
}
