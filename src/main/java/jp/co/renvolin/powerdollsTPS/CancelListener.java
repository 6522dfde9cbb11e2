/*
 * Restarts the game loop when the exit dialog is dismissed without a choice, using the same null
 * check and flag reset as onResume.
 */
package jp.co.renvolin.powerdollsTPS;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
	final AppliActivity activity;

	CancelListener(AppliActivity instance) {
		this.activity = instance;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		// ループを開始
		if (activity.gameThread == null) {
			activity.stopRequested = false;
			activity.gameThread = new Thread(new GameLoopRunnable(activity));
			activity.gameThread.start();
		}
	}
}
