/*
 * Trusts a server by pinning a signature. It accepts a chain only when the first certificate's
 * signature, in hex, equals the string given at construction. A mismatch throws
 * CertificateSignatureChangedException with that certificate, so the caller can show it or pin it
 * again. Client authentication is rejected outright.
 */
package com.dormerex.cyberlib.http.ssl;

import com.dormerex.cyberlib.common.Util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class CustomX509TrustManager implements X509TrustManager {

    /**
     * Compared with the hex of the first certificate's signature in the same Util.bytes2hex
     * format.
     */
    private String trustSignatureHex;

    public CustomX509TrustManager(String trustSignatureHex) {
        this.trustSignatureHex = trustSignatureHex;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] xcs, String string) throws CertificateException {
        throw new CertificateException("checkClientTrusted not implemented.");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] xcs, String string) throws CertificateException {
        // An empty chain has no first certificate to compare, so it is rejected.
        if (xcs.length < 1) {
            throw new CertificateException("Server certificate is not trusted");
        }
        String currentSignatureHex = Util.bytes2hex(xcs[0].getSignature());
        if (currentSignatureHex.equals(trustSignatureHex) == false) {
            throw new CertificateSignatureChangedException(xcs[0], trustSignatureHex);
        }
        System.out.println("CustomX509TrustManager: trusting " + currentSignatureHex.substring(0,8) + "...");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // No issuers are advertised, because trust rests on the signature match alone.
        return new X509Certificate[0];
    }
}
