package ctrip.android.tv.util;

/**
 * Build settings. DEBUG is false in a release build, so the tracker uses the production
 * environment in the main process.
 */
public class Config {
    public static final boolean DEBUG = false;
    /**
     * Milliseconds the splash shows before MainActivity opens.
     */
    public static final long SPLASH_DELAY = 2000L;
}
