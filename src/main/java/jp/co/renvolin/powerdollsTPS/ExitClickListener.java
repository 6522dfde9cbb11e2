/*
 * Finishes the activity when Yes is chosen in the exit dialog; the loop was already stopped when
 * the dialog opened.
 */
package jp.co.renvolin.powerdollsTPS;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {
	final AppliActivity activity;

	ExitClickListener(AppliActivity instance) {
		this.activity = instance;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.finish();
	}
}
