package game.engine.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import game.engine.system.GameScreen;

/**
 * A block of text wrapped into lines for the menus and dialogs. A break character forces a new
 * line, and text between two marker characters is drawn in the highlight colour. It draws on
 * GameScreen.graphics with GameScreen.font.
 */
public class DialogBox {
	/** Frames between two lines of the scrolling box. */
	private static final int SCROLL_FRAMES = 20;
	/** Frames between two pages of drawPage. */
	private static final int PAGE_FRAMES = 40;

	/** The number of lines after the last layout. */
	public int lineCount;

	private String text = "";
	private int color;
	private int highlightColor;
	private char marker;
	private int width = 108;
	private int height;
	private char breakChar = '|';
	private String[] lines = new String[0];
	/** Whether each line starts inside a highlight. */
	private boolean[] lineHighlight = new boolean[0];
	private int linesPerPage = 1;
	private int page;
	private int scrollLine;
	private int tick;

	/**
	 * Stores the text, goes back to the first page and line and lays it out again with the last
	 * width, height and break character.
	 */
	public void setText(String s) {
		this.text = s == null ? "" : s;
		this.page = 0;
		this.scrollLine = 0;
		this.tick = 0;
		this.layout(this.width, this.height, this.breakChar);
	}

	/**
	 * @param normal the text colour.
	 * @param highlight the colour of text between two markers.
	 */
	public void setColors(int normal, int highlight) {
		this.color = normal;
		this.highlightColor = highlight;
	}

	public void setColor(int c) {
		this.setColors(c, c);
	}

	/**
	 * @param m the character that toggles the highlight; it is neither drawn nor measured.
	 */
	public void setMarker(char m) {
		this.marker = m;
	}

	/**
	 * Wraps the text character by character into lines no wider than w pixels; br forces a
	 * break. Sets lineCount and the number of lines a page of height h holds.
	 */
	public void layout(int w, int h, char br) {
		this.width = w;
		this.height = h;
		this.breakChar = br;
		this.linesPerPage = Math.max(1, h / GameScreen.fontHeight);
		Font font = GameScreen.font;
		Vector found = new Vector();
		Vector highlights = new Vector();
		boolean highlight = false;
		boolean lineHighlighted = false;
		int start = 0;
		int lineWidth = 0;
		int length = this.text.length();
		for (int i = 0; i < length; ++i) {
			char c = this.text.charAt(i);
			if (c == br) {
				found.addElement(this.text.substring(start, i));
				highlights.addElement(new Boolean(lineHighlighted));
				start = i + 1;
				lineWidth = 0;
				lineHighlighted = highlight;
			} else if (this.marker != 0 && c == this.marker) {
				highlight = !highlight;
			} else {
				int cw = font.charWidth(c);
				if (lineWidth + cw > w && lineWidth > 0) {
					found.addElement(this.text.substring(start, i));
					highlights.addElement(new Boolean(lineHighlighted));
					start = i;
					lineWidth = 0;
					lineHighlighted = highlight;
				}
				lineWidth += cw;
			}
		}
		if (start < length) {
			found.addElement(this.text.substring(start));
			highlights.addElement(new Boolean(lineHighlighted));
		}
		this.lineCount = found.size();
		this.lines = new String[this.lineCount];
		this.lineHighlight = new boolean[this.lineCount];
		for (int i = 0; i < this.lineCount; ++i) {
			this.lines[i] = (String) found.elementAt(i);
			this.lineHighlight[i] = ((Boolean) highlights.elementAt(i)).booleanValue();
		}
	}

	/**
	 * Lays the text out with '|' as the break, for a box of w by h pixels.
	 */
	public void setSize(int w, int h) {
		this.layout(w, h, '|');
	}

	/**
	 * Draws the lines inside the box set by setSize at (x, y), clipped to it. With scroll and a
	 * text taller than the box, the text moves on one line every SCROLL_FRAMES frames and, after
	 * a pause on the last lines, starts again at the top.
	 */
	public void draw(int x, int y, int anchor, boolean scroll, boolean unused) {
		Graphics g = GameScreen.graphics;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, this.width, this.height);
		for (int i = this.scrollLine; i < this.lineCount; ++i) {
			this.drawLine(i, x, y + (i - this.scrollLine) * GameScreen.fontHeight, anchor);
		}
		g.setClip(clipX, clipY, clipW, clipH);
		int last = this.lineCount - this.linesPerPage;
		if (scroll && last > 0) {
			// The first and the last position are held twice as long.
			++this.tick;
			if (this.tick >= ((this.scrollLine == 0 || this.scrollLine == last) ? 2 * SCROLL_FRAMES
					: SCROLL_FRAMES)) {
				this.tick = 0;
				this.scrollLine = this.scrollLine == last ? 0 : this.scrollLine + 1;
			}
		}
	}

	/**
	 * Draws every line from firstLine on, fontHeight apart, each placed with anchor. The caller
	 * clips.
	 */
	public void drawScrolled(int x, int y, String unused, int firstLine, int anchor, boolean unused2) {
		for (int i = firstLine; i < this.lineCount; ++i) {
			this.drawLine(i, x, y + (i - firstLine) * GameScreen.fontHeight, anchor);
		}
	}

	/**
	 * Draws the current page. Pages turn by themselves every PAGE_FRAMES frames and stop on the
	 * last.
	 */
	public void drawPage(int x, int y, int anchor, boolean unused, boolean unused2) {
		int first = this.page * this.linesPerPage;
		for (int i = first; i < this.lineCount && i < first + this.linesPerPage; ++i) {
			this.drawLine(i, x, y + (i - first) * GameScreen.fontHeight, anchor);
		}
		if (!this.isComplete() && ++this.tick >= PAGE_FRAMES) {
			this.tick = 0;
			++this.page;
		}
	}

	/**
	 * @return true once the last page is showing.
	 */
	public boolean isComplete() {
		return this.page >= (this.lineCount - 1) / this.linesPerPage;
	}

	/**
	 * Draws t in textColor over an outline in outlineColor: four copies one pixel off in each direction.
	 */
	public static void drawOutlined(String t, int textColor, int outlineColor, int x, int y, int anchor) {
		Graphics g = GameScreen.graphics;
		g.setFont(GameScreen.font);
		g.setColor(outlineColor);
		g.drawString(t, x - 1, y, anchor);
		g.drawString(t, x + 1, y, anchor);
		g.drawString(t, x, y - 1, anchor);
		g.drawString(t, x, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(t, x, y, anchor);
	}

	/**
	 * Draws line i placed with anchor: the width without markers sets the left edge, then the
	 * colour runs are drawn left to right.
	 */
	private void drawLine(int i, int x, int y, int anchor) {
		Graphics g = GameScreen.graphics;
		Font font = GameScreen.font;
		g.setFont(font);
		String line = this.lines[i];
		int w = 0;
		for (int k = 0; k < line.length(); ++k) {
			if (this.marker == 0 || line.charAt(k) != this.marker) {
				w += font.charWidth(line.charAt(k));
			}
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
		boolean highlight = this.lineHighlight[i];
		int start = 0;
		for (int k = 0; k <= line.length(); ++k) {
			if (k == line.length() || (this.marker != 0 && line.charAt(k) == this.marker)) {
				String run = line.substring(start, k);
				g.setColor(highlight ? this.highlightColor : this.color);
				g.drawString(run, x, y, vertical | Graphics.LEFT);
				x += font.stringWidth(run);
				highlight = !highlight;
				start = k + 1;
			}
		}
	}
}
