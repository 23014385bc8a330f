package game.engine.system;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import app.game.GameController;
import app.game.GameWorld;
import app.game.STA;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless mode, as the phone would, and
 * drives it through the canvas's key handling while its own game loop runs.
 */
public final class GameHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/** The URLs the MIDlet asked the platform to open. */
	public static final Vector requests = new Vector();
	private static GameScreen screen;

	private GameHarness() {
	}

	/** Starts the game (once) and waits for its loop to run. */
	public static synchronized GameScreen start() {
		if (screen == null) {
			Message.addListener(new MessageListener() {
				public void showMessage(int level, String title, String text, Throwable t) {
					int at = text == null ? -1 : text.indexOf("http");
					if (at >= 0) {
						requests.addElement(text.substring(at).trim());
					}
				}
			});
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "app.game.STA",
					"--propertiesjad", "src/main/jad/game.jad" });
			// Before the canvas exists the loop has no passes; instanceof does not initialise GameScreen,
			// whose font must come from the emulator's device.
			for (long end = System.currentTimeMillis() + 60000; !(STA.instance != null
					&& Display.getDisplay(STA.instance).getCurrent() instanceof GameScreen); sleep(80)) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for the canvas");
				}
			}
			screen = (GameScreen) Display.getDisplay(STA.instance).getCurrent();
		}
		return screen;
	}

	/** The controller the canvas made. */
	public static GameController controller() {
		try {
			Field f = GameScreen.class.getDeclaredField("controller");
			f.setAccessible(true);
			return (GameController) f.get(start());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static GameWorld world() {
		return controller().world;
	}

	/** Starts the game and answers the start-up screens up to the main menu. */
	public static void toMainMenu(final boolean sound) {
		start();
		if (GameController.currentId == 2) {
			return;
		}
		waitFor("the sound prompt", state(4), 600);
		tap(sound ? SOFT_LEFT : SOFT_RIGHT);
		waitFor("press any key", state(0), 200);
		tap(KEY5());
		waitFor("the main menu", state(2), 100);
	}

	private static int KEY5() {
		return 53;
	}

	/** A press, held until the game loop has finished the pass that took it, then a release and a further pass. */
	public static void tap(final int key) {
		press(key);
		waitFor("the key taken", new Condition() {
			public boolean holds() {
				return ((Integer) field(GameScreen.class, "pendingKey")).intValue() != key;
			}
		}, 50);
		frames(1);
		release(key);
		frames(1);
	}

	public static void press(int key) {
		start().keyPressed(key);
	}

	public static void release(int key) {
		start().keyReleased(key);
	}

	/** Waits until the game loop has finished n more passes, the first maybe the one under way, or the MIDlet has ended. */
	public static void frames(int n) {
		final int end = GameScreen.passes + n;
		waitFor(n + " passes", () -> GameScreen.passes >= end || ended().holds(), n);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public interface Condition {
		boolean holds();
	}

	public static Condition state(final int id) {
		return new Condition() {
			public boolean holds() {
				return GameController.currentId == id;
			}
		};
	}

	/**
	 * Waits until the condition holds, checked after each pass of the game loop, for at most the given
	 * number of passes; a minute with no pass means the loop has stopped.
	 */
	public static void waitFor(String what, Condition c, int maxPasses) {
		int end = GameScreen.passes + maxPasses, seen = -1;
		long stall = 0;
		while (!c.holds()) {
			if (GameScreen.passes != seen) {
				seen = GameScreen.passes;
				stall = System.currentTimeMillis() + 60000;
			}
			if (seen > end || System.currentTimeMillis() > stall) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// The next pass, or 80 ms where the loop has stopped.
			for (long next = System.currentTimeMillis() + 80; GameScreen.passes == seen && System.currentTimeMillis() < next;) {
				sleep(1);
			}
		}
	}

	/** The world is in state s and no script runs. */
	public static Condition worldState(final int s) {
		return new Condition() {
			public boolean holds() {
				return !controller().inGame && ((Integer) field(world(), "state")).intValue() == s;
			}
		};
	}

	/** A private field of owner (a Class for a static field), where nothing else reaches it. */
	public static Object field(Object owner, String name) {
		try {
			return declared(owner, name).get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void setField(Object owner, String name, Object value) {
		try {
			declared(owner, name).set(owner instanceof Class ? null : owner, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field declared(Object owner, String name) throws Exception {
		Class c = owner instanceof Class ? (Class) owner : owner.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if ((c = c.getSuperclass()) == null) {
					throw e;
				}
			}
		}
	}

	/** The MIDlet has ended (notifyDestroyed): it has no context left. */
	public static Condition ended() {
		return new Condition() {
			public boolean holds() {
				return org.microemu.MIDletBridge.getMIDletContext(STA.instance) == null;
			}
		};
	}

	/**
	 * The screen shows s drawn at (x, y) with this anchor in colour c, outlined in o unless o == c,
	 * on a plain background: the pixels it covers equal s drawn alone on the commonest other colour of
	 * its rows.
	 */
	public static Condition showing(final String s, final int x, final int y, final int anchor, final int c, final int o) {
		return new Condition() {
			public boolean holds() {
				int[] screen = rgb((javax.microedition.lcdui.Image) field(start(), "buffer"));
				int[] mark = rgb(drawn(s, x, y, anchor, c, o, 1));
				int top = 128, bottom = -1;
				for (int i = 0; i < mark.length; i++) {
					if (mark[i] != 1) {
						top = Math.min(top, i / 128);
						bottom = i / 128;
					}
				}
				java.util.HashMap<Integer, Integer> n = new java.util.HashMap<Integer, Integer>();
				int bg = 0;
				for (int i = top * 128; i < (bottom + 1) * 128; i++) {
					if (mark[i] == 1 && n.merge(screen[i], 1, Integer::sum) > n.getOrDefault(bg, 0)) {
						bg = screen[i];
					}
				}
				int[] ref = rgb(drawn(s, x, y, anchor, c, o, bg));
				for (int i = 0; i < mark.length; i++) {
					if (mark[i] != 1 && ref[i] != screen[i]) {
						return false;
					}
				}
				return bottom >= 0;
			}
		};
	}

	private static javax.microedition.lcdui.Image drawn(String s, int x, int y, int anchor, int c, int o, int bg) {
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(128, 128);
		javax.microedition.lcdui.Graphics g = img.getGraphics();
		g.setColor(bg);
		g.fillRect(0, 0, 128, 128);
		g.setFont(GameScreen.font);
		g.setColor(o);
		for (int d = 0; d < 4 && o != c; d++) {
			g.drawString(s, x + (d < 2 ? d * 2 - 1 : 0), y + (d < 2 ? 0 : d * 2 - 5), anchor);
		}
		g.setColor(c);
		g.drawString(s, x, y, anchor);
		return img;
	}

	private static int[] rgb(javax.microedition.lcdui.Image img) {
		int[] a = new int[128 * 128];
		img.getRGB(a, 0, 128, 0, 0, 128, 128);
		for (int i = 0; i < a.length; i++) {
			a[i] &= 0xFFFFFF;
		}
		return a;
	}
}
