/*
 * Hosts a CawWebView whose page script reaches this fragment through a JavaScript bridge named
 * "mobile", and hands settings and credential work to CawWebPresenter, which answers through the
 * View methods by loading the login URL or showing a settings prompt. Page events from the web
 * view drive a progress bar, and load errors become a settings dialog. A script request for
 * location passes through a location-mode check, a permission request and then fused location
 * updates, whose geocoded results go back to the page through displayLocation. A successful
 * biometric prompt pushes the stored password into the page, and returning from the settings
 * screen clears cookies, validates preferences and reloads the login page.
 */
package com.dormerex.cyberauditlite.main;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.dormerex.cyberauditlite.AboutActivity;
import com.dormerex.cyberauditlite.Constants;
import com.dormerex.cyberauditlite.PreferencesManagerImpl;
import com.dormerex.cyberauditlite.R;
import com.dormerex.cyberauditlite.SettingsActivity;
import com.dormerex.cyberauditlite.URLManager;
import com.dormerex.cyberlib.common.SupportLog;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>A simple {@link Fragment} subclass.
 * Use the {@link CawWebFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CawWebFragment extends Fragment implements CawWebContract.View, CawWebView.WebViewCallback {

    /**
     * Request codes are kept distinct so the result callbacks can tell replies apart;
     * onActivityResult acts only on SETTINGS_REQUEST, so coming back from About or from the system
     * location settings triggers nothing.
     */
    private static final int ABOUT_REQUEST = 11;
    private static final int SETTINGS_REQUEST = 12;
    private static final int MY_PERMISSIONS_REQUEST_FOR_LOCATION = 1, MY_PERMISSIONS_REQUEST_FOR_LOCATION_MODE = 2;

    private OnFragmentInteractionListener mListener;
    private CawWebView mWebView;
    private ProgressBar mProgressBar;
    private ProgressBar mTestingProgress;

    /**
     * Guards against stacking settings dialogs: it is set once a dialog is shown and cleared only
     * by that dialog's buttons, so any prompt asked for while one is open is dropped.
     */
    private boolean mShowingSettingsPrompt;

    private CawWebContract.Presenter mPresenter;

    private PreferencesManagerImpl preferencesManager;
    /**
     * All three biometric fields are rebuilt by setupBiometrics on every useBiometrics call.
     */
    private BiometricManager biometricManager;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment CawWebFragment.
     */
    public static CawWebFragment newInstance() {
        CawWebFragment fragment = new CawWebFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    // Geolocation
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Current location update callback; it stays null until the first requestLocationUpdate and is
     * kept so the updates can be unregistered later.
     */
    private LocationCallback locationCallback;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the presenter, location client and callback alive across
        // configuration changes, while the views are still rebuilt in onCreateView.
        setRetainInstance(true);

        // Retrieve preferences
        preferencesManager = new PreferencesManagerImpl(getContext());

        // The presenter receives this fragment as its view, and it must exist before onCreateView
        // calls settingsChanged.
        mPresenter = new CawWebPresenter(this, getContext(), preferencesManager);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_web, container, false);

        mProgressBar = view.findViewById(R.id.progressBar);
        int primaryColor = getResources().getColor(R.color.primaryColorMFL);
        // SRC_IN replaces the drawable's colors with the primary color while keeping its alpha, so
        // only the bar's shape is tinted.
        mProgressBar.getProgressDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        mTestingProgress = view.findViewById(R.id.testingProgress);

        mWebView = view.findViewById(R.id.webview);
        // setCallback routes page events to onPageStarted, onPageFinished, onPageError,
        // onProgressChanged and shouldOpenUrl below, and the interface exposes every
        // @JavascriptInterface method here to page script as mobile.methodName().
        mWebView.setCallback(this);
        mWebView.addJavascriptInterface(this, "mobile");

        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);

        // Runs each time the view is built, including after a configuration change, so the login
        // page is loaded again or the settings prompt appears.
        mPresenter.settingsChanged();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == SETTINGS_REQUEST) {
            // Cookie removal runs asynchronously, and the callback only logs whether any cookies
            // were removed.
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) {
                    SupportLog.log("Removed cookies: " + aBoolean);
                }
            });
            // Preferences are validated before the presenter rebuilds the login URL from them.
            preferencesManager.validate();
            mPresenter.settingsChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener interface is empty, but a host activity that does not implement it makes
        // attaching fail with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // locationCallback is still null when the page never asked for a location, so there is
        // nothing to unregister.
        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    boolean onBackPressed() {
        return mWebView.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FOR_LOCATION: {
                // grantResults follow the order of requestLocationPermissions, coarse first and
                // then fine. Both granted retries getLocation, and both denied sends a text
                // message to the page; a mixed result or an empty array from a cancelled request
                // does nothing.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    getLocation();
                } else if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_DENIED && grantResults[1] == PackageManager.PERMISSION_DENIED) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("missing-location-permissions", "");
                        displayLocation("Missing location permissions. Please try again.");
                    } catch (JSONException e) {
                        SupportLog.log(e);
                        displayLocation("");
                    }
                }
                break;
            }
        }
    }

    //
    // JavaScript callbacks.
    //
    @JavascriptInterface
    public void getLocation() {

        // The checks run in order, location mode, then permissions, then the client, and each
        // early return leaves the page without an answer; after a permission grant,
        // onRequestPermissionsResult calls this method again.
        if (!isLocationModeEnabled()) {
            showLocationModeDialog();
            return;
        }

        if (!hasLocationPermissions()) {
            requestLocationPermissions();
            return;
        }

        if (fusedLocationClient == null) {
            SupportLog.log("Failed to retrieve fused location client...");
            return;
        }

        requestLocationUpdate();
    }

    public void requestLocationPermissions() {
        requestPermissions(
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION},
                MY_PERMISSIONS_REQUEST_FOR_LOCATION);
    }

    /**
     * Asks for repeated high-accuracy updates, every 60,000 ms normally and no faster than 5,000
     * ms. Each delivered location is geocoded and sent to the page, so displayLocation can fire
     * many times. Each getLocation replaces the earlier callback, and onDestroy removes it.
     */
    private void requestLocationUpdate() {
        try {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(60 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // Removing the earlier callback before replacing it keeps at most one stream of
            // updates registered, however often the page calls getLocation.
            if (locationCallback != null) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {

                    if (locationResult == null) {
                        SupportLog.log("Location result was null...");
                        return;
                    }

                    for (Location location : locationResult.getLocations()) {
                        handleLocationResult(location);
                    }
                }
            };

            fusedLocationClient.requestLocationUpdates(
                    locationRequest,
                    locationCallback,
                    null);

        } catch (SecurityException | ClassCastException e) {
            SupportLog.log(e);
            displayLocation("Failed to retrieve location...");
        }
    }

    /**
     * Builds a JSON text with latitude, longitude and address, for example
     * {"latitude":51.5,"longitude":-0.12,"address":...}, using the first geocoder address line, or
     * "Success!" when the geocoder finds none. A detached fragment with no context drops the
     * result.
     */
    private void handleLocationResult(Location location) {
        if (location != null) {
            try {

                if (getContext() == null) {
                    SupportLog.log("Tried to retrieve the location, but context was null...");
                    return;
                }

                JSONObject json = new JSONObject();

                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());

                Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
                // Only one result is asked for; an IOException from the geocoder falls through to
                // the catch, and the page gets a failure text.
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                if (addresses != null && addresses.size() > 0) {
                    json.put("address", addresses.get(0).getAddressLine(0));
                } else {
                    json.put("address", "Success!");
                }

                displayLocation(json.toString());
            } catch (JSONException | IOException e) {
                SupportLog.log(e);
                displayLocation("Failed to parse location data...");
            }
        } else {
            SupportLog.log("Geolocation: location was null. FusedLocationClient failed to connect to a client...");
        }
    }

    /**
     * Callers include the location callback and the permission handler, so the script call is
     * posted to the web view's thread, where evaluateJavascript has to run.
     */
    public void displayLocation(final String message) {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                // Quote the message as a JavaScript string literal
                mWebView.evaluateJavascript("displayLocation(" + JSONObject.quote(message) + ");", null);
            }
        });
    }

    /**
     * From Android P on, LocationManager reports the switch directly; older versions read the
     * secure LOCATION_MODE setting, which counts as off when it is missing.
     */
    private boolean isLocationModeEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled();

        } else {
            int mode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return (mode != Settings.Secure.LOCATION_MODE_OFF);
        }
    }

    private boolean hasLocationPermissions() {
        boolean coarseLocation = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean fineLocation = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Holding either permission is enough to go on.
        return coarseLocation || fineLocation;
    }

    /**
     * The dialog cannot be dismissed by tapping outside it; OK opens the system location settings,
     * and since that result code is not handled, the page has to call getLocation again
     * afterwards.
     */
    private void showLocationModeDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle("Location Mode Disabled")
                .setMessage("Please turn on location mode in order to use the geolocation feature.")
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, MY_PERMISSIONS_REQUEST_FOR_LOCATION_MODE);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * The short form stores the account and username with rememberMe false, so the presenter
     * writes an empty password and replaces any stored one.
     */
    @JavascriptInterface
    public void rememberMe(String accountID, String username) {
        mPresenter.saveLoginCredentials(accountID, username, "", false);
    }

    /**
     * The presenter keeps the password only when rememberMe is true and stores an empty string
     * otherwise.
     */
    @JavascriptInterface
    public void rememberMe(String accountID, String username, String password, boolean rememberMe) {
        mPresenter.saveLoginCredentials(accountID, username, password, rememberMe);
    }

    @JavascriptInterface
    public void openSettings() {
        showSettings();
    }

    /**
     * serverVersion reaches AboutActivity as an extra under Constants.TAG_SERVER_VERSION.
     */
    @JavascriptInterface
    public void openAbout(String serverVersion) {
        showAbout(serverVersion);
    }

    //
    // Biometrics
    //
    @JavascriptInterface
    public void useBiometrics() {
        // Page script calls on the bridge thread; the prompt is built and shown on the UI thread.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                setupBiometrics();

                // Any result other than BIOMETRIC_SUCCESS, such as no hardware or no enrolled
                // biometric, shows nothing and sends no reply to the page.
                switch (biometricManager.canAuthenticate()) {
                    case BiometricManager.BIOMETRIC_SUCCESS:
                        // User has at least one biometric enabled.
                        biometricPrompt.authenticate(promptInfo);
                        break;
                }
            }
        });
    }

    /**
     * Callbacks run on the main executor, so fillPassword may call evaluateJavascript directly.
     * onAuthenticationFailed fires for each rejected attempt while the prompt stays open, whereas
     * onAuthenticationError ends the prompt, which includes a tap on the negative button.
     */
    private void setupBiometrics() {
        biometricManager = BiometricManager.from(getActivity());

        Executor executor = ContextCompat.getMainExecutor(getActivity());
        biometricPrompt = new BiometricPrompt(getActivity(), executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(getActivity(), "Authentication error: " + errString, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Toast.makeText(getActivity(), "Authentication succeeded!", Toast.LENGTH_SHORT).show();

                // Retrieve the password,
                fillPassword(preferencesManager.getPassword());
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(getActivity(), "Authentication failed", Toast.LENGTH_SHORT).show();
            }
        });

        // BiometricPrompt requires negative button text when the device credential is not allowed
        // as a fallback.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric login for my app")
                .setSubtitle("Log in using your biometric credential")
                .setNegativeButtonText("Use account password")
                .build();
    }

    /**
     * Called only from the biometric success callback, which already runs on the main thread, so
     * unlike displayLocation it does not post.
     */
    private void fillPassword(String password) {
        // Quote the password as a JavaScript string literal
        mWebView.evaluateJavascript("fillPassword(" + JSONObject.quote(password) + ");", null);
    }

    /**
     * Empty marker that onAttach demands of the host activity.
     */
    public interface OnFragmentInteractionListener {

    }

    //
    // Contract implementation.
    //

    @Override
    public void showSettingsPrompt(String errorMessage) {
        // With blank settings the first-time title and text are shown, errorMessage is ignored,
        // and only the settings button appears; otherwise the message comes with a Reload button
        // that runs settingsChanged again. Nothing is shown while another prompt is open or when
        // the fragment has no context.
        if (!mShowingSettingsPrompt && getContext() != null) {

            int titleString = preferencesManager.isSettingsBlank() ? R.string.first_time_load_title : R.string.oops;
            String message = preferencesManager.isSettingsBlank() ? getString(R.string.first_time_load_msg) : errorMessage;

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setTitle(titleString)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mShowingSettingsPrompt = false;
                            showSettings();
                        }
                    });

            if (!preferencesManager.isSettingsBlank()) {
                builder.setNegativeButton("Reload", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mShowingSettingsPrompt = false;
                        mPresenter.settingsChanged();
                    }
                });
            }

            builder.create().show();
            // The dialog is not cancelable, so this flag can only be cleared by one of its two
            // buttons.
            mShowingSettingsPrompt = true;
        }
    }

    @Override
    public void showTestingServer(boolean isTesting) {
        // While the server test runs, the web view is hidden and the testing spinner takes its
        // place.
        mWebView.setVisibility(isTesting ? View.GONE : View.VISIBLE);
        mTestingProgress.setVisibility(isTesting ? View.VISIBLE : View.GONE);
    }

    @Override
    public void loadUrlInWebView(URL url) {
        mWebView.loadUrl(url.toString());
    }

    //
    // Private methods
    //
    private void showSettings() {
        Intent intent = new Intent(getContext(), SettingsActivity.class);
        startActivityForResult(intent, SETTINGS_REQUEST);
    }

    private void showAbout(String serverVersion) {
        Intent intent = new Intent(getContext(), AboutActivity.class);
        intent.putExtra(Constants.TAG_SERVER_VERSION, serverVersion);
        startActivityForResult(intent, ABOUT_REQUEST);
    }

    //
    // Web View Callback
    //

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Any page whose URL ends in "Logon.act" makes the presenter load the login URL again from
        // the current settings.
        if (url.endsWith("Logon.act")) {
            mPresenter.settingsChanged();
        }

        // Progress is reset to zero at each page start; onProgressChanged fills the bar and
        // onPageFinished hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(0);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageError(WebView view, int errorCode, String description, String failingUrl) {

        // Failures under /mobile/img/ are ignored, so a missing image does not raise the settings
        // dialog.
        if (failingUrl.contains("/mobile/img/")) {
            return;
        }

        // Change the description string based on the error.
        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP && description.contains("UNREACHABLE")) {
            description = "The server address is currently unreachable at " + failingUrl;
        } else if (description.contains("Bad Gateway")) {
            description = "502 Bad Gateway: Failed to communicate with the server at " + failingUrl;
        }

        String errorMessage = description + "\n\nPlease try one of the following:\n\n"
                + "- Reload the page.\n"
                + "- Review your settings.\n"
                + "- Contact your server administrator.";
        mProgressBar.setVisibility(View.GONE);
        // Loading is stopped before the prompt, which is skipped if another one is already open.
        mWebView.stopLoading();
        showSettingsPrompt(errorMessage);
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // The bar is made visible on every update, so progress reported after onPageFinished shows
        // it again.
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(progress);
    }

    @Override
    public boolean shouldOpenUrl(String url) {
        // A new preferences manager and URLManager are built on each call, and the answer is
        // URLManager.isMobileAppURL for that URL.
        URLManager urlManager = new URLManager(new PreferencesManagerImpl(getContext()));
        return urlManager.isMobileAppURL(url);
    }
}
