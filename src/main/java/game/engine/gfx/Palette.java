package game.engine.gfx;

/**
 * A colour swap: the colours in from are shown as the colours at the same places in to.
 */
public class Palette {
	public final int[] from;
	public final int[] to;

	public Palette(int[] from, int[] to) {
		this.from = from;
		this.to = to;
	}
}
