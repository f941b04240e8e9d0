/*
 * Records the latest Bluetooth GATT status strings from broadcasts in static fields, which other
 * code reads through the static getters. buildIntentFilter lists the actions to register this
 * receiver for. onReceive overwrites the fields that match each action, so each getter returns the
 * value left by the latest broadcast that wrote that field.
 */
package com.quarinix.tool.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class MyBroadCastReceiver extends BroadcastReceiver {

    /**
     * Static fields are shared by every instance and outlive each onReceive call; each stays null
     * until a broadcast writes it.
     */
    private static String connectedAction;
    private static String checkedData;
    private static String deviceMessage;
    private static String deviceMac;

    public static String getCheckedData() {
        return checkedData;
    }

    public static String getConnectedAction() {
        return connectedAction;
    }

    public static String getDeviceMac() {
        return deviceMac;
    }

    public static String getDeviceMessage() {
        return deviceMessage;
    }

    /**
     * Three registered actions match no branch in onReceive: the error name,
     * BluetoothDevice.ACTION_UUID and "EXCEL_DATA". They are received but change no field.
     */
    public static IntentFilter buildIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quarinix.tool.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.quarinix.tool.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.quarinix.tool.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.quarinix.tool.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.quarinix.tool.ACTION_DATA_CHECKED");
        intentFilter.addAction("com.quarinix.tool.ACTION_DATA_DEVICE_MSG");
        intentFilter.addAction("com.quarinix.tool.EXTRA_ERROR");
        intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        intentFilter.addAction("EXCEL_DATA");
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.quarinix.tool.ACTION_GATT_CONNECTED".equals(action)) {
            // Only this branch writes connectedAction, and no other action changes it.
            connectedAction = action;
        } else if ("com.quarinix.tool.ACTION_GATT_DISCONNECTED".equals(action)) {
            // getStringExtra gives null when an extra is absent, and that null still replaces the
            // earlier value; the one data string goes into both checkedData and deviceMessage.
            String data = intent.getStringExtra("com.quarinix.tool.EXTRA_DATA");
            deviceMac = intent.getStringExtra("com.quarinix.tool.DEVICE_MAC");
            checkedData = data;
            deviceMessage = data;
        } else if ("com.quarinix.tool.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            // nothing to record
        } else if ("com.quarinix.tool.ACTION_DATA_AVAILABLE".equals(action)) {
            intent.getStringExtra("com.quarinix.tool.EXTRA_DATA");
            deviceMac = intent.getStringExtra("com.quarinix.tool.DEVICE_MAC");
        } else if ("com.quarinix.tool.ACTION_DATA_CHECKED".equals(action)) {
            checkedData = intent.getStringExtra("com.quarinix.tool.EXTRA_DATA");
            deviceMac = intent.getStringExtra("com.quarinix.tool.DEVICE_MAC");
        } else if ("com.quarinix.tool.ACTION_DATA_DEVICE_MSG".equals(action)) {
            deviceMessage = intent.getStringExtra("com.quarinix.tool.EXTRA_DATA");
            deviceMac = intent.getStringExtra("com.quarinix.tool.DEVICE_MAC");
        }
    }
}
