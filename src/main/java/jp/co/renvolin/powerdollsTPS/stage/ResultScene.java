/*
 * Shows a paged gallery, then a short panel sequence, and returns to screen 1. update() advances
 * the state and a per-state timer. It reads three sprite buttons set up in onStart (0 previous, 1
 * next, 2 leave) and any tap in the panel state; drawFrame() reads state, selectedIndex,
 * scrollOffset, timer and confirmCount to decide what to draw. A page turn sets scrollOffset to
 * plus or minus 1, and each update eases it back toward zero. Meanwhile the neighbouring page is
 * drawn one design width (800) away, so it slides off as the new page slides in.
 */
package jp.co.renvolin.powerdollsTPS.stage;

import javax.microedition.khronos.opengles.GL10;
import jp.co.renvolin.powerdollsTPS.render.TextureHelper;
import jp.co.renvolin.powerdollsTPS.sound.Platform;

/**
 * Page viewer followed by a three-panel sequence. state values: 0 fades in, 1 browses pages 0 to
 * 9, 2 fades out, 3 fades in the panel screen, 4 steps panels on each tap, 5 slides out to screen
 * 1. Each fade lasts 30 frames.
 */
public final class ResultScene extends GameProgress {
    private float fadeTime;
    /**
     * Counts taps in state 4, and picks which panel row state 4 draws.
     */
    private int confirmCount;
    /**
     * Frame counter for the 30-frame fades in states 0, 2 and 3; reset to 0 at each transition.
     */
    private int timer;
    /**
     * Current page, 0 to 9; indexes topRegions, bottomRegions and the title strip row.
     */
    private int selectedIndex;
    private int state;
    /**
     * Page-turn offset in screen widths: -1 after going back, +1 after going forward, eased to 0
     * in steps of 0.1, so a turn takes about 10 updates.
     */
    private float scrollOffset;

    public ResultScene() {
        super();
    }

    @Override
    public final void onEnter() {
    }

    @Override
    public final void loadTextures(GL10 gl10) {
        // Slots 0 to 3 hold page art and slot 4 holds the panel screen; slots 5 and 6 are the
        // indices passed to drawPanels.
        TextureHelper.generateTextures(gl10, 8);
        TextureHelper.uploadBitmap(gl10, 0, Platform.loadImageResource("pd_ui_29"));
        TextureHelper.uploadBitmap(gl10, 1, Platform.loadImageResource("pd_ui_30"));
        TextureHelper.uploadBitmap(gl10, 2, Platform.loadImageResource("pd_ui_31"));
        TextureHelper.uploadBitmap(gl10, 3, Platform.loadImageResource("pd_ui_32"));
        TextureHelper.uploadBitmap(gl10, 4, Platform.loadImageResource("pd_ui_28"));
        TextureHelper.uploadBitmap(gl10, 5, Platform.loadImageResource("pd_ui_16"));
        TextureHelper.uploadBitmap(gl10, 6, Platform.loadImageResource("pd_ui_17"));
    }

    @Override
    public final void onStart() {
        this.state = 0;
        this.timer = 0;
        this.confirmCount = 0;
        this.selectedIndex = 0;
        this.scrollOffset = 0.0f;
        this.fadeTime = 0.0f;
        this.confirmCount = 0;
        GameProgress.startIntro();
        GameProgress.spriteManager.clearInputs();
        // Sprite 0 is previous (left), 1 is next (right) and 2 is leave (top right). Sprite 0
        // starts inactive because page 0 has no previous page.
        GameProgress.spriteManager.setSpriteRects(0, 2, scaleX(7), scaleY(201), scaleX(134), scaleY(38), 771, 241, 134, 38);
        GameProgress.spriteManager.setSpriteRects(1, 2, scaleX(665), scaleY(201), scaleX(126), scaleY(38), 771, 161, 126, 38);
        GameProgress.spriteManager.setSpriteRects(2, 2, scaleX(681), scaleY(17), scaleX(110), scaleY(38), 771, 201, 110, 38);
        GameProgress.spriteManager.setSpriteActive(0, false);
    }

