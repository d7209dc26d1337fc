/*
 * Drives BaseRequestHelper end to end against a local MockWebServer. A small subclass gives it a
 * fixed cookie, the server address, the protocol and an accepted certificate signature, then posts
 * id=42 to /api/save and reads the reply. The tests check the plain HTTP request as the server
 * recorded it. Over HTTPS they check a self-signed certificate before and after its signature is
 * accepted, a certificate that differs from the accepted one, and a chain that fails for another
 * reason. Each test starts its server once, directly or through https, and stop shuts it down.
 */
package com.dormerex.cyberlib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dormerex.cyberlib.common.Util;
import com.dormerex.cyberlib.http.ssl.UntrustedCertificateException;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RequestHelperTest {

    /** The library's caller: its stored server, cookie and accepted certificate signature. */
    private static class Helper extends BaseRequestHelper {
        Helper(HttpProtocol protocol, String server, String acceptedSignature) {
            // The repository answers with fixed values, so every request from one Helper carries
            // the same cookie, address, protocol and accepted signature; the tests pass null where
            // none has been accepted yet.
            super(new IRequestDataRepository() {
                public String getCookie() { return "session=7"; }
                public String getServerURL() { return server; }
                public String getTrustedCertSignature() { return acceptedSignature; }
                public HttpProtocol getServerProtocol() { return protocol; }
                public OkHttpClient.Builder newHttpClientBuilder() { return new OkHttpClient.Builder(); }
            });
        }

        public MultipartBody.Builder initFormDataMultipart() { return new MultipartBody.Builder(); }
        public FormBody.Builder initFormData() { return new FormBody.Builder(); }
        public Map<String, Object> initFormDataMap() { return Collections.emptyMap(); }

        /**
         * The reply is queued before sending because MockWebServer answers each request from its
         * queue in order. try-with-resources closes the response once its body is read. A failed
         * handshake throws out of processRequest and leaves the queued reply unused.
         */
        String post(MockWebServer server) throws Exception {
            server.enqueue(new MockResponse().setBody("done"));
            try (Response response = processRequest(buildRequest("/api/save", Collections.singletonMap("id", 42)))) {
                return response.body().string();
            }
        }
    }

    private final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Must run before server.start(), since the TLS identity (the leaf plus any intermediates) is
     * handed to the server ahead of starting. False means the server is not a tunnelling proxy.
     * Only host and port are returned, as Helper takes them.
     */
    private String https(HeldCertificate leaf, X509Certificate... intermediates) throws Exception {
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(leaf, intermediates).build()
                .sslSocketFactory(), false);
        server.start();
        return "localhost:" + server.getPort();
    }

    @Test
    public void postsTheFormWithTheCookie() throws Exception {
        server.start();
        Helper helper = new Helper(HttpProtocol.HTTP, "localhost:" + server.getPort(), null);
        // Two posts through the same Helper show that the cookie and form body go with every
        // request, not only the first; takeRequest waits until each is recorded.
        for (int i = 0; i < 2; i++) {
            assertEquals("done", helper.post(server));
            RecordedRequest request = server.takeRequest();
            assertEquals("POST /api/save HTTP/1.1", request.getRequestLine());
            assertEquals("session=7", request.getHeader("Cookie"));
            assertEquals("id=42", request.getBody().readUtf8());
        }
    }

    @Test
    public void selfSignedCertificateIsTrustedOnlyOnceAccepted() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().commonName("localhost").build();
        String address = https(cert);

        UntrustedCertificateException untrusted = assertThrows(UntrustedCertificateException.class,
                () -> new Helper(HttpProtocol.HTTPS, address, null).post(server));
        String signature = Util.bytes2hex(cert.certificate().getSignature());
        assertEquals(signature, untrusted.certSignatureHex);
        // The fingerprint is the SHA-256 of the DER-encoded certificate run through Util.bytes2hex
        // with these arguments, followed by " ...".
        assertEquals(Util.bytes2hex(Util.sha256(cert.certificate().getEncoded()), true, 0, 15) + " ...",
                untrusted.certFingerPrint);

        assertEquals("done", new Helper(HttpProtocol.HTTPS, address, signature).post(server));
    }

    @Test
    public void changedCertificateIsUntrustedAgain() throws Exception {
        // Two certificates built alike for localhost still differ in signature, because each build
        // makes its own key pair. An accepted signature therefore matches only the certificate it
        // came from.
        String accepted = Util.bytes2hex(new HeldCertificate.Builder().commonName("localhost").build()
                .certificate().getSignature());
        HeldCertificate changed = new HeldCertificate.Builder().commonName("localhost").build();
        String address = https(changed);

        UntrustedCertificateException untrusted = assertThrows(UntrustedCertificateException.class,
                () -> new Helper(HttpProtocol.HTTPS, address, accepted).post(server));
        assertEquals(Util.bytes2hex(changed.certificate().getSignature()), untrusted.certSignatureHex);
    }

    @Test
    public void otherHandshakeFailuresAreServerErrors() throws Exception {
        // certificateAuthority(0) makes a CA that may sign leaves but no intermediate CAs. The
        // chain it signs is not self-signed, yet no trusted root vouches for it.
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
        String address = https(new HeldCertificate.Builder().commonName("localhost").signedBy(ca).build(), ca.certificate());

        ServerHttpException error = assertThrows(ServerHttpException.class,
                () -> new Helper(HttpProtocol.HTTPS, address, null).post(server));
        // assertThrows also passes for subclasses, so this check keeps the CA-signed case from
        // passing as an untrusted certificate.
        assertFalse(error instanceof UntrustedCertificateException);
        assertTrue(error.url.endsWith("/api/save"));
    }
}
