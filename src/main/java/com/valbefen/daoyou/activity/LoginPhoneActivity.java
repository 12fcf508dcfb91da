/*
 * Signs a user in with a phone number and a one-time verification code, and links to signup,
 * password login and password recovery. Requesting a code calls the server, disables the request
 * button and starts two repeating timers whose tasks post to the UI thread: one runs
 * runnableDecreaseAuthBtnCount, and the other runs runnableRefreshText, which rewrites the button
 * label from nAuthBtnEnableCount and re-enables the button at zero. onCreate reads that counter
 * again, so a screen created while it is still positive shows the disabled label and gets a fresh
 * refresh timer. A successful login response is copied field by field into AppPref, then a
 * device-token registration is sent and the screen closes.
 */
package com.valbefen.daoyou.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputFilter;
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

/**
 * 手机登录界面
 */
public class LoginPhoneActivity extends BaseActivity {
    private Context mContext = null;
    private EditText editShouJiHao, editYanZhengMa;
    private Button btnHuoQuYanZhengMa, btnDengLu;
    private TextView txtZhuCe, txtMiMaDengLu, txtWangJiMiMa;

    private ImageView imgFanHui;
    /**
     * Static, so one refresh timer is shared by every instance of this screen; onCreate cancels
     * the previous timer before it replaces it.
     */
    public static Timer timerRefreshAuthBtn = new Timer();


    /**
     * Characters that special_character_filter strips from the phone field.
     */
    private String blockCharacterSet = "~#^|$%&*!@+-/().,";

