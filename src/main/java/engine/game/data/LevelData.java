package engine.game.data;

/**
 * Per-level state values kept with each save slot; the world reads, resets and writes them.
 */
public final class LevelData {
	public static int[] states = new int[150];
}
