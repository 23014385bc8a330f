package app.game;

import static app.game.Play.*;
import static game.engine.system.GameHarness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.engine.system.GameScreen;
import game.engine.view.LevelView;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameWinTest {
	/** New game: script 0 enters world 0, level 0, part 0; the loading steps build it; play starts with the level track. */
	@Test
	public void a_newGameLoadsLevel0Part0AndPlaysWithTheLevelTrack() {
		toMainMenu(true);
		GameController c = controller();
		tap(53);
		waitFor("script 0", () -> ((LevelView) field(c, "levelView")).current() == 0, 20);
		assertEquals(1, get("subState"));
		assertEquals(0, get("worldIndex") + get("levelIndex") + get("variant"));
		waitFor("play", worldState(1), 100);
		assertTrue(c.menu.progressValue >= 100);
		assertEquals(6, GameController.currentId);
		assertEquals(0, GameConfig.mapIndex);
		assertEquals(768, scene().layer.width);
		assertEquals(5, enemies().length);
		assertEquals(100500000, GameConfig.sprites[0].getValue());
		assertEquals(232, scene().getCameraY());
		assertEquals(50, hero().getX());
		assertEquals(344, hero().getY());
		assertEquals(1, hero().getState());
		waitFor("the level track", playing("slbg"), 20);
	}

	/** The exit tile: win jingle, script 1's banner, confirm unlocks level 2 in the level select, which loads and plays it. */
	@Test
	public void b_theExitWinsAndUnlocksTheNextLevelWhichTheLevelSelectPlays() {
		world().setEnemiesActive(false);
		hero().setPosition(700, 344);
		press(RIGHT);
		waitFor("the win", worldState(7), 20);
		release(RIGHT);
		assertEquals("win", track());
		waitFor("the banner", () -> get("winTick") >= 30, 60);
		waitFor("text 51", showing(Texts.get(51), 64, 34, Graphics.TOP | Graphics.HCENTER, 12992277, 12992277), 10);
		tap(53);
		waitFor("the level select", worldState(6), 60);
		boolean[] unlocked = (boolean[]) field(world(), "unlocked");
		assertTrue(unlocked[1]);
		assertFalse(unlocked[2]);
		assertEquals(1, get("levelIndex"));
		waitFor("its track", playing("lsel"), 20);
		waitFor("a locked level", showing("????", 64, 10 + (GameScreen.fontHeight + 5) * 2, Graphics.TOP | Graphics.HCENTER, 12992277, 12992277), 10);
		tap(53);
		waitFor("level 2", worldState(1), 60);
		assertEquals(3, GameConfig.mapIndex);
		waitFor("the level track", playing("slbg"), 20);
	}

	/** Clearing the fifth level of the only world keeps the unlock cursor on it. */
	@Test
	public void c_clearingTheLastLevelKeepsTheUnlockCursorOnIt() {
		setField(world(), "unlockRow", 4);
		world().advanceUnlock(0, 4);
		assertEquals(0, get("unlockCol"));
		assertEquals(4, get("unlockRow"));
	}
}
