package com.dormerex.cyberauditlite;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dormerex.cyberauditlite.main.MainActivity;

import org.junit.Before;

/** Base of the tests that start on the web screen, with server h:1 and account acme stored. */
public abstract class WebScreenTest {

    protected PreferencesManager prefs;
    protected MainActivity main;
    protected WebView webView;
    protected WebViewClient client;

    @Before
    public void launch() {
        prefs = Screens.prefs();
        prefs.setServer("h:1");
        prefs.setAccount("acme");
        main = Screens.launch();
        webView = Screens.webView(main);
        client = shadowOf(webView).getWebViewClient();
    }
}
