/*
 * Runs the game's screen state machine, along with shared audio and input helpers.
 * render(Graphics) switches on currentId to draw and read keys for the current screen, then paints
 * the splash and, while inGame, the level view plus the overlay chosen by viewState. Screen
 * changes take two steps: queueState only records pendingId, and applyPendingState later moves it
 * into currentId, frees what the old screen held and starts the new screen's music or images.
 * enterState builds world, menu, image bundles and the level view in numbered loading steps. A
 * single static MusicPlayer is shared, and currentMusic keeps a looping track from being
 * restarted.
 */
package app.game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.ads.AdGateway;
import game.engine.ads.AdManager;
import game.player.ImageBank;
import game.player.SpriteLoader;
import game.engine.gfx.ImageBundle;
import game.engine.gfx.Palette;
import game.engine.system.GameScreen;
import game.engine.system.MusicPlayer;
import game.engine.view.LevelAssets;
import game.engine.view.LevelView;

public final class GameController {
	// 常量
	public static final int LOADING = 0;
	public static final int MAIN_MENU = 2;
	public static final int STAGE = 6;
	public static final int GAME_CENTER = 125;
	public static final int MORE_GAMES = 126;
	public static int previousId = -1;
	public static int currentId;
	/**
	 * -1 means no change is queued. queueState sets it and applyPendingState consumes it, so if
	 * two states are queued before it runs, only the last one is entered.
	 */
	private static int pendingId = -1;
	public static ImageBundle currentBundle;
	private LevelView levelView;
	public static int animTick;
	public static int frame;
	private static String savedMusic = "";
	private static MusicPlayer music = null;
	private static String currentMusic = "";
	/**
	 * When false, the next applyPendingState swaps the ids, sets this back to true and returns
	 * without doing any leave or enter work. queueState also sets it to true.
	 */
	private static boolean ready = true;
	/**
	 * Overlay drawn over a running level: 3 is the dialog, 5 the load slots, 6 the save slots, 8
	 * the fade and 9 camera centering. 0 draws no overlay.
	 */
	public int viewState;
	public boolean inGame;
	private boolean exiting;
	private SplashScreen splash;
	public GameWorld world;
	/**
	 * Ranges from 1 to 3 on the more-games screen and wraps at both ends. It picks the title,
	 * texts[gameChoice - 1] and the app property name Tj<n>Url.
	 */
	private int gameChoice = 1;
	private static ImageBundle moreGameBundle;
	/**
	 * bounceOffset swings between 0 and 5 by bounceStep: from 0 it climbs 1, 2 ... 5, the step
	 * flips to -1, and it falls back to 0, where the step flips again.
	 */
	private int bounceOffset = 0;
	private int bounceStep = 1;
	/**
	 * Left x of the scrolling banner. It starts at 94 and moves 2 pixels left each frame.
	 */
	private int scrollX = 94;
	public static AdManager ads;
	/**
	 * Set when the more-games screen is reached from main menu entry 6. In that case soft key -7
	 * ends the MIDlet instead of returning to the menu, the right half of image 7 is drawn, and
	 * openUrl gets keepRunning false.
	 */
	private boolean exitMode = false;
	private int animFrame;
	// 更多游戏的介绍文字
	private String[][] texts = {
			{ "哆啦A梦古巴比", "伦探险，神奇道", "具对抗终极邪恶" }, { "缠住你？拴住你", "不如画个圈圈诅", "咒你！" },
			{ "与哆啦A梦和大", "雄一起勇闯白垩", "纪恐龙大世界！" } };

	MenuScreen menu;

	public static Palette[] palettes;

	/**
	 * The long-text table (about, help, window title); read on the first getEntry.
	 */
	public static Texts textBank = new Texts("/textbank.txt");

