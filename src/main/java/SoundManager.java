/*
 * Plays the MIDI clips listed in soundPaths and vibrates, all on a background thread fed by
 * commandQueue. Callers enqueue: queueSound adds a clip index, requestStop adds -200 and
 * requestVibrate adds 100; only stopSound (settings, sound off) acts at once. run takes the oldest
 * entry, drops an identical entry right behind it,
 * performs it and then waits 600 ms. Players are created lazily and kept in players, and
 * currentSoundId marks the one to stop before the next clip starts.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager implements Runnable {
	private static final String[] soundPaths = new String[] { "/intro.mid", "/remont.mid", "/sdacha.mid",
			"/upgrade.mid", "/quest.mid", "/vzriv.mid", "/resurs.mid", "/zapravka.mid", "/death.mid",
			"/menu.mid" , "/teleport.mid" ,"/vibor.mid", "/win.mid" ,"/boss_fire.mid","/boss_death.mid"};

	/**
	 * Maps a clip index to its slot in players; with this identity table the index and the slot
	 * are the same number.
	 */
	private static final int[] soundIds = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

	private static Player[] players = new Player[soundPaths.length];

	public static SoundManager instance;

	private static int currentSoundId;

	public static Vector commandQueue = new Vector(2);

	private static void loadSound(int soundId) {
		if (players[soundId] != null)
			return;
		InputStream is = (new Object()).getClass().getResourceAsStream(
				soundPaths[soundId]);
		try {
			if (soundPaths[soundId].endsWith("amr")) {
				players[soundIds[soundId]] = Manager.createPlayer(is,
						"audio/amr");
			} else if (soundPaths[soundId].endsWith("mid")) {
				players[soundIds[soundId]] = Manager.createPlayer(is,
						"audio/midi");

			}
			// A failure here is only printed, leaving the slot null or unprefetched.
			players[soundId].realize();
			players[soundId].prefetch();
		} catch (Exception e) {
            e.printStackTrace();
		}
		System.gc();
        System.out.println("sound loaded: " + soundPaths[soundIds[soundId]] + " "
                + players[soundIds[soundId]]);
	}

	public SoundManager() {
		instance = this;		
	}

	public static final void queueSound(int id) {

		// At most two entries may be pending, so with two already queued the new clip is dropped;
		// requestStop and requestVibrate append without this limit.
		if (commandQueue.size() > 1)
			return;
		commandQueue.addElement(new Integer(id));
	}

	private static void playSound(int soundId) {
		if (soundId < 0)
			return;

		// A prefSfxVolume of 0 silences playback before anything is stopped or loaded.
		if (GameScreen.prefSfxVolume ==0)
			return;        

		// Only one clip plays at a time, so the previous one is stopped and deallocated first.
		stopSound();
		if (players[soundIds[soundId]] == null)
			loadSound(soundIds[soundId]);
		try {
			// prefetch is repeated because stopSound deallocates players, and a reused player must
			// reacquire its resources before start.
			players[soundIds[soundId]].prefetch();
			players[soundIds[soundId]].start();
			currentSoundId = soundIds[soundId];
		} catch (Exception e) {
            e.printStackTrace();
		}
	}

	public static void stopSound() {
		if (currentSoundId < 0)
			return;
		try {
			if (players[currentSoundId] != null) {
				players[currentSoundId].stop();
				players[currentSoundId].deallocate();

			}
		} catch (Exception e) {
            e.printStackTrace();
		}


	}	

	public final static void requestStop() {

		commandQueue.addElement(new Integer(-200));
	}

	public static void requestVibrate()
	{
		if (GameScreen.prefMusicVolume ==0)
			return;
		commandQueue.addElement(new Integer(100));
	}

	private static void vibrate() {
		try {
			DeviceControl.startVibra(30, 300L);
		} catch (Exception e) {
            e.printStackTrace();
		}
	}

	public final void run(){
		// The thread ends once GameScreen2.paused is set.
		while (!GameScreen2.paused)
			
			try {
				if (commandQueue.size() > 0) {
					int id = ((Integer) commandQueue.elementAt(0)).intValue();
					commandQueue.removeElementAt(0);

					// Drop an immediately repeated command
					if ((commandQueue.size() > 0)
							&& (id == ((Integer) commandQueue.elementAt(0))
									.intValue()))
						commandQueue.removeElementAt(0);

					if (id == 100) {
						vibrate();
					} else if (id == -200) {
						stopSound();
					} else {
						playSound(id);
					}
					// After each command the thread waits 600 ms, which spreads out a burst of
					// requests; with an empty queue it polls every 200 ms.
					Thread.sleep(600);
				}
				Thread.sleep(200);
			} catch (Exception e) {
                e.printStackTrace();
			}
	}
}
