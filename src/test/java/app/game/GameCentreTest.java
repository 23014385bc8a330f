/*
 * Checks that main-menu entry 3 sends the GameCenterUrl application property as the first platform
 * request, ends the application and stops the music.
 */
package app.game;

import static game.engine.system.GameHarness.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameCentreTest {
	@Test
	public void opensTheGameCentreUrlAndEnds() {
		toMainMenu(true);
		String url = STA.instance.getAppProperty("GameCenterUrl");
		// Without a save, RIGHT skips entry 1, so two taps reach entry 3.
		tap(RIGHT);
		tap(RIGHT);
		assertEquals(3, controller().menu.menuEntry);
		tap(SELECT);
		waitFor("the end", ended(), 20);
		assertEquals(url, requests.firstElement());
		assertEquals("", field(GameController.class, "currentMusic"));
	}
}
