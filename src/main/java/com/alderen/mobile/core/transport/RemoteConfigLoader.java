/*
 * Keeps string settings in the ubt_settings SharedPreferences and refreshes them from a remote
 * URL. startLoading runs this class on a new thread. There, when the agent is online, the URL gets
 * ver, rev and format parameters, and the JSON reply is fetched and parsed. Only when
 * ResponseStatus.Ack is "Success" and Result is not blank is Result flattened into a map of
 * strings, with the entries of its nested properties object lifted to the top level. That map is
 * then committed in one write. The typed getters parse the stored strings and fall back to the
 * given default.
 */
package com.alderen.mobile.core.transport;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alderen.mobile.agent.MobileAgent;
import com.agent.util.AgentLog;
import com.agent.util.HttpUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 远程加载配置信息
 *
 */
public class RemoteConfigLoader implements Runnable {

    /**
     * Stays null when no Context is given. Every getter then returns its default and every save
     * does nothing.
     */
    private SharedPreferences prefs = null;
    private String url = null;
    private Thread loaderThread;

    public RemoteConfigLoader(Context context, String url) {
        if (context != null) {
            // SDK_INT above GINGERBREAD means API 10 and up, where MODE_MULTI_PROCESS lets other
            // processes see committed values.
            int mode = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
            prefs = context.getSharedPreferences("ubt_settings", mode);
        }
        this.url = url;
    }


    /**
     * Because getString returns the default text for a missing or blank key, only a stored
     * non-numeric value such as "abc" fails to parse. That failure is logged, and the default is
     * returned.
     */
    public int getInt(String key, int defaultVal) {
        int result = defaultVal;
        try {
            String prop = getString(key, String.valueOf(defaultVal));
            result = Integer.parseInt(prop);
        } catch (Throwable e) {
            AgentLog.logError("UBTMobileAgent-ConfigService", e.getMessage());
        }
        return result;
    }

    public long getLong(String key, long defaultVal) {
        long result = defaultVal;
        try {
            String prop = getString(key, String.valueOf(defaultVal));
            result = Long.parseLong(prop);
        } catch (Throwable e) {
            AgentLog.logError("UBTMobileAgent-ConfigService", e.getMessage());
        }
        return result;
    }

    /**
     * 从远程URL下载配置并解析
     *
     * @return Map
     */
    public Map fetchRemoteConfig(String url) {
        // Returns null for an empty reply, a missing ResponseStatus, an Ack other than "Success",
        // or a blank Result. A body that is not valid JSON makes JSON.parseObject throw out of
        // this method.
        Map configMap = null;
        String ret = HttpUtil.httpGet(url);
        //解析ret
        if (ret == null || ret.trim().length() < 1) {
            AgentLog.warn("UBTMobileAgent-ConfigService", String.format("http download config from %s return empty.", url));
            return configMap;
        }

        JSONObject jsonObj = JSON.parseObject(ret);
        JSONObject respStatus = jsonObj.getJSONObject("ResponseStatus");
        if (respStatus == null) {
            return configMap;
        }

        String ack = respStatus.getString("Ack");
        if (!"Success".equals(ack)) {
            return configMap;
        }

        // Result is read as text and parsed again below.
        String result = jsonObj.getString("Result");
        if (result == null || result.trim().length() < 1) {
            return configMap;
        }

        Map tmpMap = JSON.parseObject(result);
        configMap = new HashMap();
        for (Iterator it = tmpMap.entrySet().iterator(); it.hasNext(); ) {
            java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
            String key = (String) entry.getKey();
            if (key == null || key.trim().length() < 1) {
                continue;
            }

            // For example, a Result of {"a":1,"properties":{"b":"x"}} yields {a="1", b="x"}. If a
            // nested key matches a top-level key, whichever entry is iterated later overwrites the
            // other.
            if ("properties".equals(key)) {
                Map properties = JSON.parseObject(String.valueOf(entry.getValue()));
                for (Iterator propIt = properties.entrySet().iterator(); propIt.hasNext(); ) {
                    java.util.Map.Entry propEntry = (java.util.Map.Entry) propIt.next();
                    String propKey = (String) propEntry.getKey();
                    if (propKey != null && propKey.trim().length() >= 1) {
                        // A null value is stored as an empty string, and getString later treats
                        // that as missing.
                        String val = propEntry.getValue() != null ? String.valueOf(propEntry.getValue()) : "";
                        configMap.put(propKey, val);
                    }
                }
                continue;
            }

            String value = entry.getValue() != null ? String.valueOf(entry.getValue()) : "";
            configMap.put(key, value);
        }

        return configMap;
    }


