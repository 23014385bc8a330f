package game.engine.gfx;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One image pack: the strip /<name>.png of equal cells side by side. Cells are cut on first use,
 * so a released bundle still works; it reads its strip again.
 */
public class ImageBundle {
	/** The last selected cell. */
	public Image image;
	private String name;
	private int count;
	private Image strip;
	private Image[] cells;
	private int next;

	/**
	 * Reads nothing yet. A count of 0 (the logo) means two cells.
	 */
	public ImageBundle(String name, int count, int preload) {
		this.name = name;
		this.count = count == 0 ? 2 : count;
	}

	/**
	 * Cell i, cut from the strip the first time. No strip, or i out of range, gives null.
	 */
	public Image select(int i) {
		this.image = null;
		if (i < 0 || i >= this.count) {
			return null;
		}
		if (this.cells == null) {
			this.cells = new Image[this.count];
		}
		if (this.cells[i] == null) {
			load();
			if (this.strip == null) {
				return null;
			}
			int w = this.strip.getWidth() / this.count;
			this.cells[i] = Image.createImage(this.strip, i * w, 0, w, this.strip.getHeight(), 0);
		}
		this.image = this.cells[i];
		return this.image;
	}

	/**
	 * Reads the strip now; a missing file is ignored.
	 */
	public void load() {
		if (this.strip != null) {
			return;
		}
		try {
			this.strip = Image.createImage("/" + this.name + ".png");
		} catch (IOException e) {
		}
	}

	/**
	 * The cells in turn: 0, 1, ...
	 */
	public Image loadImage() {
		return select(this.next++);
	}

	/**
	 * Ends sequential reading; nothing is left to do, and what is loaded stays.
	 */
	public void close() {
	}

	/**
	 * Drops the strip and the cut cells; the next select reads the strip again.
	 */
	public void release() {
		this.strip = null;
		this.cells = null;
	}
}
