/*
 * Dialog for a user who is not logged in, with a close icon and a confirm button. The layout is
 * scaled once in onCreate from the application's screen size. The listener given to
 * setOnDismissListener is kept in a field instead of being handed to Dialog, so it runs only when
 * the confirm button is tapped.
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

import com.valbefen.daoyou.R;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;

/**
 * 用户没有登录时的对话框
 */
public class LoginRequestDialog extends Dialog {

    public Context mContext = null;

    private ImageView imgGuanBi;
    private Button btnQueDing;


    public DialogInterface.OnDismissListener dismissListener = null;

    public LoginRequestDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dlg_login_request);

        // Scaling happens once at creation and does not follow later layout changes.
        Point size = CommonUtils.getScreenSize(mContext.getApplicationContext());
        ResolutionSet._instance.iterateChild(findViewById(R.id.rlParentLayout), size.x, size.y);

        initControl();
    }

    private void initControl() {

        imgGuanBi = (ImageView) findViewById(R.id.imgGuanBi);
        imgGuanBi.setOnClickListener(onClickListener);

        btnQueDing = (Button) findViewById(R.id.btnUpload);
        btnQueDing.setOnClickListener(onClickListener);

    }

    /**
     * 按钮OnClickListener
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();

            switch (id) {
                case R.id.btnUpload:
                    // Requires setOnDismissListener to have been called first, because the field
                    // starts null and is dereferenced directly; the listener runs before
                    // dismiss().
                    dismissListener.onDismiss(LoginRequestDialog.this);
                    dismiss();
                    break;

                case R.id.imgGuanBi:
                    // The close icon dismisses the dialog without calling dismissListener.
                    dismiss();
                    break;
            }
        }
    };

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {

        dismissListener = listener;
    }
}
