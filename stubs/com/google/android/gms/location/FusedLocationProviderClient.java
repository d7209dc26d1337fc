/*
 * Stand-in for Google Play services' fused location client: each fix that the platform's
 * LocationManager delivers reaches the callback as a LocationResult.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager mLocationManager;
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(LocationManager locationManager) {
        mLocationManager = locationManager;
    }

    /**
     * A null looper means the calling thread's. Updates come no faster than the request's fastest
     * interval, from GPS for high accuracy and from the network provider otherwise.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        mListeners.put(callback, listener);
        mLocationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, listener,
                looper != null ? looper : Looper.myLooper());
    }

    /** Stops the updates that the callback was registered for. */
    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
    }
}