	static {
		// The Font.getFont results are discarded. Reading GameScreen.font makes Java initialize
		// GameScreen before the palettes below are built.
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		GameScreen.font.stringWidth("正");
		// Fifteen palettes. In each one the two int arrays have equal lengths of two, seven, five,
		// four or three entries.
		palettes = new Palette[] {
				new Palette(new int[] { 10812, 4892 }, new int[] { 4194424, 1900854 }),
				new Palette(new int[] { 10812, 4892 }, new int[] { 7209472, 2098176 }),
				new Palette(new int[] { 10812, 4892 }, new int[] { 5719296, 2233344 }),
				new Palette(new int[] { 10812, 4892 }, new int[] { 10812, 4892 }),
				new Palette(new int[] { 7724031, 12517339 }, new int[] { 15507608, 15845007 }),
				new Palette(new int[] { 7724031, 12517339 }, new int[] { 6866388, 13298837 }),
				new Palette(new int[] { 7724031, 12517339 }, new int[] { 16166500, 16376429 }),
				new Palette(new int[] { 7724031, 12517339 }, new int[] { 6335263, 12442983 }),
				new Palette(new int[] { 7724031, 12517339 }, new int[] { 13988049, 15517358 }),
				new Palette(new int[] { 16777199, 6883079, 16711680, 16755237, 16645963, 16777215, 16740901 },
						new int[] { 16777207, 12094090, 16746375, 16766872, 16711594, 16777215, 16760216 }),
				new Palette(new int[] { 404017, 16777215 }, new int[] { 9083806, 16777215 }),
				new Palette(new int[] { 16746027, 16754987, 16736309, 16765739, 16775467 },
						new int[] { 16762523, 16766875, 16757920, 16771739, 16776091 }),
				new Palette(new int[] { 9109862, 16763136, 16612174, 16532015 },
						new int[] { 275204, 8454143, 2673112, 1084310 }),
				new Palette(new int[] { 2206871, 16580536, 10017178, 16383827, 6276005, 13364349, 16121202 },
						new int[] { 10987431, 16777215, 15263976, 14408667, 13158600, 15000804, 15198183 }),
				new Palette(new int[] { 5039577, 1611181, 12058350 }, new int[] { 16756480, 16756480, 16756480 }) };
	}

	/**
	 * Only sets the splash and the starting flags; world, menu and levelView stay null until
	 * enterState runs. With currentId at -1 no screen case matches, so render paints the splash
	 * and then returns because world is null.
	 */
	public GameController(GameScreen screen) {
		String keysName[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
				"*", "#", "s1", "s2", "s3", "左", "右", "上", "下" };
		String[] menus = { "读取记录", "新的开始", "声音设置", "游戏指南", "关于", "退出游戏" };
		Vector v = new Vector();

		viewState = 0;
		inGame = false;

		String str;
		str = "哆啦A梦2009年度电影同名手游火热上市，获得游戏完整版，只须激活费用"
				+ 12
				+ "元，一次激活终身使用（需要使用CMWAP联网，如果您以前成功激活了本游戏，则本次激活不会收费）！";

		currentId = -1;
		splash = new SplashScreen(this);
	}

	// 每个界面初始化情况
	public final void enterState(int state) throws IOException {
		switch (state / 10) {
		// menu and world are created only here, and every state ends in menu.loadStage. A state
		// below 10 must therefore be entered first.
		case 0:
			world = new GameWorld(this);
			menu = new MenuScreen(this);
			ImageBank.init();
			SpriteLoader.init();
			break;
		case 1:
			currentBundle = new ImageBundle("raw", 154, 154);
			currentBundle.load();
			break;
		case 3:
			LevelAssets.init();
			levelView = new LevelView(this, currentBundle);
			levelView.begin(0);
			break;
		case 11:
			GameScreen.clearKeys();
			world.loadSaveFlags();
			world.loadProgress();
			break;
		}
		menu.loadStage(state);
	}

	/**
	 * Stops the player but keeps it, and clears currentMusic so a later playMusic with the same
	 * name starts the track again. Unlike the other helpers, it runs even when audioMode is 0.
	 */
	public static void stopMusic() {
		if (music == null) {
			return;
		}

		music.stop();
		currentMusic = "";
	}

