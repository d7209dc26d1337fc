/*
 * Outcomes of a biometric login. Some stop the prompt before it shows: SDK level, hardware,
 * permission, availability or an internal error. The rest are the prompt's own results: success,
 * failure, cancel, help and error.
 */
package com.dormerex.cyberlib.auth;

import androidx.biometric.BiometricPrompt;

public interface BiometricCallback {

    void onSdkVersionNotSupported();

    void onBiometricAuthenticationNotSupported();

    void onBiometricAuthenticationNotAvailable();

    void onBiometricAuthenticationPermissionNotGranted();

    void onBiometricAuthenticationInternalError(String error);

    void onAuthenticationFailed();

    void onAuthenticationCancelled();

    void onAuthenticationSuccessful(BiometricPrompt.AuthenticationResult result);

    void onAuthenticationHelp(int helpCode, CharSequence helpString);

    void onAuthenticationError(int errorCode, CharSequence errString);

}
