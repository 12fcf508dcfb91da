/*
 * Shows one order passed in under "order_detail" and lets the user cancel, delete or pay for it,
 * depending on its status and is_available flag. initControls binds every view from mOrder, and it
 * is run again after a successful cancel or a returned payment so the same code redraws the new
 * state. Server replies arrive in cancel_order_handler and delete_order_handler. Payment goes
 * through RegionPayActivity and comes back in onActivityResult. Any change sets bStateChaged,
 * which makes the screen return RESULT_OK with szRetCode mapped to nRetChanged.
 */
package com.valbefen.daoyou.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbefen.daoyou.AppPref;
import com.valbefen.daoyou.R;
import com.valbefen.daoyou.data.STOrder;
import com.valbefen.daoyou.server.ServerManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;
import com.valbefen.daoyou.view.image.SmartImageView;

import org.json.JSONObject;

public class PayDetailActivity extends BaseActivity {

	/**
	 * Result value and extra key sent back when the order changed, e.g. extra "RET" holding 1;
	 * callers compare against these same static fields.
	 */
	public static int nRetChanged = 1;
	public static String szRetCode = "RET";
	
	private final int REQUEST_PAY_ORDER = 1;
	
	private Context mContext = null;
	private SmartImageView imgBackImage;
	private TextView txtStatus;
	private TextView txtMingCheng;
	private TextView txtOrderNo;
	private TextView txtLocation;
	private TextView txtCreateDate;
	private TextView txtExpireDate;
	private TextView txtPhone;
	private TextView txtRegionPrice;
	private TextView txtPrice;
	private TextView txtPriceDesc;
	private ImageView imgFanHui;
	private Button btnZhiFu;
	private Button btnQuXiao;
	private LinearLayout llFooter;
	private LinearLayout llJingQu;

	/**
	 * Set once a cancel or payment succeeds; from then on every exit from the screen reports
	 * RESULT_OK.
	 */
	private boolean bStateChaged = false;
	
