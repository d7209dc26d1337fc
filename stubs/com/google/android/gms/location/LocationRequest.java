/*
 * Stand-in for Google Play services' LocationRequest: fastest interval and priority. The platform's
 * LocationManager takes one interval, the shortest time between fixes, so the requested interval
 * is not kept.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mFastestInterval = 10 * 60 * 1000;
    private int mPriority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    long getFastestInterval() {
        return mFastestInterval;
    }

    int getPriority() {
        return mPriority;
    }
}
