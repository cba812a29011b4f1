package ctrip.android.tv.config;

/**
 * Process-wide holder for the ids that TvJsBridge.buildPageInfo reads. Every field starts as an
 * empty string rather than null until its setter runs.
 */
public class AppInfo {

    private static String sourceId = "";

    private static String clientId = "";

    private static String allianceId = "";

    private static String ouId = "";

    private static String sId = "";

    public static String getSourceId() {
        return sourceId;
    }

    public static void setSourceId(String sourceId) {
        AppInfo.sourceId = sourceId;
    }

    public static String getClientId() {
        return clientId;
    }

    public static void setClientId(String clientId) {
        AppInfo.clientId = clientId;
    }

    public static String getAllianceId() {
        return allianceId;
    }

    public static void setAllianceId(String allianceId) {
        AppInfo.allianceId = allianceId;
    }

    public static String getOuId() {
        return ouId;
    }

    public static void setOuId(String ouId) {
        AppInfo.ouId = ouId;
    }

    public static String getSId() {
        return sId;
    }

    public static void setSId(String sId) {
        AppInfo.sId = sId;
    }
}
