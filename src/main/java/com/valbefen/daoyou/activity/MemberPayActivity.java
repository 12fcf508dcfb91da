/*
 * Runs the membership purchase screen for the STVipType passed in by the caller. The user picks
 * WeChat, Alipay or UnionPay, and the confirm button posts the user uid, the type uid and the
 * stored invite phone to a server order endpoint. The server's reply is then handed to the
 * matching SDK. Alipay results come back through mHandler on the UI thread. UnionPay results come
 * back through onActivityResult. WeChat only gets as far as launching the request before the
 * activity closes. PayStatus, set by the three selector rows, decides which payment path runs.
 */
package com.valbefen.daoyou.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.valbefen.daoyou.AppPref;
import com.valbefen.daoyou.R;
import com.valbefen.daoyou.data.STUserInfo;
import com.valbefen.daoyou.data.STVipType;
import com.valbefen.daoyou.server.APIManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppayplugin.demo.RSAUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberPayActivity extends BaseActivity{
	private IWXAPI api;
	private ImageView imgFanHui;
	private TextView txtJiaGe;
	private EditText editShouJiHao;
	private Button btnQueDing;
	/**
	 * The trailing numbers are the mPayMode values; the dispatch in the confirm button uses
	 * PayStatus "1", "2" and "3" instead.
	 */
	private LinearLayout llWeiXin; // 微信 - 0
	private LinearLayout llZhiFuBao; // 支付宝 - 1
	private LinearLayout llYinLian; // 银联支付 - 2
	private ImageView imgWeiXinSelect;
	private ImageView imgZhiFuBaoSelect;
	private ImageView imgYinLianSelect;
	
	private final int PAYMODE_WEIXIN = 0;
	private final int PAYMODE_ZHIFUBAO = 1;
	private final int PAYMODE_YINLIAN = 2;

	/**
	 * Starts as WeChat, which matches the initial PayStatus of "1".
	 */
	private int mPayMode = PAYMODE_WEIXIN;
	private static final int SDK_PAY_FLAG = 1;
	private Context mContext = null;
	/**
	 * Placeholder only; onCreate replaces it with the type from the intent before initControls
	 * reads its price.
	 */
	private STVipType mType = new STVipType();
	/**
	 * Selects the payment path when confirm is pressed: "1" is WeChat, "2" is Alipay and "3" is
	 * UnionPay. Each selector row's click listener overwrites it.
	 */
	private String PayStatus = "1";

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_member_pay);
		// The starting intent must carry extras with a parcelable STVipType under "extra_viptype",
		// or this call chain throws.
		Bundle bunde = this.getIntent().getExtras();
		mType = (STVipType) bunde.getParcelable("extra_viptype");
		
		mContext = this;
		// Must run after mType is set, because the button label and the price text both format
		// mType.price.
		initControls();
		initResolution();
	}
	
	private void initResolution(){
		/* ---------- 分辩率适应 -------------- */
		final LinearLayout rl = (LinearLayout) findViewById(R.id.rlParentLayout);
		ViewTreeObserver vto = rl.getViewTreeObserver(); 
		// Global layout fires on every layout pass, so the listener only rescales when the screen
		// size differs from the one last stored in mScrSize. For example, a first pass at
		// 1080x1920 stores the size and rescales, a later pass at the same size is skipped, and a
		// rotation to 1920x1080 rescales again.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() { 
				boolean bNeedUpdate = true;
				Point pt = getScreenSize();
				// An all-zero mScrSize means no size has been stored yet, so the first pass always
				// triggers a rescale.
				if (mScrSize.x == 0 && mScrSize.y == 0) {
					mScrSize = pt;
				} else {
					if (mScrSize.x == pt.x && mScrSize.y == pt.y) {
						bNeedUpdate = false;
					} else {
						mScrSize = pt;
						bNeedUpdate = true;
					}
				}
				if (bNeedUpdate) {
					runOnUiThread(new Runnable() {
						public void run() {
							ResolutionSet._instance.iterateChild(findViewById(R.id.rlParentLayout), mScrSize.x, mScrSize.y);
						}
					});
				}
			}
		});
	}
	
	private void initControls(){
		imgFanHui = (ImageView) findViewById(R.id.imgBack);

		imgFanHui.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		llWeiXin = (LinearLayout) findViewById(R.id.llWeiXin);
		// These listeners use the selector images that are looked up at the end of initControls.
		// Clicks can only arrive after initControls returns, so those fields are set by then.
		llWeiXin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPayMode = PAYMODE_WEIXIN;
				imgWeiXinSelect.setImageResource(R.drawable.agree_default);
				imgZhiFuBaoSelect.setImageResource(R.drawable.agree_disable);
				imgYinLianSelect.setImageResource(R.drawable.agree_disable);
				PayStatus="1";
			}
		});

		llZhiFuBao = (LinearLayout) findViewById(R.id.llZhiFuBao);
		llZhiFuBao.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPayMode = PAYMODE_ZHIFUBAO;
				imgWeiXinSelect.setImageResource(R.drawable.agree_disable);
				imgZhiFuBaoSelect.setImageResource(R.drawable.agree_default);
				imgYinLianSelect.setImageResource(R.drawable.agree_disable);

				PayStatus="2";
			}
		});

		llYinLian = (LinearLayout) findViewById(R.id.llYinLian);
		llYinLian.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPayMode = PAYMODE_YINLIAN;
				imgWeiXinSelect.setImageResource(R.drawable.agree_disable);
				imgZhiFuBaoSelect.setImageResource(R.drawable.agree_disable);
				imgYinLianSelect.setImageResource(R.drawable.agree_default);

				PayStatus="3";
			}
		});

		btnQueDing = (Button) findViewById(R.id.btnUpload);
		btnQueDing.setText(String.format(getString(R.string.querenzhifu), mType.price));
		btnQueDing.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If the stored invite phone equals the user's own phone, no payment starts and
				// only a toast is shown.
				if(AppPref.getYqshouji(mContext).equals(AppPref.getPhoneNum(mContext))){
					Toast.makeText(MemberPayActivity.this, "无效推荐手机号", Toast.LENGTH_SHORT).show();
				}else{
					// Switching on a String compares the values with equals. Any value other than
					// the three known ones falls to the default toast.
					switch (PayStatus) {
						case "1":
						{
							WXpay();
						}
						break;
						case "2":
						{
							payV21();
						}
						break;
						case "3":
						{
							UnionPay();
						}
						break;
						default:
							Toast.makeText(MemberPayActivity.this, "eq:" + PayStatus, Toast.LENGTH_SHORT).show();
							break;
					}
				}
			}
		});

		imgWeiXinSelect = (ImageView) findViewById(R.id.imgWeiXinSelect);
		imgZhiFuBaoSelect = (ImageView) findViewById(R.id.imgZhiFuBaoSelect);
		imgYinLianSelect = (ImageView) findViewById(R.id.imgYinLianSelect);

		txtJiaGe = (TextView) findViewById(R.id.txtJiaGe);
		txtJiaGe.setText(String.format(getString(R.string.format_jiage), mType.price));
	}
	
	public void onResume(){
		super.onResume();
	}
	/**
	 * Reads the integer "success" from the response. Code 0 means the purchase went through: the
	 * user record in "data" is copied into AppPref and the screen closes. Codes 4 and 5 get their
	 * own messages, and any other code gets the network error message. Any exception while
	 * parsing, including a missing key, shows the parse error toast.
	 */
	private AsyncHttpResponseHandler pay_viptype_handler= new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String str) {
        	hideProgress();
            super.onSuccess(str);
            try {              	
        		JSONObject json = new JSONObject(str);
            	int success = json.getInt("success");
        		if(success == 0){      
        			// The choice between the "add" and "create" message reads the VIP flag before
        			// setIsVip overwrites it below. Moving that update above this check would
        			// change which message shows.
        			if(AppPref.getIsVip(mContext) == 1)
        				CommonUtils.showToast(mContext, getResources().getString(R.string.scc_pay_vip_add));
        			else
        				CommonUtils.showToast(mContext, getResources().getString(R.string.scc_pay_vip_create));
        			STUserInfo userInfo = STUserInfo.decodeFromJSON(json.getJSONObject("data"));  
        			AppPref.setUid(mContext, userInfo.uid);
    	        	AppPref.setUserid(mContext, userInfo.userid);
    	    		AppPref.setPassword(mContext, userInfo.pwd);
    	    		AppPref.setPhoneNum(mContext, userInfo.phone);
    	    		AppPref.setGender(mContext, userInfo.gender);
    	    		AppPref.setAge(mContext, userInfo.age);
    	    		AppPref.setExpireDate(mContext, userInfo.vip_expire);
    	    		AppPref.setIsVip(mContext, userInfo.is_vip);
    	    		AppPref.setAvatar(mContext, userInfo.avatar);
            		finish();
        		}
        		else if(success == 4){
        			CommonUtils.showToast(mContext, getResources().getString(R.string.err_invalid_parameter));
        		}
        		else if(success == 5){
        			CommonUtils.showToast(mContext, getResources().getString(R.string.err_notexist_user));
        		}
        		else
        			CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));        		
            } catch (Exception e) {
            	CommonUtils.showToast(mContext, getResources().getString(R.string.err_servicedata_parse));
            	return;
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
	 * Used both to create the WeChat API object and to register the app with it.
	 */
	private String WX_APPID = "YOUR_WX_APPID";


	//微信支付***********************************************
	public void WXpay(){
		api = WXAPIFactory.createWXAPI(this, WX_APPID);
		api.registerApp(WX_APPID);
		// 微信客户端需支持支付接口
		boolean nMode = api.getWXAppSupportAPI() >= 570425345;
		// If the installed WeChat client reports an API level below this threshold, the method
		// returns without any message and no order is requested.
		if(!nMode)return;

		Toast.makeText(this, "获取订单中...", Toast.LENGTH_SHORT).show();
		String url = APIManager.API_WX_VIPORDER;
		String params = "user_uid="+AppPref.getUid(mContext)+"&viptype_uid="+mType.uid+"&tuisj="+AppPref.getYqshouji(mContext);
		// The three values are joined into a form string as they are, with no encoding. The other
		// two payment methods send the same parameter string.
		AsynNetUtils.post(url, params,  new AsynNetUtils.Callback() {
			@Override
			public void onResponse(String response) {
				if (response==null) {
					Toast.makeText(MemberPayActivity.this, "error", Toast.LENGTH_LONG).show();	        		            		
				}else{
					try {
						JSONObject json = new JSONObject(response);
						if(null != json ) {
							// Each field is read with getString, so a reply missing any key throws
							// a JSONException. That exception lands in the catch and shows its
							// message in a toast instead of sending the request.
							PayReq req = new PayReq();
							req.appId			= json.getString("appid");
							req.partnerId		= json.getString("partnerid");
							req.prepayId		= json.getString("prepayid");
							req.nonceStr		= json.getString("noncestr");
							req.timeStamp		= json.getString("timestamp");
							req.packageValue	= json.getString("package");
							req.sign			= json.getString("sign");
							Toast.makeText(MemberPayActivity.this, "正常调起支付", Toast.LENGTH_SHORT).show();
							api.sendReq(req);
							// The activity closes right after handing the request to WeChat, so
							// this screen never sees the payment outcome.
							finish();
						}else{
							Toast.makeText(MemberPayActivity.this, "返回错误"+json.getString("retmsg"), Toast.LENGTH_SHORT).show();
						}
						
					}catch(Exception e){
						Toast.makeText(MemberPayActivity.this, "异常："+e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	//支付宝支付**********************************************
	public void payV21(){
		String url = TN_URL_02;
		String params = "user_uid="+AppPref.getUid(mContext)+"&viptype_uid="+mType.uid+"&tuisj="+AppPref.getYqshouji(mContext);
		AsynNetUtils.post(url, params,  new AsynNetUtils.Callback() {
			@Override
			public void onResponse(String response) {
				if (response == null) {
					Toast.makeText(MemberPayActivity.this, "error", Toast.LENGTH_LONG).show();
				}else{ //拿到orderInfo(),然后掉起支付宝即可
					// The whole response body is used as the Alipay order string without any
					// parsing.
					String orderInfo = response;
					
                    /**
                     * 完整的符合支付宝参数规范的订单信息
                     */
					final String payInfo = orderInfo;
					// payV2 blocks until the Alipay flow finishes, so it runs on a new thread. The
					// result map is sent to mHandler to be handled on the UI thread.
					final Runnable payRunnable=new Runnable() {
						public void run() {
							PayTask alipay = new PayTask(MemberPayActivity.this);
							Map<String,String> result = alipay.payV2(payInfo,true);

							Message msg = new Message();
							msg.what = SDK_PAY_FLAG;
							msg.obj = result;
							mHandler.sendMessage(msg);
						}
					};
					Thread payThread = new Thread(payRunnable);
					payThread.start(); 
				}
			}
		});

	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			if (msg.what == SDK_PAY_FLAG) {
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(MemberPayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(MemberPayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				// msg.what is an int, so this overload of makeText treats it as a string resource
				// id rather than as text.
				Toast.makeText(MemberPayActivity.this, msg.what, Toast.LENGTH_SHORT).show();
			}
		}
	};

	//银联支付****************************************************
	private String tn = "";
	private static final String TN_URL_01 = "http://www.api.example:90/UorderCreate/UnionvipOrder";
	private static final String TN_URL_02="http://www.api.example:90/AorderCreate/AlivipOrder";
	private final String mmMode = "00";

	public void UnionPay(){
		String url = TN_URL_01;
		String params = "user_uid="+AppPref.getUid(mContext)+"&viptype_uid="+mType.uid+"&tuisj="+AppPref.getYqshouji(mContext);
		AsynNetUtils.post(url, params,  new AsynNetUtils.Callback() {
			@Override
			public void onResponse(String response) {
				if (response == null) {
					Toast.makeText(MemberPayActivity.this, "error", Toast.LENGTH_LONG).show();
				}else{
					tn = response;
					// The UnionPay plugin reports its outcome back through onActivityResult, where
					// the pay_result extra is read.
					UPPayAssistEx.startPay(MemberPayActivity.this, null, null, tn, mmMode);
				}
			}
		});
	}


	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		// With no result intent there is nothing to report, so no dialog is shown and the activity
		// stays open.
		if (data == null) {
			return;
		}
		String str = "";
	/*
	 * 支付控件返回字符串:success、fail、cancel 分别代表支付成功,支付失败,支付取消
	 */
		String msg = "";
		/* 解析返回数据中的支付结果 */
		str = data.getExtras().getString("pay_result");
		// pay_result is compared case-insensitively against success, fail and cancel. Any other
		// value leaves msg empty, and the dialog opens with no message.
		if (str.equalsIgnoreCase("success")) {

			// 对结果数据验签
			if (data.hasExtra("result_data")) {
				String result = data.getExtras().getString("result_data");
				try {
					JSONObject resultJson = new JSONObject(result);
					String sign = resultJson.getString("sign");
					String dataOrg = resultJson.getString("data");
					// The return value of verify is not used, and any JSON error above is
					// swallowed. In both cases the success message still follows.
					RSAUtil.verify(dataOrg, sign,"00");
				} catch (JSONException e) {

				}
			}
			msg = "支付成功！";
		} else if (str.equalsIgnoreCase("fail")) {
			msg = "支付失败！";
		} else if (str.equalsIgnoreCase("cancel")) {
			msg = "用户取消了支付";
		}

		 AlertDialog.Builder builder = new AlertDialog.Builder(this); builder.setTitle("支付结果通知"); builder.setMessage(msg);
		 builder.setInverseBackgroundForced(true);
		 builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
		 // Closing the dialog also closes the activity, whatever the result was.
		 public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); finish();
				} });
		 builder.create().show();
	}


}
