/*
 * Checked exception that CyberAuditLiteURL.parseUrl throws for any link it cannot use.
 */
package com.dormerex.cyberauditlite;

public class InvalidUrlException extends Exception {
}
