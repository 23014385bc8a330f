package game.engine.system;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.game.GameController;
import app.game.ImageTools;
import app.game.SplashScreen;

/**
 * The game canvas: a 128x128 off-screen buffer, the game loop, the keys, sound switches, a few
 * maths helpers and the record store.
 */
public class GameScreen extends Canvas implements Runnable {
	/** GameController's "no key" value. */
	public static final int NO_KEY = 268435455;
	/** Time of one frame in milliseconds (12.5 frames per second). */
	private static final int FRAME_MS = 80;
	private static final String STORE = "gamesave";
	private static final int MAGIC = 0x47534156;

	public static final Font font;
	public static final int fontHeight;
	/** Draws into the off-screen buffer. */
	public static Graphics graphics;
	/** The key pressed since the last frame, or NO_KEY. */
	public static int lastKey = NO_KEY;
	public static int keyLogged = NO_KEY;
	/** One bit per held key, bit = GameController.bitOffset(code). */
	public static int pressedKeys;
	/** The sound setting: 0 off, 30 on. */
	public static int audioMode;
	/** False during a temporary mute (setSoundEnabled); MusicPlayer plays nothing then. */
	static boolean soundEnabled = true;
	/** Passes of the game loop so far, paused ones included. */
	static volatile int passes;

	private static final int[] SIN = new int[91];
	private static final Random random = new Random();
	private static final Object keyLock = new Object();
	private static int pendingKey = NO_KEY;
	private static int keysDown;
	private static int tapped;
	private static Hashtable records;
	private static GameScreen current;

	private Image buffer;
	private GameController controller;
	private volatile boolean paused;

	static {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
		for (int i = 0; i <= 90; i++) {
			SIN[i] = (int) Math.floor(1000 * Math.sin(Math.toRadians(i)) + 0.5);
		}
	}

	public GameScreen() {
		setFullScreenMode(true);
		this.buffer = Image.createImage(128, 128);
		graphics = this.buffer.getGraphics();
		current = this;
	}

