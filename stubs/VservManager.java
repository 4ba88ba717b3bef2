/*
 * Stand-in for the Vserv ad SDK (an ad service, not rebuilt): shows no ad and makes no
 * network call. showAtStart hands straight over to the game, showAtEnd ends the MIDlet.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {

	public static boolean startMainApp = false;

	private final MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		startMainApp = true;
		((GameMidlet) midlet).constructorMainApp();
		((GameMidlet) midlet).startMainApp();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
