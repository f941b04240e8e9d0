package com.quarinix.tool.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 通过系统分享面板分享文件
 */
public class FileShare {

    /**
     * Sends a file Uri (MainActivity resets the VM policy so file Uris may leave the app). The
     * chooser gets FLAG_ACTIVITY_NEW_TASK because callers pass the application context.
     */
    public static void shareFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        Intent chooser = Intent.createChooser(intent, "分享文件");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
