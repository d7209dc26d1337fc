/*
 * Supplies the server address, scheme, cookie, accepted certificate signature and HTTP client
 * builder a request helper needs.
 */
package com.dormerex.cyberlib.http;

import okhttp3.OkHttpClient;

public interface IRequestDataRepository {

    String getCookie();
    String getServerURL();
    String getTrustedCertSignature();

    HttpProtocol getServerProtocol();

    OkHttpClient.Builder newHttpClientBuilder();

}
