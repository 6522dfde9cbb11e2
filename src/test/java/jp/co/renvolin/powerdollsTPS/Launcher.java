/*
 * Runs the whole activity under Robolectric from a text script and prints what a user would
 * notice. After setup it gives the renderer a surface, then feeds each script line to step(). Each
 * touch, key, dialog, pause or resume step is followed by one frame. frame() draws, advances the
 * looper clock and calls report(), which prints only what changed since the last report: the
 * scene, a new dialog, a toast, finishing, the wallpaper or a started activity. At the end the
 * activity is paused and both save files are dumped.
 */
package jp.co.renvolin.powerdollsTPS;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.FileReader;
import java.time.Duration;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import jp.co.renvolin.powerdollsTPS.sound.ByteReader;
import jp.co.renvolin.powerdollsTPS.sound.Platform;

/**
 * Starts the program as Android would and plays the host's part: calls the renderer as the GL thread
 * does (800x480, a frame about every 33 ms, on the GL10 stand-in), idles the main looper between
 * frames and replays the input script named by -Dscript (lines it does not know, such as # comments,
 * are skipped). Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.StartPrinter.class)
public class Launcher {
	/**
	 * Static because the StartPrinter shadow has no link to the test instance; run() fills it
	 * before anything can start.
	 */
	private static Map<DataSource, String> names;
	private ActivityController<AppliActivity> controller;
	private AppliActivity activity;
	private GL10 gl;
	/**
	 * These last-seen values let report() print each change once instead of once per frame.
	 */
	private Object lastScene;
	private Dialog lastDialog;
	private int toasts;
	private boolean finishing;
	private Bitmap wallpaper;

	/** Prints each sound as it starts, a sound played again included. */
	@Implements(MediaPlayer.class)
	public static class StartPrinter extends ShadowMediaPlayer {
		@Implementation
		@Override
		protected void start() {
			// Fires on every start, so a replayed sound is printed again, unlike the registerMedia
			// callback, which fires once per load.
			System.out.println("sound " + names.get(getDataSource()));
			super.start();
		}
	}

	@Test
	public void run() throws Exception {
		// Only the name map is wanted here, so the load callback does nothing.
		names = GameHarness.registerMedia(name -> { });
		controller = Robolectric.buildActivity(AppliActivity.class).setup();
		activity = controller.get();
		gl = StubGL.create();
		// Created, then sized, in that order, as the GL thread calls them.
		activity.renderer.onSurfaceCreated(gl, null);
		activity.renderer.onSurfaceChanged(gl, 800, 480);
		try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("script")))) {
			String line;
			while ((line = in.readLine()) != null) {
				// A blank line splits to a single empty word, which matches no case and is
				// skipped.
				step(line.trim().split("\\s+"));
			}
		}
		controller.pause();
		print("save.sav", Platform.readFile("save.sav"), 4);
		print("option.sav", Platform.readFile("option.sav"), 1);
	}

	private void step(final String[] w) throws Exception {
		switch (w[0]) {
		case "wait":
			// Frames run until the looper clock reaches the end time; each frame adds 33 ms, so
			// "wait 100" runs 4 frames (0, 33, 66 and 99 are all below 100).
			for (long end = SystemClock.uptimeMillis() + Long.parseLong(w[1]); SystemClock.uptimeMillis() < end;) {
				frame();
			}
			break;
		case "down":
		case "move":
		case "up":
			final int action = w[0].equals("down") ? MotionEvent.ACTION_DOWN
					: w[0].equals("move") ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			final long now = SystemClock.uptimeMillis();
			final MotionEvent e = MotionEvent.obtain(now, now, action, Float.parseFloat(w[1]), Float.parseFloat(w[2]), 0);
			// Goes through the activity's own onTouchEvent rather than straight to the renderer,
			// so the activity's touch path is exercised.
			activity.onTouchEvent(e);
			e.recycle();
			frame();
			break;
		case "back":
			// Both down and up are sent so the activity sees a complete Back press.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			frame();
			break;
		case "yes":
		case "no":
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(
					w[0].equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			frame();
			break;
		case "cancel":
			ShadowDialog.getLatestDialog().cancel();
			frame();
			break;
		case "pause":
			controller.pause();
			frame();
			break;
		case "resume":
			controller.resume();
			frame();
			break;
		case "wallpaper":
			// No frame is run here; the prompt or the started activity shows up in the report of
			// the next step that draws a frame.
			Platform.requestWallpaper(Integer.parseInt(w[1]));
			break;
		case "link":
			Platform.requestLink(w[1]);
			break;
		default:
		}
	}

	/** One GL frame, then the main looper runs what the game loop posted. */
	private void frame() throws Exception {
		activity.renderer.onDrawFrame(gl);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
		// The real sleep gives the game and sound threads time to act on the frame before report()
		// looks.
		Thread.sleep(33);
		report();
	}

	private void report() throws Exception {
		final Object scene = GameHarness.get(activity.renderer, "currentScene");
		if (scene != null && scene != lastScene) {
			System.out.println("scene " + scene.getClass().getSimpleName());
			lastScene = scene;
		}
		final Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != lastDialog) {
			// ProgressDialog extends AlertDialog, so the cast also holds for the wallpaper
			// progress dialog.
			System.out.println("dialog " + shadowOf((AlertDialog) dialog).getMessage());
			lastDialog = dialog;
		}
		// Toasts are tracked by count, so when two appear within one frame only the text of the
		// later one is printed.
		if (ShadowToast.shownToastCount() != toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		}
		if (activity.isFinishing() && !finishing) {
			finishing = true;
			System.out.println("finishing");
		}
		final Bitmap set = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		if (set != null && set != wallpaper) {
			wallpaper = set;
			System.out.println("wallpaper " + set.getWidth() + "x" + set.getHeight());
		}
		// getNextStartedActivity takes the intent off the queue, so each started activity is
		// printed once.
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent != null) {
			System.out.println("activity " + intent);
		}
	}

	private static void print(final String name, final byte[] data, final int size) {
		final StringBuilder s = new StringBuilder(name);
		if (data != null) {
			final ByteReader reader = new ByteReader(data);
			// Reads at most the first 244 bytes: 61 ints when size is 4 (offsets 0 to 240) or 244
			// single bytes; a missing file prints the name alone.
			for (int i = 0; i + size <= data.length && i < 244; i += size) {
				s.append(' ').append(size == 4 ? reader.readInt() : data[i]);
			}
		}
		System.out.println(s);
	}
}
