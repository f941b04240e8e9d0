/*
 * Sends debug messages to Android's log under one fixed tag.
 */
package com.quarinix.tool.util;

import android.util.Log;

/**
 * 应用的调试日志
 */
public class Logger {
    private static final String TAG = "QuarinixTool";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
