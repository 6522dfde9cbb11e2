/*
 * Runs the end-of-mission sequence: a fading logo, a long scroll image rising up the screen, a
 * fading hint, then the result panel with score, time, bonus and grade. update() steps a small
 * state machine in the order 0, 1, 2, 4, 3, 5, or jumps to 3 from any earlier state once the skip
 * fade completes. drawFrame() reads the same state to pick either the scroll layers or the result
 * panel, and adds the closing panels of GameProgress in states 3 and 5. Leaving the screen starts
 * the shared slide-in, saves progress, and hands the next screen ID to setScreen only when the
 * panels have closed.
 */
package jp.co.renvolin.powerdollsTPS.stage;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.render.TextureHelper;
import jp.co.renvolin.powerdollsTPS.sound.Platform;

public final class ResultScreen extends GameProgress {
	private static final int IDX_LOGO = 0;
	private static final int IDX_BG = 2;
	private static final int IDX_SCROLL = 3;
	private static final int IDX_FONT = 4;
	private static final int IDX_UI = 5;

	/**
	 * Only update() changes state; drawFrame() treats 3 and 5 as result-panel states and every
	 * other value as a scroll state.
	 */
	private int state;
	private int stateTimer;
	private float overlayAlpha;
	private float hintAlpha;
	private int slideX;
	private int scrollY;
	private int scrollLimit;
	private boolean armed;
	private float pressFade;
	private boolean finished;
	/**
	 * This instance field is separate from the private static nextScreen in GameProgress; it only
	 * carries the choice until setScreen() is called in state 5.
	 */
	private int nextScreen = 0;

	/**
	 * Converts design units to view pixels, truncating toward zero; for example, with a view twice
	 * the design width, scaleX(100) gives 200.
	 */
	private static int scaleX(int value) {
		return (int)((float)value / Platform.designWidth * Platform.getViewWidth());
	}

	private static int scaleY(int value) {
		return (int)((float)value / Platform.designHeight * Platform.getViewHeight());
	}

	@Override
	public final void onEnter() {
	}

	@Override
	public final void loadTextures(GL10 gl) {
		// Nine texture names, indexes 0 to 8; 7 and 8 feed drawPanels as panel and animation
		// textures.
		TextureHelper.generateTextures(gl, 9);
		TextureHelper.uploadBitmap(gl, IDX_LOGO, Platform.loadImageResource("pd_ui_23"));
		TextureHelper.uploadBitmap(gl, 1, Platform.loadImageResource("pd_ui_31"));
		TextureHelper.uploadBitmap(gl, IDX_BG, Platform.loadImageResource("pd_ui_32"));
		TextureHelper.uploadBitmap(gl, IDX_SCROLL, Platform.loadImageResource("pd_ui_33"));
		TextureHelper.uploadBitmap(gl, IDX_FONT, Platform.loadImageResource("pd_ui_03"));
		TextureHelper.uploadBitmap(gl, IDX_UI, Platform.loadImageResource("pd_ui_04"));
		TextureHelper.uploadBitmap(gl, 6, Platform.loadImageResource("pd_ui_14"));
		TextureHelper.uploadBitmap(gl, 7, Platform.loadImageResource("pd_ui_16"));
		TextureHelper.uploadBitmap(gl, 8, Platform.loadImageResource("pd_ui_17"));
	}

	@Override
	public final void onStart() {
		state = 0;
		stateTimer = 0;
		overlayAlpha = 0f;
		hintAlpha = 0f;
		slideX = 1;
		// The scroll image is drawn at minus scrollY in design units, so it starts below the screen
		// and rises 2 per update until scrollY reaches 1859, about 1170 updates.
		scrollY = 0 - Platform.designHeight;
		scrollLimit = 1859;
		armed = false;
		pressFade = 0f;
		finished = false;
		nextScreen = 0;
		
		soundPlayer.queueBgm(8, false);
		
		spriteManager.clearInputs();
		// Registers a 110 by 38 design-unit rectangle at design point (681, 17) with
		// spriteManager, taking texture region (771, 201) of the same size.
		spriteManager.setSpriteRects(0, 1, scaleX(681), scaleY(17), scaleX(110), scaleY(38), 771, 201, 110, 38);
	}

