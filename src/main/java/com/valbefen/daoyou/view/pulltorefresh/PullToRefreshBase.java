package com.valbefen.daoyou.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The pull-to-refresh types that the list screens name. No screen creates such a view, so no refresh is
 * reported and the mode stays at its start value.
 */
public abstract class PullToRefreshBase extends LinearLayout {

    public enum Mode {
        PULL_FROM_START,
        PULL_FROM_END
    }

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshBase refreshView);
    }

    protected Mode mCurrentMode = Mode.PULL_FROM_START;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Mode getCurrentMode() {
        return mCurrentMode;
    }
}
