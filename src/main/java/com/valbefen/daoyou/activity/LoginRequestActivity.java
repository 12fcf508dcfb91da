/*
 * Shows the act_login_request layout and rescales its views to the screen size once layout is
 * known. initResolution registers a global-layout listener that compares the current screen size
 * with mScrSize and runs ResolutionSet over rlParentLayout only on the first pass or when the size
 * changes.
 */
package com.valbefen.daoyou.activity;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.valbefen.daoyou.R;
import com.valbefen.daoyou.view.ResolutionSet;

/**
 * 要求登录界面
 */
public class LoginRequestActivity extends BaseActivity {

    public Context mContext = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_login_request);

        initResolution();

        // mContext is set after initResolution, which does not matter because the layout listener
        // never reads it.
        mContext = this;
    }

    private void initResolution() {
        final RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlParentLayout);
        rl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Point size = getScreenSize();

                boolean changed = false;

                // mScrSize at 0x0 means no scaling has happened yet; a later pass at an unchanged
                // size leaves the views alone.
                if (mScrSize.x == 0 && mScrSize.y == 0) {
                    mScrSize = size;
                    changed = true;
                } else if (mScrSize.x != size.x || mScrSize.y != size.y) {
                    mScrSize = size;
                    changed = true;
                }

                if (changed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ResolutionSet._instance.iterateChild(findViewById(R.id.rlParentLayout), mScrSize.x, mScrSize.y);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
