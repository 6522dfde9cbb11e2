/*
 * Runs a touch-driven menu with three sub-screens: an options page, a second settings page and a
 * paged viewer whose pages slide in. Every screen is a flat list of rectangles whose action
 * decides what a tap does. update() hit-tests taps against these lists, and draw() renders them
 * from the shared layouts table, adding offset to every texture index. reset() must run before
 * open(), because it places the home button and sets the inactive state 5. Choosing the home
 * button on the main menu writes the settings to "option.sav" on the next update and then goes
 * inactive.
 */
package jp.co.renvolin.powerdollsTPS.stage;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.render.TextureHelper;
import jp.co.renvolin.powerdollsTPS.sound.Config;
import jp.co.renvolin.powerdollsTPS.sound.Platform;

/**
 * A screen's state, its item arrays and the viewer's index and scroll are instance fields, but the
 * settings bytes, sound player and touch source come from Config, so option changes here take
 * effect wherever those are read.
 */
public final class SelectScreen extends Config {

	private int selection = 0;
	// Texture regions: source x, source y, width, height, texture index (added to offset)
	private static int[][] layouts;

	static {
		// Entry 4 of each row is a texture index relative to offset. Entries 2 and 3 give both the
		// source size and, after scaling, the on-screen and hit-test size.
		layouts = new int[30][];
		layouts[0] = new int[]{345, 121, 106, 54, 1};
		layouts[1] = new int[]{169, 161, 166, 46, 1};
		layouts[2] = new int[]{169, 209, 166, 46, 1};
		layouts[3] = new int[]{169, 257, 166, 46, 1};
		layouts[4] = new int[]{274, 3, 222, 62, 1};
		layouts[5] = new int[]{1, 457, 198, 54, 2};
		layouts[6] = new int[]{323, 1, 188, 54, 0};
		layouts[7] = new int[]{323, 57, 46, 22, 0};
		layouts[8] = new int[]{371, 57, 58, 22, 0};
		layouts[9] = new int[]{323, 81, 22, 22, 0};
		layouts[10] = new int[]{347, 81, 22, 22, 0};
		layouts[11] = new int[]{371, 81, 22, 22, 0};
		layouts[12] = new int[]{395, 81, 22, 22, 0};
		layouts[13] = new int[]{419, 81, 22, 22, 0};
		layouts[14] = new int[]{443, 81, 22, 22, 0};
		layouts[15] = new int[]{323, 284, 75, 26, 0};
		layouts[16] = new int[]{323, 312, 75, 26, 0};
		layouts[17] = new int[]{323, 340, 75, 26, 0};
		layouts[18] = new int[]{323, 368, 75, 26, 0};
		layouts[19] = new int[]{1, 1, 320, 150, 2};
		layouts[20] = new int[]{1, 153, 320, 150, 2};
		layouts[21] = new int[]{1, 305, 320, 150, 2};
		layouts[22] = new int[]{323, 1, 160, 150, 2};
		layouts[23] = new int[]{323, 153, 160, 150, 2};
		layouts[24] = new int[]{1, 1, 320, 252, 0};
		layouts[25] = new int[]{1, 255, 320, 252, 0};
		layouts[26] = new int[]{1, 1, 270, 78, 1};
		layouts[27] = new int[]{771, 161, 126, 38, 5};
		layouts[28] = new int[]{771, 241, 134, 38, 5};
		layouts[29] = new int[]{771, 201, 110, 38, 5};
	}