	private STOrder mOrder = new STOrder();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_pay_detail);
		
		Bundle bundle = getIntent().getExtras();
		// Replaces the empty default order; this extra is required, since every field below reads
		// from mOrder and mOrder.region.
		mOrder = bundle.getParcelable("order_detail");
		
		mContext = this;

		// prepare
		initControls();
		initResolution();
	}
	
	/**
	 * Called again after each state change: views are looked up anew and listeners replaced. It
	 * only hides views and never makes them visible again, which holds because the refresh calls
	 * only move status from 0 to 1 or 2.
	 */
	private void initControls() {
		// A change made here is reported however the screen is left, the system back key too.
		if (bStateChaged) setResult(RESULT_OK, new Intent().putExtra(szRetCode, nRetChanged));

		llJingQu = (LinearLayout) findViewById(R.id.llJingQu);
		llJingQu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent newActivity = new Intent(mContext, RegionMapActivity.class);
				newActivity.putExtra(CommonUtils.ANIM_DIRECTION(),
						CommonUtils.ANIM_COVER_FROM_RIGHT());
				newActivity.putExtra("selected_region", mOrder.region);
				// Stores the reverse animation direction on this screen's own launch intent before
				// leaving it.
				getIntent().putExtra(CommonUtils.ANIM_DIRECTION(),
						CommonUtils.ANIM_COVER_FROM_LEFT());
				startActivity(newActivity);
				
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		
		imgFanHui = (ImageView)findViewById(R.id.imgBack);
		imgFanHui.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(bStateChaged) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra(szRetCode, nRetChanged);
					setResult(RESULT_OK, returnIntent);
				}
				finish();
			}
		});
		
		imgBackImage = (SmartImageView)findViewById(R.id.imgBackImage);
		imgBackImage.setImageUrl(mOrder.region.img_url, R.drawable.def_back);
		
		// status: 0 = not paid, 1 = paid, 2 = cancelled
		txtStatus = (TextView)findViewById(R.id.txtStatus);
		if(mOrder.status==0) {
			txtStatus.setText(getString(R.string.daizhifu));
		}
		else if (mOrder.status == 2){
			txtStatus.setText(getString(R.string.yiquxiao));
		}
		else {
			// Status 1, or any value other than 0 and 2, is split by is_available: 1 gives
			// yiwancheng, anything else yidaoqi.
			if (mOrder.is_available == 1) {
				txtStatus.setText(getString(R.string.yiwancheng));
			} else {
				txtStatus.setText(getString(R.string.yidaoqi));
			}
		}
		
		txtMingCheng = (TextView)findViewById(R.id.txtMingCheng);
		txtMingCheng.setText(mOrder.region.name);
		
		txtOrderNo = (TextView)findViewById(R.id.txtOrderNo);
		txtOrderNo.setText(getString(R.string.dingdanhao) + mOrder.orderno);
		
		txtLocation = (TextView)findViewById(R.id.txtLocation);
		txtLocation.setText(mOrder.region.country_name + " " + mOrder.region.state_name);
		
		txtCreateDate = (TextView)findViewById(R.id.txtCreateDate);
		txtCreateDate.setText(getString(R.string.xiadanshijian) + mOrder.created_date);
		
		txtExpireDate = (TextView)findViewById(R.id.txtExpireDate);
		// A remain_days value below 36135 shows expire_date; at or above it the yongjiu string is
		// shown instead of a date.
		if(mOrder.remain_days<36135)
			txtExpireDate.setText(getString(R.string.daoqishijian) + mOrder.expire_date);
		else 
			txtExpireDate.setText(getString(R.string.daoqishijian) + getString(R.string.yongjiu));
			
		
		txtPhone = (TextView)findViewById(R.id.txtPhone);
		txtPhone.setText(getString(R.string.dianhuahaoma) + mOrder.phone);
		
		txtRegionPrice = (TextView)findViewById(R.id.txtRegionPrice);
		txtRegionPrice.setText(getString(R.string.jingquzongjia) + mOrder.region.price + getString(R.string.yuan));
		
		txtPriceDesc = (TextView)findViewById(R.id.txtPriceDesc);
		
		txtPrice = (TextView)findViewById(R.id.txtPrice);					
		// Unpaid orders show the price still to pay; paid and available orders hide both price
		// views; the rest (cancelled, or paid but not available) show jiaoyiyiguanbi in place of a
		// price.
		if(mOrder.status==0) {
			txtPrice.setText(mOrder.region.price + getString(R.string.yuan));
		}
		else if(mOrder.status==1 && mOrder.is_available == 1){
			txtPriceDesc.setVisibility(View.INVISIBLE);
			txtPrice.setVisibility(View.INVISIBLE);
		}
		else {
			txtPriceDesc.setVisibility(View.INVISIBLE);
			txtPrice.setText(getString(R.string.jiaoyiyiguanbi));
		}
		
		llFooter = (LinearLayout)findViewById(R.id.llFooter);
		// Status 1 hides the whole footer, whatever is_available is.
		if (mOrder.status == 1) {
			llFooter.setVisibility(View.GONE);
		}
		btnQuXiao = (Button)findViewById(R.id.btnQuXiao);
		
		btnZhiFu = (Button)findViewById(R.id.btnZhiFu);
		// Button choice: status 0 cancels; status 1 with is_available 0, or status 2, deletes
		// under the shanchudingdan label; every other combination hides the button but keeps its
		// space (INVISIBLE).
		if(mOrder.status==0) {
			//no-pay
			btnQuXiao.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//cancel
					ServerManager.cancelOrder(cancel_order_handler, AppPref.getUid(mContext), "" + mOrder.uid);
				}
			});
		}
		else {
			//paid
			if(mOrder.status==1 && mOrder.is_available == 0 
					|| mOrder.status == 2) {
				btnQuXiao.setText(getString(R.string.shanchudingdan));
				btnQuXiao.setOnClickListener (new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//delete
						ServerManager.deleteOrder(delete_order_handler, AppPref.getUid(mContext), mOrder.uid );
					}
				});
			}
			else {
				btnQuXiao.setVisibility(View.INVISIBLE);
			}
		}
		
		if(mOrder.status!=0) {
			btnZhiFu.setVisibility(View.GONE);
		}
		
		// The listener is attached for every status, but the button stays visible only while
		// status is 0.
		btnZhiFu.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//pay
				Intent newActivity = new Intent(mContext, RegionPayActivity.class);
				newActivity.putExtra("selected_order", mOrder);
				newActivity.putExtra(CommonUtils.ANIM_DIRECTION(),
						CommonUtils.ANIM_COVER_FROM_RIGHT());
				getIntent().putExtra(CommonUtils.ANIM_DIRECTION(),
						CommonUtils.ANIM_COVER_FROM_LEFT());
				// The outcome comes back in onActivityResult under REQUEST_PAY_ORDER.
				startActivityForResult(newActivity, REQUEST_PAY_ORDER);
				
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
	}
	
	private void initResolution() {
		// resolution init
		final LinearLayout rlParentLayout = (LinearLayout) findViewById(R.id.rlParentLayout);
		ViewTreeObserver vto = rlParentLayout.getViewTreeObserver();
		// Runs on every layout pass. Scaling is redone only when the screen size differs from the
		// stored mScrSize, for example on a first pass while it is 0x0, or after a rotation turns
		// 1080x1920 into 1920x1080.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				Point scrSize = getScreenSize();
				boolean bOrientationChanged = false;
				if (mScrSize.x == 0 && mScrSize.y == 0) {
					mScrSize = scrSize;
					bOrientationChanged = true;
				} else if (mScrSize.x != scrSize.x || mScrSize.y != scrSize.y) {
					mScrSize = scrSize;
					bOrientationChanged = true;
				}
				if (bOrientationChanged) {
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
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	/**
	 * Handles the cancel reply. A success field of 0 marks the order cancelled (status 2), flags
	 * the change and redraws through initControls. Code 5 and any other code only show a message,
	 * and unparsable JSON or a missing field ends in the catch.
	 */
	private AsyncHttpResponseHandler cancel_order_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String response) {
        	hideProgress();
        	super.onSuccess(response);
        	
            try {
            	JSONObject object = new JSONObject(response);
            	int state = object.getInt("success");
            	if(state==0) {
            		CommonUtils.showToast(mContext, getResources().getString(R.string.scc_cancel_order));
            		mOrder.status = 2;
            		bStateChaged = true;
            		
            		// to refresh
            		initControls();
            	}
            	else if(state==5) {
            		//Not exist order
            		CommonUtils.showToast(mContext, getResources().getString(R.string.err_notexist_dingdan));
            	}
            	else {
            		CommonUtils.showToast(mContext, getResources().getString(R.string.err_cancel_order));
            	}
            }
            catch(Exception e) {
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
	
	/**
	 * Handles the delete reply. On 0 the order is gone, so the screen sends the change result and
	 * closes at once instead of redrawing. Codes 4 and 5 get their own messages, and any other
	 * code shows the network-connect message.
	 */
	private AsyncHttpResponseHandler delete_order_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String response) {
        	hideProgress();
        	super.onSuccess(response);

        	try {
            	JSONObject object = new JSONObject(response);
            	int state = object.getInt("success");
            	if(state==0) {
            		CommonUtils.showToast(mContext, getResources().getString(R.string.scc_delete_order));
            		Intent returnIntent = new Intent();
					returnIntent.putExtra(szRetCode, nRetChanged);
					setResult(RESULT_OK, returnIntent);
            		finish();
            	}
            	else if(state==4) {
            		//Not exist user
            		CommonUtils.showToast(mContext, getResources().getString(R.string.err_notexist_user));
            	}
            	else if(state==5) {
            		//Not exist order
            		CommonUtils.showToast(mContext, getResources().getString(R.string.err_notexist_dingdan));
            	}
            	else {
            		CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
            	}
            }
            catch(Exception e) {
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_PAY_ORDER) {
			// Without data there is no result code to read, so nothing changes.
			if (data == null) return;

			// A missing extra reads as -999 and is then compared like any other code.
			int nRetCode = data.getIntExtra(RegionPayActivity.szRetCode, -999);
			if(nRetCode==RegionPayActivity.nRetSuccess) {
				// A successful payment is applied locally as paid and available, without asking
				// the server again; this is the state that hides the footer and the price.
				mOrder.status = 1;
				mOrder.is_available = 1;
				bStateChaged = true;
				
				// refresh UI
				initControls();
			}
		}
	}	
}
