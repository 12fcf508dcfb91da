/*
 * Lets the user enter an age in a dialog, checks that it is a whole number from 1 to 100, and
 * sends it to the server along with the uid, login id, gender and address already stored in
 * AppPref. The click listener validates the input and starts the request. The response handler
 * saves the age and closes the dialog only when the server returns success 0; any other result
 * shows an error toast. The host context must be a BaseActivity, because both paths show or hide
 * its progress indicator through a cast.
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

public class AgeEditDialog extends Dialog {

    private ImageView imgGuanBi;
    private Button btnQueDing;
    private EditText editAge;
    private Context mContext = null;
    /**
     * Set by the confirm click before the request is sent. The success handler later reads it back
     * to store in AppPref, and getAge returns it; it is 0 after unparsable input.
     */
    private int nAge;

    /**
     * Stored here rather than handed to Dialog; see setOnDismissListener.
     */
    public DialogInterface.OnDismissListener dismissListener = null;
    public AgeEditDialog(Context context){
        super(context);
        mContext = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dlg_age_edit);

        Point screen = CommonUtils.getScreenSize(mContext.getApplicationContext());
        View parentRelLayout = this.findViewById(R.id.rlParentLayout);
        // Has ResolutionSet adjust the root layout for the current screen size; it must follow
        // setContentView so that rlParentLayout exists.
        ResolutionSet._instance.iterateChild(parentRelLayout, screen.x, screen.y);

        initControl();
    }

    private void initControl(){
        editAge = (EditText)findViewById(R.id.editAge);
        // Pre-fills the field only when a positive age is stored, so a stored 0 leaves the field
        // empty.
        if( AppPref.getAge(mContext)>0 )editAge.setText(AppPref.getAge(mContext)+"");
        imgGuanBi = (ImageView)findViewById(R.id.imgGuanBi);
        imgGuanBi.setOnClickListener(onClickListener);
        btnQueDing = (Button)findViewById(R.id.btnUpload);
        btnQueDing.setOnClickListener(onClickListener);
    }

    View.OnClickListener onClickListener = new View.OnClickListener(){
        @Override
        public void onClick( View v ){
            switch(v.getId()){
                case R.id.btnUpload:
                    String sAge = editAge.getText().toString();
                    // Empty input is rejected before parsing, with the same hint toast as an
                    // out-of-range age.
                    if( sAge.length()<1 ){
                        CommonUtils.showToast(mContext, mContext.getString(R.string.shurunianling_hint));
                        return;
                    }

                    // Non-numeric text such as "abc", or a number too large for int, throws here
                    // and becomes 0, which the range check below then rejects.
                    try {
                        nAge = Integer.parseInt(sAge);
                    }catch(Exception e){
                        nAge =0;
                    }

                    // Accepts 1 through 100 inclusive; "0", "101" or "-5" show the hint and send
                    // nothing.
                    if( nAge <1 || nAge > 100){
                        CommonUtils.showToast(mContext,mContext.getString(R.string.shurunianling_hint));
                        return;
                    }
                    ((BaseActivity)mContext).showProgress();
                    // Only the age is new; the other profile fields are resent from AppPref so the
                    // update carries their current values.
                    ServerManager.updateUserInfo(update_userinfo_handler, AppPref.getUid(mContext), AppPref.getLoginid(mContext), AppPref.getGender(mContext),nAge,AppPref.getAddress(mContext));
                    break;

                case R.id.imgGuanBi:
                    dismiss();
                    break;
            }
        }
    };

    private AsyncHttpResponseHandler update_userinfo_handler = new AsyncHttpResponseHandler()
    {
        @Override
        public void onSuccess(String response)
        {
            ((BaseActivity)mContext).hideProgress();
            super.onSuccess(response);
            try {
                JSONObject json_result = new JSONObject(response);
                // A missing or non-integer "success" key throws and ends in the parse-error toast
                // below.
                int success_flag = json_result.getInt("success");
                if( success_flag == 0 )
                {
                    // The age is saved locally only after the server accepts it. The stored
                    // listener is then notified before the dialog closes, so it can still call
                    // getAge.
                    AppPref.setAge(mContext, nAge);
                    if (dismissListener != null) dismissListener.onDismiss(AgeEditDialog.this);
                    dismiss();
                }else{

                    // Codes 4 and 5 get their own messages; every other nonzero code shows the
                    // network-connect error.
                    if (success_flag == 4) {
                        CommonUtils
                                .showToast(
                                        mContext,
                                        mContext.getResources()
                                                .getString(
                                                        R.string.err_invalid_parameter));
                    } else if (success_flag == 5) {
                        CommonUtils
                                .showToast(
                                        mContext,
                                        mContext.getResources()
                                                .getString(
                                                        R.string.err_notexist_user));
                    } else {
                        CommonUtils
                                .showToast(
                                        mContext,
                                        mContext.getResources()
                                                .getString(
                                                        R.string.err_network_connect));
                    }
                }
            } catch (Exception e) {
                CommonUtils
                        .showToast(
                                mContext,
                                mContext.getResources().getString(
                                        R.string.err_servicedata_parse));
            }
        }

        @Override
        public void onFailure(Throwable error, String content)
        {
            ((BaseActivity)mContext).hideProgress();
            super.onFailure(error, content);
            // A transport failure shows the same message as an unknown server code, and the dialog
            // stays open so the user can retry.
            CommonUtils
                    .showToast(
                            mContext,
                            mContext.getResources().getString(
                                    R.string.err_network_connect));
        }

    };

    public int getAge(){
        return nAge;
    }

    @Override
    public void setOnDismissListener (DialogInterface.OnDismissListener listener){
        dismissListener = listener;
    }
}
