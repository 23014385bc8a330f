/*
 * Runs one typed combatant through a numbered state machine. setType fills in its body box, attack
 * box, reach and stats from a per-type table, and setState picks an opcode sequence for each type
 * and state pair. Each update moves it by its velocity, and most types turn around after
 * travelling slideLimit pixels along x, while type 13 hovers around a home point instead.
 * trackTarget takes a target position and decides when to attack (state 3) or steer; it does
 * nothing while an attack or its cooldown is running. Direction 1 points toward smaller x and
 * direction 2 toward larger x, and updateBounds mirrors both boxes to match.
 */
package game.player;

import game.engine.system.GameScreen;

public final class Player extends Entity {
    /**
     * Selects the stats in setType and the branches in update, setState and trackTarget. It stays
     * 0 until setType is called, and 0 matches no branch.
     */
    private int type;
    /**
     * Pixels travelled along x before the facing flips. 0 turns sliding off, so update zeroes x
     * velocity on every call. Only setSlideLimit sets it.
     */
    private int slideLimit;
    /**
     * Adds up the absolute x velocity once per update. It is reset to 0 on each turn and by
     * reset().
     */
    private int slideDistance;
    /**
     * homeX and homeY are copied from x and y only by setType(13), so a type 13 entity must be
     * positioned before its type is set.
     */
    private int homeX;
    private int homeY;
    /**
     * Starts at 50 and is overwritten only by the types that set it, so other types keep whatever
     * value was there before. Most types use it as a horizontal trigger distance; type 13 uses it
     * as the radius around home.
     */
    private int reach = 50;
    /**
     * targetX and targetY hold the point a type 13 attack jumps to on animation frame 3: the
     * target's x, and its y minus 20.
     */
    private int targetX;
    private int targetY;
    /**
     * Counts updates spent in state 6. setState(6) zeroes it, and update returns to state 2 once
     * it passes 100, which takes 101 updates.
     */
    private int hurtTimer;

    private int stage;
    /**
     * Cleared each time an attack starts in setState(3); in this class only setAttackLanded sets
     * it true.
     */
    private boolean attackLanded;

    /**
     * Holds one sprite slot. frames and frameTimes are allocated only while still null, so arrays
     * that already exist are kept, and a new frameTimes matches the length of frames (3 when
     * frames was just created).
     */
    public Player() {
        this.sprites = new Sprite[1];
        if (frames == null) {
            frames = new Frame[3];
        }
        if (frameTimes == null) {
            frameTimes = new int[frames.length];
        }
    }

    /**
     * Draws at the position offset by the camera origin (camX, camY). The flip argument is 0 when
     * facing direction 2 and 2 otherwise; type 15's sprite faces the other way, so its test is
     * inverted.
     */
    public final void render(final int camX, final int camY) {
        int transform = (this.direction == 2) ? 0 : 2;
        if (type == 15) {
            transform = ((this.direction == 1) ? 0 : 2);
        }
        // Nothing is drawn while the entity is inactive or has no animation.
        if (animation != null && this.isActive()) {
            animation.draw(this.x - camX, this.y - camY, -1, 100, transform);
        }
    }

    @Override
    public final void handlePointer(final int x, final int y) {
        // The pointer goes to any attached handler before onPointer runs.
        if (pointerHandler != null) {
            pointerHandler.handlePointer(x, y);
        }
        this.onPointer(x, y);
    }

