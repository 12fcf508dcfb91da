/*
 * Shows the license layout as a dialog, scales its views to the screen size with ResolutionSet
 * when created, and closes when the imgGuanBi image is tapped.
 */
package com.valbefen.daoyou.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.valbefen.daoyou.R;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;

public class LicenseDialog extends Dialog {
    public Context mContext = null;

    private ImageView imgGuanBi;
    /**
     * The context is kept in mContext so onCreate can read the screen size from its application
     * context.
     */
    public LicenseDialog(Context context) { super(context);    mContext = context; }
    public DialogInterface.OnDismissListener dismissListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        setContentView(R.layout.dlg_license);

        Point szScreen = CommonUtils.getScreenSize(mContext.getApplicationContext());
        // Scaling runs right after the layout is set and before the close button is wired.
        ResolutionSet._instance.iterateChild(findViewById(R.id.rlParentLayout), szScreen.x, szScreen.y);

        initControl();
    }

    private void initControl(){
        imgGuanBi = (ImageView)findViewById(R.id.imgGuanBi);
        imgGuanBi.setOnClickListener(onClickListener);
    }

    /**
     * Stores the listener in the public dismissListener field instead of handing it to Dialog's
     * own setter.
     */
    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    /*********************************************************************************************************/
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The id check means the listener dismisses only for imgGuanBi, even if other views
            // are given it.
            int id = view.getId();
            if(id == R.id.imgGuanBi){
                dismiss();
            }
        }
    };
}
