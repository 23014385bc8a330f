package game.player;

import game.engine.graphics.Canvas;

public final class PlayerSprite extends Entity {
    private int mode;
    /**
     * modeTable has three entries, so rateFor, defenseFor and bonusFor accept only mode 0 to 2.
     */
    private byte[] modeTable;
    private int shownLimit = 0;
    private int energyBase = 0;
    private int energyCap = 0;
    private boolean jumpQueued;
    private int baseHealth;
    private int maxHealth;
    private int attack;
    private int speed;
    private int defense;
    private int bonus;
    private int actionState;
    private int pendingAction;
    private int savedX;
    private int savedY;

    public PlayerSprite() {
        // Level and modeTable must be set before initStats, which reads both. setMode(0) runs
        // first, so the first program is the key 0 sequence for group 1, variant 0.
        level = 1;
        modeTable = new byte[3];
        for (int i = 0; i < 3; i += 1) {
            modeTable[i] = 4;
        }
        setFacing(2);
        setMode(0);
        // These base values must be in place before initStats. At level 1 in mode 0 it yields
        // healthMax 20, attackPower 20, attackRate 20, defenseValue 8, bonusValue 4 and energyCap
        // 100.
        baseHealth = 20;
        maxHealth = 100;
        attack = 20;
        speed = 4;
        defense = 0;
        bonus = 0;
        initStats();
        // Starts at full health and zero energy. shownLimit copies energyBase, which initStats set
        // from maxHealth (100).
        health = this.healthMax;
        shownLimit = this.energyBase;
        energy = 0;

        if (frames == null) {
            frames = new Frame[3];
        }
        if (frameTimes == null) {
            frameTimes = new int[frames.length];
        }
    }

    public final void drawSprite(int camX, int camY) {
        // Facing 2 draws frame 0, and any other facing draws frame 2.
        int frameIndex = facing == 2 ? 0 : 2;
        if (frame != null) {
            if (hopping) {
                // While hopping, even ticks below 8 draw with 4 in place of -1, even ticks from 8
                // on clear the frame, and odd ticks draw normally. Ticks 0 to 6 alternate, 10
                // clears and 11 draws.
                if (hopTimer % 2 == 0) {
                    if (hopTimer < 8) {
                        frame.draw(posX - camX, posY - camY, 4, 100, frameIndex);
                    } else {
                        frame.clear();
                    }
                } else {
                    frame.draw(posX - camX, posY - camY, -1, 100, frameIndex);
                }
            } else {
                frame.draw(posX - camX, posY - camY, -1, 100, frameIndex);
            }
        }
    }

    public final void drawOverlay(int x, int y) {
        if (overlay != null) {
            overlay.draw(x, y);
        }
        drawBase(x, y);
    }

