// Stand-in for SmartRefreshLayout 1.x's SmartRefreshLayout view (the real library is not served
// here): a container of one content child. Dragging down while the child is at its top, or up
// while it is at its bottom, moves the child; released past the threshold it calls onRefresh or
// onLoadMore and holds the child there until finishRefresh / finishLoadMore.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    private static final float DRAG_RATE = 0.5f;

    private final int touchSlop;
    private final int threshold;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean enableLoadMore = true;
    private boolean refreshing;
    private boolean loading;
    private boolean dragging;
    private boolean pullingDown;
    private float startY;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    @Override
    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    @Override
    public void finishRefresh(boolean success) {
        // The success flag is ignored here, and the child always animates back to zero over 200
        // ms, whichever way the refresh ended.
        refreshing = false;
        settle();
    }

    @Override
    public void finishLoadMore(boolean success) {
        loading = false;
        settle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = getChildAt(0);
        int w = 0, h = 0;
        if (child != null) {
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            w = child.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
            h = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        }
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        if (child != null) {
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        return true;
    }

    /** Follows one gesture; true while this layout owns it. */
    private boolean track(MotionEvent ev) {
        View child = getChildAt(0);
        if (child == null || refreshing || loading) {
            return false;
        }
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = y - startY;
                if (!dragging) {
                    if (dy > touchSlop && refreshListener != null && !child.canScrollVertically(-1)) {
                        dragging = true;
                        pullingDown = true;
                    } else if (dy < -touchSlop && enableLoadMore && loadMoreListener != null
                            && !child.canScrollVertically(1)) {
                        dragging = true;
                        pullingDown = false;
                    }
                }
                if (dragging) {
                    child.setTranslationY(pullingDown ? Math.max(0, dy * DRAG_RATE) : Math.min(0, dy * DRAG_RATE));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    break;
                }
                dragging = false;
                float offset = ev.getActionMasked() == MotionEvent.ACTION_UP ? child.getTranslationY() : 0;
                if (offset >= threshold) {
                    refreshing = true;
                    child.setTranslationY(threshold);
                    refreshListener.onRefresh(this);
                } else if (offset <= -threshold) {
                    loading = true;
                    child.setTranslationY(-threshold);
                    loadMoreListener.onLoadMore(this);
                } else {
                    settle();
                }
                return true;
        }
        return dragging;
    }

    private void settle() {
        View child = getChildAt(0);
        if (child != null) {
            child.animate().translationY(0).setDuration(200);
        }
    }
}
