package com.valbefen.daoyou.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app receiver registry. MainActivity registers its push-message receiver here; nothing in the
 * app sends to it, so registering only keeps the receiver with its filter.
 */
public class LocalBroadcastManager {

    private static LocalBroadcastManager sInstance;

    private final List<BroadcastReceiver> mReceivers = new ArrayList<BroadcastReceiver>();
    private final List<IntentFilter> mFilters = new ArrayList<IntentFilter>();

    private LocalBroadcastManager() {
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new LocalBroadcastManager();
        return sInstance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mReceivers.add(receiver);
        mFilters.add(filter);
    }
}
