/*
 * Background job that draws a 500x500 QR code of the URL with the launcher icon as a logo and
 * writes it to the activity's qrFilePath. Only when creation reports success does it post
 * QrImageSetter to the UI thread.
 */
package ctrip.android.tv.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import ctrip.android.tv.R;
import ctrip.android.tv.util.QrCodeUtil;

class QrImageCreator implements Runnable {

    final String url;
    final ImageView imageView;
    final QrCodeActivity activity;

    QrImageCreator(QrCodeActivity qrCodeActivity, String url, ImageView imageView) {
	this.activity = qrCodeActivity;
	this.url = url;
	this.imageView = imageView;
    }

    public void run() {
	Bitmap logo = BitmapFactory.decodeResource(this.activity.getResources(), R.mipmap.ic_launcher);

	// On a false result nothing is posted, so the image view keeps whatever it showed before.
	if (QrCodeUtil.createQrCode(this.url, 500, 500, logo, this.activity.qrFilePath)) {
	    this.activity.runOnUiThread(new QrImageSetter(this));
	}
    }
}
