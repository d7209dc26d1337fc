/*
 * Tests the settings and about screens opened from the page. Saved settings are trimmed and
 * stored. On returning, MainActivity clears its cookies and loads the password page for the new
 * server. The first-run prompt's button and the keyboard's done action lead to settings or to a
 * save. About shows the app and server versions, and up on either screen finishes with RESULT_OK.
 */
package com.dormerex.cyberauditlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dormerex.cyberauditlite.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndAboutTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Takes the next started intent, checks its target class and returns it, so the test can build
     * that activity from it.
     */
    private static Intent started(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void savedSettingsReloadTheWebScreen() {
        PreferencesManager prefs = Screens.prefs();
        prefs.setServer("old:1");
        prefs.setAccount("old");
        MainActivity main = Screens.launch();
        Screens.page(main).openSettings();
        Intent request = started(main, SettingsActivity.class);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
        assertEquals("old:1", text(settings, R.id.server_input));
        assertEquals("old", text(settings, R.id.account_input));

        type(settings, R.id.server_input, " https://h:9/x ");
        type(settings, R.id.account_input, " acme ");
        type(settings, R.id.username_input, " bob ");
        settings.findViewById(R.id.save_btn).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("h:9", prefs.getServer());
        assertEquals("acme", prefs.getAccount());
        assertEquals("bob", prefs.getUsername());

        // A cookie set before the result arrives must be gone afterwards, showing that the return
        // clears cookies.
        CookieManager.getInstance().setCookie("https://h:9", "session=1");
        // A cancelled result still triggers the reload. The URL is Password.act with the stored
        // username and account.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(CookieManager.getInstance().hasCookies());
        assertEquals("https://h:9/CyberAuditWeb/mobile/Password.act?username=bob&account=acme",
                Screens.lastLoadedUrl(main));
    }

    @Test
    public void promptButtonOpensSettingsWithStoredValues() {
        MainActivity main = Screens.launch();
        // The username is stored after launch but before the click. Settings must therefore read
        // the stored values when it opens.
        Screens.prefs().setUsername("bob");
        Screens.click(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                started(main, SettingsActivity.class)).setup().get();
        assertEquals("bob", text(settings, R.id.username_input));
    }

    @Test
    public void keyboardDoneOrNextSaves() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        type(settings, R.id.server_input, "http://h:1");
        ((EditText) settings.findViewById(R.id.server_input)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("h:1", Screens.prefs().getServer());
    }

    @Test
    public void aboutShowsBothVersions() {
        Screens.prefs().setServer("h:1");
        MainActivity main = Screens.launch();
        Screens.page(main).openAbout("7.1");

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                started(main, AboutActivity.class)).setup().get();
        // The mobile version is the app's own. The server version is whatever the page passed to
        // openAbout.
        assertEquals("2.0.5", text(about, R.id.version_mobile));
        assertEquals("7.1", text(about, R.id.version_server));
    }

    @Test
    public void upAndBackReturnOk() {
        for (Class<? extends Activity> screen : new Class[]{SettingsActivity.class, AboutActivity.class}) {
            Activity up = Robolectric.setupActivity(screen);
            // android.R.id.home is the action bar's up item.
            up.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertTrue(up.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(up).getResultCode());
        }
    }
}