    /**
     * The mode sets the default body box first, then the state may override the body box or the
     * attack box. Attack box fields are not reset here, so a state without a case keeps the last
     * attack box.
     */
    public final void update() {
        switch (mode) {
            case 0:
                boxW = '\u0016';
                boxH = '!';
                boxOffX = '\f';
                boxOffY = '!';
                switch (state) {
                    case 5:
                        boxW = '\025';
                        boxH = '\025';
                        boxOffX = '\013';
                        boxOffY = '\025';
                        break;
                    case 11:
                    case 12:
                        hitW = '\017';
                        hitH = '\n';
                        hitOffX = '\n';
                        hitOffY = '\026';
                        break;
                    case 13:
                    case 14:
                        // With hitOffX set to -boxOffX, the attack box lands exactly on the body
                        // box in both facings. Facing 2 gives posX - boxOffX, and facing 1 gives
                        // posX + boxOffX - boxW, the same as setBox.
                        hitW = boxW;
                        hitH = boxH;
                        hitOffX = -boxOffX;
                        hitOffY = boxOffY;
                        break;
                    case 15:
                        boxW = '\'';
                        boxH = '\021';
                        boxOffX = '\024';
                        boxOffY = '\021';
                        hitW = boxW;
                        hitH = boxH;
                        hitOffX = -boxOffX;
                        hitOffY = boxOffY;
                        break;
                    case 16:
                        // The larger box applies only for frame indices 3 to 8.
                        if (frame.getIndex() > 2 && frame.getIndex() < 9) {
                            boxW = '\'';
                            boxH = '\037';
                            boxOffX = '\023';
                            boxOffY = '\037';
                        }
                        break;
                }
                break;
            case 1:
                boxW = '\026';
                boxH = '#';
                boxOffX = '\f';
                boxOffY = '!';
                switch (state) {
                    case 8:
                        boxW = '&';
                        boxH = '\031';
                        boxOffX = '\025';
                        boxOffY = '\031';
                        break;
                    case 11:
                    case 12:
                        hitW = '\017';
                        hitH = '\n';
                        hitOffX = '\n';
                        hitOffY = '\026';
                        break;
                    case 13:
                    case 14:
                        hitW = '\022';
                        hitH = '\f';
                        hitOffX = 3;
                        hitOffY = '\022';
                        break;
                    case 15:
                        hitW = boxW;
                        hitH = boxH;
                        hitOffX = -boxOffX;
                        hitOffY = boxOffY;
                        break;
                }
                break;
            case 2:
                boxW = '&';
                boxH = '\037';
                boxOffX = '\023';
                boxOffY = '\037';
                switch (state) {
                    case 11:
                    case 12:
                        hitW = '#';
                        hitH = 7;
                        hitOffX = '\n';
                        hitOffY = '\024';
                        break;
                    case 13:
                        hitW = '<';
                        hitH = '!';
                        hitOffX = -30;
                        hitOffY = '!';
                        break;
                    case 14:
                    case 15:
                        hitW = '\024';
                        hitH = '&';
                        hitOffX = '\r';
                        hitOffY = '&';
                        break;
                }
                break;
        }

        // A level-up only queues the jump, which fires on the first update spent on the ground.
        if (jumpQueued && grounded) {
            jumpQueued = false;
            setState(21);
        }
        if (hopping) {
            hopTimer += 1;
            // Hopping ends on the update where hopTimer reaches 41.
            if (hopTimer > 40) {
                hopping = false;
            }
        }
        // Idle skips movement entirely.
        if (state == 1) {
            idleTimer += 1;
            return;
        }

        if (state == 7 && frame.getIndex() == 6) {
            setState(3);
            setVelY(-30);
            return;
        }

        // Velocity is applied before the checks below, so every early return has still moved one
        // step.
        posX += velX;
        posY += velY;

        // && binds tighter than ||, so this reads as (neither 3 nor 4 pressed) or grounded. The
        // else branch runs only while airborne with 3 or 4 held.
        if (!pressed(3) && !pressed(4) || grounded) {
            if (pressed(10) || pressed(9)) {
                if (!grounded) {
                    return;
                }
            }

            if (attacking) {
                switch (mode) {
                    case 0:
                        if (!grounded) {
                            return;
                        }
                        break;
                    case 1:
                        if (pressed(11) && !grounded) {
                            return;
                        }
                        break;
                    case 2:
                        if (!grounded) {
                            return;
                        }
                        break;
                }
            }

            // While a cooldown runs, velocity is kept instead of being zeroed.
            if (cooldown > 0) {
                return;
            }

            setVelX(0);
            setVelY(0);

        } else {
            // keep moving through the air and restart the sequence once it has run out
            setVelX(pendingAction);

            if (frame.isFinished()) {
                CodeBuilder prog = OpcodeSequences.sequenceFor(state, mode);

                setProgram(prog);
            }
        }
    }

    /**
     * Facing 1 mirrors both boxes around posX, and any other facing sets no boxes.
     */
    public final void drawParts() {
        switch (facing) {
            case 1:
                setBox(posX + boxOffX - boxW, posY - boxOffY, boxW, boxH);
                setAttackBox(posX - hitOffX - hitW, posY - hitOffY, hitW, hitH);
                break;
            case 2:
                setBox(posX - boxOffX, posY - boxOffY, boxW, boxH);
                setAttackBox(posX + hitOffX, posY - hitOffY, hitW, hitH);
                return;
        }
    }

    /**
     * savedX and savedY are recorded only for states 3, 9 and 11. They are skipped when entering
     * 11 from 3 or 4, entering 9 with health above 0, or entering 3 while attacking, so the
     * earlier saved position survives. The program for the new state is loaded before the
     * per-state setup below runs.
     */
    public final void setState(int newState) {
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
        setProgram(OpcodeSequences.sequenceFor(state, mode));
        switch (state) {
            case 1:
                idleTimer = 0;
                descending = false;
                locked = false;
                attacking = false;
                actionState = 0;
                setVelX(0);
                setVelY(0);
                grounded = true;
                return;
            case 3:
                grounded = false;
                setInvincible(true);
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
                setVelX(0);
                setVelY(0);
                frame.setLooping(true);
                break;
            case 9:
                health = 0;
                if (grounded) {
                    grounded = false;
                    // Knockback is opposite the facing, so facing 2 pushes left by 5.
                    setVelX(facing == 2 ? -5 : 5);
                    setVelY(-5);
                }
                if (savePosition) {
                    savedX = getX();
                    savedY = getY();
                    return;
                }
                break;
            case 10:
                hopping = true;
                hopTimer = 0;
                setVelX(facing == 2 ? -3 : 3);
                setVelY(-6);
                grounded = false;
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
                // Falls through to default, so only attacking changes.
                attacking = true;
            default:
                break;
        }
    }

