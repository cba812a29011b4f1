/*
 * Static getters and setters over six strings shared across the whole process, with no
 * synchronization. A setter stores whatever it is given, so passing null makes the matching getter
 * return null from then on.
 */
package ctrip.android.tv.channel;

/**
 * Process-wide holder for the ids that TvJsBridge.buildPageInfo reads. Every field starts as an
 * empty string rather than null until its setter runs.
 */
public class ChannelInfo {

    /**
     * Static fields like these live only as long as the process; nothing here writes them to disk,
     * so a restart brings back the empty strings.
     */
    private static String sourceId = "";

    private static String clientId = "";

    private static String allianceId = "";

    private static String ouId = "";

    private static String sId = "";

    private static String telephone = "";

    public static String getSourceId() {
        return sourceId;
    }

    public static void setSourceId(String sourceId) {
        ChannelInfo.sourceId = sourceId;
    }

    public static String getClientId() {
        return clientId;
    }

    public static void setClientId(String clientId) {
        ChannelInfo.clientId = clientId;
    }

    public static String getAllianceId() {
        return allianceId;
    }

    public static void setAllianceId(String allianceId) {
        ChannelInfo.allianceId = allianceId;
    }

    public static String getOuId() {
        return ouId;
    }

    public static void setOuId(String ouId) {
        ChannelInfo.ouId = ouId;
    }

    public static String getSId() {
        return sId;
    }

    public static void setSId(String sId) {
        ChannelInfo.sId = sId;
    }

    public static String getTelephone() {
        return telephone;
    }

    public static void setTelephone(String telephone) {
        ChannelInfo.telephone = telephone;
    }
}
