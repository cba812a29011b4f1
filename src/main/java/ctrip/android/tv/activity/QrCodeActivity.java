/*
 * Shows a QR code screen. If qr.jpg already exists in the app's storage directory, it is decoded
 * and shown at once. Otherwise a link built from the channel IDs is handed to QrImageCreator on a
 * new thread, which writes the image to qrFilePath and then has QrImageSetter load it on the UI
 * thread. qrFilePath is the state all three share, so it is set before the thread starts.
 */
package ctrip.android.tv.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.e.a.a.b_2;

import ctrip.android.tv.R;
import ctrip.android.tv.channel.ChannelInfo;
import ctrip.android.tv.util.DeviceUtil;
import ctrip.android.tv.util.FileUtil;
import ctrip.android.tv.util.Logger;

import java.io.File;

/**
 * 二维码页面
 */
public class QrCodeActivity extends Activity {

    /**
     * Package-private so that QrImageCreator and QrImageSetter can read the same path this
     * activity checks.
     */
    String qrFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        //显示二维码
        ImageView imageView = (ImageView) this.findViewById(R.id.qrImage);
        showQrCode(imageView);

    }

    private void showQrCode(final ImageView imageView) {
        //默认目录
        qrFilePath = DeviceUtil.getStoragePath(this) + File.separator + "qr.jpg";
        if (FileUtil.fileExists(qrFilePath)) {
            //优先从本地读取
            Logger.logInfo("filePath",qrFilePath);
            imageView.setImageBitmap(BitmapFactory.decodeFile(qrFilePath));
        } else {
            //读取不到时重新拼接url
            final String url = "http://m.yunyou.example/webapp/mkt/app-channel-statistics/h5view/wakeup.html?scancode=app&allianceid=" + ChannelInfo.getAllianceId() + "&sid=" + ChannelInfo.getSId() + "&ouid=" + ChannelInfo.getOuId() + "&sourceid=" + ChannelInfo.getSourceId();
            Logger.logInfo("url", url);
            // Creating the image runs off the UI thread, and the view keeps its layout image until
            // the new file is written.
            new Thread(new QrImageCreator(this, url, imageView)).start();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        b_2.a(this, "二维码页面");
    }
    @Override
    protected void onPause() {
        super.onPause();
        b_2.a();
    }
}
