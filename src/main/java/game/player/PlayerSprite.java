/*
 * Models the player character as an Entity with three modes, a numeric state and level-based
 * stats. setState records the new state, fetches its program from
 * OpcodeSequences.sequenceFor(state, mode) and applies per-state effects such as knockback,
 * invincibility and saved positions. update resizes the body and attack boxes for the current mode
 * and state, then handles a queued level-up jump, the invincibility countdown and movement.
 * updateBounds turns those sizes into boxes, so it reflects the sizes left by the last update.
 * Stats come from the base fields and modeTable, are recomputed by initStats and levelUp, and
 * changeHealth and addProgress feed damage and experience into them.
 */
package game.player;

import javax.microedition.lcdui.Canvas;

public final class PlayerSprite extends Entity {
    /**
     * Passed to sequenceFor as the second argument, and used as the index into modeTable by the
     * stat formulas.
     */
    private int mode;
    /**
     * modeTable has three entries, so critRateFor, defenseFor and dodgeRateFor accept only mode 0 to 2.
     */
    private byte[] modeTable;
    /**
     * Reset to energyBase in the constructor and on each level-up; otherwise it changes only
     * through setShownLimit.
     */
    private int shownLimit = 0;
    /**
     * Copied from maxHealth by initStats and levelUp rather than computed by a formula.
     */
    private int energyBase = 0;
    /**
     * Experience needed for the next level, which expCapFor gives as 40 + 60 × level.
     */
    private int expCap = 0;
    /**
     * Set by addProgress after a level-up, and consumed by the next update that finds the sprite
     * on the ground, which then enters state 20.
     */
    private boolean jumpQueued;
    /**
     * Base values the stat formulas start from. Changing them through the setters has no effect on
     * derived stats until initStats or levelUp runs.
     */
    private int baseHealth;
    private int maxHealth;
    private int attack;
    private int baseCritRate;
    private int defense;
    private int bonus;
    /**
     * Becomes 1 on entering state 11 and 0 on entering state 1, and is read through hasAction.
     */
    private int actionState;
    /**
     * Horizontal speed forced on every update while the sprite is airborne in state 3 or 4.
     */
    private int airVelocityX;
    /**
     * Position captured on entering state 3, 9 or 11, unless setState's rules skip the save.
     */
    private int savedX;
    private int savedY;

    public PlayerSprite() {
        level = 1;
        modeTable = new byte[3];
        for (int i = 0; i < 3; i += 1) {
            modeTable[i] = 4;
        }
        setFacing(2);
        // setMode(0) runs setState(1) before any stat is set, so the first program is fetched with
        // state 1 and mode 0, which is key 0.
        setMode(0);
        // These base values must be in place before initStats. At level 1 in mode 0 it yields
        // healthMax 20, attackPower 20, critRate 20, defenseValue 8, dodgeRate 4 and expCap
        // 100.
        baseHealth = 20;
        maxHealth = 100;
        attack = 20;
        baseCritRate = 4;
        defense = 0;
        bonus = 0;
        initStats();
        // Health starts full, and shownLimit starts at energyBase, which initStats copied from
        // maxHealth, so 100.
        health = this.healthMax;
        shownLimit = this.energyBase;
        experience = 0;

        // frames and frameTimes are created only when the Entity part has not already set them,
        // and frameTimes takes its length from frames.
        if (frames == null) {
            frames = new Frame[3];
        }
        if (frameTimes == null) {
            frameTimes = new int[frames.length];
        }
    }

