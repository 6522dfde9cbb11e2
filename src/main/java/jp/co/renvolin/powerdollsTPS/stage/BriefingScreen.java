/*
 * Runs the menus shown before a mission. update is a per-frame state machine that moves between
 * intro, main menu, stage select, level select, equipment shop, an embedded select screen and a
 * closing slide, and drawFrame renders whichever page is current. setMode is the common entry to a
 * page: it records the mode, clears pending input and lays out that page's touchable sprites
 * through spriteManager, which update then polls with justDown and the other touch queries. The
 * shop page combines fixed hitRects, built in onStart, with popupState to handle drag-to-equip,
 * purchases and upgrades. Progress lives in static fields this class inherits (score, reloadUses,
 * weaponLevels, equippedWeapons, bestScores, bestGrades, stage, difficulty), which it reads for
 * unlocks and display, changes when buying or equipping, and persists through save.
 */
package jp.co.renvolin.powerdollsTPS.stage;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.render.TextureHelper;
import jp.co.renvolin.powerdollsTPS.sound.Platform;
import jp.co.renvolin.powerdollsTPS.sound.Record;
import jp.co.renvolin.powerdollsTPS.sound.Tag;

/**
 * Briefing menu screen driven by `mode`. 0 runs the intro, 1 is the main menu, 2 is stage select,
 * 3 is level select for the chosen stage, 4 is the equipment and shop page, 5 runs `selectScreen`,
 * and 6 waits for the slide and then calls setScreen(nextScreen). setMode is the only way modes 1 to
 * 5 are entered here.
 */
public final class BriefingScreen extends GameProgress {
	private int nextScreen;
	private float fadeAlpha3;
	private float fadeAlpha;
	private int subState;
	private int tickCounter;
	private int mode;
	private Record[] slots = new Record[9];
	private Tag pageData = new Tag();
	/**
	 * Reset in onStart, opened when the main menu enters mode 5, stepped by update while active,
	 * and drawn only while displayState is 5.
	 */
	private SelectScreen selectScreen = new SelectScreen();
	/**
	 * Row of iconCoords for the stage preview on the main menu; computed by setMode(1) and read
	 * only when mode is not 0.
	 */
	private int selectedIndex;
	/**
	 * Page that drawFrame paints. It follows mode except in modes 0 and 6, where it keeps the last
	 * page so the intro or slide draws over it; onStart sets 1 so the intro runs over the main
	 * menu.
	 */
	private int displayState;
	private int rowIndex;
	private int colIndex;
	private int lastHitX = 0;
	private int lastHitY = 0;
	/**
	 * View-pixel position of the latest touch read on the shop page, used for hit testing on press
	 * and release.
	 */
	private int touchX;
	private int touchY;
	/**
	 * Shop popup, 0 when none. 3, 6 and 8 are confirmations for reload, buy and upgrade that use
	 * sprites 12 and 13 as buttons. 1, 2, 4, 5, 7 and 9 are one-tap messages; 4, 7 and 9 follow a
	 * successful purchase and 5 a score shortfall. While it is non-zero the shop ignores page
	 * taps.
	 */
	private int popupState;
	/**
	 * weaponLevels row 0–3 that the shop highlights and describes; set from a row tap as i-3 or a
	 * button tap as i-7, and priced or upgraded by popups 6 and 8.
	 */
	private int selectedWeapon;
	/**
	 * True from a press on a draggable rect until its release; while set, a new press is not
	 * hit-tested.
	 */
	private boolean dragging;
	/**
	 * Updated on every move frame, so moveDragRect always receives the change since the previous
	 * frame, not since the press.
	 */
	private int dragStartX;
	private int dragStartY;
	/**
	 * Index in hitRects of the rect last pressed, or -1 after a drop. Popups 6 and 8 price their
	 * purchase by it, and a drop compares it with the target rect.
	 */
	private int hitIndex;
	/**
	 * Order is load-bearing: update and setMode(4) pick behaviour by index range. 0–1 are the two
	 * equipped slots, 2 is the reload purchase, 3–6 are the four weaponLevels rows, and 7–10 are the
	 * buy or upgrade buttons for those rows.
	 */
	ArrayList hitRects;
	private int selectedSlot;

	@Override
	public final void onEnter() {
	}

	/**
	 * Fills texture ids later passed to drawTextureRegion, setSpriteRects and drawPanels: 0 and 11
	 * menu backdrops, 1 the shop backdrop, 2 menu parts, 3 and 4 shop parts, 5 and 6 stage
	 * previews, with 6 also holding popups, 10 a digit strip, 12 the main menu panel, 7 and 8 the
	 * transition panels. Ids 0 and 11 receive the same image, as do 2 and 14.
	 */
	@Override
	public final void loadTextures(GL10 gl10) {
		// The highest id uploaded below is 19; id 9 gets no bitmap here.
		TextureHelper.generateTextures(gl10, 20);
		TextureHelper.uploadBitmap(gl10, 0, Platform.loadImageResource("pd_ui_11"));
		TextureHelper.uploadBitmap(gl10, 1, Platform.loadImageResource("pd_ui_10"));
		TextureHelper.uploadBitmap(gl10, 2, Platform.loadImageResource("pd_ui_06"));
		TextureHelper.uploadBitmap(gl10, 3, Platform.loadImageResource("pd_ui_14"));
		TextureHelper.uploadBitmap(gl10, 4, Platform.loadImageResource("pd_ui_15"));
		TextureHelper.uploadBitmap(gl10, 5, Platform.loadImageResource("pd_ui_08"));
		TextureHelper.uploadBitmap(gl10, 6, Platform.loadImageResource("pd_ui_09"));
		TextureHelper.uploadBitmap(gl10, 7, Platform.loadImageResource("pd_ui_16"));
		TextureHelper.uploadBitmap(gl10, 8, Platform.loadImageResource("pd_ui_17"));
		TextureHelper.uploadBitmap(gl10, 10, Platform.loadImageResource("pd_ui_03"));
		TextureHelper.uploadBitmap(gl10, 13, Platform.loadImageResource("pd_ui_05"));
		TextureHelper.uploadBitmap(gl10, 14, Platform.loadImageResource("pd_ui_06"));
		TextureHelper.uploadBitmap(gl10, 15, Platform.loadImageResource("pd_ui_07"));
		TextureHelper.uploadBitmap(gl10, 11, Platform.loadImageResource("pd_ui_11"));
		TextureHelper.uploadBitmap(gl10, 12, Platform.loadImageResource("pd_ui_19"));
		TextureHelper.uploadBitmap(gl10, 16, Platform.loadImageResource("pd_ui_29"));
		TextureHelper.uploadBitmap(gl10, 17, Platform.loadImageResource("pd_ui_30"));
		TextureHelper.uploadBitmap(gl10, 18, Platform.loadImageResource("pd_ui_31"));
		TextureHelper.uploadBitmap(gl10, 19, Platform.loadImageResource("pd_ui_32"));
	}

