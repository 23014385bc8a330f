/*
 * Tests persistence through GameScreen's record table: a saved slot and the purchase flags
 * surviving a fresh start, the payment counter, stored values being overwritten, and how the three
 * save slots lay out their keys. The tests run in name order on one game. restart() mimics a fresh
 * start by dropping the in-memory table and re-reading the save flags and progress.
 */
package app.game;

import static game.engine.system.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.engine.system.GameScreen;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordStoreTest {
	static GameController c;

	@BeforeClass
	public static void play() {
		Play.newGame(true);
		c = controller();
	}

	/** A new start: the in-memory table is gone and the world re-reads the store. */
	static void restart() {
		setField(GameScreen.class, "records", null);
		// Resetting saveFlags and flagBits first means the later asserts see only what
		// loadSaveFlags reads back.
		c.world.saveFlags = new byte[3];
		setField(c.world, "flagBits", new Integer(0));
		c.world.loadSaveFlags();
		c.world.loadProgress();
	}

	static Hashtable table() {
		return (Hashtable) field(GameScreen.class, "records");
	}

	@Test
	public void a_aSavedSlotAndThePurchaseFlagsSurviveANewStart() {
		Play.hero().setHp(9);
		setField(c.world, "flagBits", new Integer(0x10));
		// A paid result raises the payment counter, so flagBits 0x10 becomes 0x12 after the
		// reload.
		c.onPayResult(1);
		tap(SOFT_LEFT);
		tap(DOWN);
		tap(SELECT);
		tap(UP);
		tap(SELECT);
		SaveLoadTest.popupWait(1);
		tap(SELECT);
		SaveLoadTest.popupWait(0);
		tap(SOFT_RIGHT);
		restart();
		assertEquals(0x12, ((Integer) field(c.world, "flagBits")).intValue());
		assertEquals(1, c.world.saveFlags[2]);
		tap(DOWN);
		tap(SELECT);
		tap(UP);
		tap(SELECT);
		waitFor("the level select", worldState(6), 100);
		assertEquals(9, Play.hero().getHp());
	}

	@Test
	public void b_theCounterCountsPaymentsInThreeBitsBesideTheBoughtBits() {
		setField(c.world, "flagBits", new Integer(0x11));
		// The counter adds 2 per payment within bits 1 to 3: seven payments take 0x11 to 0x1F, the
		// eighth wraps it back to 0x11, and bits 0 and 4 stay set.
		for (int i = 0; i < 7; i++) {
			c.onPayResult(1);
		}
		// Key 28276 holds the flag word in the store.
		assertEquals(0x1F, GameScreen.readRecord(28276, 0));
		c.onPayResult(1);
		assertEquals(0x11, GameScreen.readRecord(28276, 0));
		// A failed result (-1) leaves the flags unchanged.
		c.onPayResult(-1);
		assertEquals(0x11, ((Integer) field(c.world, "flagBits")).intValue());
	}

	@Test
	public void c_aSecondSaveReplacesTheStoredValuesAndMissingKeysReadZero() {
		GameScreen.writeRecord(-5, 9985, 0);
		GameScreen.saveRecords();
		// The second write and save replace the first value, and an index never written under the
		// same key reads 0.
		GameScreen.writeRecord(Integer.MAX_VALUE, 9985, 0);
		GameScreen.saveRecords();
		restart();
		assertEquals(Integer.MAX_VALUE, GameScreen.readRecord(9985, 0));
		assertEquals(0, GameScreen.readRecord(9985, 1));
	}

	@Test
	public void d_theThreeSlotsUseDisjointKeysApartFromSettingsAndFlags() {
		Hashtable[] slots = new Hashtable[3];
		for (int s = 0; s < 3; s++) {
			setField(GameScreen.class, "records", new Hashtable());
			c.world.writeSaveData(s);
			slots[s] = table();
			// No slot writes key 0, the sound setting, or key 28276, the flags.
			assertFalse(slots[s].containsKey(new Integer(0)) || slots[s].containsKey(new Integer(28276)));
		}
		assertEquals(slots[0].size(), slots[2].size());
		for (int s = 0; s < 3; s++) {
			for (java.util.Enumeration e = slots[s].keys(); e.hasMoreElements();) {
				Object k = e.nextElement();
				// Each key a slot writes is absent from the other two slots.
				assertTrue(!slots[(s + 1) % 3].containsKey(k) && !slots[(s + 2) % 3].containsKey(k));
			}
		}
	}
}