	@Override
	public final void drawFrame(GL10 gl) {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// Top and bottom are swapped so the origin is the top-left corner and y grows
			// downward, matching the design coordinates passed to scaleY.
			gl.glOrthof(0, Platform.getViewWidth(), Platform.getViewHeight(), 0, -1, 1);
		
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glDepthMask(false);
			gl.glDisable(GL10.GL_CULL_FACE);
			// Fragments with alpha below 1e-4 are discarded, so fully transparent texels cost
			// nothing.
			gl.glAlphaFunc(GL10.GL_GEQUAL, 1e-4f);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnable(GL10.GL_BLEND);
			gl.glEnable(GL10.GL_ALPHA_TEST);
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
			gl.glClearColor(0, 0, 0, 1);
			gl.glClearDepthf(1);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			
			gl.glColor4f(0.3f, 0.3f, 0.3f, 1f);
			// The 0.3 colour dims the background under every other layer through GL_MODULATE.
			TextureHelper.drawTextureRegion(gl, IDX_BG, 0, 0, 1, 1, scaleX(800), scaleY(480), 800, 480);

			// States 3 and 5 replace the scroll with the result panel.
			if (this.state != 3 && this.state != 5) {
			gl.glColor4f(1f, 1f, 1f, 1f);
			TextureHelper.drawTextureRegion(gl, IDX_SCROLL, scaleX(slideX), scaleY(0 - scrollY), 1, 1, scaleX(798), scaleY(1859), 798, 1859);
			
			if (overlayAlpha > 0f) {
					gl.glColor4f(1f, 1f, 1f, overlayAlpha);
					// Centres the 606 by 222 logo in the view by halving the leftover width and
					// height.
					TextureHelper.drawTextureRegion(gl, IDX_LOGO, (Platform.getViewWidth() - scaleX(606)) / 2, (Platform.getViewHeight() - scaleY(222)) / 2, 1, 10, scaleX(606), scaleY(222), 606, 222);
			}
				
			if (hintAlpha > 0f) {
				gl.glColor4f(1f, 1f, 1f, hintAlpha);
				TextureHelper.drawTextureRegion(gl, IDX_LOGO, scaleX(329), scaleY(185), 610, 12, scaleX(126), scaleY(46), 126, 46);
			}

			spriteManager.drawAll(gl, false);
				
			// Draws a black veil whose alpha is pressFade, so the screen fades to black over the
			// 20 updates of the skip fade.
			if (armed) {
				gl.glColor4f(0f, 0f, 0f, pressFade);
				TextureHelper.drawRect(gl,Platform.getViewWidth(), Platform.getViewHeight());
			}
		} else {
			int w = Platform.getViewWidth();
			int h = Platform.getViewHeight();
					
				// flash stays between 0.5 and 1.0 as pulse moves between -1 and 1, giving the
				// best-record labels a slow throb.
				float flash = Math.abs(pulse) * 0.5f + 0.5f;
				// fadeAlpha and pulse are shared statics that onStart() does not set, so they
				// begin with whatever values they already held.
				gl.glColor4f(0f, 0f, 0f, fadeAlpha * 0.5f);
				TextureHelper.drawRect(gl, w, h);
				
				gl.glColor4f(1f, 1f, 1f, fadeAlpha);
 				TextureHelper.drawTextureRegion(gl, IDX_UI, scaleX(249), scaleY(33), 1, 1, scaleX(300), scaleY(66), 300, 66);

				gl.glColor4f(1f, 1f, 1f, fadeAlpha);
				TextureHelper.drawTextureRegion(gl, IDX_UI, scaleX(69), scaleY(125), 1, 69, scaleX(155), scaleY(46), 155, 46);
				TextureHelper.drawNumber(gl, IDX_FONT, missionScore, -1, scaleX(317), scaleY(134), 24, 36, TextureHelper.ALIGN_TOP | TextureHelper.ALIGN_LEFT);
				if (isBestScore) {
					gl.glColor4f(flash, flash, flash, fadeAlpha);
					TextureHelper.drawTextureRegion(gl, IDX_UI, scaleX(377), scaleY(153), 156, 69, scaleX(148), scaleY(22), 148, 22);
				}

				gl.glColor4f(1f, 1f, 1f, fadeAlpha);
				TextureHelper.drawTextureRegion(gl, IDX_UI, scaleX(69), scaleY(193), 1, 117, scaleX(162), scaleY(46), 162, 46);
				TextureHelper.drawTime(gl, IDX_FONT, missionTime, scaleX(317), scaleY(199), TextureHelper.ALIGN_TOP | TextureHelper.ALIGN_LEFT);
				if (isBestTime) {
					gl.glColor4f(flash, flash, flash, fadeAlpha);
					TextureHelper.drawTextureRegion(gl, IDX_UI, scaleX(449), scaleY(224), 156, 69, scaleX(148), scaleY(22), 148, 22);
				}

				gl.glColor4f(1f, 1f, 1f, fadeAlpha);
				TextureHelper.drawTextureRegion(gl, IDX_UI, scaleX(417), scaleY(401), 1, 165, scaleX(162), scaleY(46), 162, 46);
				// Grades 0 to 3 pick one of four 142 by 134 cells; any other value draws no grade
				// image.
				switch (grade) {
				case 0:
					TextureHelper.drawTextureRegion(gl, IDX_UI, scaleX(577), scaleY(321), 1, 233, scaleX(142), scaleY(134), 142, 134);
					break;
				case 1:
					TextureHelper.drawTextureRegion(gl, IDX_UI, scaleX(577), scaleY(321), 145, 233, scaleX(142), scaleY(134), 142, 134);
					break;
				case 2:
					TextureHelper.drawTextureRegion(gl, IDX_UI, scaleX(577), scaleY(321), 1, 369, scaleX(142), scaleY(134), 142, 134);
					break;
				case 3:
					TextureHelper.drawTextureRegion(gl, IDX_UI, scaleX(577), scaleY(321), 145, 369, scaleX(142), scaleY(134), 142, 134);
					break;
				default:
					break;
				}

				if (isBestGrade) {
					gl.glColor4f(flash, flash, flash, fadeAlpha);
					TextureHelper.drawTextureRegion(gl, IDX_UI, scaleX(614), scaleY(428), 156, 69, scaleX(148), scaleY(22), 148, 22);
				}

				gl.glColor4f(1f, 1f, 1f, fadeAlpha);
				TextureHelper.drawTextureRegion(gl, IDX_UI, scaleX(57), scaleY(273), 303, 1, scaleX(186), scaleY(58), 186, 58);
				TextureHelper.drawTextureRegion(gl, 6, scaleX(277), scaleY(290), 405, 337, scaleX(34), scaleY(34), 34, 34);
				TextureHelper.drawNumber(gl, IDX_FONT, bonus, -1, scaleX(315), scaleY(288), 24, 36, TextureHelper.ALIGN_TOP | TextureHelper.ALIGN_LEFT);
				
			}

			if (this.state == 3 || this.state == 5) {
				drawPanels(gl, 7, 8);
			}
		}

