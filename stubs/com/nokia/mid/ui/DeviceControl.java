/*
 * Stand-in for Nokia's UI API class of the same name (a device API no registry serves):
 * vibration hands on to the emulated device, as MIDP's Display.vibrate does. The emulator's
 * device is reached through the loader of the MIDP classes, since the MIDlet class loader
 * keeps its own copies of the emulator's other classes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Display;

public class DeviceControl {

	public static void startVibra(int frequency, long duration) throws Exception {
		Object device = Class.forName("org.microemu.device.DeviceFactory", true, Display.class.getClassLoader())
				.getMethod("getDevice", new Class[0]).invoke(null, new Object[0]);
		device.getClass().getMethod("vibrate", new Class[] { int.class }).invoke(device, new Object[] { new Integer((int) duration) });
	}
}
