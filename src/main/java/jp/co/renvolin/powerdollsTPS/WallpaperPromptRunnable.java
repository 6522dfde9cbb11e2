/*
 * Shows, on the UI thread, the dialog asking whether to set a wallpaper. Only the Yes button has
 * an effect, and any exception while building or showing the dialog is ignored.
 */
package jp.co.renvolin.powerdollsTPS;

import android.app.AlertDialog;

final class WallpaperPromptRunnable implements Runnable {
	final GameLoopRunnable loopRunner;

	WallpaperPromptRunnable(GameLoopRunnable instance) {
		this.loopRunner = instance;
	}

	@Override
	public final void run() {
		try {
			final AlertDialog.Builder dialog = new AlertDialog.Builder(loopRunner.activity);
			dialog.setMessage(loopRunner.activity.getText(R.string.wallpaper));
			dialog.setPositiveButton("Yes", new WallpaperYesListener(this));
			dialog.setNegativeButton ("No", new WallpaperNoListener(this));
			dialog.setOnCancelListener   ( new WallpaperCancelListener(this));
			dialog.show();
		} catch(Exception e) {
		}
	}
	
}
