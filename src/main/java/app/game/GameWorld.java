/*
 * Runs a small side-scrolling platform game as a state machine: callers queue a state with
 * requestState and switch to it with applyPendingState, while update reads keys, tickGame advances
 * the simulation and render draws the current state. Entering a level goes through setSubState and
 * then a loading state whose restoreSaveData steps, one per tick, restore a save slot and build
 * the scene, hero, enemies and pickups. Hero and enemy movement share tile helpers (tileIndexAt,
 * tileAt, tileUnder, resolveTileCollision, followSlope), which also write scratch cell coordinates
 * into stageData. Modal dialogs open through openDialog or openMessage, take input in
 * handleDialogInput and act on the chosen button once renderDialog has finished closing them,
 * including purchase flags packed into flagBits. Progress is kept in GameScreen records, with the
 * three save slots interleaved inside each key block.
 */
package app.game;

import engine.game.data.LevelData;
import game.player.Entity;
import game.player.ImageBank;
import game.player.Pickup;
import game.player.Player;
import game.player.PlayerSprite;
import game.player.SpriteLoader;
import game.engine.system.GameScreen;
import game.engine.ui.DialogBox;
import engine.game.world.map.Scene;
import engine.game.world.map.TileLayer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {
    /**
     * Current screen state. The code handles 1 (play), 2 (loading), 4 (menu), 6 (level select), 7
     * (win banner), 8 (fail banner) and 9, which only stops the music on entry.
     */
    private int state;
    /**
     * State that was current before the last applyPendingState; its value picks the exit actions
     * that run.
     */
    private int previousState;
    /**
     * Queued state, or -1 when nothing is queued; applyPendingState consumes it and resets it to
     * -1.
     */
    private int pendingState;
    private GameController host;
    /**
     * Loading target chosen by setSubState; while state is 2 it decides which loading steps run
     * and which screen follows.
     */
    private byte subState;
    /**
     * True while a dialog is shown; update then sends every key to handleDialogInput and gameplay
     * input is skipped.
     */
    private boolean open;
    /**
     * Animation step of the dialog frame: it grows each drawn frame while opening and shrinks
     * after closing starts, and closing ends once it drops below 0.
     */
    public int animStep;
    public boolean opening;
    /**
     * Selected dialog button: 0 is the left button and 1 the right one; handleDialogInput keeps it
     * in 0..1.
     */
    private int choice;
    /**
     * Full pixel height of the dialog frame, worked out from the laid-out line count when the
     * dialog opens.
     */
    private int dialogHeight;
    /**
     * Kind of the open dialog (41, 43 or 44 from openDialog, 101..116 from openMessage);
     * renderDialog and handleDialogInput both switch on it. It keeps its value after the dialog
     * closes.
     */
    private int dialogType;
    /**
     * Furthest unlocked world; together with unlockRow it marks the next level to be cleared, and
     * both are saved per slot.
     */
    private int unlockCol;
    private int unlockRow;
    /**
     * Selected world, level and map part; the scene loader and enemy layout both use the map index
     * world * 15 + level * 3 + variant.
     */
    private int worldIndex;
    private int levelIndex;
    private int variant;
    /**
     * Scratch value for the part computed from a door's packed value before it is copied into
     * variant.
     */
    private int nextVariant;
    /**
     * Hero spawn x in pixels and spawn row counted in 24-pixel rows up from the ground line; the
     * hero loading step turns them into a position.
     */
    private int spawnX;
    private int spawnRow;
    /**
     * One unlock flag per level, indexed world * 5 + level. resetProgress makes it five entries
     * with only the first set, and the level select shows locked entries as question marks.
     */
    private boolean[] unlocked;
    /**
     * Screen fade state used by startFade and drawFade: kind of fade, frames drawn so far, and
     * whether it has ended.
     */
    private int transitionType;
    private int transitionTick;
    private boolean transitionDone;
    /**
     * Whether drawFade calls host.resetView when the delay counter in fadeStart reaches 5.
     */
    private boolean fadeNotify;
    /**
     * Delay in frames: for fade kind 2 it counts down after the screen is fully black, and for
     * kind 3 it holds the screen black before the bands start to shrink.
     */
    private int fadeStart;
    private int arrowAnim;
    /**
     * Cycles 0..3, advanced once per frame on the level select screen.
     */
    private int flashFrame;
    /**
     * Frames the win banner has been shown; after frame 30 render keeps it between 30 and 49 so it
     * never grows past that range.
     */
    private int winTick;
    /**
     * Set when the hero touches the exit tile; while set, updateHero skips its wall and edge
     * checks and the camera stops following.
     */
    private boolean winPending;
    /**
     * Makes sure the lose music and the switch to the fail state happen only once per fall; it is
     * cleared when a scene is built and on restart.
     */
    private boolean loseHandled;
    private int failTick;
    /**
     * Read when loading toward the cover finishes: when set, the controller also gets showLevel(3,
     * true).
     */
    private boolean gotoCover;
    /**
     * Music played on entering the play state; only world 0 assigns it, so any other world keeps
     * the last name.
     */
    private String bgmName;
    /**
     * Play time of the current save, advanced from the system clock by tickGame and written with
     * the slot.
     */
    private int hours;
    private int minutes;
    private int seconds;
    /**
     * Clock reading of the previous tick and of this tick in milliseconds.
     */
    private long lastTick;
    private long nowTick;
    /**
     * Milliseconds left over from earlier ticks that did not make a whole second; they carry into
     * the next tick so no time is lost.
     */
    private long tickRemainder;
    /**
     * True while the current loading target still has steps to run; tickGame waits for it to clear
     * before entering the next screen.
     */
    private boolean loading;
    /**
     * Asks the first loading step to read a save slot; only setSubState(5) sets it, so other
     * targets skip the save read.
     */
    private boolean loadPending;
    /**
     * One byte per save slot, nonzero once that slot has been written. loadSaveFlags must allocate
     * it before any other method reads or writes it.
     */
    public byte[] saveFlags;
    /**
     * Per-world tables: ground line offset above a row's bottom edge, start row for each level,
     * and map height passed to GameConfig.mapLimit. The static block defines one world.
     */
    private static final int[] groundOffsets;
    private static final int[][] startRows;
    private static final int[] levelHeights;
    private Scene scene;
    /**
     * Grid sizes for tile lookups, plus scratch cell fields (cellCol, cellRow, dataCol, dataRow)
     * that several helpers overwrite on every call.
     */
    private StageData stageData;
    private DialogBox dialog;
    private PlayerSprite hero;
    /**
     * Hero built from a save slot; the save loading step moves it into hero.
     */
    private PlayerSprite loadedHero;
    /**
     * Enemies of the current map part, in the same order as the layout rows, so index i always
     * matches layout[i] when respawning.
     */
    private Player[] enemies;
    /**
     * Enemies are neither moved, hit-checked nor drawn while this is false; the enemy loading step
     * sets it.
     */
    private boolean enemiesActive;
    /**
     * Freezes hero and enemy updates and their animations; set when play is left and cleared on
     * re-entry.
     */
    private boolean paused;
    /**
     * Set when a second jump starts while the hero is still rising; updateHero then gives one
     * upward push of -16 once the fall speed passes 4.
     */
    private boolean bounceReady;
    /**
     * Outcome of the last payment message, read when the 101 dialog closes to choose between
     * success and retry messages.
     */
    public boolean smsSent;
    // purchase flags: 4 bits per item, bit 0 = bought, bits 1-3 = sent message count
    private int flagBits;
    /**
     * Dialog type that led to the current payment; the result messages use it to decide which flag
     * to set.
     */
    public int smsTarget;
    /**
     * Message texts looked up by getMessage, where message id 101 is index 0.
     */
    private String[] messages;
    /**
     * When false, the next applyPendingState switches state without running any exit or entry
     * actions.
     */
    private boolean ready;


    /**
     * previousState and pendingState start at -1 so that no state counts as left and nothing is
     * queued.
     */
    public GameWorld(GameController controller) {
        this.previousState = -1;
        this.pendingState = -1;
        this.unlockCol = 0;
        this.bounceReady = false;
        this.messages = new String[]{"短信发送中", "成功", "失败",
            "商店功能尚未开放", "该功能已经购买",
            "开启所有剧情和关卡，只需支付信息费4元，需发送一条短信，4元/条（不含通信费）。",
            "你好小气哦！居然为了那么一点钱，就放过了邪恶的叉高泳装魔王。难道你不想看到我在后面的完美表现吗？我看你还是再考虑考虑吧！",
            "游戏失败|是否原地复活？", "是否重新读取记录？|（如不读取记录，则返回主菜单）",
            "开启原地复活功能（重新开始游戏也无需再次购买），只需支付信息费2元，需发送一条短信，2元/条（不含通信费）。",
            "您所持有的|数量不足，是否立即购买？",
            "购买动感大礼包，立即拥有100枚勇气勋章、100个红水晶和100个金钥匙，只需支付信息费2元，需发送一条短信，2元/条（不含通信费）。",
            "开启无限动力功能（重新开始游戏也无需再次购买），只需支付信息费2元，需发送一条短信，2元/条（不含通信费）。",
            "动力值不足，无法使用该技能  （可在商店中购买=无限动力=功能）。",
            "开启双倍经验（重新开始游戏也无需再次购买），只需支付信息费2元，需发送一条短信，2元/条（不含通信费）。",
            "一次性购买10000金币，只需支付信息费2元，需发送一条短信，2元/条（不含通信费）。"};
        // With ready true, the first switch already runs its entry actions.
        this.ready = true;
        this.host = controller;
        new DialogBox();
        this.dialog = new DialogBox();
    }

    /**
     * Does nothing unless a state was queued. Otherwise it switches, then runs the exit actions of
     * the old state and the entry actions of the new one, in that order.
     */
    public final void applyPendingState() {
        if (this.pendingState < 0) {
            return;
        }

        // previousState has to be saved before state is overwritten, because the exit switch below
        // reads it.
        this.previousState = this.state;
        this.state = this.pendingState;
        this.pendingState = -1;
        // A switch queued while ready is false skips both action switches below; ready is set
        // again so the next switch runs them.
        if (!this.ready) {
            this.ready = true;
            return;
        }

        // Exit actions: leaving play pauses hero and enemies, and leaving the loading state
        // releases MenuScreen.menuPanel.
        switch (this.previousState) {
            case 1:
                this.setPaused(true);
                break;
            case 2:
                MenuScreen.menuPanel.release();
        }

        // Entry actions: play resumes and starts the music, loading stops the music and resets the
        // progress, menu resets and stops music, win restarts the banner counter, fail restarts
        // its counter.
        switch (this.state) {
            case 1:
                if (this.paused) {
                    this.setPaused(false);
                }

                // Only world 0 picks a music name here; for other worlds bgmName keeps whatever
                // value it had.
                switch (this.worldIndex) {
                    case 0:
                        this.bgmName = "slbg";
                }

                GameController.playMusic(this.bgmName);
                break;
            case 2:
                GameController.stopMusic();
                this.loading = true;
                this.host.menu.resetProgress();
                break;
            // Case 4 has no break, so entering the menu also stops the music, like state 9.
            case 4:
                this.host.menu.reset();
            case 9:
                GameController.stopMusic();
                break;
            // winTick restarts at 0 so the win banner slides in again; a hero standing on ground
            // is put into state 1.
            case 7:
                this.winTick = 0;
                if (this.hero.onGround) {
                    this.hero.setState(1);
                }
                break;
            case 8:
                this.failTick = 0;
        }

    }

    /**
     * Only queues the state and sets ready; nothing changes until applyPendingState is called.
     */
    public final void requestState(int nextState) {
        this.ready = true;
        this.pendingState = nextState;
    }

    /**
     * Per-frame input: an open dialog takes every key, and gameplay keys are handled only while
     * host.inGame is false.
     */
    public final void update() {
        if (this.open) {
            this.handleDialogInput();
        } else if (!this.host.inGame) {
            switch (this.state) {
                case 1:
                    // Key code -6 during play opens the menu at once by queueing state 4 and
                    // applying it in the same frame.
                    if (GameScreen.lastKey == -6) {
                        if (!this.host.inGame) {
                            this.requestState(4);
                            this.applyPendingState();
                        }
                    } else {
                        // The hero state decides which keys count. Jump and attack test lastKey
                        // (pressed this frame), while movement tests hasKeyPress (held now), so a
                        // held jump key does not start a second jump in the air.
                        switch (this.hero.getState()) {
                            case 1:
                            case 20:
                                // Attacking is checked first in every movable state and starts a
                                // fresh swing. See clearEnemyHits.
                                if (GameScreen.lastKey == Canvas.KEY_NUM5 || GameScreen.lastKey == -5) {
                                    this.hero.setState(11);
                                    this.clearEnemyHits();
                                    break;
                                }

                                // Holding any of -1, 2, 1 or 3 starts a jump: state 3 with upward
                                // speed 24.
                                if (this.hasKeyPress(-1) || this.hasKeyPress(Canvas.KEY_NUM2) || this.hasKeyPress(Canvas.KEY_NUM1) || this.hasKeyPress(Canvas.KEY_NUM3)) {
                                    this.hero.setState(3);
                                    this.hero.setVelocityY(-24);
                                    // Keys 1 and 3 jump to the left and right. With both held, the
                                    // one pressed this frame wins. When the key pressed this frame
                                    // is -1 or 2, no turn is made, so the jump goes straight up.
                                    // turnHero in state 3 gives speed 7.
                                    if (this.hasKeyPress(Canvas.KEY_NUM3)) {
                                        if (this.hasKeyPress(Canvas.KEY_NUM1)) {
                                            if (GameScreen.lastKey == Canvas.KEY_NUM3) {
                                                this.turnHero(2);
                                            } else if (GameScreen.lastKey == Canvas.KEY_NUM1) {
                                                this.turnHero(1);
                                            } else if (GameScreen.lastKey != -1 && GameScreen.lastKey != Canvas.KEY_NUM2) {
                                                this.turnHero(this.hero.getFacing());
                                            }
                                        } else if (GameScreen.lastKey != -1 && GameScreen.lastKey != Canvas.KEY_NUM2) {
                                            this.turnHero(2);
                                        }
                                    } else if (this.hasKeyPress(Canvas.KEY_NUM1) && GameScreen.lastKey != -1 && GameScreen.lastKey != Canvas.KEY_NUM2) {
                                        this.turnHero(1);
                                    }
                                }

                                // Runs even after a jump has started, so a held direction also
                                // sets air speed. With both right (-4 or 6) and left (-3 or 4)
                                // keys held, nothing changes.
                                if (!this.hasKeyPress(-4) && !this.hasKeyPress(Canvas.KEY_NUM6)) {
                                    if (this.hasKeyPress(-3) || this.hasKeyPress(Canvas.KEY_NUM4)) {
                                        this.turnHero(1);
                                    }
                                } else if (!this.hasKeyPress(-3) && !this.hasKeyPress(Canvas.KEY_NUM4)) {
                                    this.turnHero(2);
                                }
                                break;
                            // Walking: with no jump key held, a single held direction keeps
                            // walking that way, and both or neither held stops the hero in state
                            // 1.
                            case 2:
                                if (GameScreen.lastKey == Canvas.KEY_NUM5 || GameScreen.lastKey == -5) {
                                    this.hero.setState(11);
                                    this.clearEnemyHits();
                                    break;
                                }

                                if (!this.hasKeyPress(-1) && !this.hasKeyPress(Canvas.KEY_NUM2) && !this.hasKeyPress(Canvas.KEY_NUM1) && !this.hasKeyPress(Canvas.KEY_NUM3)) {
                                    // Both directions held count as no direction, so the hero
                                    // stops instead of turning.
                                    if (this.hasKeyPress(-4) || this.hasKeyPress(Canvas.KEY_NUM6) || this.hasKeyPress(-3) || this.hasKeyPress(Canvas.KEY_NUM4)) {
                                        if (!this.hasKeyPress(-4) && !this.hasKeyPress(Canvas.KEY_NUM6)) {
                                            this.turnHero(1);
                                        } else if (!this.hasKeyPress(-3) && !this.hasKeyPress(Canvas.KEY_NUM4)) {
                                            this.turnHero(2);
                                        } else {
                                            this.hero.setState(1);
                                        }
                                        break;
                                    }

                                    this.hero.setState(1);
                                } else {
                                    this.hero.setState(3);
                                    this.hero.setVelocityY(-24);
                                    if (this.hasKeyPress(Canvas.KEY_NUM3)) {
                                        if (this.hasKeyPress(Canvas.KEY_NUM1)) {
                                            if (GameScreen.lastKey == Canvas.KEY_NUM3) {
                                                this.turnHero(2);
                                            } else if (GameScreen.lastKey == Canvas.KEY_NUM1) {
                                                this.turnHero(1);
                                            } else if (GameScreen.lastKey != -1 && GameScreen.lastKey != Canvas.KEY_NUM2) {
                                                this.turnHero(this.hero.getFacing());
                                            }
                                        } else if (GameScreen.lastKey != -1 && GameScreen.lastKey != Canvas.KEY_NUM2) {
                                            this.turnHero(2);
                                        }
                                    } else if (this.hasKeyPress(Canvas.KEY_NUM1) && GameScreen.lastKey != -1 && GameScreen.lastKey != Canvas.KEY_NUM2) {
                                        this.turnHero(1);
                                    }
                                }
                                break;
                            // In the air, left and right only steer; turnHero gives speed 7 in
                            // states 3 and 4.
                            case 3:
                                if (GameScreen.lastKey == Canvas.KEY_NUM5 || GameScreen.lastKey == -5) {
                                    this.hero.setState(11);
                                    this.clearEnemyHits();
                                    break;
                                }

                                if (this.hasKeyPress(-4) || this.hasKeyPress(Canvas.KEY_NUM6) || this.hasKeyPress(-3) || this.hasKeyPress(Canvas.KEY_NUM4)) {
                                    if (!this.hasKeyPress(-4) && !this.hasKeyPress(Canvas.KEY_NUM6)) {
                                        this.turnHero(1);
                                    } else if (!this.hasKeyPress(-3) && !this.hasKeyPress(Canvas.KEY_NUM4)) {
                                        this.turnHero(2);
                                    }
                                }

                                // In mode 0 a jump key pressed this frame starts a second jump
                                // (state 4), unless jumpLocked is set.
                                if (this.hero.isMode(0)) {
                                    if ((GameScreen.lastKey == -1 || GameScreen.lastKey == Canvas.KEY_NUM2 || GameScreen.lastKey == Canvas.KEY_NUM1 || GameScreen.lastKey == Canvas.KEY_NUM3) && !this.hero.jumpLocked) {
                                        this.hero.setState(4);
                                        this.bounceReady = false;
                                        // When already falling the hero gets -16 at once and
                                        // hovers for one tick without gravity. When still rising,
                                        // vertical speed drops to 0 and bounceReady defers the -16
                                        // push until updateHero sees the fall speed pass 4.
                                        if (this.hero.getVelocityY() > 0) {
                                            this.hero.setVelocityY(-16);
                                            this.hero.setHovering(true);
                                        } else {
                                            this.hero.setVelocityY(0);
                                            this.bounceReady = true;
                                        }

                                        if (GameScreen.lastKey == Canvas.KEY_NUM3) {
                                            this.turnHero(2);
                                        } else if (GameScreen.lastKey == Canvas.KEY_NUM1) {
                                            this.turnHero(1);
                                        }
                                    }
                                } else if (this.hero.isMode(1) && !this.hero.onGround) {
                                    // The sideways move has to match facing: key 3 only while
                                    // facing 2 (speed +5), key 1 only while facing 1 (speed -5).
                                    // With both keys held, the key pressed this frame decides.
                                    if (this.hero.getVelocityY() >= 0 && this.hero.getVelocityY() < 4) {
                                        if (this.hasKeyPress(Canvas.KEY_NUM1) || this.hasKeyPress(Canvas.KEY_NUM3)) {
                                            if (this.hasKeyPress(Canvas.KEY_NUM3)) {
                                                if (this.hasKeyPress(Canvas.KEY_NUM1)) {
                                                    if (GameScreen.lastKey == Canvas.KEY_NUM3) {
                                                        if (this.hero.getFacing() == 2) {
                                                            this.hero.setState(8);
                                                            this.hero.setVelocityX(5);
                                                        }
                                                    } else if (GameScreen.lastKey == Canvas.KEY_NUM1 && this.hero.getFacing() == 1) {
                                                        this.hero.setState(8);
                                                        this.hero.setVelocityX(-5);
                                                    }
                                                } else if (this.hero.getFacing() == 2) {
                                                    this.hero.setState(8);
                                                    this.hero.setVelocityX(5);
                                                }
                                            } else if (this.hero.getFacing() == 1) {
                                                this.hero.setState(8);
                                                this.hero.setVelocityX(-5);
                                            }
                                        }
                                    }
                                }
                                break;
                            // Second jump: attack can still start, and left or right steer, but no
                            // further jump is possible.
                            case 4:
                                if (GameScreen.lastKey == Canvas.KEY_NUM5 || GameScreen.lastKey == -5) {
                                    this.hero.setState(11);
                                    this.clearEnemyHits();
                                    break;
                                }

                                if (this.hasKeyPress(-4) || this.hasKeyPress(Canvas.KEY_NUM6) || this.hasKeyPress(-3) || this.hasKeyPress(Canvas.KEY_NUM4)) {
                                    if (!this.hasKeyPress(-4) && !this.hasKeyPress(Canvas.KEY_NUM6)) {
                                        this.turnHero(1);
                                    } else if (!this.hasKeyPress(-3) && !this.hasKeyPress(Canvas.KEY_NUM4)) {
                                        this.turnHero(2);
                                    }
                                }
                                break;
                            // State 5 runs while a down key is held. Releasing both -2 and 8 jumps
                            // the animation to frame 7 when it has not got there yet.
                            case 5:
                                if (!this.hasKeyPress(-2) && !this.hasKeyPress(Canvas.KEY_NUM8) && this.hero.getAnimation().getFrame() < 7) {
                                    this.hero.getAnimation().setFrame(7);
                                }
                                break;
                            case 11:
                                if (this.hero.onGround) {
                                    this.tileUnder(this.hero, 0, 0);
                                }
                        }
                    }
                    break;
                case 4:
                    this.host.menu.handleKey();
                    break;
                // Level select: a confirm key (-6, -5 or 5) starts the selected level only when
                // its unlock flag is set; locked entries ignore the key.
                case 6:
                    switch (GameScreen.lastKey) {
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            // The flag index uses the same world * 5 + level layout as the
                            // unlocked array.
                            if (this.unlocked[this.worldIndex * 5 + this.levelIndex]) {
                                this.setSubState((byte) 1);
                            }
                        default:
                            break;
                    }
                    break;
                // Win screen: a confirm key is ignored until the banner has run 30 frames.
                case 7:
                    switch (GameScreen.lastKey) {
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            if (this.winTick >= 30) {
                                this.winPending = false;
                                boolean finished = false;
                                // Only clearing the frontier level moves the frontier. Rows run
                                // 0..4. Past row 4 the world number rises, and since one world
                                // exists it wraps back to world 0 row 4 and marks the game
                                // finished. Example: clearing (0, 4) gives row 5, then world 1 row
                                // 0, then (0, 4) with finished set.
                                if (this.worldIndex == this.unlockCol && this.levelIndex == this.unlockRow) {
                                    ++this.unlockRow;
                                    if (this.unlockRow >= 5) {
                                        ++this.unlockCol;
                                        this.unlockRow = 0;
                                        if (this.unlockCol >= 1) {
                                            this.unlockCol = 0;
                                            this.unlockRow = 4;
                                            finished = true;
                                        }
                                    }
                                }

                                // When the new frontier level was still locked, it is unlocked and
                                // selected, so the level select opens on it.
                                if (!this.unlocked[this.unlockCol * 5 + this.unlockRow]) {
                                    this.unlocked[this.unlockCol * 5 + this.unlockRow] = true;
                                    this.worldIndex = this.unlockCol;
                                    this.levelIndex = this.unlockRow;
                                }

                                // Target 7 ends at the cover screen and target 2 at the level
                                // select.
                                if (finished) {
                                    this.setSubState((byte) 7);
                                } else {
                                    this.setSubState((byte) 2);
                                }
                            }
                        default:
                            break;
                    }
                    break;
                // Fail screen: after 30 banner frames a confirm key opens message 108, the revive
                // question.
                case 8:
                    switch (GameScreen.lastKey) {
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            if (this.failTick >= 30) {
                                this.openMessage(this.getMessage(108), 108);
                            }
                        default:
                    }
            }

        }
    }

    /**
     * Per-frame simulation, followed on every call by the play clock update.
     */
    public final void tickGame() {
        switch (this.state) {
            case 1:
                this.updateHero();
                this.updateEnemies();
                // Hits and pickups are skipped while paused, but updateHero and updateEnemies
                // still run their own pause checks.
                if (!this.paused) {
                    this.checkEnemyHits();
                    this.collectPickups();
                }

                // Scripted movement from launchHero counts down here; at 0 the hero stops
                // auto-moving and the controller's view is reset.
                if (this.host.inGame && this.hero.autoMoveTicks > 0) {
                    --this.hero.autoMoveTicks;
                    if (this.hero.autoMoveTicks == 0) {
                        this.hero.autoMoving = false;
                        this.host.resetView();
                    }
                }
                break;
            case 2:
                // Loading targets: 1 starts a level, 2 returns to level select, 3 enters a door, 5
                // loads a save and 7 goes to the cover. While loading holds, each tick runs
                // one loading step. Afterwards the matching screen is entered.
                switch (this.subState) {
                    case 1:
                        // While loading, each tick runs the loading step picked by
                        // menu.progressValue / 5; once loading clears, play begins.
                        if (this.loading) {
                            this.restoreSaveData();
                        } else {
                            this.requestState(1);
                            this.applyPendingState();
                        }
                        break;
                    case 2:
                        if (this.loading) {
                            // Level select loading only waits for progressStep 10, loads resources
                            // once and ends loading, then enters state 6 and starts the level
                            // select music.
                            if (this.host.menu.progressStep == 10) {
                                this.loadResources();
                                this.loading = false;
                            }
                        } else {
                            this.requestState(6);
                            this.applyPendingState();
                            GameController.playMusic("lsel");
                        }
                        break;
                    case 3:
                        if (this.loading) {
                            this.restoreSaveData();
                        } else {
                            this.requestState(1);
                            this.applyPendingState();
                            // Entering part 1 of world 0 level 0 without purchase flag 0 opens the
                            // purchase message 106. The wording depends on ads.getType(): for type
                            // 1 it asks for one message, otherwise for two and shows how many
                            // getCounter(0) has counted.
                            if (this.worldIndex == 0 && this.levelIndex == 0 && this.variant == 1 && !this.hasFlag((byte) 0)) {
                                this.openMessage("开启所有剧情和关卡，只需支付信息费4元，需发送" + (GameController.ads.getType() == 1 ? "一" : "两") + "条短信，" + (GameController.ads.getType() == 1 ? 4 : 2) + "元/条（不含通信费）" + (GameController.ads.getType() == 1 ? "" : "，已发送" + this.getCounter((byte) 0)) + "条。", 106);
                            }
                        }
                        break;
                    case 5:
                        if (this.loading) {
                            // Save loading runs restoreSaveData only while progressValue / 5 is 0,
                            // which is its slot-reading step, and ends when progressStep reaches
                            // 10.
                            if (this.host.menu.progressValue / 5 == 0) {
                                this.restoreSaveData();
                            }

                            if (this.host.menu.progressStep == 10) {
                                this.loading = false;
                            }
                        } else {
                            this.requestState(6);
                            this.applyPendingState();
                        }
                        break;
                    // Loading toward the cover loads resources once at progressStep 10, then
                    // queues the main menu, stops the level and starts the cover music.
                    case 7:
                        if (this.loading) {
                            if (this.host.menu.progressStep == 10) {
                                this.loadResources();
                                this.loading = false;
                            }
                        } else {
                            GameController.queueState(GameController.MAIN_MENU);
                            this.host.stopLevel();
                            GameController.playMusic("cover");
                            if (this.gotoCover) {
                                this.gotoCover = false;
                                this.host.showLevel(3, true);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                this.updateHero();
        }

        // Adds whole elapsed seconds to the clock and keeps the rest. Example: lastTick 1000, now
        // 3750, remainder 400 gives 3150 ms, so 3 seconds are added and 150 ms stay in
        // tickRemainder.
        this.nowTick = System.currentTimeMillis();
        this.seconds = (int) (this.seconds + (this.nowTick - this.lastTick + this.tickRemainder) / 1000L);
        // Seconds carry into minutes, and minutes carry into hours only inside this carry, so a
        // minute count of 60 or more is folded the next time seconds reach 60.
        if (this.seconds >= 60) {
            this.minutes += this.seconds / 60;
            this.seconds %= 60;
            if (this.minutes >= 60) {
                this.hours += this.minutes / 60;
                this.minutes %= 60;
            }
        }

        // resetClock sets lastTick to now, so the first delta after it covers only the time since
        // that call.
        this.tickRemainder = (this.nowTick - this.lastTick + this.tickRemainder) % 1000L;
        this.lastTick = this.nowTick;
    }

    /**
     * Draws the current state. Keys are consumed at the start, so key handling for this frame must
     * happen before render is called.
     */
    public final void render(Graphics graphics) {
        GameScreen.clearKeys(0);
        switch (this.state) {
            case 1:
                this.drawGame(graphics);
                break;
            case 2:
                this.host.menu.drawProgress(graphics, 64);
                break;
            case 4:
                this.host.menu.drawPanel(graphics, -109, 0);
                break;
            case 6:
                this.host.menu.drawTiledBackground(graphics, 0, 128, 128);
                graphics.setColor(14605146);
                // Highlight bar behind the selected level; rows are fontHeight + 5 pixels apart,
                // starting at y 10.
                graphics.fillRect(10, 10 + (GameScreen.fontHeight + 5) * this.levelIndex - 2, 108, GameScreen.fontHeight + 4);
                graphics.setColor(12992277);

                // Unlocked levels of world 0 show text 125 + i; locked ones show four question
                // marks, and unlocked ones in other worlds show an empty name.
                for (int i = 0; i < 5; ++i) {
                    String name = "";
                    if (this.unlocked[this.worldIndex * 5 + i]) {
                        if (this.worldIndex == 0) {
                            name = Texts.get(i + 125);
                        }
                    } else {
                        name = "????";
                    }

                    graphics.drawString(name, 64, 10 + (GameScreen.fontHeight + 5) * i, Graphics.TOP | Graphics.HCENTER);
                }

                this.host.menu.drawHeader(graphics);
                ++this.flashFrame;
                this.flashFrame %= 4;
                break;
            case 7: {
                this.drawGame(graphics);
                int textX = 64;
                String text = Texts.get(51);
                // banner slides in during the first frames
                if (this.winTick < 5) {
                    if (this.winTick == 4) {
                        textX += 5;
                    } else {
                        textX = 64 + ((128 + GameScreen.font.stringWidth(text) >> 1) - this.winTick * 40);
                    }
                }

                graphics.setColor(16775064);
                graphics.fillRect(0, 32, 128, GameScreen.fontHeight + 4);
                graphics.setColor(12992277);
                graphics.drawString(text, textX, 34, Graphics.TOP | Graphics.HCENTER);
                ++this.winTick;
                // After frame 30 the footer blinks: it shows for 6 of every 10 frames.
                if (this.winTick >= 30) {
                    if ((this.winTick - 30) % 10 < 6) {
                        this.host.menu.drawFooter(graphics, 64, 85);
                    }

                    // Folds the counter back into 30..49; it stays at least 30, which is the
                    // threshold update checks before accepting a key.
                    this.winTick = 30 + (this.winTick - 30) % 20;
                }
                break;
            }
            case 8:
                this.drawGame(graphics);
                // The fail banner is hidden while the revive dialog is open, and failTick does not
                // advance then.
                if (!this.open) {
                    int textX = 64;
                    String text = Texts.get(50);
                    if (this.failTick < 5) {
                        if (this.failTick == 4) {
                            textX += 5;
                        } else {
                            textX = 64 + ((128 + GameScreen.font.stringWidth(text) >> 1) - this.failTick * 40);
                        }
                    }

                    graphics.setColor(16775064);
                    graphics.fillRect(0, 32, 128, GameScreen.fontHeight + 4);
                    graphics.setColor(12992277);
                    graphics.drawString(text, textX, 34, Graphics.TOP | Graphics.HCENTER);
                    ++this.failTick;
                    if (this.failTick >= 30) {
                        if ((this.failTick - 30) % 10 < 6) {
                            this.host.menu.drawFooter(graphics, 64, 85);
                        }

                        this.failTick = 30 + (this.failTick - 30) % 20;
                    }
                }
        }

    }

    /**
     * Reports whether a key is held now, as opposed to GameScreen.lastKey, which is only the key
     * pressed this frame.
     */
    private boolean hasKeyPress(int key) {
        return this.host.isKeyDown(key);
    }

    /**
     * Chooses the loading target, prepares for it and enters the loading state in the same call,
     * so the loading steps start on the next tick.
     */
    public final void setSubState(byte next) {
        this.subState = next;
        switch (next) {
            // A new level starts at x 50 on the level's start row, in part 0.
            case 1:
                this.spawnX = 50;
                this.spawnRow = startRows[this.worldIndex][this.levelIndex];
                this.variant = 0;
                break;
            // Targets 2, 3 and 7 drop the enemies and empty the image and sprite caches, so the
            // resource step has to reload them before the next scene is drawn.
            case 2:
                this.releaseEnemies();
                break;
            case 3:
                this.releaseEnemies();
                break;
            // Only target 5 asks the first loading step to read a save slot.
            case 5:
                this.loadPending = true;
                break;
            case 7:
                this.releaseEnemies();
                break;
            default:
                break;
        }

        this.requestState(2);
        this.applyPendingState();
    }

    /**
     * One loading step, chosen by menu.progressValue / 5: 0 reads a save, 1 builds the scene, 2
     * loads resources, 3 places the hero, 4 creates enemies, 5 creates pickups and 10 aligns the
     * camera; other values do nothing. Loading ends once progressValue reaches 100.
     */
    private void restoreSaveData() {
        switch (this.host.menu.progressValue / 5) {
            case 0:
                // The slot read runs once per load, because loadPending is cleared first and this
                // step can run on several ticks.
                if (this.loadPending) {
                    this.loadPending = false;
                    if (this.loadedHero != null) {
                        this.loadedHero = null;
                    }

                    this.loadedHero = new PlayerSprite();
                    this.loadedHero.load("role");
                    this.loadedHero.setFacing(2);
                    this.resetProgress();
                    // Each record block stores the three slots interleaved, so entry i of slot s
                    // sits at key base + i * 3 + s, and single values sit at base + s. Example:
                    // entry 4 of slot 2 in the block at 49 is key 63.
                    int slot = this.host.menu.slotCursor;

                    // saveFlags must already be allocated by loadSaveFlags.
                    for (int i = 0; i < 3; ++i) {
                        this.saveFlags[i] = (byte) GameScreen.readRecord(1, i);
                    }

                    // Level data entries 10..98, 136..146 and 99..135 are read from three separate
                    // blocks, matching writeSaveData.
                    for (int i = 0; i < 89; ++i) {
                        LevelData.states[i + 10] = GameScreen.readRecord(49, i * 3 + slot);
                    }

                    for (int i = 0; i < 11; ++i) {
                        LevelData.states[i + 136] = GameScreen.readRecord(4321, i * 3 + slot);
                    }

                    for (int i = 0; i < 37; ++i) {
                        LevelData.states[i + 99] = GameScreen.readRecord(4849, i * 3 + slot);
                    }

                    for (int i = 0; i < 1; ++i) {
                        this.unlockCol = GameScreen.readRecord(6721, slot + 0);
                    }

                    for (int i = 0; i < 1; ++i) {
                        this.unlockRow = GameScreen.readRecord(6769, slot + 0);
                    }

                    // At most 25 flags are read, but only as many as unlocked holds; resetProgress
                    // above leaves it at five.
                    for (int i = 0; i < 25 && i < this.unlocked.length; ++i) {
                        this.unlocked[i] = GameScreen.readRecord(6817, i * 3 + slot) > 0;
                    }

                    for (int i = 0; i < 1; ++i) {
                        this.loadedHero.setMode(GameScreen.readRecord(8017, i * 3 + slot));
                    }

                    for (int i = 0; i < 3; ++i) {
                        this.loadedHero.getModeTable()[i] = (byte) GameScreen.readRecord(8065, i * 3 + slot);
                    }

                    for (int i = 0; i < 1; ++i) {
                        this.loadedHero.setLevel(GameScreen.readRecord(8209, slot + 0));
                    }

                    for (int i = 0; i < 1; ++i) {
                        this.loadedHero.setHp(GameScreen.readRecord(8260, slot + 0));
                    }

                    for (int i = 0; i < 1; ++i) {
                        this.loadedHero.setGold(GameScreen.readRecord(8452, slot + 0));
                    }

                    for (int i = 0; i < 1; ++i) {
                        this.loadedHero.setExp(GameScreen.readRecord(8644, slot + 0));
                    }

                    for (int i = 0; i < 1; ++i) {
                        this.loadedHero.setMedals(GameScreen.readRecord(8836, slot + 0));
                    }

                    for (int i = 0; i < 1; ++i) {
                        this.loadedHero.setCrystals(GameScreen.readRecord(9028, slot + 0));
                    }

                    for (int i = 0; i < 1; ++i) {
                        this.loadedHero.setKeys(GameScreen.readRecord(9220, slot + 0));
                    }

                    for (int i = 0; i < 1; ++i) {
                        this.loadedHero.setShownLimit(GameScreen.readRecord(9412, slot + 0));
                    }

                    for (int i = 0; i < 1; ++i) {
                        this.loadedHero.setMaxHealth(GameScreen.readRecord(9604, slot + 0));
                    }

                    for (int i = 0; i < 1; ++i) {
                        this.loadedHero.setSkillPoints(GameScreen.readRecord(9796, slot + 0));
                    }

                    int[] extra = new int[64];

                    for (int i = 0; i < 64; ++i) {
                        extra[i] = GameScreen.readRecord(9985, i * 3 + slot);
                    }

                    for (int i = 0; i < 1; ++i) {
                        this.hours = GameScreen.readRecord(27700, slot + 0);
                    }

                    for (int i = 0; i < 1; ++i) {
                        this.minutes = GameScreen.readRecord(27892, slot + 0);
                    }

                    for (int i = 0; i < 1; ++i) {
                        this.seconds = GameScreen.readRecord(28084, slot + 0);
                    }

                    // After reading, the hero is reset and play resumes in world 0 at the frontier
                    // level.
                    this.loadedHero.reset();
                    this.worldIndex = 0;
                    this.levelIndex = this.unlockRow;
                    if (this.hero != null) {
                        this.hero = null;
                    }

                    this.hero = this.loadedHero;
                }
                break;
            // Builds a new scene and drops the old one first. The map index follows the world * 15
            // + level * 3 + variant layout, so world 0 level 2 part 1 is map 7.
            case 1:
                if (this.scene != null) {
                    this.scene.release();
                    this.scene = null;
                }

                this.scene = new Scene();
                this.loseHandled = false;
                // GameConfig.count and ready are cleared so the scene can fill them again.
                GameConfig.mapIndex = this.worldIndex * 15 + this.levelIndex * 3 + this.variant;
                GameConfig.mapLimit = levelHeights[this.worldIndex];
                GameConfig.ready = false;
                GameConfig.count = 0;
                switch (this.worldIndex) {
                    case 0:
                        this.scene.setTheme(0);
                        this.scene.load("map_1", 74, 74);
                }

                this.scene.build();
                // The camera starts 50 pixels left of the spawn x and low enough that the view's
                // bottom edge sits half a tile above the map's bottom.
                this.scene.setCamera(this.spawnX - 50, this.scene.layer.height - 128 - (this.scene.layer.tileHeight >> 1));
                this.stageData = new StageData(this.scene);
                break;
            case 2:
                this.loadResources();
                break;
            // The hero is created here only when none exists, as after resetProgress; otherwise
            // the existing hero is reloaded and moved.
            case 3:
                if (this.hero == null) {
                    this.hero = new PlayerSprite();
                }

                this.hero.load("role");
                // The spawn y is the ground line of the spawn row: map height minus 24 per row
                // minus the world's ground offset. Example: height 360, row 3, offset 16 gives
                // 272.
                this.hero.setPosition(this.spawnX, this.scene.layer.height - 24 * this.spawnRow - groundOffsets[this.worldIndex]);
                // On solid ground the hero stands. Otherwise it starts falling, and when it is
                // within 50 pixels of the map bottom it is thrown right with speed 7 and upward
                // speed 20.
                if (isBlocking(this.tileUnder(this.hero, 0, 0))) {
                    this.hero.onGround = true;
                    this.hero.setState(1);
                } else {
                    this.hero.setState(3);
                    if (this.scene.layer.height - this.hero.getY() < 50) {
                        this.hero.setFacing(2);
                        this.hero.setVelocityX(7);
                        this.hero.setVelocityY(-20);
                    }
                }
                break;
            // Each layout row holds type, x, row, slide value and facing value; positions use the
            // same ground line formula as the hero.
            case 4:
                this.enemiesActive = true;
                int[][] layout = this.stageData.getLayout(this.worldIndex * 15 + this.levelIndex * 3 + this.variant);
                int count = layout.length;
                this.enemies = new Player[count];

                for (int i = 0; i < count; ++i) {
                    this.enemies[i] = new Player();
                    this.enemies[i].load("enemy");
                    this.enemies[i].setPosition(layout[i][1], this.scene.layer.height - this.scene.layer.tileHeight * layout[i][2] - groundOffsets[this.worldIndex]);
                    this.enemies[i].setType(layout[i][0]);
                    if (this.enemies[i].isType(15) || this.enemies[i].isType(16) || this.enemies[i].isType(17)) {
                        this.enemies[i].load("map_9");
                    }

                    // A nonzero slide value sets facing by its sign (positive faces 2, negative
                    // 1); a zero slide value takes facing from the fifth field. The slide limits
                    // take the absolute values.
                    if (layout[i][3] == 0) {
                        this.enemies[i].setFacing(layout[i][4]);
                    } else {
                        this.enemies[i].setFacing(layout[i][3] >= 0 ? 2 : 1);
                    }

                    this.enemies[i].setSlideLimit(Math.abs(layout[i][3]), Math.abs(layout[i][4]));
                    this.enemies[i].setState(2);
                }
                break;
            // Each queued pickup holds x, y, size, value, kind and a sixth field; a zero sixth
            // field makes it face 2, otherwise 1.
            case 5:
                if (!GameConfig.pendingQueue.isEmpty()) {
                    GameConfig.sprites = new Pickup[GameConfig.pendingQueue.size()];

                    for (int i = 0; i < GameConfig.sprites.length; ++i) {
                        GameConfig.sprites[i] = new Pickup();
                        GameConfig.sprites[i].load("map_9");
                        int[] params = (int[]) GameConfig.pendingQueue.elementAt(i);
                        GameConfig.sprites[i].setPosition(params[0], params[1]);
                        GameConfig.sprites[i].setSize(params[2]);
                        GameConfig.sprites[i].setValue(params[3]);
                        GameConfig.sprites[i].setKind(params[4]);
                        GameConfig.sprites[i].setFacing(params[5] == 0 ? 2 : 1);
                        // Kind 24 is lifted by the ground offset, takes its amount from the sixth
                        // field divided by 100 and always faces 2.
                        switch (GameConfig.sprites[i].getKind()) {
                            case 24:
                                GameConfig.sprites[i].setPosition(GameConfig.sprites[i].getX(), GameConfig.sprites[i].getY() - groundOffsets[this.worldIndex]);
                                GameConfig.sprites[i].setAmount(params[5] / 100);
                                GameConfig.sprites[i].setFacing(2);
                                Entity item = GameConfig.sprites[i];
                                // clear the map cell the item stands on
                                if (this.scene.layer.data.size != 0) {
                                    this.stageData.dataCol = item.getX() / this.scene.layer.data.cellWidth;
                                    this.stageData.dataRow = item.getY() / this.scene.layer.data.cellHeight;
                                    if (this.stageData.dataCol >= 0 && this.stageData.dataCol < this.scene.layer.data.columns && this.stageData.dataRow >= 0 && this.stageData.dataRow < this.scene.layer.data.rows) {
                                        this.scene.layer.data.cells[this.stageData.dataRow * this.scene.layer.data.columns + this.stageData.dataCol] = -1;
                                    }
                                }
                        }
                    }
                }
                break;
            case 10:
                this.keepCameraInBounds();
        }

        // Progress of 100 or more ends loading whatever step ran, and during scripted play the
        // controller's view is reset.
        if (this.host.menu.progressValue >= 100) {
            this.loading = false;
            if (this.host.inGame) {
                this.host.resetView();
            }
        }

    }

    /**
     * Besides dropping the enemies, this empties the shared image and sprite caches, so anything
     * drawn afterwards needs loadResources first.
     */
    private void releaseEnemies() {
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i] != null) {
                    this.enemies[i] = null;
                }
            }

            this.enemies = null;
        }

        ImageBank.clear();
        SpriteLoader.clear();
        System.gc();
    }

    /**
     * Gameplay targets 1, 3 and 5 load the same images and the role and enemy sprites; target 7
     * loads only image 99, and target 2 loads nothing.
     */
    private void loadResources() {
        switch (this.subState) {
            case 1:
                ImageBank.load(new int[]{1, 21, 22, 23, 92, 94});
                SpriteLoader.load(new String[]{"role", "enemy"});
                break;
            case 3:
                ImageBank.load(new int[]{1, 21, 22, 23, 92, 94});
                SpriteLoader.load(new String[]{"role", "enemy"});
                break;
            case 5:
                ImageBank.load(new int[]{1, 21, 22, 23, 92, 94});
                SpriteLoader.load(new String[]{"role", "enemy"});
                break;
            case 7:
                ImageBank.load(new int[]{99});
                break;
            default:
        }

    }

    public final void playBgm() {
        GameController.playMusic(this.bgmName);
    }

    /**
     * Selects a level and part, then starts loading it through setSubState(1), which resets
     * spawnX, spawnRow and the part to 0.
     */
    public final void enterLevel(int world, int level, int part) {
        this.worldIndex = world;
        this.levelIndex = level;
        this.variant = part;
        this.setSubState((byte) 1);
    }

    /**
     * With onFloor set the hero stands on the bottom ground line and y is ignored; the camera is
     * moved to it at once.
     */
    public final void placeHero(int x, int y, boolean onFloor) {
        this.hero.setPosition(x, onFloor ? this.scene.layer.height - groundOffsets[this.worldIndex] : y);
        this.hero.setState(1);
        this.keepCameraInBounds();
    }

    /**
     * Moves the hero for one tick: state-specific gravity and animation, the wall and map-edge
     * checks, camera follow, and the exit or fall-out checks. While paused nothing runs, not even
     * the camera.
     */
    private void updateHero() {
        if (this.paused) {
            return;
        }

        switch (this.hero.getState()) {
            // Jumping: gravity adds 4 per tick unless the hero hovers, which skips one tick. The
            // animation frame follows vertical speed in bands: below -15, -15..-1, 0..14, and 15
            // or more.
            case 3:
                if (this.hero.onGround) {
                    this.hero.setState(1);
                } else {
                    if (this.hero.isHovering()) {
                        this.hero.setHovering(false);
                    } else {
                        this.hero.setVelocityY(this.hero.getVelocityY() + 4);
                    }

                    // Example from a jump start of -24: the speed runs -20, -16 (frame 0), -12,
                    // -8, -4 (frame 1), 0, 4, 8, 12 (frame 2), then 16 and on (frame 3).
                    if (this.hero.getVelocityY() < -15) {
                        this.hero.getAnimation().setFrame(0);
                    } else if (this.hero.getVelocityY() >= -15 && this.hero.getVelocityY() < 0) {
                        this.hero.getAnimation().setFrame(1);
                    } else if (this.hero.getVelocityY() >= 0 && this.hero.getVelocityY() < 15) {
                        this.hero.getAnimation().setFrame(2);
                    } else {
                        this.hero.getAnimation().setFrame(3);
                    }

                    this.resolveTileCollision(this.hero);
                }
                break;
            // Second jump: same gravity with a five-frame speed band, plus the deferred push from
            // bounceReady.
            case 4:
                if (this.hero.onGround) {
                    this.hero.setState(1);
                } else {
                    // The deferred push fires only once the hero falls faster than 4, and
                    // bounceReady is cleared so it fires once.
                    if (this.bounceReady && this.hero.getVelocityY() > 4) {
                        this.hero.setVelocityY(-16);
                        this.bounceReady = false;
                    } else if (this.hero.isHovering()) {
                        this.hero.setHovering(false);
                    } else {
                        this.hero.setVelocityY(this.hero.getVelocityY() + 4);
                    }

                    if (this.hero.getVelocityY() < -15) {
                        this.hero.getAnimation().setFrame(0);
                    } else if (this.hero.getVelocityY() >= -15 && this.hero.getVelocityY() < -8) {
                        this.hero.getAnimation().setFrame(1);
                    } else if (this.hero.getVelocityY() >= -8 && this.hero.getVelocityY() < 0) {
                        this.hero.getAnimation().setFrame(2);
                    } else if (this.hero.getVelocityY() >= 0 && this.hero.getVelocityY() < 15) {
                        this.hero.getAnimation().setFrame(3);
                    } else {
                        this.hero.getAnimation().setFrame(4);
                    }

                    this.resolveTileCollision(this.hero);
                }
                break;
            // Falling out of the map: gravity 2 while the hero still overlaps the view; once it
            // has left the view, the lose music plays, the hero stops and the fail state starts,
            // only once thanks to loseHandled.
            case 9:
                if (this.overlapsCamera(this.hero)) {
                    this.hero.setVelocityY(this.hero.getVelocityY() + 2);
                } else if (!this.loseHandled) {
                    GameController.playMusicOnce("lose");
                    this.loseHandled = true;
                    this.hero.setVelocityX(0);
                    this.hero.setVelocityY(0);
                    this.requestState(8);
                    this.applyPendingState();
                }
                break;
            // State 10 holds still on the ground until its animation ends and then stands; in the
            // air it falls with gravity 2 and switches to jumping when the animation ends.
            case 10:
                if (this.hero.onGround) {
                    this.hero.setVelocityX(0);
                    this.hero.setVelocityY(0);
                    if (this.hero.getAnimation().isFinished()) {
                        this.hero.setState(1);
                    }
                } else {
                    if (this.hero.getAnimation().isFinished()) {
                        this.hero.setState(3);
                    }

                    this.hero.setVelocityY(this.hero.getVelocityY() + 2);
                    this.resolveTileCollision(this.hero);
                }
                break;
            // Attack: when the animation ends, hasAction(2) chains into state 12; otherwise the
            // hero stands or falls, depending on ground contact.
            case 11:
                if (this.hero.getAnimation().isFinished()) {
                    if (this.hero.hasAction(2)) {
                        this.hero.setState(12);
                    } else if (this.hero.onGround) {
                        this.hero.setState(1);
                    } else {
                        this.hero.setState(3);
                    }
                }

                // Gravity 4 applies during an attack in the air.
                if (!this.hero.onGround) {
                    this.hero.setVelocityY(this.hero.getVelocityY() + 4);
                    this.resolveTileCollision(this.hero);
                }
        }

        this.hero.update();
        if (!this.winPending) {
            // Right map limit: the smaller of GameConfig.boundaryX and the layer width.
            int limit = GameConfig.boundaryX < this.scene.layer.width ? GameConfig.boundaryX : this.scene.layer.width;
            Entity entity = this.hero;
            // Wall check for a hero walking on flat ground (not jumping, not on a slope). edge is
            // the offset from x to the body side that leads in the direction of movement, and it
            // depends on both facing and movement direction.
            if (!entity.isState(3) && !entity.isState(4) && entity.onGround && !isSlope(this.tileUnder(entity, 0, 0))) {
                int edge = 0;
                switch (entity.getFacing()) {
                    case 1:
                        if (entity.getMoveDirection() == 2) {
                            edge = entity.offsetX;
                        } else if (entity.getMoveDirection() == 1) {
                            edge = entity.offsetX - entity.width;
                        }

                        // Probes cells along the leading side, from the feet upward one cell at a
                        // time, covering the body height and one more cell. Example: height 30 and
                        // cells 24 high probe dy 0, -24 and -48, stopping early once above the
                        // body in a cell other than the head's.
                        for (int dy = 0; Math.abs(dy) - entity.height < this.stageData.cellHeight; dy -= this.stageData.cellHeight) {
                            if (Math.abs(dy) > entity.height && this.tileIndexAt(entity, edge, dy) != this.tileIndexAt(entity, edge, -entity.height)) {
                                break;
                            }

                            // Tile 99 blocks at any height. The hero is snapped so its leading
                            // point stops one pixel short of the cell: moving right with x + edge
                            // = 100 and cells 24 wide gives a leading point of 95.
                            if (this.tileAt(this.tileIndexAt(entity, edge, dy)) == 99) {
                                if (entity.getMoveDirection() == 2) {
                                    entity.setX((entity.getX() + edge) / this.stageData.cellWidth * this.stageData.cellWidth - edge - 1);
                                } else if (entity.getMoveDirection() == 1) {
                                    entity.setX((entity.getX() + edge) / this.stageData.cellWidth * this.stageData.cellWidth + this.stageData.cellWidth - edge + 1);
                                }
                                break;
                            }

                            // Tile 3 blocks only above the feet cell, so the hero can stand on it
                            // but not walk through it.
                            if (this.tileAt(this.tileIndexAt(entity, edge, dy)) == 3 && Math.abs(dy) > 0) {
                                if (entity.getMoveDirection() == 2) {
                                    entity.setX((entity.getX() + edge) / this.stageData.cellWidth * this.stageData.cellWidth - edge - 1);
                                } else if (entity.getMoveDirection() == 1) {
                                    entity.setX((entity.getX() + edge) / this.stageData.cellWidth * this.stageData.cellWidth + this.stageData.cellWidth - edge + 1);
                                }
                                break;
                            }
                        }
                        break;
                    case 2:
                        if (entity.getMoveDirection() == 2) {
                            edge = entity.width - entity.offsetX;
                        } else if (entity.getMoveDirection() == 1) {
                            edge = -entity.offsetX;
                        }

                        for (int dy = 0; Math.abs(dy) - entity.height < this.stageData.cellHeight; dy -= this.stageData.cellHeight) {
                            if (Math.abs(dy) > entity.height && this.tileIndexAt(entity, edge, dy) != this.tileIndexAt(entity, edge, -entity.height)) {
                                break;
                            }

                            if (this.tileAt(this.tileIndexAt(entity, edge, dy)) == 99) {
                                if (entity.getMoveDirection() == 2) {
                                    entity.setX((entity.getX() + edge) / this.stageData.cellWidth * this.stageData.cellWidth - edge - 1);
                                } else if (entity.getMoveDirection() == 1) {
                                    entity.setX((entity.getX() + edge) / this.stageData.cellWidth * this.stageData.cellWidth + this.stageData.cellWidth - edge + 1);
                                }
                                break;
                            }

                            if (this.tileAt(this.tileIndexAt(entity, edge, dy)) == 3 && Math.abs(dy) > 0) {
                                if (entity.getMoveDirection() == 2) {
                                    entity.setX((entity.getX() + edge) / this.stageData.cellWidth * this.stageData.cellWidth - edge - 1);
                                } else if (entity.getMoveDirection() == 1) {
                                    entity.setX((entity.getX() + edge) / this.stageData.cellWidth * this.stageData.cellWidth + this.stageData.cellWidth - edge + 1);
                                }
                                break;
                            }
                        }
                }
            }

            // Keeps the body inside 0..limit. The body spans x - offsetX .. x + width - offsetX
            // when facing 2, and is mirrored around x when facing 1.
            switch (this.hero.getFacing()) {
                case 1:
                    if (this.hero.getX() - (this.hero.width - this.hero.offsetX) < 0) {
                        this.hero.setX(0 + this.hero.width - this.hero.offsetX);
                    }

                    if (this.hero.getX() + this.hero.offsetX > limit) {
                        this.hero.setX(limit - this.hero.offsetX);
                    }
                    break;
                case 2:
                    if (this.hero.getX() + (this.hero.width - this.hero.offsetX) > limit) {
                        this.hero.setX(limit - (this.hero.width - this.hero.offsetX));
                    }

                    if (this.hero.getX() - this.hero.offsetX < 0) {
                        this.hero.setX(0 + this.hero.offsetX);
                    }
            }
        }

        this.keepCameraInBounds();
        this.hero.updateBounds();
        int tile;
        // Reads the tile under the hero from the separate data grid of the layer; the cell is
        // clamped into the grid, and empty cells or an empty grid count as -1.
        if (this.scene.layer.data.size != 0) {
            this.stageData.dataCol = this.hero.getX() / this.scene.layer.data.cellWidth;
            this.stageData.dataRow = this.hero.getY() / this.scene.layer.data.cellHeight;
            if (this.stageData.dataCol < 0) {
                this.stageData.dataCol = 0;
            }

            if (this.stageData.dataCol >= this.scene.layer.data.columns) {
                this.stageData.dataCol = this.scene.layer.data.columns - 1;
            }

            if (this.stageData.dataRow < 0) {
                this.stageData.dataRow = 0;
            }

            if (this.stageData.dataRow >= this.scene.layer.data.rows) {
                this.stageData.dataRow = this.scene.layer.data.rows - 1;
            }

            TileLayer layer = this.scene.layer;
            int index = this.stageData.dataRow * layer.data.columns + this.stageData.dataCol;
            if (index >= 0 && index < layer.data.size) {
                if (layer.data.filled[index]) {
                    tile = layer.data.cells[index];
                } else {
                    tile = -1;
                }
            } else {
                tile = -1;
            }
        } else {
            tile = -1;
        }

        // tile 5 marks the level exit
        if (tile == 5 && !this.hero.isState(9)) {
            if (!this.winPending) {
                GameController.playMusicOnce("win");
                this.winPending = true;
                this.host.showLevel(1, true);
            }
        } else if (this.hero.getY() - this.hero.offsetY > this.scene.layer.height && !this.hero.isState(9)) {
            this.hero.setState(9);
        }

    }

    /**
     * Moves every enemy for one tick: defeated ones give their experience once and later respawn,
     * and active ones run their state and then shared gravity.
     */
    private void updateEnemies() {
        if (this.enemiesActive && !this.paused && this.enemies != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i] != null) {
                    // A defeated enemy's loot is cleared and its experience goes to the hero once,
                    // because both are zeroed after use.
                    if (!this.enemies[i].isActive()) {
                        if (this.enemies[i].getLoot() > 0) {
                            this.enemies[i].setLoot(0);
                        }

                        if (this.enemies[i].getExp() > 0) {
                            this.hero.addProgress(this.enemies[i].getExp());
                            this.enemies[i].setExp(0);
                        }

                        this.enemies[i].update();
                        // Past 150 ticks of being defeated (types 15..17 excepted), the enemy is
                        // put back at its layout position on every tick, but it is only revived
                        // while that spot lies outside a view widened 50 pixels on each side.
                        if (!this.enemies[i].isType(15) && !this.enemies[i].isType(16) && !this.enemies[i].isType(17) && this.enemies[i].getDeadTime() > 150) {
                            // respawn at the start position once it is out of view
                            int[][] layout = this.stageData.getLayout(this.worldIndex * 15 + this.levelIndex * 3 + this.variant);
                            this.enemies[i].setPosition(layout[i][1], this.scene.layer.height - this.scene.layer.tileHeight * layout[i][2] - groundOffsets[this.worldIndex]);
                            if (!this.overlapsView(this.enemies[i], -50, 0, 228, 128)) {
                                this.enemies[i].setType(layout[i][0]);
                                if (layout[i][3] == 0) {
                                    this.enemies[i].setFacing(layout[i][4]);
                                } else {
                                    this.enemies[i].setFacing(layout[i][3] >= 0 ? 2 : 1);
                                }

                                this.enemies[i].setSlideLimit(Math.abs(layout[i][3]), Math.abs(layout[i][4]));
                                this.enemies[i].setState(2);
                                this.enemies[i].reset();
                                this.enemies[i].setActive(true);
                                this.enemies[i].setLastHit(-1);
                            }
                        }
                    } else {
                        switch (this.enemies[i].getState()) {
                            case 2:
                                if (this.enemies[i].getFacing() == 2) {
                                    // Type 11 moves at a fixed 2 and type 13 only tracks the hero;
                                    // neither uses tile collision here.
                                    if (this.enemies[i].isType(11)) {
                                        this.enemies[i].setVelocityX(2);
                                        this.enemies[i].trackTarget(this.hero.getX(), this.hero.getY());
                                    } else if (this.enemies[i].isType(13)) {
                                        this.enemies[i].trackTarget(this.hero.getX(), this.hero.getY());
                                    } else {
                                        // Ground walkers follow slopes through
                                        // followSlope. On flat ground they walk at 2, and
                                        // when nothing is underfoot they start falling with vy 0.
                                        if (isBlocking(this.tileUnder(this.enemies[i], 0, 0))) {
                                            if (isSlope(this.tileUnder(this.enemies[i], 0, 0))) {
                                                this.followSlope(this.enemies[i]);
                                            } else {
                                                this.enemies[i].setVelocityX(2);
                                            }
                                        } else {
                                            // Stepping off an edge starts a fall with no vertical
                                            // speed; later ticks add 4 here and 2 more below, so a
                                            // walker in the air gains 6 per tick.
                                            if (this.enemies[i].onGround) {
                                                this.enemies[i].onGround = false;
                                                this.enemies[i].setVelocityX(2);
                                                this.enemies[i].setVelocityY(0);
                                            } else {
                                                this.enemies[i].setVelocityY(this.enemies[i].getVelocityY() + 4);
                                            }

                                            this.resolveTileCollision(this.enemies[i]);
                                        }

                                        this.enemies[i].trackTarget(this.hero.getX(), this.hero.getY());
                                    }
                                } else if (this.enemies[i].isType(11)) {
                                    this.enemies[i].setVelocityX(-2);
                                    this.enemies[i].trackTarget(this.hero.getX(), this.hero.getY());
                                } else if (this.enemies[i].isType(13)) {
                                    this.enemies[i].trackTarget(this.hero.getX(), this.hero.getY());
                                } else {
                                    if (isBlocking(this.tileUnder(this.enemies[i], 0, 0))) {
                                        if (isSlope(this.tileUnder(this.enemies[i], 0, 0))) {
                                            this.followSlope(this.enemies[i]);
                                        } else {
                                            this.enemies[i].setVelocityX(-2);
                                        }
                                    } else {
                                        if (this.enemies[i].onGround) {
                                            this.enemies[i].onGround = false;
                                            this.enemies[i].setVelocityX(-2);
                                            this.enemies[i].setVelocityY(0);
                                        } else {
                                            this.enemies[i].setVelocityY(this.enemies[i].getVelocityY() + 4);
                                        }

                                        this.resolveTileCollision(this.enemies[i]);
                                    }

                                    this.enemies[i].trackTarget(this.hero.getX(), this.hero.getY());
                                }
                                break;
                            // States 3 and 4 return to walking as soon as their animation ends.
                            case 3:
                                if (this.enemies[i].getAnimation().isFinished()) {
                                    this.enemies[i].setState(2);
                                }
                                break;
                            case 4:
                                if (this.enemies[i].getAnimation().isFinished()) {
                                    this.enemies[i].setState(2);
                                }
                                break;
                            // State 5 gives each type its jump impulse on one animation frame, and
                            // never on a slope. Facing 2 gives a negative horizontal speed, so the
                            // jump goes against the facing.
                            case 5:
                                if (!isSlope(this.tileUnder(this.enemies[i], 0, 0))) {
                                    switch (this.enemies[i].getType()) {
                                        case 1:
                                            if (this.enemies[i].getAnimation().getFrame() == 1) {
                                                this.enemies[i].onGround = false;
                                                // Type 1 jumps higher (-14 instead of -12) when
                                                // getStage() returns 100.
                                                if (this.enemies[i].getStage() == 100) {
                                                    this.enemies[i].setVelocityX(this.enemies[i].getFacing() == 2 ? -1 : 1);
                                                    this.enemies[i].setVelocityY(-14);
                                                } else {
                                                    this.enemies[i].setVelocityX(this.enemies[i].getFacing() == 2 ? -1 : 1);
                                                    this.enemies[i].setVelocityY(-12);
                                                }
                                            }
                                            break;
                                        case 3:
                                            if (this.enemies[i].getAnimation().getFrame() == 2) {
                                                this.enemies[i].onGround = false;
                                                this.enemies[i].setVelocityX(this.enemies[i].getFacing() == 2 ? -1 : 1);
                                                this.enemies[i].setVelocityY(-6);
                                            } else if (this.enemies[i].getAnimation().getFrame() == 4) {
                                                // Type 3 is lifted 30 pixels directly on frame 4,
                                                // without using velocity.
                                                this.enemies[i].setY(this.enemies[i].getY() - 30);
                                            }
                                            break;
                                        case 4:
                                            if (this.enemies[i].getAnimation().getFrame() == 5) {
                                                this.enemies[i].onGround = false;
                                                this.enemies[i].setVelocityX(this.enemies[i].getFacing() == 2 ? -3 : 3);
                                                this.enemies[i].setVelocityY(-6);
                                            }
                                            break;
                                        case 5:
                                            if (this.enemies[i].getAnimation().getFrame() == 1) {
                                                this.enemies[i].onGround = false;
                                                this.enemies[i].setVelocityX(this.enemies[i].getFacing() == 2 ? -1 : 1);
                                                this.enemies[i].setVelocityY(-6);
                                            }
                                            break;
                                        case 6:
                                            if (this.enemies[i].getAnimation().getFrame() == 10) {
                                                this.enemies[i].onGround = false;
                                                this.enemies[i].setVelocityX(this.enemies[i].getFacing() == 2 ? -3 : 3);
                                                this.enemies[i].setVelocityY(-6);
                                            }
                                            break;
                                        case 7:
                                            if (this.enemies[i].getAnimation().getFrame() == 4) {
                                                this.enemies[i].onGround = false;
                                                this.enemies[i].setVelocityX(this.enemies[i].getFacing() == 2 ? -3 : 3);
                                                this.enemies[i].setVelocityY(-6);
                                            }
                                            break;
                                        case 8:
                                            if (this.enemies[i].getAnimation().getFrame() == 5) {
                                                this.enemies[i].onGround = false;
                                                this.enemies[i].setVelocityX(this.enemies[i].getFacing() == 2 ? -4 : 4);
                                                this.enemies[i].setVelocityY(-8);
                                            }
                                            break;
                                        case 10:
                                            if (this.enemies[i].getAnimation().getFrame() == 8) {
                                                this.enemies[i].onGround = false;
                                                this.enemies[i].setVelocityX(this.enemies[i].getFacing() == 2 ? -3 : 3);
                                                this.enemies[i].setVelocityY(-6);
                                            }
                                            break;
                                        case 12:
                                            if (this.enemies[i].getAnimation().getFrame() == 9) {
                                                this.enemies[i].onGround = false;
                                                this.enemies[i].setVelocityX(this.enemies[i].getFacing() == 2 ? -4 : 4);
                                                this.enemies[i].setVelocityY(-8);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                        }

                        // Shared air handling: state 4 loses horizontal speed, and every type
                        // except 11 and 13 gets gravity 2 and tile collision.
                        if (!this.enemies[i].onGround) {
                            if (this.enemies[i].isState(4)) {
                                this.enemies[i].setVelocityX(0);
                            }

                            if (!this.enemies[i].isType(11) && !this.enemies[i].isType(13)) {
                                this.enemies[i].setVelocityY(this.enemies[i].getVelocityY() + 2);
                                this.resolveTileCollision(this.enemies[i]);
                            }
                        }

                        this.enemies[i].update();
                        this.enemies[i].updateBounds();
                    }
                }
            }

        }
    }

    /**
     * Starts a scripted move toward targetX. The tick count is worked out before facing is set,
     * and tickGame ends the move.
     */
    public final void launchHero(int velocityX, int velocityY, int targetX) {
        this.hero.setVelocityX(velocityX);
        this.hero.setVelocityY(velocityY);
        // The tick count is distance divided by speed, so a distance of 70 at speed 7 or -7 gives
        // 10 ticks; a zero speed counts one tick per unit of distance. A count of zero advances the
        // script at once and stops the hero. tickGame counts the ticks down.
        this.hero.autoMoveTicks = Math.abs(targetX - this.hero.getX()) / Math.max(1, Math.abs(this.hero.getVelocityX()));
        if (this.hero.autoMoveTicks <= 0) {
            this.host.resetView();
            this.hero.setVelocityX(0);
            this.hero.setVelocityY(0);
        } else {
            // A positive speed faces 2 and a negative one faces 1. With no horizontal speed and
            // some vertical speed, facing stays as it is; with no speed at all, facing flips.
            if (velocityX > 0) {
                this.hero.setFacing(2);
            } else if (velocityX < 0) {
                this.hero.setFacing(1);
            } else {
                if (velocityY != 0) {
                    return;
                }

                if (this.hero.getFacing() == 1) {
                    this.hero.setFacing(2);
                } else {
                    this.hero.setFacing(1);
                }
            }

        }
    }

    public final void setHeroState(int heroState) {
        this.hero.setState(heroState);
    }

    /**
     * Two overlap tests per active enemy that is not in state 5: the hero's attack box against the
     * enemy's body, then the enemy's attack box against the hero's body. Boxes touch only when
     * both have positive size and overlap strictly.
     */
    private void checkEnemyHits() {
        if (this.enemiesActive && this.enemies != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i] != null && this.enemies[i].isActive() && !this.enemies[i].isState(5)) {
                    Entity attacker = this.hero;
                    Entity target = this.enemies[i];
                    boolean overlap = attacker.attackWidth > 0 && attacker.attackHeight > 0 && target.bodyWidth > 0 && target.bodyHeight > 0 && attacker.attackX < target.bodyX + target.bodyWidth && target.bodyX < attacker.attackX + attacker.attackWidth && attacker.attackY < target.bodyY + target.bodyHeight && target.bodyY < attacker.attackY + attacker.attackHeight;

                    // The hero only deals damage during state 11 and while hero.attacking is set.
                    if (overlap && this.hero.attacking) {
                        switch (this.hero.getState()) {
                            case 11:
                                // An enemy takes at most one hit per swing. After a hit, lastHit
                                // holds the attack state, and clearEnemyHits resets it to -1 when the
                                // next swing starts.
                                if (!this.enemies[i].wasHitBy(this.hero.getState())) {
                                    if (this.hero.isMode(0)) {
                                        this.enemies[i].spawnEffect(31, this.hero.getHitEffect(), this.hero.getX() + (this.hero.getFacing() == 2 ? 25 : -25), this.hero.getY() - 20);
                                    }

                                    // random(99) returns 0..99, so a crit rate of 10 hits 10 of
                                    // 100 values, which is 10 percent. A critical hit doubles the
                                    // negative damage by shifting: -5 becomes -10.
                                    boolean critical = GameScreen.random(99) < this.hero.getCritRate();
                                    if (critical) {
                                        this.enemies[i].takeDamage(this.computeDamage(this.hero, this.enemies[i]) << 1);
                                    } else {
                                        this.enemies[i].takeDamage(this.computeDamage(this.hero, this.enemies[i]));
                                    }

                                    this.enemies[i].setLastHit(this.hero.getState());
                                } else if (!this.enemies[i].isState(4)) {
                                    this.enemies[i].takeDamage(0);
                                }
                        }
                    }

                    attacker = this.enemies[i];
                    target = this.hero;
                    overlap = target.bodyWidth > 0 && target.bodyHeight > 0 && attacker.attackWidth > 0 && attacker.attackHeight > 0 && target.bodyX < attacker.attackX + attacker.attackWidth && attacker.attackX < target.bodyX + target.bodyWidth && target.bodyY < attacker.attackY + attacker.attackHeight && attacker.attackY < target.bodyY + target.bodyHeight;

                    // An enemy hurts the hero only in state 3, once per attack (attackLanded), and
                    // not while the hero is invincible or falling out of the map.
                    if (overlap && this.enemies[i].isState(3) && !this.enemies[i].isAttackLanded() && !this.hero.invincible && !this.hero.isState(9)) {
                        boolean hits = true;
                        // some attacks only hurt from a certain animation frame on
                        switch (this.enemies[i].getType()) {
                            case 2:
                                if (this.enemies[i].getAnimation().getFrame() < 8) {
                                    hits = false;
                                }
                                break;
                            case 3:
                                if (this.enemies[i].getAnimation().getFrame() < 3) {
                                    hits = false;
                                }
                                break;
                            case 9:
                                if (this.enemies[i].getAnimation().getFrame() < 1) {
                                    hits = false;
                                }
                                break;
                            case 10:
                                if (this.enemies[i].getAnimation().getFrame() < 9) {
                                    hits = false;
                                }
                                break;
                            case 11:
                                if (this.enemies[i].getAnimation().getFrame() < 8) {
                                    hits = false;
                                } else if (this.enemies[i].getAnimation().getFrame() > 18) {
                                    hits = false;
                                }
                                break;
                            case 12:
                                if (this.enemies[i].getAnimation().getFrame() < 6) {
                                    hits = false;
                                }
                                break;
                            case 13:
                                if (this.enemies[i].getAnimation().isIdle()) {
                                    hits = false;
                                }
                        }

                        if (hits) {
                            // The dodge roll uses the same 0..99 range as the crit roll.
                            boolean dodged = GameScreen.random(99) < this.hero.getDodgeRate();
                            if (!dodged) {
                                // The hero is turned to face the attacker before losing health.
                                if (this.enemies[i].getFacing() == 1) {
                                    this.hero.setFacing(2);
                                } else {
                                    this.hero.setFacing(1);
                                }

                                this.hero.changeHealth(this.computeDamage(this.enemies[i], this.hero));
                            }

                            // The attack counts as landed even when dodged, so each enemy attack
                            // gets one chance to hit.
                            this.enemies[i].setAttackLanded(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Pickups are collected by touch: kind 24 restores full health and is removed, kind 26 is a
     * door.
     */
    private void collectPickups() {
        if (GameConfig.sprites != null) {
            for (int i = 0; i < GameConfig.sprites.length; ++i) {
                if (GameConfig.sprites[i] != null) {
                    switch (GameConfig.sprites[i].getKind()) {
                        case 24:
                            if (this.hero.touches(GameConfig.sprites[i])) {
                                this.hero.changeHealth(this.hero.getMaxHp());
                                GameConfig.sprites[i] = null;
                            }
                            break;
                        case 26:
                            // A door opens only when the hero is within 12 pixels of its x.
                            if (this.hero.touches(GameConfig.sprites[i]) && Math.abs(this.hero.getX() - GameConfig.sprites[i].getX()) < 12) {
                                // door value packs the part offset, target x and target row
                                int value = GameConfig.sprites[i].getValue();
                                // Example value 103000005: the digit at 10^8 gives part offset 1,
                                // the next four digits give spawn x 300, and the last four give
                                // spawn row 5. A positive value moves the part up and a negative
                                // one moves it down.
                                if (value > 0) {
                                    this.nextVariant = this.variant + Math.abs(value) / 100000000 % 10;
                                    this.spawnX = Math.abs(value) / 10000 % 10000;
                                    this.spawnRow = Math.abs(value) % 10000;
                                    this.variant = this.nextVariant;
                                } else {
                                    this.nextVariant = this.variant - Math.abs(value) / 100000000 % 10;
                                    this.spawnX = Math.abs(value) / 10000 % 10000;
                                    this.spawnRow = Math.abs(value) % 10000;
                                    this.variant = this.nextVariant;
                                }

                                // The door reloads the map through loading target 3, which drops
                                // enemies and caches first.
                                this.setSubState((byte) 3);
                            }
                    }
                }
            }

        }
    }

    /**
     * Only active enemies not in state 5 have their last hit cleared; others keep it.
     */
    private void clearEnemyHits() {
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i] != null && this.enemies[i].isActive() && !this.enemies[i].isState(5) && !this.enemies[i].wasHitBy(-1)) {
                    this.enemies[i].setLastHit(-1);
                }
            }

        }
    }

    /**
     * Sets facing and the horizontal speed for that direction. Its effect depends on the hero
     * state; states other than 1, 2, 3, 4, 5 and 20 change facing only.
     */
    private void turnHero(int facing) {
        int speed = 0;
        this.hero.setFacing(facing);
        // States 1, 5 and 20 become walking and fall through to the walking case.
        switch (this.hero.getState()) {
            case 1:
            case 5:
            case 20:
                this.hero.setState(2);
            case 2:
                // The speed depends on the tile at the hero's position: flat tiles 1..3 give 10 on
                // the ground, and any other tile leaves speed 0. Only tiles 4, 6, 8, 9, 10 and 11
                // hand over to followSlope.
                switch (this.tileAt(this.tileIndexAt(this.hero, 0, 0))) {
                    case 1:
                    case 2:
                    case 3:
                        if (this.hero.onGround) {
                            speed = 10;
                        }
                        break;
                    case 4:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // On a slope, followSlope sets both velocities, so the flat speed
                        // below must be skipped.
                        this.followSlope(this.hero);
                        return;
                    default:
                        break;
                }
                break;
            // In the air the speed is 7 in either direction.
            case 3:
            case 4:
                speed = 7;
                break;
            default:
                return;
        }

        switch (facing) {
            case 1:
                this.hero.setVelocityX(-speed);
                break;
            case 2:
                this.hero.setVelocityX(speed);
                break;
            default:
                break;
        }

        // A walking hero whose next position (x plus this speed) has no solid tile starts falling
        // with vertical speed 0.
        if (this.hero.isState(2) && !isBlocking(this.tileAt(this.tileIndexAt(this.hero, this.hero.getVelocityX(), 0)))) {
            this.hero.setState(3);
            this.hero.setVelocityY(0);
        }

    }

    /**
     * Trims the entity's velocity for this tick against the tile grid: horizontal speed first
     * against walls, then vertical speed against a ceiling when rising, or against floors and
     * slopes when falling.
     */
    private void resolveTileCollision(Entity entity) {
        if (entity instanceof PlayerSprite) {
            ((PlayerSprite) entity).setAirVelocityX(entity.getVelocityX());
        }

        // nearCol and farCol are the columns of the body's two sides after this tick's horizontal
        // move; which side is near depends on facing.
        int nearCol;
        int farCol;
        if (entity.getFacing() == 2) {
            nearCol = (entity.getX() - entity.offsetX + entity.getVelocityX()) / this.stageData.cellWidth;
            farCol = (entity.getX() - entity.offsetX + entity.getVelocityX() + entity.width) / this.stageData.cellWidth;
        } else {
            nearCol = (entity.getX() + entity.offsetX + entity.getVelocityX()) / this.stageData.cellWidth;
            farCol = (entity.getX() + entity.offsetX + entity.getVelocityX() - entity.width) / this.stageData.cellWidth;
        }

        // Rows of the feet and of the head at the current position.
        int bottomRow = entity.getY() / this.stageData.cellHeight;
        int topRow = (entity.getY() - entity.height) / this.stageData.cellHeight;
        if (entity.getVelocityY() < 0) {
            int startRow = topRow;
            int endRow = (entity.getY() - entity.height + entity.getVelocityY()) / this.stageData.cellHeight;

            // Cell indexes in this class are row * stageData.columns + column, the same layout
            // tileIndexAt produces. Here stageData.columns serves as the row stride and bounds the
            // column.
            for (int row = topRow; row <= bottomRow; ++row) {
                // Each body row is tested in the column on the leading side: the far side when
                // facing matches movement, otherwise the near side. Tiles 2 and 3 block only when
                // their ground line is above the feet, and tile 99 always blocks.
                switch (this.tileAt(row * this.stageData.columns + (entity.getFacing() == entity.getMoveDirection() ? farCol : nearCol))) {
                    case 2:
                    case 3:
                        if ((row + 1) * this.stageData.cellHeight - groundOffsets[this.worldIndex] < entity.getY()) {
                            break;
                        }
                        continue;
                    case 99:
                        break;
                    default:
                        continue;
                }

                // A block trims horizontal speed so the leading side stops one pixel short of the
                // blocking cell. When several rows block, the last one wins.
                if (entity.getFacing() == 2) {
                    if (entity.getMoveDirection() == 2) {
                        entity.setVelocityX(farCol * this.stageData.cellWidth - entity.width + entity.offsetX - entity.getX() - 1);
                    } else if (entity.getMoveDirection() == 1) {
                        entity.setVelocityX((nearCol + 1) * this.stageData.cellWidth + entity.offsetX - entity.getX() + 1);
                    }
                } else if (entity.getMoveDirection() == 1) {
                    entity.setVelocityX((farCol + 1) * this.stageData.cellWidth + entity.width - entity.offsetX - entity.getX() + 1);
                } else if (entity.getMoveDirection() == 2) {
                    entity.setVelocityX(nearCol * this.stageData.cellWidth - entity.offsetX - entity.getX() - 1);
                }
            }

            // Columns are worked out again from the trimmed speed and clamped to the grid before
            // the ceiling check.
            if (entity.getFacing() == 2) {
                nearCol = (entity.getX() - entity.offsetX + entity.getVelocityX()) / this.stageData.cellWidth;
                farCol = (entity.getX() - entity.offsetX + entity.getVelocityX() + entity.width) / this.stageData.cellWidth;
            } else {
                nearCol = (entity.getX() + entity.offsetX + entity.getVelocityX()) / this.stageData.cellWidth;
                farCol = (entity.getX() + entity.offsetX + entity.getVelocityX() - entity.width) / this.stageData.cellWidth;
            }

            if (nearCol < 0) {
                nearCol = 0;
            }

            if (nearCol >= this.stageData.columns) {
                nearCol = this.stageData.columns - 1;
            }

            if (farCol < 0) {
                farCol = 0;
            }

            if (farCol >= this.stageData.columns) {
                farCol = this.stageData.columns - 1;
            }

            // bump the head against a ceiling
            for (int row = startRow; row >= endRow; --row) {
                if (entity.getFacing() == 2) {
                    for (int col = nearCol; col <= farCol; ++col) {
                        int tile = this.tileAt(row * this.stageData.columns + col);
                        if (tile == 99 || tile == 3) {
                            entity.setVelocityY((row + 1) * this.stageData.cellHeight - (entity.getY() - entity.height));
                            return;
                        }
                    }
                } else {
                    for (int col = farCol; col <= nearCol; ++col) {
                        int tile = this.tileAt(row * this.stageData.columns + col);
                        if (tile == 99 || tile == 3) {
                            entity.setVelocityY((row + 1) * this.stageData.cellHeight - (entity.getY() - entity.height));
                            return;
                        }
                    }
                }
            }
        } else {
            // Falling or level: the feet are checked from their row down to the row reached this
            // tick, in the column under the feet after the horizontal move.
            int startRow = bottomRow;
            int endRow = (entity.getY() + entity.getVelocityY()) / this.stageData.cellHeight;

            for (int row = topRow; row <= bottomRow; ++row) {
                switch (this.tileAt(row * this.stageData.columns + (entity.getFacing() == entity.getMoveDirection() ? farCol : nearCol))) {
                    case 2:
                    case 3:
                        // Falling uses at-or-above (<=) where rising uses strictly above, so a
                        // tile whose ground line is level with the feet also counts as a wall.
                        if ((row + 1) * this.stageData.cellHeight - groundOffsets[this.worldIndex] <= entity.getY()) {
                            break;
                        }
                        continue;
                    case 99:
                        break;
                    default:
                        continue;
                }

                if (entity.getFacing() == 2) {
                    if (entity.getMoveDirection() == 2) {
                        entity.setVelocityX(farCol * this.stageData.cellWidth - entity.width + entity.offsetX - entity.getX() - 1);
                    } else if (entity.getMoveDirection() == 1) {
                        entity.setVelocityX((nearCol + 1) * this.stageData.cellWidth + entity.offsetX - entity.getX() + 1);
                    }
                } else if (entity.getMoveDirection() == 1) {
                    entity.setVelocityX((farCol + 1) * this.stageData.cellWidth + entity.width - entity.offsetX - entity.getX() + 1);
                } else if (entity.getMoveDirection() == 2) {
                    entity.setVelocityX(nearCol * this.stageData.cellWidth - entity.offsetX - entity.getX() - 1);
                }
            }

            int col = (entity.getX() + entity.getVelocityX()) / this.stageData.cellWidth;
            if (col < 0) {
                col = 0;
            }

            if (col >= this.stageData.columns) {
                col = this.stageData.columns - 1;
            }

            // The first row that lands the entity wins; the method returns at once.
            boolean landed = false;

            for (int row = startRow; row <= endRow; ++row) {
                int tile = this.tileAt(row * this.stageData.columns + col);
                if (isBlocking(tile)) {
                    if (isSlope(tile)) {
                        switch (tile) {
                            // Tiles 4 and 5 rise one pixel per pixel to the right: surface y =
                            // bottom of row minus x within the cell. Example: cells 24 high, row
                            // 8, x 10 into the cell gives 206. On an exact cell boundary it lands
                            // one pixel higher.
                            case 4:
                            case 5:
                                entity.setVelocityY((row + 1) * this.stageData.cellHeight - (entity.getX() + entity.getVelocityX() - (entity.getX() + entity.getVelocityX()) / this.stageData.cellWidth * this.stageData.cellWidth) - entity.getY());
                                if ((entity.getX() + entity.getVelocityX()) % this.stageData.cellWidth == 0) {
                                    entity.setVelocityY(entity.getVelocityY() - 1);
                                }
                                landed = true;
                                break;
                            // Tiles 6 and 7 fall one pixel per pixel to the right: surface y = top
                            // of row plus x within the cell.
                            case 6:
                            case 7:
                                entity.setVelocityY(row * this.stageData.cellHeight + (entity.getX() + entity.getVelocityX() - (entity.getX() + entity.getVelocityX()) / this.stageData.cellWidth * this.stageData.cellWidth) - entity.getY());
                                landed = true;
                                break;
                            // Tiles 8..11 land the entity on the row's ground line, like flat
                            // ground.
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                entity.setVelocityY((row + 1) * this.stageData.cellHeight - groundOffsets[this.worldIndex] - entity.getY());
                                landed = true;
                                break;
                            default:
                                break;
                        }
                    } else if (entity.getY() + entity.getVelocityY() >= (row + 1) * this.stageData.cellHeight - groundOffsets[this.worldIndex] && entity.getY() <= (row + 1) * this.stageData.cellHeight - groundOffsets[this.worldIndex]) {
                        entity.setVelocityY((row + 1) * this.stageData.cellHeight - groundOffsets[this.worldIndex] - entity.getY());
                        landed = true;
                    }

                    if (landed) {
                        entity.onGround = true;
                        // A landing Player returns to walking unless it is in state 4 or 5; a
                        // landing PlayerSprite shows its landing frame, 4 after a jump and 5 after
                        // a second jump.
                        if (entity instanceof Player) {
                            if (!entity.isState(4) && !entity.isState(5)) {
                                entity.setState(2);
                            }
                        } else if (entity instanceof PlayerSprite) {
                            if (entity.isState(3)) {
                                entity.getAnimation().setFrame(4);
                            } else if (entity.isState(4)) {
                                entity.getAnimation().setFrame(5);
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sets both velocities so the entity follows the slope tile it stands on. step and speed are 7
     * for a PlayerSprite and 2 for a Player.
     */
    private void followSlope(Entity entity) {
        int slope = -1;
        int step = 0;
        if (entity instanceof PlayerSprite) {
            step = 7;
        } else if (entity instanceof Player) {
            step = 2;
        }

        // The tile and facing choose a motion: 1 up and right, 2 down and left, 3 down and right,
        // 4 up and left, and 5 or 6 step off onto flat ground. Cells are treated as 24 pixels
        // here.
        switch (this.tileAt(this.tileIndexAt(entity, 0, 0))) {
            case 4:
                if (entity.getFacing() == 1) {
                    slope = 2;
                } else {
                    slope = 1;
                }
                break;
            case 6:
                if (entity.getFacing() == 1) {
                    slope = 4;
                } else {
                    slope = 3;
                }
                break;
            case 8:
                if (entity.getFacing() == 1) {
                    if (entity.getY() <= (entity.getY() / 24 + 1) * 24 - groundOffsets[this.worldIndex] && entity.getY() + step >= (entity.getY() / 24 + 1) * 24 - groundOffsets[this.worldIndex]) {
                        slope = 6;
                    } else {
                        slope = 2;
                    }
                } else {
                    slope = 1;
                }
                break;
            case 9:
                if (entity.getFacing() == 1) {
                    slope = 2;
                } else if (entity.getY() >= (entity.getY() % 24 == 0 ? entity.getY() - groundOffsets[this.worldIndex] : (entity.getY() / 24 + 1) * 24 - groundOffsets[this.worldIndex]) && entity.getY() - step <= (entity.getY() % 24 == 0 ? entity.getY() - groundOffsets[this.worldIndex] : (entity.getY() / 24 + 1) * 24 - groundOffsets[this.worldIndex])) {
                    slope = 5;
                } else {
                    slope = 1;
                }
                break;
            case 10:
                if (entity.getFacing() == 1) {
                    if (entity.getY() >= (entity.getY() % 24 == 0 ? entity.getY() - groundOffsets[this.worldIndex] : (entity.getY() / 24 + 1) * 24 - groundOffsets[this.worldIndex]) && entity.getY() - step <= (entity.getY() % 24 == 0 ? entity.getY() - groundOffsets[this.worldIndex] : (entity.getY() / 24 + 1) * 24 - groundOffsets[this.worldIndex])) {
                        slope = 5;
                    } else {
                        slope = 4;
                    }
                } else {
                    slope = 3;
                }
                break;
            case 11:
                if (entity.getFacing() == 1) {
                    slope = 4;
                } else if (entity.getY() <= (entity.getY() / 24 + 1) * 24 - groundOffsets[this.worldIndex] && entity.getY() + step >= (entity.getY() / 24 + 1) * 24 - groundOffsets[this.worldIndex]) {
                    slope = 6;
                } else {
                    slope = 3;
                }
                break;
            default:
                break;
        }

        // Cell origin of the entity's position; stageData.cellCol and cellRow are overwritten here
        // as well.
        this.stageData.cellCol = entity.getX() / this.stageData.cellWidth;
        this.stageData.cellRow = entity.getY() / this.stageData.cellHeight;
        int cellX = this.stageData.cellCol * this.stageData.cellWidth;
        int cellY = this.stageData.cellRow * this.stageData.cellHeight;
        int speedX;
        int speedY;
        if (!(entity instanceof PlayerSprite) && entity instanceof Player) {
            speedX = 2;
            speedY = 2;
        } else {
            speedX = 7;
            speedY = 7;
        }

        // Each diagonal case compares the entity's horizontal and vertical distance from the
        // slope's start corner. Equal distances mean it is on the diagonal and both speeds are
        // full; otherwise one speed is shortened by the gap so the next tick lands on the
        // diagonal.
        switch (slope) {
            case 1: {
                int edgeY = cellY + this.stageData.cellHeight;
                // Example for mode 1: cell from x 96 with bottom 216, entity at x 104 and y 212.
                // Distances 8 and 4 give horizontal speed 7 - 4 = 3 and vertical -7, reaching x
                // 107, y 205, which is on the diagonal.
                if (Math.abs(entity.getX() - cellX) == Math.abs(entity.getY() - edgeY)) {
                    entity.setVelocityX(speedX);
                    entity.setVelocityY(-speedY);
                } else if (Math.abs(entity.getX() - cellX) > Math.abs(entity.getY() - edgeY)) {
                    entity.setVelocityX(speedX - (Math.abs(entity.getX() - cellX) - Math.abs(entity.getY() - edgeY)));
                    entity.setVelocityY(-speedY);
                } else {
                    entity.setVelocityX(speedX);
                    // Near the start of the cell (within the ground offset minus one step)
                    // vertical speed stays 0; further in, it is set to catch up with the diagonal.
                    if (Math.abs(entity.getX() - cellX) > groundOffsets[this.worldIndex] - speedX) {
                        entity.setVelocityY(Math.abs(entity.getY() - edgeY) - Math.abs(entity.getX() - cellX) - speedY);
                    } else {
                        entity.setVelocityY(0);
                    }
                }

                // When the step would end exactly on a cell corner, it goes one pixel further
                // along the slope.
                if ((entity.getX() + entity.getVelocityX()) % this.stageData.cellWidth == 0 && (entity.getY() + entity.getVelocityY()) % this.stageData.cellHeight == 0) {
                    entity.setVelocityX(entity.getVelocityX() + 1);
                    entity.setVelocityY(entity.getVelocityY() - 1);
                    return;
                }
                break;
            }
            case 2: {
                int edgeX = cellX + this.stageData.cellWidth;
                if (Math.abs(entity.getX() - edgeX) == Math.abs(entity.getY() - cellY)) {
                    entity.setVelocityX(-speedX);
                    entity.setVelocityY(speedY);
                } else if (Math.abs(entity.getX() - edgeX) > Math.abs(entity.getY() - cellY)) {
                    entity.setVelocityX(Math.abs(entity.getX() - edgeX) - Math.abs(entity.getY() - cellY) - speedX);
                    entity.setVelocityY(speedY);
                } else {
                    entity.setVelocityX(-speedX);
                    if (Math.abs(entity.getX() - edgeX) < this.stageData.cellWidth - groundOffsets[this.worldIndex] - speedX) {
                        entity.setVelocityY(0);
                    } else {
                        entity.setVelocityY(speedY - (Math.abs(entity.getY() - cellY) - Math.abs(entity.getX() - edgeX)));
                    }
                }

                if ((entity.getX() + entity.getVelocityX()) % this.stageData.cellWidth == 0 && (entity.getY() + entity.getVelocityY()) % this.stageData.cellHeight == 0) {
                    entity.setVelocityX(entity.getVelocityX() - 1);
                    entity.setVelocityY(entity.getVelocityY() + 1);
                    return;
                }
                break;
            }
            case 3:
                if (Math.abs(entity.getX() - cellX) == Math.abs(entity.getY() - cellY)) {
                    entity.setVelocityX(speedX);
                    entity.setVelocityY(speedY);
                    return;
                }

                if (Math.abs(entity.getX() - cellX) > Math.abs(entity.getY() - cellY)) {
                    entity.setVelocityX(speedX - (Math.abs(entity.getX() - cellX) - Math.abs(entity.getY() - cellY)));
                    entity.setVelocityY(speedY);
                    return;
                }

                entity.setVelocityX(speedX);
                if (Math.abs(entity.getX() - cellX) < this.stageData.cellWidth - groundOffsets[this.worldIndex] - speedX) {
                    entity.setVelocityY(0);
                    return;
                }

                entity.setVelocityY(speedY - (Math.abs(entity.getY() - cellY) - Math.abs(entity.getX() - cellX)));
                return;
            case 4: {
                int edgeX = cellX + this.stageData.cellWidth;
                int edgeY = cellY + this.stageData.cellHeight;
                if (Math.abs(entity.getX() - edgeX) == Math.abs(entity.getY() - edgeY)) {
                    entity.setVelocityX(-speedX);
                    entity.setVelocityY(-speedY);
                    return;
                }

                if (Math.abs(entity.getX() - edgeX) > Math.abs(entity.getY() - edgeY)) {
                    entity.setVelocityX(Math.abs(entity.getX() - edgeX) - Math.abs(entity.getY() - edgeY) - speedX);
                    entity.setVelocityY(-speedY);
                    return;
                }

                entity.setVelocityX(-speedX);
                if (Math.abs(entity.getX() - edgeX) > groundOffsets[this.worldIndex] - speedX) {
                    entity.setVelocityY(Math.abs(entity.getY() - edgeY) - Math.abs(entity.getX() - edgeX) - speedY);
                    return;
                }

                entity.setVelocityY(0);
                return;
            }
            // Mode 5 snaps y to the ground line (y itself when it is on a multiple of 24) and mode
            // 6 always snaps to the next multiple below. Both give flat speed 10 for a
            // PlayerSprite and 3 for a Player.
            case 5:
                entity.setY(entity.getY() % 24 == 0 ? entity.getY() - groundOffsets[this.worldIndex] : (entity.getY() / 24 + 1) * 24 - groundOffsets[this.worldIndex]);
                if (entity instanceof PlayerSprite) {
                    entity.setVelocityX(entity.getFacing() == 1 ? -10 : 10);
                    entity.setVelocityY(0);
                    return;
                }

                if (entity instanceof Player) {
                    entity.setVelocityX(entity.getFacing() == 1 ? -3 : 3);
                    entity.setVelocityY(0);
                    return;
                }
                break;
            case 6:
                entity.setY((entity.getY() / 24 + 1) * 24 - groundOffsets[this.worldIndex]);
                if (entity instanceof PlayerSprite) {
                    entity.setVelocityX(entity.getFacing() == 1 ? -10 : 10);
                    entity.setVelocityY(0);
                    return;
                }

                if (entity instanceof Player) {
                    entity.setVelocityX(entity.getFacing() == 1 ? -3 : 3);
                    entity.setVelocityY(0);
                }
                break;
            default:
                break;
        }

    }

    private void scrollMap(int dx, int dy) {
        this.scene.moveCameraX(dx);
        this.scene.moveCameraY(dy);
    }

    /**
     * Scripted camera pan, active only during host.inGame with viewState 9: it moves 5 pixels per
     * call toward placing the hero 64 pixels from the view's left edge. Example: a gap of 80 moves
     * 5 and returns.
     */
    public final void centerCamera() {
        if (this.host.inGame && this.host.viewState == 9) {
            // Once a step reaches or passes 64, the camera snaps to exactly 64 and control goes
            // back to normal follow through resetView and viewState 0.
            if (this.hero.getX() - this.scene.getCameraX() < 64) {
                this.scrollMap(-5, 0);
                if (this.hero.getX() - this.scene.getCameraX() < 64) {
                    return;
                }

                this.scrollMap(this.hero.getX() - 64 - this.scene.getCameraX(), 0);
            } else if (this.hero.getX() - this.scene.getCameraX() > 64) {
                this.scrollMap(5, 0);
                if (this.hero.getX() - this.scene.getCameraX() > 64) {
                    return;
                }

                this.scrollMap(this.hero.getX() - 64 - this.scene.getCameraX(), 0);
            }

            this.host.resetView();
            this.host.setViewState(0);
        }
    }

    /**
     * Normal camera follow, off while viewState is 9 or after the exit is reached. Horizontally it
     * always puts the hero at 64, the centre of the 128-pixel view; for facing 1 the test measures
     * from the right edge, which gives the same position.
     */
    private void keepCameraInBounds() {
        if (this.host.viewState != 9 && !this.winPending) {
            switch (this.hero.getFacing()) {
                case 1:
                    if (this.scene.getCameraX() + 128 - this.hero.getX() != 64) {
                        this.scrollMap(this.hero.getX() - 64 - this.scene.getCameraX(), 0);
                    }
                    break;
                case 2:
                    if (this.hero.getX() - this.scene.getCameraX() != 64) {
                        this.scrollMap(this.hero.getX() - 64 - this.scene.getCameraX(), 0);
                    }
            }

            // Vertically the hero's y is kept 80..100 pixels above the view's bottom, which is
            // 28..48 pixels below its top.
            if (this.scene.getCameraY() + 128 - this.hero.getY() >= 100) {
                this.scrollMap(0, this.hero.getY() + 100 - 128 - this.scene.getCameraY());
            }

            if (this.scene.getCameraY() + 128 - this.hero.getY() <= 80) {
                this.scrollMap(0, this.hero.getY() + 80 - 128 - this.scene.getCameraY());
            }

        }
    }

    /**
     * Index of the grid cell at the entity's position plus (dx, dy), clamped into the grid.
     * Example: x 130 with cells 24 wide is column 5. It also overwrites stageData.cellCol and
     * cellRow.
     */
    private int tileIndexAt(Entity entity, int dx, int dy) {
        this.stageData.cellCol = (entity.getX() + dx) / this.stageData.cellWidth;
        this.stageData.cellRow = (entity.getY() + dy) / this.stageData.cellHeight;
        if (this.stageData.cellCol < 0) {
            this.stageData.cellCol = 0;
        }

        if (this.stageData.cellCol >= this.stageData.columns) {
            this.stageData.cellCol = this.stageData.columns - 1;
        }

        if (this.stageData.cellRow < 0) {
            this.stageData.cellRow = 0;
        }

        if (this.stageData.cellRow >= this.stageData.rows) {
            this.stageData.cellRow = this.stageData.rows - 1;
        }

        return this.stageData.cellRow * this.stageData.columns + this.stageData.cellCol;
    }

    /**
     * Tile at a cell index, or -1 when the index is outside columns * rows.
     */
    private int tileAt(int index) {
        if (index < 0) {
            return -1;
        } else {
            return index >= this.stageData.columns * this.stageData.rows ? -1 : this.scene.layer.getTile(index);
        }
    }

    /**
     * Tile at the entity's own position with the cell clamped into the grid; the row stride here
     * is layer.data.stride, not stageData.columns as in tileIndexAt.
     */
    private int tileUnder(Entity entity, int dx, int dy) {
        this.stageData.cellCol = entity.getX() / this.stageData.cellWidth;
        this.stageData.cellRow = entity.getY() / this.stageData.cellHeight;
        if (this.stageData.cellCol < 0) {
            this.stageData.cellCol = 0;
        }

        if (this.stageData.cellCol >= this.stageData.columns) {
            this.stageData.cellCol = this.stageData.columns - 1;
        }

        if (this.stageData.cellRow < 0) {
            this.stageData.cellRow = 0;
        }

        if (this.stageData.cellRow >= this.stageData.rows) {
            this.stageData.cellRow = this.stageData.rows - 1;
        }

        TileLayer layer = this.scene.layer;
        return layer.getTile(this.stageData.cellRow * layer.data.stride + this.stageData.cellCol);
    }

    /**
     * Tiles 1..11 can be stood on; 1..3 are flat, and the slope set below is 4..11.
     */
    private static boolean isBlocking(int tile) {
        switch (tile) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return true;
            default:
                return false;
        }
    }

    private static boolean isSlope(int tile) {
        switch (tile) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return true;
            default:
                return false;
        }
    }

    /**
     * Whether the entity overlaps the 128-pixel view at the current camera.
     */
    private boolean overlapsCamera(Entity entity) {
        return this.overlapsView(entity, 0, 0, 128, 128);
    }

    /**
     * Horizontal test against a window from left to left + width in view coordinates; the vertical
     * test always uses the view's 0..128 and ignores top and height.
     */
    private boolean overlapsView(Entity entity, int left, int top, int width, int height) {
        int screenX = (entity.getFacing() == 2 ? entity.getX() - entity.offsetX : entity.getX() + entity.offsetX - entity.width) - this.scene.getCameraX();
        int screenY = entity.getY() - entity.offsetY - this.scene.getCameraY();
        return screenX < left + width && left < screenX + entity.width && screenY < 128 && 0 < screenY + entity.height;
    }

    /**
     * Moves the unlock frontier when (col, row) is the frontier level, with the same wrap as the
     * win screen: clearing (0, 4) leaves the frontier at (0, 4).
     */
    public final void advanceUnlock(int col, int row) {
        if (col == this.unlockCol && row == this.unlockRow) {
            ++this.unlockRow;
            if (this.unlockRow >= 5) {
                ++this.unlockCol;
                this.unlockRow = 0;
                if (this.unlockCol >= 1) {
                    this.unlockCol = 0;
                    this.unlockRow = 4;
                }
            }
        }

    }

    private int computeDamage(Entity attacker, Entity defender) {
        // Damage is (attack - defense) scaled by 100 plus the level difference, in percent. Attack
        // 30, defense 10 and levels 5 against 3 give 20 * 102 / 100 = 20. The result is never
        // below 1, and it is negated because changeHealth and takeDamage take a signed change.
        int damage = (attacker.getAttack() - defender.getDefense()) * (100 + attacker.getLevel() - defender.getLevel()) / 100;
        if (damage < 1) {
            damage = 1;
        }

        return -damage;
    }

    public final void resetClock() {
        this.lastTick = System.currentTimeMillis();
    }

    /**
     * Draws the scene, visible enemies, the hero, all hit effects above them and then the health
     * bar.
     */
    private void drawGame(Graphics graphics) {
        this.scene.draw(0, 0);
        if (this.enemiesActive && this.enemies != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i] != null) {
                    // Enemies outside the view, other than types 14 and 15, are not drawn but
                    // their animation still advances, so it stays in step.
                    if (!this.overlapsCamera(this.enemies[i]) && !this.enemies[i].isType(15) && !this.enemies[i].isType(14)) {
                        this.enemies[i].getAnimation().advance();
                    } else {
                        this.enemies[i].render(this.scene.getCameraX(), this.scene.getCameraY());
                    }
                }
            }
        }

        this.hero.drawSprite(this.scene.getCameraX(), this.scene.getCameraY());
        if (this.enemiesActive && this.enemies != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i] != null) {
                    this.enemies[i].drawEffects(this.scene.getCameraX(), this.scene.getCameraY());
                }
            }
        }

        this.hero.drawEffects(this.scene.getCameraX(), this.scene.getCameraY());
        // The health bar shows the missing part: 43 * (max - hp) / max pixels. Example: max 100
        // and hp 60 gives 17.
        ImageBank.get(1).select(33);
        graphics.drawImage(ImageBank.get(1).image, 19, 5, Graphics.TOP | Graphics.HCENTER);
        ImageBank.get(94).select(49);
        graphics.drawImage(ImageBank.get(94).image, 35, 3, Graphics.TOP | Graphics.LEFT);
        int barLength = 43 * (this.hero.getMaxHp() - this.hero.getHp()) / this.hero.getMaxHp();

        // Four slanted lines grow left from x 80 - row, on y 6..9, and are cut off at x 38.
        for (int row = 0; row < 4 && barLength > 0; ++row) {
            int left = 81 - row - barLength;
            graphics.setColor(3278110);
            graphics.drawLine(left < 38 ? 38 : left, row + 6, left + barLength - 1, row + 6);
        }

        // The bottom-left icon is drawn only in the play state, not on the win or fail screens.
        if (this.state == 1) {
            MenuScreen.menuPanel.select(132);
            graphics.drawImage(MenuScreen.menuPanel.image, 3, 128, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Opens one of the text dialogs 41, 43 or 44 unless a dialog is already open; other types
     * reset the dialog state but set no text.
     */
    public final void openDialog(int type) {
        if (!this.open) {
            this.open = true;
            this.animStep = 0;
            this.opening = true;
            this.choice = 0;
            this.dialogType = type;
            switch (this.dialogType) {
                case 41:
                    this.dialog.setText(Texts.get(68));
                    this.dialog.setColors(13456384, 33184);
                    this.dialog.layout(108, 128, '|');
                    // Height is the text lines plus 20 for the frame and 10 for the buttons; type
                    // 41 adds a line and 10 more for its title.
                    this.dialogHeight = GameScreen.fontHeight * (this.dialog.lineCount + 1) + 20 + 10 + 10;
                    break;
                case 43:
                    this.dialog.setText(Texts.get(69));
                    this.dialog.setMarker('=');
                    this.dialog.setColors(13456384, 33184);
                    this.dialog.layout(108, 128, '|');
                    this.dialogHeight = GameScreen.fontHeight * this.dialog.lineCount + 20 + 10;
                    break;
                case 44:
                    this.dialog.setText(Texts.get(70));
                    this.dialog.setMarker('=');
                    this.dialog.setColors(13456384, 33184);
                    this.dialog.layout(108, 128, '|');
                    this.dialogHeight = GameScreen.fontHeight * this.dialog.lineCount + 20 + 10;
                    break;
                default:
                    break;
            }

        }
    }

    public final boolean isOpen() {
        return this.open;
    }

    /**
     * Draws the open dialog. When it has finished closing (not opening and step below 0), it
     * closes for good and acts on the chosen button instead of drawing.
     */
    public final void renderDialog(Graphics graphics) {
        if (this.open) {
            if (!this.opening && this.animStep < 0) {
                this.open = false;
                this.host.resetView();
                switch (this.dialogType) {
                    // Both buttons of dialog 41 return to the cover; the left one also sets
                    // gotoCover.
                    case 41:
                        if (this.choice == 0) {
                            this.gotoCover = true;
                            this.setSubState((byte) 7);
                        } else {
                            this.gotoCover = false;
                            this.setSubState((byte) 7);
                        }
                        break;
                    case 43:
                        if (this.choice <= 0) {
                            this.setSubState((byte) 7);
                        }
                        break;
                    case 44:
                        if (this.choice <= 0) {
                            GameController.stopMusic();
                            this.host.showPrompt(true);
                        }
                        break;
                    // Result of a payment. Success for 106 needs two messages when ads.getType()
                    // is 0, so the first success asks for one more; other targets set their flag.
                    // Failure offers a retry, and the flags are saved in every case.
                    case 101:
                        if (this.smsSent) {
                            System.out.println("getSmsNum(SMS_STORY)====================" + this.getCounter((byte) 0));
                            if (this.smsTarget == 106) {
                                if (GameController.ads.getType() == 0 && this.getCounter((byte) 0) < 2) {
                                    this.openMessage("发送成功，已发送1条，还需发送1条，2元/条（不含通信费）。", 106);
                                } else {
                                    this.openMessage("开启=所有剧情和关卡=成功，计费点已自动存档，请勿担心丢失。", 102);
                                    this.setFlag((byte) 0);
                                }
                            } else if (this.smsTarget == 110) {
                                this.openMessage("开启=原地复活功能=成功，已自动存档，请勿担心丢失。", 102);
                                this.setFlag((byte) 1);
                            } else if (this.smsTarget == 113) {
                                this.openMessage("开启=无限动力功能=成功，已自动存档，请勿担心丢失。", 102);
                                this.setFlag((byte) 3);
                            } else if (this.smsTarget == 115) {
                                this.openMessage("开启=双倍经验功能=成功，已自动存档，请勿担心丢失。", 102);
                                this.setFlag((byte) 4);
                            }
                        } else {
                            this.openMessage("短信发送失败，是否重试？", 103);
                        }

                        this.saveProgress();
                        break;
                    // After a success message, 110 restarts the level, 106 calls showLevel(4,
                    // true), and anything else resumes the music only in play.
                    case 102:
                        if (this.smsTarget == 110) {
                            this.restartLevel();
                            GameController.playMusic(this.bgmName);
                        } else if (this.smsTarget == 106) {
                            this.host.showLevel(4, true);
                            GameController.playMusic(this.bgmName);
                        } else if (this.state == 1) {
                            GameController.playMusic(this.bgmName);
                        }
                        break;
                    // Retry: the left button reopens the offer that led to the payment; the right
                    // one resumes the music unless the state is 9.
                    case 103:
                        if (this.choice == 0) {
                            switch (this.smsTarget) {
                                case 106:
                                    this.openMessage("开启所有剧情和关卡，只需支付信息费4元，需发送" + (GameController.ads.getType() == 1 ? "一" : "两") + "条短信，" + (GameController.ads.getType() == 1 ? 4 : 2) + "元/条（不含通信费）" + (GameController.ads.getType() == 1 ? "" : "，已发送" + this.getCounter((byte) 0)) + "条。", 106);
                                    break;
                                case 110:
                                    this.openMessage(this.getMessage(110), 110);
                                    break;
                                case 112:
                                    this.openMessage(this.getMessage(112), 112);
                                    break;
                                case 113:
                                    this.openMessage(this.getMessage(113), 113);
                                    break;
                                case 115:
                                    this.openMessage(this.getMessage(115), 115);
                                    break;
                                case 116:
                                    this.openMessage(this.getMessage(116), 116);
                            }
                        } else if (this.state != 9) {
                            GameController.playMusic(this.bgmName);
                        }
                        break;
                    // The left button on offer 106 starts the payment. The right one shows message
                    // 107, and closing 107 returns to the cover.
                    case 106:
                        if (this.choice == 0) {
                            this.openMessage(this.getMessage(101), 101);
                        } else {
                            this.openMessage(this.getMessage(107), 107);
                            GameController.playMusic("lsel");
                        }
                        break;
                    case 107:
                        this.setSubState((byte) 7);
                        break;
                    // Revive: with flag 0 bought but not flag 1, the revive offer 110 appears;
                    // without flag 0, or with both flags, the level restarts at once. The right
                    // button opens 109.
                    case 108:
                        if (this.choice == 0) {
                            if (this.hasFlag((byte) 0)) {
                                if (this.hasFlag((byte) 1)) {
                                    this.restartLevel();
                                } else {
                                    this.openMessage(this.getMessage(110), 110);
                                }
                            } else {
                                this.restartLevel();
                            }
                        } else {
                            this.openMessage(this.getMessage(109), 109);
                        }
                        break;
                    // Both buttons of 109 leave for the cover; the left one also sets gotoCover.
                    case 109:
                        if (this.choice == 0) {
                            this.gotoCover = true;
                            this.setSubState((byte) 7);
                        } else {
                            this.gotoCover = false;
                            this.setSubState((byte) 7);
                        }
                        break;
                    case 110:
                        if (this.choice == 0) {
                            this.openMessage(this.getMessage(101), 101);
                        } else {
                            this.openMessage(this.getMessage(109), 109);
                        }
                        break;
                    // Offers 112..116: the left button starts the payment and the right one
                    // resumes music in play.
                    case 112:
                    case 113:
                    case 115:
                    case 116:
                        if (this.choice > 0) {
                            if (this.state == 1) {
                                GameController.playMusic(this.bgmName);
                            }
                        } else {
                            this.openMessage(this.getMessage(101), 101);
                        }
                        break;
                    case 114:
                        this.setPaused(false);
                        break;
                    default:
                        break;
                }

            } else {
                // Still opening or closing: the frame height grows 15 pixels per step from 20 up
                // to dialogHeight. Example: height 80 is reached at step 4.
                switch (this.dialogType) {
                    case 41: {
                        int height = 20 + this.animStep * 15;
                        if (height > this.dialogHeight) {
                            height = this.dialogHeight;
                        }

                        // The frame stays centred on y 25 + dialogHeight / 2 as it grows; the
                        // buttons appear only at full height.
                        this.host.menu.drawTiledBackground(graphics, 25 + (this.dialogHeight - height >> 1), 128, height);
                        if (height == this.dialogHeight) {
                            this.drawChoices(graphics, 30, height + 25 - 10, true, true);
                        }

                        graphics.setClip(10, 25 + (this.dialogHeight - height >> 1) + 10, 108, height - 20);
                        graphics.setColor(13456384);
                        graphics.drawString(Texts.get(50), 64, 35, Graphics.TOP | Graphics.HCENTER);
                        int textY = 35 + (GameScreen.fontHeight + 10);
                        this.dialog.drawScrolled(64, textY, null, 0, Graphics.TOP | Graphics.HCENTER, false);
                        graphics.setClip(0, 0, 128, 128);
                        break;
                    }
                    case 43:
                    case 44: {
                        int height = 20 + this.animStep * 15;
                        if (20 + this.animStep * 15 > this.dialogHeight) {
                            height = this.dialogHeight;
                        }

                        this.host.menu.drawTiledBackground(graphics, 25 + (this.dialogHeight - height >> 1), 128, height);
                        if (height == this.dialogHeight) {
                            this.drawChoices(graphics, 30, height + 25 - 10, true, true);
                        }

                        graphics.setClip(10, 25 + (this.dialogHeight - height >> 1) + 10, 108, height - 20);
                        this.dialog.drawScrolled(64, 35, null, 0, Graphics.TOP | Graphics.HCENTER, false);
                        graphics.setClip(0, 0, 128, 128);
                        break;
                    }
                    // Message dialogs appear at full height at once, centred on y 64.
                    case 101:
                    case 102:
                    case 104:
                    case 105:
                    case 107:
                    case 114: {
                        int height = this.dialogHeight;
                        this.host.menu.drawTiledBackground(graphics, 64 - (height >> 1), 128, height);
                        int textY = 64 - (height >> 1);
                        textY += 20;
                        this.dialog.drawPage(64, textY, Graphics.TOP | Graphics.HCENTER, false, false);
                        break;
                    }
                    case 103:
                    case 106:
                    case 108:
                    case 109:
                    case 110:
                    case 111:
                    case 112:
                    case 113:
                    case 115:
                    case 116: {
                        int height = this.dialogHeight;
                        // With buttons, the frame is centred including the 26 pixels below it. The
                        // left button shows only once the text is complete, and the right one
                        // always.
                        this.host.menu.drawTiledBackground(graphics, 64 - (height - 10 + 26 >> 1), 128, height);
                        boolean complete = this.dialog.isComplete();
                        int buttonY = 64 - (height - 10 + 26 >> 1) + height - 10;
                        if (complete) {
                            MenuScreen.drawIcon(graphics, 24, buttonY, 1, false);
                        }

                        MenuScreen.drawIcon(graphics, 104, buttonY, 2, false);
                        int textY = 64 - (height - 10 + 26 >> 1);
                        textY += 20;
                        this.dialog.drawPage(64, textY, Graphics.TOP | Graphics.HCENTER, false, false);
                        break;
                    }
                    default:
                        break;
                }

                // Moves the animation one step per drawn frame, so it runs at the frame rate.
                if (this.opening) {
                    ++this.animStep;
                } else {
                    --this.animStep;
                }

            }
        }
    }

    /**
     * Always draws both buttons 30 pixels either side of the centre, with the current choice
     * highlighted.
     */
    private void drawChoices(Graphics graphics, int offset, int y, boolean showLeft, boolean showRight) {
        this.drawChoiceButtons(graphics, 30, y, true, true, this.choice);
    }

    /**
     * The left button is highlighted when selected is 0 and the right one when selected is above
     * 0.
     */
    public final void drawChoiceButtons(Graphics graphics, int offset, int y, boolean showLeft, boolean showRight, int selected) {
        if (showLeft) {
            MenuScreen.drawIcon(graphics, 64 - offset, y, 1, selected == 0);
        }

        if (showRight) {
            MenuScreen.drawIcon(graphics, offset + 64, y, 2, selected > 0);
        }

    }

    /**
     * Dialog keys, ignored until the frame has reached full height.
     */
    public final void handleDialogInput() {
        if (this.open) {
            if (this.opening) {
                if (20 + this.animStep * 15 < this.dialogHeight) {
                    return;
                }

                switch (this.dialogType) {
                    case 41:
                    case 43:
                    case 44:
                        switch (GameScreen.lastKey) {
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5:
                                // Confirm starts closing from the full-height step, so the frame
                                // shrinks back. Example: height 80 gives step 4 and closes after
                                // five frames.
                                this.animStep = (this.dialogHeight - 20) / 15;
                                this.opening = false;
                                break;
                            case -4:
                            case Canvas.KEY_NUM6:
                                // Left and right toggle the choice between 0 and 1; adding 2
                                // before the modulo keeps it from going negative.
                                this.choice++;
                                this.choice %= 2;
                                break;
                            case -3:
                            case Canvas.KEY_NUM4:
                                --this.choice;
                                this.choice = (this.choice + 2) % 2;
                        }
                        break;
                    case 102:
                    case 104:
                    case 105:
                    case 107:
                    case 114:
                        // Message-only dialogs close on a confirm key; step -1 makes the next
                        // renderDialog act at once.
                        switch (GameScreen.lastKey) {
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5:
                                this.animStep = -1;
                                this.opening = false;
                        }
                        break;
                    case 103:
                    case 106:
                    case 108:
                    case 109:
                    case 110:
                    case 111:
                    case 112:
                    case 113:
                    case 115:
                    case 116:
                        switch (GameScreen.lastKey) {
                            // Key -7 always picks the right button, and -6 picks the left one only
                            // after the text has finished. Both clear pending input so the key
                            // does not act again after the dialog closes.
                            case -7:
                                this.choice = 1;
                                this.animStep = -1;
                                this.opening = false;
                                GameController.resetInputs();
                                break;
                            case -6:
                                if (this.dialog.isComplete()) {
                                    this.choice = 0;
                                    this.animStep = -1;
                                    this.opening = false;
                                    GameController.resetInputs();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Opens a message dialog with the given text and type; purchase-related types stop the music
     * first.
     */
    private void openMessage(String text, int type) {
        if (type > 100 && type < 104 || type == 106 || type > 109 && type < 117 && type != 111 && type != 114) {
            GameController.stopMusic();
        }

        this.open = true;
        this.animStep = 0;
        this.opening = true;
        this.choice = 0;
        // Payment starts here: the current dialogType is copied to smsTarget before it is
        // overwritten by 101, so the result messages know which offer was paid for.
        if (type == 101) {
            this.smsTarget = this.dialogType;
            this.host.sendPayment();
        }

        this.dialogType = type;
        this.dialog.setText(text);
        this.dialog.setColors(13456384, 33184);
        this.dialog.setMarker('=');
        // Message-only types lay out in a taller area and are capped at 128 pixels; types with
        // buttons are capped so that frame plus buttons fit.
        switch (type) {
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 107:
            case 114:
                this.dialog.layout(108, 88, '|');
                this.dialogHeight = GameScreen.fontHeight * this.dialog.lineCount + 40;
                if (this.dialogHeight > 128) {
                    this.dialogHeight = 128;
                }
                break;
            case 106:
            case 108:
            case 109:
            case 110:
            case 112:
            case 113:
            case 115:
            case 116:
                this.dialog.layout(108, 62, '|');
                this.dialogHeight = GameScreen.fontHeight * this.dialog.lineCount + 40 + 10;
                // Example with fontHeight 12: five lines give 110 (126 with buttons) and stay; six
                // lines give 122 (138) and are cut to 112.
                if (this.dialogHeight - 10 + 26 > 128) {
                    this.dialogHeight = 112;
                }
                break;
            default:
                break;
        }

    }

    /**
     * dialogType is not cleared when a dialog closes, so this reports the type of the most recent
     * dialog.
     */
    public final boolean isMessageOpen() {
        return this.dialogType >= 101 && this.dialogType <= 116;
    }

    /**
     * Message ids start at 101: 101 is index 0 and 108 is index 7. Ids below 101 or past the array
     * give null.
     */
    private String getMessage(int id) {
        id -= 101;
        if (id < 0) {
            return null;
        } else {
            return id >= this.messages.length ? null : this.messages[id];
        }
    }

    /**
     * Revives the hero in place: full health, back to the saved position, standing or falling by
     * the tile under it, invincible, and back in the play state.
     */
    private void restartLevel() {
        this.hero.changeHealth(this.hero.getMaxHp());
        this.hero.setPosition(this.hero.getSavedX(), this.hero.getSavedY());
        if (isBlocking(this.tileUnder(this.hero, 0, 0))) {
            this.hero.setState(1);
        } else {
            this.hero.setState(3);
        }

        this.hero.invincible = true;
        this.hero.resetCounter(0);
        this.loseHandled = false;
        this.requestState(1);
        this.applyPendingState();
    }

    /**
     * Item n's bought bit is bit 4 * n; item 3 uses bit 12.
     */
    private boolean hasFlag(byte item) {
        return (this.flagBits >> item * 4 & 1) > 0;
    }

    private void setFlag(byte item) {
        this.flagBits |= 1 << item * 4;
    }

    /**
     * Counter bits 1..3 of the item's nibble, so values 0..7.
     */
    private int getCounter(byte item) {
        return this.flagBits >> item * 4 + 1 & 7;
    }

    /**
     * Always raises item 0's counter by one; after 7 it wraps to 0 because of the three-bit mask.
     */
    public final void incrementCounter(byte item, int amount) {
        int count = this.getCounter((byte) 0) + 1;
        this.flagBits = this.flagBits & ~(7 << 0 * 4 + 1) | (count & 7) << 0 * 4 + 1;
    }

    /**
     * Purchase flags live at one fixed key shared by all save slots, and are stored right away.
     */
    public final void saveProgress() {
        GameScreen.writeRecord(this.flagBits, 28276, 0);
        GameScreen.saveRecords();
    }

    public final void loadProgress() {
        this.flagBits = GameScreen.readRecord(28276, 0);
    }

    /**
     * Draws one frame of a strip image. The anchor uses the MIDP Graphics bits (for example 3 is
     * HCENTER | VCENTER and 40 is RIGHT | BOTTOM) to shift to the top-left corner; any other
     * anchor means no shift.
     */
    public static void drawImageAligned(Image image, int x, int y, int order, int frameOffset, int width, int height, int anchor, int transform) {
        int[] clip = new int[]{GameScreen.graphics.getClipX(), GameScreen.graphics.getClipY(), GameScreen.graphics.getClipWidth(), GameScreen.graphics.getClipHeight()};
        int shiftX = 0;
        int shiftY = 0;
        switch (anchor) {
            case 3:
                shiftX = width / 2;
                shiftY = height / 2;
                break;
            case 6:
                shiftY = height / 2;
                break;
            case 10:
                shiftX = width;
                shiftY = height / 2;
                break;
            case 17:
                shiftX = width / 2;
                break;
            case 24:
                shiftX = width;
                break;
            case 33:
                shiftX = width / 2;
                shiftY = height;
                break;
            case 36:
                shiftY = height;
                break;
            case 40:
                shiftX = width;
                shiftY = height;
        }

        // The clip limits drawing to the frame rectangle, and the whole image is drawn frameOffset
        // pixels higher so only the wanted frame shows. The caller's clip is restored afterwards.
        GameScreen.graphics.setClip(x - shiftX, y - shiftY, width, height);
        GameScreen.drawTransformed(image, x - shiftX, y - frameOffset - shiftY, Graphics.TOP | Graphics.LEFT, transform);
        GameScreen.graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Draws the arrows at y 64 whatever y is; every fourth frame they sit 2 pixels further out.
     */
    public final void drawArrowButtons(Graphics graphics, int x, int y, int width, int height) {
        if (this.arrowAnim == 3) {
            graphics.drawString("<", x - 15 - 2, 64, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawString(">", x + 15 + 2, 64, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            graphics.drawString("<", x - 15, 64, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawString(">", x + 15, 64, Graphics.BOTTOM | Graphics.LEFT);
        }

        ++this.arrowAnim;
        this.arrowAnim %= 4;
    }

    /**
     * Starts a fade: kind 2 closes to black, kind 3 opens from black after delay frames.
     */
    public final void startFade(int type, boolean notify, int delay) {
        this.transitionType = type;
        this.fadeNotify = notify;
        this.fadeStart = delay;
        this.transitionTick = 0;
        this.transitionDone = false;
    }

    public final boolean isFadeDone() {
        return this.transitionDone;
    }

    /**
     * Fade frame: 16 black bands, each 8 pixels apart, whose height follows transitionTick.
     */
    public final void drawFade(Graphics graphics) {
        graphics.setColor(0);
        switch (this.transitionType) {
            // Kind 2 grows the bands one pixel per frame until the screen is black after 8 frames.
            // It then counts fadeStart down with keys cleared, and resets the view at 5 when
            // notify is set.
            case 2:
                if (this.transitionTick >= 8) {
                    GameScreen.clearKeys(0);
                    --this.fadeStart;
                    if (this.fadeStart == 5 && this.fadeNotify) {
                        this.host.resetView();
                    }
                } else {
                    for (int i = 0; i < 16; ++i) {
                        graphics.fillRect(0, i << 3, 128, this.transitionTick);
                    }
                }
                break;
            // Kind 3 keeps the screen black for fadeStart frames, then shrinks the bands and is
            // done 8 frames later. Example: delay 3 is done at tick 11.
            case 3:
                for (int i = 0; i < 16; ++i) {
                    graphics.fillRect(0, i << 3, 128, 8 - (this.transitionTick - this.fadeStart));
                }

                if (this.transitionTick - this.fadeStart >= 8) {
                    this.transitionDone = true;
                }
        }

        ++this.transitionTick;
    }

    /**
     * True only when no slot has been written.
     */
    public final boolean isSaveEmpty() {
        for (int i = 0; i < 3; ++i) {
            if (this.saveFlags[i] > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Allocates the slot flags when needed and reads them from the records; this must run before
     * restoreSaveData or writeSaveData.
     */
    public final void loadSaveFlags() {
        if (this.saveFlags == null) {
            this.saveFlags = new byte[3];

            for (int i = 0; i < this.saveFlags.length; ++i) {
                this.saveFlags[i] = 0;
            }
        }

        for (int i = 0; i < 3; ++i) {
            this.saveFlags[i] = (byte) GameScreen.readRecord(1, i);
        }

    }

    /**
     * Starts fresh progress: frontier at the first level, clock at zero, only the first level
     * unlocked and default level data values.
     */
    public final void resetProgress() {
        this.unlockCol = 0;
        this.unlockRow = 0;
        this.hours = 0;
        this.minutes = 0;
        this.seconds = 0;
        this.unlocked = null;
        this.unlocked = new boolean[5];
        this.unlocked[0] = true;

        for (int i = 0; i < 89; ++i) {
            LevelData.states[i + 10] = 1;
        }

        for (int i = 0; i < 37; ++i) {
            LevelData.states[i + 99] = 3;
        }

        for (int i = 0; i < 11; ++i) {
            LevelData.states[i + 136] = 1;
        }

        // Dropping the hero makes the hero loading step create a new one.
        if (this.hero != null) {
            this.hero = null;
        }

    }

    // each record block interleaves the three save slots
    public final void writeSaveData(int slot) {
        // Marks the slot as used, then writes the same record blocks that restoreSaveData reads,
        // with slots interleaved (key base + i * 3 + slot), and persists them at the end. hero
        // must be set.
        if (this.saveFlags[slot] == 0) {
            this.saveFlags[slot] = 1;
        }

        for (int i = 0; i < 1; ++i) {
            GameScreen.writeRecord(this.saveFlags[slot], 1, slot + 0);
        }

        for (int i = 0; i < 89; ++i) {
            GameScreen.writeRecord(LevelData.states[i + 10], 49, i * 3 + slot);
        }

        for (int i = 0; i < 11; ++i) {
            GameScreen.writeRecord(LevelData.states[i + 136], 4321, i * 3 + slot);
        }

        for (int i = 0; i < 37; ++i) {
            GameScreen.writeRecord(LevelData.states[i + 99], 4849, i * 3 + slot);
        }

        for (int i = 0; i < 1; ++i) {
            GameScreen.writeRecord(this.unlockCol, 6721, slot + 0);
        }

        for (int i = 0; i < 1; ++i) {
            GameScreen.writeRecord(this.unlockRow, 6769, slot + 0);
        }

        // Writes as many unlock flags as the array holds, up to 25.
        for (int i = 0; i < 25 && i < this.unlocked.length; ++i) {
            GameScreen.writeRecord(this.unlocked[i] ? 1 : 0, 6817, i * 3 + slot);
        }

        for (int i = 0; i < 1; ++i) {
            GameScreen.writeRecord(this.hero.getMode(), 8017, i * 3 + slot);
        }

        for (int i = 0; i < 3; ++i) {
            GameScreen.writeRecord(this.hero.getModeTable()[i], 8065, i * 3 + slot);
        }

        for (int i = 0; i < 1; ++i) {
            GameScreen.writeRecord(this.hero.getLevel(), 8209, slot + 0);
        }

        for (int i = 0; i < 1; ++i) {
            GameScreen.writeRecord(this.hero.getHp(), 8260, slot + 0);
        }

        for (int i = 0; i < 1; ++i) {
            GameScreen.writeRecord(this.hero.getGold(), 8452, slot + 0);
        }

        for (int i = 0; i < 1; ++i) {
            GameScreen.writeRecord(this.hero.getExp(), 8644, slot + 0);
        }

        for (int i = 0; i < 1; ++i) {
            GameScreen.writeRecord(this.hero.getMedals(), 8836, slot + 0);
        }

        for (int i = 0; i < 1; ++i) {
            GameScreen.writeRecord(this.hero.getCrystals(), 9028, slot + 0);
        }

        for (int i = 0; i < 1; ++i) {
            GameScreen.writeRecord(this.hero.getKeys(), 9220, slot + 0);
        }

        for (int i = 0; i < 1; ++i) {
            GameScreen.writeRecord(this.hero.getShownLimit(), 9412, slot + 0);
        }

        for (int i = 0; i < 1; ++i) {
            GameScreen.writeRecord(this.hero.getMaxHealth(), 9604, slot + 0);
        }

        for (int i = 0; i < 1; ++i) {
            GameScreen.writeRecord(this.hero.getSkillPoints(), 9796, slot + 0);
        }

        for (int i = 0; i < 1; ++i) {
            GameScreen.writeRecord(this.hours, 27700, slot + 0);
        }

        for (int i = 0; i < 1; ++i) {
            GameScreen.writeRecord(this.minutes, 27892, slot + 0);
        }

        for (int i = 0; i < 1; ++i) {
            GameScreen.writeRecord(this.seconds, 28084, slot + 0);
        }

        GameScreen.saveRecords();
    }

    public final void setEnemiesActive(boolean active) {
        this.enemiesActive = active;
    }

    /**
     * Pausing also stops the animations of active enemies and the hero, clears input and turns a
     * walking hero into a standing one; hero must be set.
     */
    public final void setPaused(boolean pause) {
        this.paused = pause;
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i] != null && this.enemies[i].isActive()) {
                    this.enemies[i].getAnimation().setPaused(pause);
                }
            }
        }

        if (pause) {
            GameController.resetInputs();
            if (this.hero.isState(2)) {
                this.hero.setState(1);
            }
        }

        this.hero.getAnimation().setPaused(pause);
    }

    static {
        // One world: ground offset 16, start rows for five levels, and map height 15 for
        // GameConfig.mapLimit.
        groundOffsets = new int[]{16};
        startRows = new int[][]{{0, 0, 0, 0, 3}};
        levelHeights = new int[]{15};
    }
}
