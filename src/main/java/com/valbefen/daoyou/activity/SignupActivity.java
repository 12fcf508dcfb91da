/*
 * Runs the sign-up screen. It collects a phone number, SMS code, password and inviter phone,
 * requests the code, registers the account, and on success saves the returned user into AppPref
 * and closes. Requesting a code sets the static nAuthBtnEnableCount to 60 and starts two
 * java.util.Timer tasks at the same period: one posts runnableDecreaseAuthBtnCount and one posts
 * runnableRefreshText to the UI thread. Because the count and timerRefreshAuthBtn are static, a
 * new instance opened mid-countdown keeps the code button locked. The register button only works
 * while the agreement image is toggled on.
 */
package com.valbefen.daoyou.activity;

import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.valbefen.daoyou.AppPref;
import com.valbefen.daoyou.R;
import com.valbefen.daoyou.data.STUserInfo;
import com.valbefen.daoyou.server.ServerManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

// 注册
public class SignupActivity extends BaseActivity {
	/**
	 * Set to this activity in onCreate. Every toast and AppPref write below goes through it, so it
	 * is null before onCreate runs.
	 */
	private Context mContext = null;
	
	private EditText editShouJiHao;
	private EditText editYanZhengMa;
	private EditText editMiMa;
	private EditText yqShouJiHao;

	private Button btnZhuCe;
	private Button btnHuoQuYanZhengMa;
	private TextView txtDengLu;
	private TextView txtYongHuXieYi;
	private TextView txtYonghuyinsi;
	private Button btnPasswordShow;
	/**
	 * Flipped by btnPasswordShow; true means editMiMa was last switched to plain visible text.
	 */
	private boolean bPasswordShow = false;
	
	private ImageView imgTongYi;
	private ImageView imgFanHui;
	
	/**
	 * Starts false to match btnZhuCe.setEnabled(false); the register button is enabled exactly
	 * while this is true.
	 */
	private boolean bTongYi = false;
	
	/**
	 * Static so the text refresh can outlive one activity instance. Each start builds a fresh
	 * Timer because a java.util.Timer cannot schedule tasks again after cancel().
	 */
	public static Timer timerRefreshAuthBtn = new Timer();
	