    public final void load(int id, Canvas canvas, int x, int y) {
        super.load(id, canvas, x, y);
    }

    /**
     * The sign of the argument decides. A negative change enters state 10, or state 9 at 0 or
     * below, while zero or a positive change only clamps to healthMax. The parameter shadows the
     * field, so this.health is the stored value.
     */
    public final void changeHealth(int health) {
        this.health += health;
        if (health < 0) {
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
     * Overflow carries into levelUp, which subtracts the cap and repeats while enough energy
     * remains. At level 1 (cap 100), gaining 300 gives level 2 with 200 against a cap of 160, then
     * level 3 with 40 against a cap of 220. jumpQueued is set once however many levels are gained,
     * and at level 99 energy is clamped to the cap.
     */
    public final void addProgress(int i) {
        this.energy += i;
        if (this.energy >= this.energyCap) {
            if (this.level < 99) {
                this.levelUp();
                jumpQueued = true;
                return;
            }
            this.energy = this.energyCap;
        }
    }

    private void levelUp() {
        level += 1;
        // Reached only through the recursive call made at level 99. It restores full health and
        // fills energy instead of advancing.
        if (level > 99) {
            level = 99;
            this.health = this.healthMax;
            this.shownLimit = this.energyBase;
            this.energy = this.energyCap;
        } else {
            energy -= energyCap;
            healthMax = healthFor();
            this.health = this.healthMax;
            // energyBase copies maxHealth, not healthMax, so it does not grow with level.
            energyBase = maxHealth;
            shownLimit = energyBase;
            energyCap = energyCapFor();
            attackPower = attackFor();
            attackRate = rateFor();
            defenseValue = defenseFor();
            bonusValue = bonusFor();
            if (this.energy >= this.energyCap) {
                this.levelUp();
            }
        }
    }

    /**
     * Recomputes derived stats from level, mode and the base fields, and leaves health and energy
     * untouched.
     */
    public final void initStats() {
        healthMax = healthFor();
        energyBase = maxHealth;
        energyCap = energyCapFor();
        attackPower = attackFor();
        attackRate = rateFor();
        defenseValue = defenseFor();
        bonusValue = bonusFor();
    }

    private int healthFor() {
        // Shift binds looser than minus, so this is (level - 1) << 1, two points per level. Level
        // 5 gives baseHealth + 8.
        return baseHealth + (level - 1 << 1);
    }

    private int attackFor() {
        return attack + (level - 1);
    }

    private int rateFor() {
        int val = speed + (level - 1);
        int factor = 2 + mode;
        // Doubles factor modeTable[mode] - 1 times. In mode 0 with a table value of 4 this gives 2
        // << 3 = 16. A table value of 1 or less leaves factor unshifted.
        for (int i = 1; i < modeTable[mode]; i += 1) {
            factor <<= 1;
        }
        return val + factor;
    }

    private int defenseFor() {
        int value = defense;
        int factor = 1 + mode;
        for (int i = 1; i < modeTable[mode]; i += 1) {
            factor <<= 1;
        }
        return value + factor;
    }

    private int bonusFor() {
        // With the default table value of 4, mode 0 adds 4 and mode 2 adds 12.
        return bonus + (1 + mode) * modeTable[mode];
    }

    private int energyCapFor() {
        // Gives 100 at level 1, 160 at level 2 and 5980 at level 99.
        return 40 + level * 60;
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Resets to state 1 but does not recompute stats. Rate, defense and bonus keep the old mode's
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
     * Returns the live array, so writes to it change later stat calculations.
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

    public final int getSpeed() {
        return speed;
    }

    public final void setSpeed(int limit) {
        this.speed = limit;
    }

    public final int getBonus() {
        return this.bonus;
    }

    public final void setBonus(int b) {
        this.bonus = b;
    }

    public final int getBaseHealth() {
        return this.baseHealth;
    }

    public final void setBaseHealth(int b) {
        this.baseHealth = b;
    }

    public final int getMaxHealth() {
        return this.maxHealth;
    }

    public final void setMaxHealth(int health) {
        this.maxHealth = health;
    }

    public final boolean hasAction(int action) {
        return this.actionState == action;
    }

    public final void setPendingAction(int i) {
        this.pendingAction = i;
    }

    public final int getSavedX() {
        return savedX;
    }

    public final int getSavedY() {
        return savedY;
    }

    public final void resetCounter(int i) {
        hopTimer = 0;
    }
}
