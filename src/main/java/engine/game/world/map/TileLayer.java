package engine.game.world.map;

/**
 * The built map: a collision code per 24-pixel cell, and the marker (data) layer on the same grid.
 */
public final class TileLayer {
	public int width;
	public int height;
	public int tileWidth = 24;
	public int tileHeight = 24;
	/** Collision codes, row by row. */
	public int[] tiles;
	public Data data;

	/**
	 * The collision code of cell i, or -1 outside the array.
	 */
	public int getTile(int i) {
		if (i < 0 || i >= this.tiles.length) {
			return -1;
		}
		return this.tiles[i];
	}

	/**
	 * The marker layer: 5 in a filled cell is a level exit.
	 */
	public static class Data {
		public int size;
		public int cellWidth = 24;
		public int cellHeight = 24;
		public int columns;
		public int rows;
		public int stride;
		public int[] cells;
		public boolean[] filled;
	}
}