    public final void drawSprite(int camX, int camY) {
        // Facing 2 draws with transform 0, and any other facing with transform 2.
        int transform = direction == 2 ? 0 : 2;
        if (animation != null) {
            if (invincible) {
                // While invincible, even ticks below 8 draw with 4 in place of -1, even ticks from 8
                // on clear the frame, and odd ticks draw normally. Ticks 0 to 6 alternate, 10
                // clears and 11 draws.
                if (invincibleTimer % 2 == 0) {
                    if (invincibleTimer < 8) {
                        animation.draw(x - camX, y - camY, 4, 100, transform);
                    } else {
                        animation.advance();
                    }
                } else {
                    animation.draw(x - camX, y - camY, -1, 100, transform);
                }
            } else {
                animation.draw(x - camX, y - camY, -1, 100, transform);
            }
        }
    }

    /**
     * Draws the overlay, if there is one, before drawBase at the same coordinates.
     */
    public final void drawOverlay(int x, int y) {
        if (overlay != null) {
            overlay.draw(x, y);
        }
        drawBase(x, y);
    }

    /**
     * Resets the body box to the mode's defaults on every call and then overrides it for certain
     * states. Attack box fields are written only in the listed states, so in other states they
     * keep the last values set.
     */
    public final void update() {
        switch (mode) {
            case 0:
                width = 22;
                height = 33;
                offsetX = 12;
                offsetY = 33;
                switch (state) {
                    case 5:
                        width = 21;
                        height = 21;
                        offsetX = 11;
                        offsetY = 21;
                        break;
                    case 11:
                    case 12:
                        hitW = 15;
                        hitH = 10;
                        hitOffX = 10;
                        hitOffY = 22;
                        break;
                    case 13:
                    case 14:
                        // With hitOffX set to -offsetX, the attack box lands exactly on the body
                        // box in both facings. Facing 2 gives x - offsetX, and facing 1 gives
                        // x + offsetX - width, the same as setBounds.
                        hitW = width;
                        hitH = height;
                        hitOffX = -offsetX;
                        hitOffY = offsetY;
                        break;
                    case 15:
                        width = 39;
                        height = 17;
                        offsetX = 20;
                        offsetY = 17;
                        hitW = width;
                        hitH = height;
                        hitOffX = -offsetX;
                        hitOffY = offsetY;
                        break;
                    case 16:
                        // In mode 0 state 16 the body box widens only on animation frames 3 to 8,
                        // and on other frames it keeps the defaults set above.
                        if (animation.getFrame() > 2 && animation.getFrame() < 9) {
                            width = 39;
                            height = 31;
                            offsetX = 19;
                            offsetY = 31;
                        }
                        break;
                }
                break;
            case 1:
                width = 22;
                height = 35;
                offsetX = 12;
                offsetY = 33;
                switch (state) {
                    case 8:
                        width = 38;
                        height = 25;
                        offsetX = 21;
                        offsetY = 25;
                        break;
                    case 11:
                    case 12:
                        hitW = 15;
                        hitH = 10;
                        hitOffX = 10;
                        hitOffY = 22;
                        break;
                    case 13:
                    case 14:
                        // Places the box 3 to 21 pixels ahead of x: from x + 3 to x + 21 when
                        // facing 2, and from x - 21 to x - 3 when facing 1.
                        hitW = 18;
                        hitH = 12;
                        hitOffX = 3;
                        hitOffY = 18;
                        break;
                    case 15:
                        hitW = width;
                        hitH = height;
                        hitOffX = -offsetX;
                        hitOffY = offsetY;
                        break;
                }
                break;
            case 2:
                width = 38;
                height = 31;
                offsetX = 19;
                offsetY = 31;
                switch (state) {
                    case 11:
                    case 12:
                        hitW = 35;
                        hitH = 7;
                        hitOffX = 10;
                        hitOffY = 20;
                        break;
                    case 13:
                        // A hitOffX of -30 with a width of 60 centres the box on x in both
                        // facings. Facing 2 gives x - 30 to x + 30, and facing 1 gives x + 30 - 60
                        // = x - 30 as its left edge as well.
                        hitW = 60;
                        hitH = 33;
                        hitOffX = -30;
                        hitOffY = 33;
                        break;
                    case 14:
                    case 15:
                        hitW = 20;
                        hitH = 38;
                        hitOffX = 13;
                        hitOffY = 38;
                        break;
                }
                break;
        }

        // The level-up jump waits until the sprite lands. State 20 with mode 0 maps to key 90 in
        // sequenceFor, while other modes give keys that have no case.
        if (jumpQueued && onGround) {
            jumpQueued = false;
            setState(20);
        }
        if (invincible) {
            invincibleTimer += 1;
            // Invincibility ends on the update where invincibleTimer reaches 41.
            if (invincibleTimer > 40) {
                invincible = false;
            }
        }
        // State 1 only counts idle updates and returns before the position changes, so velocity is
        // not applied while idle.
        if (state == 1) {
            idleTimer += 1;
            return;
        }

        // State 7 ends on animation frame 6 by switching to state 3 with a vertical velocity of
        // -30, and the sprite does not move on that update.
        if (state == 7 && animation.getFrame() == 6) {
            setState(3);
            setVelocityY(-30);
            return;
        }

        // Position moves by velocity before the ground checks, so the last velocity is still
        // applied once on the update that then zeroes it.
        x += velocityX;
        y += velocityY;

        // && binds tighter than ||, so this reads as (neither state 3 nor 4) or on the ground. The
        // else branch runs only while airborne in state 3 or 4.
        if (!isState(3) && !isState(4) || onGround) {
            if (isState(10) || isState(9)) {
                if (!onGround) {
                    return;
                }
            }

            // Attacks in modes 0 and 2 keep their velocity while airborne, as does mode 1 in state
            // 11. Mode 1 in any other attack state falls through and is stopped.
            if (attacking) {
                switch (mode) {
                    case 0:
                        if (!onGround) {
                            return;
                        }
                        break;
                    case 1:
                        if (isState(11) && !onGround) {
                            return;
                        }
                        break;
                    case 2:
                        if (!onGround) {
                            return;
                        }
                        break;
                }
            }

            // While a scripted walk runs, velocity is kept instead of being zeroed.
            if (autoMoveTicks > 0) {
                return;
            }

            // Every case not returned above stops the sprite on both axes.
            setVelocityX(0);
            setVelocityY(0);

        } else {
            // keep moving through the air and restart the sequence once it has run out
            setVelocityX(airVelocityX);

            if (animation.isFinished()) {
                setProgram(OpcodeSequences.sequenceFor(state, mode));
            }
        }
    }

