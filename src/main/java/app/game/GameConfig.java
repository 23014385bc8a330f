package app.game;

public final class GameConfig {
	public static String[] labels = { "role", "enemy", "map_9", "npc",
			"boss_1", "boss_2", "boss_3", "boss_4", "boss_5", "half" };
	/**
	 * Parallel to labels: values[i] belongs to labels[i], so both arrays must keep ten entries.
	 */
	public static int[] values = { 315, 586, 0, 0, 0, 0, 0, 0, 0, 0, };
}
