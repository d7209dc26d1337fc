/*
 * Packages an untrusted server certificate for display. It records the server address without its
 * path, a short and a full SHA-256 fingerprint of the encoded certificate, and the signature in
 * hex.
 */
package com.dormerex.cyberlib.http.ssl;

import com.dormerex.cyberlib.common.Util;
import com.dormerex.cyberlib.http.ServerHttpException;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class UntrustedCertificateException extends ServerHttpException {
    public String serverAddr;
    public String certFingerPrint;  // For display
    public String certDetails;      // Fingerprint and full certificate text
    public String certSignatureHex;

    public UntrustedCertificateException(String origUrl, X509Certificate cert) {
        super(origUrl, "SSL certificate problem");
        this.serverAddr = Util.getURLWithoutPath(origUrl);
        byte[] digest;
        try {
            digest = Util.sha256(cert.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new RuntimeException("Unable to compute certificate fingerprint");
        }
        // A shortened form ending in " ..." for display; the full digest appears in certDetails.
        this.certFingerPrint = Util.bytes2hex(digest, true, 0, 15) + " ...";
        this.certDetails = "SHA-256 Fingerprint:\n" +  Util.bytes2hex(digest, true) + "\n\n" + cert.toString();
        // Same hex form that CustomX509TrustManager compares, so this value can be handed to it to
        // pin this certificate.
        this.certSignatureHex = Util.bytes2hex(cert.getSignature());
    }
}
