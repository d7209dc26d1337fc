/*
 * Tests the page's getLocation call. With location on and both location permissions held, the app
 * registers one update listener and sends each fix to the page as displayLocation. The argument is
 * a JSON string holding latitude, longitude and address. With location off, a dialog leads to the
 * system location settings. The answers to the permission request decide between waiting for a fix
 * and a missing-permissions message. Each test launches MainActivity with a server stored and GPS
 * enabled. The geocoder is shadowed by KnownAddresses.
 */
package com.dormerex.cyberauditlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.dormerex.cyberauditlite.main.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** getLocation from the page, answered through the page's displayLocation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.KnownAddresses.class)
public class LocationTest {

    /** The device's geocoder: knows the addresses added to it, by their point. */
    @Implements(Geocoder.class)
    public static class KnownAddresses {
        /**
         * Static so that the shadow instance Robolectric creates can see what a test added.
         * Because static state outlives a test, launch clears it first.
         */
        static final List<Address> known = new ArrayList<>();

        /**
         * Compares coordinates by exact double equality, so a fix must carry exactly the point the
         * address was given. It returns an empty list when nothing matches, and maxResults plays
         * no part.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address address : known) {
                if (address.getLatitude() == latitude && address.getLongitude() == longitude) {
                    found.add(address);
                }
            }
            return found;
        }
    }

    /**
     * Both permissions are requested together, and the request must contain exactly this array in
     * this order.
     */
    private static final String[] BOTH = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private MainActivity main;
    private ShadowLocationManager locationManager;

    @Before
    public void launch() {
        KnownAddresses.known.clear();
        Screens.prefs().setServer("h:1");
        main = Screens.launch();
        locationManager = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Pushes the fix to the registered listeners and idles the main looper so the posted work
     * runs. It then returns the last script the web view evaluated.
     */
    private String deliver(Location location) {
        locationManager.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(Screens.webView(main)).getLastEvaluatedJavascript();
    }

    /**
     * JSONObject.quote wraps the text in quotes and escapes it, so the page receives a JSON string
     * literal rather than an object.
     */
    private static String shown(String message) {
        return "displayLocation(" + JSONObject.quote(message) + ");";
    }

    /**
     * The app's output must match this string exactly, including the key order latitude,
     * longitude, address.
     */
    private static String located(double latitude, double longitude, String address) throws Exception {
        return shown(new JSONObject().put("latitude", latitude).put("longitude", longitude)
                .put("address", address).toString());
    }

    private void grant() {
        shadowOf(main.getApplication()).grantPermissions(BOTH);
    }

    @Test
    public void eachFixReachesThePageWithItsAddress() throws Exception {
        Address address = new Address(Locale.US);
        address.setLatitude(51.5);
        address.setLongitude(-0.12);
        address.setAddressLine(0, "1 High Street");
        KnownAddresses.known.add(address);
        grant();
        // Asking twice still leaves a single update listener, so a second request while one is
        // active adds none.
        Screens.page(main).getLocation();
        Screens.page(main).getLocation();
        assertEquals(1, locationManager.getLocationUpdateListeners().size());

        // The fix at 51.5, -0.12 matches the known address, and its first line becomes the address
        // field.
        assertEquals(located(51.5, -0.12, "1 High Street"), deliver(fix(51.5, -0.12)));
    }

    @Test
    public void locationOffAsksToTurnItOn() {
        locationManager.setLocationEnabled(false);
        Screens.page(main).getLocation();

        assertEquals("Location Mode Disabled", Screens.title(Screens.dialog()));
        Screens.click(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void permissionAnswersDecideWhatThePageGets() throws Exception {
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        // With only coarse granted, the page gets nothing yet and the script is null. With both
        // denied, it gets the missing-permissions message.
        assertNull(askAndAnswer(new int[]{granted, denied}));
        assertEquals(shown("Missing location permissions. Please try again."), askAndAnswer(new int[]{denied, denied}));

        // Once the permissions are really granted, a fix at 1, 2 with no known address reports
        // "Success!" as its address.
        grant();
        askAndAnswer(new int[]{granted, granted});
        assertEquals(located(1, 2, "Success!"), deliver(fix(1, 2)));
    }

    /** Asks through the page and answers as the system's permission screen does. */
    private String askAndAnswer(int[] answer) {
        Screens.page(main).getLocation();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(BOTH, request.requestedPermissions);
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, BOTH)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answer);
        // Calls dispatchActivityResult through reflection with the "@android:requestPermissions:"
        // who-string. This delivers the answer the way the platform returns permission results, so
        // the activity's permission callback runs.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, result),
                ClassParameter.from(String.class, "permissions"));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(Screens.webView(main)).getLastEvaluatedJavascript();
    }
}
