/*
 * Turns raw touch events on a view into tap-down, tap-up and four-way swipe callbacks that
 * subclasses override. onTouch feeds every event to a GestureDetector. Its inner listener calls
 * onTapDown on a down and ends the press on a single tap, long press or fling; a fling past the
 * thresholds also fires one swipe method. The shared pressed flag pairs each onTapDown with at
 * most one onTapUp, and an up or cancel that ended no gesture still closes the press.
 */
package com.valbefen.daoyou.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    private boolean pressed = false;

    public OnSwipeTouchListener(Context ctx){
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = gestureDetector.onTouchEvent(event);
        // An up or cancel that ended no tap, long press or fling still ends the press.
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            tapUp();
        }
        return consumed;
    }

    /** Calls onTapUp once for each onTapDown. */
    private void tapUp() {
        if (pressed) {
            pressed = false;
            onTapUp();
        }
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum travel in pixels along the dominant axis for a fling to count as a swipe; the
         * velocity threshold is in pixels per second.
         */
        private static final int SWIPE_THRESHOLD = 50;
        private static final int SWIPE_VELOCITY_THRESHOLD = 50;

        //当屏幕发生了轻击事件
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown makes GestureDetector keep tracking the gesture and
            // report the later tap, long press or fling.
            pressed = true;
            onTapDown();
            return true;
        }

        // 当屏幕长期按下时
        @Override
        public void onLongPress(MotionEvent e) {
           tapUp();
        }

        //当屏幕发生了轻击事件
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            tapUp();
            return true;
        }

        /*
        * e1：第1个ACTION_DOWN MotionEvent
        * e2：最后一个ACTION_MOVE MotionEvent
        * velocityX：X轴上的移动速度，像素/秒
        * velocityY：Y轴上的移动速度，像素/秒
        * */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The larger displacement picks the axis: diffX 120, diffY 30 and velocityX 800
                // give onSwipeRight, while the same fling with diffX 40 fires no swipe but still
                // ends the press.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    //水平滑动
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    //上下滑动
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeBottom();
                        } else {
                            onSwipeTop();
                        }
                    }
                }
                // Reached whether or not a swipe fired; if an exception skips it, the final up in
                // onTouch still ends the press.
                tapUp();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }

    public void onTapDown(){

    }


    public void onTapUp(){

    }

    public void onSwipeRight() {}

    public void onSwipeLeft() {}

    public void onSwipeTop() {}

    public void onSwipeBottom() {}
}
