/*
 * Process-wide singleton that delivers the phone's location to a LocationCallback. getInstance
 * stores the application context for system services and the latest Activity for permission
 * requests, so each call replaces the Activity used next. requestLocation checks permission, drops
 * any earlier listener, picks GPS or network, reports the last known fix at once, then registers a
 * listener whose events go through deliver. deliver posts to the optional handler or runs inline.
 * stopLocation unregisters that listener through the same LocationManager field.
 */
package com.quarinix.tool.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quarinix.tool.util.PermissionConstants;

/**
 * 获取手机经纬度。单例,每次getInstance更新用于申请权限的Activity。
 */
public class GpsLocator {
    /**
     * Request code sent with the location permission request.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1001;
    /**
     * Asks for updates at most every 1000 ms, and with a minimum distance of 0 a fix can arrive
     * even when the phone has not moved.
     */
    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 0;

    private static GpsLocator instance;

    private Context context;
    private Activity activity;
    private Handler handler;
    private LocationManager locationManager;
    private LocationListener listener;

    private GpsLocator() {
    }

    public static synchronized GpsLocator getInstance(Context context, Activity activity) {
        if (instance == null) {
            instance = new GpsLocator();
        }
        // The application context is kept instead of the given one, so the singleton does not hold
        // a short-lived context; the Activity, however, is held until the next call replaces it.
        instance.context = context.getApplicationContext();
        instance.activity = activity;
        return instance;
    }

    /**
     * Location updates are posted to this handler; without one they run on the calling thread.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Listens on GPS when useGps is true and GPS is on, otherwise on the network provider. The
     * provider's last known location, if any, is delivered at once. Without the location
     * permission it is requested through the Activity and nothing is listened to.
     */
    public void requestLocation(final LocationCallback callback, boolean useGps) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PermissionConstants.locationPermissions,
                    REQUEST_LOCATION_PERMISSION);
            return;
        }
        // Only one listener is registered at a time.
        stopLocation();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Falls back to the network provider when GPS is off, even if useGps is true; for example,
        // useGps true with GPS disabled listens on network.
        String provider = useGps && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;

        // Delivered at once, not through the handler, so the caller has it before it goes on.
        Location lastLocation = locationManager.getLastKnownLocation(provider);
        if (lastLocation != null) {
            callback.onLocation(lastLocation);
        }

        listener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLocation(location);
                    }
                });
            }

            @Override
            public void onStatusChanged(final String provider, final int status, final Bundle extras) {
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStatus(provider, status, extras);
                    }
                });
            }

            @Override
            public void onProviderEnabled(String provider) {
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        callback.onProviderState(1);
                    }
                });
            }

            @Override
            public void onProviderDisabled(String provider) {
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        callback.onProviderState(0);
                    }
                });
            }
        };
        locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, listener);
    }

    /**
     * Does nothing when no listener is registered; otherwise it unregisters the listener and
     * clears the field, so a second call is a no-op.
     */
    public void stopLocation() {
        if (listener != null) {
            locationManager.removeUpdates(listener);
            listener = null;
        }
    }

    /**
     * With a handler, the callback runs later on the handler's thread; without one, it runs at
     * once on the thread that called the listener.
     */
    private void deliver(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }
}