    /**
     * Facing 1 mirrors both boxes around x, and any other facing sets no boxes.
     */
    public final void updateBounds() {
        switch (direction) {
            case 1:
                setBounds(x + offsetX - width, y - offsetY, width, height);
                // Facing 1 mirrors the attack box: with hitOffX 10 and hitW 15 it spans x - 25 to
                // x - 10, against x + 10 to x + 25 when facing 2.
                setAttackBounds(x - hitOffX - hitW, y - hitOffY, hitW, hitH);
                break;
            case 2:
                setBounds(x - offsetX, y - offsetY, width, height);
                setAttackBounds(x + hitOffX, y - hitOffY, hitW, hitH);
                return;
        }
    }

    public final void setState(int newState) {
        // These checks read the old state and flags, so they run before state is overwritten.
        // Position is saved on entering 3, 9 or 11, except on entering 11 from 3 or 4, entering 9
        // with health still above 0, or entering 3 while attacking.
        boolean savePosition = true;
        if (newState == 11) {
            if (state == 3 || state == 4) {
                savePosition = false;
            }
        } else if (newState == 9) {
            if (health > 0) {
                savePosition = false;
            }
        } else if (newState == 3 && attacking) {
            savePosition = false;
        }

        state = newState;
        // A fresh builder is fetched on every call, including when newState equals the current
        // state.
        setProgram(OpcodeSequences.sequenceFor(state, mode));
        switch (state) {
            // State 1 clears every action flag, stops the sprite and marks it as grounded.
            case 1:
                idleTimer = 0;
                descending = false;
                jumpLocked = false;
                attacking = false;
                actionState = 0;
                setVelocityX(0);
                setVelocityY(0);
                onGround = true;
                return;
            case 3:
                onGround = false;
                setHovering(true);
                if (savePosition) {
                    savedX = getX();
                    savedY = getY();
                    return;
                }
                break;
            case 4:
                descending = true;
                return;
            case 5:
                return;
            case 7:
                setVelocityX(0);
                setVelocityY(0);
                animation.setLooping(true);
                break;
            case 9:
                // Health is forced to 0 even when setState(9) is called directly with health above
                // 0, and in that case the position is not saved.
                health = 0;
                if (onGround) {
                    onGround = false;
                    // Knockback pushes against the facing: facing 2 gets -5 and any other facing
                    // gets +5, with a vertical velocity of -5.
                    setVelocityX(direction == 2 ? -5 : 5);
                    setVelocityY(-5);
                }
                if (savePosition) {
                    savedX = getX();
                    savedY = getY();
                    return;
                }
                break;
            case 10:
                // Restarts the invincibility window, which update ends once invincibleTimer passes
                // 40.
                invincible = true;
                invincibleTimer = 0;
                setVelocityX(direction == 2 ? -3 : 3);
                setVelocityY(-6);
                onGround = false;
                return;
            case 11:
                attacking = true;
                actionState = 1;
                if (savePosition) {
                    savedX = getX();
                    savedY = getY();
                    return;
                }
                break;
            case 16:
                // State 16 sets attacking and then falls into default, with no position save.
                attacking = true;
            default:
                break;
        }
    }

