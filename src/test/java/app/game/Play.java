package app.game;

import static game.engine.system.GameHarness.*;

import engine.game.world.map.Scene;
import game.engine.ui.DialogBox;
import game.player.Player;
import game.player.PlayerSprite;

/** Shared steps of the play tests: a new game from the main menu, and the world's private parts. */
final class Play {
	static PlayerSprite hero() {
		return (PlayerSprite) field(world(), "hero");
	}

	static Player[] enemies() {
		return (Player[]) field(world(), "enemies");
	}

	static Scene scene() {
		return (Scene) field(world(), "scene");
	}

	static int get(String name) {
		return ((Number) field(world(), name)).intValue();
	}

	/** The looping track is playing (it is set once the player is ready). */
	static Condition playing(final String track) {
		return () -> track.equals(field(GameController.class, "currentMusic"));
	}

	/** The last track asked for, jingles included. */
	static Object track() {
		return field(field(GameController.class, "music"), "name");
	}

	/** The main menu's first entry (new game, no save yet) up to play in world 0, level 0, part 0. */
	static void newGame(boolean enemies) {
		toMainMenu(true);
		tap(53);
		waitFor("play", worldState(1), 100);
		world().setEnemiesActive(enemies);
	}

	/** Message type has grown, so keys act on it; choice panels also need their whole text shown. */
	static Condition message(final int type) {
		return () -> world().isOpen() && get("dialogType") == type && world().opening && 20 + world().animStep * 15 >= get("dialogHeight")
				&& (type == 107 || ((DialogBox) field(world(), "dialog")).isComplete());
	}

	/** Stops the game loop (and resumes it) around changes that must not meet a frame half-way. */
	static void pause(boolean on) {
		if (on) {
			start().hideNotify();
			frames(2);
		} else {
			start().showNotify();
		}
	}
}