    /**
     * 加入ver版本属性
     */
    public void loadRemoteConfig() {
        StringBuilder sb = new StringBuilder(url);
        // A base ending in "?" gets "ver=1.0&rev=…&format=json" appended directly; any other base
        // gets "&" first, so it is expected to already carry a query.
        if (!url.endsWith("?")) {
            sb.append("&");
        }
        // rev comes from the stored settings, with a default of "-1", so a "rev" key saved from an
        // earlier reply is sent back on the next request.
        sb.append("ver=").append("1.0").append("&rev=").append(getString("rev", "-1")).append("&format=json");
        String wholeUrl = sb.toString();
        Map configMap = fetchRemoteConfig(wholeUrl);
        AgentLog.debug("UBTMobileAgent-ConfigService", "MainProcess: " + android.os.Process.myPid() + " loadRemoteConfig from " + wholeUrl);
        if (configMap == null || configMap.isEmpty()) {
            AgentLog.warn("UBTMobileAgent-ConfigService", "MainProcess: " + android.os.Process.myPid() + " loadRemoteConfig return empty.");
            return;
        }
        // Merges into the existing settings. Keys missing from the new map keep their old values.
        saveAll(configMap);
    }

    public void saveString(String key, String value) {
        // Skips a blank key, a null value and a missing prefs object.
        if (key != null && key.trim().length() >= 1 && value != null && prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    public void saveAll(Map dataMap) {
        if (prefs != null && dataMap != null && !dataMap.isEmpty()) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            java.util.Map.Entry entry;
            // The update clause puts each entry after the body has fetched it. Keys and values are
            // cast to String, so a map holding anything else throws ClassCastException.
            for (Iterator it = dataMap.entrySet().iterator(); it.hasNext(); editor.putString((String) entry.getKey(), (String) entry.getValue()))
                entry = (java.util.Map.Entry) it.next();

            // A single commit, so all entries are written together.
            editor.commit();
        }
    }

    /**
     * A blank stored value is treated as missing and gives the default.
     * SharedPreferences.getString throws ClassCastException for a key stored with another type;
     * that is caught here, and the default is returned.
     */
    public String getString(String key, String defaultVal) {
        String val = defaultVal;
        try {
            if (prefs != null) {
                String v = prefs.getString(key, defaultVal);
                if (v != null && v.trim().length() >= 1) {
                    val = v;
                }
            }
        } catch (Throwable e) {
            AgentLog.logError("UBTMobileAgent-ConfigService", e.getMessage());
        }
        return val;
    }


    /**
     * A Thread can be started only once, so each load runs on a new thread; a call while a load
     * runs does nothing.
     */
    public void startLoading() {
        if (loaderThread == null || !loaderThread.isAlive()) {
            loaderThread = new Thread(this, "LoadConfig-Thread");
            loaderThread.setPriority(Thread.MAX_PRIORITY);
            loaderThread.start();
        }
    }

    @Override
    public void run() {
        try {
            // Does nothing while offline. The Throwable catch logs network, URL and JSON failures
            // so that they end this thread quietly.
            if (MobileAgent.getInstance().isOnline()) {
                loadRemoteConfig();
            }
        } catch (Throwable ex) {
            AgentLog.error("UBTMobileAgent-ConfigService", ex.getMessage(), ex);
        }
    }
}
