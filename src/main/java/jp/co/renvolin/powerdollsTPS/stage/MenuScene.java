/*
 * Runs a title menu as a small state machine. update() reads presses from the shared sprite
 * manager and moves between states through setState(), which clears pending input and lays out the
 * buttons the new state reads; drawFrame() draws the backdrop and the pieces that belong to the
 * current state. state 0 waits on the intro phase, 1 shows the title and waits for any press, 2 is
 * the main menu, 3 picks a difficulty, 4 picks a stage, and 5 hands control to a SelectScreen.
 * overlayMode runs beside state for transitions: 2 plays the shared slide-in before changing
 * screen, and 6 fades to black over 30 frames before switching to screen 2.
 */
package jp.co.renvolin.powerdollsTPS.stage;

import javax.microedition.khronos.opengles.GL10;
import jp.co.renvolin.powerdollsTPS.render.TextureHelper;
import jp.co.renvolin.powerdollsTPS.sound.Platform;

public final class MenuScene extends GameProgress {
    private boolean[] flags;
    /**
     * Sub-screen used in state 5; update() stays in state 5 only while its isActive() is true.
     */
    private SelectScreen selectScreen;
    /**
     * Menu state: 0 intro wait, 1 title, 2 main menu, 3 difficulty, 4 stage list, 5 select screen.
     */
    private int state;
    /**
     * Set in onStart from GameProgress.savedStage; decides whether setState(2) lays out the middle
     * entry.
     */
    private boolean hasSave;
    private boolean firstCleared;
    private boolean secondCleared;
    private boolean anyCleared;
    private boolean firstClearMark;
    private boolean otherCleared;
    private int baseX;
    private int menuIndex;
    /**
     * Frames elapsed in the overlayMode 6 fade, capped at 30, where the black rect is fully
     * opaque.
     */
    private int fadeCount;
    private float timer;
    private int baseY;
    private boolean pendingHoverEffect;
    private int confirmCount;
    /**
     * 0 means no overlay. 1 is set when onStart finds a nonzero phase, and 2 during the slide-in;
     * both draw the shared panels. 6 is the fade to black.
     */
    private int overlayMode;
    private final int baseWidth;
    private final int baseHeight;
    /**
     * Cycles 0, 1, 2, giving drawFrame a three-frame jitter period.
     */
    private int animFrame;
    /**
     * Screen handed to setScreen when the slide-in finishes; only 3 is assigned here.
     */
    private int nextScreen;

    public MenuScene() {
        this.flags = new boolean[30];
        // Created once and only reset in onStart, so the same SelectScreen object is reused on
        // every visit.
        this.selectScreen = new SelectScreen();
        this.baseWidth = 96;
        this.baseHeight = 32;
        this.animFrame = 0;
    }

    @Override
    public final void onEnter() {
    }

    @Override
    public final void loadTextures(GL10 gl10) {
        // Slot numbers must match the texture indices passed to drawTextureRegion and
        // setSpriteRects, for example 9 for the state 3 buttons and 0 for the state 2 buttons. The
        // same image is loaded into slots 0 and 9.
        TextureHelper.generateTextures(gl10, 16);
        TextureHelper.uploadBitmap(gl10, 1, Platform.loadImageResource("pd_ui_23"));
        TextureHelper.uploadBitmap(gl10, 0, Platform.loadImageResource("pd_ui_06"));
        TextureHelper.uploadBitmap(gl10, 2, Platform.loadImageResource("pd_ui_12"));
        TextureHelper.uploadBitmap(gl10, 3, Platform.loadImageResource("pd_ui_13"));
        TextureHelper.uploadBitmap(gl10, 8, Platform.loadImageResource("pd_ui_05"));
        TextureHelper.uploadBitmap(gl10, 9, Platform.loadImageResource("pd_ui_06"));
        TextureHelper.uploadBitmap(gl10, 10, Platform.loadImageResource("pd_ui_07"));
        TextureHelper.uploadBitmap(gl10, 4, Platform.loadImageResource("pd_ui_11"));
        TextureHelper.uploadBitmap(gl10, 5, Platform.loadImageResource("pd_ui_16"));
        TextureHelper.uploadBitmap(gl10, 6, Platform.loadImageResource("pd_ui_17"));
        TextureHelper.uploadBitmap(gl10, 11, Platform.loadImageResource("pd_ui_29"));
        TextureHelper.uploadBitmap(gl10, 12, Platform.loadImageResource("pd_ui_30"));
        TextureHelper.uploadBitmap(gl10, 13, Platform.loadImageResource("pd_ui_31"));
        TextureHelper.uploadBitmap(gl10, 14, Platform.loadImageResource("pd_ui_32"));
    }

