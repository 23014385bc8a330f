package game.player;

/**
 * An animation program: the frame ids (opcodes) to show in turn, whether the program loops, and
 * how many extra ticks each position is held. OpcodeSequences builds them; Frame plays them.
 */
public final class CodeBuilder {
	int[] ops = new int[8];
	int size;
	boolean loop;
	int hold;

	/**
	 * A program that plays once.
	 */
	CodeBuilder() {
		this(false);
	}

	CodeBuilder(boolean loop) {
		this.loop = loop;
	}

	void setLoop(boolean loop) {
		this.loop = loop;
	}

	/**
	 * Appends one frame id.
	 */
	void emit(int frameId) {
		if (this.size == this.ops.length) {
			int[] grown = new int[this.size * 2];
			System.arraycopy(this.ops, 0, grown, 0, this.size);
			this.ops = grown;
		}
		this.ops[this.size++] = frameId;
	}

	/**
	 * Each position is shown for 1 + hold ticks.
	 */
	void setHold(int hold) {
		this.hold = hold;
	}
}
