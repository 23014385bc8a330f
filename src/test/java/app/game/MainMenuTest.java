/*
 * Walks the cover's main menu with sound off: the ring of seven entries and their labels, sound
 * settings, help and about pages, the more-games screen from the soft key, and pause and resume.
 * The tests run in name order on one shared controller. Each ends back on the menu so the next can
 * step on from that entry, and the last one leaves for play.
 */
package app.game;

import static game.engine.system.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.engine.system.GameScreen;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
	/**
	 * LABEL is the colour of an entry's label and TITLE the colour of page headings; entry 3 draws
	 * in red instead.
	 */
	static final int LABEL = 14905474, TITLE = 12992277;
	static GameController c;

	@BeforeClass
	public static void soundOff() {
		toMainMenu(false);
		c = controller();
	}

	/**
	 * Taps key, then checks the entry index and that label is drawn centred at (64, 90) in that
	 * entry's colour.
	 */
	static void step(int key, int entry, String label) {
		tap(key);
		assertEquals(entry, c.menu.menuEntry);
		waitFor(label, showing(label, 64, 90, Graphics.TOP | Graphics.HCENTER, entry == 3 ? 0xFF0000 : LABEL, entry == 3 ? 0xFF0000 : LABEL), 10);
	}

	static void shows(String s, int x, int y, int anchor) {
		waitFor(s, showing(s, x, y, anchor, TITLE, TITLE), 10);
	}

	static Object music() {
		return field(GameController.class, "currentMusic");
	}

	static Condition playing(final String track) {
		return new Condition() {
			public boolean holds() {
				return track.equals(music());
			}
		};
	}

	static Object body() {
		return field(field(c.menu, "labelRenderer"), "text");
	}

	@Test
	public void a_entriesWrapBothWaysAndSkipLoadWithoutASaveTheFirstTwoSwapWithOne() {
		waitFor("new game", showing(Texts.get(150), 64, 90, Graphics.TOP | Graphics.HCENTER, LABEL, LABEL), 10);
		waitFor("more games", showing("更多游戏", 126, 125, Graphics.BOTTOM | Graphics.RIGHT, 0xFF0000, 0xFF0000), 10);
		String[] labels = { Texts.get(152), "QQ游戏中心", Texts.get(153), Texts.get(154), Texts.get(155), Texts.get(150) };
		// Without a save, RIGHT visits 2, 3, 4, 5, 6 and wraps to 0, which (i + 2) % 7 reproduces
		// for i from 0 to 5.
		for (int i = 0; i < 6; i++) {
			step(RIGHT, (i + 2) % 7, labels[i]);
		}
		step(LEFT, 6, Texts.get(155));
		step(RIGHT, 0, Texts.get(150));
		step(RIGHT, 2, Texts.get(152));
		step(LEFT, 0, Texts.get(150));
		// Writing 1 under key 1 marks a save, so after loadSaveFlags RIGHT from 0 stops at entry
		// 1, which now shows text 150 while entry 0 shows text 151.
		GameScreen.writeRecord(1, 1, 0);
		c.world.loadSaveFlags();
		step(RIGHT, 1, Texts.get(150));
		step(LEFT, 0, Texts.get(151));
		// Clearing the mark restores the no-save ring for the later tests.
		GameScreen.writeRecord(0, 1, 0);
		c.world.loadSaveFlags();
	}

	@Test
	public void b_soundSettingsToggleWithBothKeysSaveAndPlayTheCoverTrack() {
		// Sound was switched off for this class, so no track plays yet.
		assertEquals("", music());
		step(RIGHT, 2, Texts.get(152));
		tap(SELECT);
		waitFor("sound settings", state(11), 10);
		shows(Texts.get(24), 64, 5, Graphics.TOP | Graphics.HCENTER);
		shows(Texts.get(90), 98, 64, Graphics.BOTTOM | Graphics.RIGHT);
		// RIGHT and LEFT both toggle sound, giving on, off, on with audioMode 30 or 0.
		int[] keys = { RIGHT, RIGHT, LEFT };
		for (int i = 0; i < 3; i++) {
			tap(keys[i]);
			boolean on = i != 1;
			assertEquals(on ? 30 : 0, GameScreen.audioMode);
			shows(Texts.get(on ? 89 : 90), 98, 64, Graphics.BOTTOM | Graphics.RIGHT);
			// Dropping the cached table makes readRecord read key 0 back from the store, so the
			// setting must have been saved.
			setField(GameScreen.class, "records", null);
			assertEquals(GameScreen.audioMode, GameScreen.readRecord(0, 0));
			waitFor("the track", playing(on ? "cover" : ""), 20);
		}
		tap(SOFT_RIGHT);
		waitFor("the menu", state(2), 10);
	}

	@Test
	public void c_helpStepsTwoPagesBothWaysAndGoesBack() {
		step(RIGHT, 3, "QQ游戏中心");
		step(RIGHT, 4, Texts.get(153));
		tap(SELECT);
		waitFor("help", state(3), 10);
		shows(Texts.get(15), 64, 5, Graphics.TOP | Graphics.HCENTER);
		assertEquals(GameController.textBank.getEntry(3), body());
		int[] keys = { RIGHT, RIGHT, LEFT };
		for (int i = 0; i < 3; i++) {
			tap(keys[i]);
			// The expected page runs 5, 1, 5; page p shows heading text 14 + p and text-bank entry
			// 3 + p.
			int page = i == 1 ? 1 : 5;
			shows(Texts.get(14 + page), 64, 5, Graphics.TOP | Graphics.HCENTER);
			assertEquals(GameController.textBank.getEntry(3 + page), body());
		}
		tap(SOFT_RIGHT);
		waitFor("the menu", state(2), 10);
	}

	@Test
	public void d_aboutShowsItsPageAndGoesBack() {
		step(RIGHT, 5, Texts.get(154));
		tap(SELECT);
		waitFor("about", state(12), 10);
		shows(Texts.get(25), 64, 5, Graphics.TOP | Graphics.HCENTER);
		assertEquals(GameController.textBank.getEntry(2), body());
		tap(SOFT_RIGHT);
		waitFor("the menu", state(2), 10);
	}

	@Test
	public void e_moreGamesFromTheSoftKeyStepsBothWaysAndGoesBack() {
		tap(SOFT_RIGHT);
		waitFor("more games", state(126), 10);
		String[] first = { "哆啦A梦古巴比", "缠住你？拴住你", "与哆啦A梦和大" };
		int[] keys = { RIGHT, RIGHT, RIGHT, LEFT };
		// gameChoice runs from 1 to 3 and wraps both ways: RIGHT from 1 gives 2, 3, 1, then LEFT
		// from 1 gives 3.
		int[] games = { 2, 3, 1, 3 };
		for (int i = 0; i < 4; i++) {
			tap(keys[i]);
			assertEquals(games[i], field(c, "gameChoice"));
			waitFor(first[games[i] - 1], showing(first[games[i] - 1], 64, 45, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x006699), 10);
		}
		tap(SOFT_RIGHT);
		waitFor("the menu", state(2), 10);
		// Leaving with the soft key sends no platform request, unlike the game-centre entry.
		assertTrue(requests.isEmpty());
		waitFor("the cover track", playing("cover"), 20);
	}

	@Test
	public void f_pauseStopsTheTrackAndResumeReplaysItAndForgetsHeldKeys() {
		press(RIGHT);
		frames(2);
		int entry = c.menu.menuEntry;
		// pauseApp stops the track; startApp replays the cover track and clears pressedKeys, so
		// the held RIGHT no longer moves the entry.
		STA.instance.pauseApp();
		assertEquals("", music());
		frames(3);
		STA.instance.startApp();
		assertEquals("cover", music());
		frames(3);
		assertEquals(0, GameScreen.pressedKeys);
		assertEquals(entry, c.menu.menuEntry);
		release(RIGHT);
	}

	@Test
	public void g_soundSettingsOpenedFromPlayPlayTheWorldTrack() {
		// Entry 0 starts a new game.
		while (c.menu.menuEntry != 0) {
			tap(RIGHT);
		}
		tap(SELECT);
		waitFor("play", worldState(1), 300);
		tap(SOFT_LEFT);
		for (int i = 0; i < 3; i++) {
			tap(DOWN);
		}
		tap(SELECT);
		waitFor("sound settings", state(11), 10);
		// Sound is on by now, so the first LEFT turns it off and the second turns it on again,
		// resuming the world's track instead of the cover's.
		tap(LEFT);
		assertEquals("", music());
		tap(LEFT);
		waitFor("the world's track", playing("slbg"), 20);
		tap(SOFT_RIGHT);
		waitFor("play", state(6), 10);
	}
}
