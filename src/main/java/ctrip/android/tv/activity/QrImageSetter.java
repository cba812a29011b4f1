/*
 * UI-thread step that reads the newly written QR file back from the activity's path and puts it
 * into the creator's image view.
 */
package ctrip.android.tv.activity;

import android.graphics.BitmapFactory;

class QrImageSetter implements Runnable {
    final QrImageCreator creator;

    QrImageSetter(QrImageCreator creator) {
	this.creator = creator;
    }

    public void run() {
	this.creator.imageView.setImageBitmap(BitmapFactory.decodeFile(this.creator.activity.qrFilePath));
    }
}