	/**
	 * Each character of this set is dropped from a typed or pasted chunk: typing "#" inserts
	 * nothing and pasting "a#" inserts "a". Returning null keeps the chunk as it is.
	 */
	private String blockCharacterSet = "~#^|$%&*!@+-/().,";
	private InputFilter special_character_filter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			StringBuilder kept = new StringBuilder();
			for (int i = start; i < end; i++) {
				if (blockCharacterSet.indexOf(source.charAt(i)) < 0) kept.append(source.charAt(i));
			}
			// Returns a replacement only when something was dropped. For example "12-34" (5 chars)
			// keeps "1234", and length 4 != 5, so the builder replaces the chunk.
			return kept.length() == end - start ? null : kept;
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_signup);
		mContext = this;
		
		editShouJiHao = (EditText) findViewById(R.id.editShouJiHao);
		// The filters run in array order, each on the previous one's output. Pasting
		// "138-0013-8000" (13 chars) into an empty field is first cut to "138-0013-80" (11), then
		// loses its dashes, leaving "138001380" (9 digits).
		InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(11), special_character_filter };
		editShouJiHao.setFilters(filters);
		
		editYanZhengMa = (EditText) findViewById(R.id.editYanZhengMa);
		editMiMa = (EditText) findViewById(R.id.editMiMa);
		yqShouJiHao = (EditText) findViewById(R.id.yqShouJiHao);//邀请手机号

		btnZhuCe = (Button) findViewById(R.id.btnZhuCe);
		// Stays disabled until the agreement toggle turns it on.
		btnZhuCe.setEnabled(false);
		btnZhuCe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone_num = editShouJiHao.getText().toString();
				String auth_code = editYanZhengMa.getText().toString();
				String password = editMiMa.getText().toString();
				String yqshoujipraent = yqShouJiHao.getText().toString();
				// Fields are checked in order, and the first empty one gets focus and stops the
				// click. Only emptiness is checked here, and the inviter number may be left blank.
				if(phone_num.length() < 1){
					CommonUtils.showToast(mContext, getString(R.string.err_insert_shoujihao));
					editShouJiHao.requestFocus();
					
					return ;
				}
				if(auth_code.length() < 1){
					CommonUtils.showToast(mContext, getString(R.string.err_insert_yanzhengma));
					editYanZhengMa.requestFocus();
					
					return ;
				}
				if(password.length() < 1){
					CommonUtils.showToast(mContext, getString(R.string.err_insert_mima));
					editMiMa.requestFocus();
					
					return ;
				}
				
				// 校验密码的合法性
				if (CommonUtils.validPassword(password) == false) {
					CommonUtils.showToast(mContext, getString(R.string.err_invalid_pwd));
					editMiMa.requestFocus();

					return ;
				}
				
				// Hidden again in either callback of regist_handler.
				showProgress();
				
				// 注册
				String jpush_devicetoken = JPushInterface.getRegistrationID(getApplicationContext());
				ServerManager.registWithPhoneNum1(regist_handler, phone_num, auth_code, password,jpush_devicetoken,yqshoujipraent);
			}
		});
	
		
		btnHuoQuYanZhengMa = (Button) findViewById(R.id.btnHuoQuYanZhengMa);
		btnHuoQuYanZhengMa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone_num = editShouJiHao.getText().toString();
				if(phone_num.length() < 1){
					CommonUtils.showToast(mContext, getString(R.string.err_insert_shoujihao));
					editShouJiHao.requestFocus();
					
					return ;
				}
				
				// Hidden again in either callback of get_authcode_handler.
				showProgress();
				
				ServerManager.getAuthCode(get_authcode_handler, phone_num);
				
				// The lock starts as soon as the request is sent, not when it succeeds.
				// get_authcode_handler does not touch the count, so a failed request also leaves
				// the button locked for the countdown.
				nAuthBtnEnableCount = 60;
				btnHuoQuYanZhengMa.setEnabled(false);
				btnHuoQuYanZhengMa.setText(String.format(getString(R.string.chongxinfasong), nAuthBtnEnableCount));
				
				// Both timers start at delay 0, so the button text is refreshed right away and
				// then once per TIME_INTERVAL_REFRESH_AUTHBTN.
				timerDecreaseAuthBtnCount = new Timer();
				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						SignupActivity.this.runOnUiThread(runnableDecreaseAuthBtnCount);
					}
				};
				timerDecreaseAuthBtnCount.schedule(timerTask, 0, TIME_INTERVAL_REFRESH_AUTHBTN);
				// The static field now points at this instance's timer, so a later instance can
				// cancel it in onCreate.
				timerRefreshAuthBtn = new Timer();
				TimerTask timerRefreshTask = new TimerTask() {
					@Override
					public void run() {
						SignupActivity.this.runOnUiThread(runnableRefreshText);
					}
				};
				timerRefreshAuthBtn.schedule(timerRefreshTask, 0, TIME_INTERVAL_REFRESH_AUTHBTN);
			}
		});
		txtDengLu = (TextView) findViewById(R.id.txtDengLu);
		txtDengLu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zeroing the count keeps the next instance from starting locked. It also lets the
				// next tick of runnableRefreshText see 0, cancel timerRefreshAuthBtn and stop the
				// refresh.
				nAuthBtnEnableCount = 0; 
				Intent intent = new Intent(mContext, LoginPhoneActivity.class);
				intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
				SignupActivity.this.getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
				startActivity(intent);
				finish();
				// Android applies a custom transition only when it is called right after
				// startActivity or finish, as here.
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		
		imgTongYi = (ImageView) findViewById(R.id.imgTongYi);
		imgFanHui = (ImageView) findViewById(R.id.imgBack);
		imgFanHui.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same zeroing as on the login link, so the refresh timer stops on its next tick
				// and no countdown carries over.
				nAuthBtnEnableCount = 0; 
				finish();
			}
		});

		imgTongYi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The drawable and the register button's enabled state both follow this flag.
				bTongYi = !bTongYi;
				if(bTongYi){
					imgTongYi.setImageResource(R.drawable.agree_default);
				}else{
					imgTongYi.setImageResource(R.drawable.agree_disable);
				}
				
				btnZhuCe.setEnabled(bTongYi);
			}
		});
		
		txtYongHuXieYi = (TextView) findViewById(R.id.txtYongHuXieYi);
		txtYongHuXieYi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 弹出用户协议页面
				Intent intent = new Intent(SignupActivity.this,
						ProtocolActivity.class);
				startActivity(intent);
			}
		});
		txtYonghuyinsi = (TextView) findViewById(R.id.txtYonghuyinsi);
		txtYonghuyinsi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SignupActivity.this,
						PrivacyagreementActivity.class);
				startActivity(intent);
			}
		});
		btnPasswordShow = (Button) findViewById(R.id.btnPasswordShow);
		btnPasswordShow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bPasswordShow = !bPasswordShow;
				
				if(bPasswordShow){
					editMiMa.setInputType(InputType.TYPE_CLASS_TEXT);
				}else{
					// The password variation only masks when combined with TYPE_CLASS_TEXT. Plain
					// TYPE_CLASS_TEXT in the other branch shows the characters.
					editMiMa.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				}
			}
		});
		
		// The count outlives this instance, so a countdown started earlier keeps the button
		// locked. Only the text refresh is restarted here, in place of the previous instance's,
		// not runnableDecreaseAuthBtnCount.
		if(SignupActivity.nAuthBtnEnableCount > 0){
			btnHuoQuYanZhengMa.setEnabled(false);
			btnHuoQuYanZhengMa.setText(String.format(getString(R.string.chongxinfasong), nAuthBtnEnableCount));
						
			timerRefreshAuthBtn.cancel();
			timerRefreshAuthBtn = new Timer();
			TimerTask timerRefreshTask = new TimerTask() {
				@Override
				public void run() {
					SignupActivity.this.runOnUiThread(runnableRefreshText);
				}
			};
			timerRefreshAuthBtn.schedule(timerRefreshTask, 0, TIME_INTERVAL_REFRESH_AUTHBTN);
		}
		
		initResolution();	
	}
	
	/**
	 * Rescales the layout through ResolutionSet whenever a layout pass reports a screen size
	 * different from mScrSize, or while mScrSize is still (0,0). For example, the first pass
	 * stores the size and scales, later passes of the same size do nothing, and a rotation to a
	 * new size scales again. The listener stays registered, so every layout pass repeats the
	 * comparison.
	 */
	private void initResolution() {
		final RelativeLayout rl_parentLayout = (RelativeLayout) findViewById(R.id.rlParentLayout);
		rl_parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				boolean bSizeChanged = false;
				Point scr_size = getScreenSize();
				if ((SignupActivity.this.mScrSize.x == 0 && SignupActivity.this.mScrSize.y == 0)) {
					SignupActivity.this.mScrSize = scr_size;
					bSizeChanged = true;
					
				} else if ((SignupActivity.this.mScrSize.x != scr_size.x || SignupActivity.this.mScrSize.y != scr_size.y)) {
					SignupActivity.this.mScrSize = scr_size;
					bSizeChanged = true;
				} else {
					bSizeChanged = false;
				}
				
				if (bSizeChanged) {
					// onGlobalLayout already runs on the UI thread, so runOnUiThread executes this
					// at once.
					SignupActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ResolutionSet._instance.iterateChild(findViewById(R.id.rlParentLayout), SignupActivity.this.mScrSize.x, SignupActivity.this.mScrSize.y);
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
	
	/**
	 * A JSON "success" of 0 means the account was created. Any other value shows the server's
	 * "msg" and keeps the screen open.
	 */
	private AsyncHttpResponseHandler regist_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String response) {
			hideProgress();
			
			super.onSuccess(response);

			try {
				JSONObject json = new JSONObject(response);
				int result = json.getInt("success");
				if(result == 0){
					// A missing "data" object, or a failure in decodeFromJSON, falls into the
					// catch and shows the parse-error toast instead.
					JSONObject userinfo = json.getJSONObject("data");
					STUserInfo info = STUserInfo.decodeFromJSON(userinfo);
					AppPref.setUid(mContext, info.uid);
					AppPref.setLoginid(mContext, info.login_uid);
					AppPref.setUserid(mContext, info.userid);
					AppPref.setPassword(mContext, info.pwd);
					AppPref.setPhoneNum(mContext, info.phone);
					AppPref.setYqshouji(mContext, info.yqshouji);
					AppPref.setGender(mContext, info.gender);
					AppPref.setAge(mContext, info.age);
					AppPref.setAddress(mContext, info.address);
					AppPref.setExpireDate(mContext, info.vip_expire);
					AppPref.setIsVip(mContext, info.is_vip);
					AppPref.setAvatar(mContext, info.avatar);
					AppPref.setIsLogin(mContext, true);
					// Login mode 1 marks this phone-number sign-up session.
					AppPref.setLoginMode(mContext, 1);
					
					// 注册device token
					ServerManager.registerDeviceToken(register_devicetoken_handler, info.uid, info.login_uid, 1, CommonUtils.getAndroidID(mContext));
					
					// Finishes without waiting for the device-token response.
					SignupActivity.this.finish();
				}else{
					String error_msg = json.getString("msg");
					CommonUtils.showToast(mContext, error_msg);
				}
				
			} catch (Exception e) {
				CommonUtils.showToast(mContext, SignupActivity.this.getResources().getString(R.string.err_servicedata_parse));
			}
			
		}
		
		@Override
		public void onFailure(Throwable error, String content) {
			hideProgress();
			
			super.onFailure(error, content);
			CommonUtils.showToast(mContext, SignupActivity.this.getResources().getString(R.string.err_network_connect));
		}
	};
	
	/**
	 * Both callbacks only delegate to the base handler, so the device-token outcome is never shown
	 * to the user.
	 */
	private AsyncHttpResponseHandler register_devicetoken_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String response) {
			super.onSuccess(response);
		}
		
		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
		}
	};
	
	/**
	 * A successful reply shows nothing. Only a non-zero "success" shows the server's "msg".
	 * Neither branch changes the countdown started on click.
	 */
	private AsyncHttpResponseHandler get_authcode_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String response) {
			hideProgress();
			
			super.onSuccess(response);
			
			try {
				JSONObject json = new JSONObject(response);
				int result = json.getInt("success");
				if(result != 0){
					String error_msg = json.getString("msg");
					CommonUtils.showToast(mContext, error_msg);
				}
				
			} catch (Exception e) {
				CommonUtils.showToast(mContext, SignupActivity.this.getResources().getString(R.string.err_servicedata_parse));
			}
		}
		
		@Override
		public void onFailure(Throwable error, String content) {
			hideProgress();
			
			super.onFailure(error, content);
			CommonUtils.showToast(mContext, SignupActivity.this.getResources().getString(R.string.err_network_connect));
		}
	};
	
	/**
	 * Runs on the UI thread on each timer tick and only reads the count; this runnable never
	 * decrements it. At 0 or below it cancels timerRefreshAuthBtn and restores the button;
	 * otherwise it shows the remaining count.
	 */
	private Runnable runnableRefreshText = new Runnable() {
		@Override
		public void run() {
			if (nAuthBtnEnableCount <= 0) {
				timerRefreshAuthBtn.cancel();
				
				btnHuoQuYanZhengMa.setEnabled(true);
				btnHuoQuYanZhengMa.setText(getString(R.string.huoquyanzhengma));
				
				return;
			}
			btnHuoQuYanZhengMa.setText(String.format(getString(R.string.chongxinfasong), nAuthBtnEnableCount));
		}
	};
}
