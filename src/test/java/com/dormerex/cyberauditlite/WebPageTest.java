/*
 * Tests the fragment's "mobile" interface and the web view client. main, webView, client and prefs
 * come from WebScreenTest, whose stored server and account produce LOGIN. rememberMe stores
 * credentials. Links stay in the view or open outside depending on their scheme, host and path.
 * Load and HTTP errors raise a single error prompt, whose negative button reloads the login page.
 * Image errors are ignored, some page starts load a replacement, and a resubmitted form is sent
 * again.
 */
package com.dormerex.cyberauditlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.dormerex.cyberauditlite.main.CawWebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** What the page does through the "mobile" interface, and what the web view's client does. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest extends WebScreenTest {

    /**
     * The login URL for the stored server and account. It is the reload target in two tests.
     */
    private static final String LOGIN = "https://h:1/CyberAuditWeb/mobile/Logon.act?account=acme";

    @Test
    public void rememberMeKeepsThePasswordOnlyWhenAsked() {
        CawWebFragment page = Screens.page(main);
        // The four-argument call with true stores the password. The two-argument form updates
        // account and username and clears the password to an empty string.
        page.rememberMe("a1", "u1", "secret", true);
        assertEquals("a1", prefs.getAccount());
        assertEquals("u1", prefs.getUsername());
        assertEquals("secret", prefs.getPassword());

        page.rememberMe("a2", "u2");
        assertEquals("a2", prefs.getAccount());
        assertEquals("u2", prefs.getUsername());
        assertEquals("", prefs.getPassword());
    }

    @Test
    public void serverMobileLinksStayAndOthersOpenOutside() {
        // An https link to host h under /CyberAuditWeb/mobile/ stays in the web view: false lets
        // the view load it, and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://h/CyberAuditWeb/mobile/Home.act"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Each URL breaks one condition: another path, another host, a host that only begins with
        // h, or plain http. Each opens as an ACTION_VIEW intent carrying the same URL.
        for (String url : new String[]{"https://h/CyberAuditWeb/help/a.html", "https://other.org/mobile/",
                "https://evilh/CyberAuditWeb/mobile/", "http://h/CyberAuditWeb/mobile/"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // With checkActivities on, a URL no app can handle makes starting an activity fail. The
        // client must not throw and must still return true.
        shadowOf(main.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "nohandler:x"));
    }

    @Test
    public void loadErrorBringsThePromptAndReloadLoadsTheLoginAgain() {
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_ADDRESS_UNREACHABLE", "https://h:1/x");
        // The second error arrives while the prompt is up and adds no dialog. The message names
        // the first failing URL.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "https://h:1/y");

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = Screens.dialog();
        assertEquals(main.getString(R.string.oops), Screens.title(dialog));
        assertTrue(Screens.message(dialog).startsWith(
                "The server address is currently unreachable at https://h:1/x\n\nPlease try one of the following:"));

        // Loading about:blank first makes the later load of LOGIN visible as a change of the last
        // loaded URL.
        webView.loadUrl("about:blank");
        Screens.click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(LOGIN, Screens.lastLoadedUrl(main));
    }

    @Test
    public void badGatewayIsReworded() {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://h:1/z"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // A 502 on the main frame gets its own wording, which includes the failing URL.
        client.onReceivedHttpError(webView, request, new WebResourceResponse("text/html", "utf-8", 502,
                "Bad Gateway", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])));

        assertTrue(Screens.message(Screens.dialog()).startsWith(
                "502 Bad Gateway: Failed to communicate with the server at https://h:1/z"));
    }

    @Test
    public void imageFailuresBringNothing() {
        // A missing file under the mobile img path brings no dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_FILE_NOT_FOUND, "missing",
                "https://h:1/CyberAuditWeb/mobile/img/logo.png");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pageStartOnLogonOrAnImageLoadsItsReplacement() {
        webView.loadUrl("about:blank");
        // Starting Logon.act without the account loads the full LOGIN instead. Starting an image
        // under mobile/img loads the same file from help/img.
        client.onPageStarted(webView, "https://h:1/CyberAuditWeb/mobile/Logon.act", null);
        assertEquals(LOGIN, Screens.lastLoadedUrl(main));
        client.onPageStarted(webView, "https://h:1/CyberAuditWeb/mobile/img/a.png", null);
        assertEquals("https://h:1/CyberAuditWeb/help/img/a.png", Screens.lastLoadedUrl(main));
    }

    @Test
    public void resubmittedFormIsSentAgain() {
        List<Integer> answers = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), message -> answers.add(message.what));
        // Only the resend message, what 1, is sent; the dontResend message, what 0, is not.
        client.onFormResubmission(webView, handler.obtainMessage(0), handler.obtainMessage(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(1), answers);
    }
}
