/*
 * Shows the user's membership status and up to two VIP plans loaded from the server, and passes
 * the chosen plan to MemberPayActivity. onCreate binds the views, starts the plan request and
 * installs a layout listener that rescales the layout when the screen size changes. The plan
 * handler fills mTypes, then fills the plan panels and the predicted expiry date. Each onResume
 * posts payViptype with the stored uid; its handler saves the returned user record to AppPref and
 * switches labels between member and non-member wording. mTypes and mSelectedIndex are shared by
 * the handlers, the click listeners and updatePredictExpDate.
 */
package com.valbefen.daoyou.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbefen.daoyou.AppPref;
import com.valbefen.daoyou.R;
import com.valbefen.daoyou.data.STUserInfo;
import com.valbefen.daoyou.data.STVipType;
import com.valbefen.daoyou.server.ServerManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;
import com.valbefen.daoyou.view.image.SmartImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberActivity extends BaseActivity {

	/**
	 * Request code that onActivityResult checks to recognise the return from MemberPayActivity.
	 */
	private int REQUEST_PAY_VIP = 0;
	private Context mContext = null;
	private TextView txtHint1, txtHint2, txtJiaGe1, txtJiaGe2, txtShiJian1,
			txtShiJian2, txtTitle, txtUserName, txtDaoQiQiJian, txtHint, txtPrice, txtPredictExpireDate;
	private ImageView imgFanHui, imgCrown;
	private SmartImageView imgIcon;
	private Button btnQueDing;
	private LinearLayout llYear, llMonth;
	/**
	 * Index into mTypes of the chosen plan: 0 for the llYear panel, 1 for llMonth. It starts at 0,
	 * which matches loadVipTypesInfo showing the price of mTypes.get(0) first.
	 */
	private int mSelectedIndex = 0;
	/**
	 * Plans in the order the server sends them. The list is cleared and rebuilt on each successful
	 * plan response.
	 */
	private ArrayList<STVipType> mTypes = new ArrayList<STVipType>();

	/**
	 * Handles the plan list. A "success" of 0 means the list is valid and any other value shows
	 * the network error. Entries that STVipType.decodeFromJSON returns as null are dropped, so an
	 * index in mTypes can differ from the server array position. Any parse exception shows the
	 * parse-error toast.
	 */
	private AsyncHttpResponseHandler get_viptypes_handler = new AsyncHttpResponseHandler(){

		@Override
		public void onSuccess(String content) {
			hideProgress();
			super.onSuccess(content);
			try {
				JSONObject result = new JSONObject(content);
				int success = result.getInt("success");
				if(success == 0){
					mTypes.clear();
					JSONArray array = result.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject objVipData = array.getJSONObject(i);
						STVipType typeInfo = STVipType.decodeFromJSON(objVipData);
						if(typeInfo != null){
							mTypes.add(typeInfo);
						}
					}
					// These run after mTypes is rebuilt because both read it; the expiry preview
					// also uses the current mSelectedIndex.
					loadVipTypesInfo();
					updatePredictExpDate();
				}else {
					CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
				}
			}catch(Exception e){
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

	/**
	 * Called from onResume. A "success" of 0 carries the full user record in "data". Codes 4 and 5
	 * map to the invalid-parameter and missing-user messages, and any other code to the network
	 * error.
	 */
	private AsyncHttpResponseHandler pay_viptype_handler = new AsyncHttpResponseHandler(){

		@Override
		public void onSuccess(String content) {
			hideProgress();
			super.onSuccess(content);
			try {
				JSONObject result = new JSONObject(content);
				int success = result.getInt("success");
				if(success == 0){
					JSONObject objUser = result.getJSONObject("data");
					STUserInfo userInfo = STUserInfo.decodeFromJSON(objUser);
					// Every field is saved before the branch below runs, because the branch reads
					// is_vip and the expiry back from AppPref rather than from userInfo.
					AppPref.setUid(mContext, userInfo.uid);
					AppPref.setUserid(mContext, userInfo.userid);
					AppPref.setPassword(mContext, userInfo.pwd);
					AppPref.setPhoneNum(mContext, userInfo.phone);
					AppPref.setGender(mContext, userInfo.gender);
					AppPref.setAge(mContext, userInfo.age);
					AppPref.setExpireDate(mContext, userInfo.vip_expire);
					AppPref.setIsVip(mContext, userInfo.is_vip);
					AppPref.setAvatar(mContext, userInfo.avatar);
					if(AppPref.getIsVip(mContext) == 1){
						txtTitle.setText(getString(R.string.wodehuiyuan));
						txtDaoQiQiJian.setText(AppPref.getExpireDate(mContext));
						txtHint.setText(getString(R.string.xufeihuiyuanxuanxiang));
						imgCrown.setImageResource(R.drawable.crown_icon);
						btnQueDing.setText(getString(R.string.qujixuzhifu));
					}else {
						txtTitle.setText(getString(R.string.kaitonghuiyuan));
						txtDaoQiQiJian.setText(getString(R.string.ninshangmeikaitonghuiyuan));
						txtHint.setText(getString(R.string.jiaruhuiyuanxuanxiang));
						imgCrown.setImageResource(R.drawable.crown_disable_icon);
						btnQueDing.setText(getString(R.string.qukaitong));
					}
					// Recomputed because VIP status or the stored expiry may have changed, and for
					// a VIP the preview starts from that expiry.
					updatePredictExpDate();
				}else if(success == 4){
					CommonUtils.showToast(mContext, getResources().getString(R.string.err_invalid_parameter));
				}else if(success == 5){
					CommonUtils.showToast(mContext, getResources().getString(R.string.err_notexist_user));
				}else {
					CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
				}
			}catch(Exception e){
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
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_member);
		// Must be set before initControls, which reads AppPref and shows toasts through mContext.
		mContext = this;
		initControls();
		initResolution();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The labels are refreshed from AppPref whatever resultCode is. onResume also runs on
		// return and posts a fresh payViptype request.
		if(requestCode == REQUEST_PAY_VIP){
			if(AppPref.getIsVip(mContext) == 1){
				txtTitle.setText(getString(R.string.wodehuiyuan));
				txtDaoQiQiJian.setText(AppPref.getExpireDate(mContext));
				txtHint.setText(getString(R.string.xufeihuiyuanxuanxiang));
				imgCrown.setImageResource(R.drawable.crown_icon);
				btnQueDing.setText(getString(R.string.qujixuzhifu));
			}else {
				txtTitle.setText(getString(R.string.kaitonghuiyuan));
				txtDaoQiQiJian.setText(getString(R.string.ninshangmeikaitonghuiyuan));
				txtHint.setText(getString(R.string.jiaruhuiyuanxuanxiang));
				imgCrown.setImageResource(R.drawable.crown_disable_icon);
				btnQueDing.setText(getString(R.string.qukaitong));
			}
			updatePredictExpDate();
		}
	}

	/**
	 * Global layout callbacks fire many times. Comparing against mScrSize, where (0,0) means not
	 * yet recorded, limits rescaling to the first layout and to real size changes, for example
	 * 1080x1920 becoming 1920x1080 on rotation.
	 */
	private void initResolution() {
		LinearLayout rlParent = (LinearLayout) findViewById(R.id.rlParentLayout);
		rlParent.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						boolean bSizeChanged = false;
						Point pt = getScreenSize();
						if (mScrSize.x == 0 && mScrSize.y == 0) {
							mScrSize = pt;
							bSizeChanged = true;
						} else if (mScrSize.x != pt.x || mScrSize.y != pt.y) {
							mScrSize = pt;
							bSizeChanged = true;
						}

						// rescale the layout only when the screen size changed
						if (bSizeChanged) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The root view is looked up again and passed with the size
									// recorded just above.
									ResolutionSet._instance.iterateChild(MemberActivity.this.findViewById(R.id.rlParentLayout), mScrSize.x, mScrSize.y);
								}
							});
						}
					}
				});
	}
	
	private void initControls() {
		txtHint1 = (TextView) findViewById(R.id.txtHint1);
		txtHint2 = (TextView) findViewById(R.id.txtHint2);
		txtJiaGe1 = (TextView) findViewById(R.id.txtJiaGe1);
		txtJiaGe2 = (TextView) findViewById(R.id.txtJiaGe2);
		txtShiJian1 = (TextView) findViewById(R.id.txtShiJian1);
		txtShiJian2 = (TextView) findViewById(R.id.txtShiJian2);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtUserName = (TextView) findViewById(R.id.txtUserName);
		txtDaoQiQiJian = (TextView) findViewById(R.id.txtDaoQiQiJian);
		txtHint = (TextView) findViewById(R.id.txtHint);
		txtPrice = (TextView) findViewById(R.id.txtPrice);
		txtPredictExpireDate = (TextView) findViewById(R.id.txtPredictExpireDate);
		imgIcon = (SmartImageView) findViewById(R.id.imgIcon);
        // Rounded corners of size 10 are set before setImageUrl starts loading the stored avatar
        // URL.
        imgIcon.isRoundRect = true;
        imgIcon.roundSize = 10;
		imgIcon.setImageUrl(AppPref.getAvatar(mContext), R.drawable.touxiang_icon);
		imgCrown = (ImageView) findViewById(R.id.imgCrown);
		imgFanHui = (ImageView) findViewById(R.id.imgBack);
		imgFanHui.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		btnQueDing = (Button) findViewById(R.id.btnUpload);
		btnQueDing.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Tapping does nothing until mTypes holds an entry at the selected index, for
				// example before the plan list has arrived.
				if(mSelectedIndex >= mTypes.size()){
					return;
				}
				Intent intent = new Intent(mContext, MemberPayActivity.class);
				// The cast picks the Parcelable overload of putExtra, so STVipType must implement
				// Parcelable or this throws ClassCastException.
				intent.putExtra("extra_viptype", (Parcelable) mTypes.get(mSelectedIndex));
				intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
				// Stores the left-cover direction on this activity's own intent, under the same
				// key the new intent uses for the right-cover direction.
				getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
				startActivityForResult(intent, REQUEST_PAY_VIP);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		llYear = (LinearLayout) findViewById(R.id.llYear);
		llYear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The selected panel gets #1c495a and the other #171717. The price label and the
				// expiry preview then follow the new index.
				llYear.setBackgroundColor(Color.parseColor("#1c495a"));
				llMonth.setBackgroundColor(Color.parseColor("#171717"));
				mSelectedIndex = 0;
				String strPay = String.format(getString(R.string.zhifujine), mTypes.get(0).price);
				txtPrice.setText(strPay);
				updatePredictExpDate();
			}
		});
		llMonth = (LinearLayout) findViewById(R.id.llMonth);
		llMonth.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				llYear.setBackgroundColor(Color.parseColor("#171717"));
				llMonth.setBackgroundColor(Color.parseColor("#1c495a"));
				mSelectedIndex = 1;
				String strPay = String.format(getString(R.string.zhifujine), mTypes.get(1).price);
				txtPrice.setText(strPay);
				updatePredictExpDate();
			}
		});
		
		txtUserName.setText(AppPref.getUserid(mContext));
		showProgress();
		ServerManager.getVipTypes(get_viptypes_handler);
	}
	
	/**
	 * Adds the selected plan's "available" months to a start date. For a VIP the start is the
	 * stored expiry; for others, and whenever parsing fails, it is now. For example, available =
	 * 12 gives the start date one year later, formatted as yyyy-MM-dd. Nothing is shown while
	 * mTypes is empty.
	 */
	private void updatePredictExpDate(){
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		if(mTypes != null && mTypes.size() > 0){
			// a VIP extends from the current expiry date, others from today
			if(AppPref.getIsVip(mContext) == 1){
				try {
					// On a parse failure cal keeps the current time, so the preview silently falls
					// back to counting from today.
					cal.setTime(sdf.parse(AppPref.getExpireDate(mContext)));
				}catch (Exception e){
					
				}
			}
			// Only two plans are handled: any index other than 0 reads mTypes.get(1).
			if(mSelectedIndex == 0){
				cal.add(Calendar.MONTH, mTypes.get(0).available);
			}else {
				cal.add(Calendar.MONTH, mTypes.get(1).available);
			}
			String strExpireDate = sdf.format(cal.getTime());
			txtPredictExpireDate.setText(getString(R.string.daoqishijian) + strExpireDate);
		}
	}
	
	/**
	 * Shows panels by plan count: 0 hides both, 1 shows llYear only, and 2 shows both. With 3 or
	 * more plans no branch runs, so the panels keep their earlier visibility and text.
	 */
	private void loadVipTypesInfo(){
		if(mTypes.size() < 1){
			llYear.setVisibility(View.INVISIBLE);
			llMonth.setVisibility(View.INVISIBLE);
		}else if(mTypes.size() < 2){
			llYear.setVisibility(View.VISIBLE);
			llMonth.setVisibility(View.INVISIBLE);
			txtHint1.setText(mTypes.get(0).name);
			// "%.2f" gives two decimals, so a price of 99.5 shows as "99.50". The decimal
			// separator follows the default locale.
			txtJiaGe1.setText(String.format("%.2f", mTypes.get(0).price));
			txtShiJian1.setText(String.format(getString(R.string.yuan12geyue), mTypes.get(0).available));
			String strPrice = String.format(getString(R.string.zhifujine), mTypes.get(0).price );
			txtPrice.setText(strPrice);
		}else if(mTypes.size() < 3){
			llYear.setVisibility(View.VISIBLE);
			llMonth.setVisibility(View.VISIBLE);
			txtHint1.setText(mTypes.get(0).name);
			txtHint2.setText(mTypes.get(1).name);
			txtJiaGe1.setText(String.format("%.2f",mTypes.get(0).price));
			txtJiaGe2.setText(String.format("%.2f",mTypes.get(1).price));
			txtShiJian1.setText(String.format(getString(R.string.yuan12geyue), mTypes.get(0).available));
			// The second panel uses a different format string from the first; each gets its own
			// plan's month count.
			txtShiJian2.setText(String.format(getString(R.string.yuan1geyue), mTypes.get(1).available));
			String strPrice = String.format(getString(R.string.zhifujine), mTypes.get(0).price );
			txtPrice.setText(strPrice);
		}
	}
	
	/**
	 * Runs on first display and on every return, including back from MemberPayActivity, so the
	 * saved user record and labels reflect the latest server state. No progress is shown for this
	 * request, but its handler still calls hideProgress.
	 */
	@Override
	public void onResume(){
		super.onResume();
		ServerManager.payViptype(pay_viptype_handler, AppPref.getUid(mContext));
	}
}
