/*
 * Handles Yes on the wallpaper prompt. It shows a spinner stored in the activity, then sets
 * wallpaperRequested. After a 500 ms pause, the loop posts WallpaperSetRunnable, which sets the
 * wallpaper and closes the spinner.
 */
package jp.co.renvolin.powerdollsTPS;

import android.app.ProgressDialog;
import android.content.DialogInterface;

final class WallpaperYesListener implements DialogInterface.OnClickListener {
	final WallpaperPromptRunnable prompt;

	WallpaperYesListener(WallpaperPromptRunnable instance) {
		this.prompt = instance;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		prompt.loopRunner.activity.progressDialog = new ProgressDialog(prompt.loopRunner.activity);
		prompt.loopRunner.activity.progressDialog.setMessage(prompt.loopRunner.activity.getText(R.string.wallpaper4));
		prompt.loopRunner.activity.progressDialog.setIndeterminate(true);
		prompt.loopRunner.activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The spinner cannot be cancelled, so it stays until WallpaperSetRunnable dismisses it.
		prompt.loopRunner.activity.progressDialog.setCancelable(false);
		prompt.loopRunner.activity.progressDialog.show();
		prompt.loopRunner.activity.wallpaperRequested=true;
	}
}
