package com.valbefen.daoyou.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A container of one refreshable view that can be pulled from its start or its end. ResolutionSet leaves its
 * children unscaled; its listeners report the mode of the pull that asked for the refresh.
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
        setOrientation(VERTICAL);
    }

    /** The direction of the last pull that asked for a refresh. */
    public Mode getCurrentMode() {
        return mCurrentMode;
    }
}
