/*
 * Supplies the URL scheme prefix; toString returns the text placed before the host.
 */
package com.dormerex.cyberlib.http;

public enum HttpProtocol {
    HTTP("http://"),
    HTTPS("https://");

    private String mTypeStr;

    HttpProtocol(String type) {
        mTypeStr = type;
    }

    @Override
    public String toString() {
        return mTypeStr;
    }
}
