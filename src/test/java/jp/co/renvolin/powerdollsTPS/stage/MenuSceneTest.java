/*
 * Starts the game at the title with GameHarness and follows the menu's paths. These cover the
 * first tap opening the menu, Continue from a seeded save, and New Game through difficulty, manual
 * and prologue into a battle. They also cover the options screen, whose test writes option.sav and
 * starts a second harness to see the values come back.
 */
package jp.co.renvolin.powerdollsTPS.stage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.renvolin.powerdollsTPS.GameHarness;
import jp.co.renvolin.powerdollsTPS.actor.BattleScene;
import jp.co.renvolin.powerdollsTPS.sound.Config;
import jp.co.renvolin.powerdollsTPS.sound.Platform;

@RunWith(RobolectricTestRunner.class)
public class MenuSceneTest {

	@Test
	public void titlePlaysBgm0AndATapOpensTheMenuWithoutContinue() throws Exception {
		final GameHarness h = new GameHarness();
		h.frames(2);
		assertTrue(h.scene() instanceof MenuScene);
		assertTrue(h.played("bgm0"));
		assertFalse(h.input().isSpriteActive(0));
		h.tap(400, 300);
		assertTrue(h.input().isSpriteActive(0));
		// With no save written, sprite 1 stays hidden while sprites 0 and 2 show.
		assertFalse(h.input().isSpriteActive(1));
		assertTrue(h.input().isSpriteActive(2));
		h.tap(70, 436);
		assertFalse(h.input().isSpriteActive(0));
		h.close();
	}

	@Test
	public void continueOpensTheBriefingForTheSavedStageAndDifficulty() {
		GameProgressTest.seed(() -> {
			GameProgress.savedStage = 3;
			GameProgress.savedDifficulty = 1;
		});
		final GameHarness h = new GameHarness();
		h.frames(2);
		h.tap(400, 300);
		h.tap(400, 240);
		assertTrue(h.until(() -> h.scene() instanceof BriefingScreen, 40));
		// The briefing takes its stage and difficulty from savedStage and savedDifficulty.
		assertEquals(3, GameProgress.stage);
		assertEquals(1, GameProgress.difficulty);
		h.close();
	}

	@Test
	public void newGameRunsDifficultyManualAndPrologueIntoTheFirstMission() {
		final GameHarness h = new GameHarness();
		h.frames(2);
		h.tap(400, 300);
		h.tap(400, 180);
		h.tap(400, 300);
		assertTrue(h.until(() -> h.scene() instanceof ResultScene, 40));
		assertEquals(0, GameProgress.stage);
		// The difficulty picked at 400, 300 gives difficulty 1 for stage index 0.
		assertEquals(1, GameProgress.difficulty);
		h.frames(30);
		assertFalse(h.input().isSpriteActive(0));
		// Nine taps on the right page forward until sprite 1 hides, and one tap on the left brings
		// it back.
		for (int i = 0; i < 9; i++) {
			h.tap(720, 220);
		}
		assertFalse(h.input().isSpriteActive(1));
		h.tap(70, 220);
		assertTrue(h.input().isSpriteActive(1));
		h.tap(736, 36);
		h.frames(60);
		h.tap(400, 240);
		h.tap(400, 240);
		assertTrue(h.scene() instanceof ResultScene);
		h.tap(400, 240);
		assertTrue(h.until(() -> h.scene() instanceof BattleScene, 40));
		h.close();
	}

	@Test
	public void optionsApplyAtOnceAreSavedAndComeBackAtTheNextStart() {
		GameHarness h = new GameHarness();
		h.frames(2);
		h.tap(400, 300);
		h.tap(400, 300);
		h.tap(400, 140);
		// The tap at 530, 153 mutes all four channels, and the next two taps raise channels 0 and
		// 2 to one and two thirds.
		h.tap(530, 153);
		for (int ch = 0; ch < 4; ch++) {
			assertEquals(0f, h.volume(ch), 0f);
		}
		h.tap(395, 153);
		h.tap(421, 213);
		assertEquals(1 / 3f, h.volume(0), 1e-6f);
		assertEquals(2 / 3f, h.volume(2), 1e-6f);
		h.tap(70, 436);
		h.tap(400, 244);
		h.tap(548, 236);
		assertEquals(4, Config.getLookSensitivity());
		h.tap(70, 436);
		h.tap(400, 348);
		h.tap(720, 220);
		assertEquals(1, GameHarness.get(GameHarness.get(h.scene(), "selectScreen"), "index"));
		h.tap(736, 36);
		h.tap(70, 436);
		h.frames(2);
		assertTrue(h.input().isSpriteActive(0));
		// The whole option file is eight bytes, compared exactly as written.
		assertArrayEquals(new byte[] {0, 1, 1, 2, 3, 4, 0, 1}, Platform.readFile("option.sav"));
		h.close();
		// A fresh harness must restore sensitivity 4 and volume 1/3 from the saved file.
		h = new GameHarness();
		assertEquals(4, Config.getLookSensitivity());
		assertEquals(1 / 3f, h.volume(0), 1e-6f);
		h.close();
	}
}