    @Override
    public final void drawFrame(GL10 gl10) {
        final int viewHeight = Platform.getViewHeight();
        final int viewWidth = Platform.getViewWidth();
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
        // Clears to dark blue each frame before any drawing.
        gl10.glClearColor(0.152f, 0.352f, 0.6f, 1.0f);
        gl10.glClearDepthf(1.0f);
        // Clears both the color and depth buffers.
        gl10.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        if (this.state == 0 || this.state == 2 || this.state == 1) {
            // texture coordinates of the upper and lower panel for each page
            final int[][] topRegions = {{1, 1}, {1, 257}, {1, 513}, {1, 769}, {417, 1}, {417, 257}, {417, 513}, {417, 769}, {1, 1}, {417, 1}};
            final int[][] bottomRegions = {{1, 257}, {1, 417}, {1, 577}, {1, 737}, {417, 257}, {417, 417}, {417, 577}, {417, 737}, {1, 1}, {417, 1}};
            gl10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            // The background and centre frame are drawn at fixed positions; only the page content
            // below moves with pageX.
            TextureHelper.drawTextureRegion(gl10, 3, scaleX(0), scaleY(0), 1, 1, scaleX(800), scaleY(480), 800, 480);
            TextureHelper.drawTextureRegion(gl10, 2, scaleX(148), scaleY(0), 1, 161, scaleX(504), scaleY(480), 504, 480);
            // Design-space left edge of the current page: 193 at rest, 993 right after a forward
            // turn, and -207 halfway back from -1.
            final int pageX = (int)(this.scrollOffset * 800.0f) + 193;
            gl10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            // Pages 0 to 7 take top art from texture 0 and bottom art from texture 1; pages 8 and
            // 9 use textures 1 and 2 with the last entries of the two tables.
            if (this.selectedIndex <= 7) {
                TextureHelper.drawTextureRegion(gl10, 0, scaleX(pageX), scaleY(49), topRegions[this.selectedIndex][0], topRegions[this.selectedIndex][1], scaleX(414), scaleY(254), 414, 254);
                TextureHelper.drawTextureRegion(gl10, 1, scaleX(pageX), scaleY(313), bottomRegions[this.selectedIndex][0], bottomRegions[this.selectedIndex][1], scaleX(414), scaleY(158), 414, 158);
            }
            else {
                TextureHelper.drawTextureRegion(gl10, 1, scaleX(pageX), scaleY(49), topRegions[this.selectedIndex][0], topRegions[this.selectedIndex][1], scaleX(414), scaleY(254), 414, 254);
                TextureHelper.drawTextureRegion(gl10, 2, scaleX(pageX), scaleY(313), bottomRegions[this.selectedIndex][0], bottomRegions[this.selectedIndex][1], scaleX(414), scaleY(158), 414, 158);
            }
            // The page title is a 262x38 strip from texture 2 at row selectedIndex * 40 + 161,
            // drawn 90 right of the page; page 3 reads y 281.
            TextureHelper.drawTextureRegion(gl10, 2, scaleX(pageX) + 90, scaleY(9), 507, this.selectedIndex * 40 + 161, scaleX(262), scaleY(38), 262, 38);
            // A positive offset follows a forward move, so the previous page is drawn one screen
            // to the left. selectedIndex is at least 1 here because the offset only becomes
            // positive after an increment.
            if (this.scrollOffset > 0.0f) {
                if (this.selectedIndex - 1 <= 7) {
                    TextureHelper.drawTextureRegion(gl10, 0, scaleX(pageX - 800), scaleY(49), topRegions[this.selectedIndex - 1][0], topRegions[this.selectedIndex - 1][1], scaleX(414), scaleY(254), 414, 254);
                    TextureHelper.drawTextureRegion(gl10, 1, scaleX(pageX - 800), scaleY(313), bottomRegions[this.selectedIndex - 1][0], bottomRegions[this.selectedIndex - 1][1], scaleX(414), scaleY(158), 414, 158);
                }
                else {
                    TextureHelper.drawTextureRegion(gl10, 1, scaleX(pageX - 800), scaleY(49), topRegions[this.selectedIndex - 1][0], topRegions[this.selectedIndex - 1][1], scaleX(414), scaleY(254), 414, 254);
                    TextureHelper.drawTextureRegion(gl10, 2, scaleX(pageX - 800), scaleY(313), bottomRegions[this.selectedIndex - 1][0], bottomRegions[this.selectedIndex - 1][1], scaleX(414), scaleY(158), 414, 158);
                }
                TextureHelper.drawTextureRegion(gl10, 2, scaleX(pageX - 800) + 90, scaleY(9), 507, (this.selectedIndex - 1) * 40 + 161, scaleX(262), scaleY(38), 262, 38);
            }
            // A negative offset follows a backward move, so the next page is drawn to the right.
            // selectedIndex + 1 is at most 9 because the move came from a higher page.
            if (this.scrollOffset < 0.0f) {
                if (this.selectedIndex + 1 <= 7) {
                    TextureHelper.drawTextureRegion(gl10, 0, scaleX(pageX + 800), scaleY(49), topRegions[this.selectedIndex + 1][0], topRegions[this.selectedIndex + 1][1], scaleX(414), scaleY(254), 414, 254);
                    TextureHelper.drawTextureRegion(gl10, 1, scaleX(pageX + 800), scaleY(313), bottomRegions[this.selectedIndex + 1][0], bottomRegions[this.selectedIndex + 1][1], scaleX(414), scaleY(158), 414, 158);
                }
                else {
                    TextureHelper.drawTextureRegion(gl10, 1, scaleX(pageX + 800), scaleY(49), topRegions[this.selectedIndex + 1][0], topRegions[this.selectedIndex + 1][1], scaleX(414), scaleY(254), 414, 254);
                    TextureHelper.drawTextureRegion(gl10, 2, scaleX(pageX + 800), scaleY(313), bottomRegions[this.selectedIndex + 1][0], bottomRegions[this.selectedIndex + 1][1], scaleX(414), scaleY(158), 414, 158);
                }
                TextureHelper.drawTextureRegion(gl10, 2, scaleX(pageX + 800) + 90, scaleY(9), 507, (this.selectedIndex + 1) * 40 + 161, scaleX(262), scaleY(38), 262, 38);
            }
            // Buttons are drawn before the fade rect so the fade darkens them too.
            GameProgress.spriteManager.drawAll(gl10, true);
            // Fade-in alpha is 1 - timer/30, so 15 frames in gives 0.5. State 2 uses timer/30 and
            // darkens instead.
            if (this.state == 0) {
                final float fade = this.timer / 30.0f;
                gl10.glColor4f(0.0f, 0.0f, 0.0f, (this.state == 0) ? (1.0f - fade) : fade);
                TextureHelper.drawRect(gl10, viewWidth, viewHeight);
            }
            if (this.state == 2) {
                final float fade = this.timer / 30.0f;
                gl10.glColor4f(0.0f, 0.0f, 0.0f, (this.state == 0) ? (1.0f - fade) : fade);
                TextureHelper.drawRect(gl10, viewWidth, viewHeight);
            }
        }
        else if (this.state == 3 || this.state == 4 || this.state == 5) {
            // Fade-in of the panel screen: the background and the first panel (row 483) sit under
            // black that clears over 30 frames.
            if (this.state == 3) {
                gl10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                TextureHelper.drawTextureRegion(gl10, 4, scaleX(0), scaleY(0), 1, 1, scaleX(800), scaleY(480), 800, 480);
                TextureHelper.drawTextureRegion(gl10, 4, scaleX(81), scaleY(161), 1, 483, scaleX(646), scaleY(158), 646, 158);
                final float fade = this.timer / 30.0f;
                gl10.glColor4f(0.0f, 0.0f, 0.0f, (this.state == 3) ? (1.0f - fade) : fade);
                TextureHelper.drawRect(gl10, viewWidth, viewHeight);
            }
            if (this.state == 4) {
                gl10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                TextureHelper.drawTextureRegion(gl10, 4, scaleX(0), scaleY(0), 1, 1, scaleX(800), scaleY(480), 800, 480);
                // Each tap shows the next panel 160 below the last: 483, 643, 803. State 5 keeps
                // the last one (803) under the slide.
                TextureHelper.drawTextureRegion(gl10, 4, scaleX(81), scaleY(161), 1, this.confirmCount * 160 + 483, scaleX(646), scaleY(158), 646, 158);
            }
            // Holds the last panel under the transition drawn by drawPanels with slots 5 and 6,
            // which update() starts with startSlideIn.
            if (this.state == 5) {
                gl10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                TextureHelper.drawTextureRegion(gl10, 4, scaleX(0), scaleY(0), 1, 1, scaleX(800), scaleY(480), 800, 480);
                TextureHelper.drawTextureRegion(gl10, 4, scaleX(81), scaleY(161), 1, 803, scaleX(646), scaleY(158), 646, 158);
                GameProgress.drawPanels(gl10, 5, 6);
            }
        }
    }

