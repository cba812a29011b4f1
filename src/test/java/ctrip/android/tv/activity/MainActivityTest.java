/*
 * Robolectric tests of the splash screen and MainActivity. The splash opens MainActivity after
 * Config.SPLASH_DELAY. MainActivity's WebView client and chrome client turn page events, D-pad
 * keys, back presses, refresh URLs and load errors into javascript: callbacks, reloads or new
 * screens. setUp clears the static title, sets alliance id 1001 and builds a fresh MainActivity,
 * keeping its WebView and client. lastUrl is how every callback is observed, and exitStatus lets
 * the back-press tests see System.exit without ending the JVM.
 */
package ctrip.android.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alderen.mobile.agent.AgentRule;
import com.b.a.a.queue.QueueItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ctrip.android.tv.R;
import ctrip.android.tv.channel.ChannelInfo;
import ctrip.android.tv.client.ClientIdTask;
import ctrip.android.tv.util.Config;
import ctrip.android.tv.web.TitleChromeClient;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page the activity loads first; a refresh falls back to it after a server error.
     */
    private static final String START = "https://m.yunyou.example/webapp/mkt/tv-app/ticket";
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        // The title is held statically and both back and refresh react to it, so a title left by
        // an earlier test is cleared before the activity is built.
        TitleChromeClient.setTitle("");
        // The finished-page callback carries this alliance id, as finishedPageGetsThePageInfo
        // asserts.
        ChannelInfo.setAllianceId("1001");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.homeWebView);
        client = shadowOf(webView).getWebViewClient();
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * The loading overlay counts as showing only when both the yoyo view and the text view are
     * visible; the circle is checked separately after a page finishes.
     */
    private boolean overlayShows() {
        return activity.findViewById(R.id.loadingYoyo).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.textView).getVisibility() == View.VISIBLE;
    }

    /** Runs action with System.exit stopped; returns the status it was called with, or -1. */
    private static int exitStatus(Runnable action) {
        // A one-element array lets the anonymous SecurityManager record the exit code from inside
        // its method; it stays -1 when exit is never called.
        final int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission keeps the code under test running normally while
            // this manager is installed.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                // Throwing stops the JVM from exiting; the catch below takes the SecurityException
                // and the recorded code is returned.
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            // System.exit was stopped.
        } finally {
            // The earlier manager is put back even when action throws something other than the
            // SecurityException.
            System.setSecurityManager(previous);
        }
        return status[0];
    }

    @Test
    public void splashOpensMainActivityAfterItsDelayUnlessLeftBefore() {
        // A splash left before its delay (paused, stopped, destroyed) must start nothing once the
        // delay has passed.
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.SPLASH_DELAY));
        assertNull(shadowOf(left.get()).getNextStartedActivity());

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Nothing starts before the delay; after it, MainActivity is started and pausing the
        // splash shows it finishing.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.SPLASH_DELAY));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        splash.pause();
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void mainScreenOpensWhileTheClientIdIsPendingAndTracesItOnceItArrives() throws Exception {
        // AsyncTask.execute runs on the serial executor, so once this task has run, work queued
        // earlier has finished and its traces do not mix with this test's.
        CountDownLatch earlierTasksDone = new CountDownLatch(1);
        AsyncTask.execute(earlierTasksDone::countDown);
        assertTrue(earlierTasksDone.await(10, TimeUnit.SECONDS));
        AgentRule.stored();
        // With the client id not ready, building the activity must not wait for it. The other
        // thread is still in its 1-second sleep, so isReady is still false right after setup.
        ClientIdTask.setReady(false);
        Thread arrives = new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ClientIdTask.setClientId("12345");
            ClientIdTask.setReady(true);
        });
        arrives.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(ClientIdTask.isReady());
        arrives.join();
        Object clientCode = null;
        // The trace is written only after the id arrives, so storage is polled for up to 5 seconds
        // for a trace whose value map has clientCode 12345.
        for (int i = 0; i < 50 && clientCode == null; i++) {
            Thread.sleep(100);
            QueueItem trace = AgentRule.find(AgentRule.stored(), "m_trace", "ctrip_android_tv");
            clientCode = trace == null ? null : ((Map) trace.getEvent().getBatch().getEvents().get(4)).get("clientCode");
        }
        assertEquals("12345", clientCode);
    }

    @Test
    public void finishedPageGetsThePageInfoAndTheLoadingViewsHide() {
        // setUp's activity has already loaded the start page with the overlay showing.
        assertEquals(START, lastUrl());
        assertTrue(overlayShows());
        // onPageFinished loads a javascript: URL that calls window.app.callback with tagname
        // web_view_finished_load_lite and the clientID, allianceId and versionName. It also hides
        // all three loading views.
        client.onPageFinished(webView, START);
        assertTrue(lastUrl(), lastUrl().startsWith("javascript:window.app.callback({\"tagname\":\"web_view_finished_load_lite\""));
        assertTrue(lastUrl(), lastUrl().contains("\"clientID\":\"" + ClientIdTask.getClientId() + "\""));
        assertTrue(lastUrl(), lastUrl().contains("\"allianceId\":\"1001\""));
        assertTrue(lastUrl(), lastUrl().contains("\"versionName\":\"1.0\""));
        assertFalse(activity.findViewById(R.id.loadingYoyo).getVisibility() == View.VISIBLE);
        assertFalse(activity.findViewById(R.id.textView).getVisibility() == View.VISIBLE);
        assertFalse(activity.findViewById(R.id.loadingCircle).getVisibility() == View.VISIBLE);
    }

    @Test
    public void dpadKeysReachThePageAndOtherKeysDoNot() {
        // A D-pad key-down is consumed and handed to the page as window.TVAPP.callback, with a
        // handle tagname and the key code as param: 21 for left, 23 for center.
        assertTrue(client.shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertEquals("javascript:window.TVAPP.callback({\"tagname\":\"handleLeft\",\"param\":21})", lastUrl());
        assertTrue(client.shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertEquals("javascript:window.TVAPP.callback({\"tagname\":\"handleEnter\",\"param\":23})", lastUrl());
        // A key-up and a non-D-pad key both return false and load nothing, so lastUrl still shows
        // the center callback.
        assertFalse(client.shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)));
        assertFalse(client.shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals("javascript:window.TVAPP.callback({\"tagname\":\"handleEnter\",\"param\":23})", lastUrl());
    }

    @Test
    public void backGoesToThePageWithHistoryAndExitsOnASecondPressAtTopLevel() {
        // With history, back is handed to the page as handleBack with param 4 (KEYCODE_BACK), and
        // no toast appears.
        webView.loadUrl("https://m.yunyou.example/webapp/hotel/detail/42");
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals("javascript:window.TVAPP.callback({\"tagname\":\"handleBack\",\"param\":4})", lastUrl());
        assertNull(ShadowToast.getLatestToast());

        // At top level, the first back only shows a toast and calls no exit (-1); the second exits
        // with status 0 and finishes the activity.
        shadowOf(webView).setCanGoBack(false);
        assertEquals(-1, exitStatus(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, null)));
        assertEquals("再按一次退出云游TV", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(0, exitStatus(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, null)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnTheOfflinePageAsksBeforeExiting() {
        // Once this title is received, back shows a dialog instead of exiting; its positive button
        // exits with 0 and finishes the activity.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "提示页-无网络");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, exitStatus(() -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // idle() runs anything the click posted to the main looper while exitStatus is still
            // catching the exit.
            shadowOf(Looper.getMainLooper()).idle();
        }));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshReloadsTheLastPageWithTheLoadingViewsOrTheStartPageAfterAServerError() {
        String page = "https://m.yunyou.example/webapp/mkt/tv-app/hotel";
        // The finished page becomes the one a refresh reloads, and finishing it hides the overlay.
        client.onPageFinished(webView, page);
        assertFalse(overlayShows());
        client.onPageStarted(webView, "tvapp://refresh", null);
        assertEquals(page, lastUrl());
        assertTrue(overlayShows());

        // After a Service Unavailable title, the same refresh goes to START instead of the last
        // page.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Service Unavailable");
        client.onPageStarted(webView, "tvapp://refresh", null);
        assertEquals(START, lastUrl());
    }

    @Test
    public void loadErrorWhileOfflineShowsTheDisconnectedPageAndTheQrScreen() {
        // With no active default network, load error -6 (WebViewClient's connect error) loads the
        // bundled disconnected page and starts QrCodeActivity.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        client.onReceivedError(webView, -6, "connect failed", START);
        assertEquals("file:///android_asset/disconnected/disconnected.htm", lastUrl());
        assertEquals(QrCodeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
