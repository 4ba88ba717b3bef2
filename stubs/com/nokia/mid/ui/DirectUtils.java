/*
 * Stand-in for Nokia's UI API class of the same name (a device API no registry serves):
 * hands out a DirectGraphics that draws through the MIDP Graphics it wraps, turning a
 * manipulation into the matching MIDP transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				if (manipulation == 0) {
					g.drawImage(img, x, y, anchor);
					return;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
			}
		};
	}

	private static int transform(int manipulation) {
		switch (manipulation) {
		case DirectGraphics.FLIP_HORIZONTAL: return Sprite.TRANS_MIRROR;
		case DirectGraphics.FLIP_VERTICAL: return Sprite.TRANS_MIRROR_ROT180;
		case DirectGraphics.ROTATE_90: return Sprite.TRANS_ROT270;
		case DirectGraphics.ROTATE_180: return Sprite.TRANS_ROT180;
		case DirectGraphics.ROTATE_270: return Sprite.TRANS_ROT90;
		case DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL: return Sprite.TRANS_ROT180;
		}
		return Sprite.TRANS_NONE;
	}
}
