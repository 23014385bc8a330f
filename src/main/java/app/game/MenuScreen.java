/*
 * Draws and drives the title, intro, menu, option, save-slot, popup and progress screens on a 128
 * by 128 canvas. Most screen methods read GameScreen.lastKey first, update local cursors or queue
 * a new controller state through GameController.queueState, and then redraw the whole frame. The
 * static menuPanel bundle is shared by the static helpers and the instance drawers, so loadStage
 * with a label in 10..19 must run before anything that selects frames from it. Text shown in the
 * framed body comes from labelRenderer, filled by loadLabel and drawn by showLabel inside
 * drawTitle. A save popup is opened by handlePress, animated and closed by drawPopup, and both
 * read the same popup fields.
 */
package app.game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.gfx.ImageBundle;
import game.player.ImageBank;
import game.engine.sprite.anim.Animation;
import game.engine.ui.DialogBox;
import game.engine.system.GameScreen;

/**
 * UI 层：菜单、弹窗与背景渲染辅助。
 * 负责各类界面逻辑与资源管理。
 */
public final class MenuScreen {
	
    /**
     * Shared by every instance and by the static drawLoading and drawIcon; it stays null until
     * loadStage gets a label whose tens digit is 1, and each select call here depends on it.
     */
    public static ImageBundle menuPanel; // 菜单图片资源

    /**
     * Used to reach the world object for save data, state requests and music, and to open levels
     * through showLevel.
     */
    private GameController owner; // 游戏主控

    private DialogBox labelRenderer;//MenuScreen自定义的文本绘制对象
    /**
     * Receives text entry 1 in loadStage for labels 20..29; this class only sets its text.
     */
    public DialogBox bannerRenderer;

    /**
     * Created by loadStage for labels 0..9; updateIntro and drawIntro call it with no null check,
     * so that load has to come first.
     */
    public Animation coverSprite;//开场动画精灵

    /**
     * Passed to drawMenuLabels as the index of the single label shown in intro stage 1.
     */
    public int menuEntry = 0;
    /**
     * updateIntro spends 10 calls in phase 0 and 2 calls in phase 1, then returns to phase 0, so
     * one full cycle takes 12 calls.
     */
    private int introPhase = 0;
    private int introTimer = 0;

    /**
     * drawIntro only acts on values 0 and 1; any other value draws nothing.
     */
    public int stage = 0;//开场阶段
    private int stageTimer = 0;//开场计时

    public int selection = 0;

    /**
     * Overwritten in drawTitle each frame with the width of text entry 14, so the starting 71 only
     * matters before the first state-3 frame.
     */
    private static int titleWidth = 71;
    private static int labelWidth = 108;
    /**
     * The plus binds tighter than the shift, so this is 128 minus (fontHeight + 5) * 2 minus 42;
     * with fontHeight 12 that is 128 - 34 - 42 = 52.
     */
    private static int labelHeight = 128 - (GameScreen.fontHeight + 5 << 1) - 42;
    
    /**
     * Highest valid index into choices; selection wraps between 0 and this value.
     */
    private static int maxSelection = 1; // 最大选项。
    
    /**
     * Maps selection to a value that drawMenu turns into label entry 3 + value (4 or 8) and
     * drawTitle into title entry 14 + value (15 or 19).
     */
    private int[] choices = {1, 5};
    /**
     * Kept in 0..itemCount-1 by handleKey, and drawPanel passes it as the highlighted row.
     */
    private int cursor = 0; // 选中项。
    
    /**
     * The three images below are refreshed from menuPanel on every drawTiledBackground call, so
     * they are only valid after that method has run once.
     */
    private Image tileImage;
    private Image edgeImage;
    private Image cornerImage;
    
    public int pressCount = 0; // 计数器。
    /**
     * Starts true, so handleKey ignores every key until reset() clears it; nothing in this class
     * sets it back to true.
     */
    private boolean inputBlocked = true; // 输入阻塞。
    
    /**
     * Cycles 0..3 in drawMenuLabels; on phase 3 both arrows move 2 px outward, so they jump one
     * frame in four.
     */
    private int arrowPhase = 0;
    
    /**
     * Used both for the cursor wrap in handleKey and for the row count in drawMenuLabels;
     * handleKey's confirm switch has one case per value 0..5, so the two must stay in step.
     */
    private int itemCount   = 6;  // 选项数
    private int titleIndex = 0;
    
    /**
     * drawTitle flips its sign every second frame, so the state-3 arrows move between +2 and -2
     * px.
     */
    private int arrowOffset = 2;
    private int arrowTick = 0;
    
    /**
     * While true, handlePress sends keys only to the popup and drawPopup draws it.
     */
    private boolean popupOpen;
    
    /**
     * Animation step: the visible height is 20 + popupAnim * 15, capped at popupHeight; it rises
     * while popupOpening is true and falls otherwise, and the popup closes once it drops below 0.
     */
    private int popupAnim;
    private int popupHeight;
    private boolean popupOpening;
    /**
     * Only changed for popupKind 2, where it toggles between 0 and 1; 0 makes drawPopup write the
     * save after the close animation.
     */
    private int popupChoice;
    /**
     * 1 is the notice shown after a save is written, 2 is the overwrite prompt for an occupied
     * slot; drawPopup picks text entry 82 or 83 from it.
     */
    private int popupKind;
    
    private static int lastSeenKey = -1;

