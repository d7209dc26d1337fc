/*
 * Tests BiometricPinHelper, which encodes PIN codes with a keystore key and decodes them again,
 * and cyberlib's BiometricManager, which reports the outcome of a fingerprint prompt to a
 * BiometricCallback. Sensor replaces Robolectric's BiometricPrompt shadow and keeps the crypto
 * object, executor and callback of the latest authenticate call, so succeed() can return a result
 * carrying that same crypto object, whose cipher then decodes a PIN. The test's callback is a
 * dynamic proxy that records each method name and any result argument. report() starts one
 * authentication, optionally acts as the user, then waits for exactly one report.
 */
package com.dormerex.cyberlib.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** PIN codes under the keystore's RSA key, and the fingerprint prompt that unlocks them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PinKeysTest.Sensor.class)
public class PinKeysTest {

    /** The device's sensor: a success hands back the prompt's CryptoObject, as the device does. */
    @Implements(BiometricPrompt.class)
    public static class Sensor extends ShadowBiometricPrompt {
        /**
         * Static so the static succeed() can reach the latest session; each authenticate call
         * overwrites all three.
         */
        static BiometricPrompt.CryptoObject crypto;
        static Executor executor;
        static BiometricPrompt.AuthenticationCallback callback;

        @Implementation
        protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
                                    Executor executor, BiometricPrompt.AuthenticationCallback callback) {
            Sensor.crypto = crypto;
            Sensor.executor = executor;
            Sensor.callback = callback;
            // Delegating keeps Robolectric's own session, which failCurrentSessionOnce and
            // authenticateCurrentSessionWithError act on.
            super.authenticate(crypto, cancel, executor, callback);
        }

        static void succeed() {
            // The success is delivered through the prompt's executor, the way the framework
            // delivers it, not on the calling thread.
            executor.execute(() -> callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(
                    crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
        }
    }

    @Test
    public void pinCodesDecodeUntilTheKeyIsDeleted() throws Exception {
        BiometricPinHelper helper = new BiometricPinHelper(Robolectric.setupActivity(FragmentActivity.class));
        // No key exists until the first encodePin creates it.
        assertFalse(helper.isPinCodeEncryptionKeyExist());

        String code = helper.encodePin("1234");
        assertTrue(helper.isPinCodeEncryptionKeyExist());
        assertTrue(helper.checkPin(code, "1234"));
        // checkPin decodes the code and compares it with the candidate: "1234" matches, "4321"
        // does not.
        assertFalse(helper.checkPin(code, "4321"));

        // After delete, encodePin makes a new key; a code made under the old key then fails with
        // PinSecurityException instead of decoding.
        helper.delete();
        assertFalse(helper.isPinCodeEncryptionKeyExist());
        helper.encodePin("5678");
        assertThrows(PinSecurityException.class, () -> helper.decodePin(code));
    }

    /**
     * Method names in arrival order, cleared at the start of each report.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Kept from the success report so the test can take the unlocked cipher out of it.
     */
    private androidx.biometric.BiometricPrompt.AuthenticationResult result;

    /** Records each report, and that it came on the main thread. */
    private final BiometricCallback callback = (BiometricCallback) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{BiometricCallback.class}, (proxy, method, args) -> {
                // Checked on every call, so a report delivered off the main thread fails the test.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                calls.add(method.getName());
                // args is null for callback methods without parameters; only the success report
                // carries an AuthenticationResult.
                if (args != null && args[0] instanceof androidx.biometric.BiometricPrompt.AuthenticationResult) {
                    result = (androidx.biometric.BiometricPrompt.AuthenticationResult) args[0];
                }
                return null;
            });

    private String report(FragmentActivity activity, Runnable user) throws InterruptedException {
        calls.clear();
        new com.dormerex.cyberlib.auth.BiometricManager.Builder().build(activity).authenticate(callback);
        // Idled first so the prompt is up and Sensor holds its session before the user action runs
        // against it.
        shadowOf(Looper.getMainLooper()).idle();
        if (user != null) {
            user.run();
        }
        // Waits at most 200 times 10 ms, about 2 seconds, then demands exactly one report; a
        // second report for one prompt fails the assert.
        for (int i = 0; i < 200 && calls.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, calls.size());
        return calls.get(0);
    }

    @Test
    public void authenticateReportsEachOutcome() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        BiometricPinHelper helper = new BiometricPinHelper(activity);
        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        // The sensor can authenticate, yet the reports before and after encodePin show the order
        // of the checks: a missing PIN key first, then the USE_FINGERPRINT permission, then the
        // fingerprint feature.
        biometrics.setCanAuthenticate(true);
        assertEquals("onBiometricAuthenticationNotAvailable", report(activity, null));

        String code = helper.encodePin("2468");
        assertEquals("onBiometricAuthenticationPermissionNotGranted", report(activity, null));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, false);
        assertEquals("onBiometricAuthenticationNotSupported", report(activity, null));

        // With key, permission and feature all in place, the prompt opens and the report depends
        // on what the user does.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        assertEquals("onAuthenticationSuccessful",
                report(activity, Sensor::succeed));
        // The cipher handed back by the prompt decodes the code made earlier to "2468", so the
        // prompt unlocks the helper's own key.
        assertEquals("2468", helper.decodePin(code, result.getCryptoObject().getCipher()));

        // One failed touch gives onAuthenticationFailed and nothing more.
        assertEquals("onAuthenticationFailed", report(activity, ShadowBiometricPrompt::failCurrentSessionOnce));
        // Prompt error codes and their reports: the negative button counts as a cancel, no
        // enrolled biometrics as not available, and lockout falls through to the general error
        // report.
        Object[][] errors = {
                {BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, "onAuthenticationCancelled"},
                {BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "onBiometricAuthenticationNotAvailable"},
                {BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "onAuthenticationError"}};
        for (Object[] error : errors) {
            assertEquals(error[1], report(activity,
                    () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError((Integer) error[0], "error")));
        }
    }
}