    /**
     * Delegates to Entity.load and adds nothing.
     */
    public final void load(int id, Canvas canvas, int x, int y) {
        super.load(id, canvas, x, y);
    }

    /**
     * The sign of the argument decides. A negative change enters state 10, or state 9 at 0 or
     * below, while zero or a positive change only clamps to healthMax.
     */
    public final void changeHealth(int delta) {
        // Health 5 with delta -5 gives 0 and state 9, while health 5 with delta -2 gives 3 and
        // state 10. A positive change never raises health past healthMax.
        this.health += delta;
        if (delta < 0) {
            if (this.health <= 0) {
                setState(9);
                return;
            }
            setState(10);
            return;
        } else {
            if (this.health > healthMax) {
                this.health = healthMax;
            }
        }
    }

    /**
     * At level 1, where expCap is 100, adding 30 to 90 experience reaches 120. levelUp then moves
     * to level 2, carries 20 over and sets expCap to 160. At level 99 experience is capped at
     * expCap instead.
     */
    public final void addProgress(int exp) {
        this.experience += exp;
        if (this.experience >= this.expCap) {
            if (this.level < 99) {
                this.levelUp();
                jumpQueued = true;
                return;
            }
            this.experience = this.expCap;
        }
    }

    /**
     * Recurses one level per call while the leftover experience still covers the new cap. The
     * level > 99 branch is reached through that recursion: from level 98 a large gain moves to 99
     * and sets expCap to 5980. If experience still reaches that cap, the next call clamps the
     * level to 99 and sets experience to the cap.
     */
    private void levelUp() {
        level += 1;
        if (level > 99) {
            level = 99;
            this.health = this.healthMax;
            this.shownLimit = this.energyBase;
            this.experience = this.expCap;
        } else {
            experience -= expCap;
            healthMax = healthFor();
            this.health = this.healthMax;
            // energyBase copies maxHealth, so it changes only when setMaxHealth has been called.
            energyBase = maxHealth;
            shownLimit = energyBase;
            expCap = expCapFor();
            attackPower = attackFor();
            critRate = critRateFor();
            defenseValue = defenseFor();
            dodgeRate = dodgeRateFor();
            if (this.experience >= this.expCap) {
                this.levelUp();
            }
        }
    }

