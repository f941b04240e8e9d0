package appupdate.base.util;

import android.util.Log;

/**
 * The log line of the app-update flow.
 */
public class LogUtils {
    private static final String TAG = "AppUpdate";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
