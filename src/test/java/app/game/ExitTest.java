/*
 * Checks that the main menu's last entry opens the more-games screen, and that its right soft key
 * ends the application without sending any platform request.
 */
package app.game;

import static game.engine.system.GameHarness.*;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitEntryShowsMoreGamesWhoseBackKeyEnds() {
		toMainMenu(true);
		// With no save, LEFT wraps from entry 0 round to entry 6.
		tap(LEFT);
		tap(SELECT);
		waitFor("more games", state(126), 10);
		waitFor("the first game", showing("哆啦A梦古巴比", 64, 45, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x006699), 10);
		tap(SOFT_RIGHT);
		waitFor("the end", ended(), 20);
		assertTrue(requests.isEmpty());
	}
}
