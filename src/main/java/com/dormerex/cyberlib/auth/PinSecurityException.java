/*
 * Checked error carrying a status text, raised by the PIN key operations.
 */
package com.dormerex.cyberlib.auth;

public class PinSecurityException extends Exception {

    public PinSecurityException(String status) {
        super(status);
    }

}