	@Override
	public final void onStart() {
		this.lastHitX = -1;
		this.lastHitY = -1;
		// Sets mode 0 and clears inputs. Mode 0 does not read `hitRects`; any setMode(4) must come
		// after `hitRects` is built below.
		this.setMode(0);
		this.subState = 0;
		this.selectedSlot = 1;
		this.fadeAlpha3 = 0.0F;
		this.fadeAlpha = 0.0F;
		this.nextScreen = 1;
		this.tickCounter = 0;
		this.rowIndex = 0;
		this.colIndex = 0;
		this.touchX = 0;
		this.touchY = 0;
		this.dragging = false;
		this.hitIndex = -1;
		this.selectedIndex = 0;
		// Starts the intro that updateIntro advances each frame while mode is 0.
		startIntro();
		this.displayState = 1;
		// Rects are converted to view pixels once, so they compare directly with touch positions
		// in containsPoint. r0 and r1 overlap where x is 99–343 and y 151–167; because the press
		// and drop loops do not stop at the first match, a touch there ends on the later rect.
		Rect r0 = new Rect(scaleX(57), scaleY(77), scaleX(343), scaleY(167));
		Rect r1 = new Rect(scaleX(99), scaleY(151), scaleX(385), scaleY(241));
		Rect r2 = new Rect(scaleX(657), scaleY(386), scaleX(759), scaleY(431));
		Rect r3 = new Rect(scaleX(433), scaleY(49), scaleX(631), scaleY(119));
		Rect r4 = new Rect(scaleX(433), scaleY(137), scaleX(631), scaleY(203));
		Rect r5 = new Rect(scaleX(433), scaleY(228), scaleX(623), scaleY(274));
		Rect r6 = new Rect(scaleX(433), scaleY(300), scaleX(631), scaleY(376));
		Rect r7 = new Rect(scaleX(657), scaleY(46), scaleX(759), scaleY(91));
		Rect r8 = new Rect(scaleX(657), scaleY(131), scaleX(759), scaleY(176));
		Rect r9 = new Rect(scaleX(657), scaleY(216), scaleX(759), scaleY(261));
		Rect r10 = new Rect(scaleX(657), scaleY(301), scaleX(759), scaleY(346));
		this.hitRects = new ArrayList();
		this.hitRects.add(r0);
		this.hitRects.add(r1);
		this.hitRects.add(r2);
		this.hitRects.add(r3);
		this.hitRects.add(r4);
		this.hitRects.add(r5);
		this.hitRects.add(r6);
		this.hitRects.add(r7);
		this.hitRects.add(r8);
		this.hitRects.add(r9);
		this.hitRects.add(r10);
		// Clears any state selectScreen kept from a previous visit before mode 5 can open it.
		this.selectScreen.reset();
	}

	@Override
	public final void onExit() {
	}

