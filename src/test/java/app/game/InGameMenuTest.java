/*
 * Exercises the pause menu that the left soft key opens during play: cursor moves with wrapping,
 * the sound-settings and help screens returning to it, and the confirmation before going back to
 * the main menu. The tests run in name order on one game started in play(), so each begins where
 * the previous one stopped.
 */
package app.game;

import static game.engine.system.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.engine.system.GameHarness.Condition;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {
	static GameController c;

	@BeforeClass
	public static void play() {
		Play.newGame(true);
		c = controller();
	}

	/** The world's dialog has grown and takes keys. */
	static void dialogWait() {
		// Keys reach the dialog only once its grow animation, 20 pixels plus 15 per step, covers
		// its full height.
		waitFor("the dialog", new Condition() {
			public boolean holds() {
				GameWorld w = world();
				return w.isOpen() && w.opening && 20 + w.animStep * 15 >= ((Integer) field(w, "dialogHeight")).intValue();
			}
		}, 20);
	}

	static int cursor() {
		return ((Integer) field(c.menu, "cursor")).intValue();
	}

	@Test
	public void a_softKeyOpensUpDownMoveAndSoftRightResumesWithTheLevelTrack() {
		int x = Play.hero().getX();
		tap(SOFT_LEFT);
		assertTrue(worldState(4).holds());
		tap(DOWN);
		tap(DOWN);
		tap(UP);
		assertEquals(1, cursor());
		// From entry 0, UP wraps to the bottom entry, 5.
		tap(UP);
		tap(UP);
		assertEquals(5, cursor());
		tap(SOFT_RIGHT);
		assertTrue(worldState(1).holds());
		assertEquals(x, Play.hero().getX());
		assertEquals("slbg", field(GameController.class, "currentMusic"));
		Object music = field(GameController.class, "music");
		assertEquals(Player.STARTED, ((Player) field(music, "player")).getState());
	}

	@Test
	public void b_soundSettingsAndHelpReturnToTheMenu() {
		tap(SOFT_LEFT);
		for (int i = 0; i < 3; i++) {
			tap(DOWN);
		}
		tap(SELECT);
		waitFor("sound settings", state(11), 20);
		tap(SOFT_RIGHT);
		waitFor("the stage", state(6), 20);
		assertTrue(worldState(4).holds());
		tap(DOWN);
		tap(SELECT);
		waitFor("help", state(3), 20);
		tap(SOFT_RIGHT);
		waitFor("the stage", state(6), 20);
		assertTrue(worldState(4).holds());
		// Returning from help keeps the cursor on the entry that opened it.
		assertEquals(4, cursor());
	}

	@Test
	public void c_backToTheMainMenuAsksFirst() {
		tap(DOWN);
		tap(SELECT);
		dialogWait();
		assertTrue(c.inGame);
		// RIGHT moves to the "no" choice, which closes the dialog and leaves the controller on
		// screen 6 with the menu still paused.
		tap(RIGHT);
		tap(SELECT);
		waitFor("no", worldState(4), 30);
		assertEquals(6, GameController.currentId);
		tap(SELECT);
		dialogWait();
		tap(SELECT);
		waitFor("the main menu", state(2), 100);
	}
}
