package app.game;

import static app.game.Play.*;
import static game.engine.system.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.player.PlayerSprite;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DoorStoryOfferTest {
	/** A jump steered with 3 lands on the platform; its door leads to part 1 at the door's spawn, which opens the story offer. */
	@Test
	public void a_theDoorOnThePlatformLeadsToPart1AtItsSpawn() {
		newGame(false);
		PlayerSprite h = hero();
		h.setPosition(440, 344);
		tap(51);
		assertEquals(7, h.getVelocityX());
		waitFor("the platform", () -> h.onGround && h.getY() == 272, 20);
		press(RIGHT);
		waitFor("the door", () -> get("state") == 2, 20);
		release(RIGHT);
		waitFor("part 1", () -> get("state") == 1, 60);
		assertEquals(1, get("variant"));
		assertEquals(1, GameConfig.mapIndex);
		assertEquals(3, enemies().length);
		assertEquals(50, h.getX());
		assertEquals(344, h.getY());
		waitFor("the story offer", message(106), 100);
	}

	/** "Yes" shows "sending"; the stand-in answers unpaid: failure and retry; retry offers again; "no" refuses and goes to the cover. */
	@Test
	public void b_theStoryOfferIsAnsweredUnpaidAndItsRefusalGoesBackToTheCover() {
		tap(SOFT_LEFT);
		assertEquals(101, get("dialogType"));
		assertEquals("短信发送中", field(field(world(), "dialog"), "text"));
		waitFor("failure, retry?", message(103), 60);
		assertFalse(world().smsSent);
		assertEquals(0, get("flagBits") & 1);
		tap(SOFT_LEFT);
		waitFor("the offer again", message(106), 100);
		tap(SOFT_RIGHT);
		waitFor("the refusal", message(107), 20);
		waitFor("its track", playing("lsel"), 20);
		tap(53);
		waitFor("the cover", state(2), 60);
		assertFalse(controller().inGame);
	}
}
