/*
 * Builds the login address for the mobile web pages from saved settings, and decides whether a
 * given link belongs to the saved server's mobile area.
 */
package com.dormerex.cyberauditlite;

import android.content.Context;
import android.net.Uri;

import androidx.biometric.BiometricManager;

import java.net.MalformedURLException;
import java.net.URL;

public class URLManager {

    private PreferencesManager mPreferencesManager;

    public URLManager(PreferencesManager preferencesManager) {
        mPreferencesManager = preferencesManager;
    }

    /**
     * Returns null when no server is saved or when the assembled text is not a valid URL; a null
     * context skips the biometric check.
     */
    public URL getLoginUrl(Context context) {

        String server = mPreferencesManager.getServer();
        String account = mPreferencesManager.getAccount();
        String username = mPreferencesManager.getUsername();

        if(server.isEmpty()){
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        if(!server.trim().startsWith("https://")) {
            stringBuilder.append("https://");
        }
        stringBuilder.append(server.trim());

        stringBuilder.append("/CyberAuditWeb/mobile/");

        if(!username.isEmpty()) {
            stringBuilder.append("Password.act?username=");
            stringBuilder.append(Uri.encode(username));
            if(!account.isEmpty()) {
                stringBuilder.append("&account=");
                stringBuilder.append(Uri.encode(account.trim()));
            }
        }
        else {
            stringBuilder.append("Logon.act?account=");
            stringBuilder.append(Uri.encode(account.trim()));
        }

        // Biometrics are only offered when the device supports them and a password is stored
        if (context != null) {
            BiometricManager biometricManager = BiometricManager.from(context);
            if(biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                if(!mPreferencesManager.getPassword().equals("")) {
                    // Appended with &, which relies on both branches above having already started
                    // a query string.
                    stringBuilder.append("&useBiometrics=true");

                }
            }
        }

        try {
            return new URL(stringBuilder.toString());
        } catch (MalformedURLException e) {
        }
        return null;
    }

    public boolean isMobileAppURL(final String url) {
        String server = mPreferencesManager.getServer();
        Uri serverUrl;
        if (server.startsWith("https://")) {
            serverUrl = Uri.parse(server);
        } else {
            serverUrl = Uri.parse("https://" + server);
        }
        Uri parsedUrl = Uri.parse(url);

        return parsedUrl.getHost() != null &&
                serverUrl.getHost() != null &&
                "https".equals(parsedUrl.getScheme()) &&
                (parsedUrl.getHost().equals(serverUrl.getHost()) || parsedUrl.getHost().endsWith("." + serverUrl.getHost())) &&
                parsedUrl.getPath() != null &&
                parsedUrl.getPath().contains("/mobile");
    }
}
