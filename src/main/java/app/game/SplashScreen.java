/*
 * Runs the startup sequence, keyed on GameController state ids. drawSplash steps the static stage
 * through a logo and a white flash, then queues state 5. In state 5, paint draws an intro
 * animation from packed offsets and then a progress bar; updateProgress starts LoadTask threads
 * and queues state 4 once progress reaches 120. State 4 waits for a sound choice and queues state
 * 1. The static idle, loadIndex and progress are shared by updateProgress and the synchronized
 * load methods, and release frees what the state named by previousId loaded.
 */
package app.game;

import game.player.ImageBank;
import game.engine.system.GameScreen;
import engine.core.display.LoadTask;
import game.engine.gfx.ImageBundle;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
	private static GameController owner;
	private static ImageBundle animation = null;
	private int frame = 0;
	private int phase = 0;
	public static int stage = 0;
	// packed positions: x in the low 16 bits, y in the high 16 bits
	private int[] offsets;
	private static int loadIndex = 0;
	/**
	 * False from startLoadThread until stopLoadThread; while it is false, an odd progress value
	 * holds the bar still.
	 */
	private static boolean idle = true;
	private static LoadTask loadThread;
	private static int progress = 0;
	private static Image logoImage;
	private static Image flashImage;

	public SplashScreen(GameController controller) {
		int altOffsets[] = { 5898289, 2293861, 1835040, 4259920 };
		int shadowOffsets[] = { 5374004, 2424927, 2293796, 4259913 };
		int colorSteps[] = { 360449, 360451, 372755, 340019, 340023, 340031, 602367, 1048575 };
		// Five packed positions: entries 0 to 2 place the fixed pieces, and entry 3 or 4 places
		// the pose that alternates in paint.
		this.offsets = new int[] { 3801145, 3932220, 5111869, 2752585, 2490440};
		owner = controller;
	}

	/**
	 * Only state 5 prepares anything. It opens the "load" bundle and skips the intro animation by
	 * setting phase 1. Frame -2 makes paint show two black frames before the bar, and progress -1
	 * makes the first step land on 4.
	 */
	public final void initLoad() {
		switch (GameController.currentId) {
		case 5:
			this.frame = 0;
			this.phase = 1;
			try {
				animation = new ImageBundle("load", 6, 5);
				animation.close();
			} catch (Exception ignored) {
			}
			this.frame = -2;
			progress = -1;
			break;
		default:
			break;
		}
	}

	public final void paint() {
		switch (GameController.currentId) {
		case 5:
			Graphics graphics = GameScreen.graphics;
			SplashScreen self = this;
			// Negative frames count up to zero, drawing one black frame per call.
			if (self.frame < 0) {
				GameScreen.fillScreen(0);
				self.frame++;
			} else {
				if (self.phase == 0) {
					GameScreen.fillScreen(0);
					// Frames 0 to 21 stay black. At frame 22 the first piece is drawn and then
					// covered by white, and from 23 to 36 all pieces show.
					if (self.frame >= 22) {
						// Example: offsets[0] is 3801145, with low half 57 and high half 58, so
						// after the +2 and -14 shifts the piece is centred at (59, 44).
						self.animation.select(0);
						// The anchor is HCENTER|VCENTER, so offsets give the image centre.
						graphics.drawImage(
								self.animation.image,
								2 + (self.offsets[0] & 0xffff),
								-14 + (self.offsets[0] >> 16 & 0xffff), Graphics.HCENTER | Graphics.VCENTER);
						if (self.frame <= 22) {
							GameScreen.fillScreen(16777215);
						}
						if (self.frame > 22) {
							// frame / 3 changes parity every three frames, so frames 24 to 26
							// select piece 3 and frames 27 to 29 select piece 4.
							int pose = self.frame / 3 % 2 == 0 ? 5 : 6;
							self.animation.select(pose - 2);
							graphics.drawImage(
									self.animation.image,
									2 + (self.offsets[(pose - 2)] & 0xffff),
									-14 + (self.offsets[(pose - 2)] >> 16 & 0xffff),
									Graphics.HCENTER | Graphics.VCENTER);
							self.animation.select(1);
							graphics.drawImage(
									self.animation.image,
									2 + (self.offsets[1] & 0xffff),
									-14 + (self.offsets[1] >> 16 & 0xffff),
									Graphics.HCENTER | Graphics.VCENTER);
							self.animation.select(2);
							graphics.drawImage(
									self.animation.image,
									2 + (self.offsets[2] & 0xffff),
									-14 + (self.offsets[2] >> 16 & 0xffff),
									Graphics.HCENTER | Graphics.VCENTER);
						}
					}
					self.frame += 1;
					// After frame 36 the intro ends, and the progress bar phase starts with frame
					// reset to 0.
					if (self.frame > 36) {
						self.frame = 0;
						self.phase = 1;
					}
				} else {
					GameScreen.graphics.setColor(598825);
					GameScreen.graphics.fillRect(14, 98, 100, 4);
					GameScreen.graphics.setColor(281460);
					GameScreen.graphics.drawRect(13, 97, 102, 6);
					GameScreen.graphics.setColor(3066306);
					// Clamps progress to 1..100 pixels on the 100-pixel track, since
					// filled*100/100 equals filled; a progress of 45 fills 45 pixels, and anything
					// past 100 fills the whole track.
					int filled = progress <= 0 ? 1 : progress;
					filled = filled > 100 ? 100 : filled;
					GameScreen.graphics.fillRect(14, 98, filled * 100 / 100, 5);
					GameScreen.graphics.setColor(1278093);
					GameScreen.graphics.fillRect(14, 101, filled * 100 / 100, 2);
					// Advances loading once for each frame painted in this phase.
					updateProgress();
				}
			}
			break;
		case 4:
			switch (GameScreen.lastKey) {
			case -7:
				GameScreen.audioMode = 0;
				GameController.queueState(1);
				break;

			case -6:
			case -5:
			// These keys turn sound on (30), -7 turns it off, and both go on
			// to state 1.
			case Canvas.KEY_NUM5:
				GameScreen.audioMode = 30;
				GameController.queueState(1);
				break;
			}
			owner.menu.drawSoundPrompt(GameScreen.graphics);
			break;
		// Draws the menu background, the loading text and the intro in that order, each over the
		// last.
		case 1:
			owner.menu
					.drawBackground(GameScreen.graphics);
			MenuScreen.drawLoading(GameScreen.graphics);
			owner.menu.drawIntro(GameScreen.graphics);
			break;
		}
	}

	/**
	 * Frees resources according to the state being left. Leaving 1 unloads ImageBank slot 99 and
	 * resets the menu progress; leaving 5 drops the animation bundle.
	 */
	public final void release() {
		switch (GameController.previousId) {
		case 1:
			ImageBank.unload(99);
			owner.menu.resetProgress();
			break;
		case 5:
			this.animation.release();
			this.animation = null;
			System.gc();
		}
	}

	/**
	 * Clears the 128 by 128 screen to black and draws text 40 in white near its middle, then
	 * passes text 100 to drawText.
	 */
	public static void drawLoading() {
		GameScreen.graphics.setColor(0);
		GameScreen.graphics.fillRect(0, 0, 128, 128);
		GameScreen.graphics.setColor(16777215);
		// Anchored TOP|HCENTER, centred on the 128-pixel width.
		GameScreen.graphics.drawString(Texts.get(40), 64, 58, Graphics.TOP | Graphics.HCENTER);
		GameController.drawText(Texts.get(100), 1048575);
	}

	/**
	 * Records the index and clears idle before the thread starts, so the odd-progress check in
	 * updateProgress sees a busy load at once.
	 */
	private static synchronized void startLoadThread(int index) {
		loadIndex = index;
		idle = false;
		loadThread = new LoadTask();
		new Thread(loadThread).start();
	}

	/**
	 * Marks the loader idle and clears the index, which lets updateProgress move past an odd
	 * progress value.
	 */
	public static synchronized void stopLoadThread() {
		idle = true;
		loadIndex = -1;
		loadThread = null;
	}

	/**
	 * Enters the state numbered by loadIndex on the owner. Does nothing once stage is below -1,
	 * which updateProgress sets after progress reaches 120; exceptions are caught and not
	 * rethrown.
	 */
	public static final synchronized void runLoad() {
		if (stage < -1) {
			return;
		}
		try {
			owner.enterState(loadIndex);
			return;
		} catch (Exception ex) {
			new StringBuffer().append("loading err in loadByThread!!!")
					.append(ex.getMessage()).toString();
		}
	}

	/**
	 * Acts only on even animTick. From -1, progress goes 4, 9, 14 and so on. Each even value
	 * starts a load with that value as its index, and each odd value waits while idle is false.
	 * Once progress is at least 120, state 4 is queued and stage is set to -100.
	 */
	private static void updateProgress() {
		if (GameController.animTick % 2 == 0)
			try {
				if (progress % 2 == 0)
					startLoadThread(progress);
				else if (!idle)
					return;
			} catch (Exception ex) {
				ex.getMessage();
			}
		if (progress >= 120) {
			GameController.queueState(4);
			stage = -100;
		}
		if (GameController.animTick % 2 == 0)
			progress += 5;
	}

	public static void drawSplash() {
		try {
			// Both images are read in order from one "logo" bundle on the first call: the first
			// becomes the logo and the second the flash.
			if (logoImage == null) {
				ImageBundle bundle = new ImageBundle("logo", 0, 0);
				logoImage = bundle.loadImage();
				flashImage = bundle.loadImage();
				bundle.close();
			}
			GameScreen.graphics.setClip(0, 0, 128, 128);
			GameScreen.fillScreen(16748800);
			GameScreen.graphics.drawImage(logoImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
			// Logo for 26 frames (tick 25 down to -1), flash for 6, one more flash, then flash
			// until frame reaches 10; images are then dropped and state 5 begins.
			switch (stage) {
			case 0:
				stage = 10;
				GameController.animTick = 25;
				break;
			case 10:
				if (--GameController.animTick < 0) {
					GameController.animTick = 5;
					stage = 1;
				}
				break;
			case 1:
				GameScreen.fillScreen(16777215);
				GameScreen.graphics.drawImage(flashImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
				if (--GameController.animTick < 0)
					stage = 20;
				break;
			case 20:
				GameScreen.fillScreen(16777215);
				GameScreen.graphics.drawImage(flashImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
				stage = 2;
				break;
			case 2:
				GameScreen.fillScreen(16777215);
				GameScreen.graphics.drawImage(flashImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
				// State 5 is queued only when GameController.frame equals exactly 10 after the
				// increment; the images are then released so they can be collected.
				GameController.frame += 1;
				if (GameController.frame == 10) {
					logoImage = null;
					flashImage = null;
					System.gc();
					GameController.queueState(5);
					stage = -1;
				}
			}
		} catch (Exception ex) {
			new StringBuffer().append("Loading Err @ ").append(stage).toString();
		}
	}
}
