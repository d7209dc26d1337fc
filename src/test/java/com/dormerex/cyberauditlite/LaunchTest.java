/*
 * Tests the app's start with and without stored settings. A stored server and account load the
 * login page, and back walks the web view's history before the activity finishes. Blank settings
 * bring a first-run dialog whose only visible button leads to settings.
 */
package com.dormerex.cyberauditlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.appcompat.app.AlertDialog;


import com.dormerex.cyberauditlite.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: SplashActivity, the launcher, opens MainActivity and its web screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void storedSettingsLoadTheLoginPageAndBackGoesThroughItsHistory() {
        PreferencesManager prefs = Screens.prefs();
        prefs.setServer("localhost:8443");
        prefs.setAccount("acme");

        MainActivity main = Screens.launch();

        assertEquals("https://localhost:8443/CyberAuditWeb/mobile/Logon.act?account=acme",
                Screens.lastLoadedUrl(main));

        // While the web view can go back, back calls goBack once and keeps the activity. Once it
        // cannot, back falls through to the activity, which then finishes.
        shadowOf(Screens.webView(main)).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(Screens.webView(main)).getGoBackInvocations());
        assertFalse(main.isFinishing());
        shadowOf(Screens.webView(main)).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void blankSettingsShowTheFirstRunPrompt() {
        Screens.launch();

        AlertDialog dialog = Screens.dialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.first_time_load_title),
                Screens.title(dialog));
        assertEquals("Go to settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The negative button exists but is hidden, so the prompt offers only Go to settings.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }
}
