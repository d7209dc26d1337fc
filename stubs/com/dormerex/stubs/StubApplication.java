/*
 * Stand-in for the device around the app under Robolectric (named in robolectric.properties):
 * installs the Android keystore stand-in before any screen starts.
 */
package com.dormerex.stubs;

import android.app.Application;

public class StubApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidKeyStoreProvider.install();
    }
}
