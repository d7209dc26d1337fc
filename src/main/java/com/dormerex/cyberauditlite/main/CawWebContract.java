/*
 * Pairs the presenter and view interfaces of the web screen: the presenter turns settings,
 * credentials and errors into view calls that show a settings prompt, toggle a testing indicator
 * or load a URL.
 */
package com.dormerex.cyberauditlite.main;

import com.dormerex.cyberauditlite.error.WebError;

import java.net.URL;

public class CawWebContract {
    interface Presenter {

        void onError(WebError error);

        void saveLoginCredentials(String accountID, String username, String password, boolean rememberMe);

        void settingsChanged();

        void testServerConnection();

    }

    interface View {

        void showSettingsPrompt(String message);

        void showTestingServer(boolean testing);

        void loadUrlInWebView(URL url);

    }
}
