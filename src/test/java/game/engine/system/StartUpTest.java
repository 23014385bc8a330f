/*
 * Starts the game from launch and answers the sound prompt with SOFT_LEFT. It expects the cover
 * music on the press-any-key screen and audioMode 30 once key 5 reaches the main menu.
 */
package game.engine.system;

import static game.engine.system.GameHarness.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.game.GameController;

public class StartUpTest {
	@Test
	public void startsThroughTheLogoLoadingAndPromptToTheMainMenu() {
		start();
		waitFor("the sound prompt", state(4), 600);
		tap(SOFT_LEFT);
		waitFor("press any key", state(0), 200);
		assertEquals("cover", field(GameController.class, "currentMusic"));
		tap(53);
		waitFor("the main menu", state(2), 100);
		assertEquals(30, GameScreen.audioMode);
	}
}
