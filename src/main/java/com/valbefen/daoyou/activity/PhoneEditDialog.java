/*
 * Rebinds the user's phone number: the dialog opens with the stored number filled in, requests a
 * verification code for the typed number, then submits the number and code together with the
 * stored uid and login id. Both server calls show the host activity's progress indicator, and each
 * response handler hides it before doing anything else. Only a success code of 0 from the update
 * stores the new number, notifies the registered listener and closes the dialog; every other
 * outcome leaves the dialog open and shows a toast.
 */
package com.valbefen.daoyou.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.valbefen.daoyou.AppPref;
import com.valbefen.daoyou.R;
import com.valbefen.daoyou.server.ServerManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;

import org.json.JSONObject;

public class PhoneEditDialog extends Dialog {

	/**
	 * Must be a BaseActivity, because every click and response casts it to show or hide progress;
	 * any other Context throws ClassCastException.
	 */
	private Context mContext = null;
	private EditText editShouJiHao;
	private EditText editYanZhengMa;
	private ImageView imgGuanBi;
	private Button btnQueDing;
	private Button btnYanZhengMa;

	/**
	 * Set on each submit click before validation, so it can hold an empty or rejected number; it
	 * stays null until the first submit.
	 */
	private String szPhone;
	/**
	 * Kept here instead of being passed to Dialog, so closing with the close icon never invokes
	 * it; only a successful update does.
	 */
	public DialogInterface.OnDismissListener dismissListener = null;

	public PhoneEditDialog(Context context) {
		super(context);
		mContext = context;
	}
	
	// 加载提交对话框
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_phone_edit);

		// Passes the screen width and height for the root layout before any view is looked up.
		Point screenSize = CommonUtils.getScreenSize(mContext.getApplicationContext());
		ResolutionSet._instance.iterateChild(
				findViewById(R.id.rlParentLayout), screenSize.x, screenSize.y);

		// Must run after setContentView, or every findViewById returns null and the listener calls
		// throw.
		initControl();
	}

	private void initControl() {
		editShouJiHao = (EditText) findViewById(R.id.editShouJiHao);
		editShouJiHao.setText(AppPref.getPhoneNum(mContext));
		
		editYanZhengMa = (EditText) findViewById(R.id.editYanZhengMa);
		imgGuanBi = (ImageView) findViewById(R.id.imgGuanBi);
		imgGuanBi.setOnClickListener(onClickListener);
		btnQueDing = (Button) findViewById(R.id.btnUpload);
		btnQueDing.setOnClickListener(onClickListener);
		btnYanZhengMa = (Button) findViewById(R.id.btnHuoQuYanZhengMa);
		btnYanZhengMa.setOnClickListener(onClickListener);
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btnHuoQuYanZhengMa:
				String phone = editShouJiHao.getText().toString();
				// Only an empty field is rejected; spaces or malformed numbers still go to the
				// server.
				if (phone.length() < 1) {
					CommonUtils.showToast(mContext, mContext.getString(R.string.err_insert_shoujihao));
					editShouJiHao.requestFocus();
					return;
				}

				((BaseActivity) mContext).showProgress();

				ServerManager.getAuthCode(get_authcode_handler, phone);
				
				break;
			case R.id.btnUpload:
				szPhone = editShouJiHao.getText().toString();
				if (szPhone.length() < 1) {
					CommonUtils.showToast(mContext, mContext.getString(R.string.shuruxinbangdingshoujihao_hint));
					editShouJiHao.requestFocus();
					return;
				}

				String authcode = editYanZhengMa.getText().toString();
				if (authcode.length() < 1) {
					CommonUtils.showToast(mContext, mContext.getString(R.string.shuruyanzhengma_hint));
					editYanZhengMa.requestFocus();
					return;
				}

				((BaseActivity) mContext).showProgress();

				ServerManager.updateUserPhone(update_userinfo_handler,
						AppPref.getUid(mContext), AppPref.getLoginid(mContext), szPhone, authcode);
				break;
			case R.id.imgGuanBi:
				dismiss();
				break;
			}
		}
	};

	// 验证码获取处理
	private AsyncHttpResponseHandler get_authcode_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String response) {

			((BaseActivity) mContext).hideProgress();

			super.onSuccess(response);

			try {
				JSONObject jsonObject = new JSONObject(response);
				// getInt throws when "success" is absent, which ends in the parse-error toast. A
				// value of 0 shows nothing, and any other value shows the server's msg; a missing
				// msg also ends in the parse-error toast.
				int sucess = jsonObject.getInt("success");
				if (sucess != 0)
				{
					CommonUtils.showToast(mContext, jsonObject.getString("msg"));
				}
			} catch (Exception e) {
				CommonUtils.showToast(mContext, mContext.getResources()
						.getString(R.string.err_servicedata_parse));
			}

		}

		@Override
		public void onFailure(Throwable error, String content) {

			((BaseActivity) mContext).hideProgress();

			super.onFailure(error, content);

			CommonUtils.showToast(mContext, mContext.getResources()
					.getString(R.string.err_network_connect));

		}
	};

	private AsyncHttpResponseHandler update_userinfo_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String response) {

			((BaseActivity) mContext).hideProgress();

			super.onSuccess(response);

			try {
				JSONObject jsonObject = new JSONObject(response);
				int sucess = jsonObject.getInt("success");
				// 0 means the number is bound, 3 means the code did not match, and any other value
				// shows the server's msg.
				if (sucess == 0) {
					// Saves the number that was sent and bound, not the field's current text.
					AppPref.setPhoneNum(mContext, szPhone);
					// The listener gets this dialog before dismiss() runs, so it can still read
					// getPhoneNum().
					if (dismissListener != null) dismissListener.onDismiss(PhoneEditDialog.this);
					
					dismiss();
				} 
				else if (sucess == 3)
				{
					CommonUtils.showToast(mContext, mContext.getResources()
							.getString(R.string.err_authcode_notequal));
				}
				else {
					CommonUtils.showToast(mContext, jsonObject.getString("msg"));
				}
			} catch (Exception e) {
				CommonUtils.showToast(mContext, mContext.getResources()
						.getString(R.string.err_servicedata_parse));
			}

		}

		@Override
		public void onFailure(Throwable error, String content) {

			((BaseActivity) mContext).hideProgress();

			super.onFailure(error, content);

			CommonUtils.showToast(mContext, mContext.getResources()
					.getString(R.string.err_network_connect));

		}
	};

	/**
	 * After a successful update, this returns the same value that was saved to AppPref.
	 */
	public String getPhoneNum() {
		return szPhone;
	}

	@Override
	public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}
}