	/**
	 * The game loop: the logo first, then the controller's state change and drawing, once a
	 * frame.
	 */
	public void run() {
		this.controller = new GameController(this);
		while (true) {
			long start = System.currentTimeMillis();
			if (!this.paused) {
				latchKeys();
				try {
					if (SplashScreen.stage >= 0) {
						SplashScreen.drawSplash();
					} else {
						this.controller.applyPendingState();
						this.controller.render(graphics);
					}
				} catch (Throwable t) {
					// One bad frame must not end the thread.
					t.printStackTrace();
				}
				repaint();
				serviceRepaints();
			}
			passes++;
			long wait = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait < 5 ? 5 : wait);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Fills the canvas black and draws the buffer in its centre.
	 */
	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(this.buffer, (getWidth() - 128) / 2, (getHeight() - 128) / 2,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Back from a pause: held keys may have lost their release events, and the music resumes.
	 */
	public void showNotify() {
		if (this.paused && this.controller != null) {
			clearKeys();
			this.controller.restoreMusic();
		}
		this.paused = false;
	}

	/**
	 * Pauses: the loop neither updates nor paints until showNotify.
	 */
	public void hideNotify() {
		if (!this.paused && this.controller != null) {
			this.controller.saveMusic();
		}
		this.paused = true;
	}

	protected void keyPressed(int code) {
		synchronized (keyLock) {
			int bit = 1 << GameController.bitOffset(code);
			pendingKey = code;
			keysDown |= bit;
			tapped |= bit;
		}
	}

	protected void keyReleased(int code) {
		synchronized (keyLock) {
			keysDown &= ~(1 << GameController.bitOffset(code));
		}
	}

	/**
	 * Takes the keys of this frame. A tap shorter than a frame still counts as held for one frame.
	 */
	private static void latchKeys() {
		synchronized (keyLock) {
			lastKey = keyLogged = pendingKey;
			pendingKey = NO_KEY;
			pressedKeys = keysDown | tapped;
			tapped = 0;
		}
	}

	/**
	 * Consumes this frame's keys; keys still held come back at the next frame.
	 */
	public static void clearKeys(int ignored) {
		lastKey = keyLogged = NO_KEY;
		pressedKeys = 0;
	}

	/**
	 * Forgets every key, held ones too.
	 */
	public static void clearKeys() {
		synchronized (keyLock) {
			pendingKey = NO_KEY;
			keysDown = 0;
			tapped = 0;
			clearKeys(0);
		}
	}

	/**
	 * Clears the screen in colour rgb.
	 */
	public static void fillScreen(int rgb) {
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(rgb);
		graphics.fillRect(0, 0, 128, 128);
	}

	/**
	 * Stops all audio (not the game loop).
	 */
	public static void stopAll() {
		GameController.releaseMusic();
	}

	/**
	 * A temporary mute around platform and SMS actions; the setting audioMode stays.
	 */
	public static void setSoundEnabled(boolean enabled) {
		if (!enabled) {
			stopAll();
		}
		soundEnabled = enabled;
	}

	public static int nextOption(int cur, int count, boolean wrap) {
		if (cur + 1 >= count) {
			return wrap ? 0 : count - 1;
		}
		return cur + 1;
	}

	public static int prevOption(int cur, int count, boolean wrap) {
		if (cur - 1 < 0) {
			return wrap ? count - 1 : 0;
		}
		return cur - 1;
	}

	public static void setScreenTitle(String title) {
		current.setTitle(title);
	}

	/**
	 * Draws the whole image with a MIDP Sprite transform; a null image draws nothing.
	 */
	public static void drawTransformed(Image img, int x, int y, int anchor, int transform) {
		if (img == null) {
			return;
		}
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	/**
	 * Draws the part (srcX, srcY, w, h) of the image at (x, y), clamped to the image.
	 */
	public static void drawClipped(Image img, int x, int y, int srcX, int srcY, int w, int h) {
		ImageTools.drawRegion(img, x, y, srcX, srcY, w, h, Graphics.TOP | Graphics.LEFT, 0);
	}

	/**
	 * A uniform number in 0..n, both ends included.
	 */
	public static int random(int n) {
		return random.nextInt(n + 1);
	}

	/**
	 * 1000 times the sine of deg degrees, rounded.
	 */
	public static int sin(int deg) {
		deg %= 360;
		if (deg < 0) {
			deg += 360;
		}
		if (deg <= 90) {
			return SIN[deg];
		}
		if (deg <= 180) {
			return SIN[180 - deg];
		}
		if (deg <= 270) {
			return -SIN[deg - 180];
		}
		return -SIN[360 - deg];
	}

	/**
	 * 1000 times the cosine of deg degrees, rounded.
	 */
	public static int cos(int deg) {
		return sin(deg % 360 + 90);
	}

	/**
	 * The direction of (dx, dy) in whole degrees 0..359, y growing downward.
	 */
	public static int angleOf(int dx, int dy) {
		long ax = Math.abs(dx);
		long ay = Math.abs(dy);
		// The angle a in 0..90 whose tangent is closest to ay / ax: sin(a) * ax == cos(a) * ay.
		int a = 0;
		long best = Long.MAX_VALUE;
		for (int i = 0; i <= 90; i++) {
			long diff = Math.abs(SIN[i] * ax - SIN[90 - i] * ay);
			if (diff < best) {
				best = diff;
				a = i;
			}
		}
		if (dx < 0) {
			a = dy < 0 ? 180 + a : 180 - a;
		} else if (dy < 0) {
			a = 360 - a;
		}
		return a % 360;
	}

	/**
	 * The value at key base + index; 0 when nothing was written there.
	 */
	public static int readRecord(int base, int index) {
		Integer value = (Integer) records().get(new Integer(base + index));
		return value == null ? 0 : value.intValue();
	}

	/**
	 * Changes memory only; saveRecords makes it persistent.
	 */
	public static void writeRecord(int value, int base, int index) {
		records().put(new Integer(base + index), new Integer(value));
	}

	/**
	 * Writes every value into record 1 of the store.
	 */
	public static void saveRecords() {
		Hashtable table = records();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(MAGIC);
			out.writeInt(table.size());
			for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
				Integer key = (Integer) keys.nextElement();
				out.writeInt(key.intValue());
				out.writeInt(((Integer) table.get(key)).intValue());
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The values in memory, read from the store on first use.
	 */
	private static Hashtable records() {
		if (records == null) {
			records = new Hashtable();
			try {
				RecordStore store = RecordStore.openRecordStore(STORE, true);
				try {
					if (store.getNumRecords() > 0) {
						DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
						if (in.readInt() == MAGIC) {
							for (int n = in.readInt(); n > 0; n--) {
								int key = in.readInt();
								records.put(new Integer(key), new Integer(in.readInt()));
							}
						}
					}
				} finally {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return records;
	}
}
