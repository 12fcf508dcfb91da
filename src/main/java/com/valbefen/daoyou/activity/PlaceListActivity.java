/*
 * Shows the scenic places of one region in a list, with a header card summarising the region, and
 * routes each tap to the place detail screen or to a purchase prompt. On start, a logged-in user's
 * pay status for the region is fetched first, and that response then triggers the place fetch. A
 * guest gets the place list directly. The places response fills both the header (from its first
 * element) and the shared mPlaces list behind the adapter. Purchase choices come back through
 * onDismiss, and returns from the payment, login or membership screens re-run the
 * pay-status-then-places sequence. A share button posts the region as a web page to the WeChat
 * timeline.
 */
package com.valbefen.daoyou.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbefen.daoyou.AppPref;
import com.valbefen.daoyou.R;
import com.valbefen.daoyou.data.STOrder;
import com.valbefen.daoyou.data.STPlace;
import com.valbefen.daoyou.data.STRegion;
import com.valbefen.daoyou.server.ServerManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;
import com.valbefen.daoyou.view.image.SmartImageView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnDismissListener so that the purchase dialog reports the user's choice back through
 * onDismiss.
 */
public class PlaceListActivity extends BaseActivity implements DialogInterface.OnDismissListener {
    /**
     * The three request codes only tell results apart in onActivityResult, and each of them leads
     * to the same pay-status refresh.
     */
    private int REQUEST_PAY_REGION = 0;
	private int REQUEST_LOGIN = 1;
	private int REQUEST_PAY_VIP = 2;

	private Context mContext = null;

    /**
     * Replaced in onCreate by the region passed in the intent, and its uid keys every server
     * request made here.
     */
    private STRegion mRegion = new STRegion();
	private ArrayList<STPlace> mPlaces = new ArrayList<STPlace>();
    /**
     * Only ever assigned true, so once a pay-status reply marks the region paid, it stays unlocked
     * for this activity instance.
     */
    private boolean mRegionPayed = false;

    public PayRequstDialog dlgGouMai = null;

    private ImageView imgFanHui, imgShare;
    private TextView txtTitle;
    private ListView listJingDian;

    private PlaceAdapter mPlaceAdapter;
	
	/**
	 * Stays null until the places response arrives, and both the header and the share message read
	 * it.
	 */
	private STRegion mRegionInfo;

