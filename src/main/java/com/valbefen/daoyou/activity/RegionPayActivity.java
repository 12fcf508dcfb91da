/*
 * Shows the purchase screen for one region order passed in the launching intent and lets the user
 * pay for it through WeChat, Alipay or UnionPay. onCreate reads the order, fills the views from
 * its region fields and wires three payment rows, each of which sets both mMode and PayStatus. The
 * confirm button dispatches on PayStatus alone. Each payment path posts the same order fields to a
 * server endpoint and hands the reply to that provider's SDK. WeChat gets a PayReq built from
 * JSON, Alipay runs on a worker thread and reports back through mHandler, and UnionPay uses the
 * reply as its transaction number and returns through onActivityResult.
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
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.valbefen.daoyou.AppPref;
import com.valbefen.daoyou.R;
import com.valbefen.daoyou.data.STOrder;
import com.valbefen.daoyou.server.APIManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;
import com.valbefen.daoyou.view.image.SmartImageView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionPayActivity extends BaseActivity{
	//
	public static final String LOG_TAG = "PayDemo";
	public static final int PLUGIN_NEED_UPGRADE = 2;
	public static final int PLUGIN_NOT_INSTALLED = -1;
	public static final int PLUGIN_VALID = 0;
	// UnionPay order endpoint
	private static final String TN_URL_01 = "http://www.pay-server.example:90/UorderCreate/UnionOrder";
	// Alipay order endpoint
	private static final String TN_URL_02 = "http://www.pay-server.example:90/AorderCreate/AliOrder";
	//
	private String tn = "";
	//
	public static String szRetCode = "RET";
	public static int nRetSuccess = 1;
	/**
	 * Has no initializer, so it is 0.
	 */
	public static int nRetCancelled;
	//
	private final String mmMode = "00";
	private String WX_APPID = "YOUR_WX_APP_ID";
	private Context mContext = null;

	private final int MODE_WEIXIN = 0;
	private final int MODE_ZHIFUBAO = 1;
	private final int MODE_YINLIAN = 2;
	/**
	 * Kept in step with PayStatus by the row listeners, but only PayStatus decides which payment
	 * the confirm button starts. Changing one without the other has no effect on dispatch.
	 */
	private int mMode = MODE_WEIXIN;

	private STOrder mOrder = new STOrder();
	private int mGoodsIdx = 0;
	private SmartImageView imgIcon;
	private TextView txtJingDianMingCheng;
	private TextView txtGuoJiaMingCheng;
	private TextView txtDaoQiShiJian;
	private TextView txtJiaGe;
	private ImageView imgWeiXinIcon;
	private LinearLayout llWeiXin;
	private ImageView imgZhiFuBaoIcon;
	private LinearLayout llZhiFuBao;
	private ImageView imgYinLianIcon;
	private LinearLayout llYinLian;
	private Button btnQueDing;
	private ImageView imgFanHui;
	/**
	 * "1", "2" and "3" select WeChat, Alipay and UnionPay in the confirm button's switch. It
	 * starts at "1", so WeChat is used when no row has been tapped, matching the initial mMode.
	 */
	private String PayStatus = "1";
	private IWXAPI api;

	/**
	 * Reads a JSON reply whose integer "success" decides the outcome. 0 shows a success toast,
	 * returns RESULT_OK with szRetCode set to nRetSuccess and closes the screen. 5 reports that
	 * the order does not exist. Any other value shows the server's "msg". A parse error, including
	 * a missing "success" key or a missing "msg" key, shows the parse-error toast instead.
	 */
	private AsyncHttpResponseHandler payorder_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			// The progress indicator is hidden before parsing, so it is dismissed even when the
			// reply turns out to be malformed.
			hideProgress();
			super.onSuccess(content);
			try {
				JSONObject json = new JSONObject(content);
				int success = json.getInt("success");
				if (success == 0) {
					CommonUtils.showToast(mContext, getResources().getString(R.string.scc_pay_order));
					Intent intent = new Intent();
					intent.putExtra(szRetCode, nRetSuccess);
					setResult(RESULT_OK, intent);
					finish();
				} else if (success == 5) {
					CommonUtils.showToast(mContext, getResources().getString(R.string.err_notexist_dingdan));
				} else {
					CommonUtils.showToast(mContext, json.getString("msg"));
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_region_pay);
		// The launching intent must carry extras with a parcelable "selected_order". initControls
		// dereferences mOrder.region, so both the order and its region must be non-null.
		mOrder = getIntent().getExtras().getParcelable("selected_order");
		mContext = this;
		// Must come after mOrder is assigned, because every label is filled from mOrder.region.
		initControls();
		initResolution();
	}

	/**
	 * Registers a listener that rescales the whole view tree whenever the measured screen size
	 * differs from mScrSize. The listener is never removed, so it runs on every layout pass but
	 * rescales only on a change. For example, the first pass moves mScrSize from 0x0 to 1080x1920
	 * and rescales; later passes at 1080x1920 do nothing. The first branch also forces a rescale
	 * when the measured size is itself 0x0.
	 */
	private void initResolution() {

		final LinearLayout llParentLayout = (LinearLayout) findViewById(R.id.rlParentLayout);
		llParentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Point p = getScreenSize();
						boolean bChaged = false;
						if (mScrSize.x == 0 && mScrSize.y == 0) {
							bChaged = true;
							mScrSize = p;
						} else if (mScrSize.x != p.x || mScrSize.y != p.y) {
							bChaged = true;
							mScrSize = p;
						}
						if (bChaged) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									ResolutionSet._instance.iterateChild(
											findViewById(R.id.rlParentLayout),
											mScrSize.x, mScrSize.y);
								}
							});
						}
					}
				});
	}

	private void initControls() {
		//
		imgFanHui = (ImageView) findViewById(R.id.imgBack);
		imgFanHui.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//
		imgIcon = (SmartImageView) findViewById(R.id.imgIcon);
		imgIcon.setImageUrl(mOrder.region.img_url, R.drawable.def_back);
		//
		txtJingDianMingCheng = (TextView) findViewById(R.id.txtJingDianMingCheng);
		txtJingDianMingCheng.setText(mOrder.region.name);
		//
		txtGuoJiaMingCheng = (TextView) findViewById(R.id.txtGuoJiaMingCheng);
		txtGuoJiaMingCheng.setText(mOrder.region.country_name + " " + mOrder.region.state_name);
		//
		txtDaoQiShiJian = (TextView) findViewById(R.id.txtDaoQiShiJian);
		txtDaoQiShiJian.setText(
				String.format(getString(R.string.youxiaoqixian), mOrder.region.available)
		);
		//
		txtJiaGe = (TextView) findViewById(R.id.txtJiaGe);
		txtJiaGe.setText(String.format(getString(R.string.format_jiage), mOrder.region.price));
		//
		imgWeiXinIcon = (ImageView) findViewById(R.id.imgWeiXinIcon);
		llWeiXin = (LinearLayout) findViewById(R.id.llWeiXin);
		// This listener and the next one touch imgZhiFuBaoIcon and imgYinLianIcon, which are
		// assigned further down. That works because clicks can only arrive after initControls has
		// returned. Each row shows agree_default on its own icon and agree_disable on the other
		// two.
		llWeiXin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMode = MODE_WEIXIN;
				imgWeiXinIcon.setImageResource(R.drawable.agree_default);
				imgZhiFuBaoIcon.setImageResource(R.drawable.agree_disable);
				imgYinLianIcon.setImageResource(R.drawable.agree_disable);
				PayStatus = "1";
			}
		});
		//
		imgZhiFuBaoIcon = (ImageView) findViewById(R.id.imgZhiFuBaoIcon);
		llZhiFuBao = (LinearLayout) findViewById(R.id.llZhiFuBao);
		llZhiFuBao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMode = MODE_ZHIFUBAO;
				imgWeiXinIcon.setImageResource(R.drawable.agree_disable);
				imgZhiFuBaoIcon.setImageResource(R.drawable.agree_default);
				imgYinLianIcon.setImageResource(R.drawable.agree_disable);
				PayStatus = "2";
			}
		});
		//
		imgYinLianIcon = (ImageView) findViewById(R.id.imgYinLianIcon);
		llYinLian = (LinearLayout) findViewById(R.id.llYinLian);
		llYinLian.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMode = MODE_YINLIAN;
				imgWeiXinIcon.setImageResource(R.drawable.agree_disable);
				imgZhiFuBaoIcon.setImageResource(R.drawable.agree_disable);
				imgYinLianIcon.setImageResource(R.drawable.agree_default);
				PayStatus = "3";
			}
		});
		//
		btnQueDing = (Button) findViewById(R.id.btnUpload);
		btnQueDing.setText(String.format(getString(R.string.querenzhifu), mOrder.region.price));
		btnQueDing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dispatch uses the string code rather than mMode.
				switch (PayStatus){
					//微信支付
					case "1":
						WXpay();
						break;
					//支付宝支付
					case "2":
						payV21(mOrder);
						break;
					//银联支付
					case "3":
						UnionPay();
						break;
					// Reached only if PayStatus holds something other than the three codes; the
					// raw value is shown.
					default:
						Toast.makeText(RegionPayActivity.this, "eq:"+PayStatus,Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 支付宝支付
	 */
	public void payV21(STOrder item) {
		// The same five fields are posted by WXpay and UnionPay, joined as name=value pairs
		// without encoding. The item parameter is not read; mOrder supplies every value.
		AsynNetUtils.post(TN_URL_02,
				"total_fee=" + mOrder.region.price +
					"&body=" + mOrder.region.name +
					"&user_uid=" + AppPref.getUid(mContext) +
					"&order_uid=" + mOrder.uid +
					"&orderno=" + mOrder.orderno,
				new AsynNetUtils.Callback() {
					@Override
					public void onResponse(final String response) {
						if (response == null) {
							Toast.makeText(RegionPayActivity.this, "error", Toast.LENGTH_LONG).show();
						} else {
							Runnable payRunnable = new Runnable() {

								@Override
								public void run() {
									// payV2 blocks until the Alipay flow ends and returns a result
									// map. That is why it runs on its own thread and the map is
									// passed to mHandler instead of being shown here.
									PayTask alipay = new PayTask(RegionPayActivity.this);
									Map<String, String> result = alipay.payV2(response, true);
									Log.i("msp", result.toString());

									Message msg = new Message();
									msg.what = SDK_PAY_FLAG;
									msg.obj = result;
									mHandler.sendMessage(msg);
								}
							};

							// 必须异步调用
							Thread payThread = new Thread(payRunnable);
							payThread.start();
						}
					}
				});
	}

	/**
	 * Tags the message carrying the Alipay result map, so mHandler can tell it apart from other
	 * messages.
	 */
	private static final int SDK_PAY_FLAG = 1;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				
				/**
				 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
				 */
				String resultInfo = payResult.getResult();// 同步返回需要验证的信息
				
				// Only the status string chooses between closing with a success toast and staying
				// open with a failure toast.
				String resultStatus = payResult.getResultStatus();
				
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					
					// 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
					Toast.makeText(RegionPayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					// 该笔订单真实的支付结果，需要依赖服务端的异步通知。
					Toast.makeText(RegionPayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				Toast.makeText(RegionPayActivity.this, msg.what, Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	//微信支付
	public void WXpay(){
		// A new API object is created and registered on every tap, so no earlier registration is
		// relied on.
		api = WXAPIFactory.createWXAPI(this, WX_APPID);
		api.registerApp(WX_APPID);
		// lowest WeChat API level that supports payment
		boolean isPaySupported = api.getWXAppSupportAPI() >= 570425345;
		// When the installed WeChat is below the required level, the method returns without any
		// message or request.
		if(isPaySupported) {
			Toast.makeText(this,"获取订单中...",Toast.LENGTH_SHORT).show();
			AsynNetUtils.post(APIManager.API_WX_ORDER,
					"total_fee=" + mOrder.region.price +
						"&body=" + mOrder.region.name +
						"&user_uid=" + AppPref.getUid(mContext) +
						"&order_uid=" + mOrder.uid +
						"&orderno=" + mOrder.orderno,
					new AsynNetUtils.Callback() {
				@Override
				public void onResponse(final String response) {
					if (response == null) {
						Toast.makeText(RegionPayActivity.this, "error", Toast.LENGTH_LONG).show();
					} else {
						try {
							JSONObject json = new JSONObject(response);
							if(null != json ){
								// Every one of the seven fields must be present. A missing key
								// throws JSONException, which lands in the catch below and shows
								// the exception message.
								PayReq req = new PayReq();
								req.appId			= json.getString("appid");
								req.partnerId		= json.getString("partnerid");
								req.prepayId		= json.getString("prepayid");
								req.nonceStr		= json.getString("noncestr");
								req.timeStamp		= json.getString("timestamp");
								req.packageValue	= json.getString("package");
								req.sign			= json.getString("sign");
								Toast.makeText(RegionPayActivity.this, "正常调起支付", Toast.LENGTH_SHORT).show();
								// 在支付之前，如果应用没有注册到微信，应该先调用IWXMsg.registerApp将应用注册到微信
								api.sendReq(req);
								// The screen closes right after handing the request to WeChat, so
								// this activity never sees the WeChat outcome.
								finish();
							}else{
								Log.d("PAY_GET", "返回错误"+json.getString("retmsg"));
								Toast.makeText(RegionPayActivity.this, "返回错误"+json.getString("retmsg"), Toast.LENGTH_SHORT).show();
							}
						}catch(Exception e){
							Log.e("PAY_GET", "异常："+e.getMessage());
							Toast.makeText(RegionPayActivity.this, "异常："+e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
	}

	/**
	 * 银联支付
	 */

	public void UnionPay() {
		// The reply body is used as the transaction number without any parsing. A null reply only
		// shows "error".
		AsynNetUtils.post(TN_URL_01,
				"total_fee=" + mOrder.region.price +
					"&body=" + mOrder.region.name +
					"&user_uid=" + AppPref.getUid(mContext) +
					"&order_uid=" + mOrder.uid +
					"&orderno=" + mOrder.orderno,
				new AsynNetUtils.Callback() {
					@Override
					public void onResponse(final String response) {
						if (response == null) {
							Toast.makeText(RegionPayActivity.this, "error", Toast.LENGTH_LONG).show();
						} else {
							tn = response;

							// The UnionPay control reports its outcome back to onActivityResult
							// through a "pay_result" extra.
							UPPayAssistEx.startPay(RegionPayActivity.this, null,
									null, tn, mmMode);
						}
					}
				}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Neither requestCode nor resultCode is checked. Any result that arrives with data is
		// handled as a UnionPay result, and one without data is ignored with no dialog.
		if (data == null) {
			return;
		}
		String msg = "";
		/*
		 * 支付控件返回字符串:success、fail、cancel
		 * 分别代表支付成功，支付失败，支付取消
		 */
		String str = data.getExtras().getString("pay_result");
		// The success text is set whether or not result_data is present, parses, or passes verify,
		// whose return value is not read.
		if (str.equalsIgnoreCase("success")) {
			if (data.hasExtra("result_data")) {
				String result = data.getExtras().getString("result_data");
				try {
					JSONObject resultJson = new JSONObject(result);
					String sign = resultJson.getString("sign");
					String dataOrg = resultJson.getString("data");
					verify(dataOrg, sign, mmMode);
				} catch (JSONException e) {
				}
			}
			msg = "支付成功！";

		} else if (str.equalsIgnoreCase("fail")) {
			msg = "支付失败！";
		} else if (str.equalsIgnoreCase("cancel")) {
			msg = "用户取消了支付";
		}

		// 弹出对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("支付结果通知");
		builder.setMessage(msg);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.create().show();
	}

	/*
	 * Always reports the signature as valid.
	 */
	private boolean verify(String msg, String sign64, String mode) {
		return true;
	}

}
