/*
 * Base for HTTP helpers that build POST requests against a server described by a repository and
 * run them with OkHttp. The constructor reads the host, cookie and an accepted certificate
 * signature once. buildRequest forms the URL and adds the cookie. processRequest sets up custom
 * TLS trust on first use when a signature is set, applies timeouts and runs the call
 * synchronously. Handshake failures are turned into either an UntrustedCertificateException
 * holding the server's certificate or a ServerHttpException.
 */
package com.dormerex.cyberlib.http;

import com.dormerex.cyberlib.http.ssl.CertificateSignatureChangedException;
import com.dormerex.cyberlib.http.ssl.CustomHostnameVerifier;
import com.dormerex.cyberlib.http.ssl.CustomX509TrustManager;
import com.dormerex.cyberlib.http.ssl.UntrustedCertificateException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class BaseRequestHelper {

    /**
     * Used by the two-argument processRequest; 5000 ms to connect and 10000 ms to read.
     */
    private static final int DefaultConnectTimeoutMillis = 5000;
    private static final int DefaultReadTimeoutMillis = 10000;

    private String cookie;
    private String hostName;
    private String acceptedCertSignatureHex;
    private CustomX509TrustManager trustManager;
    private SSLContext sslContext;
    private HostnameVerifier hostNameVerifier;

    protected IRequestDataRepository mRequestDataRepository;

    public BaseRequestHelper(IRequestDataRepository repository) {
        mRequestDataRepository = repository;
        // These values are copied once here, so later changes in the repository are not seen by
        // this helper.
        acceptedCertSignatureHex = repository.getTrustedCertSignature();
        hostName = mRequestDataRepository.getServerURL();
        cookie = mRequestDataRepository.getCookie();
    }

    public abstract MultipartBody.Builder initFormDataMultipart();

    public abstract FormBody.Builder initFormData();

    public abstract Map<String, Object> initFormDataMap();

    /**
     * Each value is turned into a string with toString and sent as a url-encoded form field.
     */
    public Request buildRequest(String urlSubPath, Map<String, Object> map) {
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        for (String key : map.keySet())
            formBodyBuilder.add(key, map.get(key).toString());
        return buildRequest(urlSubPath, formBodyBuilder.build());
    }

    public Request buildRequest(String urlSubPath, RequestBody requestBody) {

        Request.Builder builder = new Request.Builder()
                .url(mRequestDataRepository.getServerProtocol() + hostName + urlSubPath).post(requestBody);

        // Without a stored cookie the request is sent with no Cookie header.
        if (cookie != null)
            builder.addHeader("Cookie", cookie);

        return builder.build();
    }

    public Response processRequest(Request request) throws IOException
    {
        return processRequest(request, DefaultConnectTimeoutMillis, DefaultReadTimeoutMillis);
    }

    public Response processRequest(Request request, int connectTimeout, int readTimeout) throws IOException
    {
        // TLS setup runs at most once, since sslContext stays set afterwards, and only when a
        // signature was supplied; otherwise the builder's default trust applies.
        if (sslContext == null && acceptedCertSignatureHex != null) {
            try {
                setupSSLTrust();
            } catch (GeneralSecurityException e) {
                // The checked setup failure is rethrown as an unchecked ServerHttpException whose
                // status is -1.
                throw new ServerHttpException(request.url().toString(), e.toString());
            }
        }

        try {
            OkHttpClient.Builder clientBuilder = mRequestDataRepository.newHttpClientBuilder();
            // A value of -1 keeps whatever timeout the repository's builder already has.
            if( connectTimeout != -1 )
                clientBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
            if( readTimeout != -1 )
                clientBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
            if(sslContext != null) {
                // The custom trust manager and hostname verifier are installed only when TLS setup
                // ran.
                clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
                clientBuilder.hostnameVerifier(hostNameVerifier);
            }

            OkHttpClient client = clientBuilder.build();
            return client.newCall(request).execute();
        }
        catch (SSLHandshakeException ssle) {
            // A non-null certificate means the failure is one the caller might resolve by
            // accepting that certificate; any other handshake failure becomes a plain
            // ServerHttpException.
            X509Certificate acceptableCertificate = isSelfSignedCertificateProblem(ssle);
            if(acceptableCertificate != null)
                throw new UntrustedCertificateException(request.url().toString(), acceptableCertificate);
            else
                throw new ServerHttpException(request.url().toString(),ssle.getMessage());
        }
    }


    /**
     * Returns the certificate to offer the user, or null. A CertificateSignatureChangedException
     * cause gives its certificate directly. Otherwise, a CertificateException wrapping a
     * CertPathValidatorException counts when its path holds exactly one X509 certificate.
     */
    private X509Certificate isSelfSignedCertificateProblem(SSLHandshakeException sslException) {

        Throwable cause = sslException.getCause();

        // Server certificate whose signature differs from the accepted one
        if(cause instanceof CertificateSignatureChangedException)
            return ((CertificateSignatureChangedException)cause).cert;

        if(cause instanceof CertificateException) {

            cause = cause.getCause();

            if (cause instanceof CertPathValidatorException) {
                CertPath path = ((CertPathValidatorException)cause).getCertPath();
                if (path != null) {
                    List<? extends Certificate> certificates = path.getCertificates();
                    // Only a chain of exactly one certificate is treated as self-signed; a longer
                    // or empty chain returns null.
                    if (certificates.size() == 1) {
                        Certificate suspectCert = certificates.get(0);
                        if(suspectCert instanceof  X509Certificate) {
                            return (X509Certificate)suspectCert;
                        }
                    }
                }
            }
        }
        return null;
    }

    private void setupSSLTrust() throws GeneralSecurityException {
        // Passing null key managers and a null random source makes init use the defaults, so only
        // trust checking is customised.
        sslContext = SSLContext.getInstance("TLS");
        trustManager = new CustomX509TrustManager(acceptedCertSignatureHex);
        sslContext.init(null, new TrustManager[]{trustManager}, null);
        hostNameVerifier = new CustomHostnameVerifier();
    }
}
