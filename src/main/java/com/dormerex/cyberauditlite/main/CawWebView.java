/*
 * Hosts web pages in a WebView with JavaScript and DOM storage enabled. It forwards navigation,
 * progress and error events to one replaceable WebViewCallback, which starts as a no-op that keeps
 * every link inside the view. Links the callback declines are handed to another app through a view
 * intent. An SSL error proceeds without asking only on Android 10 and later, and only when the
 * certificate signature equals the one saved for the configured server. Otherwise a dialog lets
 * the user continue, which saves that signature, or cancel, which reports the error to the
 * callback.
 */
package com.dormerex.cyberauditlite.main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.dormerex.cyberauditlite.PreferencesManagerImpl;
import com.dormerex.cyberauditlite.R;
import com.dormerex.cyberlib.common.SupportLog;
import com.dormerex.cyberlib.http.ssl.UntrustedCertificateException;

public class CawWebView extends WebView {

    /**
     * Starts as a no-op so that events fired before setCallback still have a receiver; init
     * assigns a fresh one again.
     */
    private WebViewCallback mCallback = new NoOpWebViewCallback();
    private PreferencesManagerImpl preferencesManager;
    /**
     * Shared by the SSL dialog and its cancel listener. The listener reads it when clicked, so it
     * reports the text of the most recently built dialog.
     */
    private String message;
    public CawWebView(Context context) {
        super(context);
        init();
    }

    public CawWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CawWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CawWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor calls this, so views built in code and views inflated from XML get the
     * same settings and clients.
     */
    private void init() {
        mCallback = new NoOpWebViewCallback();
        preferencesManager = new PreferencesManagerImpl(getContext());
        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        this.setWebViewClient(new MyWebViewClient());
        this.setWebChromeClient(new MyWebChromeClient());
    }

    public void setCallback(WebViewCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Returns true when it used the back press to step back in history. Returns false when there
     * is no earlier page, so the caller can handle the press itself.
     */
    public boolean onBackPressed() {
        if (this.canGoBack()) {
            this.goBack();
            return true;
        }
        return false;
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A true answer from the callback keeps the page in this view, so false is returned to
            // let the WebView load the URL itself.
            if (mCallback.shouldOpenUrl(url)) {
                return false;
            }
            // Declined URLs open in whichever app handles a view intent. True is returned even
            // when no such app exists; in that case the exception is only logged and nothing
            // opens.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                SupportLog.log(e);
            }
            return true;
        }

        /**
         * The handler must end in proceed or cancel. A signature match proceeds at once; otherwise
         * one of the two dialog buttons makes that call.
         */
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {

            Context context = getContext();
            // The saved signature is looked up under this host from preferences, not under the
            // host of the failing page.
            String serverHost = preferencesManager.getServer();

            UntrustedCertificateException sslException = null;
            // Reading the X509 certificate needs API 29. On older devices sslException stays null,
            // so the user is always asked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                sslException = new UntrustedCertificateException(serverHost, error.getCertificate().getX509Certificate());
            }

            // At first, test if the signatures match
            if (sslException != null
                    && preferencesManager.getTrustedCertSignature(serverHost).equals(sslException.certSignatureHex)) {
                handler.proceed();
            } else {
                // The server's certificate is not trusted, so ask the user before proceeding anyway
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Starts from the generic text. The switch swaps in a specific text for the four
                // known primary errors, and any other code keeps the generic one.
                message = context.getString(R.string.default_ssl_error);

                switch (error.getPrimaryError()) {

                    case SslError.SSL_NOTYETVALID:
                        message = context.getString(R.string.notyetvalid_ssl_error);
                        break;
                    case SslError.SSL_EXPIRED:
                        message = context.getString(R.string.expired_ssl_error);
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = context.getString(R.string.mismatch_ssl_error);
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = context.getString(R.string.untrusted_ssl_error);
                        break;
                    default:
                        break;
                }

                builder.setTitle(context.getString(R.string.default_ssl_error));
                builder.setMessage(message + " Do you want to continue anyway?");

                final UntrustedCertificateException finalSslException = sslException;

                builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If the user continues, save the current SSL certificate signature
                        if (finalSslException != null) {
                            // Saves the signature so that the equality check above can pass on a
                            // later error with the same certificate.
                            preferencesManager.setTrustedCertSignature(finalSslException.certSignatureHex);
                        }
                        handler.proceed();
                    }

                });

                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports the refusal as status 500, with the dialog's text and the
                        // failing URL, before cancelling the load.
                        mCallback.onPageError(view, 500, message, error.getUrl());
                        handler.cancel();
                    }

                });

                AlertDialog dialog = builder.create();
                dialog.show();

            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Image paths are redirected; for example, a URL ending in /mobile/img/a.png becomes
            // .../help/img/a.png and is loaded. The rewritten URL, not the original, is then
            // passed to super and to the callback.
            if (url.contains("/mobile/img/")) {
                url = url.replace("/mobile/img/", "/help/img/");
                view.loadUrl(url);
            }
            super.onPageStarted(view, url, favicon);
            mCallback.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mCallback.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mCallback.onPageError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // WebView also reports HTTP errors for subresources, so the callback can receive
            // status codes for images or scripts as well as for the page itself.
            super.onReceivedHttpError(view, request, errorResponse);
            mCallback.onPageError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // The form is posted again. super would answer dontResend as well.
            resend.sendToTarget();
        }

    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            mCallback.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
        }

    }

    /**
     * Contract for hosts: shouldOpenUrl chooses between loading in the view and loading
     * externally, and the other methods are notifications. Load errors, HTTP errors and a
     * cancelled SSL dialog all arrive through onPageError.
     */
    public interface WebViewCallback {
        boolean shouldOpenUrl(String url);
        void onProgressChanged(WebView view, int newProgress);
        void onPageStarted(WebView view, String url, Bitmap favicon);
        void onPageFinished(WebView view, String url);
        void onPageError(WebView view, int errorCode, String description, String failingUrl);
    }

    /**
     * Default receiver: it keeps every link in the view and ignores every event.
     */
    private class NoOpWebViewCallback implements WebViewCallback {

        @Override
        public boolean shouldOpenUrl(String url) {
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) { }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) { }

        @Override
        public void onPageFinished(WebView view, String url) { }

        @Override
        public void onPageError(WebView view, int errorCode, String description, String failingUrl) { }
    }



}
