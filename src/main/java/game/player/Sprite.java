package game.player;

import game.engine.system.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite set's frame table. Each frame is a list of parts, four ints each: the ImageBank id,
 * the cell, and the cell's top-left (dx, dy) relative to the foot point for facing 2.
 */
public final class Sprite {
	private int[][] frames;

	Sprite(int[][] frames) {
		this.frames = frames;
	}

	/**
	 * Draws every part of frame id at the foot point (x, y); transform 2 mirrors the parts around
	 * x. An id outside the table, an empty frame or a missing cell draws nothing.
	 */
	public void drawFrame(int id, int x, int y, int transform) {
		if (id < 0 || id >= this.frames.length || this.frames[id] == null) {
			return;
		}
		int[] parts = this.frames[id];
		for (int i = 0; i + 3 < parts.length; i += 4) {
			Image img = ImageBank.get(parts[i]).select(parts[i + 1]);
			if (img == null) {
				continue;
			}
			int w = img.getWidth();
			int h = img.getHeight();
			GameScreen.graphics.drawRegion(img, 0, 0, w, h, transform, transform == 2 ? x - parts[i + 2] - w : x + parts[i + 2], y + parts[i + 3], Graphics.TOP | Graphics.LEFT);
		}
	}
}
