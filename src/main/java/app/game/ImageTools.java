package app.game;

import javax.microedition.lcdui.Image;

import game.engine.system.GameScreen;

/**
 * Image helpers: a region draw that first clamps the region to the image.
 */
public final class ImageTools {
	/**
	 * Draws the part of img at (srcX, srcY, w, h) that lies inside the image on GameScreen.graphics;
	 * an empty part draws nothing (Graphics.drawRegion would throw on a region outside the image).
	 */
	public static void drawRegion(Image img, int x, int y, int srcX, int srcY, int w, int h,
			int anchor, int transform) {
		if (srcX < 0) {
			w += srcX;
			srcX = 0;
		}
		if (srcY < 0) {
			h += srcY;
			srcY = 0;
		}
		if (srcX + w > img.getWidth()) {
			w = img.getWidth() - srcX;
		}
		if (srcY + h > img.getHeight()) {
			h = img.getHeight() - srcY;
		}
		if (w <= 0 || h <= 0) {
			return;
		}
		GameScreen.graphics.drawRegion(img, srcX, srcY, w, h, transform, x, y, anchor);
	}
}
