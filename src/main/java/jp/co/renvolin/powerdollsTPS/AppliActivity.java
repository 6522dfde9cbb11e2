/*
 * Hosts the game: a GLSurfaceView that draws only on request through a GameRenderer, plus a
 * separate game-loop thread that updates the renderer and asks for frames. The loop starts in
 * onResume and stops in onPause, or when Back opens the exit dialog, by setting stopRequested and
 * clearing gameThread. The dialog's listeners either finish the activity or start a fresh loop.
 * Fields are package-visible because the loop and listener classes read and write them directly,
 * partly from the loop thread.
 */
package jp.co.renvolin.powerdollsTPS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import jp.co.renvolin.powerdollsTPS.sound.Platform;

public class AppliActivity extends Activity {
	/**
	 * Set only in onCreate; onPause and onResume use it without a null check, so they rely on
	 * onCreate having run.
	 */
	GLSurfaceView glView;
	GameRenderer renderer;
	/**
	 * The registered loop thread, where null means no loop is running. Every start path checks for
	 * null first, and a loop leaves as soon as this no longer points at its own thread.
	 */
	Thread gameThread;
	/**
	 * Asks the current loop to leave; it is cleared just before each new loop starts.
	 */
	boolean stopRequested;
	/**
	 * Set on the UI thread by the wallpaper Yes button and consumed by the loop thread, which then
	 * posts the wallpaper work back to the UI thread.
	 */
	boolean wallpaperRequested;
	private FrameLayout contentLayout;
	/**
	 * Time of the last frame in milliseconds. It survives loop restarts, so a new loop runs a
	 * frame at once if 33 ms have already passed.
	 */
	long lastFrameTime;
	/**
	 * Spinner opened by WallpaperYesListener and dismissed by WallpaperSetRunnable.
	 */
	ProgressDialog progressDialog;
	
	/**
	 * Every key event reaches the renderer first. A Back press is consumed to show the exit
	 * confirmation. Other events, and any event whose handling throws, fall through to the default
	 * dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		boolean rc = true;
		try {
			if (renderer!=null) {
				renderer.handleKey(event);
			}
			// キー入力処理
			final String keyCodeMessage = "resumeresume  keycode" + event.getKeyCode();
			Platform.reset();
			final String keyActionMessage = "resumeresume  keyact " + event.getAction();
			Platform.reset();
			if ((event.getAction() == KeyEvent.ACTION_DOWN)
					&& (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
				// バックキー処理
				final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(getText(R.string.exit));
				dialog.setPositiveButton("Yes", new ExitClickListener(this));
				dialog.setNegativeButton("No", new ResumeClickListener(this));
				dialog.setOnCancelListener(new CancelListener(this));
				dialog.show();
				// ループを停止
				if (gameThread != null) {
					// Stopping here freezes the game behind the dialog. Yes finishes the activity;
					// No or cancelling finds gameThread null and starts a new loop.
					stopRequested = true;
					gameThread = null;
				}
				return rc;
			}
		} catch (Exception ex) {
			// 例外時は通常のキー処理へ
		}
		rc = super.dispatchKeyEvent(event);
		return rc;
	}

	@Override
	public void onConfigurationChanged(final Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// タイトルバーを表示しない設定
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Platform.setContext(getApplicationContext());
		if (renderer == null) {
			// 初回起動時のみ設定
			glView = new GLSurfaceView(this);
			renderer = new GameRenderer();
			glView.setRenderer(renderer);
			// Frames are drawn only when the loop calls requestRender, so the loop's 33 ms pacing
			// sets the rate at about 30 frames per second.
			glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			// The textures are loaded once per scene, so the GL context is kept while paused.
			glView.setPreserveEGLContextOnPause(true);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			contentLayout = new FrameLayout(this);
			contentLayout.addView(glView);
			setContentView(contentLayout);
		}
		wallpaperRequested=false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		final String str = "resumeresume  onDestroy:";
		Platform.reset();
		// Clearing gameThread afterwards makes a running loop leave at its next condition check.
		if (renderer!=null) {
			renderer.release();
		}
		// ループを停止
		gameThread = null;
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		final String str = "resumeresume  onNewIntent:";
		Platform.reset();
		super.onNewIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		final String str = "resumeresume  onPause:";
		Platform.reset();
		// ループを停止
		if (gameThread != null) {
			stopRequested = true;
			gameThread = null;
		}
		if (renderer!=null) {
			renderer.pause();
		}
		// The GL thread pauses and resumes with the activity.
		glView.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		final String str = "resumeresume  onRestart:";
		Platform.reset();
	}

	@Override
	public void onResume() {
		super.onResume();
		final String str = "resumeresume  onResume:";
		Platform.reset();
		// ループを開始
		if (gameThread == null) {
			stopRequested = false;
			gameThread = new Thread(new GameLoopRunnable(this));
			gameThread.start();
		}
		if (renderer!=null) {
			renderer.resume();
		}
		glView.onResume();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Exceptions from the input manager are dropped so the default touch handling still runs.
		try {
			if (renderer!=null) {
				renderer.handleTouch(event);
			}
		} catch (Exception e) {
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onStart() {
		super.onStart();
		final String str = "resumeresume  onStart:";
		Platform.reset();
	}

	@Override
	public void onStop() {
		super.onStop();
		final String str = "resumeresume  onStop:";
		Platform.reset();
	}

}
