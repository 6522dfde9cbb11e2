/*
 * Restarts the game loop when No is chosen in the exit dialog, clearing stopRequested first so the
 * new loop does not leave at once.
 */
package jp.co.renvolin.powerdollsTPS;

import android.content.DialogInterface;

final class ResumeClickListener implements DialogInterface.OnClickListener {
	final AppliActivity activity;

	ResumeClickListener(AppliActivity instance) {
		this.activity = instance;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// ループを開始
		if (activity.gameThread == null) {
			activity.stopRequested = false;
			activity.gameThread = new Thread(new GameLoopRunnable(activity));
			activity.gameThread.start();
		}
	}
}