	/**
	 * 0 is the main menu, 1 and 2 are settings pages, 3 is the viewer, 4 saves and closes, and 5
	 * is inactive.
	 */
	private int state;
	/**
	 * Number of valid entries in the item arrays; each buildScreen call resets it, so an item list
	 * never carries over between screens.
	 */
	private int count;
	private int homeX;
	private int homeY;
	private int offset = 0;
	/**
	 * Parallel arrays indexed by item number. Forty-two is the capacity, and the largest screen
	 * (state 1) uses twenty of it.
	 */
	private int[] itemX = new int[42];
	private int[] itemY = new int[42];
	private int[] itemW = new int[42];
	private int[] itemH = new int[42];
	private int[] itemLayout = new int[42];
	// 0 = decoration, 1 = go to screen, 2 = set option, 3 = page step
	private int[] itemAction = new int[42];
	private int[] itemSlot = new int[42];
	/**
	 * For action 1 this is the target state, for action 2 the byte written into
	 * settingBytes[itemSlot], and for action 3 the page step of +1 or -1.
	 */
	private int[] itemValue = new int[42];
	/**
	 * Viewer page from 0 to 9; only reset() clears it, so reopening the viewer returns to the last
	 * page.
	 */
	private int index;
	/**
	 * Slide progress: ±1 right after a page turn, eased to 0 in update(); draw() shifts pages by
	 * scroll × 800 design units.
	 */
	private float scroll;
	private final int slotLimit = 158;

	/**
	 * Replaces the item list with the one for newState. Item order matters: hit-testing takes the
	 * first matching non-decoration item, and the state-3 draw loop treats items 0 and 1 as the
	 * page arrows.
	 */
	private void buildScreen(int newState) {
		this.state = newState;
		this.count = 0;
		if (this.state == 0) {
			// Centres the 270-wide title bar (layout 26): the view width minus the scaled width,
			// halved.
			int titleX = Platform.getViewWidth() - Platform.scaleToView(270);
			titleX /= 2;
			addItem(Platform.scaleToView(585), Platform.scaleToView(8), 4, 0, 0, 0);
			addItem(titleX, Platform.scaleToView(100), 26, 0, 0, 0);
			addItem(titleX, Platform.scaleToView(204), 26, 0, 0, 0);
			addItem(titleX, Platform.scaleToView(308), 26, 0, 0, 0);
			int buttonX = Platform.getViewWidth() - Platform.scaleToView(166);
			buttonX /= 2;
			// The 46-high buttons sit inside the 78-high bars, e.g. bar y 100 plus (78 − 46) / 2 ≈
			// 117. They are added after the bars, but since bars are decorations the hit scan
			// passes over them.
			addItem(buttonX, Platform.scaleToView(117), 1, 1, 0, 1);
			addItem(buttonX, Platform.scaleToView(221), 2, 1, 0, 2);
			addItem(buttonX, Platform.scaleToView(325), 3, 1, 0, 3);
			// Home button with target 4, which makes the next update() save the settings and close
			// the screen.
			this.addItem(this.homeX, this.homeY, 0, 1, 0, 4);
		} else if (this.state == 1) {
			this.addItem(Platform.scaleToView(585), Platform.scaleToView(13), 5, 0, 0, 0);
			this.addItem(Platform.scaleToView(80), Platform.scaleToView(96), 19, 0, 0, 0);
			this.addItem(Platform.scaleToView(80), Platform.scaleToView(246), 20, 0, 0, 0);
			this.addItem(Platform.scaleToView(400), Platform.scaleToView(96), 21, 0, 0, 0);
			this.addItem(Platform.scaleToView(400), Platform.scaleToView(246), 22, 0, 0, 0);
			this.addItem(Platform.scaleToView(560), Platform.scaleToView(246), 23, 0, 0, 0);
			// Slot 1 is an on/off pair (1 and 0) that applyOptions() reads as a mute switch. Slots
			// 2 to 4 each take values 0 to 3.
			this.addItem(Platform.scaleToView(373), Platform.scaleToView(142), 7, 2, 1, 1);
			this.addItem(Platform.scaleToView(509), Platform.scaleToView(142), 8, 2, 1, 0);
			this.addItem(Platform.scaleToView(337), Platform.scaleToView(202), 9, 2, 2, 0);
			this.addItem(Platform.scaleToView(410), Platform.scaleToView(202), 10, 2, 2, 1);
			this.addItem(Platform.scaleToView(483), Platform.scaleToView(202), 11, 2, 2, 2);
			this.addItem(Platform.scaleToView(556), Platform.scaleToView(202), 12, 2, 2, 3);
			this.addItem(Platform.scaleToView(337), Platform.scaleToView(263), 9, 2, 3, 0);
			this.addItem(Platform.scaleToView(410), Platform.scaleToView(263), 10, 2, 3, 1);
			this.addItem(Platform.scaleToView(483), Platform.scaleToView(263), 11, 2, 3, 2);
			this.addItem(Platform.scaleToView(556), Platform.scaleToView(263), 12, 2, 3, 3);
			this.addItem(Platform.scaleToView(337), Platform.scaleToView(324), 9, 2, 4, 0);
			this.addItem(Platform.scaleToView(410), Platform.scaleToView(324), 10, 2, 4, 1);
			this.addItem(Platform.scaleToView(483), Platform.scaleToView(324), 11, 2, 4, 2);
			this.addItem(Platform.scaleToView(556), Platform.scaleToView(324), 12, 2, 4, 3);
			// Back-to-menu button; unlike the main menu's, it targets state 0.
			this.addItem(this.homeX, this.homeY, 0, 1, 0, 0);
		} else if (this.state == 2) {
			this.addItem(Platform.scaleToView(80), Platform.scaleToView(112), 24, 0, 0, 0);
			this.addItem(Platform.scaleToView(400), Platform.scaleToView(112), 25, 0, 0, 0);
			this.addItem(Platform.scaleToView(585), Platform.scaleToView(13), 6, 0, 0, 0);
			this.addItem(Platform.scaleToView(373), Platform.scaleToView(165), 7, 2, 6, 1);
			this.addItem(Platform.scaleToView(509), Platform.scaleToView(165), 8, 2, 6, 0);
			this.addItem(Platform.scaleToView(313), Platform.scaleToView(225), 10, 2, 5, 0);
			this.addItem(Platform.scaleToView(369), Platform.scaleToView(225), 11, 2, 5, 1);
			this.addItem(Platform.scaleToView(425), Platform.scaleToView(225), 12, 2, 5, 2);
			this.addItem(Platform.scaleToView(481), Platform.scaleToView(225), 13, 2, 5, 3);
			this.addItem(Platform.scaleToView(537), Platform.scaleToView(225), 14, 2, 5, 4);
			this.addItem(Platform.scaleToView(337), Platform.scaleToView(284), 15, 2, 7, 0);
			this.addItem(Platform.scaleToView(413), Platform.scaleToView(284), 16, 2, 7, 1);
			this.addItem(Platform.scaleToView(489), Platform.scaleToView(284), 17, 2, 7, 2);
			this.addItem(Platform.scaleToView(565), Platform.scaleToView(284), 18, 2, 7, 3);
			this.addItem(this.homeX, this.homeY, 0, 1, 0, 0);
		} else if (this.state == 3) {
			// This screen places its items with the proportional scaleX/scaleY instead of
			// Platform.scaleToView.
			int nextX = this.scaleX(665);
			int nextY = this.scaleY(201);
			int prevX = this.scaleX(7);
			int prevY = this.scaleY(201);
			int backX = this.scaleX(681);
			int backY = this.scaleY(17);
			// The next and previous arrows must stay items 0 and 1, because draw() hides them by
			// those positions.
			this.addItem(nextX, nextY, 27, 3, 0, 1);
			this.addItem(prevX, prevY, 28, 3, 0, -1);
			this.addItem(backX, backY, 29, 1, 0, 0);
		}
	}

