/*
 * Four parallel tables of 24 entries each, read by the same index: ids[i] names a resource,
 * picNames[i] its image name, and attributes[i] and defaultAttributes[i] its values.
 */
package app.game;

public final class ResourceTable {
	public static int[] ids = { 1, 2, 3, 4, 11, 12, 13, 21, 22, 23, 31, 41, 42,
			43, 44, 45, 46, 51, 91, 92, 93, 94, 98, 99 };
	public static String[] picNames = { "role_pic_1", "role_pic_2",
			"role_pic_3", "role_pic_4", "npc_pic_1", "npc_pic_2", "npc_pic_3",
			"enemy_pic_1", "enemy_pic_2", "enemy_pic_3", "map_pic_9",
			"boss_pic_1", "boss_pic_2", "boss_pic_3", "boss_pic_4",
			"boss_pic_5", "boss_pic_6", "half_pic_1", "gui_pic_1", "gui_pic_2",
			"gui_pic_3", "gui_pic_4", "gmenu", "cover" };
	public static int[] attributes = { 97, 0, 0, 0, 0, 0, 0, 70, 97, 84, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 48, 0, 55, 169, 24 };
	/**
	 * Holds the same values as attributes, as a separate array.
	 */
	public static int[] defaultAttributes = { 97, 0, 0, 0, 0, 0, 0, 70, 97, 84,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 48, 0, 55, 169, 24 };
}
