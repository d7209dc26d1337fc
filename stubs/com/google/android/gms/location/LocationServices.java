/*
 * Stand-in for Google Play services' location API, which is a host program that can't run here.
 * Only the members the app calls; the fused client works over the platform's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }
}
