/*
 * Lets the user view and update two bank-related text fields kept on the server. On create, initBi
 * posts the user uid to Url1 and fills editYuanMiMa with the reply's "yhkh" and editXinMiMa with
 * its "zsxm". The confirm button posts both fields back to Url2 and closes the screen when the
 * reply's "code" is "ok". Any other code shows the reply's "tit" text.
 */
package com.valbefen.daoyou.activity;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valbefen.daoyou.AppPref;
import com.valbefen.daoyou.R;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;

import org.json.JSONObject;

public class MyBankInfo extends BaseActivity {
		private Context mContext = null;

		private ImageView imgFanHui;
		private Button btnQueDing;

		private EditText editYuanMiMa;
		private EditText editXinMiMa;

		/**
		 * Read endpoint, used by initBi to load the current values.
		 */
		private String Url1 = "http://www.api.example:90/NService/GetBankInfo";
		/**
		 * Write endpoint, used by the confirm button to save the edited values.
		 */
		private String Url2 = "http://www.api.example:90/NService/SetBankInfo";


		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.act_mybank_info);
			mContext = this;
			initControls();
			initResolution();
			// Runs after initControls, but the response callback looks the two EditTexts up again
			// on its own before writing to them.
			initBi();

		}

	private void initBi(){
		// The parameter is named userid, but its value is the uid from AppPref.
		String itp ="userid="+AppPref.getUid(mContext);
		AsynNetUtils.post(Url1, itp,  new AsynNetUtils.Callback() {
			@Override
			public void onResponse(String response) {
				if (response == null) {
					Toast.makeText(MyBankInfo.this, "error", Toast.LENGTH_LONG).show();
				}else{
					try {
                        JSONObject json = new JSONObject(response);
						editYuanMiMa=(EditText)findViewById(R.id.editYuanMiMa);
						editXinMiMa=(EditText)findViewById(R.id.editXinMiMa);
						if(null != json ){
							switch (json.getString("code")){
								case "ok":{
									// A literal "null" string from the server is shown as an empty
									// field instead of the word null.
									editYuanMiMa.setText("null".equals(json.getString("yhkh"))? "":json.getString("yhkh"));
									editXinMiMa.setText("null".equals(json.getString("zsxm"))? "":json.getString("zsxm"));

								}
								break;
								// Any code other than "ok" shows the server-supplied "tit" text. A
								// reply without "tit" throws, and the catch shows the exception
								// message instead.
								default:{Toast.makeText(MyBankInfo.this, json.getString("tit"), Toast.LENGTH_LONG).show();}
						}
						}else{
							Toast.makeText(MyBankInfo.this, "返回错误"+json.getString("retmsg"), Toast.LENGTH_SHORT).show();
						}

					}catch(Exception e){
						Toast.makeText(MyBankInfo.this, "异常："+e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

		private void initResolution() {
			/* ---------- 分辩率适应 -------------- */
			final LinearLayout rl = (LinearLayout)findViewById(R.id.rlParentLayout);
			ViewTreeObserver vto = rl.getViewTreeObserver(); 
			// Same rescale rule as the payment screen: the layout is rescaled on the first layout
			// pass and again only when the screen size changes.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() { 
					boolean bNeedUpdate = true;
					Point pt = getScreenSize();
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

			editYuanMiMa = (EditText) findViewById(R.id.editYuanMiMa);
			editXinMiMa = (EditText) findViewById(R.id.editXinMiMa);
			btnQueDing = (Button) findViewById(R.id.btnUpload);
			btnQueDing.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String yuanmima = editYuanMiMa.getText().toString();
					String xinmima = editXinMiMa.getText().toString();

					// The progress indicator is hidden at the top of the callback, so it goes away
					// even when the response is null.
					showProgress();
					// Both fields are sent as they are, with no check for empty input and no
					// encoding. Empty fields are sent as empty values.
					String itp ="userid="+AppPref.getUid(mContext)+"&yhkh="+yuanmima+"&zsxm="+xinmima;
					AsynNetUtils.post(Url2, itp,  new AsynNetUtils.Callback() {
						@Override
						public void onResponse(String response) {
							hideProgress();
							if (response == null) {
								Toast.makeText(MyBankInfo.this, "error", Toast.LENGTH_LONG).show();
							}else{
								try {
									JSONObject json = new JSONObject(response);
									hideProgress();
									if(null != json ){
										switch (json.getString("code")){
											case "ok":{
												CommonUtils.showToast(mContext, "修改成功");
												// Closing only on "ok" keeps the screen open on
												// failure, so the user can retry with the same
												// input.
												finish();
											}
											break;
											default:{Toast.makeText(MyBankInfo.this, json.getString("tit"), Toast.LENGTH_LONG).show();}
										}
									}else{
										Toast.makeText(MyBankInfo.this, "返回错误"+json.getString("retmsg"), Toast.LENGTH_SHORT).show();
									}

								}catch(Exception e){
									Toast.makeText(MyBankInfo.this, "异常："+e.getMessage(), Toast.LENGTH_SHORT).show();
								}
							}
						}
					});


				}
			});


			imgFanHui = (ImageView) findViewById(R.id.imgBack);
			imgFanHui.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

		}
}