    @Override
    public final void update() {
        this.fadeTime += 0.05f;
        // Eases the page offset back to zero from either side; min and max stop it from
        // overshooting past zero.
        if (this.scrollOffset < 0.0f) {
            this.scrollOffset = Math.min(0.0f, this.scrollOffset + 0.1f);
        }
        else if (this.scrollOffset > 0.0f) {
            this.scrollOffset = Math.max(0.0f, this.scrollOffset - 0.1f);
        }
        // States 0 and 3 are timed fades of 30 updates each, after which the next state begins
        // with the timer reset.
        if (this.state == 0) {
            ++this.timer;
            if (this.timer >= 30) {
                this.state = 1;
                this.timer = 0;
            }
        }
        else if (this.state == 3) {
            ++this.timer;
            if (this.timer >= 30) {
                this.state = 4;
                this.timer = 0;
            }
        }
        else if (this.state == 1) {
            // Previous and next only act within pages 0 to 9. After each move sprite 0 is hidden
            // on page 0 and sprite 1 on page 9, so going from 8 to 9 disables next.
            if (GameProgress.spriteManager.justDown(0) && this.selectedIndex > 0) {
                GameProgress.soundPlayer.queuePlay(1, 0);
                --this.selectedIndex;
                this.scrollOffset = -1.0f;
                GameProgress.spriteManager.setSpriteActive(0, this.selectedIndex > 0);
                GameProgress.spriteManager.setSpriteActive(1, this.selectedIndex < 9);
            }
            else if (GameProgress.spriteManager.justDown(1) && this.selectedIndex < 9) {
                GameProgress.soundPlayer.queuePlay(1, 0);
                ++this.selectedIndex;
                this.scrollOffset = 1.0f;
                GameProgress.spriteManager.setSpriteActive(0, this.selectedIndex > 0);
                GameProgress.spriteManager.setSpriteActive(1, this.selectedIndex < 9);
            }
            else if (GameProgress.spriteManager.justDown(2)) {
                GameProgress.soundPlayer.queuePlay(1, 0);
                this.state = 2;
                this.timer = 0;
            }
        }
        else if (this.state == 4) {
            if (GameProgress.spriteManager.justPressed()) {
                GameProgress.soundPlayer.queuePlay(1, 0);
                ++this.confirmCount;
                // The third tap starts the slide-out, and taps are no longer read once state 5
                // begins.
                if (this.confirmCount >= 3) {
                    GameProgress.startSlideIn();
                    this.state = 5;
                }
            }
        }
        else if (this.state == 2) {
            // After 30 updates the panel sequence begins, and weapon slots 0 and 1 are set to 0
            // and 1.
            ++this.timer;
            if (this.timer >= 30) {
                this.timer = 30;
                this.state = 3;
                this.timer = 0;
                GameProgress.equippedWeapons[0] = 0;
                GameProgress.equippedWeapons[1] = 1;
            }
        }
        else if (this.state == 5 && GameProgress.updateSlideIn()) {
            GameProgress.equippedWeapons[0] = 0;
            GameProgress.equippedWeapons[1] = 1;
            GameProgress.setScreen(1);
        }
    }

    @Override
    public final void onExit() {
    }

    /**
     * Maps a design-space x to view pixels as x * viewWidth / designWidth, truncated toward zero,
     * the same mapping MenuScene uses.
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
