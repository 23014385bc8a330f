package app.game;

import static app.game.Play.*;
import static game.engine.system.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.player.Player;
import game.player.PlayerSprite;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatRulesTest {
	static PlayerSprite h;
	static Player e;

	/** One enemy of level 0's layout, pinned in front of the hero and facing away, so it does not strike. */
	@BeforeClass
	public static void oneEnemyBesideTheHero() {
		newGame(true);
		h = hero();
		waitFor("a landed enemy", () -> enemies()[0].onGround, 5);
		pause(true);
		Player[] all = enemies();
		for (int i = 1; i < all.length; i++) {
			all[i] = null;
		}
		e = all[0];
		e.setSlideLimit(0, 0);
		e.setFacing(2);
		e.setPosition(80, 344);
		h.setPosition(60, 344);
		pause(false);
	}

	static void swing() {
		waitFor("the hero standing", () -> h.isState(1), 20);
		tap(53);
	}

	/** A swing deals (attack - defense) * (100 + level difference) / 100 once; a critical hit doubles it. */
	@Test
	public void a_aSwingHitsOnceAndACriticalDoublesTheDamage() {
		setField(h, "critRate", 0);
		swing();
		waitFor("a hit", () -> e.getHp() < 100, 10);
		frames(3);
		assertEquals(80, e.getHp());
		setField(h, "critRate", 100);
		swing();
		waitFor("a critical hit", () -> e.getHp() < 80, 10);
		frames(3);
		assertEquals(40, e.getHp());
	}

	/** The kill plays the death, pays the exp once; the hero levels up (stats grow, state 20) and still walks; exp carries over. */
	@Test
	public void b_theKillPaysItsExpOnceAndTheHeroLevelsUpAndStaysUnderControl() {
		e.setExp(100);
		swing();
		waitFor("the death animation", () -> e.isState(5), 10);
		waitFor("its end", () -> !e.isActive(), 40);
		waitFor("the level-up", () -> h.getLevel() == 2, 5);
		assertEquals(0, e.getExp());
		assertEquals(0, h.getExp());
		assertEquals(22, h.getMaxHp());
		assertEquals(22, h.getHp());
		assertEquals(21, h.getCritRate());
		waitFor("the level-up animation", () -> h.isState(20), 10);
		int x = h.getX();
		press(RIGHT);
		waitFor("a walk", () -> h.getX() > x, 5);
		release(RIGHT);
		PlayerSprite p = new PlayerSprite();
		p.addProgress(300);
		assertEquals(3, p.getLevel());
		assertEquals(40, p.getExp());
		assertEquals(24, p.getMaxHp());
	}

	/** After its dead time the enemy is moved to its start, and comes back only once that is out of view. */
	@Test
	public void c_theDeadEnemyComesBackAtItsStartOnlyOutOfView() {
		setField(e, "inactiveTicks", 150);
		frames(3);
		assertFalse(e.isActive());
		assertEquals(165, e.getX());
		h.setPosition(450, 344);
		waitFor("the respawn", () -> e.isActive(), 5);
		assertEquals(100, e.getHp());
		assertEquals(2, e.getState());
	}

	/** An enemy's strike costs 9 HP at level 2, knocks the hero back and makes it blink, during which no strike lands. */
	@Test
	public void d_aStrikeKnocksTheHeroBackAndNoStrikeLandsWhileItBlinks() {
		setField(h, "dodgeRate", 0);
		int x = h.getX();
		e.setFacing(1);
		e.setPosition(x + 30, 344);
		waitFor("a strike", () -> h.getHp() < 22, 40);
		assertEquals(13, h.getHp());
		assertTrue(h.invincible);
		waitFor("the knock-back", () -> h.getX() < x - 5, 10);
		e.setPosition(h.getX() + 30, 344);
		e.setState(3);
		waitFor("the second strike's end", () -> e.isState(2), 40);
		assertTrue(h.invincible);
		assertEquals(13, h.getHp());
	}
}
