/*
 * Wraps the SecurityUtil singleton so that PIN encryption, decryption, key deletion and
 * crypto-object lookup all use the same keystore alias. The crypto object it returns is the one
 * BiometricManager hands to the prompt.
 */
package com.dormerex.cyberlib.auth;

import android.app.KeyguardManager;
import android.content.Context;

import androidx.biometric.BiometricPrompt;

import javax.crypto.Cipher;

public class BiometricPinHelper {

    private static final String PIN_ALIAS = "fp_pin_lock_screen_key_store";
    private static final String FINGERPRINT_ALIAS = "fp_fingerprint_lock_screen_key_store";

    private Context mContext;

    public BiometricPinHelper(Context context) {
        mContext = context;
    }

    public String encodePin(String pin) throws PinSecurityException {
        return SecurityUtil.getInstance().encode(PIN_ALIAS, pin, true);
    }

    public String decodePin(String encodedValue) throws PinSecurityException {
        return SecurityUtil.getInstance().decode(PIN_ALIAS, encodedValue);
    }

    /**
     * Same as the one-argument form, but passes the given Cipher through to SecurityUtil.
     */
    public String decodePin(String encodedValue, Cipher cipher) throws PinSecurityException {
        return SecurityUtil.getInstance().decode(PIN_ALIAS, encodedValue, cipher);
    }

    /**
     * Decodes the stored value and compares it with the entered PIN using exact, case-sensitive
     * string equality. Decoding errors propagate as PinSecurityException.
     */
    public boolean checkPin(String encodedPin, String userPin) throws PinSecurityException {
        return decodePin(encodedPin).equals(userPin);
    }

    public KeyguardManager getKeyguardManager() {
        return mContext.getSystemService(KeyguardManager.class);
    }

    public void delete() throws PinSecurityException {
        SecurityUtil.getInstance().deleteKey(PIN_ALIAS);
    }

    public BiometricPrompt.CryptoObject getCryptoObject() throws PinSecurityException {
        return SecurityUtil.getInstance().getCryptoObject(PIN_ALIAS);
    }

    public boolean isPinCodeEncryptionKeyExist()
            throws PinSecurityException {
        return SecurityUtil.getInstance().isKeystoreContainAlias(PIN_ALIAS);
    }
}