    /**
     * Recomputes every derived stat from the base fields, level and mode without touching health,
     * experience or level. Calling it after setMode or the base setters brings the derived values
     * in line.
     */
    public final void initStats() {
        healthMax = healthFor();
        energyBase = maxHealth;
        expCap = expCapFor();
        attackPower = attackFor();
        critRate = critRateFor();
        defenseValue = defenseFor();
        dodgeRate = dodgeRateFor();
    }

    private int healthFor() {
        // The shift binds more loosely than the minus, so this is baseHealth + (level - 1) × 2;
        // level 5 with a base of 20 gives 28.
        return baseHealth + (level - 1 << 1);
    }

    private int attackFor() {
        return attack + (level - 1);
    }

    private int critRateFor() {
        // The factor 2 + mode is doubled modeTable[mode] - 1 times, so an entry of 0 or 1 leaves
        // it unshifted. Mode 1 with an entry of 4 gives 3 << 3 = 24.
        int factor = 2 + mode;
        for (int i = 1; i < modeTable[mode]; i += 1) {
            factor <<= 1;
        }
        return baseCritRate + (level - 1) + factor;
    }

    private int defenseFor() {
        int factor = 1 + mode;
        // Uses the same doubling as critRateFor but starts from 1 + mode, so mode 2 with an entry
        // of 4 gives 3 << 3 = 24.
        for (int i = 1; i < modeTable[mode]; i += 1) {
            factor <<= 1;
        }
        return defense + factor;
    }

    private int dodgeRateFor() {
        // Linear in the modeTable entry, so mode 1 with an entry of 4 gives bonus + 8.
        return bonus + (1 + mode) * modeTable[mode];
    }

    private int expCapFor() {
        // Level 1 needs 100, level 2 needs 160 and level 99 needs 5980.
        return 40 + level * 60;
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Resets to state 1 but does not recompute stats. Crit rate, defense and dodge rate keep the old mode's
     * values until initStats or levelUp runs.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        setState(1);
    }

    public final boolean isMode(int value) {
        return mode == value;
    }

    /**
     * Returns the array itself, so writes into it change what the next initStats or levelUp
     * computes.
     */
    public final byte[] getModeTable() {
        return modeTable;
    }

    public final int getShownLimit() {
        return shownLimit;
    }

    public final void setShownLimit(int limit) {
        this.shownLimit = limit;
    }

    /**
     * Returns the base attack value, not the derived attackPower.
     */
    public final int getAttack() {
        return attack;
    }

    public final void setAttack(int power) {
        this.attack = power;
    }

    public final int getDefense() {
        return defense;
    }

    public final void setDefense(int defense) {
        this.defense = defense;
    }

    public final int getBaseCritRate() {
        return baseCritRate;
    }

    public final void setBaseCritRate(int baseCritRate) {
        this.baseCritRate = baseCritRate;
    }

    public final int getBonus() {
        return this.bonus;
    }

    public final void setBonus(int bonus) {
        this.bonus = bonus;
    }

    public final int getBaseHealth() {
        return this.baseHealth;
    }

    public final void setBaseHealth(int baseHealth) {
        this.baseHealth = baseHealth;
    }

    public final int getMaxHealth() {
        return this.maxHealth;
    }

    public final void setMaxHealth(int health) {
        this.maxHealth = health;
    }

    /**
     * actionState is 1 after state 11 and 0 after state 1, and other states leave it as it was.
     */
    public final boolean hasAction(int action) {
        return this.actionState == action;
    }

    public final void setAirVelocityX(int vx) {
        this.airVelocityX = vx;
    }

    public final int getSavedX() {
        return savedX;
    }

    public final int getSavedY() {
        return savedY;
    }

    /**
     * Restarting invincibleTimer while invincible makes the window last another 41 updates.
     */
    public final void resetCounter(int i) {
        invincibleTimer = 0;
    }
}
