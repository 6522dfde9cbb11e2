/*
 * No on the wallpaper prompt does nothing, so wallpaperRequested stays false and the game
 * continues.
 */
package jp.co.renvolin.powerdollsTPS;

import android.content.DialogInterface;

final class WallpaperNoListener implements DialogInterface.OnClickListener {
	final WallpaperPromptRunnable prompt;

	WallpaperNoListener(WallpaperPromptRunnable instance) {
		this.prompt = instance;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
	}
}
