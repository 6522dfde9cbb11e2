/*
 * Cancelling the wallpaper prompt does nothing, so wallpaperRequested stays false and no wallpaper
 * is set.
 */
package jp.co.renvolin.powerdollsTPS;

import android.content.DialogInterface;

final class WallpaperCancelListener implements DialogInterface.OnCancelListener {
	final WallpaperPromptRunnable prompt;

	WallpaperCancelListener(WallpaperPromptRunnable instance) {
		this.prompt = instance;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
	}
}
