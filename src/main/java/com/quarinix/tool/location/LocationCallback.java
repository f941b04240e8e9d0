package com.quarinix.tool.location;

import android.location.Location;
import android.os.Bundle;

/**
 * GpsLocator 的定位回调
 */
public interface LocationCallback {

    void onLocation(Location location);

    /**
     * 1 when the provider was switched on, 0 when it was switched off.
     */
    void onProviderState(int state);

    void onStatus(String provider, int status, Bundle extras);
}
