/*
 * Checks that QrCodeActivity builds a wake-up link from the four ChannelInfo ids, writes its QR
 * code to qr.jpg under DeviceUtil's storage path and shows it in qrImage. The image is set
 * asynchronously, so the test idles the main looper until a drawable appears. It then decodes the
 * saved file with ZXing and compares the text with the expected link.
 */
package ctrip.android.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import ctrip.android.tv.R;
import ctrip.android.tv.channel.ChannelInfo;
import ctrip.android.tv.util.DeviceUtil;

@RunWith(RobolectricTestRunner.class)
public class QrCodeActivityTest {

    @Test
    public void writesQrJpgForTheChannelUrlAndShowsIt() throws Exception {
        ChannelInfo.setAllianceId("1001");
        ChannelInfo.setSId("77");
        ChannelInfo.setOuId("ou");
        ChannelInfo.setSourceId("55");
        QrCodeActivity activity = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
        ImageView image = activity.findViewById(R.id.qrImage);
        // Up to 100 rounds of a 50 ms sleep plus a main-looper idle, about 5 seconds, for the
        // image to be set.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(image.getDrawable() != null);
        File qr = new File(DeviceUtil.getStoragePath(activity), "qr.jpg");
        Bitmap bitmap = BitmapFactory.decodeFile(qr.getPath());
        // The code is written at 500 × 500, and the pixel array and luminance source are sized for
        // exactly that.
        assertEquals(500, bitmap.getWidth());
        int[] pixels = new int[500 * 500];
        bitmap.getPixels(pixels, 0, 500, 0, 0, 500, 500);
        // RGBLuminanceSource turns the ARGB pixels into luminance, HybridBinarizer makes them
        // black and white, and QRCodeReader returns the encoded text.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(500, 500, pixels)))).getText();
        // The query keeps the order allianceid, sid, ouid, sourceid, each taken from the
        // ChannelInfo values set above.
        assertEquals("http://m.yunyou.example/webapp/mkt/app-channel-statistics/h5view/wakeup.html?scancode=app"
                + "&allianceid=1001&sid=77&ouid=ou&sourceid=55", text);
    }
}
