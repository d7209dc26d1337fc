/*
 * Helpers shared by the UI tests. launch runs SplashActivity, checks that it asks for MainActivity
 * and finishes, then builds that MainActivity from the intent the splash started. The other
 * helpers reach the web view, the fragment registered as the page's "mobile" interface, the stored
 * preferences, and the title, message and buttons of the latest dialog.
 */
package com.dormerex.cyberauditlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dormerex.cyberauditlite.main.CawWebFragment;
import com.dormerex.cyberauditlite.main.CawWebView;
import com.dormerex.cyberauditlite.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers: starting the app as the launcher does, and reading its dialogs. */
public final class Screens {

    private Screens() {
    }

    /** Runs SplashActivity with the given intent and starts the MainActivity it asks for. */
    public static MainActivity launch(Intent splashIntent) {
        // setup drives the splash through create, start and resume, so it has made its decision by
        // the time get returns.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Builds MainActivity from the splash's own intent, so whatever the splash put into it
        // reaches MainActivity.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    public static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    public static PreferencesManager prefs() {
        // Returns a new instance over the application context on each call. The tests rely on
        // values written through one instance being seen by another and by the app.
        return new PreferencesManagerImpl(RuntimeEnvironment.getApplication());
    }

    public static CawWebView webView(MainActivity main) {
        return main.findViewById(R.id.webview);
    }

    /** The fragment as the page's script reaches it: the "mobile" JavaScript interface. */
    public static CawWebFragment page(MainActivity main) {
        // The object registered under "mobile" is cast to CawWebFragment, so calling its methods
        // here is what the page's script would call.
        return (CawWebFragment) shadowOf(webView(main)).getJavascriptInterface("mobile");
    }

    public static String lastLoadedUrl(MainActivity main) {
        return shadowOf(webView(main)).getLastLoadedUrl();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a dialog button and runs what the click posts. */
    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs what the click posted, such as starting an activity or showing the next
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String title(AlertDialog dialog) {
        // The title view uses AppCompat's alertTitle id because the dialog is androidx's
        // AlertDialog.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
