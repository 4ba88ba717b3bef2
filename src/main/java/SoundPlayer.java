/*
 * Plays short MIDI sound effects through the device media API. play stores the requested id in a
 * shared static and starts a thread whose run calls the synchronized playPending, which checks the
 * volume setting and a 1200 ms throttle, stops the previous player, loads the mapped player if
 * needed, then prefetches and starts it. Players are cached per file, and currentSound records
 * which one to stop next. A SoundPlayer must be constructed before play is called, so that
 * instance is set.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {

    private static final String[] soundFiles = new String[]{"/intro.mid", "/remont.mid", "/sdacha.mid", "/upgrade.mid", "/quest.mid", "/vzriv.mid", "/resurs.mid", "/zapravka.mid"};
    // Maps a sound id to the index of the file (and player) that is actually used for it
    private static final int[] soundFileIndex = new int[]{0, 6, 6, 6, 6, 5, 6, 6};
    /**
     * Filled lazily, one slot per file; only the slots listed in soundFileIndex (0, 5, 6) are ever
     * used.
     */
    private static Player[] players = new Player[soundFiles.length];
    public static SoundPlayer instance;
    private static long lastPlayTime = 0L;
    /**
     * Starts at 0, so a stop before any play checks the intro slot, which is null until loaded.
     */
    private static int currentSound;
    public static int pendingSound = -1;

    public SoundPlayer() {
        instance = this;
    }

    private static void loadPlayer(int i) {
        if (players[i] != null) {
            return;
        }
        InputStream inputStream = new Object().getClass().getResourceAsStream(soundFiles[soundFileIndex[i]]);

        try {
            // Every listed file ends in "mid", so the MIDI type is the one chosen.
            if (soundFiles[i].endsWith("amr")) {
                players[soundFileIndex[i]] = Manager.createPlayer(inputStream, "audio/amr");
            } else if (soundFiles[i].endsWith("mid")) {
                players[soundFileIndex[i]] = Manager.createPlayer(inputStream, "audio/midi");
            }

            players[i].realize();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        System.gc();
        System.out.println("sound loaded: " + soundFiles[soundFileIndex[i]] + " " + players[soundFileIndex[i]]);
    }

    /**
     * Each call starts a new thread, and the threads play one at a time; only the latest
     * pendingSound is read, so a later call overwrites an earlier one that has not run yet.
     */
    public static final void play(int sound) {
        pendingSound = sound;
        (new Thread(instance)).start();
    }

    private static synchronized void playPending() {
        int sound;
        if ((sound = pendingSound) < 0) {
            return;
        }

        if (GameScreen.prefSfxVolume == 0) {
            return;
        }

        // Ignore requests that come too soon after the previous one
        if (System.currentTimeMillis() - lastPlayTime < 1200L) {
            return;
        }

        lastPlayTime = System.currentTimeMillis();
        stopCurrent();

        if (players[soundFileIndex[sound]] == null) {
            loadPlayer(soundFileIndex[sound]);
        }

        try {
            // A failed prefetch is only logged, and start is still attempted.
            players[soundFileIndex[sound]].prefetch();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            players[soundFileIndex[sound]].start();
            // Recorded only after a successful start.
            currentSound = soundFileIndex[sound];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void stopCurrent() {
        try {
            if (players[currentSound] != null) {
                players[currentSound].stop();
                players[currentSound].deallocate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void vibrate() {
        // Vibration follows the music volume setting, not the effects setting.
        if (GameScreen.prefMusicVolume == 0) {
            return;
        }

        try {
            GameMidlet.display.vibrate(300);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void run() {
        // Threads from repeated play calls queue on the synchronized playPending.
        playPending();
    }
}
