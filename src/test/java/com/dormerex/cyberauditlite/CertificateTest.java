/*
 * Tests how the web view client answers SSL errors. A dialog shows the message for the error kind
 * followed by a continue question. Continuing proceeds and stores the certificate's signature for
 * the server, so the same certificate passes next time without a dialog. Cancelling cancels the
 * handler and then shows the page error prompt. A Handler subclass records which of proceed or
 * cancel the client called.
 */
package com.dormerex.cyberauditlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;

import androidx.appcompat.app.AlertDialog;

import com.dormerex.cyberlib.common.Util;

import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.cert.X509Certificate;

/** The web view's answer to a server certificate that isn't trusted. */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest extends WebScreenTest {

    /**
     * Records the client's choice without any real connection, so each test can assert exactly one
     * outcome.
     */
    private static class Handler extends SslErrorHandler {
        boolean proceeded;
        boolean cancelled;

        public void proceed() { proceeded = true; }

        public void cancel() { cancelled = true; }
    }

    /**
     * The URL stays fixed; only the error kind and the certificate vary between calls.
     */
    private static SslError error(int kind, X509Certificate cert) {
        return new SslError(kind, new SslCertificate(cert), "https://h:1/CyberAuditWeb/mobile/Logon.act");
    }

    /**
     * A freshly generated certificate with common name h. Its signature bytes, converted to hex,
     * are what must be stored as trusted.
     */
    private final X509Certificate cert = new HeldCertificate.Builder().commonName("h").build().certificate();

    @Test
    public void acceptedCertificateIsStoredAndPassesNextTime() {
        Handler first = new Handler();
        client.onReceivedSslError(webView, first, error(SslError.SSL_UNTRUSTED, cert));
        AlertDialog dialog = Screens.dialog();
        assertEquals(main.getString(R.string.untrusted_ssl_error) + " Do you want to continue anyway?",
                Screens.message(dialog));
        assertFalse(first.proceeded);
        Screens.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(first.proceeded);
        // The stored signature is keyed by h:1, the host and port of the error URL, not by the
        // certificate's common name.
        assertEquals(Util.bytes2hex(cert.getSignature()), prefs.getTrustedCertSignature("h:1"));

        Handler again = new Handler();
        client.onReceivedSslError(webView, again, error(SslError.SSL_UNTRUSTED, cert));
        // The second error proceeds with no click, and the shown-dialog count stays at one, so no
        // new dialog appeared.
        assertTrue(again.proceeded);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void eachErrorKindHasItsMessageAndCancelReportsAPageError() {
        // Each row pairs an SslError kind with the message it must show. SSL_DATE_INVALID has no
        // message of its own and falls to the default one.
        int[][] kinds = {
                {SslError.SSL_NOTYETVALID, R.string.notyetvalid_ssl_error},
                {SslError.SSL_EXPIRED, R.string.expired_ssl_error},
                {SslError.SSL_IDMISMATCH, R.string.mismatch_ssl_error},
                {SslError.SSL_UNTRUSTED, R.string.untrusted_ssl_error},
                {SslError.SSL_DATE_INVALID, R.string.default_ssl_error}};

        for (int[] kind : kinds) {
            Handler handler = new Handler();
            client.onReceivedSslError(webView, handler, error(kind[0], cert));
            AlertDialog dialog = Screens.dialog();
            String message = main.getString(kind[1]);
            assertEquals(message + " Do you want to continue anyway?", Screens.message(dialog));

            Screens.click(dialog, DialogInterface.BUTTON_NEGATIVE);
            assertTrue(handler.cancelled);
            assertFalse(handler.proceeded);
            // After cancelling, the latest dialog is the page error prompt, which begins with the
            // same message. Its positive button is clicked before the next row.
            AlertDialog prompt = Screens.dialog();
            assertTrue(Screens.message(prompt).startsWith(message + "\n\nPlease try one of the following:"));
            Screens.click(prompt, DialogInterface.BUTTON_POSITIVE);
        }
    }
}
