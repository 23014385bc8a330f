package app.game;

/**
 * Shared static settings; sound, music and registered all start false.
 */
public final class GameConfig3 {
	public static boolean soundOn = false;
	public static boolean musicOn = false;
	public static String channelCode = "64";
	public static String areaCode = "036";
	public static String modelCode = "Z600";
	public static String serviceCode = "10086";
	public static boolean registered = false;
}
