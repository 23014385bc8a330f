package game.player;

import app.game.GameConfig;

import javax.microedition.lcdui.Canvas;

/**
 * The base of everything that lives on the map: the hero (PlayerSprite), the enemies (Player)
 * and the pickups. It holds the foot-point position, motion, facing, state, stats, the body and
 * attack boxes, the animation and the effect slots.
 */
public abstract class Entity {
	protected int x, y, velocityX, velocityY;
	/** Facing: 1 = left (drawn mirrored), 2 = right. */
	protected int direction;
	/** 1 or 2 = sign of the last non-zero velocityX, 0 = never moved. */
	protected int moveDirection;
	public boolean onGround;

	protected int state;
	protected boolean active = true;
	protected int inactiveTicks;
	public boolean attacking;
	protected boolean coolingDown;
	protected int cooldownTicks, deathPhase;
	protected boolean autoStop;

	public boolean invincible;
	protected int invincibleTimer, idleTimer;
	protected boolean descending;
	public boolean jumpLocked;
	protected boolean hovering;
	public int autoMoveTicks;
	public boolean autoMoving;

	/** maxHealth is an enemy's maximum, healthMax the hero's; experience is an enemy's reward and the hero's exp. */
	protected int health, maxHealth, healthMax, level, attack, defense, experience, attackPower, critRate, defenseValue, dodgeRate,
			gold, medals, crystals, keys, skillPoints, loot, hitEffect, lastHit = -1;

	/** Body box config; offsetX is measured from the facing side. */
	public int width, height, offsetX, offsetY;
	/** Attack box config. */
	protected int hitW, hitH, hitOffX, hitOffY;
	/** Body and attack rects in world space. */
	public int bodyX, bodyY, bodyWidth, bodyHeight, attackX, attackY, attackWidth, attackHeight;

	protected Frame animation = new Frame();
	protected Frame overlay;
	protected Sprite[] sprites;
	/** Effect slots and their remaining ticks. */
	protected Frame[] frames;
	protected int[] frameTimes;
	protected Entity pointerHandler;

	/**
	 * Takes the sprite set of label (a GameConfig label) as the animation's frame table.
	 */
	public void load(String label) {
		if (this.sprites == null) {
			this.sprites = new Sprite[1];
		}
		this.sprites[0] = SpriteLoader.get(label);
		this.animation.setSheet(this.sprites[0]);
	}

	public void load(int labelIndex, Canvas canvas, int x, int y) {
		this.load(GameConfig.labels[labelIndex]);
		this.setPosition(x, y);
	}

	public void update() {
	}

	/**
	 * Rebuilds the body and attack rects.
	 */
	public void updateBounds() {
	}

	public void setState(int s) {
		this.state = s;
	}

	/**
	 * A signed change of health.
	 */
	public void takeDamage(int delta) {
		this.health += delta;
	}

	/**
	 * Reacts to a target at (x, y).
	 */
	public void trackTarget(int x, int y) {
	}

	/**
	 * Clears the velocity and the inactive count.
	 */
	public void reset() {
		this.velocityX = 0;
		this.velocityY = 0;
		this.inactiveTicks = 0;
	}

	public boolean isType(int type) {
		return false;
	}

	public void handlePointer(int x, int y) {
		if (this.pointerHandler != null) {
			this.pointerHandler.handlePointer(x, y);
		}
		this.onPointer(x, y);
	}

	public void onPointer(int x, int y) {
	}

