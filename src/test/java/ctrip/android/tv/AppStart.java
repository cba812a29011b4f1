package ctrip.android.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ctrip.android.tv.util.Config;

/**
 * The app's start, with Robolectric as its host (not a test: the plain test run leaves it out).
 * The Application from the manifest is created first; this starts the launcher activity, runs
 * the main looper past the splash, creates the activity that the splash started, prints what
 * the main screen holds, reports the start page as finished to the WebView's client (Robolectric's
 * WebView loads nothing), prints the javascript: URL that the client then loads and keeps the app
 * running for -Dseconds (default 10).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<? extends Activity> splash = start(launch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.SPLASH_DELAY));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        splash.pause().stop();
        Activity main = start(next).get();

        WebView webView = main.findViewById(R.id.homeWebView);
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("activity:   " + main.getClass().getName());
        System.out.println("url:        " + url);
        System.out.println("user agent: " + webView.getSettings().getUserAgentString());
        for (int id : new int[]{R.id.loadingCircle, R.id.loadingYoyo, R.id.textView}) {
            System.out.println(main.getResources().getResourceEntryName(id) + ": "
                    + (main.findViewById(id).getVisibility() == View.VISIBLE ? "showing" : "hidden"));
        }
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        System.out.println("page finished, loads: " + shadowOf(webView).getLastLoadedUrl());
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 10);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }
}
