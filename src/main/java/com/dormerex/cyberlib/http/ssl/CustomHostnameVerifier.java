/*
 * Verifies that an HTTPS host name matches the server's certificate. The platform's default
 * verifier decides first. If it rejects the name, a one-certificate chain still passes when its
 * subject CN equals the host name exactly. Every other outcome is logged through SupportLog and
 * returns false.
 */
package com.dormerex.cyberlib.http.ssl;

import com.dormerex.cyberlib.common.SupportLog;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class CustomHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostName, SSLSession sslSession) {

        // A default-verifier match ends the check at once, so the CN fallback only ever widens
        // what is accepted.
        HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
        if (hv.verify(hostName, sslSession)) {
            return true;
        }

        // Fall back to comparing the host against the CN of a single-certificate chain.

        try {
            Certificate[] certs = sslSession.getPeerCertificates();
            // Longer chains, and chains whose certificate is not X.509, skip the CN comparison and
            // are rejected.
            if (certs.length == 1 && certs[0] instanceof X509Certificate) {
                X509Certificate cert = (X509Certificate) certs[0];
                //verify host name in certificate
                String certHost = getHostName(cert);
                if (certHost != null && certHost.equals(hostName)) {
                    return true;
                }
                SupportLog.log("Warning! " + hostName + " does not match HTTPS certificate \"" + certHost + "\"");
            } else {
                SupportLog.log("CustomHostnameVerifier: could not access peer certificate");
            }
        } catch (SSLPeerUnverifiedException e) {
            SupportLog.log("CustomHostnameVerifier: " + e.toString());
        }

        return false;
    }

    /**
     * Reads the CN from the RFC 2253 subject name, e.g. "CN=example.org,O=Org" gives "example.org"
     * (the text between "CN=" and the next comma), and "O=Org,CN=host" gives "host" (the CN runs
     * to the end). It returns null when there is no CN, or when an empty CN sits directly before a
     * later attribute.
     */
    private String getHostName(X509Certificate cert) {
        String subjectDist = cert.getSubjectX500Principal().getName();
        int cnIndex = subjectDist.indexOf("CN=");
        if (cnIndex >= 0) {
            cnIndex += 3;
            int end = subjectDist.indexOf(',', cnIndex);
            if (end > cnIndex) {
                return subjectDist.substring(cnIndex, end);
            }
            int equal = subjectDist.indexOf('=', cnIndex);
            if (equal == -1) {
                return subjectDist.substring(cnIndex).trim();
            }
        }
        return null;
    }
}