	/**
	 * Rebuilds its lookup tables each frame from the current view size, sets up a 2D state,
	 * clears, then draws in layers: the page backdrop for displayState, every sprite through
	 * spriteManager.drawAll, page overlays that must sit above sprites, the shop popup, and
	 * finally the transition panels during modes 0 and 6.
	 */
	@Override
	public final void drawFrame(GL10 gl10) {
		// One row per stage: texture id, then source x and y of a 356 by 268 preview. Stages 0–5
		// come from texture 5 and stages 6–7 from texture 6.
		int[][] iconCoords = new int[][]{{5, 1, 1}, {5, 367, 1}, {5, 1, 275}, {5, 367, 275}, {5, 1, 546}, {5, 367, 546}, {6, 1, 1}, {6, 367, 1}};
		// Stage-select caption position for each stage: stages 0–3 in the left column, 4–7 in the
		// right, rows 75 design pixels apart.
		int[][] iconPositions = new int[][]{{this.scaleX(138), this.scaleY(103)}, {this.scaleX(138), this.scaleY(178)}, {this.scaleX(138), this.scaleY(253)}, {this.scaleX(138), this.scaleY(328)}, {this.scaleX(454), this.scaleY(103)}, {this.scaleX(454), this.scaleY(178)}, {this.scaleX(454), this.scaleY(253)}, {this.scaleX(454), this.scaleY(328)}};
		// Per stage: view x and y, then source x and y of a 34 by 38 stage label. Sources step by
		// 36 along y 81 and wrap to y 121 for stages 6 and 7.
		int[][] labelBounds = new int[][]{{this.scaleX(258), this.scaleY(105), 273, 81}, {this.scaleX(258), this.scaleY(181), 309, 81}, {this.scaleX(258), this.scaleY(255), 345, 81}, {this.scaleX(258), this.scaleY(330), 381, 81}, {this.scaleX(574), this.scaleY(105), 417, 81}, {this.scaleX(574), this.scaleY(181), 453, 81}, {this.scaleX(574), this.scaleY(255), 273, 121}, {this.scaleX(574), this.scaleY(330), 309, 121}};
		// Where each stage's first grade icon goes; the second sits scaleX(34) further right.
		int[][] numberCoords = new int[][]{{this.scaleX(309), this.scaleY(121)}, {this.scaleX(309), this.scaleY(196)}, {this.scaleX(309), this.scaleY(271)}, {this.scaleX(309), this.scaleY(346)}, {this.scaleX(627), this.scaleY(121)}, {this.scaleX(627), this.scaleY(196)}, {this.scaleX(627), this.scaleY(271)}, {this.scaleX(627), this.scaleY(346)}};
		// Source x and y of the description plate. Rows 0–3 are base plates on texture 3, rows 4–7
		// upgraded plates on texture 4, each indexed by selectedWeapon or selectedWeapon+4.
		int[][] subLabelIndices = new int[][]{{201, 249}, {201, 213}, {201, 285}, {201, 177}, {1, 477}, {1, 369}, {1, 441}, {1, 405}};
		int[][] gaugeWidths = new int[][]{{2, 4, 1, 8}, {1, 7, 4, 5}, {3, 3, 7, 4}, {6, 1, 6, 1}, {4, 5, 2, 8}, {2, 8, 4, 7}, {5, 3, 8, 5}, {8, 1, 7, 2}};
		int vw = Platform.getViewWidth();
		int vh = Platform.getViewHeight();
		// Working copy of the score that the digit loop consumes, so score itself is left
		// unchanged.
		int savePoints = GameProgress.score;
		gl10.glMatrixMode(GL10.GL_PROJECTION);
		gl10.glLoadIdentity();
		// Bottom is the view height and top is 0, so y grows downward in view pixels. This matches
		// the touch coordinates and the scaleX/scaleY results used for every draw.
		gl10.glOrthof(0.0F, Platform.getViewWidth(), Platform.getViewHeight(), 0.0F, -1.0F, 1.0F);
		gl10.glMatrixMode(GL10.GL_MODELVIEW);
		gl10.glLoadIdentity();
		// Sprites are flat and drawn in call order, so depth and culling are off. The alpha test
		// drops only texels with alpha below 0.0001, and blending mixes the rest by their alpha.
		gl10.glDisable(GL10.GL_DEPTH_TEST);
		gl10.glDepthMask(false);
		gl10.glDisable(GL10.GL_CULL_FACE);
		gl10.glAlphaFunc(GL10.GL_GEQUAL, 1.0E-4F);
		gl10.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl10.glEnable(GL10.GL_BLEND);
		gl10.glEnable(GL10.GL_ALPHA_TEST);
		// Modulate lets glColor4f tint textures; the colour is reset to opaque white before
		// drawing and again before the confirmation buttons.
		gl10.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl10.glClearColor(0.152F, 0.352F, 0.6F, 1.0F);
		gl10.glClearDepthf(1.0F);
		gl10.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl10.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
		// Keeps displayState on the previous page during modes 0 and 6.
		if (this.mode != 0 && this.mode != 6) {
			this.displayState = this.mode;
		}
		switch(this.displayState) {
		case 1:
			TextureHelper.drawTextureRegion(gl10, 0, 0, 0, 112, 272, vw, vh, 800, 480);
			TextureHelper.drawTextureRegion(gl10, 12, this.scaleX(37), this.scaleY(57), 1, 1, this.scaleX(422), this.scaleY(342), 422, 342);
			int[] icon;
			// The preview is skipped in mode 0 because selectedIndex is only worked out when
			// setMode(1) runs.
			if (this.mode != 0) {
				// `selectedIndex` must stay within 0–7 because `iconCoords` has eight rows;
				// setMode(1) caps it at 7.
				icon = iconCoords[this.selectedIndex];
				TextureHelper.drawTextureRegion(gl10, icon[0], this.scaleX(55), this.scaleY(110), icon[1], icon[2], this.scaleX(360), this.scaleY(270), 356, 268);
			}

			TextureHelper.drawTextureRegion(gl10, 2, this.scaleX(558), this.scaleY(13), 169, 305, this.scaleX(244), this.scaleY(62), 244, 62);
			break;
		case 2:
			TextureHelper.drawTextureRegion(gl10, 0, 0, 0, 112, 272, vw, vh, 800, 480);
			TextureHelper.drawTextureRegion(gl10, 2, this.scaleX(460), this.scaleY(13), 169, 433, this.scaleX(336), this.scaleY(62), 336, 62);
			break;
		case 3:
			TextureHelper.drawTextureRegion(gl10, 0, 0, 0, 112, 272, vw, vh, 800, 480);
			TextureHelper.drawTextureRegion(gl10, 2, this.scaleX(569), this.scaleY(13), 169, 369, this.scaleX(222), this.scaleY(62), 336, 62);
			break;
		case 4:
			TextureHelper.drawTextureRegion(gl10, 1, 0, 0, 1, 1, vw, vh, 800, 480);
			// Nine digits from the hundred-millions place down. Example: score 12050 gives
			// 0,0,0,0,1,2,0,5,0; positions 0–3 are skipped, and positions 4–8 draw 1,2,0,5,0
			// because the inner zeros follow a non-zero digit. A score of 0 draws no digits.
			int divisor = 100000000;
			int started = 0;

			// score digits, leading zeros are skipped
			for(int position = 0; position < 9; ++position) {
				int digit = savePoints / divisor;
				savePoints -= digit * divisor;
				divisor /= 10;
				if(digit != 0) {
					started = 1;
				}

				if(started != 0) {
					TextureHelper.drawTextureRegion(gl10, 10, this.scaleX(215 + position * 18), this.scaleY(423), digit * 26, 0, this.scaleX(18), this.scaleY(25), 26, 38);
				}
			}

			// The highlight frame moves 85 design pixels per row; selectedWeapon 2 puts it at
			// design y 206.
			TextureHelper.drawTextureRegion(gl10, 3, this.scaleX(421), this.scaleY(36 + this.selectedWeapon * 85), 1, 1, this.scaleX(378), this.scaleY(94), 378, 94);
			TextureHelper.drawTextureRegion(gl10, 3, this.scaleX(441), this.scaleY(389), 357, 108, this.scaleX(134), this.scaleY(30), 144, 30);
			TextureHelper.drawTextureRegion(gl10, 3, this.scaleX(469), this.scaleY(420), 357, 140, this.scaleX(74), this.scaleY(35), 90, 35);
			// One 32-pixel source row per `reloadUses` value; 1 reads from y 177 and 4 from y
			// 273.
			TextureHelper.drawTextureRegion(gl10, 3, this.scaleX(565), this.scaleY(421), 405, 177 + (reloadUses - 1) * 32, this.scaleX(50), this.scaleY(30), 50, 30);

			// Five plates 85 design pixels apart: rows 0–3 for the weapons and row 4, at design y
			// 385, for the reload purchase.
			for(int row = 0; row < 5; ++row) {
				TextureHelper.drawTextureRegion(gl10, 3, this.scaleX(425), this.scaleY(45 + row * 85), 1, 97, this.scaleX(354), this.scaleY(78), 354, 78);
				// Rows 0–3 show the marker while that weaponLevels entry is below 2. Row 4 shows it
				// while `reloadUses` is 4 or less, the same limit that keeps the reload purchase
				// open.
				if(row < 4) {
					if(weaponLevels[row] < 2 && row != 4) {
						TextureHelper.drawTextureRegion(gl10, 3, this.scaleX(617), this.scaleY(85 + row * 85), 405, 337, this.scaleX(34), this.scaleY(34), 34, 34);
					}
				} else if(reloadUses <= 4) {
					TextureHelper.drawTextureRegion(gl10, 3, this.scaleX(617), this.scaleY(85 + row * 85), 405, 337, this.scaleX(34), this.scaleY(34), 34, 34);
				}
			}

			// Status labels beside each row. Rows 0 and 1 show a texture-4 label at level 1 and a
			// shared plate otherwise; rows 2 and 3 also have their own level-0 label. The reload
			// row has labels for reloadUses 2, 3 and 4 and a different plate for any other value,
			// such as 5.
			if(weaponLevels[0] == 1) {
				TextureHelper.drawTextureRegion(gl10, 4, this.scaleX(649), this.scaleY(89), 301, 127, this.scaleX(106), this.scaleY(26), 106, 26);
			} else {
				TextureHelper.drawTextureRegion(gl10, 3, this.scaleX(662), this.scaleY(85), 201, 373, this.scaleX(134), this.scaleY(34), 134, 34);
			}

			if(weaponLevels[1] == 1) {
				TextureHelper.drawTextureRegion(gl10, 4, this.scaleX(649), this.scaleY(174), 301, 155, this.scaleX(106), this.scaleY(26), 106, 26);
			} else {
				TextureHelper.drawTextureRegion(gl10, 3, this.scaleX(662), this.scaleY(170), 201, 373, this.scaleX(134), this.scaleY(34), 134, 34);
			}

			if(weaponLevels[2] == 0) {
				TextureHelper.drawTextureRegion(gl10, 4, this.scaleX(649), this.scaleY(259), 301, 183, this.scaleX(106), this.scaleY(26), 106, 26);
			} else if(weaponLevels[2] == 1) {
				TextureHelper.drawTextureRegion(gl10, 4, this.scaleX(649), this.scaleY(259), 301, 211, this.scaleX(106), this.scaleY(26), 106, 26);
			} else {
				TextureHelper.drawTextureRegion(gl10, 3, this.scaleX(662), this.scaleY(255), 201, 373, this.scaleX(134), this.scaleY(34), 134, 34);
			}

			if(weaponLevels[3] == 0) {
				TextureHelper.drawTextureRegion(gl10, 4, this.scaleX(649), this.scaleY(344), 301, 239, this.scaleX(106), this.scaleY(26), 106, 26);
			} else if(weaponLevels[3] == 1) {
				TextureHelper.drawTextureRegion(gl10, 4, this.scaleX(649), this.scaleY(344), 301, 267, this.scaleX(106), this.scaleY(26), 106, 26);
			} else {
				TextureHelper.drawTextureRegion(gl10, 3, this.scaleX(662), this.scaleY(340), 201, 373, this.scaleX(134), this.scaleY(34), 134, 34);
			}

			if(reloadUses == 2) {
				TextureHelper.drawTextureRegion(gl10, 4, this.scaleX(649), this.scaleY(429), 301, 295, this.scaleX(106), this.scaleY(26), 106, 26);
			} else if(reloadUses == 3) {
				TextureHelper.drawTextureRegion(gl10, 4, this.scaleX(649), this.scaleY(429), 301, 323, this.scaleX(106), this.scaleY(26), 106, 26);
			} else if(reloadUses == 4) {
				TextureHelper.drawTextureRegion(gl10, 4, this.scaleX(649), this.scaleY(429), 301, 351, this.scaleX(106), this.scaleY(26), 106, 26);
			} else {
				TextureHelper.drawTextureRegion(gl10, 3, this.scaleX(634), this.scaleY(425), 201, 409, this.scaleX(134), this.scaleY(34), 134, 34);
			}

			int gauge;
			// `gaugeWidths` rows 0–3 hold base values and rows 4–7 upgraded values, so
			// `selectedWeapon` must be 0–3. For types 0 and 1 the upgraded bar is drawn first and
			// the base bar over it, which leaves the gain visible. Each unit is 20 design pixels,
			// so 8 gives 160.
			if(weaponLevels[this.selectedWeapon] != 2) {
				gl10.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
				TextureHelper.drawTextureRegion(gl10, 3, this.scaleX(33), this.scaleY(245), subLabelIndices[this.selectedWeapon][0], subLabelIndices[this.selectedWeapon][1], this.scaleX(202), this.scaleY(34), 202, 34);

				for(int stat = 0; stat < 4; ++stat) {
					gauge = gaugeWidths[this.selectedWeapon + 4][stat] * 20;
					TextureHelper.drawTextureRegion(gl10, 3, this.scaleX(188), this.scaleY(285 + stat * 29), 201, 347, this.scaleX(gauge), this.scaleY(24), gauge, 24);
				}

				for(int stat = 0; stat < 4; ++stat) {
					gauge = gaugeWidths[this.selectedWeapon][stat] * 20;
					TextureHelper.drawTextureRegion(gl10, 3, this.scaleX(188), this.scaleY(285 + stat * 29), 201, 321, this.scaleX(gauge), this.scaleY(24), gauge, 24);
				}
			} else {
				// At level 2 only the upgraded values are drawn, using the same bar source as the
				// base bar in the other branch, under a 298-wide plate from texture 4.
				TextureHelper.drawTextureRegion(gl10, 4, this.scaleX(33), this.scaleY(245), subLabelIndices[this.selectedWeapon + 4][0], subLabelIndices[this.selectedWeapon + 4][1], this.scaleX(298), this.scaleY(34), 298, 34);

				for(int stat = 0; stat < 4; ++stat) {
					gauge = gaugeWidths[this.selectedWeapon + 4][stat] * 20;
					TextureHelper.drawTextureRegion(gl10, 3, this.scaleX(188), this.scaleY(285 + stat * 29), 201, 321, this.scaleX(gauge), this.scaleY(24), gauge, 24);
				}
			}
			break;
		case 5:
			TextureHelper.drawTextureRegion(gl10, 11, 0, 0, 112, 272, Platform.getViewWidth(), Platform.getViewHeight(), 800, 480);
			this.selectScreen.draw(gl10);
			break;
		default:
			break;
		}

		// Draws the sprites laid out by setMode between the page backdrop above and the overlays
		// below.
		this.spriteManager.drawAll(gl10, true);
		switch(this.displayState) {
		// Captions for the three main-menu buttons, each 17 design pixels below the top of the
		// sprite that setMode(1) places at y 112, 216 and 320.
		case 0:
		case 1:
			TextureHelper.drawTextureRegion(gl10, 2, this.scaleX(540), this.scaleY(129), 1, 305, this.scaleX(166), this.scaleY(45), 166, 45);
			TextureHelper.drawTextureRegion(gl10, 2, this.scaleX(540), this.scaleY(233), 1, 353, this.scaleX(166), this.scaleY(45), 166, 45);
			TextureHelper.drawTextureRegion(gl10, 2, this.scaleX(540), this.scaleY(337), 1, 257, this.scaleX(166), this.scaleY(45), 166, 45);
			break;
		case 2:
			// Overlays only stages whose button sprite is active, which setMode(2) decides from
			// bestScores.
			for(int index = 0; index < 8; ++index) {
				if(this.spriteManager.isSpriteActive(index)) {
					TextureHelper.drawTextureRegion(gl10, 2, iconPositions[index][0], iconPositions[index][1], 337, 257, this.scaleX(166), this.scaleY(46), 166, 46);
					TextureHelper.drawTextureRegion(gl10, 2, labelBounds[index][0], labelBounds[index][1], labelBounds[index][2], labelBounds[index][3], this.scaleX(34), this.scaleY(38), 34, 38);
					// Marker between label and grades: index/4 picks the column, so x is 331 or
					// 649, and index%4 picks the row. Stage 5 lands at design 649, 196.
					TextureHelper.drawTextureRegion(gl10, 2, this.scaleX(331 + index / 4 * 318), this.scaleY(121 + index % 4 * 75), 433, 177, this.scaleX(10), this.scaleY(22), 10, 22);

					for(int column = 0; column < 2; ++column) {
						// Ranks 0–3 select one of four 24-pixel-apart icons; any other value draws
						// nothing for that column. Column 1 is offset by scaleX(34).
						int rank = bestGrades[column][index];
						if(rank == 0) {
							TextureHelper.drawTextureRegion(gl10, 2, numberCoords[index][0] + this.scaleX(34) * column, numberCoords[index][1], 337, 177, this.scaleX(22), this.scaleY(22), 22, 22);
						} else if(rank == 1) {
							TextureHelper.drawTextureRegion(gl10, 2, numberCoords[index][0] + this.scaleX(34) * column, numberCoords[index][1], 361, 177, this.scaleX(22), this.scaleY(22), 22, 22);
						} else if(rank == 2) {
							TextureHelper.drawTextureRegion(gl10, 2, numberCoords[index][0] + this.scaleX(34) * column, numberCoords[index][1], 385, 177, this.scaleX(22), this.scaleY(22), 22, 22);
						} else if(rank == 3) {
							TextureHelper.drawTextureRegion(gl10, 2, numberCoords[index][0] + this.scaleX(34) * column, numberCoords[index][1], 409, 177, this.scaleX(22), this.scaleY(22), 22, 22);
						}
					}
				}
			}
			break;
		case 3:
			// The first level caption is always drawn; the second follows the active state of
			// sprite 1 set by setMode(3).
			TextureHelper.drawTextureRegion(gl10, 2, this.scaleX(314), this.scaleY(162), 1, 401, this.scaleX(166), this.scaleY(46), 166, 46);
			if(this.spriteManager.isSpriteActive(1)) {
				TextureHelper.drawTextureRegion(gl10, 2, this.scaleX(314), this.scaleY(282), 1, 449, this.scaleX(166), this.scaleY(46), 166, 46);
			}
			break;
		default:
			break;
		}

		// The first switch picks the panel: a 470 by 198 panel for one-tap messages, or a 470 by
		// 282 panel for confirmations. Sprites 12 and 13 are drawn after that larger panel so they
		// sit on top of it.
		if(this.popupState != 0) {
			switch(this.popupState) {
			case 1:
			case 2:
			case 4:
			case 5:
			case 7:
			case 9:
				TextureHelper.drawTextureRegion(gl10, 6, this.scaleX(165), this.scaleY(141), 473, 273, this.scaleX(470), this.scaleY(198), 470, 198);
				break;
			default:
				TextureHelper.drawTextureRegion(gl10, 6, this.scaleX(165), this.scaleY(121), 1, 273, this.scaleX(470), this.scaleY(282), 470, 282);
				gl10.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
				this.spriteManager.drawSprite(gl10, 12);
				this.spriteManager.drawSprite(gl10, 13);
			}

			// The second switch draws the message text for the current popup; the three
			// confirmations use 274-wide texts and the messages 250-wide ones.
			switch(this.popupState) {
			case 2:
				TextureHelper.drawTextureRegion(gl10, 6, this.scaleX(273), this.scaleY(205), 1, 761, this.scaleX(250), this.scaleY(66), 250, 66);
				break;
			case 3:
				TextureHelper.drawTextureRegion(gl10, 6, this.scaleX(263), this.scaleY(181), 253, 701, this.scaleX(274), this.scaleY(70), 274, 70);
				break;
			case 4:
				TextureHelper.drawTextureRegion(gl10, 6, this.scaleX(273), this.scaleY(205), 1, 829, this.scaleX(250), this.scaleY(66), 250, 66);
				break;
			case 5:
				TextureHelper.drawTextureRegion(gl10, 6, this.scaleX(273), this.scaleY(205), 1, 557, this.scaleX(250), this.scaleY(66), 250, 66);
				break;
			case 6:
				TextureHelper.drawTextureRegion(gl10, 6, this.scaleX(263), this.scaleY(181), 253, 557, this.scaleX(274), this.scaleY(70), 274, 70);
				break;
			case 7:
				TextureHelper.drawTextureRegion(gl10, 6, this.scaleX(273), this.scaleY(205), 1, 625, this.scaleX(250), this.scaleY(66), 250, 66);
				break;
			case 8:
				TextureHelper.drawTextureRegion(gl10, 6, this.scaleX(263), this.scaleY(181), 253, 629, this.scaleX(274), this.scaleY(70), 274, 70);
				break;
			case 9:
				TextureHelper.drawTextureRegion(gl10, 6, this.scaleX(273), this.scaleY(205), 1, 693, this.scaleX(250), this.scaleY(66), 250, 66);
			}
		}

		// Transition panels from textures 7 and 8 are drawn over everything while the intro or the
		// closing slide runs.
		if(this.mode == 0 || this.mode == 6) {
			drawPanels(gl10, 7, 8);
		}

	}

