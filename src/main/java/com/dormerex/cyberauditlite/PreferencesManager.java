package com.dormerex.cyberauditlite;

/**
 * SharedPreference interface wrapper
 */
public interface PreferencesManager {

    /**
     * Checks the server, account and username settings for leading and trailing spaces.
     * If a value has leading or trailing spaces, the trimmed value is saved to shared settings.
     */
    void validate();

    /**
     * @return server setting
     */
    String getServer();

    /**
     * @return account setting
     */
    String getAccount();

    /**
     * @return username setting
     */
    String getUsername();

    /**
     * @return password setting
     */
    String getPassword();

    /**
     * @param server the server
     * @return trusted SSL signature of server
     */
    String getTrustedCertSignature(String server);

    /**
     * @param value server setting
     */
    void setServer(String value);

    /**
     * @param value account setting
     */
    void setAccount(String value);

    /**
     * @param value username setting
     */
    void setUsername(String value);

    /**
     * @param value password setting
     */
    void setPassword(String value);

    /**
     * @param value trusted SSL cert signature
     */
    void setTrustedCertSignature(String value);

    /**
     * Checks whether account, username and server are blank.
     *
     * @return true, if settings are blank
     */
    boolean isSettingsBlank();
}
