/*
 * Serializes app and input data as JSON and hands it to JavaScript in a WebView by loading
 * javascript: URLs. buildPageInfo only builds a string for the caller to inject. sendKeyEvent and
 * sendZoom push directly into the WebView held in a static field, so a TvJsBridge must be
 * constructed before either is called, and calls must come on the WebView's thread.
 */
package ctrip.android.tv.bridge;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import ctrip.android.tv.channel.ChannelInfo;
import ctrip.android.tv.client.ClientIdTask;
import ctrip.android.tv.util.DeviceUtil;

public class TvJsBridge {

    /**
     * Static, yet set by the constructor, so the most recently constructed bridge decides which
     * WebView the static senders target.
     */
    private static WebView webView;

    private Context context;

    private Handler handler = new Handler();

    public TvJsBridge(WebView webView, Context context) {
        this.webView = webView;
        this.context = context;
    }

    /**
     * Returns {"tagname":"web_view_finished_load_lite","param":{...}} with app version, client ID,
     * a fixed systemCode and channel fields. A null value from a getter drops that key, and on
     * JSONException the partly filled object is still returned.
     */
    public static String buildPageInfo(Context context) {
        JSONObject result = new JSONObject();
        JSONObject object = new JSONObject();
        try {
            object.put("appName", "AndroidTv");
            object.put("versionName", DeviceUtil.getVersionName(context));
            object.put("clientID", ClientIdTask.getClientId());
            object.put("systemCode", 70);
            object.put("sourceId", ChannelInfo.getSourceId());
            object.put("ouId", ChannelInfo.getOuId());
            object.put("sId", ChannelInfo.getSId());
            object.put("allianceId", ChannelInfo.getAllianceId());
            result.put("tagname", "web_view_finished_load_lite");
            result.put("param", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    public static void sendKeyEvent(int keyCode) {
        JSONObject json = new JSONObject();
        try {
            // Unlisted key codes put no tagname, so the page receives only the param. Example:
            // DPAD_UP (19) becomes {"tagname":"handleUp","param":19}.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    json.put("tagname", "handleUp");
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    json.put("tagname", "handleDown");
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    json.put("tagname", "handleLeft");
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    json.put("tagname", "handleRight");
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    json.put("tagname", "handleEnter");
                    break;
                case KeyEvent.KEYCODE_BACK:
                    json.put("tagname", "handleBack");
                    break;
            }
            json.put("param", keyCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        webView.loadUrl("javascript:window.TVAPP.callback(" + json + ")");
    }

    public static void sendZoom(int percent) {
        JSONObject json = new JSONObject();
        try {
            json.put("tagname", "zoom");
            json.put("param", percent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Zoom goes to appInfo rather than callback, so the page needs both functions on
        // window.TVAPP.
        webView.loadUrl("javascript:window.TVAPP.appInfo(" + json + ")");
    }

}
