/*
 * Runs CawWebPresenter.testServerConnection against a MockWebServer that serves HTTPS with a
 * localhost certificate generated for each test, and checks what the screen shows for each kind of
 * answer. Setup writes a PKCS12 trust store holding only that certificate and points the JVM's
 * javax.net.ssl properties at it, so the presenter's HTTPS client accepts the local server.
 * Teardown clears those properties and deletes the file. Tests that wait for an answer use
 * awaitCheck, which sleeps and idles the main looper so posted work runs, until the web view is
 * visible again.
 */
package com.dormerex.cyberauditlite.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.dormerex.cyberauditlite.PreferencesManager;
import com.dormerex.cyberauditlite.R;
import com.dormerex.cyberauditlite.Screens;
import com.dormerex.cyberauditlite.error.WebError;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;

/** CawWebPresenter's check of the server, against a local HTTPS server that the device trusts. */
@RunWith(RobolectricTestRunner.class)
public class ServerCheckTest {

    /**
     * A fresh server for each test; stopServer shuts it down.
     */
    private final MockWebServer server = new MockWebServer();
    private File trustStore;
    private PreferencesManager prefs;
    private MainActivity main;
    private CawWebPresenter presenter;

    @Before
    public void startServer() throws Exception {
        // The subject alternative name matches the host "localhost" stored in prefs below, so
        // hostname verification succeeds against the local server.
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
        server.start();
        // The device's trusted certificates: the local server's.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty keystore; setCertificateEntry throws
        // KeyStoreException on a keystore that was never loaded.
        trusted.load(null, null);
        trusted.setCertificateEntry("localhost", localhost.certificate());
        // A file is needed because the trust store system property takes a path, not a KeyStore
        // object.
        trustStore = File.createTempFile("trusted", ".p12");
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, "changeit".toCharArray());
        }
        // Set before the activity and presenter exist, so any HTTPS connection the check opens
        // afterwards sees this trust store and its password as stored above.
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        prefs = Screens.prefs();
        // The port is only known after server.start(), so this line has to follow it.
        prefs.setServer("localhost:" + server.getPort());
        prefs.setAccount("acme");
        main = Screens.launch();
        // The presenter shares this prefs object, so a test that changes the server afterwards (as
        // noServerIsMissingServerInfo does) changes what the check reads.
        presenter = new CawWebPresenter(Screens.page(main), main, prefs);
    }

    @After
    public void stopServer() throws Exception {
        // Cleared so later tests don't point at a trust store file that is deleted just below.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        trustStore.delete();
        server.shutdown();
    }

    /**
     * Polls at most 400 times 25 ms, about 10 seconds, and returns quietly on timeout, leaving the
     * asserts that follow to report the failure.
     */
    private void awaitCheck() throws InterruptedException {
        View webView = Screens.webView(main);
        for (int i = 0; i < 400 && webView.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String promptMessage() {
        return Screens.message(Screens.dialog());
    }

    @Test
    public void okAnswerLoadsTheLoginPageAfterTheSpinner() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(200));
        // Loading about:blank first means the URL read by lastLoadedUrl later can only come from
        // the check itself.
        Screens.webView(main).loadUrl("about:blank");

        presenter.testServerConnection();
        // The spinner shows and the web view hides synchronously inside testServerConnection,
        // before any answer arrives.
        assertEquals(View.GONE, Screens.webView(main).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.testingProgress).getVisibility());
        awaitCheck();

        assertEquals("/CyberAuditWeb/mobile/Logon.act?account=acme", server.takeRequest().getPath());
        assertEquals(View.GONE, main.findViewById(R.id.testingProgress).getVisibility());
        assertEquals("https://localhost:" + server.getPort() + "/CyberAuditWeb/mobile/Logon.act?account=acme",
                Screens.lastLoadedUrl(main));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void otherStatusIsAnInvalidUrl() throws Exception {
        // Any status other than 200 (here 404) gives the same prompt as no answer at all.
        server.enqueue(new MockResponse().setResponseCode(404));
        presenter.testServerConnection();
        awaitCheck();
        assertEquals("Invalid URL", promptMessage());
    }

    @Test
    public void noAnswerIsAnInvalidUrl() throws Exception {
        // Shutting the server down before the check makes the connection fail.
        server.shutdown();
        presenter.testServerConnection();
        awaitCheck();
        assertEquals("Invalid URL", promptMessage());
    }

    @Test
    public void noServerIsMissingServerInfo() {
        // With an empty server the prompt is already showing without awaitCheck, so this case is
        // decided before any request is made.
        prefs.setServer("");
        presenter.testServerConnection();
        assertEquals("Missing Server Info", promptMessage());
    }

    @Test
    public void errorsReachThePromptAndSurviveAParcel() {
        // Round trip through a Parcel: write, rewind to position 0, then read back through
        // CREATOR; without the rewind the read would start after the written data.
        Parcel parcel = Parcel.obtain();
        new WebError(404, "Not Found").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        WebError error = WebError.CREATOR.createFromParcel(parcel);
        assertEquals(404, error.getErrorCode());

        // onError puts "An error occurred: " in front of the error's message in the prompt.
        presenter.onError(error);
        assertEquals("An error occurred: Not Found", promptMessage());
    }
}