	/**
	 * Does nothing when audioMode is 0, when the name is null or empty, or when that name is
	 * already looping, so it can be called on every screen entry. currentMusic is set only after
	 * prepare succeeds, so a track that failed to prepare is tried again on the next call. Any
	 * exception is swallowed.
	 */
	public static void playMusic(String mName) {
		if (GameScreen.audioMode == 0) {
			return;
		}
		if (mName == null || mName.equals("")) {
			return;
		}
		if (currentMusic.equals(mName)) {
			return;
		}
		releaseMusic();
		try {
			music = new MusicPlayer(mName);

			// 如果可以播放,播放背景音乐
			if (music.prepare()) {
				music.playLoop();
				currentMusic = mName;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * currentMusic stays empty after releaseMusic, so a following playMusic always starts its
	 * track, even one with this same name.
	 */
	public static void playMusicOnce(String mName) {
		if (GameScreen.audioMode == 0) {
			return;
		}
		releaseMusic();
		try {
			music = new MusicPlayer(mName);

			// 如果可以播放,播放一次
			if (music.prepare()) {
				music.playOnce();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Closes and drops the shared player and clears currentMusic, ignoring close failures. While
	 * audioMode is 0 it returns first and leaves both untouched.
	 */
	public static void releaseMusic() {
		if (GameScreen.audioMode == 0) {
			return;
		}
		if (music != null) {
			try {
				music.close();
			} catch (Exception ex) {
			}
			music = null;
		}
		currentMusic = "";
	}

	/**
	 * Counterpart of saveMusic. It replays the saved track, then clears the key state so a key
	 * held during the interruption is not acted on.
	 */
	public final void restoreMusic() {
		playMusic(savedMusic);
		resetInputs();
		GameScreen.pressedKeys = 0;

	}

	public final void saveMusic() {
		// The name must be taken before releaseMusic, because releaseMusic clears currentMusic.
		savedMusic = currentMusic;
		releaseMusic();
		if (GameScreen.audioMode == 0) {
		}
	}

	/**
	 * Each key is one bit of pressedKeys. Unknown keys all share bit 19.
	 */
	public final boolean isKeyDown(int key) {
		key = bitOffset(key);

		// Example: KEY_NUM5 maps to bit 5 and soft key -6 maps to bit 12, which is tested as
		// (pressedKeys >> 12) & 1.
		if ((GameScreen.pressedKeys >> key & 0x1) > 0) {
			return true;
		}
		return false;
	}

	// 按键码对应的按键位
	public static int bitOffset(int key) {
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			return key - Canvas.KEY_NUM0;
		}

		switch (key) {
		case -7:
			return 13;
		case -6:
			return 12;
		case -5:
			return 14;
		case -4:
			return 16;
		case -3:
			return 15;
		case -2:
			return 18;
		case -1:
			return 17;
		case Canvas.KEY_POUND:
			return 11;
		case Canvas.KEY_STAR:
			return 10;
		default:
			return 19;
		}
	}

	public final void applyPendingState() {

		if (pendingId < 0) {
			return;
		}

		// 呼叫前状态
		previousId = currentId;
		currentId = pendingId;
		pendingId = -1;

		if (!ready) {
			ready = true;
			return;
		}

		// Both animation counters restart, so the new screen's animation begins from its first
		// frame.
		animTick = 0;
		frame = 0;

		// splash.release here and splash.initLoad at the end enclose the whole leave-and-enter
		// step.
		splash.release();

		// 判断呼叫前状态-----------------------
		switch (previousId) {
		case LOADING:
			GameScreen.stopAll();
			break;
		case MAIN_MENU:
			ImageBank.unload(99);
			menu.menuPanel.release();
			break;
		}

		// 判断当前状态-----------------------
		switch (currentId) {
		case 1:
			playMusic("cover");
			break;
		case MAIN_MENU:
			playMusic("cover");
			// The ad gateway is created the first time the main menu is entered and is reused
			// after that. sendPayment depends on ads being set.
			if (ads == null) {
				ads = new AdGateway(this);
				ads.start(STA.instance);
			}
			break;
		case 3:
			menu.selection = 0;
			break;
		case STAGE:
			world.resetClock();
			break;
		case GAME_CENTER:
		{
			// Mutes sound, asks the platform to open the GameCenterUrl property, then ends the
			// MIDlet whether or not the request threw.
			releaseMusic();
			GameScreen.setSoundEnabled(false);
			exiting = false;
			try {
				STA.instance.platformRequest(STA.instance
						.getAppProperty("GameCenterUrl"));
			} catch (Exception e) {
			}
			exiting = true;
			STA.instance.notifyDestroyed();
		}
			break;

		case MORE_GAMES:
		{
			releaseMusic();
			try {
				moreGameBundle = new ImageBundle("moregame", 10, 10);// 载入图片
			} catch (Exception e) {
				e.printStackTrace();
			}
			moreGameBundle.load();
			// Reset so that each visit starts on the first game.
			gameChoice = 1;
		}
			break;
		}
		splash.initLoad();

		// menu is null until a state below 10 has been entered.
		if (menu != null) {
			menu.updateState();
		}
	}

	/**
	 * Only records the request. Nothing changes until applyPendingState runs, and a later call in
	 * the same frame replaces this one.
	 */
	public static void queueState(int state) {
		ready = true;
		pendingId = state;
	}

	public static void drawText(String text, int color) {
		GameScreen.graphics.setColor(color);
		GameScreen.graphics.drawString(text, 6, 114, Graphics.TOP
				| Graphics.LEFT);
	}

	public final void render(Graphics graphics) {
		int op = -1;
		switch (currentId) {
		case LOADING:
			// NO_KEY is the value written by resetInputs, so any real key leaves loading.
			if (GameScreen.lastKey != GameScreen.NO_KEY) {
				menu.stage++;
				queueState(MAIN_MENU);

			}
			menu.drawBackground(GameScreen.graphics);
			MenuScreen.drawLoading(GameScreen.graphics);
			menu.updateIntro();
			// animTick runs from 0 to 7, so the prompt blinks: it is drawn for four frames and
			// hidden for four. The four black copies, each shifted by one pixel, give the white
			// text an outline.
			if (animTick < 4) {
				GameScreen.graphics.setColor(0x000000);
				// 文字阴影:
				GameScreen.graphics.drawString(Texts
						.get(26), 64 - 1,
						103, Graphics.BOTTOM | Graphics.HCENTER);
				GameScreen.graphics.drawString(Texts
						.get(26), 64 + 1,
						103, Graphics.BOTTOM | Graphics.HCENTER);
				GameScreen.graphics.drawString(Texts
						.get(26), 64,
						103 + 1, Graphics.BOTTOM | Graphics.HCENTER);
				GameScreen.graphics.drawString(Texts
						.get(26), 64,
						103 - 1, Graphics.BOTTOM | Graphics.HCENTER);

				GameScreen.graphics.setColor(0xffffff);
				GameScreen.graphics.drawString(Texts
						.get(26), 64,
						103, Graphics.BOTTOM | Graphics.HCENTER);

			}
			animTick = (animTick + 1) & 0x07;

			break;

		case MAIN_MENU:
		{
			// While the load (5) or save (6) slots are open over the game, the menu is neither drawn nor
			// driven.
			if (inGame && (viewState == 5 || viewState == 6)) {
				break;
			}

			// On the menu, animTick only runs from 0 to 3.
			animTick = (animTick + 1) & 0x03;

			menu.render(graphics);

			graphics.setColor(0xFF0000);
			graphics.drawString("更多游戏", 126,
					125, Graphics.BOTTOM | Graphics.RIGHT);

			// While a level is running, the menu keys below are ignored and only the world's
			// dialog receives input.
			if (inGame)
			{
				if (world.isOpen()) {
					world.handleDialogInput();
				}
				break;
			}

			// op stays -1 unless a confirm key is pressed, so the second switch does nothing on
			// other frames.
			switch (GameScreen.lastKey) {
			case -7:
			{
				releaseMusic();
				queueState(MORE_GAMES);
				exitMode = false;
			}
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				op = menu.menuEntry;

				break;

			case -4:
			case Canvas.KEY_NUM6:
				// Entries wrap over 7 positions. While no save exists, entry 1 is stepped over by
				// moving once more in the same direction, and entry 0 then starts a new game.
				menu.menuEntry = GameScreen.nextOption(menu.menuEntry,
						7, true);
				if (world.isSaveEmpty() && menu.menuEntry == 1)
					menu.menuEntry = GameScreen.nextOption(menu.menuEntry,
							7, true);
				break;
			case -3:
			case Canvas.KEY_NUM4:
				menu.menuEntry = GameScreen.prevOption(menu.menuEntry,
						7, true);
				if (world.isSaveEmpty() && menu.menuEntry == 1)
					menu.menuEntry = GameScreen.prevOption(menu.menuEntry,
							7, true);
				break;
			}
			switch (op) {
			case -99:
				queueState(GAME_CENTER);
				break;
			// With a save, entry 0 only shows level 3 and leaves currentId on the menu. Without
			// one, it does the same as entry 1: it resets progress, applies world state 0 at once,
			// shows level 0 and queues STAGE.
			case 0:
				if (world.isSaveEmpty()) {
					world.resetProgress();
					world.requestState(0);
					world.applyPendingState();
					showLevel(0, true);
					queueState(STAGE);
					break;
				}
				showLevel(3, true);
				break;
			case 1:
				world.resetProgress();
				world.requestState(0);
				world.applyPendingState();
				showLevel(0, true);
				queueState(STAGE);

				break;
			case 2:
				queueState(11);
				break;
			case 3:
				queueState(GAME_CENTER);
				break;
			case 4:
				queueState(3);
				break;
			case 5:
				queueState(12);
				break;
			case 6:
				releaseMusic();
				queueState(MORE_GAMES);
				exitMode = true;
				break;
			}
		}
			break;

		case 3:
			menu.drawMenu(graphics);
			break;

		case STAGE:

			world.update();
			world.tickGame();
			// Logic and scene still advance every frame. Only drawing pauses under the load or
			// save slots.
			if (!inGame || (viewState != 5 && viewState != 6))
				world.render(graphics);
			break;

		case 11:
			menu.drawSoundMenu(graphics);
			break;

		case 12:
			menu.drawAboutPage(graphics);
			break;

		case MORE_GAMES: {

			// The layout is fixed for a 128 by 128 screen: grey bars at top and bottom, a clipped
			// banner strip, a title, two bouncing images and three text lines.
			GameScreen.fillScreen(0);
			graphics.setColor(0x666666);
			graphics.fillRect(0, 0, 128, 22);
			graphics.fillRect(0, 106, 128, 22);
			graphics.setColor(0x333333);
			graphics.fillRect(1, 1, 126, 20);
			graphics.fillRect(1, 107, 126, 20);

			Image banner = moreGameBundle.select(9);

			// The clip limits the banner to its strip, and it is reset to the full screen before
			// the rest is drawn.
			graphics.setClip(0, 5, 128, banner.getHeight());

			graphics.setColor(0xFFFFFF);

			graphics.drawImage(banner, scrollX, 5, Graphics.LEFT | Graphics.TOP);
			scrollX -= 2;
			// Once the banner has fully left the left edge, it re-enters from the right. With a
			// 200-pixel banner, x goes 94, 92 ... down to -202, then jumps to 128.
			if (scrollX < -banner.getWidth())
				scrollX = 128;

			graphics.setClip(0, 0, 128, 128);

			// After this increment animFrame counts from 1 to 11. Frames 1-4 show the top half of
			// image 2 and frames 5-11 show the bottom half; then it resets to 0.
			animFrame++;
			// The result is discarded. The draws below read moreGameBundle.image directly.
			moreGameBundle.select(2);
			if (animFrame < 5)
				graphics
						.drawRegion(moreGameBundle.image, 0, 0, moreGameBundle.image
								.getWidth(), moreGameBundle.image.getHeight() / 2, 0,
								4, 124, Graphics.BOTTOM | Graphics.LEFT);
			else
				graphics
						.drawRegion(moreGameBundle.image, 0,
								moreGameBundle.image.getHeight() / 2,
								moreGameBundle.image.getWidth(),
								moreGameBundle.image.getHeight() / 2, 0,
								4, 124, Graphics.BOTTOM | Graphics.LEFT);
			if (animFrame > 10)
				animFrame = 0;

			moreGameBundle.select(7);

			// Draws half the width of image 7: the left half normally, the right half in exitMode.
			graphics.drawRegion(moreGameBundle.image,
					exitMode ? moreGameBundle.image.getWidth() / 2 : 0, 0,
					moreGameBundle.image.getWidth() / 2, moreGameBundle.image
							.getHeight(), 0, 124,
					124, Graphics.BOTTOM | Graphics.RIGHT);

			drawOutlinedText(
					gameChoice == 1 ? "哆啦道具大作战" : (gameChoice == 3 ? "哆啦A梦大雄恐龙" : (gameChoice == 2 ? "画个圈圈诅咒你" : "")),
					64, 27, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFF0000);

			graphics.drawImage(moreGameBundle.select(0), 5 - bounceOffset,
					39, Graphics.BOTTOM | Graphics.LEFT);
			// The same image is drawn again on the right, rotated 180 degrees (transform 3 is
			// Sprite.TRANS_ROT180). As bounceOffset grows the two move apart, then back together.
			graphics.drawRegion(moreGameBundle.select(0), 0, 0, moreGameBundle.image.getWidth(), moreGameBundle.image.getHeight(), 3, 123 + bounceOffset,
					39, Graphics.BOTTOM | Graphics.RIGHT);
			bounceOffset += bounceStep;

			if (bounceOffset >= 5 || bounceOffset <= 0) {
				bounceStep = -bounceStep;
			}

			int textY = 45;
			// Three lines at y 45, 63 and 81, each 18 pixels apart.
			for (int line = 0; line < 3; line++) {
				drawOutlinedText(texts[gameChoice - 1][line], 64, textY,
						Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x006699);
				textY = textY + 13 + 5;
			}

			// -7 leaves the screen: in exitMode it ends the MIDlet, otherwise it queues the menu
			// and releases the bundle. -6, -5 and 5 open the selected game's Tj<n>Url property
			// through STA.openUrl.
			switch (GameScreen.lastKey) {
			case -7:
				if (exitMode) {
					STA.instance.notifyDestroyed();
				} else {
					queueState(MAIN_MENU);
					moreGameBundle.release();
				}
				break;
			case -6:
				STA.openUrl(STA.instance
						.getAppProperty("Tj" + gameChoice + "Url"), exitMode == false);
				break;
			case -5:
			case Canvas.KEY_NUM5:
				STA.openUrl(STA.instance
						.getAppProperty("Tj" + gameChoice + "Url"), exitMode == false);
				break;
			case -4:
			case -2:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM8:
				// Forward keys wrap 3 to 1, and back keys wrap 1 to 3.
				gameChoice = gameChoice == 3 ? 1 : gameChoice + 1;

				break;

			case -3:
			case -1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM4:
				gameChoice = gameChoice == 1 ? 3 : gameChoice - 1;

				break;
			}
		}

			break;

		}

		// The splash is painted after the screen so it lies on top. While inGame, the level view
		// and the viewState overlay follow it.
		splash.paint();
		if (inGame) {
			if (inGame) {
				this.levelView.update();
			}
			switch (viewState) {

			case 5:
				menu.drawSlots(graphics, 10, 20, 0);
				menu.handlePress(0);
				break;

			case 8:
				// The fade overlay stays until the world reports it done. Then resetView shows the
				// level again and clears viewState.
				if (world.isFadeDone()) {
					resetView();
					viewState = 0;
				} else {
					world.drawFade(graphics);
				}
				break;

			case 6:
				menu.drawSlots(graphics, 10, 20, 1);
				menu.drawPopup(graphics);
				menu.handlePress(1);
				break;

			case 3:
				world.renderDialog(graphics);
				break;
			case 9:
				world.centerCamera();
				break;

			}
		}

		// world is null until enterState has run a step below 10.
		if (world == null) {
			return;
		}
		if (world.isOpen()) {
			if (world.isMessageOpen()) {
				world.renderDialog(graphics);
			}
		}
	}

	public final void setViewState(int viewState) {
		this.viewState = viewState;
	}

	public final void stopLevel() {
		this.inGame = false;
		if (this.levelView != null) {
			this.levelView.stop();
		}
	}

	/**
	 * Needs levelView, so enterState must already have run a 3x step.
	 */
	public final void resetView() {
		viewState = 0;
		this.levelView.show();
	}

	public final void showLevel(int currentLevel, boolean isNewLevel) {
		// Returns when that level is already showing in a running game, so repeated calls do
		// nothing.
		if (currentLevel == this.levelView.current() && this.inGame) {
			return;
		}

		this.levelView.select(currentLevel);
		this.levelView.show();
		this.inGame = true;
		this.levelView.update();
	}

	/**
	 * Unlike queueState, the world's state is requested and applied at once.
	 */
	public final void selectStage(int stageId) {
		world.requestState(stageId);
		world.applyPendingState();
	}

	/**
	 * Each of these hand-offs stops levelView first, then passes control to the world. Where they
	 * set viewState, render draws the matching overlay until resetView or the end of the fade
	 * clears it.
	 */
	public final void startLevel(int worldIndex, int level, int part) {
		this.levelView.stop();
		world.enterLevel(worldIndex, level, part);
	}

	public final void showLoadSlots() {
		this.levelView.stop();
		menu.slotCursor = 0;
		viewState = 5;
		resetInputs();
	}

	public final void showSaveSlots() {
		this.levelView.stop();
		menu.slotCursor = 0;
		viewState = 6;
		resetInputs();
	}

	public final void openDialog(int type) {
		this.levelView.stop();
		viewState = 3;
		world.openDialog(type);
	}

	public final void moveHero(int velocityX, int velocityY, int targetX) {
		this.levelView.stop();
		world.launchHero(velocityX, velocityY, targetX);
	}

	public final void startFade(int type, boolean notify, int delay) {
		this.levelView.stop();
		viewState = 8;
		this.world.startFade(type, notify, delay);
	}

	/**
	 * Clears the last key, the logged key and the held-key mask, so a key pressed on one screen is
	 * not seen again by the next.
	 */
	public static void resetInputs() {
		GameScreen.keyLogged = GameScreen.NO_KEY;
		GameScreen.lastKey = GameScreen.NO_KEY;
		GameScreen.pressedKeys = 0;
	}

	/**
	 * Writes the sound setting (audioMode) to record key 0 and saves the records.
	 */
	public static void saveSettings() {
		GameScreen.writeRecord(GameScreen.audioMode, 0, 0);
		GameScreen.saveRecords();
	}

	public final void showPrompt(boolean flag) {
		queueState(123);
	}

	// 处理计费结果
	public final void onPayResult(int result) {
		// Sound is turned back on for every result. -1 clears smsSent and ends the opening. 1 also
		// adds 1 to counter 0 and saves it. Any other result changes nothing else.
		GameScreen.setSoundEnabled(true);
		switch (result) {
		case -1:
			world.smsSent = false;
			world.animStep = -1;
			world.opening = false;
			return;
		case 1:
			// The flag is set and saved before smsSent is marked.
			world.incrementCounter((byte) 0, 1);
			world.saveProgress();
			world.smsSent = true;
			world.animStep = -1;
			world.opening = false;
			break;
		}
	}

	// 按计费点发起计费
	public final void sendPayment() {
		// Mutes sound, then picks the billing request by world.smsTarget and ads.getType(): type 0
		// calls requestPay with two codes, and type 1 sends an SMS. For any other target or type
		// nothing is sent and sound stays off here; onPayResult is what turns it back on.
		GameScreen.setSoundEnabled(false);
		switch (world.smsTarget) {
		case 106:
			if (ads.getType() == 0) {
				ads.requestPay(2, "01", "01");
				return;
			}
			if (ads.getType() == 1) {
				ads.sendSms("10600000000000", "YX,APP_ID,1,SIGN_1,CHANNEL_ID");
				return;
			}
			break;
		case 110:
			if (ads.getType() == 0) {
				ads.requestPay(2, "02", "02");
				return;
			}
			if (ads.getType() == 1) {
				ads.sendSms("10600000000000", "YX,APP_ID,2,SIGN_2,CHANNEL_ID");
				return;
			}
			break;
		case 112:
			if (ads.getType() == 0) {
				ads.requestPay(2, "03", "03");
				return;
			}
			if (ads.getType() == 1) {
				ads.sendSms("10600000000000", "YX,APP_ID,2,SIGN_2,CHANNEL_ID");
				return;
			}
			break;
		case 113:
			if (ads.getType() == 0) {
				ads.requestPay(2, "03", "04");
				return;
			}
			if (ads.getType() == 1) {
				ads.sendSms("10600000000000", "YX,APP_ID,2,SIGN_2,CHANNEL_ID");
				return;
			}
			break;
		case 115:
			if (ads.getType() == 0) {
				ads.requestPay(2, "13", "05");
				return;
			}
			if (ads.getType() == 1) {
				ads.sendSms("10600000000000", "YX,APP_ID,3,SIGN_3,CHANNEL_ID");
				return;
			}
			break;
		case 116:
			if (ads.getType() == 0) {
				ads.requestPay(2, "14", "06");
				return;
			}
			if (ads.getType() == 1) {
				ads.sendSms("10600000000000", "YX,APP_ID,4,SIGN_4,CHANNEL_ID");
			}
			break;
		}
	}

	/**
	 * Always draws to GameScreen.graphics. A null string draws nothing.
	 */
	private static void drawOutlinedText(String str, int x, int y, int anchor,
			int color, int outlineColor) {
		if (str == null) {
			return;
		}
		// When the two colors are equal, the four offset copies would not show, so the outline is
		// skipped.
		if (outlineColor != color) {
			GameScreen.graphics.setColor(outlineColor);
			GameScreen.graphics.drawString(str, x - 1, y, anchor);
			GameScreen.graphics.drawString(str, x + 1, y, anchor);
			GameScreen.graphics.drawString(str, x, y - 1, anchor);
			GameScreen.graphics.drawString(str, x, y + 1, anchor);
		}
		GameScreen.graphics.setColor(color);
		GameScreen.graphics.drawString(str, x, y, anchor);
	}

}
