/*
 * Drives the briefing hub through GameHarness taps and checks its modes, its mission list, weapon
 * customizing and the shop. Each test first writes a save with a stage to continue. It then walks
 * from the title through Continue into the hub and waits for mode 1. The fields set in that seed
 * decide which stages, weapons and points the test starts with. Purchases and equips are checked
 * in GameProgress and in the ints read back from save.sav.
 */
package jp.co.renvolin.powerdollsTPS.stage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.renvolin.powerdollsTPS.GameHarness;
import jp.co.renvolin.powerdollsTPS.actor.BattleScene;
import jp.co.renvolin.powerdollsTPS.render.TextureHelper;
import jp.co.renvolin.powerdollsTPS.sound.ByteReader;
import jp.co.renvolin.powerdollsTPS.sound.Platform;

@RunWith(RobolectricTestRunner.class)
public class BriefingScreenTest {
	/**
	 * Texture ids bound by the recording GL. Tests clear it and run one frame to count what that
	 * frame drew.
	 */
	private final List<Integer> bound = new ArrayList<>();
	private GameHarness h;

	/** Starts on a save with a stage to continue, taps Continue and waits for the hub's buttons. */
	private void briefing(final Runnable fields) {
		GameProgressTest.seed(() -> {
			GameProgress.savedStage = 1;
			fields.run();
		});
		h = new GameHarness(GameHarness.recordingBinds(bound));
		h.frames(2);
		h.tap(400, 300);
		h.tap(400, 240);
		// Mode 1 is the hub itself, and the wait allows up to 80 frames for the scene to switch.
		assertTrue(h.until(() -> h.scene() instanceof BriefingScreen && mode() == 1, 80));
	}

	private int mode() {
		return (Integer) GameHarness.get(h.scene(), "mode");
	}

	private int popup() {
		return (Integer) GameHarness.get(h.scene(), "popupState");
	}

	/** Ints of save.sav from the given index on (index 53 is the first weapon's state). */
	private static int[] saved(final int from, final int count) {
		final ByteReader reader = new ByteReader(Platform.readFile("save.sav"));
		// Reads from + count ints from the start of the file and keeps the last count. For
		// example, saved(57, 2) gives the two equipped slots.
		final int[] values = new int[from + count];
		for (int i = 0; i < values.length; i++) {
			values[i] = reader.readInt();
		}
		return java.util.Arrays.copyOfRange(values, from, values.length);
	}

	@Test
	public void hubPlaysBgm1AndLeadsToMissionCustomizeOptionAndBack() throws Exception {
		briefing(() -> { });
		assertTrue(h.played("bgm1"));
		h.tap(627, 151);
		assertEquals(2, mode());
		// The tap at 70, 436 returns to the hub from each mode. A back tap from the hub itself
		// leaves for the title menu.
		h.tap(70, 436);
		h.tap(627, 255);
		assertEquals(4, mode());
		h.tap(70, 436);
		h.tap(627, 359);
		assertEquals(5, mode());
		h.tap(70, 436);
		h.frames(2);
		assertEquals(1, mode());
		h.tap(70, 436);
		assertTrue(h.until(() -> h.scene() instanceof MenuScene, 40));
		h.close();
	}

	@Test
	public void missionSelectShowsRankIconsOfOpenStagesAndStartsTheChosenStage() {
		briefing(() -> GameProgress.bestScores[0][0] = 1500);
		h.tap(627, 151);
		bound.clear();
		h.frames(1);
		// Baseline count of texture 2 binds with no grades set, used to measure the rank icons.
		final int plain = Collections.frequency(bound, TextureHelper.getTextureId(2));
		GameProgress.bestGrades[0][0] = 1;
		GameProgress.bestGrades[1][1] = 3;
		GameProgress.bestGrades[0][5] = 0;
		bound.clear();
		h.frames(1);
		// Three grades were set, yet texture 2 is bound only two more times.
		assertEquals(plain + 2, Collections.frequency(bound, TextureHelper.getTextureId(2)));
		h.tap(242, 200);
		assertEquals(3, mode());
		h.tap(400, 184);
		assertTrue(h.until(() -> h.scene() instanceof BattleScene, 40));
		// The stage picked at 242, 200 starts as stage index 1 on difficulty 0.
		assertEquals(1, GameProgress.stage);
		assertEquals(0, GameProgress.difficulty);
		h.close();
	}