    /**
     * Index of the highlighted save slot, kept in 0..2 by handlePress and also used as the slot
     * number for writeSaveData.
     */
    public int slotCursor = 0;

    /**
     * progressStep counts completed tens in drawProgress and progressValue is the percent drawn;
     * resetProgress sets both back to 0.
     */
    public int progressStep = 0;
    public int progressValue = 0;

    /**
     * 创建菜单渲染器。
     * @param controller 游戏主类。
     */
    public MenuScreen(GameController controller) {
        this.owner = controller;

        // Both renderers are created here, so loadLabel and showLabel can be used right after
        // construction with no null check.
        this.labelRenderer = new DialogBox();//MenuScreen自定义的文本绘制对象
        this.bannerRenderer = new DialogBox();
    }

    /**
     * 载入指定阶段的资源。
     * @param label 阶段标识。
     * @throws IOException 读取失败。
     */
    public final void loadStage(int label) throws IOException {
        // Integer division groups labels by tens: 0..9 loads the cover, 10..19 the menu images,
        // and 20..29 the title texts. Division truncates toward zero, so -9..-1 also take case 0,
        // and other values do nothing.
        switch (label / 10) {
        case 0:
            ImageBank.preload(new int[]{99});
            this.coverSprite = new Animation("coverdata", 50);
            break;
        case 1:
            // The bundle is replaced and then loaded; an IOException from load leaves the static
            // field holding the new, unloaded bundle and propagates to the caller.
            menuPanel = new ImageBundle("gmenu", 169, 169);
            menuPanel.load();
            break;
        case 2:
            // Only sets texts, so this case needs the controller's textBank to be ready, not the
            // images.
            GameScreen.setScreenTitle(GameController.textBank.getEntry(153));
            this.bannerRenderer.setText(GameController.textBank.getEntry(1));
            break;
        default:
            break;
        }
        
    }
    
    /**
     * 按当前状态载入标题文字。
     */
    public final void updateState() {
        // State 12 loads label entry 2 and state 3 loads entry 3; case 3 has no break and falls
        // into the STAGE case, which only ends the switch. Other ids leave the current label
        // unchanged.
        switch (GameController.currentId) {
        case 12:
            this.loadLabel(2);
            break;
        case 3:
        	this.loadLabel(3);
        case GameController.STAGE:
            break;
        }
    }
    
    /**
     * 绘制背景。
     * @param graphics 画布。
     */
    public final void drawBackground(Graphics graphics) {
        // Intro-style states 1, LOADING, MAIN_MENU and 4 get a flat fill of the whole screen;
        // every other state gets the framed tile background drawn at full height.
        if (GameController.currentId == 1 || GameController.currentId == GameController.LOADING 
                || GameController.currentId == GameController.MAIN_MENU || GameController.currentId == 4) {
            graphics.setColor(16775064);
            graphics.fillRect(0, 0, 128, 128);
        } else {
            this.drawTiledBackground(graphics, 0, 128, 128);
        }
    }
    
