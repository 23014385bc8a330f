package app.game;

import static app.game.Play.*;
import static game.engine.system.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.engine.view.LevelAssets;
import game.player.Pickup;
import game.player.PlayerSprite;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapRulesTest {
	static PlayerSprite h;

	@BeforeClass
	public static void play() {
		newGame(false);
		h = hero();
	}

	static void hold(int key, Condition until) {
		press(key);
		waitFor("key " + key, until, 20);
		release(key);
	}

	/** 4/6 walk and turn, up/2 jump, 2 again double-jumps, 5 and select attack; the camera centres the hero inside the map. */
	@Test
	public void a_theHeroWalksTurnsJumpsAndAttacksAndTheCameraStaysInsideTheMap() {
		hold(54, () -> h.getX() >= 100);
		assertEquals(2, h.getFacing());
		assertEquals(64, h.getX() - scene().getCameraX());
		int x = h.getX();
		hold(52, () -> h.getX() < x);
		assertEquals(1, h.getFacing());
		hold(UP, () -> h.isState(3));
		hold(50, () -> h.isState(4));
		waitFor("the landing", () -> h.isState(1) && h.getY() == 344, 30);
		hold(53, () -> h.isState(11));
		waitFor("the swing's end", () -> h.isState(1), 10);
		hold(SELECT, () -> h.isState(11));
		h.setPosition(20, 344);
		waitFor("the left edge", () -> scene().getCameraX() == 0, 5);
		h.setPosition(715, 344);
		waitFor("the right edge", () -> scene().getCameraX() == 640, 5);
		assertEquals(232, scene().getCameraY());
	}

	/** A jump from beneath passes up through the platform and lands on it; the floor catches a walk off it; 99 stops walks and heads. */
	@Test
	public void b_theHeroLandsOnPlatformAndFloorAndWallsAndCeilingsStopIt() {
		h.setPosition(500, 344);
		hold(UP, () -> h.isState(3));
		waitFor("the platform", () -> h.isState(1) && h.getY() == 272, 20);
		hold(LEFT, () -> h.isState(3));
		waitFor("the floor", () -> h.isState(1) && h.getY() == 344, 20);
		int[] t = scene().layer.tiles;
		t[12 * 32 + 10] = t[13 * 32 + 10] = t[11 * 32 + 5] = 99;
		h.setPosition(200, 344);
		press(RIGHT);
		frames(8);
		release(RIGHT);
		assertEquals(239, h.getX() - h.offsetX + h.width);
		h.setPosition(125, 344);
		press(UP);
		int top = 344;
		for (int i = 0; i < 10; i++) {
			frames(1);
			top = Math.min(top, h.getY());
		}
		release(UP);
		assertEquals(288, top - h.height);
	}

	/** A door's value packs part offset, spawn x and spawn row (negative: back); a health item refills the hero. */
	@Test
	public void c_doorValuesDecodeIntoPartXAndRowAndAHealthItemRefills() {
		GameConfig.sprites[0].setValue(200700003);
		h.setPosition(528, 272);
		waitFor("the door", () -> get("state") == 2, 10);
		assertEquals(2, get("variant"));
		assertEquals(70, get("spawnX"));
		assertEquals(3, get("spawnRow"));
		waitFor("part 2", () -> get("state") == 1, 60);
		world().setEnemiesActive(false);
		assertEquals(2, GameConfig.mapIndex);
		waitFor("the fall from row 3", () -> h.onGround && h.getY() == 344, 20);
		assertEquals(70, h.getX());
		h.setHp(5);
		h.setPosition(300, 344);
		waitFor("the refill", () -> h.getHp() == h.getMaxHp(), 5);
		assertNull(GameConfig.sprites[0]);
		Pickup back = new Pickup();
		back.setSize(24);
		back.setKind(26);
		back.setValue(-200600000);
		back.setPosition(400, 344);
		GameConfig.sprites[0] = back;
		h.setPosition(400, 344);
		waitFor("the way back", () -> get("state") == 2, 10);
		assertEquals(0, get("variant"));
		assertEquals(60, get("spawnX"));
		assertEquals(0, get("spawnRow"));
	}

	/** A jump into a step (2) is held until the feet pass its floor line, then lands on it; feet climb and descend an 8-4-9 slope and land on a 7. */
	@Test
	public void d_stepsHoldJumpsUntilTheFeetPassTheirLineAndSlopesCarryTheFeet() {
		waitFor("part 0", () -> get("state") == 1, 60);
		world().setEnemiesActive(false);
		int[] t = scene().layer.tiles;
		t[12 * 32 + 10] = t[12 * 32 + 11] = 2;
		t[14 * 32 + 15] = 8;
		t[13 * 32 + 16] = 4;
		t[12 * 32 + 17] = 9;
		t[12 * 32 + 18] = t[12 * 32 + 19] = t[12 * 32 + 20] = 1;
		t[14 * 32 + 6] = 7;
		h.setPosition(225, 344);
		hold(51, () -> h.isState(3));
		waitFor("the step", () -> h.isState(1), 30);
		assertEquals(285, h.getX());
		assertEquals(296, h.getY());
		h.setPosition(330, 344);
		hold(RIGHT, () -> h.getX() >= 440);
		assertEquals(296, h.getY());
		hold(LEFT, () -> h.getX() <= 330);
		assertEquals(344, h.getY());
		h.setPosition(150, 300);
		h.setState(3);
		waitFor("the slope", () -> h.isState(1), 10);
		assertEquals(342, h.getY());
	}

	/** A script's MOVE walks a walking hero to its target at its speed, leftward too; a zero speed turns it round for as many ticks as the distance; then END. */
	@Test
	public void e_aScriptedMoveWalksLeftToItsTargetAndAZeroSpeedTurnsTheHeroRound() {
		int[][] s = (int[][]) field(LevelAssets.class, "scripts");
		int[][] more = new int[s.length + 1][];
		System.arraycopy(s, 0, more, 0, s.length);
		more[s.length] = new int[] { 4, -7, 0, 330, 4, 0, 0, 340, 0 };
		setField(LevelAssets.class, "scripts", more);
		pause(true);
		h.setPosition(400, 344);
		world().setHeroState(2);
		controller().showLevel(s.length, true);
		assertEquals(10, h.autoMoveTicks);
		assertEquals(1, h.getFacing());
		pause(false);
		waitFor("the turn", () -> h.getFacing() == 2, 15);
		assertEquals(330, h.getX());
		waitFor("the script's end", () -> !controller().inGame, 15);
		assertEquals(330, h.getX());
	}
}
