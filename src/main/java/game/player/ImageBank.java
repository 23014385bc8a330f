package game.player;

import app.game.ResourceTable;
import game.engine.gfx.ImageBundle;

/**
 * The image registry: one ImageBundle per id of ResourceTable.ids, made on first use from the
 * pack name and cell count of the same index.
 */
public final class ImageBank {
	private static ImageBundle[] bundles;

	public static void init() {
		if (bundles == null) {
			bundles = new ImageBundle[ResourceTable.ids.length];
		}
	}

	/**
	 * The bundle for id, created on first use. Never null: an unknown id gives an empty bundle.
	 */
	public static ImageBundle get(int id) {
		int k = indexOf(id);
		if (k < 0) {
			return new ImageBundle("", 0, 0);
		}
		if (bundles[k] == null) {
			bundles[k] = new ImageBundle(ResourceTable.picNames[k], ResourceTable.attributes[k], 0);
		}
		return bundles[k];
	}

	public static void load(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			get(ids[i]);
		}
	}

	public static void preload(int[] ids) {
		load(ids);
	}

	/**
	 * Releases the bundle and forgets it; the next get makes it again.
	 */
	public static void unload(int id) {
		int k = indexOf(id);
		if (bundles[k] != null) {
			bundles[k].release();
			bundles[k] = null;
		}
	}

	public static void clear() {
		for (int k = 0; k < bundles.length; k++) {
			unload(ResourceTable.ids[k]);
		}
	}

	private static int indexOf(int id) {
		for (int k = 0; k < ResourceTable.ids.length; k++) {
			if (ResourceTable.ids[k] == id) {
				return k;
			}
		}
		return -1;
	}
}
