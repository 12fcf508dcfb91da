/*
 * Lists the regions of one city, or photography regions, fetched from the server in a scrollable
 * list. onCreate reads a parcelled search result and a country name, and initControls sets up the
 * header and starts the request with the progress dialog. get_regions_handler parses the JSON,
 * appends rows to arrRegions and calls loadRegions, which binds RegionViewAdapter. Tapping the
 * city name opens CountryListActivity for a result, and onActivityResult then reloads that city's
 * regions. Tapping a row's image opens RegionMapActivity for that region.
 */
package com.valbefen.daoyou.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbefen.daoyou.R;
import com.valbefen.daoyou.data.STRegion;
import com.valbefen.daoyou.data.STRegionSearchResult;
import com.valbefen.daoyou.server.ServerManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;
import com.valbefen.daoyou.view.image.SmartImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityListActivity extends BaseActivity {
	
	private ImageView imgFanhui = null;
	private ImageView imgChengShiDownArrow = null;
	private ListView listJingDian = null;
	private TextView txtChengShiName = null;
	private TextView txtCountryName = null;
	
	/**
	 * Request code for the city picker; onActivityResult matches on it.
	 */
	private int REQUEST_SELECT_CHENGSHI = 0;
	/**
	 * type chooses the header layout and the server call; uid is sent to getRegions and is
	 * replaced after a new city is picked.
	 */
	private STRegionSearchResult mState = null;
	private String mCountryName = "";
	private Context mContext = null;
	
	/**
	 * Filled only by get_regions_handler. The adapter holds this same list, so the row click
	 * listener and getView index the same rows.
	 */
	private ArrayList<STRegion> arrRegions = new ArrayList<STRegion>();
	private RegionViewAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_city_list);
		// Callers must supply extras with "search_result"; initControls reads mState.type with no
		// null check.
		mState = getIntent().getExtras().getParcelable("search_result");
		mCountryName = getIntent().getExtras().getString("selected_country", getString(R.string.zhongguo));
		mContext = this;
		
		initControls();
		initResolution();
	}
	
	private void initResolution()
	{
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.rlParentLayout);

	    ViewTreeObserver viewTreeObserver = layout.getViewTreeObserver();
	    
	    // Runs on every layout pass. The layout is rescaled only on the first measurement or when
	    // the size has changed, such as after rotation.
	    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	        @Override
	        public void onGlobalLayout() {
	            boolean bChanged = false;
	            Point _pt = getScreenSize();
	            if (mScrSize.x==0 && mScrSize.y==0) {
	            	mScrSize = _pt;
	            	bChanged = true;
	            }
	            else if (mScrSize.x != _pt.x || mScrSize.y != _pt.y) {
	            	mScrSize = _pt;
	            	bChanged = true;
	            }
	            
	            if (bChanged) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Scales the whole rlParentLayout subtree to the measured size; list
							// rows inflated later are scaled in getView.
							ResolutionSet._instance.iterateChild(findViewById(R.id.rlParentLayout), mScrSize.x, mScrSize.y);
						}
					});
	            }
	        }
	    });
	}
	
	private void initControls()
	{
		imgFanhui = (ImageView)findViewById(R.id.imgBack);
		imgFanhui.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		txtCountryName = (TextView)findViewById(R.id.txtShengMingCheng);
		txtCountryName.setText(mCountryName);
		
		txtChengShiName = (TextView)findViewById(R.id.txtDaoShiMingCheng);
		imgChengShiDownArrow = (ImageView)findViewById(R.id.imgChengShiDownArrow);
		// Type 2 hides the city picker and sets no click listener, so the city cannot be changed.
		if (mState.type == 2) {
			txtChengShiName.setVisibility(View.INVISIBLE);
			imgChengShiDownArrow.setVisibility(View.INVISIBLE);
			
			txtCountryName.setText(getString(R.string.sheyingjingqu));
		} else {
			txtChengShiName.setText(mState.name);
			txtChengShiName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(mContext, CountryListActivity.class);
					i.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
					// Marks this activity's own intent so that when it resumes,
					// BaseActivity.onResume plays the cover-from-left animation.
					getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
					startActivityForResult(i, REQUEST_SELECT_CHENGSHI);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			});
		}
				
		listJingDian = (ListView)findViewById(R.id.listJingDian);
		
		// Both handler callbacks dismiss this dialog.
		showProgress();
		// Type 0 loads a city's regions by uid; every other type loads the photography regions
		// without an id.
		if (mState.type == 0) {
			ServerManager.getRegions(get_regions_handler, "" + mState.uid);
		} else {	
			ServerManager.getFilmRegions(get_regions_handler);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_SELECT_CHENGSHI) {
			if (data != null) {
				// The result must carry "selected_country" and "selected_state_name"; toString is
				// called on each value directly.
				txtCountryName.setText(data.getExtras().get("selected_country").toString());
				txtChengShiName.setText(data.getExtras().get("selected_state_name").toString());
				// Falls back to 0 when the uid is absent.
				mState.uid = data.getExtras().getInt("selected_state_uid", 0);
				
				// onSuccess appends to arrRegions. Without this clear, the new city's regions
				// would be added after the old ones. The emptied list is shown at once.
				arrRegions.clear();
				loadRegions();
				
				showProgress();
				ServerManager.getRegions(get_regions_handler, "" + mState.uid);
			}
		}
	}
	
	private AsyncHttpResponseHandler get_regions_handler = new AsyncHttpResponseHandler() {
		
		@Override
		public void onSuccess(String content) {
			hideProgress();
			super.onSuccess(content);
			try {
				JSONObject json = new JSONObject(content);
				// A "success" value of 0 means rows are in "data"; any other value shows the
				// server's "msg".
				if (json.getInt("success") == 0) {
					JSONArray rows = json.getJSONArray("data");
					for (int i=0; i<rows.length(); i++) {
						STRegion region = STRegion.decodeFromJSON(rows.getJSONObject(i));
						// Rows that decode to null are skipped, so the list can hold fewer items
						// than rows.length().
						if (region != null)
							arrRegions.add(region);
					}
					loadRegions();
				} else {
					CommonUtils.showToast(mContext, json.getString("msg"));	
				}
			} catch(Exception e) {
				// Any JSON error, including a missing key, lands here. Rows added before the error
				// stay in arrRegions but are not rebound until the next load.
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
	
	private void loadRegions()
	{
		// A fresh adapter over the same list each time, so the list view redraws from the start.
		adapter = new RegionViewAdapter(mContext, arrRegions);
		listJingDian.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}
	
	public class RegionViewAdapter extends BaseAdapter {
		public LayoutInflater mInflater;
		public ArrayList<STRegion> mItems = new ArrayList<STRegion>();
		
		private class ViewHolder {
			public SmartImageView imgBack;
			public TextView txtName;
			public TextView txtHint;
			public TextView txtGeShu;
		}

		public RegionViewAdapter(Context con, ArrayList<STRegion> item_list) {
			mInflater = LayoutInflater.from(con);
			mItems = item_list;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.view_region_large_item, null);

				holder = new ViewHolder();
				holder.imgBack = (SmartImageView) convertView.findViewById(R.id.imgBack);
				holder.imgBack.setTag(position);
				holder.imgBack.isRoundRect = true;
				holder.imgBack.roundSize = 20;
				// Attached once per inflated view. It reads the position from the tag when
				// clicked, so a recycled view opens the row it currently shows.
				holder.imgBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = (Integer) v.getTag();
						STRegion region = arrRegions.get(pos);
						
						Intent i = new Intent(mContext, RegionMapActivity.class);
						i.putExtra("selected_region", region);
						i.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
						getIntent().putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
						startActivity(i);
						overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}
				});
				holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
				holder.txtHint = (TextView) convertView.findViewById(R.id.txtHint);
				holder.txtGeShu = (TextView) convertView.findViewById(R.id.txtGeShu);
				
				// Only newly inflated rows are scaled; recycled rows keep their earlier scaling.
				ResolutionSet._instance.iterateChild(convertView, mScrSize.x, mScrSize.y);
				convertView.setTag(holder);
			} else	holder = (ViewHolder) convertView.getTag();

			// recycled views must point at the row they now show
			holder.imgBack.setTag(position);
			STRegion region = mItems.get(position);
			holder.txtName.setText(region.name);
			holder.txtHint.setText(region.desc);
			// The format string receives the region's place count.
			holder.txtGeShu.setText(String.format(getString(R.string.format_jingdiangeshu), region.num_places));
			holder.imgBack.setImageUrl(region.img_url, R.drawable.def_back);

			return convertView;
		}
	}

}
