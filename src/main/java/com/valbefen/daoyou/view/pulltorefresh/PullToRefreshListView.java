package com.valbefen.daoyou.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;

/** The pull-to-refresh list type that MainActivity declares (see PullToRefreshBase). */
public class PullToRefreshListView extends PullToRefreshBase {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
