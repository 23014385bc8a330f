/*
 * Checks how the canvas turns key events into per-frame state. With the game loop paused, each
 * call of latchKeys stands for one frame, after which lastKey holds that frame's newest press and
 * isKeyDown the keys held. A press is reported once, a held key stays down across frames until it
 * is released, and clearKeys drops both held and pending keys.
 */
package game.engine.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.game.GameController;

public class KeyLatchTest {
	private static GameScreen screen;
	private static GameController c;
	private static Method latch;

	/** Pauses the loop once loading is over, so only the test latches keys. */
	@BeforeClass
	public static void pauseTheLoop() throws Exception {
		screen = GameHarness.start();
		GameHarness.waitFor("the sound prompt", GameHarness.state(4), 600);
		c = GameHarness.controller();
		screen.hideNotify();
		GameHarness.frames(2);
		latch = GameScreen.class.getDeclaredMethod("latchKeys");
		latch.setAccessible(true);
	}

	@Before
	public void forget() {
		// Starts each test with no key held or pending, whatever the previous test left.
		GameScreen.clearKeys();
	}

	private static void frame() throws Exception {
		latch.invoke(null);
	}

	@Test
	public void pressIsSeenOnceAndHeldKeysStayAcrossFramesAndClearKeys0() throws Exception {
		screen.keyPressed(GameHarness.LEFT);
		screen.keyPressed(53);
		frame();
		// With two keys pressed before one latch, lastKey is the later one, 53.
		assertEquals(53, GameScreen.lastKey);
		assertEquals(53, GameScreen.keyLogged);
		assertTrue(c.isKeyDown(53) && c.isKeyDown(GameHarness.LEFT));
		frame();
		assertEquals(GameScreen.NO_KEY, GameScreen.lastKey);
		assertTrue(c.isKeyDown(53));
		GameScreen.clearKeys(0);
		assertFalse(c.isKeyDown(53));
		// clearKeys(0) only drops the held state. 53 was never released, so the next latch marks
		// it held again.
		frame();
		assertTrue(c.isKeyDown(53));
		screen.keyReleased(53);
		frame();
		assertFalse(c.isKeyDown(53));
		assertTrue(c.isKeyDown(GameHarness.LEFT));
	}

	@Test
	public void tapShorterThanAFrameIsHeldForOneFrame() throws Exception {
		// Released before any latch, the press still counts as held for exactly one frame.
		screen.keyPressed(GameHarness.SELECT);
		screen.keyReleased(GameHarness.SELECT);
		frame();
		assertEquals(GameHarness.SELECT, GameScreen.lastKey);
		assertTrue(c.isKeyDown(GameHarness.SELECT));
		frame();
		assertEquals(GameScreen.NO_KEY, GameScreen.lastKey);
		assertFalse(c.isKeyDown(GameHarness.SELECT));
	}

	@Test
	public void clearKeysForgetsHeldAndPendingKeys() throws Exception {
		screen.keyPressed(GameHarness.RIGHT);
		GameScreen.clearKeys();
		frame();
		assertEquals(GameScreen.NO_KEY, GameScreen.lastKey);
		assertFalse(c.isKeyDown(GameHarness.RIGHT));
	}
}
