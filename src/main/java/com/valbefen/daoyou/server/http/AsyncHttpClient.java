/*
 * Sends a form-encoded POST on a new thread for each call and reports back on the main thread.
 * post() copies the timeout, builds the body from RequestParams, writes it with a fixed length and
 * reads the answer body, taking the error stream from status 400 on. It then posts exactly one
 * callback: onSuccess for status 200 with no exception, otherwise onFailure with whatever body was
 * read.
 */
package com.valbefen.daoyou.server.http;

import android.os.Handler;
import android.os.Looper;

import com.valbefen.daoyou.activity.NetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Form POSTs on a background thread; the handler is called on the main thread with the answer.
 */
public class AsyncHttpClient {

    private int mTimeout = 10000;

    /** Connect and read timeout in milliseconds. */
    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    /** POSTs params (none when null) to url as a UTF-8 form. */
    public void post(final String url, final RequestParams params, final AsyncHttpResponseHandler handler) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Copied so a later setTimeout does not change a request that has already started.
        final int timeout = mTimeout;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                String body = null;
                Throwable error = null;
                HttpURLConnection conn = null;
                try {
                    // With no params the POST is sent with an empty body of length 0.
                    byte[] data = (params == null ? "" : params.toString()).getBytes("UTF-8");
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // Sends a Content-Length of exactly data.length and streams without buffering;
                    // writing more or fewer bytes would fail the request.
                    conn.setFixedLengthStreamingMode(data.length);
                    OutputStream out = conn.getOutputStream();
                    out.write(data);
                    out.close();
                    code = conn.getResponseCode();
                    // getInputStream throws for error statuses, so the error stream is read
                    // instead; it can be null when the server sends no body.
                    InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    if (in != null)
                        body = NetUtils.getStringFromInputStream(in);
                    // Any status but 200, such as 204 or 404, becomes a failure, and content still
                    // carries the body read above.
                    if (code != 200)
                        error = new IOException("HTTP " + code);
                } catch (Exception e) {
                    // An exception before the answer leaves code 0 and body null, which onFailure
                    // then receives.
                    error = e;
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }

                final int statusCode = code;
                final String content = body;
                final Throwable failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread, so handler methods may touch views.
                        if (failure == null)
                            handler.onSuccess(statusCode, content);
                        else
                            handler.onFailure(failure, content);
                    }
                });
            }
        }).start();
    }
}
