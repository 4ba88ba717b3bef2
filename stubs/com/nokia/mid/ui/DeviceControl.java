/*
 * Stand-in for Nokia's UI API class of the same name (a device API no registry serves):
 * vibration hands on to the running MIDlet's Display.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

public class DeviceControl {

	public static void startVibra(int frequency, long duration) {
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).vibrate((int) duration);
	}
}