	@Test
	public void stagesOpenAfterAClearOnEitherDifficultyAndTheSecondDifficultyAfterAClearOnTheFirst() {
		briefing(() -> GameProgress.bestScores[1][2] = 1);
		h.tap(627, 151);
		final boolean[] shown = new boolean[8];
		for (int i = 0; i < 8; i++) {
			shown[i] = h.input().isSpriteActive(i);
		}
		// Only stage sprites 0 and 3 show: a clear of index 2 on difficulty 1 opens index 3.
		assertArrayEquals(new boolean[] {true, false, false, true, false, false, false, false}, shown);
		h.tap(242, 350);
		// With no clear on difficulty 0 yet, sprite 1 stays hidden after the pick at 242, 350.
		assertFalse(h.input().isSpriteActive(1));
		h.tap(70, 436);
		GameProgress.bestScores[0][3] = 1;
		GameProgress.bestScores[0][6] = 1;
		// The list is reopened after the fields change, so it reads them again.
		h.tap(70, 436);
		h.tap(627, 151);
		assertTrue(h.input().isSpriteActive(4) && h.input().isSpriteActive(7));
		// Clears of indexes 3 and 6 open 4 and 7, but not 5 or 6.
		assertFalse(h.input().isSpriteActive(5) || h.input().isSpriteActive(6));
		h.tap(242, 350);
		assertTrue(h.input().isSpriteActive(1));
		h.tap(70, 436);
		h.tap(242, 125);
		assertTrue(h.input().isSpriteActive(1));
		h.close();
	}

	@Test
	public void customizeDragsOwnedWeaponsIntoTheSlotsAndNeverEquipsOneTwice() {
		// Weapon 2 is owned at level 1, while weapon 3 is left at the reset level.
		briefing(() -> GameProgress.weaponLevels[2] = 1);
		h.tap(627, 255);
		// The dragged copy moves alone: the slot stays in place until the drop.
		final Rect slot = new Rect(((Rect[]) GameHarness.get(h.input(), "bounds"))[0]);
		h.touch(MotionEvent.ACTION_DOWN, 200, 110);
		h.frames(1);
		h.touch(MotionEvent.ACTION_MOVE, 300, 220);
		h.frames(1);
		assertEquals(slot, ((Rect[]) GameHarness.get(h.input(), "bounds"))[0]);
		h.touch(MotionEvent.ACTION_UP, 300, 220);
		h.frames(1);
		assertArrayEquals(new int[] {1, 0}, GameProgress.equippedWeapons);
		h.drag(500, 250, 200, 100);
		assertArrayEquals(new int[] {2, 0}, GameProgress.equippedWeapons);
		h.drag(500, 330, 200, 100);
		// The weapon at 500, 330 is not owned, so dragging it changes nothing.
		assertArrayEquals(new int[] {2, 0}, GameProgress.equippedWeapons);
		h.drag(500, 80, 200, 100);
		// Putting weapon 0 into the first slot moves weapon 2 to the second, so no weapon fills
		// both slots.
		assertArrayEquals(new int[] {0, 2}, GameProgress.equippedWeapons);
		h.tap(70, 436);
		// Leaving customize writes the save, where ints 57 and 58 are the equipped slots.
		assertArrayEquals(new int[] {0, 2}, saved(57, 2));
		h.close();
	}

	@Test
	public void shopBuysAfterYesNotAfterNoAndWritesTheSave() throws Exception {
		briefing(() -> GameProgress.score = 20000);
		h.tap(627, 255);
		h.tap(700, 240);
		// Popup 6 asks for a yes or no, and the tap at 500, 320 declines without buying.
		assertEquals(6, popup());
		h.tap(500, 320);
		assertEquals(0, popup());
		assertEquals(0, GameProgress.weaponLevels[2]);
		h.tap(700, 240);
		h.tap(300, 320);
		assertEquals(7, popup());
		assertTrue(h.played("se2"));
		// Weapon 2 reaches level 1 and the score drops from 20000 to 5000, a price of 15000.
		assertArrayEquals(new int[] {1, 1, 1, 0, 0, 1, 2, 5000}, saved(53, 8));
		h.close();
	}

	@Test
	public void shopPricesEachStepAndAShortfallShowsNotEnoughPointsAndChangesNothing() {
		briefing(() -> { });
		h.tap(627, 255);
		// Each pair is a shop row's y and that step's price. A row listed several times is bought
		// that many times, each at its next price.
		final int[][] steps = {{238, 15000}, {238, 110000}, {323, 25000}, {323, 170000}, {68, 40000}, {153, 100000},
			{410, 20000}, {410, 40000}, {410, 80000}};
		for (int[] step : steps) {
			// One point short shows popup 5 and leaves the score alone, while the exact price
			// spends it down to 0.
			GameProgress.score = step[1] - 1;
			h.tap(700, step[0]);
			h.tap(300, 320);
			assertEquals(5, popup());
			assertEquals(step[1] - 1, GameProgress.score);
			h.tap(400, 240);
			GameProgress.score = step[1];
			h.tap(700, step[0]);
			h.tap(300, 320);
			assertEquals(0, GameProgress.score);
			h.tap(400, 240);
		}
		assertArrayEquals(new int[] {2, 2, 2, 2}, GameProgress.weaponLevels);
		// The three purchases on row 410 take reloadUses to 5.
		assertEquals(5, GameProgress.reloadUses);
		h.tap(700, 410);
		h.tap(700, 68);
		// Rows already at their top step open no popup.
		assertEquals(0, popup());
		h.close();
	}
}
