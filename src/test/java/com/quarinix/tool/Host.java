package com.quarinix.tool;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quarinix.tool.service.NewBlueToothService;
import com.quarinix.tool.stub.MeasuringDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The host's part, done as the phone does it for the installed app: Bluetooth LE present and on,
 * the app's permissions granted, NewBlueToothService created and bound.
 */
public final class Host {

    public static NewBlueToothService start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NewBlueToothService service = Robolectric.buildService(NewBlueToothService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NewBlueToothService.class), service.onBind(null));
        return service;
    }

    /** Starts MainActivity and lets its Bluetooth check (1 s after onCreate) run, as every job needs. */
    /** The text of the TextView with this id inside view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static MainActivity main() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(1000);
        return activity;
    }

    /** Lets the given time pass on the main looper in steps, the devices answering in between. */
    public static void run(long millis, MeasuringDevice... devices) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (MeasuringDevice device : devices) {
                device.awaitIdle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
