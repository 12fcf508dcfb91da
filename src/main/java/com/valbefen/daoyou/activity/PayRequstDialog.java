/*
 * Offers three controls and records which one was pressed in nSelectedIndex: 0 for the close
 * image, 1 for btnGouMaiJingQu and 2 for btnKaiTongHuiYuan. The listener passed to
 * setOnDismissListener is kept rather than registered with the dialog, and the two buttons call it
 * themselves before dismissing, so closing through the image never reaches it.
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

public class PayRequstDialog extends Dialog {

	public Context mContext = null;
	public DialogInterface.OnDismissListener dismissListener = null;
	
	private Button btnGouMaiJingQu;
	private Button btnKaiTongHuiYuan;
	private ImageView imgGuanBi;
	private int nSelectedIndex = 0;
	
	public int getSelectedIndex() {
		return nSelectedIndex;
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int nId = v.getId();
			switch(nId) {
			case R.id.imgGuanBi:
				nSelectedIndex = 0;
				dismiss();
				break;
			case R.id.btnGouMaiJingQu:
				nSelectedIndex = 1;
				// Called before dismiss(), so getSelectedIndex already returns the choice inside
				// the callback; dismissListener has to be set before either button is pressed.
				dismissListener.onDismiss(PayRequstDialog.this);
				dismiss();
				break;
			case R.id.btnKaiTongHuiYuan:
				nSelectedIndex = 2;
				dismissListener.onDismiss(PayRequstDialog.this);
				dismiss();
				break;
			}
		}
	};
	
	public PayRequstDialog(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_pay_request);

		// Scales the layout once, to the screen size at creation time.
		Point scrSize = CommonUtils.getScreenSize(mContext
				.getApplicationContext());

		ResolutionSet._instance.iterateChild(
				findViewById(R.id.rlParentLayout), scrSize.x, scrSize.y);

		initControl();
	}
	
	private void initControl() {

		// image
		imgGuanBi = (ImageView) findViewById(R.id.imgGuanBi);
		imgGuanBi.setOnClickListener(onClickListener);
		
		btnGouMaiJingQu = (Button) findViewById(R.id.btnGouMaiJingQu);
		btnGouMaiJingQu.setOnClickListener(onClickListener);

		btnKaiTongHuiYuan = (Button) findViewById(R.id.btnKaiTongHuiYuan);
		btnKaiTongHuiYuan.setOnClickListener(onClickListener);
	}
	
	// keeps the listener for the button clicks instead of registering it with the dialog
	@Override
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		this.dismissListener = listener;
	}

}
