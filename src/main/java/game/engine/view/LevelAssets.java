package game.engine.view;

/**
 * The script table of the script player, indexed by script id. Ops: 0 END, 1 ENTER w l p,
 * 2 STATE n, 3 DIALOG t, 4 MOVE vx vy targetX, 5 FADE type notify delay, 6 LOAD_SLOTS,
 * 7 SAVE_SLOTS, 8 WAIT frames, 9 CAMERA.
 */
public final class LevelAssets {
	static int[][] scripts;

	public static void init() {
		scripts = new int[][] {
				// 0: new game: ENTER 0 0 0, END
				{ 1, 0, 0, 0, 0 },
				// 1: the hero reached an exit: STATE 7 (win), END
				{ 2, 7, 0 },
				// 2: END
				{ 0 },
				// 3: load screen: LOAD_SLOTS, END
				{ 6, 0 },
				// 4: save screen: SAVE_SLOTS, END
				{ 7, 0 },
				// 5: back to the main menu: DIALOG 43, END
				{ 3, 43, 0 } };
	}
}
