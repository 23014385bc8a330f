/*
 * MIDlet entry point. The first startApp stores the instance, creates the GameScreen, shows it and
 * starts its thread. Later startApp calls only call showNotify, and pauseApp calls hideNotify.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import game.engine.system.GameScreen;

public class STA extends MIDlet {
	public static STA instance;
	private static GameScreen screen;

	/**
	 * Stops GameScreen activity, asks the platform to open url while ignoring failures, then ends
	 * the MIDlet.
	 */
	public static void openUrl(String url, boolean keepRunning) {
		GameScreen.stopAll();
		try {
			instance.platformRequest(url);
		} catch (Exception e) {
			if ("Nokia".equals("sonyericsson")) {
				return;
			}
		}
		if ("Nokia".equals("Samsung")) {
			if (keepRunning)
				return;
		}
		instance.notifyDestroyed();
	}

	public void startApp() {
		startGame();
	}

	public void pauseApp() {
		if (screen != null)
			screen.hideNotify();
	}

	public void destroyApp(boolean unconditional) {

	}

	public final void startGame() {
		if (screen != null) {
			screen.showNotify();
		} else {
			instance = this;
			screen = new GameScreen();
			Display.getDisplay(this).setCurrent(screen);
			new Thread(screen).start();
		}
	}

}
