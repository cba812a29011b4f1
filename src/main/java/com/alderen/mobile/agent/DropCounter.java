/*
 * Shared static drop-accounting state: four maps, each tagged with the app id, app version and one
 * DropReason name, plus four atomic counters starting at zero.
 */
package com.alderen.mobile.agent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DropCounter {
    /**
     * Raw maps keyed by string; each reason map differs from the others only in its reason value.
     */
    static Map nopvDrops = new HashMap();
    static Map argsDrops = new HashMap();
    static Map repeatDrops = new HashMap();
    static Map maxPerSecDrops = new HashMap();
    static AtomicInteger insertFailCount = new AtomicInteger(0);
    static AtomicInteger expireCount = new AtomicInteger(0);
    static AtomicInteger forceCount = new AtomicInteger(0);
    static AtomicInteger priorCount = new AtomicInteger(0);

    /**
     * Blank or null ids leave the maps untouched; a later call with valid values overwrites the
     * same three keys in each map.
     */
    static void initDropCounters(String appId, String appVer) {
        if (appId == null || appVer == null || appId.trim().length() < 1 || appVer.trim().length() < 1) {
            return;
        }
        nopvDrops.put("appId", appId);
        nopvDrops.put("appVer", appVer);
        nopvDrops.put("reason", DropReason.drop_by_nopv.name());
        argsDrops.put("appId", appId);
        argsDrops.put("appVer", appVer);
        argsDrops.put("reason", DropReason.drop_by_args.name());
        repeatDrops.put("appId", appId);
        repeatDrops.put("appVer", appVer);
        repeatDrops.put("reason", DropReason.drop_by_repeat.name());
        maxPerSecDrops.put("appId", appId);
        maxPerSecDrops.put("appVer", appVer);
        maxPerSecDrops.put("reason", DropReason.drop_by_maxpersec.name());
    }
}
