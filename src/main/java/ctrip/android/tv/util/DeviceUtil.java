/*
 * Static helpers that query the Android framework for device, package, network, storage and
 * display details, and that handle small preference and APK-reading tasks. Each method takes a
 * Context and keeps no state of its own. Most failures turn into default values (0, null, false or
 * an empty string) rather than exceptions, so callers must check results.
 */
package ctrip.android.tv.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DeviceUtil {

    public static String getDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * The key names both the preferences file and the entry inside it, so each key lives in its
     * own file; a missing entry yields an empty string.
     */
    public static String getPref(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void putPref(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread; its success result is ignored.
        editor.commit();
    }

    public static String getMacAddress(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    /**
     * Opens the installed APK at sourceDir as a zip and reads the entry at filePath inside the
     * archive. readLine strips line breaks, so "a\nb" comes back as "ab". Returns null if the
     * entry is missing or any exception occurs.
     */
    public static String readAssetFile(Context context, String filePath) {
        String sourceDir = context.getApplicationInfo().sourceDir;
        String fileContent = null;
        try {
            ZipFile zipFile = new ZipFile(sourceDir);
            ZipEntry entry = zipFile.getEntry(filePath);
            if (entry != null) {
                InputStream inputStream = zipFile.getInputStream(entry);
                // Decodes with the platform default charset.
                InputStreamReader streamReader = new InputStreamReader(inputStream);
                StringBuilder builder = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(streamReader);
                String line = bufferedReader.readLine();
                while (line != null) {
                    builder.append(line);
                    line = bufferedReader.readLine();
                }
                fileContent = builder.toString();
                bufferedReader.close();
                inputStream.close();
                streamReader.close();
            }
            zipFile.close();
        } catch (Exception e) {
        }
        return fileContent;
    }

    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Becomes true as soon as any reported network is CONNECTED; a null or empty array leaves
        // it false.
        NetworkInfo[] networkInfos = manager.getAllNetworkInfo();
        if (networkInfos != null && networkInfos.length > 0) {
            for (NetworkInfo info : networkInfos) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    connected = true;
                    break;
                }
            }
        }
        return connected;
    }

    /**
     * Stays 0 when the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = getPackageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        String versionName = null;
        try {
            versionName = getPackageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    public static String getStoragePath(Context context) {
        String storagePath;
        String state = Environment.getExternalStorageState();
        // Prefers the app's external files directory when storage is mounted, and falls back to
        // internal files when it is not mounted or when getExternalFilesDir returns null.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File file = context.getExternalFilesDir(null);
            if (file != null) {
                storagePath = file.getAbsolutePath();
            } else {
                storagePath = context.getFilesDir().getAbsolutePath();
            }
        } else {
            storagePath = context.getFilesDir().getAbsolutePath();
        }
        return storagePath;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static HashMap getScreenSize(Context context) {
        HashMap map = new HashMap();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        map.put("width", size.x);
        map.put("height", size.y);
        return map;
    }

    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        // Looks up this app's own package; versionCode and versionName are filled regardless of
        // the flag passed.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
    }

}