    @Override
    public final void update() {
        // The cooldown set by setState(3) ends once cooldownTicks passes 50, so trackTarget cannot
        // start another attack for 51 updates.
        if (this.coolingDown) {
            this.cooldownTicks++;
            if (this.cooldownTicks > 50) {
                this.coolingDown = false;
            }
        }
        // A dying entity in state 5 stays active until its animation finishes, and only then is
        // switched off.
        if (this.isState(5) && animation.isFinished() && this.isActive()) {
            this.setActive(false);
            return;
        }
        // While inactive it only counts inactiveTicks, which reset() sets back to 0. Velocity is
        // neither applied nor cleared.
        if (!this.isActive()) {
            ++this.inactiveTicks;
            return;
        }
        // State 6 freezes the entity: it returns before any velocity is applied.
        if (this.isState(6)) {
            ++this.hurtTimer;
            if (this.hurtTimer > 100) {
                setState(2);
            }
            return;
        }
        // Type 13 does not patrol. Its attack is driven by animation frames: frame 3 jumps to the
        // point saved by trackTarget. Velocity set by trackTarget is applied once and then cleared, so
        // each chase step lasts one update.
        if (isType(13)) {
            switch (this.state) {
                case 3: {
                    if (this.animation.getFrame() == 1) {
                        this.animation.setLooping(true);
                        break;
                    }
                    if (this.animation.getFrame() == 3) {
                        this.setPosition(this.targetX, this.targetY);
                        break;
                    }
                    if (this.animation.getFrame() == 13) {
                        this.animation.setLooping(false);
                        break;
                    }
                    break;
                }
            }
            this.x += this.velocityX;
            this.y += this.velocityY;
            this.setVelocityX(0);
            this.setVelocityY(0);
            return;
        }
        // Without a slide limit, horizontal motion is cancelled every update, so only vertical
        // velocity moves the entity.
        if (this.slideLimit == 0) {
            this.setVelocityX(0);
        } else {
            // Type 4 stands still in state 2 on animation frames whose index mod 5 is 0 or 1, such
            // as 0, 1, 5, 6 and 10. Its stride therefore pauses on a repeating cycle.
            if (this.isType(4) && this.isState(2) && this.animation.getFrame() % 5 <= 1) {
                this.setVelocityX(0);
            }
            // The step is counted before the turn check, so the frame that crosses the limit is
            // the one that gets trimmed.
            this.slideDistance += Math.abs(this.velocityX);
            switch (this.direction) {
                case 1: {
                    // During a type 11 attack, animation frames script a lunge toward smaller x:
                    // frame 8 stops vertical motion, frame 9 dashes 12 px per update, and frame 19
                    // gives a small upward hop. The turn check is skipped, though slideDistance
                    // keeps growing.
                    if (this.isType(11) && this.isState(3)) {
                        if (this.animation.getFrame() == 8) {
                            this.setVelocityY(0);
                        } else if (this.animation.getFrame() == 9) {
                            this.setVelocityX(-12);
                        } else if (this.animation.getFrame() == 19) {
                            this.setVelocityX(-2);
                            this.setVelocityY(-8);
                        }
                        break;
                    }
                    // The step is trimmed by the overshoot so the distance covered equals
                    // slideLimit. For example, with a limit of 100, a distance of 96 and velocityX
                    // -5, the distance becomes 101 and the velocity becomes -5 + 1 = -4.
                    if (this.slideDistance > this.slideLimit) {
                        this.setVelocityX(this.velocityX + this.slideDistance - this.slideLimit);
                        this.setFacing(2);
                        this.slideDistance = 0;
                        break;
                    }
                    break;
                }
                case 2: {
                    // Mirror of the type 11 lunge, toward larger x.
                    if (this.isType(11) && this.isState(3)) {
                        if (this.animation.getFrame() == 8) {
                            this.setVelocityY(0);
                        } else if (this.animation.getFrame() == 9) {
                            this.setVelocityX(12);
                        } else if (this.animation.getFrame() == 19) {
                            this.setVelocityX(2);
                            this.setVelocityY(-8);
                        }
                        break;
                    }
                    // Same overshoot trim for motion toward larger x. For example, velocity 5 with
                    // 1 px of overshoot moves 4 this update.
                    if (this.slideDistance > this.slideLimit) {
                        this.setVelocityX(this.velocityX - (this.slideDistance - this.slideLimit));
                        this.setFacing(1);
                        this.slideDistance = 0;
                        break;
                    }
                    break;
                }
            }
        }
        this.x += this.velocityX;
        this.y += this.velocityY;
        // With autoStop on, each velocity lasts a single update. Types 11 and 13 clear it in
        // setType, and types 1 and 5 clear it in trackTarget so their leap keeps moving them.
        if (this.autoStop) {
            this.setVelocityX(0);
            this.setVelocityY(0);
        }
    }

