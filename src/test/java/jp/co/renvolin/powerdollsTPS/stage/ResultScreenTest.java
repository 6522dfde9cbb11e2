/*
 * Opens screen 4 after the last mission and checks the staff roll, its skip, and where taps lead
 * afterwards. ending sets stage index 7 on difficulty 1 and whether the ending was a replay. The
 * tests then wait on the scene's private state: 1 within 310 frames, then 3 for the results. The
 * other tests check the roll on a taller view, the panel slide-in, and that the ending music plays
 * again when queued after it ends.
 */
package jp.co.renvolin.powerdollsTPS.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.renvolin.powerdollsTPS.GameHarness;
import jp.co.renvolin.powerdollsTPS.StubGL;
import jp.co.renvolin.powerdollsTPS.render.TextureHelper;
import jp.co.renvolin.powerdollsTPS.sound.Config;
import jp.co.renvolin.powerdollsTPS.sound.Platform;
import jp.co.renvolin.powerdollsTPS.sound.SoundPlayer;

@RunWith(RobolectricTestRunner.class)
public class ResultScreenTest {

	/** The game after the last mission's result: stage index 7 on the given difficulty. */
	private static GameHarness ending(final boolean replayed, final GL10 gl) {
		final GameHarness h = new GameHarness(gl);
		h.frames(2);
		// These fields are set after two frames of the title, so setScreen(4) opens the ending
		// with them.
		GameProgress.stage = 7;
		GameProgress.difficulty = 1;
		GameProgress.wasCleared = replayed;
		GameProgress.setScreen(4);
		h.frames(2);
		return h;
	}

	private static int state(final GameHarness h) {
		return (Integer) GameHarness.get(h.scene(), "state");
	}

	@Test
	public void staffRollRunsToTheResultsAndATapSavesAndReturnsToTheTitle() throws Exception {
		final GameHarness h = ending(false, StubGL.create());
		assertTrue(h.scene() instanceof ResultScreen);
		assertTrue(h.played("bgm8"));
		assertTrue(h.until(() -> state(h) == 1, 310));
		assertTrue(h.until(() -> state(h) == 3, 1500));
		h.tap(400, 240);
		h.tap(400, 240);
		assertTrue(h.until(() -> h.scene() instanceof MenuScene, 40));
		GameProgress.reset();
		GameProgress.load();
		// After the result taps, a reset and load show savedStage 6 and savedDifficulty 0 in the
		// save.
		assertEquals(6, GameProgress.savedStage);
		assertEquals(0, GameProgress.savedDifficulty);
		h.close();
	}

	@Test
	public void onATallerViewTheRollStartsBelowTheScreenAndThePanelsCloseWithoutAJump() {
		final GameHarness h = new GameHarness();
		h.frames(2);
		// A 960-pixel view is twice the 480 design height, so the roll starts at scrollY -480, one
		// full screen below.
		Platform.setViewHeight(960);
		GameProgress.setScreen(4);
		h.frames(2);
		// Drawn at minus scrollY in design units: 480 is the bottom edge.
		assertEquals(-480, GameHarness.get(h.scene(), "scrollY"));
		GameProgress.startSlideIn();
		int y = 480;
		while (!GameProgress.updateSlideIn()) {
			final int next = (Integer) GameHarness.field(GameProgress.class, null, "bottomPanelY");
			// Each step may lower the bottom panel by at most 44 and never past 196, which is the
			// final resting place.
			assertTrue(next >= 196 && y - next <= 44);
			y = next;
		}
		assertEquals(196, y);
		h.close();
	}

	@Test
	public void theEndingsMusicPlaysAgainWhenQueuedAgainAfterItEnded() throws InterruptedException {
		final GameHarness h = new GameHarness();
		final SoundPlayer sound = Config.soundPlayer;
		final int[] playingIds = (int[]) GameHarness.field(SoundPlayer.class, sound, "playingIds");
		sound.queueBgm(8, false);
		assertTrue(h.played("bgm8"));
		// The name is heard while MediaPlayer.create loads it: wait until the player has started.
		for (int i = 0; i < 100 && playingIds[0] != 8; i++) {
			Thread.sleep(50);
		}
		// Advances the main looper's clock by 61 seconds so the track runs to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertFalse(sound.isChannelPlaying(0));
		sound.queueBgm(8, false);
		for (int i = 0; i < 100 && !sound.isChannelPlaying(0); i++) {
			Thread.sleep(50);
		}
		assertTrue(sound.isChannelPlaying(0));
		h.close();
	}

	@Test
	public void skipJumpsToTheResultsAndAReplayedEndingReturnsToTheBriefing() {
		final List<Integer> bound = new ArrayList<>();
		final GameHarness h = ending(true, GameHarness.recordingBinds(bound));
		// The skip stays held down, and state 3 must arrive within 25 frames.
		h.touch(MotionEvent.ACTION_DOWN, 736, 36);
		assertTrue(h.until(() -> state(h) == 3, 25));
		h.touch(MotionEvent.ACTION_UP, 736, 36);
		h.frames(1);
		h.tap(400, 240);
		h.tap(400, 240);
		bound.clear();
		h.frames(1);
		// With a replayed ending, the frame after the taps binds texture 5 and not texture 3 on
		// the way back to the briefing.
		assertTrue(bound.contains(TextureHelper.getTextureId(5)));
		assertFalse(bound.contains(TextureHelper.getTextureId(3)));
		assertTrue(h.until(() -> h.scene() instanceof BriefingScreen, 40));
		h.close();
	}
}
