/*
 * Lets a user reset a password by phone number. One button requests a verification code for the
 * entered number. Another validates four fields and sends the number, code, new password and JPush
 * registration ID to the server. After a code request, nAuthBtnEnableCount starts at 60 and the
 * code button stays disabled while two timers run on the UI thread: one runs
 * runnableDecreaseAuthBtnCount and one redraws the label. Server replies are JSON in which success
 * equal to 0 means done and any other value shows msg. A layout listener rescales the view tree
 * through ResolutionSet whenever the screen size changes.
 */
package com.valbefen.daoyou.activity;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.valbefen.daoyou.R;
import com.valbefen.daoyou.server.ServerManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PasswordForgetActivity extends BaseActivity {
	
	/**
	 * Static, so a newly created screen's onCreate can cancel whatever refresh timer is stored
	 * here before starting its own, and runnableRefreshText cancels the timer stored here once the
	 * count runs out.
	 */
	static public Timer 	timerRefreshAuthBtn = new Timer();
	
	private Context mContext = null;
	
	private ImageView imgFanHui;
	private EditText editShouJiHao;
	private EditText editYanZhengMa;
	private EditText editXinMiMa;
	private EditText editQueRenMiMa;
	private Button btnQueDing;
	private Button btnHuoQuYanZhengMa;
	private Button btnPasswordShow;
	private Button btnConfirmPasswordShow;
	/**
	 * Both flags start false, matching masked fields, so the first press on either show button
	 * reveals its text.
	 */
	private boolean bPasswordShow = false;
	private boolean bConfirmPasswordShow = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_password_forget);
		
		mContext = this;
		
		imgFanHui = (ImageView) findViewById(R.id.imgBack);
		imgFanHui.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Zeroing the shared count ends the countdown, so the next screen's onCreate does
				// not resume it, and a refresh still ticking re-enables the button and cancels
				// itself on its next run.
				nAuthBtnEnableCount = 0;
				finish();
			}
		});
		
		editShouJiHao = (EditText) findViewById(R.id.editShouJiHao);
		// Filters run in array order, so the 11-character cap trims first and the
		// blocked-character filter strips what remains; with 10 digits entered, pasting "#5" is
		// cut to "#" and then dropped, inserting nothing.
		InputFilter[] fArray = new InputFilter[2];
		fArray[0] = new InputFilter.LengthFilter(11);
		fArray[1] = special_character_filter;
		editShouJiHao.setFilters(fArray);
		editYanZhengMa = (EditText) findViewById(R.id.editYanZhengMa);
		editXinMiMa = (EditText) findViewById(R.id.editXinMiMa);		
		editQueRenMiMa = (EditText) findViewById(R.id.editQueRenMiMa);
		
		//queding
		btnQueDing = (Button) findViewById(R.id.btnUpload);
		btnQueDing.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Checks run in a fixed order: empty phone, code, new password and confirmation,
				// then CommonUtils.validPassword, then equality. The first failure shows a toast,
				// focuses a field and returns before any request. An empty confirmation reuses the
				// new-password message, and a mismatch focuses the new-password field.
				String sPhoneNumber = editShouJiHao.getText().toString();
				String sAuthCode = editYanZhengMa.getText().toString();
				String sNewPassword = editXinMiMa.getText().toString();
				String sConfirmPassword = editQueRenMiMa.getText().toString();
				
				//check phone number length
				if(sPhoneNumber.length() < 1) {
					CommonUtils.showToast(mContext, getString(R.string.err_insert_shoujihao));

					editShouJiHao.requestFocus();
					return;
				}
				
				//check authcode length
				if(sAuthCode.length() < 1) {
					CommonUtils.showToast(mContext, getString(R.string.err_insert_yanzhengma));

					editYanZhengMa.requestFocus();
					return;
				}
				
				if(sNewPassword.length() < 1) {
					CommonUtils.showToast(mContext, getString(R.string.err_insert_mima));

					editXinMiMa.requestFocus();
					return;
				}
				
				if(sConfirmPassword.length() < 1) {
					CommonUtils.showToast(mContext, getString(R.string.err_insert_mima));

					editQueRenMiMa.requestFocus();
					return;
				}
				
				if(CommonUtils.validPassword(sNewPassword) == false) {
					CommonUtils.showToast(mContext, getString(R.string.err_invalid_pwd));

					editXinMiMa.requestFocus();
					return;
				}
				
				if(sNewPassword.equals(sConfirmPassword) == false) {
					CommonUtils.showToast(mContext, getString(R.string.err_nomatch_pwd));

					editXinMiMa.requestFocus();
					return;
				}
				
				String sRegistrationID = JPushInterface.getRegistrationID(getApplicationContext());
				
				// The progress indicator shown here is hidden by whichever find_pwd_handler
				// callback runs.
				showProgress();
				
				ServerManager.findUserPwd(find_pwd_handler, sPhoneNumber, sAuthCode, sNewPassword, sRegistrationID);
			}
		});
		
		//get auth code
		btnHuoQuYanZhengMa = (Button) findViewById(R.id.btnHuoQuYanZhengMa);
		btnHuoQuYanZhengMa.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String sPhoneNumber = editShouJiHao.getText().toString();
				
				//check phone number length
				if(sPhoneNumber.length() < 1) {
					CommonUtils.showToast(mContext, getString(R.string.err_insert_shoujihao));

					editShouJiHao.requestFocus();
					return;
				}
				
				// Only the empty-number check guards this request, and the countdown below starts
				// as soon as it is sent, whatever the server answers.
				showProgress();
				
				ServerManager.getAuthCode(get_authcode_handler, sPhoneNumber);
				
				// The label shows the count at once rather than waiting for the first timer tick.
				nAuthBtnEnableCount = 60;
				btnHuoQuYanZhengMa.setEnabled(false);
				btnHuoQuYanZhengMa.setText(String.format(getString(R.string.chongxinfasong), nAuthBtnEnableCount));
				
				timerDecreaseAuthBtnCount = new Timer();
				TimerTask tt1 = new TimerTask(){
					@Override
					public void run() {
						// TimerTask.run executes on the timer's own thread, so the view work is
						// handed to the UI thread.
						runOnUiThread(runnableDecreaseAuthBtnCount);
					}
				};
				// A delay of 0 makes the first tick run immediately, then one every
				// TIME_INTERVAL_REFRESH_AUTHBTN milliseconds.
				timerDecreaseAuthBtnCount.schedule(tt1, 0, TIME_INTERVAL_REFRESH_AUTHBTN);
				
				timerRefreshAuthBtn = new Timer();
				TimerTask tt = new TimerTask() {
					
					@Override
					public void run() {
						runOnUiThread(runnableRefreshText);
					}
				};
				timerRefreshAuthBtn.schedule(tt,  0, TIME_INTERVAL_REFRESH_AUTHBTN);
			}
		});
		
		//check password show flag
		btnPasswordShow = (Button) findViewById(R.id.btnPasswordShow);
		btnPasswordShow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bPasswordShow = !bPasswordShow;
				
				if(bPasswordShow == true) {
					// Plain TYPE_CLASS_TEXT shows the characters; adding the password variation
					// masks them again.
					editXinMiMa.setInputType(InputType.TYPE_CLASS_TEXT); 
				} else {
					editXinMiMa.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		
		//check confirm password show flag
		btnConfirmPasswordShow = (Button) findViewById(R.id.btnConfirmPasswordShow);
		btnConfirmPasswordShow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bConfirmPasswordShow = !bConfirmPasswordShow;
				
				if(bConfirmPasswordShow == true) {
					editQueRenMiMa.setInputType(InputType.TYPE_CLASS_TEXT); 
				} else {
					editQueRenMiMa.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		
		//resume the countdown if one is still running, in place of the previous screen's refresh
		if(nAuthBtnEnableCount > 0) {
			btnHuoQuYanZhengMa.setEnabled(false);
			btnHuoQuYanZhengMa.setText(String.format(getString(R.string.chongxinfasong), nAuthBtnEnableCount));
			
			// A positive count here means an earlier screen started the countdown, so its stored
			// refresh timer is cancelled and replaced, and only this screen's button is redrawn.
			timerRefreshAuthBtn.cancel();
			timerRefreshAuthBtn = new Timer();
			TimerTask tt = new TimerTask() {
				
				@Override
				public void run() {
					runOnUiThread(runnableRefreshText);
				}
			};
			timerRefreshAuthBtn.schedule(tt,  0, TIME_INTERVAL_REFRESH_AUTHBTN);
		}
        
        initResolution();
	}

	private void initResolution() {
        //monitor orientation changed
		RelativeLayout rlParentLayout = (RelativeLayout) findViewById(R.id.rlParentLayout);
		ViewTreeObserver vto = rlParentLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// The listener fires on every layout pass. Rescaling happens only when the size
				// first becomes known (mScrSize still 0,0) or differs from the stored one, for
				// example after rotating from 720x1280 to 1280x720, so ordinary relayouts do not
				// rescale the views again.
				boolean bDraw = false;
				Point ptSize = getScreenSize();
				
				//get current resolution screen
				if(mScrSize.x == 0 && mScrSize.y == 0) {
					mScrSize = ptSize;
					bDraw = true;
				} else {
					if(mScrSize.x == ptSize.x && mScrSize.y == ptSize.y) {
						bDraw = false;
					} else {
						mScrSize = ptSize;
						bDraw = true;
					}
				}
				
				if(bDraw) {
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

	private AsyncHttpResponseHandler find_pwd_handler = new AsyncHttpResponseHandler(){
		public void onSuccess(String response) {
			hideProgress();
			
			super.onSuccess(response);
			
			// A reply that is not JSON or lacks the expected keys makes getInt or getString throw
			// and ends in the parse-error toast.
			try {
				JSONObject jsonRet = new JSONObject(response);
				
				// A success value of 0 means the password was reset, and the screen closes after
				// the toast.
				if(jsonRet.getInt("success") == 0) {
					CommonUtils.showToast(mContext, getResources().getString(R.string.service_success));
					
					PasswordForgetActivity.this.finish();
				} else {
					CommonUtils.showToast(mContext, jsonRet.getString("msg"));
				}
				
			} catch (Exception e) {
				CommonUtils.showToast(mContext, getResources().getString(R.string.err_servicedata_parse));
			}
		}
		
		@Override
		public void onFailure(Throwable error, String content) {
			hideProgress();
			
			super.onFailure(error, content);

			CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
		}
	};
	private AsyncHttpResponseHandler get_authcode_handler = new AsyncHttpResponseHandler(){
		public void onSuccess(String response) {
			hideProgress();
			
			super.onSuccess(response);
			
			try {
				JSONObject jsonRet = new JSONObject(response);
				
				// Only a failure value produces a toast here; on success the running countdown is
				// the only feedback.
				if(jsonRet.getInt("success") != 0) {
					CommonUtils.showToast(mContext, jsonRet.getString("msg"));
				}
				
			} catch (Exception e) {
				CommonUtils.showToast(mContext, getResources().getString(R.string.err_servicedata_parse));
			}
		}
		
		@Override
		public void onFailure(Throwable error, String content) {
			hideProgress();
			
			super.onFailure(error, content);

			CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
		}
	};

	private Runnable runnableRefreshText = new Runnable() {
		
		@Override
		public void run() {
			// A count of zero or below cancels the static refresh timer and restores the button's
			// enabled state and original label; otherwise the label is redrawn with the current
			// count.
			if(nAuthBtnEnableCount <= 0) {
				timerRefreshAuthBtn.cancel();
				
				btnHuoQuYanZhengMa.setEnabled(true);
				btnHuoQuYanZhengMa.setText(getString(R.string.huoquyanzhengma));
				
				return;
			}
			
			btnHuoQuYanZhengMa.setText(String.format(getString(R.string.chongxinfasong), nAuthBtnEnableCount));
		}
	}; 
	
	/**
	 * Characters removed from phone-number input by special_character_filter; digits and letters
	 * pass through.
	 */
	private String blockCharacterSet = "~#^|$%&*!@+-/().,";

	private InputFilter special_character_filter = new InputFilter() {

	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

	        // Each blocked character of the inserted text is dropped: typing "#" inserts nothing
	        // and pasting "a#" inserts "a". Returning null keeps the input as typed.
	        StringBuilder kept = new StringBuilder();
	        for (int i = start; i < end; i++) {
	            if (blockCharacterSet.indexOf(source.charAt(i)) < 0) kept.append(source.charAt(i));
	        }
	        return kept.length() == end - start ? null : kept;
	    }
	};
}
