package game.engine.system;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.game.GameController;

public class StartUpTest {
	@Test
	public void startsThroughTheLogoLoadingAndPromptToTheMainMenu() {
		GameHarness.toMainMenu(true);
		assertEquals(2, GameController.currentId);
		assertEquals(30, GameScreen.audioMode);
	}
}
