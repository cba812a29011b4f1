/*
 * Encodes text into a QR code bitmap, can stamp a logo over its centre, and writes the result as a
 * JPEG file. createQrCode builds the black-and-white matrix and calls overlayBitmap only when an
 * overlay is given. Its boolean result reports whether the JPEG was written.
 */
package ctrip.android.tv.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class QrCodeUtil {

    // Draws the overlay centred on the target, scaled to a fifth of the target's width
    private static Bitmap overlayBitmap(Bitmap target, Bitmap overlay) {
        Bitmap result = null;
        if (target == null) {
            return null;
        } else if (overlay == null) {
            return target;
        }
        int bmpWidth = target.getWidth();
        int bmpHeight = target.getHeight();
        int overlayWidth = overlay.getWidth();
        int overlayHeight = overlay.getHeight();
        // An empty target yields null, while an empty overlay is ignored and the target is
        // returned as is.
        if (bmpWidth == 0 || bmpHeight == 0) {
            return null;
        }
        if (overlayWidth == 0 || overlayHeight == 0) {
            return target;
        }
        // Example: a 500-wide target and a 200-wide overlay give 500/5/200 = 0.5, so the overlay
        // appears 100 px wide.
        float ratio = bmpWidth * 1.0f / 5 / overlayWidth;
        result = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(result);
            // The target is drawn before scaling, so only the overlay shrinks.
            canvas.drawBitmap(target, 0, 0, null);
            // Scaling about the centre keeps that point fixed. With a 500 target and 200 overlay,
            // the overlay is placed at (500-200)/2 = 150, so its midpoint sits on 250 and stays
            // there after scaling.
            canvas.scale(ratio, ratio, bmpWidth / 2, bmpHeight / 2);
            canvas.drawBitmap(overlay, (bmpWidth - overlayWidth) / 2, (bmpHeight - overlayHeight) / 2, null);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        } catch (Exception e) {
            result = null;
            e.getStackTrace();
        }
        return result;
    }

    public static boolean createQrCode(String content, int width, int height, Bitmap overlay, String outputPath) {
        boolean result = false;
        if (null == content || "".equals(content)) {
            return false;
        }
        try {
            Map<EncodeHintType, Object> map = new HashMap<EncodeHintType, Object>();
            map.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Level H is the strongest error correction, which leaves room for modules the overlay
            // hides.
            map.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, map);
            // Row-major pixels: with width 300, module (2,1) lands at index 1*300+2 = 302.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = Color.BLACK;
                    } else {
                        pixels[y * width + x] = Color.WHITE;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            if (overlay != null) {
                bitmap = overlayBitmap(bitmap, overlay);
            }
            // A null bitmap from overlayBitmap means nothing is written and false is returned.
            if (bitmap != null) {
                try (FileOutputStream out = new FileOutputStream(outputPath)) {
                    // try-with-resources closes the stream even if compress fails; 100 is the
                    // highest JPEG quality.
                    result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            }
        } catch (WriterException | IOException e) {
            e.printStackTrace();
        }
        return result;
    }

}
