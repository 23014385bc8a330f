/*
 * Drives LevelView's script player one update at a time through the controller. The game is first
 * brought to the main menu and its loop paused, and the private levelView is read by reflection.
 * inGame stays true while a script runs and turns false once it ends.
 */
package game.engine.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.GameController;
import game.engine.system.GameHarness;

public class LevelViewTest {
	private static GameController c;
	private static LevelView view;

	/** The main menu with the loop paused: the test plays the frames of the script player. */
	@BeforeClass
	public static void toMainMenu() throws Exception {
		GameHarness.toMainMenu(false);
		c = GameHarness.controller();
		GameHarness.start().hideNotify();
		GameHarness.frames(2);
		Field f = GameController.class.getDeclaredField("levelView");
		f.setAccessible(true);
		view = (LevelView) f.get(c);
	}

	@Test
	public void aHandlerThatStopsMakesItWaitUntilResetViewThenEndStopsTheLevel() {
		c.showLevel(3, true);
		assertEquals(3, view.current());
		assertEquals(5, c.viewState);
		// Script 3 stops in a handler, so further updates keep it in game with viewState 5 until
		// resetView.
		view.update();
		view.update();
		assertTrue(c.inGame);
		assertEquals(5, c.viewState);
		c.resetView();
		assertEquals(0, c.viewState);
		view.update();
		assertFalse(c.inGame);
	}

	@Test
	public void waitCountsFramesThenGoesOn() {
		int[][] scripts = new int[LevelAssets.scripts.length + 1][];
		System.arraycopy(LevelAssets.scripts, 0, scripts, 0, scripts.length - 1);
		// Appends a script to the shared static table, where it stays for later tests. It stays in
		// game for three updates and ends on the fourth.
		scripts[scripts.length - 1] = new int[] { 8, 3, 0 };
		LevelAssets.scripts = scripts;
		c.showLevel(scripts.length - 1, true);
		for (int i = 0; i < 3; i++) {
			assertTrue(c.inGame);
			view.update();
		}
		assertTrue(c.inGame);
		view.update();
		assertFalse(c.inGame);
	}

	@Test
	public void anUnknownIdRunsEnd() {
		c.showLevel(99, true);
		// current() records even an id that has no script, while the level ends at once.
		assertEquals(99, view.current());
		assertFalse(c.inGame);
		c.showLevel(-2, true);
		assertFalse(c.inGame);
	}
}
