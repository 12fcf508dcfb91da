package com.valbefen.daoyou.server.http;

/**
 * Receives the answer of an AsyncHttpClient request on the main thread. Subclasses override what
 * they need; a success goes to onSuccess(int, String), which hands on to onSuccess(String).
 */
public class AsyncHttpResponseHandler {

    public AsyncHttpResponseHandler() {
    }

    public void onSuccess(String content) {
    }

    public void onSuccess(int statusCode, String content) {
        onSuccess(content);
    }

    /** A failed connection or a status other than 200; content is the error body, if any. */
    public void onFailure(Throwable error, String content) {
    }
}