    @Override
    public final void onStart() {
        this.baseX = 16;
        // Places a point 16 px from the left and 80 px above the bottom edge; on a 480-high view
        // baseY is 400.
        this.baseY = Platform.getViewHeight() - 64 - 16;
        this.timer = 0.0f;
        this.menuIndex = 0;
        this.pendingHoverEffect = false;
        this.confirmCount = 0;
        this.selectScreen.reset();
        // Any phase other than 0 starts the intro and sets overlayMode 1, so drawFrame draws the
        // shared panels over the menu.
        if (GameProgress.getPhase() == 0) {
            this.overlayMode = 0;
        }
        else {
            this.overlayMode = 1;
            GameProgress.startIntro();
        }
        this.hasSave = (GameProgress.savedStage != 0);
        // A nonzero column 7 in a bestScores row marks that row as cleared; only rows 0 and 1 are
        // checked.
        this.firstCleared = (bestScores[0][7] != 0);
        this.secondCleared = (bestScores[1][7] != 0);
        this.anyCleared = (this.otherCleared || this.firstCleared || this.secondCleared);
        this.firstClearMark = (bestScores[0][7] != 0);
        this.animFrame = 0;
        // Entering state 0 through setState also clears input left over from the previous screen.
        setState(0);
    }

    @Override
    public final void drawFrame(GL10 gl10) {
        // Pixel-space 2D setup. The ortho call puts the origin top-left with y growing downward.
        // Depth test and culling are off. Blending is on, and an alpha test drops fully
        // transparent texels. MODULATE makes glColor4f tint textures.
        gl10.glMatrixMode(GL10.GL_PROJECTION);
        gl10.glLoadIdentity();
        gl10.glOrthof(0.0f, Platform.getViewWidth(), Platform.getViewHeight(), 0.0f, -1.0f, 1.0f);
        gl10.glMatrixMode(GL10.GL_MODELVIEW);
        gl10.glLoadIdentity();
        gl10.glDisable(GL10.GL_DEPTH_TEST);
        gl10.glDepthMask(false);
        gl10.glDisable(GL10.GL_CULL_FACE);
        gl10.glAlphaFunc(GL10.GL_GEQUAL, 1.0E-4f);
        gl10.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl10.glEnable(GL10.GL_BLEND);
        gl10.glEnable(GL10.GL_ALPHA_TEST);
        gl10.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        // Fills the whole view with a pale blue-grey, then resets the tint to white so later
        // textures keep their own colors.
        gl10.glColor4f(0.878f, 0.925f, 0.945f, 1.0f);
        TextureHelper.drawRect(gl10, Platform.getViewWidth(), Platform.getViewHeight());
        gl10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        // In state 5 the usual backdrop and strip are skipped, and texture 4 is drawn only while
        // the select screen reports selection 0.
        if (this.state == 5) {
            if (this.selectScreen.getSelection() == 0) {
                TextureHelper.drawTextureRegion(gl10, 4, 0, 0, 112, 272, Platform.getViewWidth(), Platform.getViewHeight(), 800, 480);
            }
        }
        else {
            TextureHelper.drawTextureRegion(gl10, 2, 0, 0, 113, 272, Platform.getViewWidth(), Platform.getViewHeight(), 800, 480);
            gl10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            // animFrame runs 0, 1, 2, so frames 0 and 1 draw the strip 10 px to the left and frame
            // 2 draws it at x 0.
            if (this.animFrame / 2 == 0) {
                TextureHelper.drawTextureRegion(gl10, 3, -10, 0, 1, 277, scaleX(1022), scaleY(480), 1022, 480);
            }
            else {
                TextureHelper.drawTextureRegion(gl10, 3, 0, 0, 1, 277, scaleX(1022), scaleY(480), 1022, 480);
            }
        }
        if (this.state == 1) {
            gl10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            // Centers the 606x222 title art. The 206x34 prompt is centered horizontally at three
            // quarters of the height less 16, so on a 480-high view its top is at 360 - 16 = 344.
            TextureHelper.drawTextureRegion(gl10, 1, (Platform.getViewWidth() - scaleX(606)) / 2, (Platform.getViewHeight() - scaleY(222)) / 2, 1, 10, scaleX(606), scaleY(222), 606, 222);
            TextureHelper.drawTextureRegion(gl10, 1, (Platform.getViewWidth() - scaleX(206)) / 2, Platform.getViewHeight() * 3 / 4 - 16, 611, 56, scaleX(206), scaleY(34), 206, 34);
        }
        gl10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        if (this.state == 3) {
            TextureHelper.drawTextureRegion(gl10, 9, (Platform.getViewWidth() - scaleX(304)) / 2, scaleY(13), 169, 369, scaleX(304), scaleY(62), 304, 62);
        }
        if (this.state == 5) {
            this.selectScreen.draw(gl10);
        }
        // The black alpha is fadeCount / 30, so frame 15 is half dark and frame 30 fully black.
        if (this.overlayMode == 6) {
            gl10.glColor4f(0.0f, 0.0f, 0.0f, this.fadeCount / 30.0f);
            TextureHelper.drawRect(gl10, Platform.getViewWidth(), Platform.getViewHeight());
        }
        else if (this.overlayMode != 0) {
            GameProgress.drawPanels(gl10, 5, 6);
        }
        // Sprites are drawn last, above both overlays.
        GameProgress.spriteManager.drawAll(gl10, true);
    }

