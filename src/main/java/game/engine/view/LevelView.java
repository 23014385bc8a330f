package game.engine.view;

import app.game.GameController;
import game.engine.gfx.ImageBundle;

/**
 * The script player: runs the commands of one LevelAssets script through the controller. A
 * command that hands control elsewhere makes it wait until show() resumes it. It draws nothing.
 */
public final class LevelView {
	private GameController controller;
	private int id;
	private int[] script;
	private int pc;
	private boolean waiting;
	private int delay;

	public LevelView(GameController c, ImageBundle art) {
		this.controller = c;
	}

	/**
	 * No script runs.
	 */
	public void begin(int n) {
		this.id = -1;
		this.script = null;
		this.waiting = true;
	}

	/**
	 * Selects script id from the start; an unknown id is a plain END.
	 */
	public void select(int id) {
		this.id = id;
		if (id >= 0 && id < LevelAssets.scripts.length) {
			this.script = LevelAssets.scripts[id];
		} else {
			this.script = new int[] { 0 };
		}
		this.pc = 0;
		this.waiting = false;
		this.delay = 0;
	}

	public void show() {
		this.waiting = false;
	}

	public void stop() {
		this.waiting = true;
	}

	public int current() {
		return this.id;
	}

	/**
	 * Runs commands until one makes the player wait (its handler calls stop()) or the script ends.
	 */
	public void update() {
		if (this.waiting) {
			return;
		}
		if (this.delay > 0) {
			this.delay--;
			return;
		}
		while (!this.waiting && this.delay == 0) {
			switch (next()) {
			case 0: // END
				this.controller.stopLevel();
				break;
			case 1: // ENTER world level part
				this.controller.startLevel(next(), next(), next());
				break;
			case 2: // STATE n
				this.controller.selectStage(next());
				break;
			case 3: // DIALOG type
				this.controller.openDialog(next());
				break;
			case 4: // MOVE vx vy targetX
				this.controller.moveHero(next(), next(), next());
				break;
			case 5: // FADE type notify delay
				this.controller.startFade(next(), next() != 0, next());
				break;
			case 6: // LOAD_SLOTS
				this.controller.showLoadSlots();
				break;
			case 7: // SAVE_SLOTS
				this.controller.showSaveSlots();
				break;
			case 8: // WAIT frames
				this.delay = next();
				break;
			case 9: // CAMERA
				this.controller.setViewState(9);
				stop();
				break;
			}
		}
	}

	/**
	 * The next word of the script.
	 */
	private int next() {
		return this.script[this.pc++];
	}
}
