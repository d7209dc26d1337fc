/*
 * Tests biometric login. The login URL gains a useBiometrics flag only when the device can
 * authenticate and a password is stored. The page's useBiometrics call then shows a prompt:
 * success fills the stored password into the page, while a failed try or an error shows a toast
 * and fills nothing. Each test stores a server and an account first and sets biometric
 * availability through the shadow BiometricManager. Results are read from the web view's last
 * evaluated JavaScript.
 */
package com.dormerex.cyberauditlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import com.dormerex.cyberauditlite.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BiometricLoginTest {

    private PreferencesManager prefs;

    @Before
    public void storeSettings() {
        prefs = Screens.prefs();
        prefs.setServer("h:1");
        prefs.setAccount("acme");
    }

    /**
     * Sets what the shadow BiometricManager reports for canAuthenticate, which is what the app
     * checks before offering biometrics.
     */
    private static void biometrics(boolean available) {
        ShadowBiometricManager manager = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(available);
    }

    @Test
    public void loginUrlOffersBiometricsWithThemAndAStoredPassword() {
        URLManager urls = new URLManager(prefs);
        Context context = RuntimeEnvironment.getApplication();
        String login = "https://h:1/CyberAuditWeb/mobile/Logon.act?account=acme";
        // Trace: with biometrics but no password the URL is unchanged. Storing "pw" appends
        // &useBiometrics=true. Turning biometrics off drops the flag again, even though the
        // password is still stored.
        biometrics(true);
        assertEquals(login, urls.getLoginUrl(context).toString());
        prefs.setPassword("pw");
        assertEquals(login + "&useBiometrics=true", urls.getLoginUrl(context).toString());
        biometrics(false);
        assertEquals(login, urls.getLoginUrl(context).toString());
    }

    /** The page's script calls on the JavaScript bridge's thread. */
    private MainActivity promptFromThePage() throws InterruptedException {
        biometrics(true);
        // The quote in the password checks escaping: p"w must reach the page as the JavaScript
        // string "p\"w".
        prefs.setPassword("p\"w");
        MainActivity main = Screens.launch();
        // useBiometrics runs on a separate thread, as calls from the page's script do, and the
        // thread is joined. Idling the main looper then runs whatever the fragment posted to the
        // main thread, such as showing the prompt.
        Thread bridge = new Thread(Screens.page(main)::useBiometrics);
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String evaluated(MainActivity main) {
        // Idling first runs the prompt callbacks posted to the main thread. A null result means no
        // script was evaluated.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(Screens.webView(main)).getLastEvaluatedJavascript();
    }

    @Test
    public void successFillsTheStoredPassword() throws InterruptedException {
        MainActivity main = promptFromThePage();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("fillPassword(\"p\\\"w\");", evaluated(main));
    }

    @Test
    public void failedTryAndErrorShowToastsAndFillNothing() throws InterruptedException {
        MainActivity main = promptFromThePage();
        // One failed try shows a toast and fills nothing. The test then delivers an error to the
        // same session, which must bring its own toast.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        assertNull(evaluated(main));
        assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast());

        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Locked");
        assertNull(evaluated(main));
        assertEquals("Authentication error: Locked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutBiometricsNothingHappens() {
        biometrics(false);
        MainActivity main = Screens.launch();
        Screens.page(main).useBiometrics();
        shadowOf(Looper.getMainLooper()).idle();
        // With biometrics unavailable, no prompt is created at all.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }
}