    @Override
    public final void updateBounds() {
        // Facing 1 mirrors both boxes around x. For type 1 both cases give the same box: facing 1
        // puts the body at x+27-54 = x-27, and the attack box at x-(-27)-54 = x-27. Negative hit
        // offsets make the attack box overlap the body. Any other direction leaves the bounds
        // unchanged.
        switch (this.direction) {
            case 1: {
                this.setBounds(this.x + this.offsetX - this.width, this.y - this.offsetY, this.width, this.height);
                setAttackBounds(this.x - this.hitOffX - this.hitW, this.y - this.hitOffY, this.hitW, this.hitH);
                break;
            }
            case 2: {
                this.setBounds(this.x - this.offsetX, this.y - this.offsetY, this.width, this.height);
                setAttackBounds(this.x + this.hitOffX, this.y - this.hitOffY, this.hitW, this.hitH);
                break;
            }
        }
    }

    /**
     * offsetX is the distance from x back to the box's left edge when facing 2, and offsetY the
     * distance from y up to its top. Most types use their height for offsetY, so the box sits
     * above y.
     */
    private void setBox(final int width, final int height, final int offsetX, final int offsetY) {
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    private void setAttackBox(final int hitW, final int hitH, final int hitOffX, final int hitOffY) {
        this.hitW = hitW;
        this.hitH = hitH;
        this.hitOffX = hitOffX;
        this.hitOffY = hitOffY;
    }

    @Override
    public final void setState(final int newState) {
        // Type 11 ignores state 4 entirely, so the setState(4) from takeDamage cannot interrupt
        // it.
        if (this.isType(11) && newState == 4) {
            return;
        }
        // Entering state 6 only resets the hurt timer. It returns before setProgram, so the
        // current animation keeps playing.
        if (newState == 6) {
            this.state = newState;
            this.hurtTimer = 0;
            return;
        }
        switch (this.state = newState) {
            // Death stops any attack and sets deathPhase to 1. Type 3 also switches to a wide, low
            // box (87 by 23) for its death pose.
            case 5: {
                this.attacking = false;
                this.deathPhase = 1;
                if (this.isType(3)) {
                    this.setBox(87, 23, 64, 19);
                    break;
                }
                break;
            }
            case 2: {
                this.attacking = false;
                // Type 11 keeps its velocity between updates because autoStop is off, so vertical
                // motion has to be cleared here.
                if (this.isType(11)) {
                    this.setVelocityY(0);
                }
                break;
            }
            case 3: {
                // Starting an attack also starts the cooldown and clears the attackLanded flag.
                this.attacking = true;
                this.coolingDown = true;
                this.cooldownTicks = 0;
                this.attackLanded = false;
                break;
            }
            default: {
                this.attacking = false;
                break;
            }
        }
        // Each state except 6, and except state 4 for type 11, restarts the opcode sequence chosen
        // by type and new state.
        this.setProgram(OpcodeSequences.sequenceAlt(this.type, this.state));
    }

    @Override
    public final void takeDamage(final int delta) {
        // The delta is added as given, so damage arrives as a negative value. A positive delta
        // heals without changing state, and the sum is not limited to maxHealth here.
        this.health += delta;
        // Any non-positive delta, zero included, causes a state change: state 5 when health ends
        // at or below 0, otherwise state 4.
        if (delta <= 0) {
            if (this.health <= 0) {
                this.setState(5);
                return;
            }
            this.setState(4);
        }
    }

    @Override
    public final void trackTarget(final int heroX, final int heroY) {
        if (this.isType(13)) {
            // A type 13 entity does not steer while an attack plays or during the 51-update
            // cooldown that follows it.
            if (this.attacking || this.coolingDown) {
                return;
            }
            final int dx = Math.abs(heroX - this.x);
            final int dy = Math.abs(heroY - this.y);
            final int heroHomeDx = Math.abs(heroX - this.homeX);
            final int heroHomeDy = Math.abs(heroY - this.homeY);
            // Splits a 10-pixel step into x and y parts through GameScreen's fixed-point cos and
            // sin, dividing by 1000. The absolute value is taken because the signs are picked
            // later from the relative positions.
            final int stepX = Math.abs(10 * GameScreen.cos(GameScreen.angleOf(dx, dy)) / 1000);
            final int stepY = Math.abs(10 * GameScreen.sin(GameScreen.angleOf(dx, dy)) / 1000);
            // target within 60 px: strike only while it is near home
            if ((dx * dx + dy * dy) <= 3600) {
                if (heroHomeDx * heroHomeDx + heroHomeDy * heroHomeDy <= this.reach * this.reach) {
                    this.setState(3);
                    this.setFacing((heroX >= this.x) ? 2 : 1);
                    // The opening lunge is capped at 10 px: a dx of 4 gives a velocity of 4, and a
                    // dx of 25 gives 10.
                    if (dx >= 10) {
                        this.setVelocityX((this.direction == 2) ? 10 : -10);
                    } else {
                        this.setVelocityX((this.direction == 2) ? dx : (-dx));
                    }
                    this.targetX = heroX;
                    this.targetY = heroY - 20;
                }
                return;
            }
            // The target is farther than reach from the entity itself, not from home.
            if (dx * dx + dy * dy > this.reach * this.reach) {
                // target out of reach: fly back home
                final int homeDx = Math.abs(this.homeX - this.x);
                final int homeDy = Math.abs(this.homeY - this.y);
                // The entity homes only while it is at least 5 px off on both axes. Otherwise it
                // snaps straight home, so being 3 px off on x but 40 on y also teleports it.
                if (homeDx >= 5 && homeDy >= 5) {
                    final int homeStepX = Math.abs(10 * GameScreen.cos(GameScreen.angleOf(homeDx, homeDy)) / 1000);
                    final int homeStepY = Math.abs(10 * GameScreen.sin(GameScreen.angleOf(homeDx, homeDy)) / 1000);
                    if (this.x <= this.homeX) {
                        this.setVelocityX(homeStepX);
                        this.setFacing(2);
                    } else {
                        this.setVelocityX(-homeStepX);
                        this.setFacing(1);
                    }
                    if (this.y <= this.homeY) {
                        this.setVelocityY(homeStepY);
                        return;
                    }
                    this.setVelocityY(-homeStepY);
                    return;
                } else {
                    this.setPosition(this.homeX, this.homeY);
                }
            } else {
                // The target is between 60 px and reach away, so the entity steps toward it along
                // both axes.
                if (this.x <= heroX) {
                    this.setVelocityX(stepX);
                    this.setFacing(2);
                } else {
                    this.setVelocityX(-stepX);
                    this.setFacing(1);
                }
                if (this.y <= heroY) {
                    this.setVelocityY(stepY);
                } else {
                    this.setVelocityY(-stepY);
                }
                // stop chasing when the next step would leave the home area
                if ((this.x + this.velocityX - this.homeX) * (this.x + this.velocityX - this.homeX) + (this.y + this.velocityY - this.homeY) * (this.y + this.velocityY - this.homeY) > this.reach * this.reach) {
                    this.setVelocityX(0);
                    this.setVelocityY(0);
                }
            }
            return;
        }
        if (this.attacking) {
            return;
        }
        if (this.coolingDown) {
            return;
        }
        // Types 4, 16 and 17 never start an attack from this method.
        if (!this.isType(4) && !this.isType(16) && !this.isType(17)) {
            // Type 15 attacks whenever it is off cooldown, whatever the target's position.
            if (this.isType(15)) {
                this.setState(3);
                return;
            }
            switch (this.direction) {
                case 1: {
                    // The target must be on the side being faced and less than reach away
                    // horizontally; the y coordinate is not checked.
                    if (this.x >= heroX && this.x - heroX < this.reach) {
                        if (this.isType(1) || this.isType(5)) {
                            // Types 1 and 5 leap (x 5, y -8, with autoStop off) only when at least
                            // 40 px remain before the turn point. Otherwise they skip the attack
                            // for this call.
                            if (Math.abs(this.slideLimit - this.slideDistance) >= 40) {
                                this.autoStop = false;
                                this.setVelocityX(-5);
                                this.setVelocityY(-8);
                            } else {
                                return;
                            }
                        } else if (this.isType(11)) {
                            // Type 11 needs 150 px of slide left and moves 3 px sideways and 8 px
                            // down per update; its velocity persists because autoStop is off.
                            if (Math.abs(this.slideLimit - this.slideDistance) >= 150) {
                                this.setVelocityX(-3);
                                this.setVelocityY(8);
                            } else {
                                return;
                            }
                        }
                        this.setState(3);
                        return;
                    }
                    break;
                }
                case 2: {
                    // Mirror of the check above, for a target at larger x.
                    if (this.x <= heroX && heroX - this.x < this.reach) {
                        if (this.isType(1) || this.isType(5)) {
                            if (Math.abs(this.slideLimit - this.slideDistance) >= 40) {
                                this.autoStop = false;
                                this.setVelocityX(5);
                                this.setVelocityY(-8);
                            } else {
                                return;
                            }
                        } else if (this.isType(11)) {
                            if (Math.abs(this.slideLimit - this.slideDistance) >= 150) {
                                this.setVelocityX(3);
                                this.setVelocityY(8);
                            } else {
                                return;
                            }
                        }
                        this.setState(3);
                        break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public final void reset() {
        // Clears slide progress, the inactive counter and velocity; state, health and type are
        // left alone.
        this.slideDistance = 0;
        this.inactiveTicks = 0;
        this.setVelocityX(0);
        this.setVelocityY(0);
    }

    public final int getType() {
        return this.type;
    }

    public final void setType(final int type) {
        // autoStop is turned back on before the table, and types 11 and 13 then turn it off. A
        // type missing from the table keeps its previous boxes and stats.
        this.type = type;
        this.autoStop = true;
        switch (this.type) {
            case 1: {
                this.setBox(54, 26, 27, 26);
                // A negative hit offset makes the attack box overlap the body; see updateBounds.
                this.setAttackBox(54, 26, -27, 26);
                this.level = 2;
                this.maxHealth = 60;
                this.health = this.maxHealth;
                this.attack = 10;
                this.defense = 6;
                this.experience = 40;
                break;
            }
            case 2: {
                this.setBox(88, 104, 46, 104);
                this.setAttackBox(35, 62, 40, 62);
                this.reach = 130;
                this.level = 5;
                this.maxHealth = 100;
                this.health = this.maxHealth;
                this.attack = 15;
                this.defense = 8;
                this.experience = 70;
                break;
            }
            case 3: {
                this.setBox(36, 95, 18, 95);
                this.setAttackBox(26, 49, 8, 78);
                this.reach = 45;
                this.level = 8;
                this.maxHealth = 150;
                this.health = this.maxHealth;
                this.attack = 22;
                this.defense = 12;
                this.experience = 90;
                break;
            }
            case 4: {
                // Types 4, 14, 15, 16 and 17 set no attack box, so they keep whatever hit values
                // were already there.
                this.setBox(42, 45, 20, 45);
                this.level = 5;
                this.maxHealth = 140;
                this.health = this.maxHealth;
                this.attack = 0;
                this.defense = 0;
                this.experience = 20;
                break;
            }
            case 5: {
                this.setBox(85, 20, 41, 20);
                this.setAttackBox(85, 20, -41, 20);
                this.reach = 70;
                this.level = 15;
                this.maxHealth = 280;
                this.health = this.maxHealth;
                this.attack = 36;
                this.defense = 20;
                this.experience = 160;
                break;
            }
            case 6: {
                this.setBox(25, 40, 13, 40);
                this.setAttackBox(18, 30, 9, 35);
                this.level = 1;
                this.maxHealth = 100;
                this.health = this.maxHealth;
                this.attack = 10;
                this.defense = 0;
                this.experience = 20;
                break;
            }
            case 7: {
                this.setBox(37, 69, 18, 69);
                this.setAttackBox(19, 33, 10, 52);
                this.reach = 40;
                this.level = 25;
                this.maxHealth = 450;
                this.health = this.maxHealth;
                this.attack = 58;
                this.defense = 30;
                this.experience = 240;
                break;
            }
            case 8: {
                this.setBox(29, 85, 15, 85);
                this.setAttackBox(23, 40, 10, 70);
                this.reach = 45;
                this.level = 30;
                this.maxHealth = 550;
                this.health = this.maxHealth;
                this.attack = 65;
                this.defense = 36;
                this.experience = 280;
                break;
            }
            case 9: {
                this.setBox(55, 89, 27, 89);
                this.setAttackBox(50, 52, 14, 67);
                this.reach = 70;
                this.level = 35;
                this.maxHealth = 660;
                this.health = this.maxHealth;
                this.attack = 79;
                this.defense = 43;
                this.experience = 320;
                break;
            }
            case 10: {
                this.setBox(25, 41, 13, 41);
                this.setAttackBox(31, 20, 8, 26);
                this.level = 1;
                this.maxHealth = 100;
                this.health = this.maxHealth;
                this.attack = 10;
                this.defense = 0;
                this.experience = 0;
                break;
            }
            case 11: {
                this.setBox(57, 31, 28, 31);
                this.setAttackBox(57, 31, -28, 31);
                this.reach = 120;
                this.level = 45;
                this.maxHealth = 650;
                this.health = this.maxHealth;
                this.attack = 95;
                this.defense = 58;
                this.experience = 400;
                this.autoStop = false;
                break;
            }
            case 12: {
                this.setBox(30, 86, 15, 86);
                this.setAttackBox(31, 20, 8, 26);
                this.level = 50;
                this.maxHealth = 1050;
                this.health = this.maxHealth;
                this.attack = 116;
                this.defense = 67;
                this.experience = 440;
                break;
            }
            case 13: {
                this.setBox(31, 28, 16, 28);
                this.setAttackBox(31, 28, -16, 28);
                this.reach = 120;
                this.level = 15;
                this.maxHealth = 200;
                this.health = this.maxHealth;
                this.attack = 28;
                this.defense = 0;
                this.experience = 20;
                this.autoStop = false;
                // Home is taken from the current position, which trackTarget later uses as the
                // centre of the area this type stays in.
                this.homeX = this.x;
                this.homeY = this.y;
                break;
            }
            case 14: {
                this.setBox(29, 99, 17, 99);
                this.reach = 120;
                this.level = 60;
                this.maxHealth = 1360;
                this.health = this.maxHealth;
                this.attack = 140;
                this.defense = 90;
                this.experience = 520;
                break;
            }
            case 15: {
                this.setBox(53, 37, 23, 37);
                this.level = 32;
                this.maxHealth = 400;
                this.health = this.maxHealth;
                this.attack = 65;
                this.defense = 38;
                this.experience = 300;
                break;
            }
            case 16: {
                this.setBox(36, 36, 18, 36);
                this.level = 50;
                this.maxHealth = 1200;
                this.health = this.maxHealth;
                this.attack = 0;
                this.defense = 70;
                this.experience = 400;
                break;
            }
            case 17: {
                this.setBox(35, 63, 18, 63);
                this.level = 65;
                this.maxHealth = 2000;
                this.health = this.maxHealth;
                this.attack = 0;
                this.defense = 100;
                this.experience = 600;
                break;
            }
        }
    }

    @Override
    public final boolean isType(final int type) {
        if (this.type == type) {
            return true;
        }
        return false;
    }

    /**
     * Only the first argument is stored.
     */
    public final void setSlideLimit(final int slideLimit, final int secondLimit) {
        this.slideLimit = slideLimit;
    }

    public final int getStage() {
        return this.stage;
    }

    public final void setStage(final int stage) {
        this.stage = stage;
    }

    /**
     * True only for an exact match with the stored stage.
     */
    public final boolean hasStage(final int stage) {
        if (this.stage == stage) {
            return true;
        }
        return false;
    }

    public final boolean isAttackLanded() {
        return this.attackLanded;
    }

    /**
     * Lets other code record a hit; setState(3) clears it when the next attack begins.
     */
    public final void setAttackLanded(final boolean attackLanded) {
        this.attackLanded = attackLanded;
    }

}
