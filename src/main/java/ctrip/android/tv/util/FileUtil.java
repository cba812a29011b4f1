/*
 * Checks whether a path exists on disk, reporting false instead of throwing, for example when the
 * path is null.
 */
package ctrip.android.tv.util;

import java.io.File;

public class FileUtil {

    public static boolean fileExists(String pathname) {
        boolean exists = false;
        try {
            File file = new File(pathname);
            if (file.exists()) {
                exists = true;
            }
        } catch (Exception e) {
        }
        return exists;
    }

}