    @Override
    public final void update() {
        this.timer += 0.05f;
        // Wrapping after 2 gives the three-frame period that drawFrame reads.
        ++this.animFrame;
        if (this.animFrame > 2) {
            this.animFrame = 0;
        }
        // A running transition overrides state, so no menu input is read while overlayMode is 2 or
        // 6.
        if (this.overlayMode == 2) {
            if (GameProgress.updateSlideIn()) {
                GameProgress.setScreen(this.nextScreen);
            }
        }
        else if (this.overlayMode == 6) {
            ++this.fadeCount;
            // Clamped at 30 so the drawn alpha stays at 1.0 while the switch to screen 2 is
            // requested.
            if (this.fadeCount >= 30) {
                this.fadeCount = 30;
                GameProgress.setScreen(2);
            }
        }
        else if (this.state == 0) {
            // Phases 0 and 4 start looping BGM track 0 and open the title. Phases 1 and 6 keep
            // stepping the intro. Any other phase leaves state 0 waiting.
            switch (GameProgress.getPhase()) {
                case 0: {
                    GameProgress.soundPlayer.queueBgm(0, true);
                    setState(1);
                    break;
                }
                case 1:
                case 6: {
                    GameProgress.updateIntro();
                    break;
                }
                case 4: {
                    GameProgress.soundPlayer.queueBgm(0, true);
                    setState(1);
                    break;
                }
            }
        }
        else if (this.state == 1) {
            // Any press leaves the title; justPressed is not tied to a button index.
            if (GameProgress.spriteManager.justPressed()) {
                GameProgress.soundPlayer.queuePlay(1, 0);
                setState(2);
            }
        }
        else if (this.state == 2) {
            // Button 0 starts a new game at stage 0 and moves on to difficulty choice with isRetry
            // cleared.
            if (GameProgress.spriteManager.justDown(0)) {
                GameProgress.soundPlayer.queuePlay(1, 0);
                GameProgress.isRetry = false;
                GameProgress.stage = 0;
                setState(3);
            }
            else if (GameProgress.spriteManager.justDown(1)) {
                GameProgress.soundPlayer.queuePlay(1, 0);
                GameProgress.isRetry = false;
                GameProgress.stage = GameProgress.savedStage;
                GameProgress.difficulty = GameProgress.savedDifficulty;
                this.nextScreen = 3;
                GameProgress.spriteManager.clearInputs();
                GameProgress.startSlideIn();
                this.overlayMode = 2;
            }
            else if (GameProgress.spriteManager.justDown(2)) {
                GameProgress.soundPlayer.queuePlay(1, 0);
                setState(5);
            }
            else if (GameProgress.spriteManager.justDown(31)) {
                setState(1);
            }
        }
        else if (this.state == 3) {
            if (GameProgress.spriteManager.justDown(31)) {
                // Back from difficulty goes to the stage list when the player arrived from state 4
                // (isRetry true), otherwise to the main menu.
                if (GameProgress.isRetry) {
                    setState(4);
                }
                else {
                    setState(2);
                }
            }
            else {
                // Buttons 0 and 1 choose difficulty 0 or 1. The choice starts the fade to screen 2
                // instead of changing state.
                for (int i = 0; i < 2; ++i) {
                    if (GameProgress.spriteManager.justDown(i)) {
                        GameProgress.spriteManager.clearInputs();
                        GameProgress.difficulty = i;
                        this.overlayMode = 6;
                        this.fadeCount = 0;
                        break;
                    }
                }
            }
        }
        else if (this.state == 4) {
            if (GameProgress.spriteManager.justDown(31)) {
                setState(2);
            }
            else {
                // Buttons 0 to 7 each pick a stage, and the pick then goes through difficulty
                // selection in state 3.
                for (int i = 0; i < 8; ++i) {
                    if (GameProgress.spriteManager.justDown(i)) {
                        // Maps button i to stage i, with buttonStages[0] left at its default of 0;
                        // button 5 sets stage 5.
                        final int[] buttonStages = new int[10];
                        buttonStages[1] = 1;
                        buttonStages[2] = 2;
                        buttonStages[3] = 3;
                        buttonStages[4] = 4;
                        buttonStages[5] = 5;
                        buttonStages[6] = 6;
                        buttonStages[7] = 7;
                        buttonStages[8] = 8;
                        buttonStages[9] = 9;
                        GameProgress.soundPlayer.queuePlay(1, 0);
                        // Setting isRetry makes back in state 3 return to this stage list.
                        GameProgress.isRetry = true;
                        GameProgress.stage = buttonStages[i];
                        setState(3);
                        break;
                    }
                }
            }
        }
        else if (this.state == 5) {
            // The select screen runs its own update, and the main menu is rebuilt once it closes.
            this.selectScreen.update();
            if (!this.selectScreen.isActive()) {
                setState(2);
            }
        }
    }

