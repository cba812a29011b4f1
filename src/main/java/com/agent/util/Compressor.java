package com.agent.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Deflates, then encodes as URL-safe Base64 without padding or line breaks: the result travels
 * in the d= query parameter.
 */
public class Compressor {
    private static final Compressor instance = new Compressor();

    public static Compressor getInstance() {
        return instance;
    }

    public String compress(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return Base64.encodeToString(out.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