	@Override
	public final void update() {
		// overlayAlpha reaches 1 after 200 updates, but the state lasts 301 updates because
		// stateTimer must exceed 300.
		if (state == 0) {
			overlayAlpha = Math.min(1f, overlayAlpha + 0.005f);
			if (++stateTimer > 300) {
				state = 1;
				stateTimer = 0;
			}
		} else if (state == 1) {
			// From full opacity the logo takes 100 updates to vanish, while the scroll keeps
			// rising until scrollLimit.
			overlayAlpha = Math.max(0f, overlayAlpha - 0.01f);
			scrollY += 2;
			if(scrollY >= scrollLimit){
				state = 2;
				stateTimer = 0;
			}
		} else if (state == 2) {
			// Fades the hint in over 100 updates; the state then ends after 181 updates and moves
			// to state 4, not 3.
			hintAlpha = Math.min(1f, hintAlpha + 0.01f);
			if (++stateTimer > 180) {
				state = 4;
				stateTimer = 0;
			}
		} else if (state == 3) {
			// The panel reaches full opacity after 20 updates unless a press forces it sooner.
			fadeAlpha = Math.min(1f, fadeAlpha + 0.05f);
			pulse += 0.05f;
			// Wrapping by 2 keeps pulse in range; for example, 1.0 plus 0.05 gives 1.05, which
			// becomes -0.95.
			if (pulse > 1f) {
				pulse -= 2f;
			}
			// A press while the panel is still fading only completes the fade; a later press
			// leaves the screen, so one tap cannot skip both.
			if (spriteManager.justPressed()) {
				if (fadeAlpha < 1f) {
					fadeAlpha = 1f;
				} else {
					if (!wasCleared){
						soundPlayer.stopChannel(0);
						nextScreen = 0;
						soundPlayer.queuePlay(1, 0);
					}else{
						soundPlayer.stopChannel(0);
						// nextScreen is the screen switched to once the panels close.
						nextScreen = 3;
						soundPlayer.queuePlay(1, 0);
					}
					startSlideIn();
					this.stateTimer = 0;
					state = 5;
					// Progress advances only when not retrying. Stage 7 saves stage 6; others save
					// stage plus 1 with the same difficulty. save() runs either way.
					if (!isRetry) {
						if (stage != 7) {
							savedStage = stage + 1;
							savedDifficulty = difficulty;
							savedTime = 0;
							savedExtra = 0;
						} else {
							savedStage = 6;
							savedDifficulty = 0;
							savedTime = 0;
							savedExtra = 0;
						}
					}
					save();
				}
			}
		} else if (state == 4) {
			hintAlpha = Math.max(0f, hintAlpha - 0.01f);
			// The exact comparison works because Math.max clamps hintAlpha to exactly 0f once the
			// subtraction would go below it.
			if (hintAlpha == 0f) {
				finished = true;
				state = 3;
			}
		} else if (state == 5) {
			// updateSlideIn() returns true from phase 5 onward, so setScreen() is called again on
			// every later update with the same value.
			if (updateSlideIn()) {
				setScreen(nextScreen);
			}
		}
		
		// A press seen by isDown(0) arms the skip on one update, and the fade starts on the next;
		// armed is never cleared here, and in states 3 and 5 the fade branch is bypassed.
		if (armed && state != 3 && state != 5) {
			pressFade += 0.05f;
			if (pressFade >= 1f) {
				pressFade = 1f;
				finished = true;
				state = 3;
			}
		} else if (spriteManager.isDown(0)) {
			armed = true;
		}
	}

	@Override
	public final void onPause() {
	}

}
