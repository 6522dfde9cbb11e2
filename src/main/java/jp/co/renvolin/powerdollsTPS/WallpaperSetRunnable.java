/*
 * Runs on the UI thread after the user confirms. It takes a bitmap from Platform, sets it as the
 * wallpaper, and reports success, a null bitmap or an exception with a toast. The bitmap is
 * recycled in every case, and the spinner is dismissed last.
 */
package jp.co.renvolin.powerdollsTPS;

import android.graphics.Bitmap;
import android.widget.Toast;

import jp.co.renvolin.powerdollsTPS.sound.Platform;

final class WallpaperSetRunnable implements Runnable {
	final GameLoopRunnable loopRunner;

	WallpaperSetRunnable(GameLoopRunnable instance) {
		this.loopRunner = instance;
	}

	@Override
	public final void run() {
		Bitmap buffer=null;
		try {
			buffer = Platform.createGalleryBitmap();
			if(buffer!=null){
				loopRunner.activity.setWallpaper(buffer);
				Toast.makeText(loopRunner.activity, loopRunner.activity.getText(R.string.wallpaper2), Toast.LENGTH_LONG).show();
			}
			else{
				Toast.makeText(loopRunner.activity, loopRunner.activity.getText(R.string.wallpaper3), Toast.LENGTH_LONG).show();
			}
		} catch (final Exception ex) {
			Toast.makeText(loopRunner.activity, loopRunner.activity.getText(R.string.wallpaper3), Toast.LENGTH_LONG).show();
			final String str=ex.toString();
			Platform.reset();
		}
		finally{
			if(buffer!=null){buffer.recycle();}
		}
		// ダイアログを閉じる処理はメインスレッドが行う
		loopRunner.activity.progressDialog.dismiss();
	}
}
