package game.player;

import java.util.Vector;

import app.game.GameConfig;
import app.game.Texts;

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
		if (count > 0) {
			int[][] lines = numbers("/" + label + ".txt");
			System.arraycopy(lines, 0, frames, 0, Math.min(count, lines.length));
		}
		return new Sprite(frames);
	}

	/**
	 * The whole numbers of each line of a text resource; none for a missing file.
	 */
	public static int[][] numbers(String resource) {
		Vector lines = new Vector();
		try {
			String data = Texts.read(resource) + "\n";
			Vector line = new Vector();
			int start = -1;
			for (int i = 0; i < data.length(); i++) {
				char c = data.charAt(i);
				if (c >= '0' && c <= '9' || c == '-' && start < 0) {
					if (start < 0) {
						start = i;
					}
					continue;
				}
				if (start >= 0) {
					line.addElement(Integer.valueOf(data.substring(start, i)));
					start = -1;
				}
				if (c == '\n') {
					int[] values = new int[line.size()];
					for (int k = 0; k < values.length; k++) {
						values[k] = ((Integer) line.elementAt(k)).intValue();
					}
					lines.addElement(values);
					line.removeAllElements();
				}
			}
		} catch (Exception e) {
		}
		int[][] result = new int[lines.size()][];
		lines.copyInto(result);
		return result;
	}
}
