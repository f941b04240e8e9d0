package com.quarinix.tool.util;

import android.Manifest;

/**
 * 运行时申请的权限组
 */
public class PermissionConstants {
    // 定位:精确 + 粗略
    public static final String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // 存储:读 + 写
    public static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
}
