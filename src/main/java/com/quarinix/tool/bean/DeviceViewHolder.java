/*
 * Public fields that hold the three text views of one device list row.
 */
package com.quarinix.tool.bean;

import android.widget.TextView;

/**
 * DeviceAdapter 行视图的缓存
 */
public class DeviceViewHolder {
    public TextView tvDeviceAddress;
    public TextView tvDeviceName;
    public TextView tvDeviceMsg;
}
