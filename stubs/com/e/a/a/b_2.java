package com.e.a.a;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the statistics SDK that TvApplication starts in patchMiPush (no registry here
 * serves it). It records and reports nothing.
 */
public class b_2 {

    /** Starts the SDK with the app's id, key and channel. */
    public static void a(Context ctx, String appId, String appKey, String channel) {
    }

    /** Sets the upload policy and its interval. */
    public static void a(int policy, long interval) {
    }

    /** The device's id. */
    public static String a(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** A page shows (onResume). */
    public static void a(Activity activity, String page) {
    }

    /** The page leaves (onPause). */
    public static void a() {
    }
}