	/**
	 * Appends one item with no bounds check, so a screen with more than 42 items would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private void addItem(int x, int y, int layout, int action, int slot, int value) {
		this.itemX[this.count] = x;
		this.itemY[this.count] = y;
		this.itemW[this.count] = Platform.scaleToView(layouts[layout][2]);
		this.itemH[this.count] = Platform.scaleToView(layouts[layout][3]);
		this.itemLayout[this.count] = layout;
		this.itemAction[this.count] = action;
		this.itemSlot[this.count] = slot;
		this.itemValue[this.count] = value;
		++this.count;
	}

	/**
	 * Maps a design-space coordinate to view pixels proportionally, truncating toward zero. For
	 * example, a design width of 800 and a 1280-pixel view turn 665 into 1064.
	 */
	private static int scaleX(int x) {
		return (int) ((float) x / Platform.designWidth * Platform.getViewWidth());
	}

	private static int scaleY(int y) {
		return (int) ((float) y / Platform.designHeight * Platform.getViewHeight());
	}

	/**
	 * When setting byte 1 is nonzero, passes byte 2 with 0, byte 3 with both 1 and 2, and byte 4
	 * with 3 to setChannelVolume. When it is zero, all four calls pass 0, which is how the on/off
	 * option mutes sound.
	 */
	public static void applyOptions() {
		if (settingBytes[1] != 0) {
			soundPlayer.setChannelVolume(settingBytes[2], 0);
			soundPlayer.setChannelVolume(settingBytes[3], 1);
			soundPlayer.setChannelVolume(settingBytes[3], 2);
			soundPlayer.setChannelVolume(settingBytes[4], 3);
		} else {
			soundPlayer.setChannelVolume(0, 0);
			soundPlayer.setChannelVolume(0, 1);
			soundPlayer.setChannelVolume(0, 2);
			soundPlayer.setChannelVolume(0, 3);
		}

	}

