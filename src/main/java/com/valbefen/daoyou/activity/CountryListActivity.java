/*
 * Lets the user pick a region and returns it to the caller through setResult with the extras
 * selected_state_uid, selected_state_name and selected_country. A domestic region comes from a
 * pinyin-sorted list with a letter side bar; a foreign one comes from a grid under a chosen
 * country. Loading is chained: initControls requests the countries, and get_countries_handler
 * keeps the foreign ones in mCountries. When a China entry exists it requests China's states
 * through get_states_handler; either path ends in loadCountries, which builds the domestic list
 * and the country rows and requests the first country's states. The search box, attached only once
 * the domestic list exists, filters both lists through filterData.
 */
package com.valbefen.daoyou.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbefen.daoyou.R;
import com.valbefen.daoyou.adapter.SortAdapter;
import com.valbefen.daoyou.data.STCountry;
import com.valbefen.daoyou.data.STState;
import com.valbefen.daoyou.data.SortModel;
import com.valbefen.daoyou.server.ServerManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CharacterParser;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.utils.PinyinComparator;
import com.valbefen.daoyou.view.ResolutionSet;
import com.valbefen.daoyou.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryListActivity extends BaseActivity 
{
	private RelativeLayout rlGuoNei, rlGuoJi; 
	private LinearLayout llGuoNei, llGuoJi, llCountries;
	private ImageView imgSouSuoQuXiao;
	private EditText editMingCheng;
	private TextView txtGuoNei, txtGuoJi, dialog;
	private ListView listSortCities;
	private GridView gridCities;
	private GridViewAdapter adapterForeignCites;
	private SortAdapter adapter;
	private SideBar sideBar;
	/**
	 * Maps each domestic state name to its uid written as a decimal string; AsyncTaskCities builds
	 * it off the UI thread and the list click handler parses the uid back.
	 */
	private Map<String, String> mapCities;
	private CharacterParser characterParser; 
	/**
	 * Full domestic list, sorted by pinyin; filterData always narrows from this list, so clearing
	 * the search restores every entry.
	 */
	private List<SortModel> SourceDateList;
	private PinyinComparator pinyinComparator;
	private Context mContext;
	private ArrayList<TextView> arrTVCountry = new ArrayList<TextView>();
	private ArrayList<STState> mCities = new ArrayList<STState>();
	/**
	 * mForeignCities is what the grid shows; mAllForeignCities keeps every state of the selected
	 * foreign country so a filter can be undone.
	 */
	private ArrayList<STState> mForeignCities = new ArrayList<STState>();
	private ArrayList<STState> mAllForeignCities = new ArrayList<STState>();
	/**
	 * Holds only countries whose is_china flag is false; China's states go into mCities instead.
	 */
	private ArrayList<STCountry> mCountries = new ArrayList<STCountry>();
	private String mSelectedCountryName = "";
	/**
	 * Index into mCountries of the selected foreign country, set by a country row click and read
	 * by the international tab to restore mSelectedCountryName.
	 */
	private int mSelectedCountry = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_country_list);
		mContext = this;
		initControls();
		initResolution();
	}
	
	/**
	 * Rescales the whole layout through ResolutionSet whenever a layout pass reports a screen size
	 * different from mScrSize, including the first pass while mScrSize is still 0 by 0. The flag
	 * keeps later layout passes with an unchanged size from scaling the views again.
	 */
	private void initResolution()
	{
		RelativeLayout rlParentLayout = (RelativeLayout)findViewById(R.id.rlParentLayout);
		rlParentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
	        public void onGlobalLayout() {
				  Point newScrSize = getScreenSize();
				  boolean bFlag = true;
	              if(mScrSize.x == 0 && mScrSize.y == 0){
	            	  mScrSize = newScrSize;
	            	  bFlag = true;
	              }
	              else{
	            	  if(mScrSize.x != newScrSize.x || mScrSize.y != newScrSize.y){
	            		  mScrSize = newScrSize;
	            		  bFlag = true;
	            	  }
	            	  else
	            		  bFlag = false;                	  
	              }
	              if(bFlag){
	              	  //initialize all views.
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
	 * Finds the views and wires the two tabs, the search clear button, the side bar and the list,
	 * then starts the load chain with the country request. The progress indicator shown at the end
	 * is hidden by the handler that finishes or breaks the chain.
	 */
	private void initControls()
	{
		rlGuoNei = (RelativeLayout)findViewById(R.id.rlGuoNei);
		llGuoNei = (LinearLayout)findViewById(R.id.llGuoNei);
		llGuoNei.setVisibility(View.VISIBLE);
		txtGuoNei = (TextView)findViewById(R.id.txtGuoNei);
		// Switching tabs swaps text colors and the underline background and toggles the panels
		// with INVISIBLE, so both panels keep their space in the layout.
		txtGuoNei.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				txtGuoNei.setTextColor(mContext.getResources().getColor(R.color.daoyou_basecolor));
				rlGuoNei.setBackgroundResource(R.drawable.frame_sousuomingcheng_bottom_border);
				txtGuoJi.setTextColor(mContext.getResources().getColor(R.color.daoyou_white));
				rlGuoJi.setBackgroundResource(0);
				llGuoNei.setVisibility(View.VISIBLE);
				llGuoJi.setVisibility(View.INVISIBLE);
				// The domestic tab always reports this country name for grid selections. The
				// international tab switches back to the foreign country whose tab is selected.
				mSelectedCountryName = getString(R.string.zhongguo);
			}
		});
		rlGuoJi = (RelativeLayout)findViewById(R.id.rlGuoJi);
		llGuoJi = (LinearLayout)findViewById(R.id.llGuoJi);
		llGuoJi.setVisibility(View.INVISIBLE);
		txtGuoJi = (TextView)findViewById(R.id.txtGuoJi);
		txtGuoJi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				txtGuoNei.setTextColor(mContext.getResources().getColor(R.color.daoyou_white));
				rlGuoNei.setBackgroundResource(0);
				txtGuoJi.setTextColor(mContext.getResources().getColor(R.color.daoyou_basecolor));
				rlGuoJi.setBackgroundResource(R.drawable.frame_sousuomingcheng_bottom_border);
				llGuoNei.setVisibility(View.INVISIBLE);
				llGuoJi.setVisibility(View.VISIBLE);
				// The guard avoids indexing an empty mCountries when no foreign country was
				// loaded.
				if(mCountries.size() > 0)
					mSelectedCountryName = mCountries.get(mSelectedCountry).name;
			}
		});
		
		imgSouSuoQuXiao = (ImageView)findViewById(R.id.imgSouSuoQuXiao);
		imgSouSuoQuXiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Once the search watcher is attached, clearing the text makes filterData restore
				// both full lists.
				editMingCheng.setText("");
			}
		});
		editMingCheng = (EditText)findViewById(R.id.editMingCheng);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		listSortCities = (ListView) findViewById(R.id.listCities);
		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		// 设置右侧触摸监听
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				try
				{
					// The code treats -1 as no matching entry; a touch before the list adapter
					// exists throws on the null adapter and is swallowed by the empty catch.
					int position = adapter.getPositionForSection(s.charAt(0));
					if (position != -1) {
						listSortCities.setSelection(position);
					}
				}catch(Exception e){;}
			}
		});
		listSortCities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores clicks while the list is empty.
				if(adapter.getCount() <= 0)
					return;
				SortModel sourceModel = (SortModel)adapter.getItem(position);
				Intent intent = new Intent();
				// The uid is found by looking the shown name up in mapCities, so two states
				// sharing a name both resolve to the uid stored last.
				intent.putExtra("selected_state_uid", Integer.parseInt(mapCities.get(sourceModel.getName()).toString()));
				intent.putExtra("selected_state_name", sourceModel.getName());
				// Domestic picks always report the China name string, whichever tab state was
				// recorded in mSelectedCountryName.
				intent.putExtra("selected_country", getString(R.string.zhongguo));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		llCountries = (LinearLayout)findViewById(R.id.llCountries);
		gridCities = (GridView)findViewById(R.id.gridCities);
		// Grid item clicks do nothing; a selection is handled by each cell's TextView listener in
		// GridViewAdapter.
		gridCities.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			}
		});
		showProgress();
		ServerManager.getCountries(get_countries_handler);
	}
	
	/**
	 * Builds a name to uid-string map from mCities on the background thread of AsyncTaskCities; a
	 * repeated name keeps the uid of its last occurrence.
	 */
	public Map<String, String> getAllCities(Context p_context)
	{
		Map<String, String> citylist = new HashMap<String, String>();
		for (int i = 0; i < mCities.size(); i++)
			citylist.put(mCities.get(i).name, Integer.toString(mCities.get(i).uid));
		return citylist;
	}
	
	/**
	 * Wraps each name in a SortModel whose sort letter is the upper-cased first pinyin letter, or
	 * "#" when that letter is not A to Z. For example, pinyin "beijing" gives "B".
	 */
	private List<SortModel> filledData(String[] date)
	{
		List<SortModel> mSortList = new ArrayList<SortModel>();
		for (int i = 0; i < date.length; i++) {
			SortModel sortModel = new SortModel();
			sortModel.setName(date[i]);
			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(date[i]);
			// getSelling must return at least one character, since substring(0, 1) on an empty
			// string throws.
			String sortString = pinyin.substring(0, 1).toUpperCase();
			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) 
				sortModel.setSortLetters(sortString.toUpperCase());
			else
				sortModel.setSortLetters("#");
			mSortList.add(sortModel);
		}
		return mSortList;
	}
	
	/**
	 * Narrows both lists with the same rule: an entry stays when the text occurs in its name or
	 * its pinyin starts with the text, so typing "bei" keeps names whose pinyin begins with "bei".
	 * Empty text restores the full domestic list and all foreign states. The domestic result is
	 * re-sorted and handed to the list adapter, while loadForeignStates rebuilds the grid.
	 */
	private void filterData(String filterStr) 
	{
		List<SortModel> filterDateList = new ArrayList<SortModel>();
		if (TextUtils.isEmpty(filterStr)) {
			// The empty case passes SourceDateList itself, so the sort below runs on the source
			// list, which is already in pinyin order.
			filterDateList = SourceDateList;
			mForeignCities.clear();
			mForeignCities.addAll(mAllForeignCities);
			loadForeignStates();
		} else 
		{
			filterDateList.clear();
			for (SortModel sortModel : SourceDateList) 
			{
				String name = sortModel.getName(); 
				if (name.indexOf(filterStr.toString()) != -1 || characterParser.getSelling(name).startsWith(filterStr.toString())) 
					filterDateList.add(sortModel);
			}
			
			ArrayList<STState> arrList = mAllForeignCities;
			// mForeignCities is narrowed from all states of the shown country, so states dropped
			// by an earlier filter come back when the text is shortened or cleared.
			mForeignCities.clear();
			for(int i = 0; i < arrList.size(); i ++)
			{
				if(arrList.get(i).name.indexOf(filterStr.toString()) != -1 || characterParser.getSelling(arrList.get(i).name).startsWith(filterStr.toString())){
					mForeignCities.add(arrList.get(i));
				}
			}
			loadForeignStates();
		}
		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList);
	}
	
	/**
	 * Starts the domestic list build in the background, then adds one row per foreign country to
	 * llCountries, each tagged with its index in mCountries. Clicking a row highlights it, records
	 * it as selected and requests that country's states. The first row is highlighted and its
	 * states are requested right away.
	 */
	private void loadCountries()
	{
		new AsyncTaskCities().execute();
		for(int i = 0 ; i < mCountries.size(); i ++)
		{
			if(mCountries.get(i).is_china)
				continue;
			TextView tvCountry = new TextView(llCountries.getContext());
			// Rows take llCountries' width at this moment and a fixed height of 100.
			tvCountry.setLayoutParams(new LinearLayout.LayoutParams(llCountries.getWidth(), 100));
			tvCountry.setPadding(40, 0, 0, 0);
			tvCountry.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			tvCountry.setTextColor(getResources().getColor(R.color.daoyou_white));
			tvCountry.setTextSize(CommonUtils.pixelsToSp(mContext, 30.0f));
			tvCountry.setText(mCountries.get(i).name);
			tvCountry.setBackgroundColor(Color.parseColor("#1a1a1a"));
			tvCountry.setTag(i);
			tvCountry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int countryIndex = (Integer)v.getTag();
					// Compares the tag with each row's position in arrTVCountry, so only the
					// clicked row turns black and the rest go back to the default row color.
					for(int i = 0; i < arrTVCountry.size(); i ++)
					{
						if(countryIndex == i)
							arrTVCountry.get(i).setBackgroundColor(getResources().getColor(R.color.daoyou_black));
						else
							arrTVCountry.get(i).setBackgroundColor(Color.parseColor("#1a1a1a"));
					}
					mSelectedCountry = countryIndex;
					mSelectedCountryName = mCountries.get(countryIndex).name;
					showProgress();
					ServerManager.getStates(foreign_states_handler, Integer.toString(mCountries.get(countryIndex).uid));
				}
			});
			llCountries.addView(tvCountry);
			arrTVCountry.add(tvCountry);
		}
		// Rows added here are passed to ResolutionSet explicitly with the saved mScrSize.
		ResolutionSet._instance.iterateChild(llCountries, mScrSize.x, mScrSize.y);
		
		// Only the first row is highlighted here; mSelectedCountryName is set later, by the
		// international tab or a row click.
		if(arrTVCountry.size() > 0){
			arrTVCountry.get(0).setBackgroundColor(getResources().getColor(R.color.daoyou_black));
			showProgress();
			ServerManager.getStates(foreign_states_handler, Integer.toString(mCountries.get(0).uid));
		}		
	}
	
	/**
	 * Creates a fresh GridViewAdapter over mForeignCities, which the adapter holds as the same
	 * list object, then refreshes the domestic list adapter.
	 */
	private void loadForeignStates()
	{
		adapterForeignCites = new GridViewAdapter(mContext, mForeignCities);
		gridCities.setAdapter(adapterForeignCites);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Status 0 means success; any other status shows the server's msg. China is kept apart by uid,
	 * and a china_uid of 0 means none was found, so the chain goes straight to loadCountries.
	 * Otherwise the progress indicator stays up until get_states_handler finishes. Any exception
	 * while reading the response, such as a missing field, shows the parse-error toast.
	 */
	private AsyncHttpResponseHandler get_countries_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String response) {
			super.onSuccess(response);
			try{
				JSONObject objReading = new JSONObject(response);
				
				int status = objReading.getInt("success");
				if (status == 0) {
					JSONArray datas = objReading.getJSONArray("data");
					int china_uid = 0;
					for(int i = 0 ; i < datas.length(); i ++)
					{
						STCountry item = STCountry.decodeFromJSON(datas.getJSONObject(i));
						if(item.is_china)
							china_uid = item.uid;
						else
							mCountries.add(item);
					}
					if(china_uid == 0) {
						hideProgress();
						loadCountries();
					} else
						ServerManager.getStates(get_states_handler, Integer.toString(china_uid));
				} else {
					hideProgress();
					CommonUtils.showToast(mContext, objReading.getString("msg"));
				}
			}
			catch(Exception ex)
			{
				hideProgress();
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
	 * Appends China's states to mCities and continues with loadCountries. Only status 0 continues
	 * the chain; any other status just shows the server message.
	 */
	private AsyncHttpResponseHandler get_states_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String response) {
			hideProgress();
			super.onSuccess(response);
			try{
				JSONObject objReading = new JSONObject(response);
				
				int status = objReading.getInt("success");
				if (status == 0) {
					JSONArray datas = objReading.getJSONArray("data");
					for(int i = 0 ; i < datas.length(); i ++)
					{
						STState item = STState.decodeFromJSON(datas.getJSONObject(i));
						mCities.add(item);
					}
					loadCountries();
				} else {
					CommonUtils.showToast(mContext, objReading.getString("msg"));
				}
			}
			catch(Exception ex)
			{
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
	 * Replaces both foreign lists with the new country's states and applies the current search
	 * text, so the grid matches what was typed. Status 1 shows the invalid-parameter message, 5
	 * the unknown-country message and any other non-zero status the network message.
	 */
	private AsyncHttpResponseHandler foreign_states_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String response) {
			hideProgress();
			super.onSuccess(response);
			try{
				JSONObject objReading = new JSONObject(response);
				
				int nStatus = objReading.getInt("success");
				if (nStatus == 0) {
					mForeignCities.clear();
					mAllForeignCities.clear();
					JSONArray datas = objReading.getJSONArray("data");
					for(int i = 0 ; i < datas.length(); i ++)
					{
						STState item = STState.decodeFromJSON(datas.getJSONObject(i));
						mAllForeignCities.add(item);
						
						if(TextUtils.isEmpty(editMingCheng.getText()))
						{
							mForeignCities.add(item);
						}
						else{
							if (item.name.indexOf(editMingCheng.getText().toString()) != -1 || characterParser.getSelling(item.name).startsWith(editMingCheng.getText().toString()))
								mForeignCities.add(item);
						}
					}
					loadForeignStates();
				} 
				else if (nStatus == 1) {
					CommonUtils.showToast(mContext, getResources().getString(R.string.err_invalid_parameter));
				} else if (nStatus == 5){
					CommonUtils.showToast(mContext, getResources().getString(R.string.err_notexist_country));
				} else {
					CommonUtils.showToast(mContext, getResources().getString(R.string.err_network_connect));
				}
			}
			catch(Exception ex)
			{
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
	 * Builds mapCities in the background, then on the UI thread turns its keys into the sorted
	 * SortModel list and creates the list adapter. Only after that does it attach the search
	 * watcher, so filterData never runs before SourceDateList and adapter exist. doInBackground
	 * always returns 1.
	 */
	private class AsyncTaskCities extends AsyncTask<Integer, Integer, Integer>{
		@Override
		protected Integer doInBackground(Integer... params) {
			mapCities = getAllCities(mContext);
			return 1;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(result == 1){
				List<String> cityName = new ArrayList<String>();
				// HashMap keys come in no set order; the sort below puts them in pinyin order.
				for (Iterator<String> iter = mapCities.keySet().iterator(); iter.hasNext(); ) {
				    String key = iter.next();
				    cityName.add(key);
				}
				String[] cityNames = cityName.toArray(new String[0]);
				SourceDateList = filledData(cityNames);
				sideBar.setVisibility(View.VISIBLE);
				// 根据a-z进行排序源数据
				Collections.sort(SourceDateList, pinyinComparator);
				adapter = new SortAdapter(mContext, SourceDateList);
				listSortCities.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// 根据输入框输入值的改变来过滤搜索
				editMingCheng.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
						filterData(s.toString());
					}
					@Override
					public void afterTextChanged(Editable s) {}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				});
			}
		}				
	}
	
	/**
	 * Shows state names in the grid. mItems is the same list object passed in, so changes to
	 * mForeignCities show up in it. getItem returns the position rather than the state.
	 */
	public class GridViewAdapter extends BaseAdapter
	{
		public ArrayList<STState> mItems = new ArrayList<STState>();
		public LayoutInflater mInflater;
		public GridViewAdapter(Context context, ArrayList<STState> items)
		{
			mInflater = LayoutInflater.from(context);
			mItems = items;				
		}
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View p_convertView, ViewGroup parent) {
			GridViewHolder holder;
			if(p_convertView == null){
				p_convertView = mInflater.inflate(R.layout.view_city_forget_item, null);
				holder = new GridViewHolder();
				holder.txtName = (TextView)p_convertView.findViewById(R.id.txtName);
				holder.txtName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the cell's current position from the tag and returns that state's
						// uid and name, with mSelectedCountryName, as the activity result.
						int nSelectedIndex = (Integer)v.getTag();
						if(nSelectedIndex > -1)
						{
							STState item = mItems.get(nSelectedIndex);
							Intent intent = new Intent();
							intent.putExtra("selected_state_uid", item.uid);
							intent.putExtra("selected_state_name", item.name);
							intent.putExtra("selected_country", mSelectedCountryName);
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				});
				// Only newly inflated cells go through ResolutionSet; recycled cells skip this
				// call.
				ResolutionSet._instance.iterateChild(p_convertView, mScrSize.x, mScrSize.y);
				p_convertView.setTag(holder);
			}
			else
				holder = (GridViewHolder) p_convertView.getTag();
			// recycled views must point at the item they currently show
			holder.txtName.setTag(position);
			STState item = mItems.get(position); 
			holder.txtName.setText(item.name);
			return p_convertView;
		}		
	}
	
	/**
	 * Caches the cell's name view so recycled cells skip findViewById.
	 */
	private static class GridViewHolder
	{
		public TextView txtName;
	}
}