    /**
     * 绘制过渡阶段的占位界面。
     * @param graphics 画布。
     */
    public static void drawLoading(Graphics graphics) {
        if (GameController.currentId == 1 || GameController.currentId == GameController.LOADING 
                || GameController.currentId == GameController.MAIN_MENU) {
            // Frame 4 is anchored at its bottom centre at (64, 128), the middle of the bottom
            // edge; nothing is drawn for other states.
            menuPanel.select(4);
            graphics.drawImage(menuPanel.image, 64, 128, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
    
    /**
     * 绘制主循环中的画面。
     * @param graphics 画布。
     */
    public final void render(Graphics graphics) {
        // Background first, so the cover sprite and labels from drawIntro are painted over it.
        this.drawBackground(graphics);
        this.drawIntro(graphics);
    }
    
    /**
     * Both phases set action 26, so here they differ only in how long each lasts. The sprite is
     * offset by its anchor so that the anchor lands on (64, 54).
     */
    public final void updateIntro() {
        switch (this.introPhase) {
        case 0:
            ++this.introTimer;
            this.coverSprite.setAction(26);
            if (this.introTimer == 10) {
                this.introTimer = 0;
                ++this.introPhase;
            }
            break;
        case 1:
            ++this.introTimer;
            if (this.introTimer == 2) {
                this.introTimer = 0;
                --this.introPhase;
            }
            this.coverSprite.setAction(26);
            break;
        default:
            break;
        }
        this.coverSprite.render(64 - this.coverSprite.getAnchorX(), 54 - this.coverSprite.getAnchorY(), 
                0, false);
    }
    
    /**
     * 绘制开场动画。
     * @param graphics 画布。
     */
    public final void drawIntro(Graphics graphics) {
        switch (this.stage) {
        case 0:
            // Counts every frame of stage 0, and the sprite is drawn with its anchor at (64, 54),
            // the same spot updateIntro uses.
            ++this.stageTimer;
            this.coverSprite.setAction(26);
            this.coverSprite.render(64 - this.coverSprite.getAnchorX(), 54 - this.coverSprite.getAnchorY(), 
                    0, false);
            switch (this.stageTimer) {
            case 18:
                // Moving the timer past 18 before queueing means the switch never sees 18 again,
                // so LOADING is queued once even though the timer keeps growing.
                ++this.stageTimer;
                GameController.queueState(GameController.LOADING);
                break;
            default:
                break;
            }
            break;
        case 1:
            this.coverSprite.setAction(26);
            // Unlike stage 0, only x is anchor-adjusted; the sprite's top-left y is fixed at 10,
            // leaving room for the label below.
            this.coverSprite.render(64 - this.coverSprite.getAnchorX(), 10, 0, false);
            this.drawMenuLabels(graphics, 64, 64, this.menuEntry);
            break;
        default:
            break;
        }
    }

    /**
     * Draws the last text set by loadLabel at a top-left anchor; the two flags are passed through
     * unchanged to DialogBox.draw.
     */
    private void showLabel(int x, int y) {
        labelRenderer.draw(x, y, Graphics.TOP | Graphics.LEFT, true, false);
    }

    /**
     * 绘制主菜单。
     * @param graphics 画布。
     */
    public final void drawMenu(Graphics graphics) {
    	// 按键处理
        switch(GameScreen.lastKey) {
            case -3:
            case Canvas.KEY_NUM4: {
                // Wraps below 0 to maxSelection. With selection 0, this gives 1, and loadLabel(3 +
                // choices[1]) loads entry 8.
                --this.selection;
                if (this.selection < 0) {
                    this.selection = MenuScreen.maxSelection;
                }
                // The label is reloaded on every change so that the body text shown by drawTitle
                // matches the new selection.
                this.loadLabel(3 + this.choices[this.selection]);
                break;
            }    
            case -4:
            case Canvas.KEY_NUM6: {
                ++this.selection;
                if (this.selection > MenuScreen.maxSelection) {
                    this.selection = 0;
                }
                this.loadLabel(3 + this.choices[this.selection]);
                break;
            }
            case -7: {
            	// Goes back to whichever state was active before this menu.
            	GameController.queueState(GameController.previousId);
                break;
            }
        }
        
        // Input is handled before drawing, so the frame already shows the new selection.
        this.drawBackground(graphics);

        this.drawTitle(graphics, 0, 0);

        this.drawCaption(1, false);
    }
    
    /**
     * 绘制仅响应返回键的菜单页。
     * @param graphics 画布。
     */
    public final void drawAboutPage(Graphics graphics) {
    	// 按键处理
        switch(GameScreen.lastKey) {
            case -7: {
            	GameController.queueState(GameController.previousId);
                break;
            }
        }
        
        this.drawBackground(graphics);

        this.drawTitle(graphics, 0, 0);

        this.drawCaption(1, false);
    }

    /**
     * An exception from the text lookup is printed and swallowed, so the renderer keeps its old
     * text, but color and size are still applied every call.
     */
    private void loadLabel(int index) {
        try {
            labelRenderer.setText(GameController.textBank.getEntry(index));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        labelRenderer.setColor(12992277);
        labelRenderer.setSize(labelWidth, labelHeight);
    }

    /**
     * 处理按键事件。
     */
    public final void handleKey() {
        // 按键处理
    	if (!this.inputBlocked) {
            switch (GameScreen.lastKey) {
            case -1: 
            case Canvas.KEY_NUM2: 
            	// Wraps from 0 to itemCount - 1, for example 0 to 5 with six items; moving down
            	// from 5 wraps to 0.
            	--this.cursor;
                if (this.cursor < 0) {
                    this.cursor = this.itemCount - 1;
                }
            	
                break;
            case -2:
            case Canvas.KEY_NUM8:
            	++this.cursor;
                if (this.cursor > this.itemCount - 1) {
                    this.cursor = 0;
                }
                break;
            case -7: {
                // Requesting state 1 and then applying it at once skips the usual deferred change;
                // cursor 0 on confirm does the same.
                this.owner.world.requestState(1);
                this.owner.world.applyPendingState();
                break;
            }
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                switch (this.cursor) {
                case 0:
                    this.owner.world.requestState(1);
                    this.owner.world.applyPendingState();
                    break;
                case 1:
                    this.owner.showLevel(4, true);
                    break;
                case 2:
                    this.owner.showLevel(3, true);
                    break;
                case 3:
                    GameController.queueState(11);
                    break;
                case 4:
                    GameController.queueState(3);
                    break;
                case 5:
                    this.owner.showLevel(5, true);
                    break;
                default:
                    break;
                }
                // Runs after every confirm, even when the cursor matches no case, so the same key
                // press is not handled again next frame.
                GameController.resetInputs();
                break;
            }
            }
        }
    }
    
    /**
     * 绘制菜单面板。
     * @param graphics 画布。
     * @param left 未使用。
     * @param index 面板类型。
     */
    public final void drawPanel(Graphics graphics, int left, int index) {
        // The frame fills the full 128 px height; only panel 0 lists the rows, starting at y 10
        // with the cursor row highlighted, and two captions are then drawn in the bottom corners.
        this.drawTiledBackground(graphics, 0, 128, 128);
        switch (index) {
        case 0 :
            this.drawMenuLabels(graphics, 64, 10, this.cursor);
            break;
        }
        this.drawCaption(0, true);
        this.drawCaption(1, false);
    }
    
    private void drawMenuLabels(Graphics graphics, int x, int y, int index) {
        String label = "";
        // In STAGE the whole list is drawn with a bar behind row index. Each row is fontHeight + 2
        // tall, so with fontHeight 12 and y 10, row 2's bar starts at 10 + 28 - 1 = 37.
        if (GameController.currentId == GameController.STAGE) {
            graphics.setColor(14605146);
            graphics.fillRect(10, y + (GameScreen.fontHeight + 2) * index - 1, 
                    108, GameScreen.fontHeight + 2);
            graphics.setColor(14905474);
            // The cases resolve to entries 157 through 162 in row order, one per row for all six
            // rows.
            for (int itemIndex = 0; itemIndex < this.itemCount; ++itemIndex) {
                switch (itemIndex) {
                case 0:
                case 1:
                case 2:
                    label = Texts.get(157 + itemIndex);
                    break;
                case 3:
                    label = Texts.get(160);
                    break;
                case 4:
                    label = Texts.get(161);
                    break;
                case 5:
                    label = Texts.get(162);
                    break;
                default:
                    break;
                }
                graphics.drawString(label, 64, y + (GameScreen.fontHeight + 2) 
                        * itemIndex, Graphics.TOP | Graphics.HCENTER);
            }
            // This early return skips the arrows, so arrowPhase only advances in the single-label
            // mode below.
            return;
        }
        
        // With a save present, index 0 shows entry 151 and 1 shows 150, the reverse of the empty
        // case. In both cases 2 shows 152, 3 shows the fixed literal, and 4 or more reads 150 +
        // index - 1, so 4 shows 153.
        if (!this.owner.world.isSaveEmpty()) {
            if (index == 0) {
                label = Texts.get(151);
            } else if (index == 1) {
                label = Texts.get(150);
            } else if (index <= 3) {
                label = (index == 3) ? "QQ游戏中心" : 
                        Texts.get(150 + index);
            } else {
                label = Texts.get(150 + index - 1);
            }
        } else {
            if (index < 2) {
                label = Texts.get(150 + index);
            } else if (index <= 3) {
                label = (index == 3) ? "QQ游戏中心" : 
                        Texts.get(150 + index);
            } else {
                label = Texts.get(150 + index - 1);
            }
        }
        // Index 3 gets its own color; every other label, and the arrows, use the shared menu
        // color.
        if (index == 3) {
            graphics.setColor(0xFF0000);
        } else {
            graphics.setColor(14905474);
        }
        graphics.drawString(label, 64, 90, Graphics.TOP | Graphics.HCENTER);
        // The arrows are placed from the fixed literal's width, not the current label's, so they
        // do not move when the label changes. With a width of 60, "<" ends at x 29 and ">" starts
        // at x 99, or 27 and 101 on phase 3.
        int szWidth = GameScreen.font.stringWidth("QQ游戏中心");
        graphics.setColor(14905474);
        graphics.drawString("<", 64 - (szWidth >> 1) - 5 
                - ((this.arrowPhase == 3) ? 2 : 0), 90, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(">", 64 + (szWidth >> 1) + 5 
                + ((this.arrowPhase == 3) ? 2 : 0), 90, Graphics.TOP | Graphics.LEFT);
        ++this.arrowPhase;
        this.arrowPhase %= 4;
    }
    
    /**
     * 重置菜单状态。
     */
    public final void reset() {
        // Has to be called before handleKey reacts to anything, because it clears the input block;
        // it also puts the cursor back on the first row.
        this.inputBlocked = false;
        this.pressCount = 0;
        this.cursor = 0;
    }
    
    public final void drawSoundMenu(Graphics graphics) {
        switch(GameScreen.lastKey) {
        case -3: 
        case Canvas.KEY_NUM4:
        
            // Toggles between silent (0) and 30; the left and right keys act the same. Settings
            // are saved before music restarts. A previousId of 6 resumes the world music; any
            // other state plays the cover tune.
            if (GameScreen.audioMode > 0) {
                GameController.releaseMusic();
                GameScreen.audioMode = 0;
            } else {
                GameScreen.audioMode = 30;
            }
            GameController.saveSettings();
            if (GameController.previousId == GameController.STAGE) {
                this.owner.world.playBgm();
            } else {
                GameController.playMusic("cover");
            }
            break;
        // Same toggle as the left key, so either direction switches sound on or off.
        case -4:
        case Canvas.KEY_NUM6: 
            if (GameScreen.audioMode > 0) {
                GameController.releaseMusic();
                GameScreen.audioMode = 0;
            } else {
                GameScreen.audioMode = 30;
            }
            GameController.saveSettings();
            if (GameController.previousId == GameController.STAGE) {
                this.owner.world.playBgm();
            } else {
                GameController.playMusic("cover");
            }
            break;
        case -7: 
        	GameController.queueState(GameController.previousId);
            break;
        }
        // Drawn after the key is handled, so the sound label below already shows the new
        // audioMode.
        this.drawBackground(graphics);

        this.drawTitle(graphics, 0, 0);

        this.drawCaption(1, false);
    }
    
    /**
     * Chooses the title by currentId and draws nothing for other states. x and y are not read;
     * every position is fixed.
     */
    private void drawTitle(Graphics graphics, int x, int y) {
        graphics.setColor(12992277);
        switch (GameController.currentId) {
        case 3:
            // In state 3 the title is entry 14 + choices[selection], 15 or 19.
            titleIndex = this.choices[this.selection];
        	graphics.drawString(Texts.get(14 + titleIndex), 
                    64, 5, Graphics.TOP | Graphics.HCENTER);
            // Width of entry 14, not of the title just drawn, so the arrows do not move between
            // choices. With a width of 40 and offset 2, "<" ends at 36 and ">" starts at 90.
            titleWidth = GameScreen.font.stringWidth(
            	Texts.get(14));
            graphics.setColor(12992277);
            graphics.drawString("<", 64 - titleWidth/2 - 6 - this.arrowOffset, 
                    5, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString(">", 64 - titleWidth/2 - 6 + titleWidth + 10 + this.arrowOffset, 
                    5, Graphics.TOP | Graphics.LEFT);
            this.arrowTick++;
            // arrowTick / 2 equals 1 only at tick 2, since it resets right after, so the offset
            // flips every second frame.
            if (this.arrowTick / 2 == 1) {
                this.arrowOffset = -this.arrowOffset;
                this.arrowTick = 0;
            }
        
            // labelWidth is the label width set in loadLabel, so 64 - 108 / 2 = 10 centres
            // the label.
            this.showLabel(64 - labelWidth/2, 
                    5 + GameScreen.fontHeight + 16 + 5);
        	break;
        case 11:
            // State 11 shows title entry 24, with entry 88 on the left and the current sound
            // setting (89 when on, 90 when off) right-aligned at x 98 on the same baseline.
            titleIndex = 10;
            graphics.drawString(Texts.get(14 + titleIndex), 
                    64, 5, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(Texts.get(88), 20, 64, 
                    Graphics.BOTTOM | Graphics.LEFT);
            String label;
            if (GameScreen.audioMode > 0) {
                label = Texts.get(89);
            } else {
                label = Texts.get(90);
            }
            graphics.drawString(label, 98, 64, Graphics.BOTTOM | Graphics.RIGHT);
            // The arrow buttons are centred on the middle of the setting label, at 98 minus half
            // its width.
            this.owner.world.drawArrowButtons(graphics, 98 - (GameScreen.font.stringWidth(label) >> 1), 
                    64, 30, 33);
            
        	break;
        case 12:
            // State 12 shows title entry 25 and the body text that updateState loaded from entry
            // 2.
            titleIndex = 11;
            graphics.drawString(Texts.get(14 + titleIndex), 
                    64, 5, Graphics.TOP | Graphics.HCENTER);
            this.showLabel(64 - labelWidth/2, 
                    5 + GameScreen.fontHeight + 16 + 5);
        	break;
        }
    }
    
    /**
     * A plain prompt with entry 87 centred just above the middle and captions 2 and 3 in the
     * bottom corners.
     */
    public final void drawSoundPrompt(Graphics graphics) {
        this.drawBackground(graphics);
        graphics.setColor(12992277);
        graphics.drawString(Texts.get(87), 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
        this.drawCaption(2, true);
        this.drawCaption(3, false);
    }
    
    public final void drawSlots(Graphics graphics, int type, int page, 
            int action) {
        this.drawBackground(graphics);

        // Splits the space under the header into three equal slots. With fontHeight 12: (128 - 24
        // - 17) / 3 = 29.
        int slotHeight = (128 - (GameScreen.fontHeight << 1) - 15 - 2) / 3;
        graphics.setColor(12992277);
        String label;
        if (action == 0) {
            label = Texts.get(112);
        } else {
            label = Texts.get(111);
        }
        graphics.drawString(label, 64, 5, Graphics.TOP | Graphics.HCENTER);
        // The slots start below the header line. With fontHeight 12 this is 22, so the slots begin
        // at 22, 52 and 82 with a 1 px gap between them.
        int offsetY = 5 + (GameScreen.fontHeight + 5);
        for (int slotIndex = 0; slotIndex < 3; ++slotIndex) {
            if (this.slotCursor == slotIndex) {
                graphics.setColor(16387084);
            } else {
                graphics.setColor(1611181);
            }
            graphics.fillRect(0, 
                    offsetY + (slotHeight + 1) * slotIndex, 
                    128, 
                    slotHeight);
            graphics.setColor(12445693);
            // The inner box is inset 3 px on every side, so the outer fill shows as a border whose
            // color marks the selected slot.
            graphics.fillRect(3, 
                    offsetY + (slotHeight + 1) * slotIndex + 3, 
                    128 - 6, 
                    slotHeight - 6);
            int textY = offsetY + (slotHeight + 1) * slotIndex + 3 + 5;
            graphics.setColor(872284);
            // A zero flag means the slot is empty and shows entry 13; otherwise it shows entry 6
            // followed by the 1-based slot number.
            if (this.owner.world.saveFlags[slotIndex] == 0) {
                graphics.drawString(Texts.get(13), 
                        64, 
                        textY, 
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawString(Texts.get(6) + (slotIndex + 1), 
                        64, 
                        textY, 
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
        // The left caption depends on whether this is the load (0) or save screen; the right
        // caption is entry 1 in both.
        if (action == 0) {
            this.drawCaption(4, true);
        } else {
            this.drawCaption(6, true);
        }
        this.drawCaption(1, false);
    }
    
    public final void drawPopup(Graphics graphics) {
        if (!this.popupOpen) {
            return;
        } else {
            // The close animation has finished. If the overwrite prompt ended on choice 0, the
            // save is written and the popup at once reopens as the notice, which is why popupOpen
            // is set back to true.
            if (!this.popupOpening && this.popupAnim < 0) {
                this.popupOpen = false;
                if (this.popupKind == 2 && this.popupChoice == 0) {
                    this.owner.world.writeSaveData(this.slotCursor);
                    this.popupOpen = true;
                    this.popupOpening = true;
                    this.popupAnim = 0;
                    this.popupKind = 1;
                    this.popupHeight = 20 + GameScreen.fontHeight;
                }
                return;
            }
            int curHeight;
            // Grows by 15 px per frame from 20. For popupHeight 32 (fontHeight 12), anim 0 gives
            // 20 and anim 1 gives 35, capped to 32.
            if ((curHeight = 20 + this.popupAnim * 15) > this.popupHeight) {
                curHeight = this.popupHeight;
            }
            // Half the missing height is added to the top, so the frame grows and shrinks around a
            // fixed centre line below y 25.
            this.owner.menu.drawTiledBackground(graphics, 25 + ((this.popupHeight - curHeight) >> 1), 
                    128, 
                    curHeight);
            // The choice buttons only appear once the frame is fully open, which is also when
            // handlePress starts accepting keys.
            if (this.popupKind == 2 && curHeight == this.popupHeight) {
                this.owner.world.drawChoiceButtons(graphics, 
                        30, 
                        25 + curHeight - 10, 
                        true, 
                        true, 
                        this.popupChoice);
            }
            // The clip is inset 10 px from the frame on each side, so the text stays hidden until
            // the frame is tall enough. The clip is reset to the full screen after drawing.
            graphics.setClip(10, 25 + ((this.popupHeight - curHeight) >> 1) + 10, 
                    128 - 10 - 10, 
                    curHeight - 10 - 10);
            graphics.setColor(13456384);
            String label = "";
            switch (this.popupKind) {
            case 1:
                label = Texts.get(82);
                break;
            case 2:
                label = Texts.get(83);
                break;
            }
            graphics.drawString(label, 64, 35, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, 0, 128, 128);
            // The step changes after the frame is drawn, so the value tested at the top of the
            // next call is the one that was just stepped.
            if (this.popupOpening) {
                ++this.popupAnim;
            } else {
                --this.popupAnim;
            }
        }
    }

    public final void handlePress(int action) {
        if (this.popupOpen) {
            if (this.popupOpen) {
                // Keys are ignored while the popup is still opening, using the same height formula
                // as drawPopup.
                if (20 + this.popupAnim * 15 < this.popupHeight) {
                    return;
                }
                switch (GameScreen.lastKey) {
                case -4:
                case Canvas.KEY_NUM6:
                    if (this.popupKind == 2) {
                        ++this.popupChoice;
                        this.popupChoice %= 2;
                    }
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    if (this.popupKind == 2) {
                        --this.popupChoice;
                        // Adding 2 before the modulo keeps the value non-negative, so 0 wraps to
                        // 1.
                        this.popupChoice = (this.popupChoice + 2) % 2;
                    }
                    break;
                case -7:
                    // Key -7 only closes the notice; the overwrite prompt has to be answered with
                    // a confirm key.
                    if (this.popupKind == 1) {
                        this.popupOpening = false;
                        this.popupAnim = this.popupHeight / 15;
                    }
                    break;
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    this.popupOpening = false;
                    // Starting the close at popupHeight / 15 makes it shrink from near full size.
                    // With height 32 that is 2, and the popup closes on the frame after anim
                    // reaches -1.
                    this.popupAnim = this.popupHeight / 15;
                    break;
                }
            }
            return;
        }
        switch (GameScreen.lastKey) {
        case -1: 
        case Canvas.KEY_NUM2: {
            --this.slotCursor;
            // Adding 3 before the modulo keeps the result in 0..2, so moving up from slot 0 goes
            // to slot 2.
            this.slotCursor += 3;
            this.slotCursor %= 3;
            return;
        }
        case -2: 
        case Canvas.KEY_NUM8: {
            ++this.slotCursor;
            this.slotCursor %= 3;
            return;
        }
        case -7:
            // Breaks out to the view reset below, the same ending as a successful load.
            break;
        case -6:
        case -5:
        case Canvas.KEY_NUM5:
            // action 0 means loading, and only an occupied slot can be entered. Any other value
            // saves. An empty slot is written at once and a notice is shown; an occupied one first
            // asks to overwrite, with choice 0 preselected.
            if (action == 0) {
                if (this.owner.world.saveFlags[this.slotCursor] != 0) {
                    // The state is only queued when not already in STAGE, so loading from inside a
                    // stage does not queue it again.
                    if (GameController.currentId != GameController.STAGE) {
                        GameController.queueState(GameController.STAGE);
                    }
                    this.owner.world.setSubState((byte) 5);
                    break;
                }
                return;
            } else {
                if (this.owner.world.saveFlags[this.slotCursor] == 0) {
                    this.owner.world.writeSaveData(this.slotCursor);
                    this.popupKind = 1;
                    this.popupHeight = 20 + GameScreen.fontHeight;
                } else {
                    this.popupKind = 2;
                    this.popupHeight = 20 + GameScreen.fontHeight + 10;
                    this.popupChoice = 0;
                }
                this.popupOpen = true;
                this.popupOpening = true;
                this.popupAnim = 0;
                return;
            }
        default:
            return;
        }
        // Reached only from key -7 or after a successful load; the other paths return earlier.
        this.owner.resetView();
        this.owner.setViewState(0);
    }
    
    /**
     * Shows caption entry 0 bottom-left, the same corner drawCaption uses for true.
     */
    public final void drawHeader(Graphics graphics) {
        this.drawCaption(0, true);
    }
    
    private void drawCaption(int index, boolean position) {
        // The caption index is used directly as the text entry. true anchors it bottom-left at (5,
        // 123); false anchors it bottom-right at (123, 123).
        String txt = Texts.get(index + 0);
        if (position) {
            DialogBox.drawOutlined(txt, 
                    5468902, 
                    58296, 
                    5, 
                    123, 
                    Graphics.BOTTOM | Graphics.LEFT);
        } else {
            DialogBox.drawOutlined(txt, 
                    5468902, 
                    58296, 
                    123, 
                    123, 
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
    
    public final void drawProgress(Graphics graphics, int maxProgress) {
        this.drawBackground(graphics);
        graphics.setColor(12992277);
        // Outline 97 by 9 at (15, 64), with the fill inset 2 px. The fill width is 94 *
        // progressValue / 100, so 50 percent fills 47 px.
        graphics.drawRect(15, 64, 97, 9);
        graphics.fillRect(17, 66, 94 * this.progressValue / 100, 6);
        // Each of steps 0..9 adds 5 and moves on at the next multiple of 10, so progress reaches
        // 100 after 20 calls. Step 10 then adds 1 per call with no upper limit in this method.
        switch (this.progressStep) {
        case 0 :
            this.progressValue += 5;
            if (this.progressValue == 10) {
                ++this.progressStep;
            }
            break;
        case 1 :
            this.progressValue += 5;
            if (this.progressValue == 20) {
                ++this.progressStep;
            }
            break;
        case 2 :
            this.progressValue += 5;
            if (this.progressValue == 30) {
                ++this.progressStep;
            }
            break;
        case 3 :
            this.progressValue += 5;
            if (this.progressValue == 40) {
                ++this.progressStep;
            }
            break;
        case 4 :
            this.progressValue += 5;
            if (this.progressValue == 50) {
                ++this.progressStep;
            }
            break;
        case 5 :
            this.progressValue += 5;
            if (this.progressValue == 60) {
                ++this.progressStep;
            }
            break;
        case 6 :
            this.progressValue += 5;
            if (this.progressValue == 70) {
                ++this.progressStep;
            }
            break;
        case 7 :
            this.progressValue += 5;
            if (this.progressValue == 80) {
                ++this.progressStep;
            }
            break;
        case 8 :
            this.progressValue += 5;
            if (this.progressValue == 90) {
                ++this.progressStep;
            }
            break;
        case 9 :
            this.progressValue += 5;
            if (this.progressValue == 100) {
                ++this.progressStep;
            }
            break;
        case 10 :
            ++this.progressValue;
            break;
        }
    }
    /**
     * Needed before another progress run, because step 10 would otherwise stay in place and keep
     * adding 1.
     */
    public final void resetProgress() {
        this.progressStep = 0;
        this.progressValue = 0;
    }
    
    public final void drawTiledBackground(Graphics graphics, int top, 
            int bottom, int h) {
        // Only the images for frames 29, 27 and 26 are kept. Frame 29 is drawn at the four
        // corners, 27 down the left and right sides, and 26 along the top and bottom edges.
        menuPanel.select(25);
        this.tileImage = menuPanel.select(29);
        this.edgeImage = menuPanel.select(27);
        this.cornerImage = menuPanel.select(26);
        menuPanel.select(30);
        menuPanel.select(28);
        menuPanel.select(61);
        menuPanel.select(62);
        int tileW = tileImage.getWidth();
        int tileH = tileImage.getHeight();
        // This is the number of tiles needed to cover h, rounded up, minus the two border tiles. h
        // 128 with 16 px tiles gives rows = 6.
        int rows = h / tileH + ((h % tileH > 0) ? 1 : 0) - 2;
        // The same count as rows, but for the fixed 128 px screen width.
        int cols = 128 / tileW + ((128 % tileW > 0) ? 1 : 0) - 2;
        // Shift binds looser than minus, so this is (128 - cols * tileW) / 2, which centres the
        // interior. cols 6 with tileW 16 gives 16.
        int offsetX = 128 - cols * tileW >> 1;
        // Centres the interior rows inside the band of height h that starts at top. For h 128 with
        // 16 px tiles, rows is 6 and this gives top + 16.
        int offsetY = top + (h - rows * tileH >> 1);
        graphics.setColor(16775064);
        if (rows > 0) {
            // The interior is filled before the sides are drawn, so the side pieces overlap its
            // edges.
            graphics.fillRect(offsetX, offsetY, cols * tileW, rows * tileH);
            for (int i = 0; i < rows; ++i) {
            	GameScreen.drawTransformed(this.edgeImage, 
                        0, 
                        offsetY + i * tileH, 
                        Graphics.TOP | Graphics.LEFT, 
                        2);
                graphics.drawImage(this.edgeImage, 
                        128, 
                        offsetY + i * tileH, 
                        Graphics.TOP | Graphics.RIGHT);
            }
            for (int j = 0; j < cols; ++j) {
                graphics.drawImage(cornerImage, offsetX + j * tileW, top, Graphics.TOP | Graphics.LEFT);
                // The bottom strip reuses the top image with transform 1, anchored at its bottom
                // so it ends at top + h.
                GameScreen.drawTransformed(cornerImage, 
                        offsetX + j * tileW, 
                        top + h, 
                        Graphics.BOTTOM | Graphics.LEFT, 
                        1);
            }
            // The four corners use transforms 0 to 3, one per corner, so a single image serves all
            // four.
            GameScreen.drawTransformed(tileImage, 0, top, Graphics.TOP | Graphics.LEFT, 0);
            GameScreen.drawTransformed(tileImage, 
                    128, 
                    top, 
                    Graphics.TOP | Graphics.RIGHT, 
                    2);
            GameScreen.drawTransformed(tileImage, 0, top + h, Graphics.BOTTOM | Graphics.LEFT, 1);
            GameScreen.drawTransformed(tileImage, 
                    128, 
                    top + h, 
                    Graphics.BOTTOM | Graphics.RIGHT, 
                    3);
        } else {
            // With no interior rows, a band of 38 px or more still fits full-height top and bottom
            // strips, so only the fill and side pieces are left out.
            if (h >= 38) {
                for (int i = 0; i < cols; ++i) {
                    graphics.drawImage(cornerImage, offsetX + i * tileW, top, Graphics.TOP | Graphics.LEFT);
                    GameScreen.drawTransformed(cornerImage, 
                            offsetX + i * tileW, 
                            top + h, 
                            Graphics.BOTTOM | Graphics.LEFT, 
                            1);
                }
                GameScreen.drawTransformed(tileImage, 0, top, Graphics.TOP | Graphics.LEFT, 0);
                GameScreen.drawTransformed(tileImage, 
                        128, 
                        top, 
                        Graphics.TOP | Graphics.RIGHT, 
                        2);
                GameScreen.drawTransformed(tileImage, 0, top + h, Graphics.BOTTOM | Graphics.LEFT, 1);
                GameScreen.drawTransformed(tileImage, 
                        128, 
                        top + h, 
                        Graphics.BOTTOM | Graphics.RIGHT, 
                        3);
            } else {
                for (int i = 0; i < cols; ++i) {
                    // For short bands each strip is cut to ceil(h / 2), so the top and bottom
                    // halves meet in the middle. For h 20 each half is 10 px, and the bottom
                    // pieces take the last 10 rows of the source image.
                    GameScreen.drawClipped(cornerImage, 
                            offsetX + i * tileW, 
                            top, 
                            0, 
                            0, 
                            tileW, 
                            (h >> 1) + ((h % 2 > 0) ? 1 : 0));
                    ImageTools.drawRegion(cornerImage, 
                            offsetX + i * tileW, 
                            top + h, 
                            0, 
                            tileH - ((h >> 1) + ((h % 2 > 0) ? 1 : 0)), 
                            tileW, 
                            (h >> 1) + ((h % 2 > 0) ? 1 : 0), 
                            Graphics.BOTTOM | Graphics.LEFT, 
                            1);
                }
                ImageTools.drawRegion(tileImage, 
                        0, 
                        top, 
                        0, 
                        0, 
                        tileW, 
                        (h >> 1) + ((h % 2 > 0) ? 1 : 0), 
                        Graphics.TOP | Graphics.LEFT, 
                        0);
                ImageTools.drawRegion(tileImage, 
                        128, 
                        top, 
                        0, 
                        0, 
                        tileW, 
                        (h >> 1) + ((h % 2 > 0) ? 1 : 0), 
                        Graphics.TOP | Graphics.RIGHT, 
                        2);
                ImageTools.drawRegion(tileImage, 
                        0, 
                        top + h, 
                        0, 
                        tileH - ((h >> 1) + ((h % 2 > 0) ? 1 : 0)), 
                        tileW, 
                        (h >> 1) + ((h % 2 > 0) ? 1 : 0), 
                        Graphics.BOTTOM | Graphics.LEFT, 
                        1);
                ImageTools.drawRegion(tileImage, 
                        128, 
                        top + h, 
                        0, 
                        tileH - ((h >> 1) + ((h % 2 > 0) ? 1 : 0)), 
                        tileW, 
                        (h >> 1) + ((h % 2 > 0) ? 1 : 0), 
                        Graphics.BOTTOM | Graphics.RIGHT, 
                        3);
            }
        }
    }
    
    public static void drawIcon(Graphics graphics, int x, int y, int type, 
            boolean selected) {
        // The height of frame 150 sets the centre line for every layer, so y stays the icon's top
        // even when the later frames have other sizes.
        menuPanel.select(150);
        // The height of frame 150 sets the vertical centre, so y is the icon's top edge; the anchor
        // centres each layer on the same point.
        int height = menuPanel.image.getHeight();
        graphics.drawImage(menuPanel.image, 
                x, 
                y + (height >> 1), 
                Graphics.HCENTER | Graphics.VCENTER);
        if (selected) {
            menuPanel.select(151);
            graphics.drawImage(menuPanel.image, 
                    x, 
                    y + (height >> 1), 
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        // Types 1 and 2 add frame 152 or 153 on top. For any other type, the last selected frame
        // (151 when selected, otherwise 150) is drawn again.
        switch (type) {
        case 1:
            menuPanel.select(152);
            break;
        case 2:
            menuPanel.select(153);
            break;
        }
        graphics.drawImage(menuPanel.image, 
                x, 
                y + (height >> 1), 
                Graphics.HCENTER | Graphics.VCENTER);
    }
    
    public final void drawFooter(Graphics graphics, int x, int y) {
        graphics.setColor(12992277);
        // Draws entry 92 centred at the fixed point (64, 85); the x and y arguments are not read.
        graphics.drawString(Texts.get(92), 64, 85, Graphics.TOP | Graphics.HCENTER);
    }

}