	/**
	 * Copies the first eight saved bytes into settingBytes. A missing file or one shorter than
	 * eight bytes leaves the current settings untouched.
	 */
	public static void loadOptions() {
		byte[] data = Platform.readFile("option.sav");
		if (data != null && data.length >= 8) {
			for (int i = 0; i < 8; ++i) {
				settingBytes[i] = data[i];
			}
		}
	}

	public final int getSelection() {
		return this.selection;
	}

	/**
	 * selection is only stored for getSelection(); offset shifts every texture index used in
	 * draw().
	 */
	public final void open(int offset, int selection) {
		this.selection = selection;
		this.offset = offset;
		this.buildScreen(0);
	}

	public final void draw(GL10 gl) {
		if (this.isActive()) {
			if (this.state == 3) {
				// Pages 0 to 7 take their picture from texture 3 and their text from texture 4,
				// while pages 8 and 9 use textures 4 and 5, so both tables need ten rows.
				int[][] imageRegions = new int[][]{{1, 1}, {1, 257}, {1, 513}, {1, 769}, {417, 1}, {417, 257}, {417, 513}, {417, 769}, {1, 1}, {417, 1}};
				int[][] textRegions = new int[][]{{1, 257}, {1, 417}, {1, 577}, {1, 737}, {417, 257}, {417, 417}, {417, 577}, {417, 737}, {1, 1}, {417, 1}};
				gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
				TextureHelper.drawTextureRegion(gl, 6 + this.offset, this.scaleX(0), this.scaleY(0), 1, 1, this.scaleX(800), this.scaleY(480), 800, 480);
				TextureHelper.drawTextureRegion(gl, 5 + this.offset, this.scaleX(148), this.scaleY(0), 1, 161, this.scaleX(504), this.scaleY(480), 504, 480);
				// At scroll 0 the page rests at x 193. At scroll 0.5 it sits at 593 and the
				// neighbour at −207, so the two pages stay 800 apart as they slide.
				int slideX = (int) (this.scroll * 800.0F) + 193;
				gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
				if (this.index <= 7) {
					TextureHelper.drawTextureRegion(gl, 3 + this.offset, this.scaleX(slideX), this.scaleY(49), imageRegions[this.index][0], imageRegions[this.index][1], this.scaleX(414), this.scaleY(254), 414, 254);
					TextureHelper.drawTextureRegion(gl, 4 + this.offset, this.scaleX(slideX), this.scaleY(313), textRegions[this.index][0], textRegions[this.index][1], this.scaleX(414), this.scaleY(158), 414, 158);
				} else {
					TextureHelper.drawTextureRegion(gl, 4 + this.offset, this.scaleX(slideX), this.scaleY(49), imageRegions[this.index][0], imageRegions[this.index][1], this.scaleX(414), this.scaleY(254), 414, 254);
					TextureHelper.drawTextureRegion(gl, 5 + this.offset, this.scaleX(slideX), this.scaleY(313), textRegions[this.index][0], textRegions[this.index][1], this.scaleX(414), this.scaleY(158), 414, 158);
				}
				// Page caption strips are stacked 40 pixels apart in texture 5; page 3, for
				// example, reads rows 281 to 318.
				TextureHelper.drawTextureRegion(gl, 5 + this.offset, this.scaleX(slideX) + 90, this.scaleY(9), 507, 40 * this.index + 161, this.scaleX(262), this.scaleY(38), 262, 38);
				// A positive scroll comes only from the next arrow, which has already raised index
				// to at least 1, so index − 1 stays in range.
				if (this.scroll > 0.0F) {
					if (this.index - 1 <= 7) {
						TextureHelper.drawTextureRegion(gl, 3 + this.offset, this.scaleX(slideX - 800), this.scaleY(49), imageRegions[this.index - 1][0], imageRegions[this.index - 1][1], this.scaleX(414), this.scaleY(254), 414, 254);
						TextureHelper.drawTextureRegion(gl, 4 + this.offset, this.scaleX(slideX - 800), this.scaleY(313), textRegions[this.index - 1][0], textRegions[this.index - 1][1], this.scaleX(414), this.scaleY(158), 414, 158);
					} else {
						TextureHelper.drawTextureRegion(gl, 4 + this.offset, this.scaleX(slideX - 800), this.scaleY(49), imageRegions[this.index - 1][0], imageRegions[this.index - 1][1], this.scaleX(414), this.scaleY(254), 414, 254);
						TextureHelper.drawTextureRegion(gl, 5 + this.offset, this.scaleX(slideX - 800), this.scaleY(313), textRegions[this.index - 1][0], textRegions[this.index - 1][1], this.scaleX(414), this.scaleY(158), 414, 158);
					}
					TextureHelper.drawTextureRegion(gl, 5 + this.offset, this.scaleX(slideX - 800) + 90, this.scaleY(9), 507, 40 * (this.index - 1) + 161, this.scaleX(262), this.scaleY(38), 262, 38);
				}

				// A negative scroll comes only from the previous arrow, which leaves index at most
				// 8, so index + 1 stays in range.
				if (this.scroll < 0.0F) {
					if (this.index + 1 <= 7) {
						TextureHelper.drawTextureRegion(gl, 3 + this.offset, this.scaleX(slideX + 800), this.scaleY(49), imageRegions[this.index + 1][0], imageRegions[this.index + 1][1], this.scaleX(414), this.scaleY(254), 414, 254);
						TextureHelper.drawTextureRegion(gl, 4 + this.offset, this.scaleX(slideX + 800), this.scaleY(313), textRegions[this.index + 1][0], textRegions[this.index + 1][1], this.scaleX(414), this.scaleY(158), 414, 158);
					} else {
						TextureHelper.drawTextureRegion(gl, 4 + this.offset, this.scaleX(slideX + 800), this.scaleY(49), imageRegions[this.index + 1][0], imageRegions[this.index + 1][1], this.scaleX(414), this.scaleY(254), 414, 254);
						TextureHelper.drawTextureRegion(gl, 5 + this.offset, this.scaleX(slideX + 800), this.scaleY(313), textRegions[this.index + 1][0], textRegions[this.index + 1][1], this.scaleX(414), this.scaleY(158), 414, 158);
					}
					TextureHelper.drawTextureRegion(gl, 5 + this.offset, this.scaleX(slideX + 800) + 90, this.scaleY(9), 507, 40 * (this.index + 1) + 161, this.scaleX(262), this.scaleY(38), 262, 38);
				}
			}

			for (int item = 0; item < this.count; ++item) {
				// Options not currently selected are dimmed
				if (this.itemAction[item] == 2 && settingBytes[this.itemSlot[item]] != this.itemValue[item]) {
					gl.glColor4f(0.5F, 0.5F, 0.5F, 1.0F);
				} else {
					gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
				}
				int srcX = layouts[this.itemLayout[item]][0];
				int srcY = layouts[this.itemLayout[item]][1];
				int srcW = layouts[this.itemLayout[item]][2];
				int srcH = layouts[this.itemLayout[item]][3];
				// In the viewer, the previous arrow is skipped on page 0 and the next arrow on
				// page 9; every other item is drawn as usual.
				if (this.state == 3) {
					// Hide the page arrows at the first and last page
					if (item == 1) {
						if (this.index <= 0) {
							continue;
						}
					} else if (item == 0) {
						if (this.index >= 9) {
							continue;
						}
					} else {
						TextureHelper.drawTextureRegion(gl, layouts[this.itemLayout[item]][4] + this.offset, this.itemX[item], this.itemY[item], srcX, srcY, this.itemW[item], this.itemH[item], srcW, srcH);
						continue;
					}
				}
				TextureHelper.drawTextureRegion(gl, layouts[this.itemLayout[item]][4] + this.offset, this.itemX[item], this.itemY[item], srcX, srcY, this.itemW[item], this.itemH[item], srcW, srcH);
			}
		}
	}