	/**
	 * Advances one frame of the page for the current mode. Input comes from spriteManager edge
	 * queries, sounds are queued through soundPlayer, and each page change goes through setMode.
	 * Because the branches are chained, at most one mode's logic runs per frame, and within a page
	 * the first matching button in the order tested wins.
	 */
	@Override
	public final void update() {
		int i;
		// When updateIntro reports the intro done, background track 1 starts looping and the main
		// menu is laid out.
		if(this.mode == 0) {
			if(this.updateIntro()) {
				this.soundPlayer.queueBgm(1, true);
				this.mode = 1;
				this.setMode(1);
			}
		} else if(this.mode == 1) {
			// Sprites 0, 1 and 2 are the main-menu buttons placed by setMode(1), and 14 is the
			// back button that setMode places in modes 1–4.
			if(this.spriteManager.justDown(0)) {
				this.soundPlayer.queuePlay(1, 0);
				this.subState = 0;
				this.setMode(2);
			} else if(this.spriteManager.justDown(1)) {
				this.soundPlayer.queuePlay(1, 0);
				this.subState = 0;
				this.setMode(4);
			} else if(this.spriteManager.justDown(2)) {
				this.soundPlayer.queuePlay(1, 0);
				this.subState = 0;
				this.setMode(5);
				this.selectScreen.open(13, 0);
			} else if(this.spriteManager.justDown(14)) {
				this.soundPlayer.queuePlay(1, 0);
				// `nextScreen` is the argument setScreen gets once the slide in mode 6 ends: 0 from
				// the menu exit, 1 after picking a level in mode 3.
				this.nextScreen = 0;
				startSlideIn();
				this.subState = 0;
				this.setMode(6);
			}
		} else {
			int choice;
			if(this.mode == 2) {
				this.spriteManager.justPressed();

				choice = -1;
				for(i = 0; i < 8; ++i) {
					if(this.spriteManager.justDown(i)) {
						choice = i;
						String msg = "brifingstate   i:" + choice;
						Platform.reset();
						break;
					}
				}

				// The lowest-numbered stage pressed this frame is taken; the loop stops at the
				// first match.
				if(choice != -1) {
					this.soundPlayer.queuePlay(1, 0);
					// setMode(3) reads `stage` to decide whether the second level button is
					// enabled, so this assignment must come first.
					stage = choice;
					this.subState = 0;
					this.setMode(3);
				}

				if(this.spriteManager.justDown(14)) {
					this.soundPlayer.queuePlay(1, 0);
					this.subState = 0;
					this.spriteManager.setSpriteActive(14, false);
					this.setMode(1);
				}

				// Mode 2 handling ends the frame here.
				return;
			}

			if(this.mode == 3) {
				choice = -1;
				// Level button 0 or 1 becomes difficulty, and the screen closes toward
				// setScreen(1).
				if(this.spriteManager.justDown(0)) {
					choice = 0;
				} else if(this.spriteManager.justDown(1)) {
					choice = 1;
				}

				if(choice != -1) {
					this.soundPlayer.queuePlay(1, 0);
					difficulty = choice;
					this.nextScreen = 1;
					startSlideIn();
					// Unlike the menu exit, mode 6 is entered here without setMode, so inputs are
					// not cleared and the layout stays as it is.
					this.mode = 6;
				}

				if(this.spriteManager.justDown(14)) {
					this.soundPlayer.queuePlay(1, 0);
					this.subState = 0;
					this.spriteManager.setSpriteActive(14, false);
					save();
					this.setMode(2);
				}
			} else if(this.mode == 4) {
				// While a popup is open, only its buttons are read; slots, rows and the back
				// button are ignored.
				if(this.popupState != 0) {
					switch(this.popupState) {
					case 1:
					case 2:
					case 4:
					case 5:
					case 7:
					case 9:
						// Any press closes a message popup.
						if(this.spriteManager.justPressed()) {
							this.popupState = 0;
						}
						break;
					case 3:
						// Sprite 12 confirms and 13 cancels; both are hidden before the outcome
						// popup is chosen.
						if(this.spriteManager.justDown(12)) {
							Platform.reset();
							this.spriteManager.setSpriteActive(12, false);
							this.spriteManager.setSpriteActive(13, false);
							// Price depends on the current `reloadUses`: 2 costs 20000, 3 costs
							// 40000, 4 costs 80000, and anything else 20000. This popup is only
							// opened while `reloadUses` is below 5. On a shortfall the score is
							// untouched and popup 5 is shown.
							int cost = 20000;
							if(reloadUses == 2) {
								cost = 20000;
							} else if(reloadUses == 3) {
								cost = 40000;
							} else if(reloadUses == 4) {
								cost = 80000;
							}

							if(score >= cost) {
								this.soundPlayer.queuePlay(1, 0);
								this.popupState = 4;
								score -= cost;
								++reloadUses;
								save();
							} else {
								this.popupState = 5;
							}
						} else if(this.spriteManager.justDown(13)) {
							Platform.reset();
							this.soundPlayer.queuePlay(1, 0);
							this.spriteManager.setSpriteActive(12, false);
							this.spriteManager.setSpriteActive(13, false);
							this.popupState = 0;
						}
						break;
					case 6:
						if(this.spriteManager.justDown(12)) {
							Platform.reset();
							this.spriteManager.setSpriteActive(12, false);
							this.spriteManager.setSpriteActive(13, false);
							// Buy prices by button: rows 0 and 1 cost nothing, row 2 costs 15000
							// and row 3 costs 25000. Example: with score 20000, buying row 3
							// (hitIndex 10) shows popup 5; buying row 2 leaves 5000, sets level 1
							// and shows popup 7.
							int cost = 999999999;
							switch(this.hitIndex) {
							case 7:
							case 8:
								cost = 0;
								break;
							case 9:
								cost = 15000;
								break;
							case 10:
								cost = 25000;
								break;
							default:
								break;
							}

							if(score >= cost) {
								this.soundPlayer.queuePlay(1, 2);
								this.popupState = 7;
								score -= cost;
								weaponLevels[this.selectedWeapon] = 1;
								save();
							} else {
								this.popupState = 5;
							}
						} else if(this.spriteManager.justDown(13)) {
							Platform.reset();
							this.soundPlayer.queuePlay(1, 0);
							this.spriteManager.setSpriteActive(12, false);
							this.spriteManager.setSpriteActive(13, false);
							this.popupState = 0;
						}
						break;
					case 8:
						if(this.spriteManager.justDown(12)) {
							Platform.reset();
							this.spriteManager.setSpriteActive(12, false);
							this.spriteManager.setSpriteActive(13, false);
							// Upgrade prices by button: 40000, 100000, 110000 and 170000 for rows
							// 0–3. Example: with score 120000, upgrading row 2 (hitIndex 9) leaves
							// 10000, sets level 2, saves and shows popup 9.
							int cost = 999999999;
							switch(this.hitIndex) {
							case 7:
								cost = 40000;
								break;
							case 8:
								cost = 100000;
								break;
							case 9:
								cost = 110000;
								break;
							case 10:
								cost = 170000;
								break;
							default:
								break;
							}

							if(score >= cost) {
								this.soundPlayer.queuePlay(1, 2);
								this.popupState = 9;
								score -= cost;
								weaponLevels[this.selectedWeapon] = 2;
								save();
							} else {
								this.popupState = 5;
							}
						} else if(this.spriteManager.justDown(13)) {
							Platform.reset();
							this.soundPlayer.queuePlay(1, 0);
							this.spriteManager.setSpriteActive(12, false);
							this.spriteManager.setSpriteActive(13, false);
							this.popupState = 0;
						}
						break;
					default:
						break;
					}

					// Re-lays out the page once a popup closes, so changed weaponLevels,
					// `reloadUses` or `score` show at once.
					if(this.popupState == 0) {
						// setMode also calls clearInputs, so the tap that closed the popup is
						// dropped along with the old layout.
						this.setMode(this.mode);
					}
				} else {
					// On a new press every rect is tested. Slots 0–1, and rows 3–6 that are owned,
					// start a drag. Rect 2 opens the reload confirmation while reloadUses is below
					// 5, and buttons 7–10 open buy or upgrade for their row.
					if(this.spriteManager.justPressed() && !this.dragging) {
						this.touchX = this.spriteManager.getTouchX();
						this.touchY = this.spriteManager.getTouchY();
						Point point = new Point(this.touchX, this.touchY);

						for(i = 0; i < this.hitRects.size(); ++i) {
							Rect rect = (Rect)this.hitRects.get(i);
							if(containsPoint(rect, point)) {
								this.hitIndex = i;
								if(i < 2) {
									this.dragging = true;
									this.dragStartX = this.touchX;
									this.dragStartY = this.touchY;
									// The pressed sprite is copied into sprite 11, the drag ghost
									// that moveDragRect moves and that setMode(4) hides again.
									this.spriteManager.copyToDragSlot(i);
									this.spriteManager.setSpriteActive(11, true);
								} else if(i == 2) {
									if(reloadUses < 5) {
										this.popupState = 3;
										this.setMode(this.mode);
										// setMode(4) deactivates sprites 12 and 13, so they are
										// activated only after the relayout.
										this.spriteManager.setSpriteActive(12, true);
										this.spriteManager.setSpriteActive(13, true);
									}
								} else if(i < 7) {
									this.selectedWeapon = i - 3;
									if(weaponLevels[this.selectedWeapon] != 0) {
										this.dragging = true;
										this.dragStartX = this.touchX;
										this.dragStartY = this.touchY;
										this.spriteManager.copyToDragSlot(i);
										this.spriteManager.setSpriteActive(11, true);
									}
								} else {
									this.selectedWeapon = i - 7;
									if(weaponLevels[this.selectedWeapon] == 0) {
										this.popupState = 6;
									} else if(weaponLevels[this.selectedWeapon] == 1) {
										this.popupState = 8;
									}

									if(weaponLevels[this.selectedWeapon] <= 1) {
										this.setMode(this.mode);
										this.spriteManager.setSpriteActive(12, true);
										this.spriteManager.setSpriteActive(13, true);
									}
								}
							}
						}
					} else if(this.spriteManager.isPressed() && this.dragging) {
						this.touchX = this.spriteManager.getTouchX();
						this.touchY = this.spriteManager.getTouchY();
						Platform.reset();
						String msg = "brifingstate   x:" + this.touchX;
						Platform.reset();
						msg = "brifingstate   y:" + this.touchY;
						Platform.reset();
						int deltaX = this.spriteManager.getTouchX() - this.dragStartX;
						int deltaY = this.spriteManager.getTouchY() - this.dragStartY;
						this.dragStartX = this.spriteManager.getTouchX();
						this.dragStartY = this.spriteManager.getTouchY();
						this.spriteManager.moveDragRect(deltaX, deltaY);
					} else if(this.spriteManager.justReleased() && this.dragging) {
						this.touchX = this.spriteManager.getTouchX();
						this.touchY = this.spriteManager.getTouchY();
						Point point = new Point(this.touchX, this.touchY);

						for(i = 0; i < this.hitRects.size(); ++i) {
							Rect rect = (Rect)this.hitRects.get(i);
							if(containsPoint(rect, point)) {
								String msg = "brifingstate      範囲内で離した:" + i + ":equipbtn:" + this.hitIndex;
								Platform.reset();
								// Dropping onto the rect it started from does nothing. Slots 0 and
								// 1 dropped on each other swap. A slot dropped on a row or its button
								// (i > 2) equips that row, (i-3)%4. A row dropped on slot 0 or 1 equips
								// `selectedWeapon`.
								if(this.hitIndex != i) {
									if(this.hitIndex == 0 && i == 1 || this.hitIndex == 1 && i == 0) {
										int swap = equippedWeapons[0];
										equippedWeapons[0] = equippedWeapons[1];
										equippedWeapons[1] = swap;
										this.soundPlayer.queuePlay(1, 1);
									} else if(this.hitIndex == 0 && i > 2) {
										if(canEquipSlot(0, i - 3)) {
											equippedWeapons[0] = (i - 3) % 4;
										}
									} else if(this.hitIndex == 1 && i > 2) {
										if(canEquipSlot(1, i - 3)) {
											equippedWeapons[1] = (i - 3) % 4;
										}
									} else {
										if(i == 0 && canEquipSlot(0, this.selectedWeapon)) {
											equippedWeapons[0] = this.selectedWeapon;
										}

										if(i == 1 && canEquipSlot(1, this.selectedWeapon)) {
											equippedWeapons[1] = this.selectedWeapon;
										}
									}
								}
							}
						}

						// Hides the ghost, clears the drag and lays the page out again so the slot
						// sprites show the new equippedWeapons.
						this.spriteManager.setSpriteActive(11, false);
						this.hitIndex = -1;
						this.dragging = false;
						this.setMode(this.mode);
					}

					if(this.tickCounter > 1) {
						this.tickCounter = 0;
					}

					if(this.spriteManager.justDown(14)) {
						this.soundPlayer.queuePlay(1, 0);
						this.subState = 0;
						this.spriteManager.setSpriteActive(14, false);
						this.setMode(1);
						// No save follows a drag on its own; this save when leaving the page
						// writes out the equipment changes.
						save();
					}
				}
			} else if(this.mode == 5) {
				// Mode 5 hands each frame to `selectScreen` until it goes inactive, then returns to
				// the main menu.
				if(this.selectScreen.isActive()) {
					this.selectScreen.update();
				} else if(!this.selectScreen.isActive()) {
					this.subState = 0;
					this.spriteManager.setSpriteActive(14, false);
					this.setMode(1);
				}
			} else if(this.mode == 6 && updateSlideIn()) {
				setScreen(this.nextScreen);
			}
		}

	}

