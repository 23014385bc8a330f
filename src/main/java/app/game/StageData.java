/*
 * Holds map grid sizes and a fixed table of per-stage layout records. The Scene constructor
 * divides the scene's map height and width by cellHeight and cellWidth, 24 each by default, to get
 * rows and columns. getLayout returns one stage's records with the index clamped into range.
 */
package app.game;

import engine.game.world.map.Scene;

public final class StageData {
	public int cellCol;
	public int cellRow;
	public int cellWidth = 24;
	public int cellHeight = 24;
	public int rows;
	public int columns;
	public int dataCol;
	public int dataRow;
	/**
	 * Fifteen stage entries, each a list of five-int records; entry 13 is empty, so getLayout(13)
	 * returns a zero-length array.
	 */
	private final int[][][] layout = { { { 10, 165, 0, -125, 0 },
			{ 10, 265, 0, -125, 0 }, { 10, 310, 1, 240, 0 },
			{ 10, 550, 1, -240, 0 }, { 10, 690, 0, -100, 0 } },
			{ { 10, 290, 2, -100, 0 }, { 10, 405, 2, 100, 0 },
					{ 10, 660, 0, -110, 0 } },
			{ { 10, 195, 0, -125, 0 }, { 10, 240, 1, 70, 0 },
					{ 10, 405, 1, 75, 0 }, { 10, 525, 0, 135, 0 } },
			{ { 10, 170, 0, -130, 0 }, { 10, 240, 0, -130, 0 },
					{ 10, 415, 0, -60, 0 }, { 10, 450, 2, 130, 0 },
					{ 10, 580, 2, -130, 0 }, { 10, 695, 0, -80, 0 } },
			{ { 10, 145, 2, 120, 0 }, { 10, 310, 1, 170, 0 } },
			{ { 10, 168, 1, 120, 0 }, { 10, 335, 3, 100, 0 },
					{ 10, 555, 1, -80, 0 } },
			{ { 10, 180, 0, 120, 0 }, { 10, 420, 0, -120, 0 },
					{ 10, 260, 0, 120, 0 }, { 10, 340, 0, -120, 0 },
					{ 10, 696, 1, -80, 0 } },
			{ { 10, 168, 3, 70, 0 }, { 10, 336, 4, 70, 0 },
					{ 10, 552, 4, -70, 0 } }, { { 10, 170, 0, 118, 0 } },
			{ { 10, 270, 2, -85, 0 }, { 10, 356, 2, 104, 0 },
					{ 10, 546, 3, 60, 0 } },
			{ { 10, 192, 1, -120, 0 }, { 10, 336, 1, 72, 0 } },
			{ { 10, 242, 3, -50, 0 }, { 10, 286, 1, 120, 0 },
					{ 10, 456, 3, 50, 0 } },
			{ { 10, 252, 0, -66, 0 }, { 10, 284, 2, 140, 0 },
					{ 10, 460, 2, -140, 0 }, { 10, 546, 2, 84, 0 } },
			new int[0][], { { 10, 192, 5, -50, 0 }, { 10, 288, 2, 70, 0 },
					{ 10, 528, 3, 50, 0 } } };

	public StageData() {
		int[][][] itemMarks = { { { 528, 14 }, { 336, 4 } },
				{ { 184, 5 }, { 500, 15 } },
				{ { 312, 15 }, { 614, 5 } } };
		int[][][] eventMarks = { { { 50, 15 } },
				{ { 200, 9 }, { 170, 3 }, { 500, 15 } },
				{ { 560, 15 } } };
	}

	public StageData(Scene scene) {
		int[][][] itemMarks = { { { 528, 14 }, { 336, 4 } },
				{ { 184, 5 }, { 500, 15 } },
				{ { 312, 15 }, { 614, 5 } } };
		int[][][] eventMarks = { { { 50, 15 } },
				{ { 200, 9 }, { 170, 3 }, { 500, 15 } },
				{ { 560, 15 } } };
		// Integer division drops partial cells: a map 200 wide gives 8 columns.
		this.rows = (scene.mapSize.height / this.cellHeight);
		this.columns = (scene.mapSize.width / this.cellWidth);
	}

	/**
	 * Out-of-range indexes are clamped, not rejected: -3 returns entry 0 and 20 returns entry 14.
	 * The inner array is returned by reference, so writes by the caller change the table.
	 */
	public final int[][] getLayout(int index) {
		if (index < 0) {
			index = 0;
		}
		if (index >= this.layout.length) {
			index = this.layout.length - 1;
		}
		return this.layout[index];
	}
}
