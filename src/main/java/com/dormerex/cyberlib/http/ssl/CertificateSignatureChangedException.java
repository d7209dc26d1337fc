/*
 * Signals that a server certificate's signature no longer matches the pinned value, and carries
 * that certificate so callers can inspect it.
 */
package com.dormerex.cyberlib.http.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class CertificateSignatureChangedException extends CertificateException {
    public X509Certificate cert;

    public CertificateSignatureChangedException(X509Certificate cert, String previousSignature) {
        super("Server certificate signature has changed");
        this.cert = cert;
    }
}
