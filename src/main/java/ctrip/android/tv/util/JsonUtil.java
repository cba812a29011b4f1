/*
 * Small helpers: the device manufacturer from Build, and one value read from a JSON object string.
 */
package ctrip.android.tv.util;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Returns null when jsonStr is not a JSON object or lacks key. Non-string values are coerced,
     * so {"n":5} with key n gives "5".
     */
    public static String getJsonString(String jsonStr, String key) {
        String result = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            result = jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

}
