package engine.core.display;

import app.game.SplashScreen;

/**
 * The loading thread: runs one loading step, then always marks the loader idle again, so the
 * loading bar can go on.
 */
public class LoadTask implements Runnable {
	public void run() {
		try {
			SplashScreen.runLoad();
		} finally {
			SplashScreen.stopLoadThread();
		}
	}
}
