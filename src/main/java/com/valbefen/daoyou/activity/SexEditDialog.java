/*
 * Lets the user pick a gender, 0 or 1, in a dialog and saves it to the server and then to AppPref.
 * The choice starts from AppPref.getGender, row taps change nGender and the highlight, and the
 * confirm button sends nGender to ServerManager.updateUserInfo together with the uid, login id,
 * age and address read from AppPref. Only when the server answers with success 0 is the gender
 * stored locally, the listener passed to setOnDismissListener called and the dialog closed. The
 * context is cast to BaseActivity for the progress indicator, so it must be one.
 */
package com.valbefen.daoyou.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbefen.daoyou.AppPref;
import com.valbefen.daoyou.R;
import com.valbefen.daoyou.server.ServerManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;

import org.json.JSONObject;

public class SexEditDialog extends Dialog {
    private Context mContext = null;
    private RelativeLayout rlNanZi;
    private RelativeLayout rlNvZi;
    private TextView txtNanZi;
    private TextView txtNvZi;

    private ImageView imgNanZi;
    private ImageView imgNvZi;
    private ImageView imgGuanBi;

    private Button btnQueDing;
/**
 * Current choice: 0 highlights the rlNanZi row and 1 the rlNvZi row; it starts from the stored
 * value and is what the confirm button sends.
 */
private int nGender = 0;
    public SexEditDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_sex_edit);

        // 分辨率适配处理
        Point scrSize = CommonUtils.getScreenSize(mContext.getApplicationContext());
        // The layout is scaled to the screen size before initControl looks up the controls.
        ResolutionSet._instance.iterateChild(this.findViewById(R.id.rlParentLayout),scrSize.x,scrSize.y);

        // 控件初始化
        initControl();
    }


    /**
     * 控件の初期化処理
     */
    private void initControl() {
        rlNanZi = (RelativeLayout) findViewById(R.id.rlNanZi);
        rlNanZi.setOnClickListener(onClickListener);
        rlNvZi = (RelativeLayout) findViewById(R.id.rlNvZi);
        rlNvZi.setOnClickListener(onClickListener);

        txtNanZi = (TextView) findViewById(R.id.txtNanZi);
        txtNvZi = (TextView) findViewById(R.id.txtNvZi);

        imgNanZi = (ImageView) findViewById(R.id.imgNanZi);
        imgNvZi = (ImageView) findViewById(R.id.imgNvZi);

        imgGuanBi = (ImageView) findViewById(R.id.imgGuanBi);
        imgGuanBi.setOnClickListener(onClickListener);

        btnQueDing = (Button) findViewById(R.id.btnUpload);
        btnQueDing.setOnClickListener(onClickListener);

        // A stored value other than 0 or 1 highlights neither row and is sent unchanged unless a
        // row is tapped first.
        nGender = AppPref.getGender(mContext);
        if (nGender == 0) {
            txtNanZi.setTextColor(mContext.getResources().getColor(R.color.daoyou_basecolor));
            txtNvZi.setTextColor(mContext.getResources().getColor(R.color.daoyou_disablecolor));
            imgNanZi.setVisibility(View.VISIBLE);
            imgNvZi.setVisibility(View.INVISIBLE);
        } else if(nGender == 1) {
            txtNanZi.setTextColor(mContext.getResources().getColor(R.color.daoyou_disablecolor));
            txtNvZi.setTextColor(mContext.getResources().getColor(R.color.daoyou_basecolor));
            imgNanZi.setVisibility(View.INVISIBLE);
            imgNvZi.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onClick事件响应
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.imgGuanBi:
                    // Closing here saves nothing and does not call dismissListener.
                    dismiss();
                    break;
                case R.id.rlNanZi:
                {
                    nGender = 0;
                    txtNanZi.setTextColor(mContext.getResources().getColor(R.color.daoyou_basecolor));
                    txtNvZi.setTextColor(mContext.getResources().getColor(R.color.daoyou_disablecolor));
                    imgNanZi.setVisibility(View.VISIBLE);
                    imgNvZi.setVisibility(View.INVISIBLE);
                }
                    break;
                case R.id.rlNvZi:
                {
                    nGender = 1;
                    txtNanZi.setTextColor(mContext.getResources().getColor(R.color.daoyou_disablecolor));
                    txtNvZi.setTextColor(mContext.getResources().getColor(R.color.daoyou_basecolor));
                    imgNanZi.setVisibility(View.INVISIBLE);
                    imgNvZi.setVisibility(View.VISIBLE);
                }
                    break;

                // The progress indicator is shown on the owning activity and hidden again in both
                // callbacks of update_userinfo_handler; a context that is not a BaseActivity
                // throws ClassCastException here.
                case R.id.btnUpload:
                {
                    ((BaseActivity)mContext).showProgress();
                    // 设定信息提交到服务器
                    ServerManager.updateUserInfo(update_userinfo_handler, AppPref.getUid(mContext), AppPref.getLoginid(mContext), nGender, AppPref.getAge(mContext), AppPref.getAddress(mContext));
                }
                    break;
            }
        }
    };



    /**
     * Any success value other than 0 shows the server's msg text and keeps the dialog open, so the
     * user can try again.
     */
    private AsyncHttpResponseHandler update_userinfo_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            ((BaseActivity)mContext).hideProgress();
            super.onSuccess(content);
//		{"success": 0, "msg": ""}
            try {
                JSONObject jsonRoot = new JSONObject(content);
                int nSuccess = jsonRoot.getInt("success");

                if(nSuccess == 0) {
                    AppPref.setGender(mContext, nGender);
                    // The listener is called here directly because setOnDismissListener below
                    // keeps it instead of registering it with Dialog. Closing with imgGuanBi does
                    // not call it.
                    if (dismissListener != null) dismissListener.onDismiss(SexEditDialog.this);
                    dismiss();
                } else {
                    CommonUtils.showToast(mContext, jsonRoot.getString("msg"));
                }
            } catch (Exception e) {
                // An unparsable reply shows a parse-error toast and leaves both the dialog and the
                // stored gender as they were.
                CommonUtils.showToast(mContext, mContext.getResources().getString(R.string.err_servicedata_parse));
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            ((BaseActivity)mContext).hideProgress();
            super.onFailure(error, content);
            // On a network failure the dialog stays open and nothing is saved.
            CommonUtils.showToast(mContext, mContext.getResources().getString(R.string.err_network_connect));
        }
    };

/**
 * Returns the current selection, which may not have been saved yet.
 */
public int getGender()
{
    return nGender;
}

    /**
     * 关闭dlg事件
     */
    public DialogInterface.OnDismissListener dismissListener = null;
    /**
     * A second call replaces the stored listener, and passing null removes it.
     */
    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }
}
