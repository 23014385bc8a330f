package app.game;

import static app.game.Play.*;
import static game.engine.system.GameHarness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.player.PlayerSprite;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FailReviveTest {
	/** An enemy's hit takes the last HP: the hero falls below the map, the lose jingle and banner, then a free revive in place. */
	@Test
	public void a_theDyingFallFailsAndRevivesInPlaceForFree() {
		newGame(true);
		PlayerSprite h = hero();
		h.setHp(1);
		waitFor("a landed enemy", () -> enemies()[0].onGround, 5);
		enemies()[0].setPosition(90, 344);
		waitFor("the dying fall", () -> h.isState(9), 60);
		waitFor("the fail", worldState(8), 60);
		assertTrue(h.getY() > scene().layer.height);
		assertEquals("lose", track());
		waitFor("the banner", () -> get("failTick") >= 30, 60);
		waitFor("text 50", showing(Texts.get(50), 64, 34, Graphics.TOP | Graphics.HCENTER, 12992277, 12992277), 10);
		tap(53);
		waitFor("revive?", message(108), 100);
		tap(SOFT_LEFT);
		waitFor("play", worldState(1), 20);
		assertEquals(h.getMaxHp(), h.getHp());
		assertTrue(h.invincible);
		assertEquals(h.getSavedX(), h.getX());
		assertEquals(344, h.getY());
		waitFor("the level track", playing("slbg"), 20);
	}

	/** "No" asks whether to reload a record; "yes" goes back to the cover and opens the load screen. */
	@Test
	public void b_noThenReloadGoesToTheCoverAndTheLoadScreen() {
		hero().changeHealth(-100);
		waitFor("the fail", worldState(8), 60);
		waitFor("the banner", () -> get("failTick") >= 30, 60);
		tap(53);
		waitFor("revive?", message(108), 100);
		tap(SOFT_RIGHT);
		waitFor("reload?", message(109), 100);
		tap(SOFT_LEFT);
		waitFor("the cover", state(2), 60);
		assertTrue(controller().inGame);
		assertEquals(5, controller().viewState);
	}
}
