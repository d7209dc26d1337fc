/*
 * Stores server, account, username, password and per-server certificate signatures in an encrypted
 * preferences file, and returns an empty string for any unset key. The server, account and
 * username setters trim before saving, and the constructor trims any such values already stored.
 * The certificate signature is keyed by the server currently saved, so the two setters depend on
 * each other: setServer must come before setTrustedCertSignature.
 */
package com.dormerex.cyberauditlite;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.dormerex.cyberlib.common.SupportLog;

/**
 * A wrapper implementation around shared preferences
 */
public class PreferencesManagerImpl implements PreferencesManager {

    /**
     * This stays null if the constructor's encrypted setup throws; every getter and setter reads
     * it.
     */
    private SharedPreferences prefs;

    public PreferencesManagerImpl(Context context) {

        try {
            // Changing the preferences file name below means values saved earlier are no longer
            // found by this class.
            MasterKey key = new MasterKey.Builder(context, "_androidx_security_master_key_")
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            prefs = EncryptedSharedPreferences
                    .create(
                            context,
                            "PreferencesManagerImpl.defaultPrefs",
                            key,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    );
            // This runs only after prefs is assigned, so stored values with stray spaces are
            // trimmed once per construction.
            validate();
        }
        catch (Exception ex) {
            SupportLog.log(ex);
        }
    }

    /* (non-Javadoc)
     * @see com.dormerex.cyberauditlite.PreferencesManager#validate()
     */
    @Override
    public void validate (){

        String serverVal = getServer();
        // Example: a stored server of " host.test " is rewritten as "host.test"; values with
        // spaces only inside them are left alone.
        if (!serverVal.equals("") && (serverVal.startsWith(" ") || serverVal.endsWith(" "))) {
            setServer(serverVal.trim());
        }
        String accountVal = getAccount();
        if (!accountVal.equals("") && (accountVal.startsWith(" ") || accountVal.endsWith(" "))) {
            setAccount(accountVal.trim());
        }
        String usernameVal = getUsername();
        if (!usernameVal.equals("") && (usernameVal.startsWith(" ") || usernameVal.endsWith(" "))) {
            setUsername(usernameVal.trim());
        }

    }

    /* (non-Javadoc)
     * @see com.dormerex.cyberauditlite.PreferencesManager#getServer()
     */
    @Override
    public String getServer() {
        return prefs.getString(Constants.SERVER_KEY, "");
    }

    /* (non-Javadoc)
     * @see com.dormerex.cyberauditlite.PreferencesManager#getAccount()
     */
    @Override
    public String getAccount() {
        return prefs.getString(Constants.ACCOUNT_KEY, "");
    }

    /* (non-Javadoc)
     * @see com.dormerex.cyberauditlite.PreferencesManager#getUsername()
     */
    @Override
    public String getUsername() {
        return prefs.getString(Constants.USERNAME_KEY, "");
    }

    /* (non-Javadoc)
     * @see com.dormerex.cyberauditlite.PreferencesManager#getPassword()
     */
    @Override
    public String getPassword() {
        return prefs.getString(Constants.PASSWORD_KEY, "");
    }

    /* (non-Javadoc)
     * @see com.dormerex.cyberauditlite.PreferencesManager#getTrustedCertSignature(String)
     */
    @Override
    public String getTrustedCertSignature(String server) {
        // Reads the key built from the prefix plus the given server; for example, server host.test
        // gives accept_self_signed_cert_host.test.
        return prefs.getString(Constants.TRUSTED_CERT_SIGNATURE_KEY + server, "");
    }

    /* (non-Javadoc)
     * @see com.dormerex.cyberauditlite.PreferencesManager#setServer(String)
     */
    @Override
    public void setServer(String value) {
        prefs.edit().putString(Constants.SERVER_KEY, value.trim()).apply();
    }

    /* (non-Javadoc)
     * @see com.dormerex.cyberauditlite.PreferencesManager#setAccount(String)
     */
    @Override
    public void setAccount(String value) {
        prefs.edit().putString(Constants.ACCOUNT_KEY, value.trim()).apply();
    }

    /* (non-Javadoc)
     * @see com.dormerex.cyberauditlite.PreferencesManager#setUsername(String)
     */
    @Override
    public void setUsername(String value) {
        prefs.edit().putString(Constants.USERNAME_KEY, value.trim()).apply();
    }

    /* (non-Javadoc)
     * @see com.dormerex.cyberauditlite.PreferencesManager#setPassword(String)
     */
    @Override
    public void setPassword(String value) {
        // Unlike the other text setters, this stores the password untrimmed, so leading or
        // trailing spaces are kept.
        prefs.edit().putString(Constants.PASSWORD_KEY, value).apply();
    }

    /* (non-Javadoc)
      * @see com.dormerex.cyberauditlite.PreferencesManager#setTrustedCertSignature(String)
      */
    @Override
    public void setTrustedCertSignature(String value) {
        // Keys the signature by whatever server getServer returns at call time, so call setServer
        // first when both change.
        prefs.edit().putString(Constants.TRUSTED_CERT_SIGNATURE_KEY + getServer(), value).apply();
    }

    @Override
    public boolean isSettingsBlank() {
        // The password is not checked, so a saved password on its own still counts as blank.
        return (getServer().equals("") && getAccount().equals("") && getUsername().equals(""));
    }
}
