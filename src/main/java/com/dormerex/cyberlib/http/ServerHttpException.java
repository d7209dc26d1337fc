/*
 * Unchecked HTTP failure carrying the request URL and a status code, where the two-argument
 * constructor sets status to -1, meaning none.
 */
package com.dormerex.cyberlib.http;

public class ServerHttpException extends RuntimeException {
    public String url;
    public int status;

    public ServerHttpException(String url, String rootCauseMessage) {
        super(rootCauseMessage);
        this.url = url;
        this.status = -1;
    }

    public ServerHttpException(String url, String rootCauseMessage, int status) {
        super(rootCauseMessage);
        this.url = url;
        this.status = status;
    }

}
