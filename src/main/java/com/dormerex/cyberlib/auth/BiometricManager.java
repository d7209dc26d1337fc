/*
 * Runs a biometric login prompt built from title, subtitle, description and negative-button texts,
 * tied to the PIN key's crypto object. authenticate first gets that crypto object, then checks the
 * SDK level, the fingerprint permission and the hardware. It reports the first failure through the
 * callback and stops there. Prompt results arrive on a shared single-thread executor and are
 * posted again to the main thread, so prompt outcomes reach BiometricCallback on the UI thread.
 */
package com.dormerex.cyberlib.auth;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BiometricManager {

    // One thread runs the prompt callbacks of every authenticate call.
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private BiometricPrompt.PromptInfo mPromptInfo;
    private FragmentActivity mActivity;

    private BiometricManager(
            FragmentActivity activity,
            BiometricPrompt.PromptInfo promptInfo) {
        mActivity = activity;
        mPromptInfo = promptInfo;
    }

    public void authenticate(final BiometricCallback callback) {

        // A new helper is made for each call. A PinSecurityException while getting the crypto
        // object is reported as not available, before any platform check runs.
        BiometricPinHelper pinHelper = new BiometricPinHelper(mActivity);
        BiometricPrompt.CryptoObject cryptoObject;

        try {
            cryptoObject = pinHelper.getCryptoObject();
        } catch (final PinSecurityException checked) {
            callback.onBiometricAuthenticationNotAvailable();
            return;
        }

        // Each check fires exactly one callback and returns, so no prompt is shown after a failed
        // check.
        if (!BiometricUtils.isSdkVersionSupported()) {
            callback.onSdkVersionNotSupported();
            return;
        }

        if (!BiometricUtils.isPermissionGranted(mActivity)) {
            callback.onBiometricAuthenticationPermissionNotGranted();
            return;
        }
        if (!BiometricUtils.isHardwareSupported(mActivity)) {
            callback.onBiometricAuthenticationNotSupported();
            return;
        }

        // The activity given to the builder hosts the prompt. Its callbacks run on EXECUTOR, not
        // on the UI thread, which is why each one below is posted to the main thread.
        BiometricPrompt biometricPrompt = new BiometricPrompt(mActivity, EXECUTOR, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(final int errorCode, @NonNull final CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Pressing the negative button counts as a cancellation. No enrolled
                        // biometrics, or hardware that is absent or unavailable, maps to not
                        // available. Any other code passes through unchanged.
                        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                            callback.onAuthenticationCancelled();
                        } else if (errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS ||
                                errorCode == BiometricPrompt.ERROR_HW_NOT_PRESENT ||
                                errorCode == BiometricPrompt.ERROR_HW_UNAVAILABLE) {
                            callback.onBiometricAuthenticationNotAvailable();
                        } else {
                            callback.onAuthenticationError(errorCode, errString);
                        }
                    }
                });
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull final BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAuthenticationSuccessful(result);
                    }
                });
            }

            // A rejected attempt that does not end the prompt. The user can try again, so this can
            // fire several times before a success or an error.
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAuthenticationFailed();
                    }
                });
            }
        });
        // Displays the "log in" prompt.
        biometricPrompt.authenticate(mPromptInfo, cryptoObject);
    }

    /**
     * Posts to main thread
     */
    private void postOnMainThread(final Runnable runnable) {
        // A Handler on the main looper runs the runnable on the UI thread. A new Handler for each
        // call is enough, since it keeps no state here.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class Builder {
        private String mTitle;
        private String mSubtitle;
        private String mDescription;
        private String mNegativeText;

        /**
         * The placeholder texts make sure every field is set even when a setter is skipped;
         * PromptInfo.Builder rejects a prompt without negative button text.
         */
        public Builder() {
            mTitle = "Title Placeholder";
            mSubtitle = "Subtitle Placeholder";
            mDescription = "Description Placeholder";
            mNegativeText = "Negative Text Placeholder";
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            mSubtitle = subtitle;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setNegativeButtonText(String negativeButtonText) {
            mNegativeText = negativeButtonText;
            return this;
        }

        public BiometricManager build(FragmentActivity activity) {
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(mTitle)
                    .setSubtitle(mSubtitle)
                    .setDescription(mDescription)
                    .setNegativeButtonText(mNegativeText)
                    .build();

            return new BiometricManager(activity, promptInfo);
        }
    }
}