	/**
	 * Records the new mode, clears pending input and lays out that mode's sprites. After the
	 * sprite id, setSpriteRects takes its arguments in drawTextureRegion's order: texture, view
	 * rect, then source rect. Modes 0, 5 and 6 get no layout here.
	 */
	private void setMode(int newMode) {
		this.mode = newMode;
		this.spriteManager.clearInputs();
		if(this.mode != 5 && this.mode != 0 && this.mode != 6) {
			// Back button, sprite 14, at the bottom-left, shared by modes 1–4.
			this.spriteManager.setSpriteRects(14, 2, this.scaleX(17), this.scaleY(409), this.scaleX(106), this.scaleY(54), 345, 121, 106, 54);
		}

		switch(this.mode) {
		case 1:
			this.spriteManager.setSpriteRects(0, 2, this.scaleX(492), this.scaleY(112), this.scaleX(270), this.scaleY(78), 1, 1, 270, 78);
			this.spriteManager.setSpriteRects(1, 2, this.scaleX(492), this.scaleY(216), this.scaleX(270), this.scaleY(78), 1, 1, 270, 78);
			this.spriteManager.setSpriteRects(2, 2, this.scaleX(492), this.scaleY(320), this.scaleX(270), this.scaleY(78), 1, 1, 270, 78);
			this.selectedIndex = 0;

			for(int stageIndex = 0; stageIndex < 8; ++stageIndex) {
				for(int level = 0; level < 2; ++level) {
					// Points at the stage after the furthest one cleared on either level, capped
					// at 7. If stages 0–3 are cleared the result is 4; if only stage 0 is cleared
					// it is 1.
					if(bestScores[level][stageIndex] > 0 && this.selectedIndex <= stageIndex) {
						this.selectedIndex = Math.min(7, stageIndex + 1);
					}
				}
			}
			break;
		case 2:
			this.spriteManager.setSpriteRects(0, 2, this.scaleX(107), this.scaleY(86), this.scaleX(270), this.scaleY(78), 1, 81, 270, 78);
			this.spriteManager.setSpriteRects(1, 2, this.scaleX(107), this.scaleY(161), this.scaleX(270), this.scaleY(78), 1, 81, 270, 78);
			this.spriteManager.setSpriteRects(2, 2, this.scaleX(107), this.scaleY(236), this.scaleX(270), this.scaleY(78), 1, 81, 270, 78);
			this.spriteManager.setSpriteRects(3, 2, this.scaleX(107), this.scaleY(311), this.scaleX(270), this.scaleY(78), 1, 81, 270, 78);
			this.spriteManager.setSpriteRects(4, 2, this.scaleX(425), this.scaleY(86), this.scaleX(270), this.scaleY(78), 1, 81, 270, 78);
			this.spriteManager.setSpriteRects(5, 2, this.scaleX(425), this.scaleY(161), this.scaleX(270), this.scaleY(78), 1, 81, 270, 78);
			this.spriteManager.setSpriteRects(6, 2, this.scaleX(425), this.scaleY(236), this.scaleX(270), this.scaleY(78), 1, 81, 270, 78);
			this.spriteManager.setSpriteRects(7, 2, this.scaleX(425), this.scaleY(311), this.scaleX(270), this.scaleY(78), 1, 81, 270, 78);

			// Stages 1–7 are hidden before unlocking; sprite 0 is not changed here.
			for(int index = 1; index < 8; ++index) {
				this.spriteManager.setSpriteActive(index, false);
			}

			// a cleared stage unlocks the next one; the last stage unlocks itself
			for(int level = 0; level < 2; ++level) {
				for(int stageIndex = 0; stageIndex < 8; ++stageIndex) {
					// Either level counts. Example: a positive bestScores[1][2] unlocks stage 3.
					if(bestScores[level][stageIndex] > 0) {
						if(stageIndex != 7) {
							this.spriteManager.setSpriteActive(stageIndex + 1, true);
						} else {
							this.spriteManager.setSpriteActive(stageIndex, true);
						}
					}
				}
			}
			break;
		case 3:
			this.spriteManager.setSpriteRects(0, 2, this.scaleX(266), this.scaleY(145), this.scaleX(270), this.scaleY(78), 1, 1, 270, 78);
			this.spriteManager.setSpriteRects(1, 2, this.scaleX(266), this.scaleY(265), this.scaleX(270), this.scaleY(78), 1, 1, 270, 78);
			// For stage 0 the second button keeps its current active state. For other stages it is
			// enabled only when `bestScores[0][stage]` is above 0.
			if(stage != 0) {
				this.spriteManager.setSpriteActive(1, false);
				if(bestScores[0][stage] > 0) {
					this.spriteManager.setSpriteActive(1, true);
				}
			}
			break;
		case 4:
			// Lays out the eleven shop sprites from hitRects, so each sprite's index is the same
			// as its hitRects index.
			for(int index = 0; index < 11; ++index) {
				Rect rect = (Rect)this.hitRects.get(index);
				if(this.popupState == 0 || index != 6) {
					if(index < 2) {
						int srcY = 0;
						if(index < 2) {
							srcY = equippedWeapons[index] * 92;
							// Source rows are 92 pixels apart in the order 1, 2, 3, 0; a value
							// outside 0–3 keeps weapon*92.
							switch(equippedWeapons[index]) {
							case 0:
								srcY = 277;
								break;
							case 1:
								srcY = 1;
								break;
							case 2:
								srcY = 93;
								break;
							case 3:
								srcY = 185;
								break;
							default:
								break;
							}
						}

						String msg = "equipWeapon[" + index + "]=" + equippedWeapons[index];
						Platform.reset();
						this.spriteManager.setSpriteRects(index, 4, rect.left, rect.top, rect.width(), rect.height(), 1, srcY, 286, 90);
					} else if(index == 2) {
						// The purchase button is laid out only while `reloadUses` is 4 or less,
						// matching the `< 5` check in update.
						if(reloadUses <= 4) {
							this.spriteManager.setSpriteRects(index, 3, rect.left, rect.top, rect.width(), rect.height(), 381, 47, 102, 45);
						}
					} else if(index < 7) {
						int weapon = index - 3;
						// Per weapon, the source x, y, width and height of its owned row plate.
						int[][] ownedRects = new int[][]{{1, 371, 198, 70}, {1, 177, 198, 66}, {1, 245, 190, 46}, {1, 293, 198, 76}};
						int[][] lockedRects = new int[][]{{289, 1, 190, 46}, {289, 49, 190, 76}};
						// `lockedRects` has two rows indexed by weapon-2, so only rows 2 and 3 may
						// have type 0 here; for rows 0 and 1 the index would be negative.
						if(weaponLevels[weapon] > 0) {
							String msg = "所持:" + index;
							Platform.reset();
							this.spriteManager.setSpriteRects(index, 3, rect.left, rect.top, rect.width(), rect.height(), ownedRects[weapon][0], ownedRects[weapon][1], ownedRects[weapon][2], ownedRects[weapon][3]);
						} else {
							this.spriteManager.setSpriteRects(index, 4, rect.left, rect.top, rect.width(), rect.height(), lockedRects[weapon - 2][0], lockedRects[weapon - 2][1], lockedRects[weapon - 2][2], lockedRects[weapon - 2][3]);
						}
					} else if(weaponLevels[index - 7] == 0) {
						String msg = "未所持:購入:" + index;
						Platform.reset();
						this.spriteManager.setSpriteRects(index, 3, rect.left, rect.top, rect.width(), rect.height(), 381, 47, 102, 45);
					} else if(weaponLevels[index - 7] == 1) {
						String msg = "所持:強化:" + index;
						Platform.reset();
						this.spriteManager.setSpriteRects(index, 3, rect.left, rect.top, rect.width(), rect.height(), 381, 1, 102, 45);
					}
				}
			}

			// Hides the drag ghost and places the confirmation buttons, 12 and 13, on texture 6.
			// Every call resets them to hidden, so a caller that opens a confirmation must
			// activate them afterwards.
			this.spriteManager.setSpriteActive(11, false);
			this.spriteManager.setSpriteRects(12, 6, this.scaleX(234), this.scaleY(287), this.scaleX(138), this.scaleY(66), 727, 1, 138, 66);
			this.spriteManager.setSpriteRects(13, 6, this.scaleX(439), this.scaleY(287), this.scaleX(138), this.scaleY(66), 867, 1, 138, 66);
			this.spriteManager.setSpriteActive(12, false);
			this.spriteManager.setSpriteActive(13, false);
			break;
		default:
			break;
		}

	}

