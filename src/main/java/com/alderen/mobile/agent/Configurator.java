/*
 * Sets up the agent for a chosen environment. It stores the environment, picks the address events
 * are sent to and points ConfigManager at the matching config endpoint. It then starts the
 * dispatcher thread, storage and the scheduled queue services, and finally the crash handler. A
 * single instance lives in ConfiguratorHolder and is reached through getInstance; getUrl and
 * getEnv return null until init has run.
 */
package com.alderen.mobile.agent;

import android.content.Context;

import com.b.a.a.queue.ConfigManager;
import com.alderen.mobile.core.transport.CrashHandler;
import com.alderen.mobile.core.transport.DataStorage;
import com.alderen.mobile.core.transport.QueueCleanService;
import com.alderen.mobile.core.transport.QueueDumpService;

public class Configurator {
    private String url;
    private Environment env;

    Configurator() {
    }

    public static Configurator getInstance() {
        return ConfiguratorHolder.Initiator.instance;
    }

    /**
     * TEST shares the FWS address and any unlisted value falls back to the UAT one; a null env
     * throws NullPointerException at the switch.
     */
    private String getConfigUrl(Environment env) {
        switch (env) {
            case PRD:
                return "http://m.company.example/restapi/soa2/10290/GetConfigData.json?category=ubt-android";
            case UAT:
                return "http://gateway.m.uat.qa.nt.company-internal.example/restapi/soa2/10290/GetConfigData.json?category=ubt-android";
            case FWS:
                return "http://gateway.m.fws.qa.nt.company-internal.example/restapi/soa2/10290/GetConfigData.json?category=ubt-android";
            case TEST:
                return "http://gateway.m.fws.qa.nt.company-internal.example/restapi/soa2/10290/GetConfigData.json?category=ubt-android";
            default:
                return "http://gateway.m.uat.qa.nt.company-internal.example/restapi/soa2/10290/GetConfigData.json?category=ubt-android";
        }
    }

    private void initModules(Context context) {
        DataStorage.init(context.getApplicationContext());
        QueueDumpService.getInstance().schedule();
        QueueCleanService.getInstance().schedule();
    }

    /**
     * Only PRD gets the production send address; every other environment, null included, gets the
     * test address.
     */
    private void selectUrl(Environment env) {
        if (env == Environment.PRD) {
            this.url = "http://s.c-company.example/bf.gif";
        } else {
            this.url = "http://ubt.uat.qa.nt.company-internal.example/bf.gif";
        }
    }

    private void startServices() {
        ConfigManager.getInstance().persist();
        EventDispatcher.getInstance().start();
    }

    public void init(Context ctx, boolean online, Environment env) {

        this.env = env;

        this.selectUrl(env);

        // ConfigManager.init comes before startServices, which calls ConfigManager.persist and
        // starts the dispatcher thread.
        ConfigManager.getInstance().init(ctx, this.getConfigUrl(env));
        this.startServices();
        this.initModules(ctx);
        CrashHandler.getInstance().init(ctx);
    }

    public String getUrl() {
        return this.url;
    }

    public Environment getEnv() {
        return this.env;
    }
}