	/**
	 * Puts the screen in the inactive state 5, where update() and draw() do nothing until open()
	 * is called.
	 */
	public final void reset() {
		this.selection = 0;
		this.state = 5;
		this.offset = 0;
		// Home button position, used by buildScreen for states 0 to 2; open() before reset() would
		// place it at 0,0.
		this.homeX = Platform.scaleToView(17);
		this.homeY = Platform.scaleToView(409);
		this.index = 0;
		this.scroll = 0.0F;
	}

	public final void update() {
		if (this.isActive()) {
			if (this.state != 5) {
				// State 4 has no items, so it lasts one update: the settings are saved, and
				// buildScreen(5) empties the list and deactivates the screen.
				if (this.state == 4) {
					Platform.saveFile("option.sav", Config.settingBytes);
					this.buildScreen(5);
				} else {
					// Acting only on a fresh press means holding a finger down triggers one
					// action, not one per frame.
					if (Config.spriteManager.justPressed()) {
						int touchX = Config.spriteManager.getTouchX();
						int touchY = Config.spriteManager.getTouchY();
						int item = 0;

						while (true) {
							if (item >= this.count) {
								break;
							}

							// Bounds are inclusive on all four edges, so a touch exactly on the
							// right or bottom edge still counts.
							if (this.itemX[item] <= touchX && this.itemX[item] + this.itemW[item] >= touchX && this.itemY[item] <= touchY && this.itemY[item] + this.itemH[item] >= touchY) {
								if (this.itemAction[item] == 1) {
									this.buildScreen(this.itemValue[item]);
									Config.soundPlayer.queuePlay(1, 0);
									break;
								} else if (this.itemAction[item] == 2) {
									// Options on state 1 are applied to the sound player at once.
									// Those set on state 2 are only stored in settingBytes and
									// saved on exit.
									Config.settingBytes[this.itemSlot[item]] = (byte) this.itemValue[item];
									if (this.state == 1) {
										applyOptions();
									}

									Config.soundPlayer.queuePlay(1, 0);
									break;
								} else if (this.itemAction[item] == 3) {
									// A step past either end is clamped back to 0 or 9 and ends
									// the scan with no sound and no slide.
									this.index += this.itemValue[item];
									if (this.index < 0) {
										this.index = 0;
										break;
									}

									if (this.index >= 10) {
										this.index = 9;
										break;
									}

									Config.soundPlayer.queuePlay(1, 0);
									// Sets scroll to ±1; the easing below runs in the same update,
									// so the first frame drawn already shows ±0.9.
									this.scroll = this.itemValue[item];
									break;
								}

								// A matched item with any non-zero action ends the scan;
								// decorations let it continue to items added later.
								if (this.itemAction[item] != 0) {
									break;
								}
							}

							++item;
						}
					}

					// Ease the page slide back to rest
					if (this.state == 3) {
						// Moves scroll 0.1 toward zero per update and clamps to exactly 0, so a
						// page turn settles in about ten updates.
						if (this.scroll < 0.0F) {
							this.scroll = Math.min(0.0F, this.scroll + 0.1F);
						} else if (this.scroll > 0.0F) {
							this.scroll = Math.max(0.0F, this.scroll - 0.1F);
						}
					}
				}
			}
		}
	}

	public final boolean isActive() {
		return this.state != 5;
	}
}
