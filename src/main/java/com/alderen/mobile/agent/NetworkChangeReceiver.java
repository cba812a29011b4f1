/*
 * On each connectivity broadcast it receives, rewrites the access entry of the agent's shared
 * commonInfo with the current network type, so events built afterwards carry it. Failures are only
 * logged.
 */
package com.alderen.mobile.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.b.a.a.monitor.DeviceInfo;
import com.agent.util.AgentLog;

class NetworkChangeReceiver extends BroadcastReceiver {
    final MobileAgent agent;

    NetworkChangeReceiver(final MobileAgent agent) {
        this.agent = agent;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            String access = DeviceInfo.getNetworkType(context);
            this.agent.commonInfo.put("access", access);
            AgentLog.info("UBTMobileAgent", "networkChangeReceiver on receive, network change to:" + access);
        } catch (Throwable e) {
            AgentLog.error("UBTMobileAgent", e.getMessage(), e);
        }
    }
}
