/*
 * Records the title of each page loaded into any WebView using this client in one static field.
 * The title is therefore shared across instances and read elsewhere, for example by
 * TvWebViewClient's error-page check.
 */
package ctrip.android.tv.web;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class TitleChromeClient extends WebChromeClient {

    /**
     * Starts empty, so prefix checks fail until a title arrives.
     */
    private static String title = "";

    private Context context;

    public TitleChromeClient(Context context) {
        this.context = context;
    }

    public static String getTitle() {
        return title;
    }

    public static void setTitle(String title) {
        TitleChromeClient.title = title;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        setTitle(title);
    }

}
