package com.valbefen.daoyou.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Holds one refreshable view. Pulling it down while it shows its top, or up while it shows its
 * bottom, by more than a fifth of this layout's height, calls the OnRefreshListener with
 * getCurrentMode() set to PULL_FROM_START or PULL_FROM_END.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        PULL_FROM_START,
        PULL_FROM_END
    }

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshBase<?> refreshView);
    }

    private final T mRefreshableView;
    private final int mTouchSlop;
    private OnRefreshListener mListener;
    private Mode mCurrentMode = Mode.PULL_FROM_START;
    private Mode mPulling = null;
    private float mDownY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its first item at the top. */
    protected abstract boolean isReadyForPullStart();

    /** True when the refreshable view shows its last item at the bottom. */
    protected abstract boolean isReadyForPullEnd();

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** The direction of the last pull that asked for a refresh. */
    public Mode getCurrentMode() {
        return mCurrentMode;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulling = null;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (dy > mTouchSlop && isReadyForPullStart()) {
                    mPulling = Mode.PULL_FROM_START;
                } else if (dy < -mTouchSlop && isReadyForPullEnd()) {
                    mPulling = Mode.PULL_FROM_END;
                }
                break;
        }
        return mPulling != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mPulling == null) {
            return false;
        }
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The view follows the finger at half its speed, only in the pull's direction.
                float shift = mPulling == Mode.PULL_FROM_START ? Math.max(0, dy) : Math.min(0, dy);
                mRefreshableView.setTranslationY(shift / 2);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mRefreshableView.setTranslationY(0);
                Mode pulled = mPulling;
                mPulling = null;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dy) > getHeight() / 5f) {
                    mCurrentMode = pulled;
                    if (mListener != null) {
                        mListener.onRefresh(this);
                    }
                }
                break;
        }
        return true;
    }
}
