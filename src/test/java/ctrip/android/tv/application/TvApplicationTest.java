/*
 * Checks where TvApplication.onCreate takes the channel ids from. With no saved preference, it
 * reads the META-INF/channel entry of the APK at sourceDir, fills ChannelInfo and saves the JSON
 * under the ChannelInfo preference. With a preference present it uses that instead, and ids
 * missing from it come out as empty strings.
 */
package ctrip.android.tv.application;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ctrip.android.tv.channel.ChannelInfo;
import ctrip.android.tv.util.DeviceUtil;

@RunWith(RobolectricTestRunner.class)
public class TvApplicationTest {

    @Test
    public void launchTakesChannelIdsFromThePreferenceElseFromTheApkEntryWhichIsSaved() throws Exception {
        TvApplication app = (TvApplication) RuntimeEnvironment.getApplication();
        String channel = "{\"TelePhone\":\"400-000\",\"SourceID\":\"55\",\"AllianceID\":\"1001\",\"OUID\":\"ou\",\"SID\":\"77\"}";
        // The APK here is a zip holding only the channel entry, and sourceDir is pointed at it for
        // onCreate to read.
        File apk = new File(app.getFilesDir(), "channel.apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("META-INF/channel"));
        zip.write(channel.getBytes("UTF-8"));
        zip.close();
        app.getApplicationInfo().sourceDir = apk.getPath();

        app.onCreate();
        assertEquals("1001", ChannelInfo.getAllianceId());
        assertEquals("55", ChannelInfo.getSourceId());
        assertEquals("ou", ChannelInfo.getOuId());
        assertEquals("77", ChannelInfo.getSId());
        assertEquals("400-000", ChannelInfo.getTelephone());
        // The exact JSON from the APK is saved, so the next onCreate finds a preference.
        assertEquals(channel, DeviceUtil.getPref(app, "ChannelInfo"));

        // The saved JSON now holds only AllianceID 2002. The second onCreate prefers it over the
        // APK, so SID becomes empty rather than keeping 77.
        DeviceUtil.putPref(app, "ChannelInfo", "{\"AllianceID\":\"2002\"}");
        app.onCreate();
        assertEquals("2002", ChannelInfo.getAllianceId());
        assertEquals("", ChannelInfo.getSId());
        // isInitDone is static and reports true once onCreate has run.
        assertEquals(true, TvApplication.isInitDone());
    }
}
