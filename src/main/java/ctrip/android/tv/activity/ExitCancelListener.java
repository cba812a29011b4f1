/*
 * Negative-button handler for the exit confirmation dialog; its click does nothing, so the dialog
 * just closes.
 */
package ctrip.android.tv.activity;

import android.content.DialogInterface;

class ExitCancelListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ExitCancelListener(MainActivity activity) {
	this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
