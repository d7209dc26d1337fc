/*
 * Tests deep links handed to SplashActivity. Parameter s gives the server and a gives the account;
 * both are stored, and MainActivity loads their login page. A link without s shows a
 * could-not-parse message, and MainActivity starts only after that message is confirmed with OK.
 */
package com.dormerex.cyberauditlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.dormerex.cyberauditlite.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void linkStoresServerAndAccountAndOpensTheirLoginPage() {
        // Trace: a=acme=1 keeps everything after the first equals sign as the account. The login
        // URL then encodes that inner equals sign as %3D.
        MainActivity main = Screens.launch(link("https://example.com/app?s=localhost:8443&a=acme=1"));

        assertEquals("https://localhost:8443/CyberAuditWeb/mobile/Logon.act?account=acme%3D1",
                Screens.lastLoadedUrl(main));
    }

    @Test
    public void linkWithoutAccountStoresAnEmptyOne() {
        PreferencesManager prefs = Screens.prefs();
        // A stale account is stored first, to show that a link with only s overwrites it with an
        // empty string rather than keeping it.
        prefs.setAccount("old");

        Screens.launch(link("https://example.com/app?s=h:9"));

        assertEquals("h:9", prefs.getServer());
        assertEquals("", prefs.getAccount());
    }

    @Test
    public void unreadableLinksShowTheMessageAndStartOnlyAfterOk() {
        String message = RuntimeEnvironment.getApplication().getString(R.string.could_not_parse_url);
        // One link has only a and the other has no query; both lack s, and both must be treated as
        // unreadable.
        for (String url : new String[]{"https://example.com/app?a=acme", "https://example.com/app"}) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link(url)).setup().get();
            AlertDialog dialog = Screens.dialog();
            assertEquals(message, Screens.message(dialog));
            // Until OK is clicked, the splash neither starts MainActivity nor finishes.
            assertNull(shadowOf(splash).getNextStartedActivity());
            assertFalse(splash.isFinishing());

            Screens.click(dialog, DialogInterface.BUTTON_POSITIVE);

            assertEquals(MainActivity.class.getName(),
                    shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            assertTrue(splash.isFinishing());
        }
    }
}
