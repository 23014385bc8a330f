package game.player;

import app.game.GameConfig;

import java.io.IOException;
import java.io.InputStream;

/**
 * The sprite-data registry: one Sprite per label of GameConfig.labels, read lazily from the
 * frame-table file /<label>.txt (one line per frame, groups of "imageId cell dx dy").
 */
public final class SpriteLoader {
	private static Sprite[] table;

	public static void init() {
		if (table == null) {
			table = new Sprite[GameConfig.labels.length];
		}
	}

	/**
	 * The frame table of label, read on first use. Its frame count is the label's entry in
	 * GameConfig.values; a count of 0 gives an empty table without reading a file.
	 */
	public static Sprite get(String label) {
		int k = 0;
		while (!GameConfig.labels[k].equals(label)) {
			k++;
		}
		if (table[k] == null) {
			table[k] = read(label, GameConfig.values[k]);
		}
		return table[k];
	}

	public static void load(String[] labels) {
		for (int i = 0; i < labels.length; i++) {
			get(labels[i]);
		}
	}

	public static void clear() {
		for (int i = 0; i < table.length; i++) {
			table[i] = null;
		}
	}

	/**
	 * Reads count frames; a missing or short file leaves the remaining frames empty.
	 */
	private static Sprite read(String label, int count) {
		int[][] frames = new int[count][];
		if (count == 0) {
			return new Sprite(frames);
		}
		InputStream in = SpriteLoader.class.getResourceAsStream("/" + label + ".txt");
		if (in == null) {
			return new Sprite(frames);
		}
		try {
			int[] line = new int[8];
			int n = 0;
			int frame = 0;
			int value = 0;
			boolean negative = false;
			boolean digits = false;
			int c;
			do {
				c = in.read();
				if (c >= '0' && c <= '9') {
					value = value * 10 + (c - '0');
					digits = true;
				} else if (c == '-') {
					negative = true;
				} else {
					if (digits) {
						if (n == line.length) {
							int[] grown = new int[n * 2];
							System.arraycopy(line, 0, grown, 0, n);
							line = grown;
						}
						line[n++] = negative ? -value : value;
					}
					value = 0;
					negative = false;
					digits = false;
					if (c == '\n' || c == -1) {
						if (frame < count) {
							frames[frame] = new int[n];
							System.arraycopy(line, 0, frames[frame], 0, n);
						}
						frame++;
						n = 0;
					}
				}
			} while (c != -1);
			in.close();
		} catch (IOException e) {
		}
		return new Sprite(frames);
	}
}
