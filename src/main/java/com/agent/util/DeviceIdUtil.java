package com.agent.util;

import android.content.Context;

import com.b.a.a.queue.ConfigManager;

import java.util.UUID;

public class DeviceIdUtil {

    /**
     * The device's id, kept through ConfigManager under UBT_UUID. Only the online process makes
     * and stores a new one; another process gets what is stored, possibly empty.
     */
    public static String loadOrCreateUuid(Context context, boolean online) {
        String uuid = ConfigManager.getInstance().getString("UBT_UUID", "");
        if (uuid.length() == 0 && online) {
            uuid = UUID.randomUUID().toString();
            ConfigManager.getInstance().putString("UBT_UUID", uuid);
        }
        return uuid;
    }
}
