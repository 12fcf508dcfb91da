/*
 * Lets the signed-in user change their password. The confirm button checks the three fields
 * against the password stored in AppPref and, if every check passes, sends the new password
 * through ServerManager.updateUserPwd. The reply arrives in update_pwd_handler, which hides the
 * progress indicator. On success it stores the new password locally and closes the screen;
 * otherwise it shows the server's message or a generic one. A layout listener rescales the view
 * tree whenever the screen size changes.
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

import com.valbefen.daoyou.AppPref;
import com.valbefen.daoyou.R;
import com.valbefen.daoyou.server.ServerManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;

import org.json.JSONObject;

public class PasswordEditActivity extends BaseActivity {
	private Context mContext = null;
	private ImageView imgFanHui;
	private Button btnQueDing;
	private EditText editYuanMiMa, editXinMiMa, editQueRenMiMa;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_password_edit);
		mContext = this;
		initControls();
		initResolution();
	}

	private void initResolution() {
		LinearLayout rlParentLayout = (LinearLayout) findViewById(R.id.rlParentLayout);
		ViewTreeObserver vto = rlParentLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Point pp = getScreenSize();
				boolean bChanged = false;
				// A size of 0x0 means it is not yet known. A first layout or any change in size
				// triggers a rescale, and an unchanged size does nothing.
				if (mScrSize.x == 0 && mScrSize.y == 0) {
					mScrSize = pp;
					bChanged = true;
				} else if (mScrSize.x == pp.x && mScrSize.y == pp.y) {

				} else {
					mScrSize = pp;
					bChanged = true;
				}

				if (bChanged) {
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
		editYuanMiMa = (EditText) findViewById(R.id.editYuanMiMa);
		editXinMiMa = (EditText) findViewById(R.id.editXinMiMa);
		editQueRenMiMa = (EditText) findViewById(R.id.editQueRenMiMa);
		btnQueDing = (Button) findViewById(R.id.btnUpload);
		btnQueDing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String str_yuanmima = editYuanMiMa.getText().toString();
				String str_xinmima = editXinMiMa.getText().toString();
				String str_querenmima = editQueRenMiMa.getText().toString();
				String real_pwd = AppPref.getPassword(mContext);
				// An empty stored password means there is none to confirm, so the old-password
				// field may then be left empty.
				boolean bNeedPwd = (real_pwd.length() > 0);

				// Each check shows one toast and returns, so only the first failing rule is
				// reported.
				if (bNeedPwd && str_yuanmima.length() < 1) {
					CommonUtils.showToast(mContext,
							getString(R.string.err_insert_yuanmima));
					editYuanMiMa.requestFocus();
					return;
				}

				// This is an exact comparison with the stored value; with an empty stored
				// password, only an empty old-password entry passes.
				if (!str_yuanmima.equals(real_pwd)) {
					CommonUtils.showToast(mContext,
							getString(R.string.err_invalid_curpwd));
					return;
				}

				if (str_xinmima.length() < 1) {
					CommonUtils.showToast(mContext,
							getString(R.string.err_insert_mima));
					editXinMiMa.requestFocus();
					return;
				}

				if (str_querenmima.length() < 1) {
					CommonUtils.showToast(mContext,
							getString(R.string.err_insert_mima));
					editQueRenMiMa.requestFocus();
					return;
				}

				// The format rules live in CommonUtils.validPassword and are checked only after
				// both new fields are non-empty.
				if (!CommonUtils.validPassword(str_xinmima)) {
					CommonUtils.showToast(mContext,
							getString(R.string.err_invalid_pwd));
					editXinMiMa.requestFocus();
					return;
				}

				if (!str_xinmima.equals(str_querenmima)) {
					CommonUtils.showToast(mContext,
							getString(R.string.err_nomatch_pwd));
					return;
				}

				// The progress indicator stays up until onSuccess or onFailure in
				// update_pwd_handler hides it. The login id is turned into a string by
				// concatenation.
				showProgress();
				ServerManager.updateUserPwd(update_pwd_handler,
						AppPref.getUid(mContext),
						AppPref.getLoginid(mContext) + "", str_xinmima);
			}
		});

		imgFanHui = (ImageView) findViewById(R.id.imgBack);
		imgFanHui.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// 修改密码
	private AsyncHttpResponseHandler update_pwd_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String response) {
			hideProgress();
			super.onSuccess(response);

			try {
				JSONObject jdata = new JSONObject(response);
				// A success value of 0 means the change was accepted; any other value shows the
				// server's msg text.
				int nRet = jdata.getInt("success");
				if (nRet != 0) {
					CommonUtils.showToast(mContext, jdata.getString("msg"));
				} else {
					// The new password is read again from the field when the reply arrives and
					// saved, so later old-password checks compare against it.
					AppPref.setPassword(mContext, editXinMiMa.getText()
							.toString());
					CommonUtils.showToast(mContext,
							getResources().getString(R.string.scc_update_pwd));
					finish();
				}
			} catch (Exception e) {
				CommonUtils.showToast(mContext, getResources().getString(
						R.string.err_servicedata_parse));
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			// Network or HTTP failures leave the stored password unchanged.
			hideProgress();
			super.onFailure(error, content);
			CommonUtils.showToast(mContext,
					getResources().getString(R.string.err_network_connect));
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}
}
