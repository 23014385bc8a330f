package game.engine.sprite.anim;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.system.GameScreen;
import game.player.ImageBank;
import game.player.SpriteLoader;

/**
 * The cover animation: cells of the cover pack (image id 99) shown in turn. Its data file has one
 * line per action, "action cell cell ...".
 */
public class Animation {
	/** The image pack the cells come from. */
	private static final int PACK = 99;
	/** Frames each cell stays on screen. */
	private static final int CELL_FRAMES = 3;

	/** Action number to its cells (int[]). */
	private Hashtable actions = new Hashtable();
	private int action = -1;
	private int[] cells;
	private int index;
	private int tick;

	/**
	 * Reads /<dataName>.txt.
	 * @param dataName the data file's name without extension.
	 * @param n not used.
	 */
	public Animation(String dataName, int n) {
		int[][] lines = SpriteLoader.numbers("/" + dataName + ".txt");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].length > 0) {
				int[] line = new int[lines[i].length - 1];
				System.arraycopy(lines[i], 1, line, 0, line.length);
				this.actions.put(new Integer(lines[i][0]), line);
			}
		}
	}

	/**
	 * Starts action a from its first cell, unless it is already the current action.
	 */
	public void setAction(int a) {
		if (a != this.action) {
			this.action = a;
			this.cells = (int[]) this.actions.get(new Integer(a));
			this.index = 0;
			this.tick = 0;
		}
	}

	/**
	 * Draws the current cell with its top-left corner at (x, y), then moves on a cell every
	 * CELL_FRAMES frames.
	 * @param flip not used.
	 */
	public void render(int x, int y, int transform, boolean flip) {
		if (this.cells == null || this.cells.length == 0) {
			return;
		}
		GameScreen.drawTransformed(this.currentCell(), x, y, Graphics.TOP | Graphics.LEFT, transform);
		if (++this.tick >= CELL_FRAMES) {
			this.tick = 0;
			this.index = (this.index + 1) % this.cells.length;
		}
	}

	/**
	 * @return half the current cell's width.
	 */
	public int getAnchorX() {
		Image img = this.currentCell();
		return img == null ? 0 : img.getWidth() >> 1;
	}

	/**
	 * @return half the current cell's height.
	 */
	public int getAnchorY() {
		Image img = this.currentCell();
		return img == null ? 0 : img.getHeight() >> 1;
	}

	private Image currentCell() {
		if (this.cells == null || this.cells.length == 0) {
			return null;
		}
		return ImageBank.get(PACK).select(this.cells[this.index]);
	}
}
