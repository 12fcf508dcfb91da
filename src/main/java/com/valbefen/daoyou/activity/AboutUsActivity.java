/*
 * Shows a static about screen. It underlines the phone-number text and closes when the back image
 * is tapped. Once the root layout has been laid out, it hands that layout and the screen size to
 * ResolutionSet, and repeats this only when the screen size changes.
 */
package com.valbefen.daoyou.activity;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbefen.daoyou.R;
import com.valbefen.daoyou.view.ResolutionSet;

public class AboutUsActivity extends BaseActivity {
	public Context mContext = null;

	private ImageView imgFanHui;
	private TextView txtPhoneNum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_aboutus);

		initResolution();

		mContext = this;

		txtPhoneNum = (TextView) findViewById(R.id.txtPhoneNum);
		// ORs in the underline flag so the paint's other flags are kept.
		txtPhoneNum.setPaintFlags(txtPhoneNum.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        imgFanHui = (ImageView) findViewById(R.id.imgBack);
        imgFanHui.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
	}
	
	private void initResolution() {
        RelativeLayout rlParentLayout = (RelativeLayout)findViewById(R.id.rlParentLayout);
        ViewTreeObserver vto = rlParentLayout.getViewTreeObserver(); 
        // Global layout callbacks fire on every layout pass, so the inherited mScrSize is compared
        // each time. ResolutionSet runs only on the first pass, while mScrSize is still 0x0, or
        // after a size change, e.g. 1080x1920 becoming 1920x1080.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        { 
            @Override 
            public void onGlobalLayout() 
            {
                Point scrSize = getScreenSize();
                boolean m_bChangedSize = false;

                if (mScrSize.x == 0 && mScrSize.y == 0) {
                    mScrSize = scrSize;
                    m_bChangedSize = true;
                }
                else if ( (mScrSize.x != scrSize.x) || (mScrSize.y != scrSize.y)) {
                    mScrSize = scrSize;
                    m_bChangedSize = true;
                }

                if (m_bChangedSize) {
                    runOnUiThread(new Runnable() 
                    { 
                        @Override
                        public void run()
                        {
                            // Looks the root up again and passes mScrSize as it was just stored.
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