    /**
     * Handles the place list for mRegion.uid; element 0 of "data" always describes the region, and
     * the rest are places.
     */
    private AsyncHttpResponseHandler get_places_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String rspContent) {
            // Clearing the progress first means it is hidden on every branch below, including
            // parse failures.
            hideProgress();

            super.onSuccess(rspContent);

            try {
                JSONObject rspObj = new JSONObject(rspContent);
                int success = rspObj.getInt("success");
                if (success == 0) {
                    JSONArray jsonContent = rspObj.getJSONArray("data");

					for (int i = 0; i < jsonContent.length(); i ++) {
                    	if (i == 0) {
                    		mRegionInfo = STRegion.decodeFromJSON(jsonContent.getJSONObject(i));
                    		LoadRegionView();

							// A positive country_uid means element 0 is only the region summary;
							// otherwise it is also listed as a place. Example: four elements with
							// country_uid 3 give three places with index 1 to 3, while country_uid
							// 0 gives four places with index 0 to 3.
							if (mRegionInfo.country_uid > 0) {
								continue;
							}
						}

						STPlace place = STPlace.decodeFromJSON(jsonContent.getJSONObject(i));
						// The index keeps the position in the server array, so it is offset by one
						// whenever element 0 was skipped.
						place.index = i;
						mPlaces.add(place);
					}

                    // The adapter wraps mPlaces itself, so it only needs notifying after the list
                    // is mutated in place.
                    mPlaceAdapter.notifyDataSetChanged();
                } else if (success == 4) {
                    CommonUtils.showToast(mContext, getResources().getString(R.string.err_invalid_parameter));
					return;
				} else if (success == 5) {
					CommonUtils.showToast(mContext, getResources().getString(R.string.err_notexist_place));
					return;
                } else {
                    CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
                    return;
                }
            } catch (Exception e) {
                CommonUtils.showToast(mContext, getResources().getString(R.string.err_servicedata_parse));
            }
        }

        @Override
        public void onFailure(Throwable error, String err) {
            hideProgress();

            super.onFailure(error, err);
            CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
        }
    };

    /**
     * Handles the user's pay status for the region and then always chains into the place fetch on
     * success.
     */
    private AsyncHttpResponseHandler get_paystatus_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String rspContent) {
            hideProgress();

            super.onSuccess(rspContent);

            try {
                JSONObject rspObj = new JSONObject(rspContent);
                int success = rspObj.getInt("success");
                if (success == 0) {
                    JSONObject jsonContent = rspObj.getJSONObject("data");

                    int status = jsonContent.getInt("status");
                    // Status 1 or 2 counts as paid; any other value leaves the current flag as it
                    // is.
                    if (status == 1 || status == 2) {
                        mRegionPayed = true;
                    }

                    // Emptying first stops a refresh, for example after returning from payment,
                    // from appending the same places again.
                    mPlaces.clear();
                    mPlaceAdapter.notifyDataSetChanged();

                    showProgress();
                    ServerManager.getPlace(get_places_handler, mRegion.uid);
                } else if (success == 4) {
                    CommonUtils.showToast(mContext, getResources().getString(R.string.err_invalid_parameter));
                    return;
                } else {
                    CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
                    return;
                }
            } catch (Exception e) {
                CommonUtils.showToast(mContext, getResources().getString(R.string.err_servicedata_parse));
            }
        }

        @Override
        public void onFailure(Throwable error, String err) {
            hideProgress();

            super.onFailure(error, err);
            CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
        }
    };

    /**
     * Handles the reply to creating an order for this region; on success the payment screen is
     * opened for a result.
     */
    private AsyncHttpResponseHandler createorder_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String rspContent) {
            hideProgress();

            super.onSuccess(rspContent);

            try {
                JSONObject rspObj = new JSONObject(rspContent);
                int success = rspObj.getInt("success");
                if (success == 0) {
                    // The decoded order is passed to RegionPayActivity, and its result returns
                    // under REQUEST_PAY_REGION, which triggers a refresh.
                    STOrder orderinfo = STOrder.decodeFromJSON(rspObj.getJSONObject("data"));

                    CommonUtils.showToast(mContext, getResources().getString(R.string.scc_create_order));

                    Intent intent = new Intent(mContext, RegionPayActivity.class);
                    intent.putExtra("selected_order", orderinfo);
                    intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
                    getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                    startActivityForResult(intent, REQUEST_PAY_REGION);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                } else {
                    // On failure the server's own msg is shown, and code 4 additionally opens the
                    // user's payment list.
                    CommonUtils.showToast(mContext, rspObj.getString("msg"));

                    if (success == 4) {
                        Intent intent = new Intent(mContext, MyPayListActivity.class);
                        intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
                        getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                        startActivity(intent);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                }
            } catch (Exception e) {
                CommonUtils.showToast(mContext, getResources().getString(R.string.err_servicedata_parse));
            }
        }

        @Override
        public void onFailure(Throwable error, String err) {
            hideProgress();

            super.onFailure(error, err);
            CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_place_list);

        Intent intent = getIntent();
        // The region must be supplied; initControls reads its name right away.
        mRegion = intent.getParcelableExtra("selected_region");

		// Set before initControls, because the adapter and the response handlers use mContext.
		mContext = this;

		initControls();
		initResolution();
    }

	private void initResolution() {
        RelativeLayout rlParent = (RelativeLayout) this.findViewById(R.id.rlParentLayout);
		// The listener fires on every layout pass, so the size check below keeps rescaling to the
		// first measurement and to real size changes.
		rlParent.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
					public void onGlobalLayout() {
                        boolean needLayout = false;

                        Point pt = getScreenSize();
                        // A size of (0,0) is treated as not yet measured.
                        if (mScrSize.x == 0 && mScrSize.y == 0) {
                            mScrSize = pt;
                            needLayout = true;
                        } else if (mScrSize.x != pt.x || mScrSize.y != pt.y){
                            mScrSize = pt;
                            needLayout = true;
                        }

                        if (needLayout) {
                            runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    ResolutionSet._instance.iterateChild(
                                            findViewById(R.id.rlParentLayout),
                                            mScrSize.x,
                                            mScrSize.y);
                                }
                            });
                        }
					}
				});
	}
	
	private void initControls() {
		imgFanHui = (ImageView)findViewById(R.id.imgBack);
		imgFanHui.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

        imgShare = (ImageView)findViewById(R.id.imgShare);
        imgShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing is built and sent on a worker thread; any exception, including one from
                // a null mRegionInfo, is only printed.
                Thread shareThread = new Thread(new Runnable(){
                    @Override
                    public void run(){
                        try{
                    	    IWXAPI api;

                    	    api = WXAPIFactory.createWXAPI(PlaceListActivity.this, WX_APPID, true);
                    	    api.registerApp(WX_APPID);

                    	    WXWebpageObject webPageObject = new WXWebpageObject();
                            webPageObject.webpageUrl = "http://www.tourapp.example/index/index/download";

                            WXMediaMessage msg = new WXMediaMessage(webPageObject);

                            // Title and description come from the server's region info, not from
                            // the intent region.
                            msg.title = mRegionInfo.name;
                            msg.description = mRegionInfo.desc;

                            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                            msg.thumbData = Util.bmpToByteArray(thumb, true);

                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求
                            req.message = msg;
                            req.scene = SendMessageToWX.Req.WXSceneTimeline; //朋友圈

                            api.sendReq(req);
                    	}catch(Exception e){
                            e.printStackTrace();
                    	}
                    }
                });

                shareThread.start();
            }
        });
		
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(mRegion.name);
		
		listJingDian = (ListView)findViewById(R.id.listJingDian);

        // The adapter holds the same mPlaces list, so the handlers' mutations show up after a
        // notify.
        mPlaceAdapter = new PlaceAdapter(mContext, mPlaces);
        listJingDian.setAdapter(mPlaceAdapter);

		// The header row is what LoadRegionView later fills through the activity's findViewById.
		View header = LayoutInflater.from(mContext).inflate(R.layout.view_region_large_item, null, false);
		listJingDian.addHeaderView(header);

        // A logged-in user gets pay status before places, so the lock icons are correct on the
        // first draw; guests go straight to places with every non-free place locked.
        if (mRegion != null) {
            showProgress();
            if (AppPref.getIsLogin(mContext)) {
                ServerManager.getPayStatus(get_paystatus_handler, "" + AppPref.getUid(mContext), "" + mRegion.uid);
            } else {
                ServerManager.getPlace(get_places_handler, mRegion.uid);
            }
        }
	}

    /**
     * Appends the current milliseconds to the type to make an id for each request, for example
     * "webpage" at 12345 ms gives "webpage12345".
     */
    private String buildTransaction(final String type) {
         return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
	
	/**
	 * Fills the header: image and place count from the server's region info, name and description
	 * from the intent region.
	 */
	private void LoadRegionView() {
        SmartImageView imgMain = (SmartImageView)findViewById(R.id.imgMain);
        imgMain.setImageUrl(mRegionInfo.img_url, R.drawable.def_back);
		
		TextView txtName = (TextView)findViewById(R.id.txtName);
		txtName.setText(mRegion.name);

		TextView txtDesc = (TextView)findViewById(R.id.txtHint);
		txtDesc.setText(mRegion.desc);
		
		TextView txtGeShu = (TextView)findViewById(R.id.txtGeShu);
		txtGeShu.setText(String.format(getString(R.string.format_jingdiangeshu), mRegionInfo.num_places));

        LinearLayout rlSearchResult = (LinearLayout) findViewById(R.id.rlSearchResult);
        rlSearchResult.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PlaceDetailActivity.class);
				intent.putExtra("selected_region", mRegion);
                intent.putExtra("region_payed", mRegionPayed);
				// The header opens the detail screen at index 0, while list rows pass their
				// position plus one.
				intent.putExtra("selected_place", 0);
				
				intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
				PlaceListActivity.this.getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
	}

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only the purchase dialog's dismissal is acted on.
        if (dialog instanceof PayRequstDialog) {
            // A guest is sent to log in first, and the login result triggers a pay-status refresh
            // instead of a purchase.
            if (!AppPref.getIsLogin(mContext)) {
                Intent intent = new Intent(mContext, LoginPhoneActivity.class);
                intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
                getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                startActivityForResult(intent, REQUEST_LOGIN);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                return;
            }

            dlgGouMai = (PayRequstDialog)dialog;
            // Choice 1 creates an order for this region and choice 2 opens the membership screen;
            // any other value does nothing.
            int selindex = dlgGouMai.getSelectedIndex();

            if (selindex == 1) {
                showProgress();
                ServerManager.createOrder(createorder_handler, AppPref.getUid(mContext), "" + mRegion.uid);
            } else if (selindex == 2) {
                Intent intent = new Intent(mContext, MemberActivity.class);
                intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
                getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                startActivityForResult(intent, REQUEST_PAY_VIP);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);

        // Without a login there is no pay status to fetch, for example when the login screen was
        // left without signing in.
        if (!AppPref.getIsLogin(mContext)) {
            return;
        }

        // Each of the three flows may have changed what the user owns, so the pay status and the
        // list are reloaded.
        if (reqCode == REQUEST_PAY_REGION || reqCode == REQUEST_LOGIN || reqCode == REQUEST_PAY_VIP) {
            showProgress();
            ServerManager.getPayStatus(get_paystatus_handler, "" + AppPref.getUid(mContext), "" + mRegion.uid);
        }
    }

	@Override
	public void onResume() {
		super.onResume();
	}
	
    /**
     * Binds STPlace items to rows showing a number, name, description, thumbnail and a lock icon.
     */
    public class PlaceAdapter extends ArrayAdapter<STPlace> {
        public Context mContext;
        public ArrayList<STPlace> mItems;
        public LayoutInflater mInflater;

        public PlaceAdapter(Context context, ArrayList<STPlace> items) {
            super(context, 0, items);

            mContext = context;
            mInflater = LayoutInflater.from(context);
            mItems = items;
        }

        private class ViewHolder {
        	private SmartImageView imgIcon;
			private TextView txtName, txtDesc;
            private ImageView imgLock;
            private LinearLayout rlSearchResult;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
                // A new view gets a new holder stored as its tag, and a recycled view reuses its
                // tagged holder; the fields are looked up again below in both cases.
                ViewHolder viewHolder = new ViewHolder();

                if (view == null) {
                    view = mInflater.inflate(R.layout.view_place_item, null);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder)view.getTag();
                }

            RelativeLayout rlParentLayout = (RelativeLayout)view.findViewById(R.id.rlParentLayout);

                // Layout
            viewHolder.txtName = (TextView)view.findViewById(R.id.txtName);
            viewHolder.txtDesc = (TextView)view.findViewById(R.id.txtDesc);

            viewHolder.imgIcon = (SmartImageView)view.findViewById(R.id.imgIcon);
            viewHolder.imgLock = (ImageView)view.findViewById(R.id.imgLock);

            viewHolder.rlSearchResult = (LinearLayout) view.findViewById(R.id.rlSearchResult);
            // The row's position travels in the tag, so the click listener reads the position of
            // the row as it was last bound.
            viewHolder.rlSearchResult.setTag(position);
            viewHolder.rlSearchResult.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer)v.getTag();

                    if (pos > -1) {
                        STPlace place = mItems.get(pos);

                        // The same unlock rule as the lock icon: a paid region or a place with a
                        // non-zero is_free opens details, and anything else raises the purchase
                        // dialog.
                        if (mRegionPayed || place.is_free != 0) {
                            Intent intent = new Intent(mContext, PlaceDetailActivity.class);
                            intent.putExtra("selected_region", mRegion);
                            intent.putExtra("region_payed", mRegionPayed);
                            intent.putExtra("selected_place", pos + 1);

                            intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
                            getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
                            startActivity(intent);
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        } else {
                            dlgGouMai = new PayRequstDialog(mContext);
                            dlgGouMai.setOnDismissListener(PlaceListActivity.this);
                            // A transparent ColorDrawable leaves only the dialog's own
                            // layout visible.
                            dlgGouMai.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dlgGouMai.setCancelable(false);
                            dlgGouMai.show();
                        }
                    }
                }
            });
            
            // Each row is rescaled to the screen size measured in initResolution.
            ResolutionSet._instance.iterateChild(rlParentLayout, mScrSize.x, mScrSize.y);

            STPlace place = mItems.get(position);
            
            // Rows are numbered from 1, so position 0 shows "1." followed by the place name.
            viewHolder.txtName.setText((position + 1) + "." + place.name);
            viewHolder.txtDesc.setText(place.desc);

            boolean loaddef = true;
			// Uses the first image flagged is_first == 1, and falls back to the default picture
			// when none is flagged or the list is empty.
			if (place.images != null && place.images.size() > 0) {
                for (int i = 0; i < place.images.size(); i ++) {
                    if (place.images.get(i).is_first == 1) {
                        loaddef = false;
                        viewHolder.imgIcon.setImageUrl(place.images.get(i).img_url, R.drawable.def_back);
                        break;
                    }
                }

                if (loaddef) {
                    viewHolder.imgIcon.setImageResource(R.drawable.def_back);
                }
			} else {
				viewHolder.imgIcon.setImageResource(R.drawable.def_back);
			}

            // INVISIBLE rather than GONE keeps the row layout the same whether the lock icon shows
            // or not.
            if (mRegionPayed || place.is_free != 0) {
                viewHolder.imgLock.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.imgLock.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }


    /**
     * Passed to createWXAPI and registerApp before each share.
     */
    private String WX_APPID = "YOUR_WX_APP_ID";
}
