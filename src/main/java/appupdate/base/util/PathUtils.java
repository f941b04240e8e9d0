package appupdate.base.util;

import android.os.Environment;

import java.io.File;

/**
 * Where the app-update flow keeps the downloaded APK.
 */
public class PathUtils {

    /**
     * The public Downloads directory, ending with a separator so a file name can be appended.
     */
    public static String getDownloadPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
                + File.separator;
    }
}
