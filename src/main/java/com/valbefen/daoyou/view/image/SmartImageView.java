package com.valbefen.daoyou.view.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * ImageView that loads its picture from a URL (through Picasso) and can draw rounded corners.
 */
public class SmartImageView extends ImageView {
    /** Clip the picture to a rectangle with rounded corners of radius roundSize (px). */
    public boolean isRoundRect = false;
    public int roundSize = 0;

    private final Path mClipPath = new Path();
    private final RectF mClipRect = new RectF();

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the picture at url, with fallbackRes while it loads and when it fails.
     * A null or empty url shows fallbackRes only.
     */
    public void setImageUrl(String url, Integer fallbackRes) {
        Picasso picasso = Picasso.with(getContext());
        boolean hasFallback = fallbackRes != null && fallbackRes != 0;
        if (url == null || url.trim().isEmpty()) {
            // A recycled row may still wait for an earlier picture.
            picasso.cancelRequest(this);
            if (hasFallback) {
                setImageResource(fallbackRes);
            } else {
                setImageDrawable(null);
            }
            return;
        }
        RequestCreator request = picasso.load(url);
        if (hasFallback) {
            request.placeholder(fallbackRes).error(fallbackRes);
        }
        request.into(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isRoundRect || roundSize <= 0) {
            super.onDraw(canvas);
            return;
        }
        mClipRect.set(0, 0, getWidth(), getHeight());
        mClipPath.reset();
        mClipPath.addRoundRect(mClipRect, roundSize, roundSize, Path.Direction.CW);
        int saved = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
