package com.quarinix.tool.util;

import android.os.Build;

/**
 * 崩溃报告里的设备信息
 */
public class DeviceInfo {

    /**
     * One line, for example "Xiaomi MI 9 Android 10 (SDK 29)".
     */
    public static String getDeviceInfo() {
        return Build.BRAND + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + ")";
    }
}
