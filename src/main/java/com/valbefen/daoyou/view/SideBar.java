/*
 * A fixed column of 27 index letters is drawn, each in an equal slice of the height, and the
 * touch's y position is mapped to one of them. mChoose holds the touched index, -1 when none.
 * onTouchEvent sets and clears it, and onDraw paints that letter red and bold.
 */
package com.valbefen.daoyou.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letters A to Z and # from top to bottom. Touching a letter tells the listener (once per
 * letter) and shows the letter in the given TextView until the finger leaves.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener mListener;
    private TextView mTextView;
    private int mChoose = -1;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextView(TextView textView) {
        mTextView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        float rowHeight = (float) getHeight() / LETTERS.length;
        // 80% of the smaller of row height and width, so each letter fits both ways.
        mPaint.setTextSize(Math.min(rowHeight * 0.8f, width * 0.8f));
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(i == mChoose ? Color.RED : Color.GRAY);
            mPaint.setFakeBoldText(i == mChoose);
            float x = (width - mPaint.measureText(LETTERS[i])) / 2;
            // Centres the text in its row: ascent is negative, so the baseline sits below the
            // row's middle by half the glyph height.
            float y = rowHeight * i + (rowHeight - mPaint.ascent() - mPaint.descent()) / 2;
            canvas.drawText(LETTERS[i], x, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int height = Math.max(1, getHeight());
                // E.g. height 540 and y 100 give 100/540*27 = 5, the letter "F".
                int index = (int) (event.getY() / height * LETTERS.length);
                // A finger above or below the view keeps the first or last letter.
                index = Math.max(0, Math.min(index, LETTERS.length - 1));
                // The listener and hint fire only when the letter changes, not on every move.
                if (index != mChoose) {
                    mChoose = index;
                    if (mTextView != null) {
                        mTextView.setText(LETTERS[index]);
                        mTextView.setVisibility(View.VISIBLE);
                    }
                    if (mListener != null) {
                        mListener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mChoose = -1;
                if (mTextView != null) {
                    mTextView.setVisibility(View.INVISIBLE);
                }
                invalidate();
                return true;
        }
        // Other actions, such as extra pointers, fall to the default View handling.
        return super.onTouchEvent(event);
    }
}
