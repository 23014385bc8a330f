/*
 * Static data tables and shared mutable globals that other classes read and write directly: the
 * labels and values arrays, fifteen tileLayout rows of three tile numbers, six map picture names
 * with two six-entry count arrays, and plain counters, flags and code strings. Only tileLayout,
 * mapPicNames and the two count arrays are final. Every other field can be reassigned from
 * anywhere, with no synchronization.
 */
package app.game;

import java.util.Vector;

import game.player.Pickup;

/**
 * 游戏数据表与共享的全局状态。
 */
public final class GameConfig {
	public static String[] labels = { "role", "enemy", "map_9", "npc",
			"boss_1", "boss_2", "boss_3", "boss_4", "boss_5", "half" };
	/**
	 * Ten entries, as many as labels has.
	 */
	public static int[] values = { 315, 586, 0, 0, 0, 0, 0, 0, 0, 0, };
	// —— 每行三个 tile 号
	public static final int[][] tileLayout = {
		{ 0, 15, 59 }, { 1, 16, 60}, { 2, 17, 61}, { 3, 18, 62}, { 4, 19, 63},
		{ 5, 20, 64}, { 6, 21, 65}, { 7, 22, 66}, { 8, 23, 67},
		{ 9, 24, 68}, {10, 25, 69}, {11, 26, 70}, {12, 27, 71},
		{13, 28, 72}, {14, 29, 73}
	};
	public static int mapIndex    = 0;

	/**
	 * Equals the fifteen rows of tileLayout.
	 */
	public static int mapLimit    = 15;

	// —— 地图图片的资源名
	public static final String[] mapPicNames = {
		"map_pic_1", "map_pic_2", "map_pic_3",
		"map_pic_4", "map_pic_5", "map_pic_6"
	};

	public static final int[] mapCountsA = { 58,  0, 0, 0, 0, 0 };
	public static final int[] mapCountsB = { 58,  0, 0, 0, 0, 0 };
	public static int frameCounter  = 0;
	public static int timeoutMs   = 5000;
	public static int pageCount     = 2;
	public static Vector pendingQueue = new Vector();
	public static Pickup[] sprites;
	public static boolean ready = false;
	public static int     count;
	/**
	 * The hero's horizontal limit; Scene.build() sets it to the layer width.
	 */
	public static int boundaryX;
	public static boolean soundOn = false;
	public static boolean musicOn = false;
	public static String channelCode = "64";
	public static String areaCode = "036";
	public static String modelCode = "Z600";
	public static String serviceCode = "10086";
	public static boolean registered = false;
}