	/**
	 * Returns true only when `weapon` is owned and in neither slot. Values above 3 are folded down
	 * by 4, so 4–7 refer to the same weaponLevels entries as 0–3. If the weapon is already in the
	 * other slot, the two slots are swapped here, written back with folded values, and false is
	 * returned so the caller does not overwrite them. A sound plays on success and on a swap.
	 */
	private static boolean canEquipSlot(int slot, int weapon) {
		int first = equippedWeapons[0];
		int second = equippedWeapons[1];
		if(weapon > 3) {
			weapon -= 4;
		}

		if(first > 3) {
			first -= 4;
		}

		if(second > 3) {
			second -= 4;
		}

		boolean result;
		if(weaponLevels[weapon] == 0) {
			result = false;
		} else {
			// Example: with slots holding 0 and 2, putting weapon 2 in slot 0 fails this test.
			// Slot 0 holds 0, not 2, so the next branch swaps the slots to 2 and 0 and returns
			// false. Putting weapon 2 in slot 1 instead reaches the last branch and changes
			// nothing.
			if(first != weapon && second != weapon) {
				result = true;
			} else if(equippedWeapons[slot] != weapon) {
				// already equipped in the other slot: swap both slots instead
				soundPlayer.queuePlay(1, 1);
				equippedWeapons[0] = second;
				equippedWeapons[1] = first;
				result = false;
			} else {
				result = false;
			}

			if(result) {
				soundPlayer.queuePlay(1, 1);
			}
		}

		return result;
	}

	/**
	 * Strict comparisons exclude every edge. For the rect spanning 657 to 759, x 657 and x 759
	 * miss while 658 hits.
	 */
	private static boolean containsPoint(Rect rect, Point point) {
		int x = point.x;
		int y = point.y;
		return rect.left < x && rect.left + rect.width() > x && rect.top < y && rect.top + rect.height() > y;
	}

	/**
	 * The cast to float comes before the division so that a value smaller than designWidth does
	 * not truncate to 0; the product is then truncated toward zero. Example: with a design width
	 * of 800 and a view 1280 wide, 657 becomes 1051.2 and returns 1051.
	 */
	private static int scaleX(int value) {
		return (int)((float)value / Platform.designWidth * Platform.getViewWidth());
	}

	/**
	 * Same conversion on the vertical axis. Example: with a design height of 480 and a view 720
	 * high, 423 becomes 634.5 and returns 634.
	 */
	private static int scaleY(int value) {
		return (int)((float)value / Platform.designHeight * Platform.getViewHeight());
	}
}
