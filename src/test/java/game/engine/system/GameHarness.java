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
			waitFor("the canvas", new Condition() {
				public boolean holds() {
					return STA.instance != null && Display.getDisplay(STA.instance).getCurrent() instanceof GameScreen;
				}
			}, 200);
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

	/** A press and a release a frame later. */
	public static void tap(int key) {
		press(key);
		frames(2);
		release(key);
		frames(2);
	}

	public static void press(int key) {
		start().keyPressed(key);
	}

	public static void release(int key) {
		start().keyReleased(key);
	}

	/** Waits about n frames of the game loop. */
	public static void frames(int n) {
		try {
			Thread.sleep(n * 80L);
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

	/** Waits until the condition holds, for at most the given number of frames. */
	public static void waitFor(String what, Condition c, int maxFrames) {
		long end = System.currentTimeMillis() + maxFrames * 80L;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			frames(1);
		}
	}
}
