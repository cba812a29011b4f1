/*
 * Positive-button handler for the exit confirmation dialog, which finishes the main screen and
 * then ends the whole process.
 */
package ctrip.android.tv.activity;

import android.content.DialogInterface;

class ExitConfirmListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ExitConfirmListener(MainActivity activity) {
	this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
	this.activity.finish();
	// finish() alone would only close this activity, and exiting here also stops any background
	// work in the process.
	System.exit(0);
    }
}