    @Override
    public final void onExit() {
    }

    /**
     * Stores the state and clears pending input on every change, then builds the sprite buttons
     * the new state reads. Only states 2, 3 and 5 set anything up here.
     */
    private void setState(final int state) {
        this.state = state;
        GameProgress.spriteManager.clearInputs();
        switch (this.state) {
            case 2: {
                // the middle entry only appears when there is a saved game
                final boolean[] visible = new boolean[3];
                visible[0] = true;
                visible[2] = true;
                // buttonY is the top of a large button and labelY the top of its label, 17 below. Only
                // visible entries advance by 122, so rows are packed: without a save they sit at
                // 142 and 264, with a save at 81, 203 and 325.
                int buttonY = 142;
                int labelY = 159;
                if (this.hasSave) {
                    buttonY = 81;
                    labelY = 98;
                    visible[1] = true;
                }
                // Buttons and labels are centered horizontally from their scaled widths.
                final int buttonX = (Platform.getViewWidth() - Platform.scaleToView(265)) / 2;
                final int labelX = (Platform.getViewWidth() - Platform.scaleToView(166)) / 2;
                for (int i = 0; i < 3; ++i) {
                    if (visible[i]) {
                        GameProgress.spriteManager.setSpriteRects(i, 0, buttonX, Platform.scaleToView(buttonY), Platform.scaleToView(270), Platform.scaleToView(78), 1, 1, 270, 78);
                        // Label i is sprite i + 3 and takes its art from row i * 48 + 161, so
                        // entries 0, 1 and 2 read y 161, 209 and 257.
                        GameProgress.spriteManager.setSpriteRects(i + 3, 0, labelX, Platform.scaleToView(labelY), Platform.scaleToView(166), Platform.scaleToView(46), 1, i * 48 + 161, 166, 46);
                        buttonY += 122;
                        labelY += 122;
                    }
                }
                // Sprite 31 is the back button, laid out the same way in states 2 and 3.
                GameProgress.spriteManager.setSpriteRects(31, 0, scaleX(17), scaleY(409), scaleX(106), scaleY(54), 345, 121, 106, 54);
                break;
            }
            case 3: {
                // Difficulty buttons 0 and 1 use texture 9 and the same button art, 120 design
                // units apart; sprites 2 and 3 place their labels over them.
                GameProgress.spriteManager.setSpriteRects(0, 9, scaleX(266), scaleY(145), scaleX(270), scaleY(78), 1, 1, 270, 78);
                GameProgress.spriteManager.setSpriteRects(1, 9, scaleX(266), scaleY(265), scaleX(270), scaleY(78), 1, 1, 270, 78);
                GameProgress.spriteManager.setSpriteRects(2, 9, scaleX(314), scaleY(162), scaleX(166), scaleY(46), 1, 401, 166, 46);
                GameProgress.spriteManager.setSpriteRects(3, 9, scaleX(314), scaleY(282), scaleX(166), scaleY(46), 1, 449, 166, 46);
                GameProgress.spriteManager.setSpriteRects(31, 0, scaleX(17), scaleY(409), scaleX(106), scaleY(54), 345, 121, 106, 54);
                break;
            }
            case 5: {
                this.selectScreen.open(8, 0);
                break;
            }
        }
    }

    /**
     * Maps a design-space x to view pixels as x * viewWidth / designWidth, truncated; a view twice
     * the design width turns 17 into 34.
     */
    private static int scaleX(final int i) {
        return (int)(i / (float)Platform.designWidth * Platform.getViewWidth());
    }

    /**
     * Same mapping for y, using designHeight and the view height.
     */
    private static int scaleY(final int i) {
        return (int)(i / (float)Platform.designHeight * Platform.getViewHeight());
    }
}
