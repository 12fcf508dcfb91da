/*
 * Shows an account-and-password login screen. onCreate wires the inputs, the screen links and the
 * login button. The button checks that both fields are non-empty, shows progress and sends the
 * credentials with the JPush registration ID through ServerManager.loginWithAccount to
 * login_handler. When the reply's success code is 0, login_handler stores the returned user fields
 * in AppPref, marks the user logged in, registers the device token and closes the screen;
 * otherwise it shows the server's message. initResolution rescales the layout once the screen size
 * is known, keeping that size in the inherited mScrSize.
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

import org.json.JSONObject;

public class LoginAccountActivity extends BaseActivity {
    private Context mContext;
    private EditText editZhangHu;
    private EditText editMiMa;

    private TextView txtZhuCe;
    private TextView txtYanZhengMaDengLu;
    private TextView txtWangJiMiMa;

    private Button btnDengLu;
    private Button btnPasswordShow;
    private ImageView imgFanHui;

    private boolean bPasswordShow = false;

    /**
     * Characters that special_character_filter strips from the account field; they are matched one
     * by one with indexOf, so the string's order does not matter.
     */
    private String blockCharacterSet = "~#^|$%&*!@+-/().,";
    // Drops the blocked special characters from the input
    private InputFilter special_character_filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                if (blockCharacterSet.indexOf(source.charAt(i)) < 0) kept.append(source.charAt(i));
            }
            // Returning null tells the framework to accept the insertion unchanged, so spans on
            // source survive; the shortened builder is returned only when something was dropped,
            // as with "ab" (2 chars) against 3 inserted.
            return kept.length() == end - start ? null : kept;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_login_account);

        mContext = this;
        editZhangHu = (EditText)findViewById(R.id.editZhangHu);

        // Filters run in array order, so the 11-character cap is applied before blocked characters
        // are removed. With 10 chars already present, pasting "#12" is cut to "#" by the length
        // filter, and the special filter then drops it, so nothing is inserted.
        InputFilter[] FilterArray = new InputFilter[2];
        FilterArray[0] = new InputFilter.LengthFilter(11);
        FilterArray[1] = special_character_filter;

        editZhangHu.setFilters(FilterArray);

        editMiMa = (EditText)findViewById(R.id.editMiMa);

        txtZhuCe = (TextView)findViewById(R.id.txtZhuCe);
        txtZhuCe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SignupActivity.class);

                intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
                // Stores the opposite animation direction on this screen's own launching intent,
                // while the new screen gets the cover-from-right direction.
                getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());

                startActivity(intent);
                // This screen is finished after launching signup, so going back from signup does
                // not return here.
                finish();

                // Called after startActivity and finish so the slide-in/slide-out pair replaces
                // the default transition.
                LoginAccountActivity.this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        txtYanZhengMaDengLu = (TextView)findViewById(R.id.txtYanZhengMaDengLu);
        txtYanZhengMaDengLu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LoginPhoneActivity.class);

                intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
                getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());

                startActivity(intent);
                finish();

                LoginAccountActivity.this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        txtWangJiMiMa = (TextView)findViewById(R.id.txtWangJiMiMa);
        txtWangJiMiMa.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PasswordForgetActivity.class);

                intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
                getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());

                // Unlike the other two links, this one does not call finish, so back from the
                // password screen returns to this login form.
                startActivity(intent);

                LoginAccountActivity.this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        imgFanHui = (ImageView)findViewById(R.id.imgBack);
        imgFanHui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the inherited nAuthBtnEnableCount to 0 before the screen closes.
                nAuthBtnEnableCount = 0;
                finish();
            }
        });

        btnDengLu = (Button)findViewById(R.id.btnDengLu);
        btnDengLu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strZhangHu = editZhangHu.getText().toString();
                String strMiMa = editMiMa.getText().toString();

                // Only emptiness is checked, so an account or password made of spaces is still
                // sent to the server.
                if(strZhangHu.length() < 1) {
                    CommonUtils.showToast(mContext, getString(R.string.err_insert_shoujihao));
                    editZhangHu.requestFocus();
                } else if(strMiMa.length() < 1) {
                    CommonUtils.showToast(mContext, getString(R.string.err_insert_mima));
                    editMiMa.requestFocus();
                } else {
                    // The push registration ID goes with the login request so the server can link
                    // this device to the account.
                    String registrationID = JPushInterface.getRegistrationID(getApplicationContext());

                    // Progress is shown before the request; both login_handler callbacks hide it,
                    // so every reply clears it.
                    showProgress();
                    ServerManager.loginWithAccount(login_handler, strZhangHu, strMiMa, registrationID);
                }
            }
        });

        btnPasswordShow = (Button)findViewById(R.id.btnPasswordShow);
        btnPasswordShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag, so taps alternate between visible and masked.
                bPasswordShow = !bPasswordShow;

                if(bPasswordShow) {
                    // Plain text class without the password variation shows the password.
                    editMiMa.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    // Adding the password variation masks the characters again.
                    editMiMa.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
            }
        });

        initResolution();
    }

    // Rescales the layout children whenever the screen size is first known or changes
    private void initResolution() {
        RelativeLayout rlParentLayout = (RelativeLayout)findViewById(R.id.rlParentLayout);

        ViewTreeObserver vto = rlParentLayout.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Point tmpScrSize = getScreenSize();
                boolean bLayoutUpdate = false;

                // A size of 0,0 means no size has been recorded yet, so the first layout pass
                // always rescales.
                if(mScrSize.x == 0 && mScrSize.y == 0) {
                    bLayoutUpdate = true;
                    mScrSize = tmpScrSize;
                } else if(mScrSize.x != tmpScrSize.x || mScrSize.y != tmpScrSize.y) {
                    bLayoutUpdate = true;
                    mScrSize = tmpScrSize;
                }

                if(bLayoutUpdate) {
                    // Posts the rescale as a separate task instead of running it inside the layout
                    // callback.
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

    /**
     * Receives the login reply; each call to onSuccess or onFailure hides the progress shown
     * before the request.
     */
    private AsyncHttpResponseHandler login_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            hideProgress();
            super.onSuccess(content);

            try {
                JSONObject response = new JSONObject(content);

                // A success value of 0 means the login was accepted; any other value makes the
                // branch below show the server's "msg" text.
                int nRet = response.getInt("success");
                if(nRet == 0) {
                    STUserInfo userInfo;
                    JSONObject data = response.getJSONObject("data");

                    userInfo = STUserInfo.decodeFromJSON(data);

                    // The user fields are written to AppPref before the login flag, so the flag is
                    // set only after the stored profile fields.
                    AppPref.setUid(mContext, userInfo.uid);
                    AppPref.setLoginid(mContext, userInfo.login_uid);
                    AppPref.setUserid(mContext, userInfo.userid);
                    AppPref.setPassword(mContext, userInfo.pwd);
                    AppPref.setPhoneNum(mContext, userInfo.phone);
                    AppPref.setYqshouji(mContext, userInfo.yqshouji);
                    AppPref.setGender(mContext, userInfo.gender);
                    AppPref.setAge(mContext, userInfo.age);

                    AppPref.setExpireDate(mContext, userInfo.vip_expire);
                    AppPref.setIsVip(mContext, userInfo.is_vip);

                    AppPref.setAvatar(mContext, userInfo.avatar);
                    AppPref.setAddress(mContext, userInfo.address);

                    AppPref.setIsLogin(mContext, true);
                    // Mode 0 is stored for this account-password login.
                    AppPref.setLoginMode(mContext, 0);

                    // Its reply goes to register_devicetoken_handler, which adds nothing to the
                    // default handling, so its outcome does not change this flow.
                    ServerManager.registerDeviceToken(register_devicetoken_handler, userInfo.uid, userInfo.login_uid, 1, CommonUtils.getAndroidID(mContext));

                    // The screen closes only after the preferences are saved and the token request
                    // has started.
                    finish();
                } else {
                    String resMessage;

                    resMessage = response.getString("msg");
                    CommonUtils.showToast(mContext, resMessage);
                }
            } catch(Exception e) {
                CommonUtils.showToast(mContext, getResources().getString(R.string.err_servicedata_parse));
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            hideProgress();
            super.onFailure(error, content);

            // Every network failure shows the same generic connection toast; error and content are
            // not shown to the user.
            CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
        }
    };

    /**
     * Overrides both callbacks only to call the defaults, so the device-token result is not acted
     * on here.
     */
    private AsyncHttpResponseHandler register_devicetoken_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            super.onSuccess(content);
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
        }
    };
}
