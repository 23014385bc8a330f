/*
 * Tests the text tables and DialogBox layout and paging directly, with the game loop paused so
 * that it does not run alongside these calls. Texts.get and GameController.textBank are separate
 * tables, and a Texts file holds number=text lines. DialogBox wraps text by pixel width and breaks
 * at the bar character given to layout. It fits lines per page to the height and turns pages by
 * itself as drawPage is called.
 */
package game.engine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.GameController;
import app.game.Texts;
import game.engine.system.GameHarness;
import game.engine.system.GameScreen;

public class TextsAndDialogBoxTest {
	@BeforeClass
	public static void start() {
		GameHarness.start().hideNotify();
		GameHarness.frames(2);
	}

	private static DialogBox box(String text, int w, int h) {
		DialogBox d = new DialogBox();
		d.setText(text);
		d.layout(w, h, '|');
		return d;
	}

	private static String repeat(String s, int n) {
		StringBuffer b = new StringBuffer();
		while (n-- > 0) {
			b.append(s);
		}
		return b.toString();
	}

	/** Dark pixels in rows y0..y1-1 of what drawPage draws at (0, 0) into a fresh image. */
	private static int drawnRows(DialogBox d, int y0, int y1) {
		Graphics saved = GameScreen.graphics;
		Image img = Image.createImage(128, 128);
		// drawPage draws through GameScreen.graphics, so that field is pointed at a fresh image
		// and restored right after.
		GameScreen.graphics = img.getGraphics();
		d.drawPage(0, 0, Graphics.TOP | Graphics.LEFT, false, false);
		GameScreen.graphics = saved;
		int[] px = new int[128 * (y1 - y0)];
		img.getRGB(px, 0, 128, 0, y0, 128, y1 - y0);
		int n = 0;
		for (int i = 0; i < px.length; i++) {
			// A new mutable image starts white, so every other pixel counts as ink.
			n += (px[i] & 0xffffff) != 0xffffff ? 1 : 0;
		}
		return n;
	}

	@Test
	public void uiTableAndLongTextTableAreKeptApartAndUnknownIndicesAreEmpty() {
		assertEquals("确定", Texts.get(0));
		assertEquals("是", Texts.get(2));
		assertTrue(GameController.textBank.getEntry(2).startsWith("一款横版"));
		// Index 153 has different text in the two tables, so neither lookup falls through to the
		// other.
		assertEquals("游戏指南", Texts.get(153));
		assertEquals("Game", GameController.textBank.getEntry(153));
		// Missing and negative indices give an empty string rather than null.
		assertEquals("", Texts.get(5));
		assertEquals("", Texts.get(-1));
		assertEquals("", GameController.textBank.getEntry(0));
	}

	@Test
	public void linesAreNumberEqualsTextAndOthersAreComments() {
		Texts t = new Texts("/texts-rules.txt");
		// Only the first '=' splits the number from the text, so a later '=' and '|' stay in the
		// text.
		assertEquals("seven=|x", t.getEntry(7));
		assertEquals("", t.getEntry(8));
		assertEquals("ten", t.getEntry(10));
		assertEquals("last", t.getEntry(12));
	}

	@Test
	public void wrapsCharacterByCharacterAtTheWidthAndBreaksAtBar() {
		// "中" is 9 px wide in the emulator's small font: 12 fill 108 px.
		assertEquals(1, box(repeat("中", 12), 108, 88).lineCount);
		assertEquals(2, box(repeat("中", 13), 108, 88).lineCount);
		assertEquals(2, box(repeat("中", 12), 107, 88).lineCount);
		assertEquals(2, box("ab|cd", 108, 88).lineCount);
		// Two bars in a row leave an empty line between ab and cd.
		assertEquals(3, box("ab||cd", 108, 88).lineCount);
	}

	@Test
	public void markersTakeNoWidthAndStayAcrossSetText() {
		DialogBox d = new DialogBox();
		d.setMarker('=');
		d.setText("=" + repeat("中", 12) + "=");
		assertEquals(1, d.lineCount);
		// box sets no marker, so here the two '=' take width and push the text past 108 px onto a
		// second line.
		assertEquals(2, box("=" + repeat("中", 12) + "=", 108, 88).lineCount);
	}

	@Test
	public void linesPerPageComeFromTheHeight() {
		String seven = "a|a|a|a|a|a|a";
		assertTrue(box(seven, 108, 88).isComplete());
		// Seven lines need more than 83 px and no more than 88.
		assertFalse(box(seven, 108, 83).isComplete());
		// A height below one line still shows one line, so a single line is complete but two lines
		// are not.
		assertFalse(box("a|a", 108, 5).isComplete());
		assertTrue(box("a", 108, 5).isComplete());
	}

	@Test
	public void drawPageTurnsPagesByItselfAndStopsOnTheLast() {
		DialogBox d = box("a|a|a|a|a|a|a|a|a|a|a|a|a|a|WWWW", 108, 88);
		for (int i = 0; i < 79; i++) {
			d.drawPage(0, 0, Graphics.TOP | Graphics.LEFT, false, false);
		}
		// The 80th draw reaches the last page, and the 200 draws after it stay there.
		assertFalse(d.isComplete());
		d.drawPage(0, 0, Graphics.TOP | Graphics.LEFT, false, false);
		assertTrue(d.isComplete());
		for (int i = 0; i < 200; i++) {
			d.drawPage(0, 0, Graphics.TOP | Graphics.LEFT, false, false);
		}
		// The last page holds only WWWW, which is drawn within the top 12 rows.
		assertTrue(drawnRows(d, 0, 12) > 0);
		assertEquals(0, drawnRows(d, 12, 128));
		// New text starts again from its first page.
		d.setText("a|a|a|a|a|a|a|a");
		assertFalse(d.isComplete());
	}
}
