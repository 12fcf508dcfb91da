/*
 * A paging container lays its children edge to edge and pages between them by scrolling its own
 * content. mCurrentScreen is the only page state; changes are announced only through switchTo,
 * though onLayout silently clamps it when children go away. onInterceptTouchEvent takes a gesture
 * once horizontal movement passes the touch slop, and onTouchEvent then drags the scroll and, on
 * release, picks a target from fling speed or position and calls snapTo. The Scroller drives snaps
 * through computeScroll, which keeps requesting frames until the animation ends.
 */
package com.valbefen.daoyou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Screens side by side, each as wide and high as the pager. A horizontal swipe (dragged past half
 * a screen, or flung) moves to the next or previous screen; setCurrentScreen moves there from code.
 * The listener hears of every change of the current screen.
 */
public class HorizontalPager extends ViewGroup {

    public interface OnScreenSwitchListener {
        void onScreenSwitched(int screen);
    }

    private static final int SNAP_DURATION = 400;
    /**
     * Converted to pixels in the constructor, e.g. density 2 gives 800 px per second.
     */
    private static final int FLING_VELOCITY_DP = 400; // dp per second

    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private OnScreenSwitchListener mListener;

    private int mCurrentScreen = 0;
    /**
     * True from startDrag until release; onLayout checks it so a finger-held scroll is not reset.
     */
    private boolean mDragging = false;
    private float mDownX;
    private float mDownY;
    /**
     * Previous x of the drag, so each move scrolls only by the distance since the last event.
     */
    private float mLastX;

    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mFlingVelocity = (int) (FLING_VELOCITY_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
        mListener = listener;
    }

    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    /**
     * Makes screen the current one, scrolling there (animate) or jumping at once. The listener is
     * told when the current screen changes. Asking for the screen already being scrolled to lets
     * that scroll finish.
     */
    public void setCurrentScreen(int screen, boolean animate) {
        screen = clampScreen(screen);
        // Before the first layout the width is 0, so this jumps to 0; mCurrentScreen is still set
        // and onLayout scrolls to the right page once the width is known.
        int targetX = screen * getWidth();
        if (animate) {
            snapTo(screen);
            return;
        }
        if (screen == mCurrentScreen && !mScroller.isFinished() && mScroller.getFinalX() == targetX) {
            return;
        }
        mScroller.forceFinished(true);
        scrollTo(targetX, 0);
        switchTo(screen);
        invalidate();
    }

    private int clampScreen(int screen) {
        int count = getChildCount();
        if (count == 0) {
            // With no children only negatives are clamped, e.g. 3 stays 3 until children arrive.
            return Math.max(0, screen);
        }
        // With 3 children, 5 becomes 2 and -1 becomes 0.
        return Math.max(0, Math.min(screen, count - 1));
    }

    private void snapTo(int screen) {
        screen = clampScreen(screen);
        // Relative to where the content is now, e.g. width 1080, scrollX 700, screen 1 gives dx
        // 380.
        int dx = screen * getWidth() - getScrollX();
        // Stops a running snap where it is, so the new one starts from the current position rather
        // than jumping.
        mScroller.forceFinished(true);
        if (dx != 0) {
            mScroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
            invalidate();
        }
        // The listener hears of the change when the snap starts, not when the animation ends.
        switchTo(screen);
    }

    private void switchTo(int screen) {
        // Keeps the listener from hearing the same screen twice.
        if (screen == mCurrentScreen) {
            return;
        }
        mCurrentScreen = screen;
        if (mListener != null) {
            mListener.onScreenSwitched(screen);
        }
    }

    @Override
    public void computeScroll() {
        // True while the snap runs; postInvalidate brings the next frame, which calls this again.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the spec sizes as they are, whatever the mode.
        setMeasuredDimension(width, height);
        // Every child is one screen, whatever its layout params say.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            // Child i spans i*width to (i+1)*width, e.g. width 1080 puts child 2 at 2160 to 3240.
            getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
        }
        // After children are removed the index is pulled back without telling the listener.
        if (mCurrentScreen >= getChildCount() && getChildCount() > 0) {
            mCurrentScreen = getChildCount() - 1;
        }
        // Realigns the scroll after a size change, except during a drag or snap, which this would
        // cut short.
        if (!mDragging && mScroller.isFinished()) {
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Movement is tracked from DOWN on, so the fling speed covers the whole gesture even
        // before it is intercepted.
        trackMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                finishScroll();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                float dy = Math.abs(ev.getY() - mDownY);
                // Only moves that are mainly horizontal are taken; vertical ones stay with the
                // children.
                if (dx > mTouchSlop && dx > dy) {
                    startDrag(ev.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                recycleVelocityTracker();
                break;
        }
        // Returning true takes the rest of the gesture from the children and sends it to
        // onTouchEvent.
        return mDragging;
    }

    /** A touch ends a running snap at its end. */
    private void finishScroll() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
            // The interrupted snap lands on its target at once; mCurrentScreen was already set by
            // snapTo.
            scrollTo(mScroller.getFinalX(), 0);
        }
    }

    private void startDrag(float x) {
        mDragging = true;
        mLastX = x;
        mScroller.forceFinished(true);
        if (getParent() != null) {
            // Stops a parent, such as a vertical scroller, from taking the gesture back mid-drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without children no gesture is taken at all.
        if (getChildCount() == 0) {
            return false;
        }
        trackMovement(ev);
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDownY = ev.getY();
                finishScroll();
                break;
            case MotionEvent.ACTION_MOVE:
                // Reached only when no child took the touch, so the horizontal distance alone
                // starts a drag here.
                if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
                    startDrag(x);
                }
                if (mDragging) {
                    int maxX = (getChildCount() - 1) * getWidth();
                    // Content moves against the finger: moving it 30 px left raises scrollX by 30.
                    int newX = (int) (getScrollX() + mLastX - x);
                    // No overscroll past the first or last page.
                    scrollTo(Math.max(0, Math.min(newX, maxX)), 0);
                    mLastX = x;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    // 1000 gives pixels per second, the unit of mFlingVelocity.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getXVelocity();
                    int width = Math.max(1, getWidth());
                    int target;
                    // A positive speed means the finger moved right, so the previous screen;
                    // snapTo clamps past either end.
                    if (velocity > mFlingVelocity) {
                        target = mCurrentScreen - 1;
                    } else if (velocity < -mFlingVelocity) {
                        target = mCurrentScreen + 1;
                    } else {
                        // The screen that covers more than half of the pager.
                        target = (getScrollX() + width / 2) / width;
                    }
                    mDragging = false;
                    snapTo(target);
                }
                // The tracker is released here; trackMovement obtains a new one on the next event.
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // A cancelled drag returns to the screen it started on.
                    snapTo(mCurrentScreen);
                }
                recycleVelocityTracker();
                break;
        }
        return true;
    }

    private void trackMovement(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
