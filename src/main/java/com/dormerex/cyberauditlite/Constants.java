/*
 * Shared string keys: the preference names used by PreferencesManagerImpl and the intent extra
 * name read by AboutActivity.
 */
package com.dormerex.cyberauditlite;

/**
 * Contains constant values.
 */
public class Constants {
    public static final String ACCOUNT_KEY = "account_name";
    public static final String USERNAME_KEY = "username";
    public static final String PASSWORD_KEY = "password";
    public static final String SERVER_KEY = "server_url";
    public static final String MISSING_SETTINGS = "missing_settings";
    /**
     * This is a prefix, not a full key: a server name is appended to it to form one key per
     * server.
     */
    public static final String TRUSTED_CERT_SIGNATURE_KEY = "accept_self_signed_cert_";

    public static final String TAG_SERVER_VERSION = "SERVER_VERSION";

}
