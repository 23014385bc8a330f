package game.player;

import game.engine.system.GameScreen;

import javax.microedition.lcdui.Graphics;

/**
 * One playing animation of an entity: a CodeBuilder program shown through the entity's Sprite.
 * getFrame() is the position in the program, not the frame id. Drawing shows the current
 * position and then advances. The same class serves as an effect slot that shows a single
 * ImageBank cell (showCell).
 */
public class Frame {
	/** World position of an effect slot. */
	public int x, y;
	private Sprite sheet;
	private CodeBuilder program;
	private int index;
	private int tick;
	private boolean looping;
	private boolean finished = true;
	private boolean paused;
	private int cellImage = -1;
	private int cell;

	void setSheet(Sprite s) {
		this.sheet = s;
	}

	/**
	 * Starts a program from its first position. A null or empty program is finished at once and
	 * draws nothing.
	 */
	void setProgram(CodeBuilder p) {
		this.program = p;
		this.index = 0;
		this.tick = 0;
		this.looping = p != null && p.loop;
		this.finished = p == null || p.size == 0;
	}

	public int getFrame() {
		return this.index;
	}

	/**
	 * Jumps to position i, clamped to the program, and plays on from there.
	 */
	public void setFrame(int i) {
		int size = this.program == null ? 0 : this.program.size;
		if (i > size - 1) {
			i = size - 1;
		}
		if (i < 0) {
			i = 0;
		}
		this.index = i;
		this.tick = 0;
		this.finished = size == 0;
	}

	void setLooping(boolean b) {
		this.looping = b;
	}

	public boolean isFinished() {
		return this.finished;
	}

	/**
	 * True with no program or an empty one, while paused, or once finished.
	 */
	public boolean isIdle() {
		return this.paused || this.finished;
	}

	public void setPaused(boolean b) {
		this.paused = b;
	}

	/**
	 * One tick without drawing: the position is held for 1 + hold ticks, then the next one
	 * follows; at the end a looping program starts again and any other is finished.
	 */
	public void advance() {
		if (this.paused || this.finished) {
			return;
		}
		if (this.tick < this.program.hold) {
			this.tick++;
			return;
		}
		this.tick = 0;
		if (this.index + 1 < this.program.size) {
			this.index++;
		} else if (this.looping) {
			this.index = 0;
		} else {
			this.finished = true;
		}
	}

	/**
	 * Draws the current position with its foot point at (x, y) and advances. transform is the
	 * MIDP transform (0 or 2 = mirrored); palette and percent are not used.
	 */
	void draw(int x, int y, int palette, int percent, int transform) {
		if (this.cellImage >= 0) {
			GameScreen.drawTransformed(ImageBank.get(this.cellImage).select(this.cell), x, y, Graphics.HCENTER | Graphics.VCENTER, transform);
			return;
		}
		if (this.program != null && this.program.size > 0) {
			this.sheet.drawFrame(this.program.ops[this.index], x, y, transform);
		}
		this.advance();
	}

	void draw(int x, int y) {
		this.draw(x, y, -1, 100, 0);
	}

	/**
	 * Makes this an effect slot showing cell cell of ImageBank imageId, centred on the point drawn.
	 */
	void showCell(int imageId, int cell) {
		this.cellImage = imageId;
		this.cell = cell;
	}
}
