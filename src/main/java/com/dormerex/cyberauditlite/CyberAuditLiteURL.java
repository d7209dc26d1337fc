/*
 * Turns a link whose query carries s (server) and a (account) parameters into an immutable pair;
 * SplashActivity stores both values in preferences.
 */
package com.dormerex.cyberauditlite;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class CyberAuditLiteURL {

    private String mServerUrl;
    private String mAccount;

    private CyberAuditLiteURL(String serverUrl, String account) {
        mServerUrl = serverUrl;
        mAccount = account;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public String getAccount() {
        return mAccount;
    }

    /**
     * Each failure (a malformed link, no query, or a missing or empty s) surfaces as
     * InvalidUrlException, while a missing a becomes an empty account.
     */
    public static CyberAuditLiteURL parseUrl(String url) throws InvalidUrlException {
        try {
            URL trustedUrl = new URL(url);
            Map<String, String> urlParams = new HashMap<>();
            String queryString = trustedUrl.getQuery();
            if (queryString == null) {
                throw new InvalidUrlException();
            }
            String[] pairs = queryString.split("&");
            for (String pair : pairs) {
                // The limit of 2 keeps any later '=' in the value, so "s=a=b" maps s to "a=b";
                // pieces with no '=' are dropped, and a repeated key keeps its last value.
                String[] keyValuePair = pair.split("=", 2);
                if (keyValuePair.length == 2) {
                    urlParams.put(keyValuePair[0], keyValuePair[1]);
                }
            }

            // Values are used as they appear in the raw query, without percent-decoding.
            String serverUrl = urlParams.get("s");
            String account = urlParams.get("a");
            if (serverUrl == null || serverUrl.isEmpty()) {
                throw new InvalidUrlException();
            } else {
                if (account == null) {
                    account = "";
                }
                return new CyberAuditLiteURL(serverUrl, account);
            }
        } catch (MalformedURLException e) {
            throw new InvalidUrlException();
        }
    }
}
