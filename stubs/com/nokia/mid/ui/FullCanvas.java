/*
 * Stand-in for Nokia's UI API class of the same name (a device API no registry serves):
 * a Canvas that runs in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
