/*
 * Robolectric tests of AppliActivity. Each test builds and sets up the activity, gives its
 * renderer an 800x480 surface and records each sound's name as it loads. Frames are driven by hand
 * through until(), which draws a frame and runs the main looper. The tests cover the quit prompt
 * on Back, stopping and restarting the game loop and sound on pause and resume, and the wallpaper
 * and link requests that reach the UI through the looper.
 */
package jp.co.renvolin.powerdollsTPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.renvolin.powerdollsTPS.sound.Config;
import jp.co.renvolin.powerdollsTPS.sound.Platform;

@RunWith(RobolectricTestRunner.class)
public class AppliActivityTest {
	/**
	 * Names arrive from the media info callback while the test thread reads them, so the list is
	 * synchronized.
	 */
	private final List<String> sounds = Collections.synchronizedList(new ArrayList<>());
	private ActivityController<AppliActivity> controller;
	private AppliActivity activity;

	@Before
	public void start() {
		// Registered before setup(), which starts the game; a sound loaded before registration
		// would never be recorded.
		GameHarness.registerMedia(sounds::add);
		controller = Robolectric.buildActivity(AppliActivity.class).setup();
		activity = controller.get();
		activity.renderer.onSurfaceChanged(StubGL.create(), 800, 480);
	}

	@After
	public void stop() {
		controller.pause().destroy();
	}

	/** Draws frames as the GL thread would and runs the main looper, until the condition holds (5 s at most). */
	private boolean until(final BooleanSupplier condition) throws InterruptedException {
		// 250 tries of at least 20 ms each give the 5 s limit; the real sleep lets the game and
		// sound threads run, since they are not driven by the looper.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			activity.renderer.onDrawFrame(StubGL.create());
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	private static void click(final Dialog dialog, final int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void backAsksToQuitNoOrCancelResumesTheLoopAndYesFinishes() throws Exception {
		// Kept so the test can check that this thread ends while the prompt is up, and that a
		// fresh gameThread is alive after No.
		final Thread loop = activity.gameThread;
		final AlertDialog prompt = back();
		assertEquals("Quit the game?", shadowOf(prompt).getMessage().toString());
		// The timed join keeps a thread that never stops from hanging the test; the isAlive check
		// then fails instead.
		loop.join(1000);
		assertFalse(loop.isAlive());
		click(prompt, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.gameThread.isAlive());
		// Second path: Back again, dismissed by cancel, with the looper idled so the cancel
		// handling runs before the check.
		back().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.gameThread.isAlive());
		click(back(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseStopsTheLoopAndSoundAndResumeRestartsBoth() throws Exception {
		// Loaded, and the sound thread done with it.
		assertTrue(until(() -> sounds.contains("bgm0") && ((int[]) GameHarness.get(Config.soundPlayer, "pendingIds"))[0] == -1));
		final Thread loop = activity.gameThread;
		controller.pause();
		loop.join(1000);
		assertFalse(loop.isAlive());
		// After pause every player slot must have been released to null.
		for (Object player : (Object[]) GameHarness.get(Config.soundPlayer, "players")) {
			assertNull(player);
		}
		controller.resume();
		assertTrue(activity.gameThread.isAlive());
		// The media info callback fires once per load, so a count of 2 means bgm0 was loaded again
		// after resume.
		assertTrue(until(() -> Collections.frequency(sounds, "bgm0") == 2));
	}

	@Test
	public void wallpaperRequestPromptsAndYesSetsThePictureAndOpeningALinkStartsTheBrowser() throws Exception {
		Platform.requestWallpaper(0);
		assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
		final Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("Set this picture as the wallpaper?", shadowOf((AlertDialog) prompt).getMessage().toString());
		click(prompt, DialogInterface.BUTTON_POSITIVE);
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertTrue(until(() -> ShadowToast.shownToastCount() == 1));
		assertEquals("The wallpaper was set.", ShadowToast.getTextOfLatestToast());
		assertFalse(progress.isShowing());
		// The wallpaper set for picture 0 has a width of 960 pixels.
		assertEquals(960, shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
		Platform.requestLink("http://example.com/");
		assertTrue(until(() -> shadowOf(activity).peekNextStartedActivity() != null));
		final Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://example.com/", browse.getDataString());
	}
}
