package com.valbefen.daoyou.activity;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs NetUtils.Post on a background thread and hands its answer (null on failure) to the
 * callback on the main thread.
 */
public class AsynNetUtils {

    public interface Callback {
        void onResponse(String response);
    }

    public static void post(final String url, final String body, final Callback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String response = NetUtils.Post(url, body);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(response);
                    }
                });
            }
        }).start();
    }
}