	/**
	 * Recomputes the stats derived from the level.
	 */
	public void initStats() {
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getVelocityX() {
		return this.velocityX;
	}

	public int getVelocityY() {
		return this.velocityY;
	}

	/**
	 * Also records the direction of a non-zero velocity for getMoveDirection.
	 */
	public void setVelocityX(int vx) {
		this.velocityX = vx;
		if (vx < 0) {
			this.moveDirection = 1;
		} else if (vx > 0) {
			this.moveDirection = 2;
		}
	}

	public void setVelocityY(int vy) {
		this.velocityY = vy;
	}

	public int getMoveDirection() {
		return this.moveDirection;
	}

	public int getFacing() {
		return this.direction;
	}

	public void setFacing(int direction) {
		this.direction = direction;
	}

	public int getState() {
		return this.state;
	}

	public boolean isState(int s) {
		return this.state == s;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getDeadTime() {
		return this.inactiveTicks;
	}

	public boolean isHovering() {
		return this.hovering;
	}

	public void setHovering(boolean hovering) {
		this.hovering = hovering;
	}

	public boolean wasHitBy(int attackState) {
		return this.lastHit == attackState;
	}

	public void setLastHit(int attackState) {
		this.lastHit = attackState;
	}

	public int getLevel() {
		return this.level;
	}

	public void setLevel(int level) {
		this.level = level;
		this.initStats();
	}

	public int getHp() {
		return this.health;
	}

	public void setHp(int hp) {
		this.health = hp;
	}

	public int getMaxHp() {
		return this.healthMax;
	}

	public int getAttack() {
		return this.attack;
	}

	public int getDefense() {
		return this.defense;
	}

	public int getExp() {
		return this.experience;
	}

	public void setExp(int exp) {
		this.experience = exp;
	}

	public int getCritRate() {
		return this.critRate;
	}

	public int getDodgeRate() {
		return this.dodgeRate;
	}

	public int getHitEffect() {
		return this.hitEffect;
	}

	public int getLoot() {
		return this.loot;
	}

	public void setLoot(int loot) {
		this.loot = loot;
	}

	public int getGold() {
		return this.gold;
	}

	public void setGold(int gold) {
		this.gold = gold;
	}

	public int getMedals() {
		return this.medals;
	}

	public void setMedals(int medals) {
		this.medals = medals;
	}

	public int getCrystals() {
		return this.crystals;
	}

	public void setCrystals(int crystals) {
		this.crystals = crystals;
	}

	public int getKeys() {
		return this.keys;
	}

	public void setKeys(int keys) {
		this.keys = keys;
	}

	public int getSkillPoints() {
		return this.skillPoints;
	}

	public void setSkillPoints(int skillPoints) {
		this.skillPoints = skillPoints;
	}

	protected void setBounds(int x, int y, int w, int h) {
		this.bodyX = x;
		this.bodyY = y;
		this.bodyWidth = w;
		this.bodyHeight = h;
	}

	protected void setAttackBounds(int x, int y, int w, int h) {
		this.attackX = x;
		this.attackY = y;
		this.attackWidth = w;
		this.attackHeight = h;
	}

	/**
	 * Whether the body boxes overlap, both computed from the box config and the position (not
	 * from the rects, which pickups never build). A box of size 0 touches nothing.
	 */
	public boolean touches(Entity o) {
		if (this.width == 0 || this.height == 0 || o.width == 0 || o.height == 0) {
			return false;
		}
		int left = this.direction == 2 ? this.x - this.offsetX : this.x + this.offsetX - this.width;
		int otherLeft = o.direction == 2 ? o.x - o.offsetX : o.x + o.offsetX - o.width;
		int top = this.y - this.offsetY;
		int otherTop = o.y - o.offsetY;
		return left < otherLeft + o.width && otherLeft < left + this.width && top < otherTop + o.height && otherTop < top + this.height;
	}

	public Frame getAnimation() {
		return this.animation;
	}

	public void setProgram(CodeBuilder p) {
		this.animation.setProgram(p);
	}

	protected void drawBase(int x, int y) {
		this.animation.draw(x, y, -1, 100, this.direction == 2 ? 0 : 2);
	}

	/**
	 * Shows cell cell of ImageBank imageId at world (x, y) for 6 ticks in a free effect slot.
	 */
	public void spawnEffect(int imageId, int cell, int x, int y) {
		for (int i = 0; i < this.frames.length; i++) {
			if (this.frameTimes[i] <= 0) {
				if (this.frames[i] == null) {
					this.frames[i] = new Frame();
				}
				this.frames[i].showCell(imageId, cell);
				this.frames[i].x = x;
				this.frames[i].y = y;
				this.frameTimes[i] = 6;
				return;
			}
		}
	}

	/**
	 * Draws each live effect slot relative to the camera and ages it by one tick.
	 */
	public void drawEffects(int camX, int camY) {
		for (int i = 0; i < this.frames.length; i++) {
			if (this.frameTimes[i] > 0) {
				this.frames[i].draw(this.frames[i].x - camX, this.frames[i].y - camY);
				this.frameTimes[i]--;
			}
		}
	}
}