    private InputFilter special_character_filter = new InputFilter() {

        // Returns null to accept the typed text unchanged, or a copy with each blocked character
        // removed; for example pasting "138-0013" gives "1380013", while typing "13800" returns
        // null.
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                if (blockCharacterSet.indexOf(source.charAt(i)) < 0) kept.append(source.charAt(i));
            }
            return kept.length() == end - start ? null : kept;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_login_phone);

        mContext = this;

        editShouJiHao = (EditText) findViewById(R.id.editShouJiHao);
        // Filters run in array order, so the length is capped at 11 characters before blocked
        // symbols are stripped.
        InputFilter[] filters = new InputFilter[2];
        filters[0] = new InputFilter.LengthFilter(11);
        filters[1] = special_character_filter;
        editShouJiHao.setFilters(filters);
        imgFanHui = (ImageView) findViewById(R.id.imgBack);
        imgFanHui.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clearing the counter means the next instance of this screen starts with the
                // button enabled, and a refresh task that is still ticking cancels its timer on
                // its next run.
                nAuthBtnEnableCount = 0;
                finish();
            }
        });

        // 获取验证码
        btnHuoQuYanZhengMa = (Button) findViewById(R.id.btnHuoQuYanZhengMa);
        btnHuoQuYanZhengMa.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String strPhoneNum = editShouJiHao.getText().toString();

                // Only emptiness is checked; the length filter caps the number at 11 characters,
                // but no minimum length or format is enforced.
                if (strPhoneNum.length() < 1) {
                    CommonUtils.showToast(mContext, getString(R.string.err_insert_shoujihao));
                    editShouJiHao.requestFocus();
                    return;
                }

                // get_authcode_handler hides the progress indicator on both success and failure.
                showProgress();
                ServerManager.getAuthCode(get_authcode_handler, strPhoneNum);

                // 60秒中，验证码按钮不可使用
                nAuthBtnEnableCount = 60;
                // With the counter at 60, the label shows the chongxinfasong text formatted with
                // 60 at once, before either timer has run.
                btnHuoQuYanZhengMa.setEnabled(false);
                btnHuoQuYanZhengMa.setText(String.format(getString(R.string.chongxinfasong), nAuthBtnEnableCount));

                // Both timer tasks only call runOnUiThread, so their runnables touch the button on
                // the UI thread.
                timerDecreaseAuthBtnCount = new Timer();
                final TimerTask timerTaskDecrease = new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(runnableDecreaseAuthBtnCount);
                    }
                };
                // A delay of 0 runs the first tick at once, then one tick every
                // TIME_INTERVAL_REFRESH_AUTHBTN milliseconds.
                timerDecreaseAuthBtnCount.schedule(timerTaskDecrease, 0, TIME_INTERVAL_REFRESH_AUTHBTN);

                // 按钮上的文字刷新定时器
                timerRefreshAuthBtn = new Timer();
                final TimerTask timerTaskRefreshText = new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(runnableRefreshText);
                    }
                };
                timerRefreshAuthBtn.schedule(timerTaskRefreshText, 0, TIME_INTERVAL_REFRESH_AUTHBTN);

            }
        });

        // 登录按钮
        btnDengLu = (Button) findViewById(R.id.btnDengLu);
        btnDengLu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String strPhoneNum = editShouJiHao.getText().toString();
                String strAuthCode = editYanZhengMa.getText().toString();

                if (strPhoneNum.length() < 1) {
                    CommonUtils.showToast(mContext, getString(R.string.err_insert_shoujihao));
                    editShouJiHao.requestFocus();
                    return;
                }

                if (strAuthCode.length() < 1) {
                    CommonUtils.showToast(mContext, getString(R.string.err_insert_yanzhengma));
                    editYanZhengMa.requestFocus();
                    return;
                }
                // The push registration ID is sent along with the phone number and the code.
                String registratonID = JPushInterface.getRegistrationID(getApplicationContext());

                showProgress();
                ServerManager.loginWithPhoneNum(login_handler, strPhoneNum, strAuthCode,registratonID);

            }
        });

        // 注册
        txtZhuCe = (TextView) findViewById(R.id.txtZhuCe);
        txtZhuCe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The new screen's intent is tagged to cover from the right, and this screen's own
                // intent with the opposite direction; overridePendingTransition runs after
                // finish() to slide right-in and left-out.
                nAuthBtnEnableCount = 0;

                Intent intent = new Intent(mContext, SignupActivity.class);
                intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
                getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                startActivity(intent);
                finish();

                overridePendingTransition(R.anim.right_in,  R.anim.left_out);
            }
        });

        // 密码登录
        txtMiMaDengLu = (TextView) findViewById(R.id.txtMiMaDengLu);
        txtMiMaDengLu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                nAuthBtnEnableCount = 0;

                Intent intent = new Intent(mContext, LoginAccountActivity.class);
                intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
                getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        // 忘记密码
        txtWangJiMiMa = (TextView) findViewById(R.id.txtWangJiMiMa);
        txtWangJiMiMa.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Unlike the signup and password-login links, this one does not call finish(), so
                // this screen stays under the recovery screen, although the counter is still
                // reset.
                nAuthBtnEnableCount = 0;

                Intent intent = new Intent(mContext, PasswordForgetActivity.class);
                intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
                getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                startActivity(intent);

                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        editShouJiHao = (EditText) findViewById(R.id.editShouJiHao);
        editYanZhengMa = (EditText) findViewById(R.id.editYanZhengMa);

        // Restores the countdown on creation; for example, reopening with 35 left shows the button
        // disabled with 35 and restarts only the label refresh timer, not the decrease timer.
        if (nAuthBtnEnableCount > 0) {

            // 获取验证码按钮设置
            btnHuoQuYanZhengMa.setEnabled(false);
            btnHuoQuYanZhengMa.setText(String.format(getString(R.string.chongxinfasong), nAuthBtnEnableCount));

            // 按钮上的文字刷新定时器 (the previous instance's is stopped before it is replaced)
            timerRefreshAuthBtn.cancel();
            timerRefreshAuthBtn = new Timer();
            final TimerTask timerTaskRefreshText = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(runnableRefreshText);
                }
            };
            timerRefreshAuthBtn.schedule(timerTaskRefreshText, 0, TIME_INTERVAL_REFRESH_AUTHBTN);

        }
        initResolution();
    }


    private void initResolution() {
        final RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlParentLayout);
        rl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Point size = getScreenSize();

                boolean changed = false;

                // Global layout fires on every layout pass, so children are rescaled only on the
                // first pass (mScrSize still 0x0) or after a size change; for example, a first
                // pass at 1080x1920 stores that size and rescales, and later passes at 1080x1920
                // do nothing.
                if (mScrSize.x == 0 && mScrSize.y == 0) {
                    mScrSize = size;
                    changed = true;
                } else if (mScrSize.x != size.x || mScrSize.y != size.y) {
                    mScrSize = size;
                    changed = true;
                }

                if (changed) {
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

    /**
     * 登录时，带手机号验证
     */
    private AsyncHttpResponseHandler login_handler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String data) {
            // The progress indicator is hidden first, so it closes even when parsing below throws.
            hideProgress();
            super.onSuccess(data);
            try {
                JSONObject obj = new JSONObject(data);
                int nErrCode = obj.getInt("success");
                // A "success" value of 0 means the login succeeded; any other value is an error,
                // and its "msg" is shown.
                if (nErrCode == 0) {
                    // The "data" object is decoded once, and each field is saved to AppPref before
                    // isLogin is set to true.
                    STUserInfo userinfo = STUserInfo.decodeFromJSON(obj.getJSONObject("data"));
                    AppPref.setUid(mContext, userinfo.uid);
                    AppPref.setLoginid(mContext, userinfo.login_uid);
                    AppPref.setUserid(mContext, userinfo.userid);
                    AppPref.setPassword(mContext, userinfo.pwd);
                    AppPref.setPhoneNum(mContext, userinfo.phone);
                    AppPref.setYqshouji(mContext, userinfo.yqshouji);
                    AppPref.setGender(mContext, userinfo.gender);
                    AppPref.setAge(mContext, userinfo.age);
                    AppPref.setExpireDate(mContext, userinfo.vip_expire);
                    AppPref.setIsVip(mContext, userinfo.is_vip);
                    AppPref.setAvatar(mContext, userinfo.avatar);
                    AppPref.setAddress(mContext, userinfo.address);
                    AppPref.setIsLogin(mContext, true);
                    AppPref.setLoginMode(mContext,1);

                    //INFO 推送服务


                    ServerManager.registerDeviceToken(register_devicetoken_handler,
                            userinfo.uid,
                            userinfo.login_uid,
                            1,
                            CommonUtils.getAndroidID(mContext));

                    // The screen closes right after the token request is sent;
                    // register_devicetoken_handler does not act on the result, so the login stands
                    // either way.
                    finish();
                } else {
                    CommonUtils.showToast(mContext, obj.getString("msg"));
                }

            } catch (Exception e) {
                // Any exception here, such as a missing "success", "data" or "msg" key or a decode
                // failure, shows the parse-error toast.
                CommonUtils.showToast(mContext, getResources().getString(R.string.err_servicedata_parse));
            }

        }

        @Override
        public void onFailure(Throwable error, String content) {
            // Transport failures close the progress indicator and show a generic network error;
            // the response content is not shown.
            hideProgress();
            super.onFailure(error, content);
            CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
        }
    };

    /**
     * Device Token 推送服务器
     */
    private AsyncHttpResponseHandler register_devicetoken_handler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String data) {
            // Both callbacks only defer to the base handler; the registration outcome is not
            // checked.
            super.onSuccess(data);
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
        }
    };


    /**
     * 获取验证码
     */
    private AsyncHttpResponseHandler get_authcode_handler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String data) {
            hideProgress();
            super.onSuccess(data);
            try {
                JSONObject obj = new JSONObject(data);
                int nErrCode = obj.getInt("success");
                // Only a non-zero "success" is reported, with the server's "msg"; the countdown
                // that the click started keeps running either way.
                if (nErrCode != 0) {
                    CommonUtils.showToast(mContext, obj.getString("msg"));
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
    public void onResume() {
        super.onResume();
    }

    /**
     * 刷新计时时钟
     */
    private Runnable runnableRefreshText = new Runnable() {
        @Override
        public void run() {
            // At or below zero, the shared refresh timer is cancelled and the button gets its
            // original label back; otherwise the remaining count is shown, e.g. 42 gives the
            // chongxinfasong text formatted with 42.
            if (nAuthBtnEnableCount <= 0) {
                timerRefreshAuthBtn.cancel();
                btnHuoQuYanZhengMa.setEnabled(true);
                btnHuoQuYanZhengMa.setText(getString(R.string.huoquyanzhengma));
            } else {
                btnHuoQuYanZhengMa.setText(String.format(getString(R.string.chongxinfasong), nAuthBtnEnableCount));
            }
        }
    };
}
