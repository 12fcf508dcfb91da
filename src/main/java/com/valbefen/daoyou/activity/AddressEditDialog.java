/*
 * Dialog for picking a state and city and saving them as the user's address on the server. On open
 * it passes the layout to ResolutionSet, restores the saved "<state> <city>" address into the two
 * labels, and binds empty state and city lists. Tapping the state row fetches states into mStates,
 * and tapping the city row fetches cities for szSelectedState into mCities. Tapping a list item
 * sets the selection and hides that list. Confirm sends the joined address with the stored gender
 * and age; only a successful reply saves it locally, notifies dismissListener and closes the
 * dialog.
 */
package com.valbefen.daoyou.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbefen.daoyou.AppPref;
import com.valbefen.daoyou.R;
import com.valbefen.daoyou.data.STState;
import com.valbefen.daoyou.server.ServerManager;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressEditDialog extends Dialog {
    private Context mContext = null;
    
    private ImageView imgGuanBi;
    private RelativeLayout rlShengFen, rlChengShi;
    private Button btnQueDing;
    private ListView listStates, listCities;
    
    private TextView txtShengFen, txtChengShi;
    /**
     * Set on every confirm tap before the request and read back by update_userinfo_handler and
     * getAddress, so it holds the last attempted address even when saving failed.
     */
    private String szAddress;
    
    /**
     * Both selections start empty and change only from the restored address or a list tap; they
     * are what the city request and the confirm button use.
     */
    public String szSelectedState = "";
    public String szSelectedCity = "";

    /**
     * Holds the listener given to setOnDismissListener; it is invoked by hand only after a
     * successful save.
     */
    public DialogInterface.OnDismissListener dismissListener = null;

    public ArrayAdapter<STState> mStateAdapter; 
    public ArrayAdapter<STState> mCityAdapter; 

    /**
     * The backing lists passed to the adapters; the handlers clear and refill them in place, so
     * the adapters see the new items after notifyDataSetChanged.
     */
    private ArrayList<STState> mStates = new ArrayList<STState>();
    private ArrayList<STState> mCities = new ArrayList<STState>();		
    
    public AddressEditDialog(Context context) {
        super(context);
        // mContext is cast to BaseActivity for the progress calls, so the dialog must be created
        // with a BaseActivity or those taps throw ClassCastException.
        mContext = context;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);		
        setContentView(R.layout.dlg_address_edit);
        
        Point scrSize = CommonUtils.getScreenSize(mContext.getApplicationContext());    	
        // Runs ResolutionSet once at creation with the current screen size; unlike the activities,
        // nothing re-runs it on a size change.
        ResolutionSet._instance.iterateChild(findViewById(R.id.rlParentLayout), scrSize.x, scrSize.y);
    
        initControl();
    }
    
    private void initControl() {
    	imgGuanBi = (ImageView) findViewById(R.id.imgGuanBi);
    	imgGuanBi.setOnClickListener(this.onClickListener);

    	rlShengFen = (RelativeLayout) findViewById(R.id.rlShengFen);
    	rlShengFen.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
                ((BaseActivity) mContext).showProgress();
				// Requests states with the fixed argument "1"; the reply replaces mStates and
				// shows listStates.
				ServerManager.getStates(get_states_handler, "1");
			}
		});
    	rlChengShi = (RelativeLayout) findViewById(R.id.rlChengShi);
    	rlChengShi.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
                ((BaseActivity) mContext).showProgress();
				// Sends the current szSelectedState, which is still empty if no state was restored
				// or picked.
				ServerManager.getCities(get_cities_handler, szSelectedState);
			}
		});
    	
    	txtShengFen = (TextView) findViewById(R.id.txtShengFen);
    	txtChengShi = (TextView) findViewById(R.id.txtChengShi);

    	// Saved address is "<state> <city>"; none saved keeps the prompt
    	String[] addrSplit = AppPref.getAddress(mContext).split(" ");
    	// The first token, when non-empty, becomes the selected state and its label is recolored
    	// from the prompt color; e.g. "A B" gives state A.
    	if (addrSplit == null || addrSplit.length < 1 || addrSplit[0].length() < 1)  {
    	}
    	else {
    		szSelectedState = addrSplit[0];
	    	txtShengFen.setText(szSelectedState);
	    	txtShengFen.setTextColor(mContext.getResources().getColor(R.color.daoyou_graytextcolor));
    	}
    	// A second token becomes the city, so "A B" gives city B; with only one token the city
    	// prompt stays. Tokens after the second are ignored.
    	if (addrSplit == null || addrSplit.length < 2)  {
    	}
    	else {
    		szSelectedCity = addrSplit[1];	    	
	    	txtChengShi.setText(szSelectedCity);
	    	txtChengShi.setTextColor(mContext.getResources().getColor(R.color.daoyou_graytextcolor));
    	}
    	
    	listStates = (ListView) findViewById(R.id.listStates);
    	// Both lists use the same adapter class; each item's is_state flag, set by the handler
    	// that loaded it, decides what a tap on it selects.
    	mStateAdapter = new StateAdapter(mContext, mStates); 
    	listStates.setAdapter(mStateAdapter);
    	
    	listCities = (ListView) findViewById(R.id.listCities);
    	mCityAdapter = new StateAdapter(mContext, mCities); 
    	listCities.setAdapter(mCityAdapter);
    	
    	btnQueDing = (Button) findViewById(R.id.btnUpload);
    	// Confirm and close share onClickListener, which switches on the view id.
    	btnQueDing.setOnClickListener(onClickListener);    	
    }
    
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch(view.getId()) {
            case R.id.btnUpload:
            	// Built in the same "<state> <city>" format that initControl splits on load; only
            	// the separating space means nothing was chosen.
            	szAddress = szSelectedState + " " + szSelectedCity;
                // With state A and no city, "A " trims to "A" and is sent, so a city is not
                // required.
                if (szAddress.trim().length() < 1) {
                    CommonUtils.showToast(mContext, mContext.getString(R.string.shurudizhi_hint));
                    return;
                }
                ((BaseActivity) mContext).showProgress();
                // Gender and age come from the stored preferences, with the new address as the
                // last argument.
                ServerManager.updateUserInfo(update_userinfo_handler, 
                    AppPref.getUid(mContext), AppPref.getLoginid(mContext), 
                    AppPref.getGender(mContext), AppPref.getAge(mContext), 
                    szAddress);
                break;
            case R.id.imgGuanBi:
                // Closing here does not call dismissListener, since the overridden
                // setOnDismissListener never registers it with the Dialog.
                AddressEditDialog.this.dismiss();
                break;

            }
        }
    };

    private AsyncHttpResponseHandler update_userinfo_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            ((BaseActivity) mContext).hideProgress();
            super.onSuccess(content);
            try {
                JSONObject jObject = new JSONObject(content);
                int error_code = jObject.getInt("success");
                // Code 0 saves the address locally, calls dismissListener, then closes. Codes 4
                // and 5 map to their own error strings, any other code shows the network error,
                // and bad JSON shows the parse error. The dialog stays open on every error.
                if (error_code == 0)
                {
                    AppPref.setAddress(mContext, szAddress);
                    if (dismissListener != null) dismissListener.onDismiss(AddressEditDialog.this);
                    AddressEditDialog.this.dismiss();
                }
                else if (error_code == 4) {
                    CommonUtils.showToast(mContext, mContext.getResources().getString(R.string.err_invalid_parameter));
                }
                else if (error_code == 5) {
                    CommonUtils.showToast(mContext, mContext.getResources().getString(R.string.err_notexist_user));
                }
                else {
                    CommonUtils.showToast(mContext, mContext.getResources().getString(R.string.err_network_connect));
                }
            } catch (Exception e) {
                CommonUtils.showToast(mContext, mContext.getResources().getString(R.string.err_servicedata_parse));
            }        
        }

        @Override
        public void onFailure(Throwable error, String content) {
            ((BaseActivity) mContext).hideProgress();
            super.onFailure(error, content);
            CommonUtils.showToast(mContext, mContext.getResources().getString(R.string.err_network_connect));
        }
    };

    private AsyncHttpResponseHandler get_states_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
        	((BaseActivity) mContext).hideProgress();
            super.onSuccess(content);
            try {
                JSONObject jObject = new JSONObject(content);
                int error_code = jObject.getInt("success");
                if (error_code == 0) {
                	// Cleared only on a successful reply, so a failed fetch leaves the previous
                	// list in place.
                	mStates.clear();
                	JSONArray jsonStates = jObject.getJSONArray("data");
                	for (int i = 0; i < jsonStates.length(); i++) {
                		JSONObject jState = jsonStates.getJSONObject(i);
                		STState state = STState.decodeFromJSON(jState);
                        // Marks each item as a state so the adapter's tap handler treats it as a
                        // state choice.
                        state.is_state = true;
                		mStates.add(state);
                	}
                	
                	mStateAdapter.notifyDataSetChanged();
                	listStates.setVisibility(View.VISIBLE);
                } else {
                    CommonUtils.showToast(mContext, jObject.getString("msg"));
                }
            } catch (Exception e) {
                CommonUtils.showToast(mContext, mContext.getResources().getString(R.string.err_servicedata_parse));
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            ((BaseActivity) mContext).hideProgress();
            super.onFailure(error, content);
            CommonUtils.showToast(mContext, mContext.getResources().getString(R.string.err_network_connect));
        }
    };

    private AsyncHttpResponseHandler get_cities_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
        	((BaseActivity) mContext).hideProgress();
            super.onSuccess(content);
            try {
                JSONObject jObject = new JSONObject(content);
                int error_code = jObject.getInt("success");
                if (error_code == 0) {
                	mCities.clear();
                	JSONArray jsonCities = jObject.getJSONArray("data");
                	for (int i = 0; i < jsonCities.length(); i++) {
                		JSONObject jCity = jsonCities.getJSONObject(i);
                		STState city = STState.decodeFromJSON(jCity);
                        // Marked false so a tap selects a city instead.
                        city.is_state = false;
                		mCities.add(city);
                	}

                	mCityAdapter.notifyDataSetChanged();
                	
                	listCities.setVisibility(View.VISIBLE);
                } else {
                    CommonUtils.showToast(mContext, jObject.getString("msg"));
                }
            } catch (Exception e) {
                CommonUtils.showToast(mContext, mContext.getResources().getString(R.string.err_servicedata_parse));
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            ((BaseActivity) mContext).hideProgress();
            super.onFailure(error, content);
            CommonUtils.showToast(mContext, mContext.getResources().getString(R.string.err_network_connect));
        }
    };

    /**
     * Serves both lists; mItems is the same list the dialog refills, so positions match after each
     * notifyDataSetChanged.
     */
    public class StateAdapter extends ArrayAdapter<STState> {
        private LayoutInflater mLayoutInflater;
        private Context mContext;
        private ArrayList<STState> mItems = null;

        public StateAdapter(Context context, ArrayList<STState> items) {
            super(context, 0, items);
            this.mContext = context;
            
            this.mItems = items;
            this.mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemLayoutView = convertView;
            ViewHolder viewHolder;

            if (itemLayoutView == null) {
                viewHolder = new ViewHolder();
                // inflate XML. 즉, XML 소스를 메모리에 객체화 시킨다.
                itemLayoutView = mLayoutInflater.inflate(R.layout.view_state_item, null);
                // A new row gets an empty holder as its tag; the child views are looked up again
                // below for new and recycled rows alike.
                itemLayoutView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) itemLayoutView.getTag();
            }
            RelativeLayout rlParentLayout = (RelativeLayout)itemLayoutView.findViewById(R.id.rlParentLayout);
            viewHolder.txtName = (TextView) itemLayoutView.findViewById(R.id.txtName);
            viewHolder.rlBack = (RelativeLayout) itemLayoutView.findViewById(R.id.rlBack);
            // The row's position is stored on rlBack so the shared click handler can fetch the
            // item; it is rewritten on each bind because recycled rows change position.
            viewHolder.rlBack.setTag(Integer.valueOf(position));
            viewHolder.rlBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int nPos = (Integer)v.getTag();
					STState state = mItems.get(nPos);
					if (state.is_state) {
						// Picking a different state clears the city and resets its label to the
						// prompt in the gray color; picking the same state again keeps the chosen
						// city.
						if (!szSelectedState.equals(state.name)) {
							szSelectedCity = "";
							txtChengShi.setText(mContext.getString(R.string.qingxuanzechengshi));
							txtChengShi.setTextColor(mContext.getResources().getColor(R.color.daoyou_gray));
	
							szSelectedState = state.name;
							txtShengFen.setText(state.name);
						}
						txtShengFen.setTextColor(mContext.getResources().getColor(R.color.daoyou_graytextcolor));
	
						// Hiding the list ends the pick; it reappears only after the next
						// successful fetch.
						listStates.setVisibility(View.GONE);
					}
					else {
						szSelectedCity = state.name;
						txtChengShi.setText(state.name);
						txtChengShi.setTextColor(mContext.getResources().getColor(R.color.daoyou_graytextcolor));
	
						listCities.setVisibility(View.GONE);
					}
				}
			});
            // Each bound row is passed to ResolutionSet with the current screen size, fetched once
            // per coordinate.
            ResolutionSet._instance.iterateChild(rlParentLayout, CommonUtils.getScreenSize(mContext).x, CommonUtils.getScreenSize(mContext).y);
            
            STState state = mItems.get(position);            
            viewHolder.txtName.setText(state.name);
            return itemLayoutView;
        }
        
        private class ViewHolder {
        	TextView txtName;
        	RelativeLayout rlBack;
        }
    }
	
    /**
     * Returns the address from the last confirm tap, or null if confirm was never tapped.
     */
    public String getAddress() {
    	return szAddress;
    }
    
    @Override
    public void setOnDismissListener(android.content.DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }
}
