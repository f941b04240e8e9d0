package appupdate.base.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quarinix.tool.MyApplication;

import java.io.File;

/**
 * APK install helpers of the app-update flow.
 */
public class ApkUtils {

    /**
     * Hands the file to the system installer as a file Uri (MainActivity resets the VM policy so
     * file Uris may leave the app), in a new task.
     */
    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String packageName() {
        return MyApplication.getAppContext().getPackageName();
    }
}
