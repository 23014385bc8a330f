/*
 * Drives the save and load screens by key taps on one running game, then checks the view state,
 * the save flags, the in-memory record store and the hero and world values. The tests run in name
 * order and share that game, so each one starts from the screen and the record the previous one
 * left. Test a writes slot 0, b overwrites it, and c and d load it back.
 */
package app.game;

import static game.engine.system.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.engine.system.GameHarness.Condition;
import game.engine.system.GameScreen;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
	static GameController c;

	@BeforeClass
	public static void play() {
		Play.newGame(true);
		c = controller();
	}

	static int popup(String name) {
		return ((Integer) field(controller().menu, name)).intValue();
	}

	/** The save screen's popup of the given kind has grown and takes keys; kind 0: no popup. */
	static void popupWait(final int kind) {
		waitFor("popup " + kind, new Condition() {
			public boolean holds() {
				boolean open = ((Boolean) field(controller().menu, "popupOpen")).booleanValue();
				// Kind 0 waits for the popup to close. Any other kind waits until that popup is
				// open and fully grown: for example, a height of 80 needs popupAnim 4, as 20 + 4 ×
				// 15 = 80.
				return kind == 0 ? !open : open && popup("popupKind") == kind
						&& 20 + popup("popupAnim") * 15 >= popup("popupHeight");
			}
		}, 20);
	}

	/** Sets the progress a record holds: hero level and HP, level 2 open, 42 minutes played. */
	static void progress(int level, int hp, boolean second, int minutes) {
		Play.hero().setLevel(level);
		Play.hero().setHp(hp);
		((boolean[]) field(c.world, "unlocked"))[1] = second;
		// unlockRow follows the unlocked flag, and after loading assertProgress expects levelIndex
		// to hold the same 1 or 0.
		setField(c.world, "unlockRow", new Integer(second ? 1 : 0));
		setField(c.world, "minutes", new Integer(minutes));
		setField(c.world, "seconds", new Integer(0));
	}

	static void assertProgress(int level, int hp, boolean second, int minutes) {
		waitFor("the level select", worldState(6), 100);
		assertEquals(level, Play.hero().getLevel());
		assertEquals(hp, Play.hero().getHp());
		assertEquals(second, ((boolean[]) field(c.world, "unlocked"))[1]);
		assertEquals(second ? 1 : 0, ((Integer) field(c.world, "levelIndex")).intValue());
		assertEquals(minutes, ((Integer) field(c.world, "minutes")).intValue());
	}

	@Test
	public void a_saveIntoAnEmptySlotWritesItAndShowsTheNotice() {
		progress(3, 1, false, 0);
		tap(SOFT_LEFT);
		tap(DOWN);
		tap(SELECT);
		assertEquals(6, c.viewState);
		assertEquals(0, c.world.saveFlags[0]);
		// The slot was empty, so SELECT writes at once with no overwrite prompt.
		tap(SELECT);
		assertEquals(1, c.world.saveFlags[0]);
		assertEquals(1, GameScreen.readRecord(1, 0));
		popupWait(1);
		tap(SELECT);
		popupWait(0);
	}

	@Test
	public void b_aUsedSlotAsksToOverwriteAndBackReturnsToTheMenu() {
		progress(3, 7, true, 42);
		tap(SELECT);
		popupWait(2);
		// RIGHT moves the prompt's choice, so the next SELECT closes it without writing, and the
		// record still holds the 1 from test a.
		tap(RIGHT);
		tap(SELECT);
		popupWait(0);
		assertEquals(1, GameScreen.readRecord(8260, 0));
		tap(SELECT);
		popupWait(2);
		// Confirming the overwrite writes the new progress and brings up the notice, after which
		// the record reads 7 instead of 1.
		tap(SELECT);
		popupWait(1);
		assertEquals(7, GameScreen.readRecord(8260, 0));
		tap(SOFT_RIGHT);
		popupWait(0);
		tap(SOFT_RIGHT);
		assertTrue(worldState(4).holds());
	}

	@Test
	public void c_loadSkipsAnEmptySlotAndOpensTheLevelSelectAtTheRecord() {
		// Spoils the in-memory values so that only a real load can bring back 3, 7, the second
		// level and 42.
		progress(1, 20, false, 0);
		tap(DOWN);
		tap(SELECT);
		assertEquals(5, c.viewState);
		tap(DOWN);
		// The slot below is empty, so SELECT leaves the load view open.
		tap(SELECT);
		assertEquals(5, c.viewState);
		tap(UP);
		tap(SELECT);
		assertProgress(3, 7, true, 42);
	}

	@Test
	public void d_mainMenuContinueLoadsTheRecord() {
		tap(SELECT);
		waitFor("play", worldState(1), 300);
		progress(1, 20, false, 0);
		tap(SOFT_LEFT);
		tap(UP);
		tap(SELECT);
		// Leaving play goes through a confirm dialog before the main menu appears.
		InGameMenuTest.dialogWait();
		tap(SELECT);
		waitFor("the main menu", state(2), 100);
		// Continue is only useful because test b left a saved record.
		assertFalse(c.world.isSaveEmpty());
		tap(SELECT);
		assertEquals(5, c.viewState);
		tap(SELECT);
		waitFor("the stage", state(6), 20);
		assertProgress(3, 7, true, 42);
	}
}
