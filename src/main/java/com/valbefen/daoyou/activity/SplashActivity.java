/*
 * Shows the splash layout, scales it to the screen through ResolutionSet after layout, and after
 * 1000 ms opens MainActivity and finishes with a fade. onDestroy removes the pending message, so
 * leaving the splash early does not launch MainActivity.
 */
package com.valbefen.daoyou.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.valbefen.daoyou.R;
import com.valbefen.daoyou.view.ResolutionSet;

public class SplashActivity extends BaseActivity {
	private Context mContext = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_splash);
		
		mContext = this;
		
		initResolution();
		
		// 开机页面显示1秒钟
		handler.sendEmptyMessageDelayed(0, 1000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without this, the delayed message would still start MainActivity after the splash was
		// destroyed.
		handler.removeMessages(0);
	}
	
	/**
	 * Rescales only on the first layout pass or when the screen size differs from mScrSize.
	 */
	private void initResolution() {
		final RelativeLayout rl_parentLayout = (RelativeLayout) findViewById(R.id.rlParentLayout);
		rl_parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				boolean bSizeChanged = false;
				Point scr_size = getScreenSize();
				if ((SplashActivity.this.mScrSize.x == 0 && SplashActivity.this.mScrSize.y == 0)) {
					SplashActivity.this.mScrSize = scr_size;
					bSizeChanged = true;
					
				} else if ((SplashActivity.this.mScrSize.x != scr_size.x || SplashActivity.this.mScrSize.y != scr_size.y)) {
					SplashActivity.this.mScrSize = scr_size;
					bSizeChanged = true;
				} else {
					bSizeChanged = false;
				}
				
				if (bSizeChanged) {
					SplashActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ResolutionSet._instance.iterateChild(findViewById(R.id.rlParentLayout), SplashActivity.this.mScrSize.x, SplashActivity.this.mScrSize.y);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so it delivers messages there.
	 * It navigates on any message, but only message 0 is ever sent.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent(SplashActivity.this, MainActivity.class);
			startActivity(intent);
			SplashActivity.this.finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
		}
	};
}
