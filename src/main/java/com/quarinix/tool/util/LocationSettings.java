/*
 * Static helpers around location: whether the consent flag is stored, whether GPS or network
 * location is on, and a dialog that sends the user to the system location settings. Each call
 * reads system or preference state afresh; nothing is cached here.
 */
package com.quarinix.tool.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * 协议同意状态与系统定位开关
 */
public class LocationSettings {

    /**
     * True once PrivacyDialog has stored "1" under "xieyi_accepted".
     */
    public static boolean isXieyiAccepted(Context context) {
        return "1".equals(SharedPreferencesHelper.getInstance(context).getString("xieyi_accepted"));
    }

    public static boolean isGpsOrNetworkEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True when at least one provider is on; the network provider alone is enough, for example
        // with GPS off and network on.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Asks the user to switch location on. Confirm opens the system location settings; cancel
     * only closes the dialog.
     */
    public static void showLocationSettingsDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("定位服务未开启");
        builder.setMessage("扫描蓝牙设备需要开启定位服务，是否前往设置开启？");
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The same context shows the dialog and starts the settings screen, so it is
                // expected to be an Activity.
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }
}
