/*
 * Account settings screen that links to password editing, a list screen and bank info, and logs
 * the user out. The three link rows share one pattern: start the target with a cover-from-right
 * direction extra, mark this activity's own intent with cover-from-left, and play the
 * right_in/left_out transition. Logout shows progress and sends the stored uid and login id to
 * ServerManager. logout_handler then hides progress, and on success clears the local login state
 * and closes the screen. The resolution pass runs after layout, only when the screen size first
 * becomes known or changes.
 */
package com.valbefen.daoyou.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valbefen.daoyou.AppPref;
import com.valbefen.daoyou.R;
import com.valbefen.daoyou.server.ServerManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;

import org.json.JSONObject;

public class AccountActivity extends BaseActivity {
    private Context mContext = null;

    private ImageView imgFanHui;
    private Button btnTuiChu;
    private RelativeLayout rlXiuGaiMiMa,tuilistf,yinhangkaf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_account);

        mContext = this;

        // Controls are wired before the layout listener is added; both only need the content view
        // set above.
        initControls();
		initResolution();
    }

    private void initControls() {
    	imgFanHui = (ImageView) findViewById(R.id.imgBack);
    	imgFanHui.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	rlXiuGaiMiMa = (RelativeLayout) findViewById(R.id.rlXiuGaiMiMa);
    	rlXiuGaiMiMa.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intentNext = new Intent(mContext, PasswordEditActivity.class);
				intentNext.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
				// Stores the reverse direction on the intent that started this activity, so
				// anything later reading this activity's extras sees the left-side cover; the
				// other two rows do the same.
				getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
				startActivity(intentNext);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
        
        tuilistf = (RelativeLayout) findViewById(R.id.tuilistf);
        tuilistf.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intentNext = new Intent(mContext, TuiList.class);
				intentNext.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
				getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
				startActivity(intentNext);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
        
        yinhangkaf = (RelativeLayout) findViewById(R.id.yinhangkaf);
        yinhangkaf.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intentNext = new Intent(mContext, MyBankInfo.class);
				intentNext.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
				getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
				startActivity(intentNext);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});

    	btnTuiChu = (Button) findViewById(R.id.btnTuiChu);
    	btnTuiChu.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Progress stays up until logout_handler's onSuccess or onFailure hides it.
				showProgress();
				ServerManager.logout(logout_handler, AppPref.getUid(mContext), AppPref.getLoginid(mContext));
			}
		});
    }

    private void initResolution() {
        RelativeLayout rlParentLayout = (RelativeLayout)findViewById(R.id.rlParentLayout);
        ViewTreeObserver vto = rlParentLayout.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        { 
            @Override 
            public void onGlobalLayout() 
            {
                Point scrSize = getScreenSize();
                boolean m_bChangedSize = false;

                // mScrSize is inherited and is 0x0 until the first pass; after that, only a
                // different width or height triggers another ResolutionSet pass.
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
                            ResolutionSet._instance.iterateChild(findViewById(R.id.rlParentLayout), mScrSize.x, mScrSize.y);
                        }
                    });
                }
            }
        });
	}

    /**
     * Parses the reply as JSON. A "success" of 0 means logged out, and any other value shows the
     * server's "msg". A missing field or bad JSON falls to the parse-error toast.
     */
    private AsyncHttpResponseHandler logout_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            hideProgress();
            super.onSuccess(content);
            try {
                JSONObject jObject = new JSONObject(content);
                int error_code = jObject.getInt("success");
                if (error_code != 0)
                {
                    CommonUtils.showToast(mContext, jObject.getString("msg"));
                }
                else {
                    // Clears the stored login flag, sets the VIP value to 0 and empties the saved
                    // address, then closes this screen.
                    AppPref.setIsLogin(mContext, false);
                    AppPref.setIsVip(mContext, 0);
                    AppPref.setAddress(mContext, "");

                    finish();
                }
            } catch (Exception e) {
                CommonUtils.showToast(mContext, getResources().getString(R.string.err_servicedata_parse));
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            // A transport failure only hides progress and shows the connection-error toast; local
            // login state is left as it was.
            hideProgress();
            super.onFailure(error, content);
            CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
        }
    };


    @Override
    public void onResume() {
        super.onResume();
    }
}
