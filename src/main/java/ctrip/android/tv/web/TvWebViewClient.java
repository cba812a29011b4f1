package ctrip.android.tv.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import ctrip.android.tv.R;
import ctrip.android.tv.activity.MainActivity;
import ctrip.android.tv.activity.QrCodeActivity;
import ctrip.android.tv.bridge.TvJsBridge;
import ctrip.android.tv.client.ClientIdTask;
import ctrip.android.tv.util.DeviceUtil;
import ctrip.android.tv.util.Logger;
import ctrip.android.tv.util.ToastUtil;

public class TvWebViewClient extends WebViewClient {

    /**
     * When a load starts for any URL ending in this string, onPageStarted reloads the last real
     * page instead.
     */
    private String refreshUrl = "tvapp://refresh";

    private String disconnectedUrl = "file:///android_asset/disconnected/disconnected.htm";

    /**
     * Last finished page other than the refresh and offline pages; a refresh reloads it.
     */
    private String currentUrl = "";

    // WebView加载次数
    private int loadCount;

    /**
     * Stays true until a refresh shows the loading views again.
     */
    private boolean loadingHidden;

    private Context context;

    private WebView webView;

    private ImageView spinnerView;

    private ImageView progressImage;

    private TextView statusText;

    public TvWebViewClient(Context context, WebView webView, ImageView spinnerView, ImageView progressImage, TextView statusText) {
        this.context = context;
        this.webView = webView;
        this.spinnerView = spinnerView;
        this.progressImage = progressImage;
        this.statusText = statusText;
    }

    private void openQrCodeActivity() {
        Intent intent = new Intent(context, QrCodeActivity.class);
        context.startActivity(intent);
    }

    private boolean isErrorPage() {
        return TitleChromeClient.getTitle().startsWith("The resource cannot be found") ||
                TitleChromeClient.getTitle().startsWith("404 - 找不到文件或目录") ||
                TitleChromeClient.getTitle().startsWith("Service Unavailable") ||
                TitleChromeClient.getTitle().startsWith("找不到网页");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (!url.equals(disconnectedUrl) && !url.equals(refreshUrl)) {
            // Capped at 4: loads count 1, 2, 3, 4 and then stay at 4, so the check below matches
            // the third load exactly once.
            if (loadCount != 4) {
                loadCount += 1;
            }
            currentUrl = url;
            // Goes to window.app.callback, unlike TvJsBridge's own senders, which call
            // window.TVAPP.
            webView.loadUrl("javascript:window.app.callback(" + TvJsBridge.buildPageInfo(context) + ")");
            int scale = MainActivity.getInitialScale();
            // Zoom is sent only when the initial scale is 45, and only on the third counted load.
            if (scale == 45 && loadCount == 3) {
                TvJsBridge.sendZoom(scale);
            }
            Logger.logInfo("asyncTaskDone", "" + ClientIdTask.isReady());
        }
        // Also runs for offline and refresh pages, but only once a real page has counted.
        if (loadCount > 0 && !loadingHidden) {
            loadingHidden = true;
            spinnerView.clearAnimation();
            spinnerView.setVisibility(View.INVISIBLE);
            progressImage.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.INVISIBLE);
        }
        ToastUtil.showToast(context, "count: " + loadCount);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Shows the loading views, then reloads either a fixed ticket page, when the last received
        // title matches an English or Chinese error title, or currentUrl. loadingHidden is cleared
        // so the next finished page hides the views again.
        if (url.endsWith(refreshUrl)) {
            statusText.setVisibility(View.VISIBLE);
            progressImage.setVisibility(View.VISIBLE);
            spinnerView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate);
            animation.setInterpolator(new LinearInterpolator());
            spinnerView.startAnimation(animation);
            if (isErrorPage()) {
                webView.loadUrl("https://m.yunyou.example/webapp/mkt/tv-app/ticket");
            } else {
                webView.loadUrl(currentUrl);
            }
            loadingHidden = false;
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        ToastUtil.showToast(context, (CharSequence) ("errorCode: " + errorCode));
        // Being offline, a failed DNS lookup or a proxy authentication failure each loads the
        // bundled disconnected page and opens the QR code activity; other errors leave the page as
        // is.
        if (!DeviceUtil.isNetworkConnected(context) || errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_PROXY_AUTHENTICATION) {
            webView.loadUrl(disconnectedUrl);
            openQrCodeActivity();
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            ToastUtil.showToast(context, (CharSequence) ("keyCode: " + keyCode));
            // On key-down, D-pad arrows and centre go to the page and return true, so the WebView
            // does not act on them. BACK, other keys and key-up events fall through to the default
            // handling.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                    keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                    keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                TvJsBridge.sendKeyEvent(keyCode);
                return true;
            }
        }
        return super.shouldOverrideKeyEvent(view, event);
    }

}
