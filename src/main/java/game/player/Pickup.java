package game.player;

/**
 * A map item (kind 24 health, 26 door) placed from the map's object list. Its body box is
 * centred on x and stands on the foot point.
 */
public final class Pickup extends Entity {
	private int value;
	private int kind;
	private int amount;

	public void setSize(int s) {
		this.width = s;
		this.height = s;
		this.offsetX = s / 2;
		this.offsetY = s;
	}

	public int getValue() {
		return this.value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getKind() {
		return this.kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}
}
