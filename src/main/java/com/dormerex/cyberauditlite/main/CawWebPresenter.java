/*
 * Turns stored preferences into actions on the web screen: settingsChanged and
 * testServerConnection both ask URLManager for the login URL built from preferences, then either
 * have the view load it or show a settings prompt. Credentials from the page are written back into
 * preferences, with the password blanked unless remember-me is set. The server test runs an
 * asynchronous OkHttp request and returns to the main thread before it touches the view.
 */
package com.dormerex.cyberauditlite.main;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dormerex.cyberauditlite.PreferencesManager;
import com.dormerex.cyberauditlite.URLManager;
import com.dormerex.cyberauditlite.error.WebError;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CawWebPresenter implements CawWebContract.Presenter {

    private CawWebContract.View mView;
    private Context mContext;
    private PreferencesManager mPreferencesManager;
    private URLManager mUrlManager;

    public CawWebPresenter(CawWebContract.View view, Context context, PreferencesManager preferencesManager) {
        mView = view;
        mContext = context;
        mPreferencesManager = preferencesManager;
        mUrlManager = new URLManager(mPreferencesManager);
    }

    @Override
    public void onError(WebError error) {
        // The view may still replace this text with its first-time message when settings are
        // blank, or drop it if a prompt is already open.
        mView.showSettingsPrompt("An error occurred: " + error.getDescription());
    }

    @Override
    public void saveLoginCredentials(String accountID, String username, String password, boolean rememberMe) {
        mPreferencesManager.setAccount(accountID);
        mPreferencesManager.setUsername(username);

        // For example, saveLoginCredentials("a", "u", "p", false) stores an empty password, so a
        // later biometric login fills in an empty string.
        if (!rememberMe) {
            password = "";
        }
        mPreferencesManager.setPassword(password);
    }

    @Override
    public void settingsChanged() {
        URL url = mUrlManager.getLoginUrl(mContext);
        // A null URL, which settings can yield, leads to an "Invalid Settings" prompt instead of a
        // page load.
        if (url != null) {
            mView.loadUrlInWebView(url);
        } else {
            mView.showSettingsPrompt("Invalid Settings");
        }
    }

    @Override
    public void testServerConnection() {
        final URL url = mUrlManager.getLoginUrl(mContext);

        // Without a URL no network call is made, and only the prompt is shown.
        if (url == null) {
            mView.showSettingsPrompt("Missing Server Info");
            return;
        } else {
            OkHttpClient client = new OkHttpClient.Builder()
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // The web view stays hidden until a callback below posts showTestingServer(false),
            // which happens on both the failure and the response path.
            mView.showTestingServer(true);

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // OkHttp runs callbacks on a background thread, so each view update is posted
                    // to the main looper.
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mView.showTestingServer(false);
                            mView.showSettingsPrompt("Invalid URL");
                        }
                    };

                    mainHandler.post(myRunnable);
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // Closing releases the connection at once; the status code stays readable
                    // afterwards because it is held in the Response object.
                    response.close();
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mView.showTestingServer(false);

                            // Only status 200 counts as success, and because OkHttp follows
                            // redirects by default, a redirect that ends on a 200 page passes; any
                            // other code, for example 404 or 500, gives "Invalid URL".
                            if (response.code() == HttpURLConnection.HTTP_OK) {
                                mView.loadUrlInWebView(url);
                            } else {
                                mView.showSettingsPrompt("Invalid URL");
                            }
                        }
                    };

                    mainHandler.post(myRunnable);
                }
            });

        }
    }

}
