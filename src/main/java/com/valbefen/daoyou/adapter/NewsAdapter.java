/*
 * Feeds a RecyclerView with news rows, each showing an image, a title and a summary from an STNews
 * in the shared list, and opens a detail screen when a row is tapped. onCreateViewHolder inflates
 * and sizes a row and gives its parent layout one click listener. onBindViewHolder fills the row
 * and stores its current position in that layout's tag, which the listener reads back to pick the
 * item. The context must be the hosting MainActivity, because the listener casts it to that type.
 */
package com.valbefen.daoyou.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbefen.daoyou.R;
import com.valbefen.daoyou.activity.MainActivity;
import com.valbefen.daoyou.activity.NewsDetailActivity;
import com.valbefen.daoyou.data.STNews;
import com.valbefen.daoyou.utils.CommonUtils;
import com.valbefen.daoyou.view.ResolutionSet;
import com.valbefen.daoyou.view.image.SmartImageView;

import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.MyViewHolder> {
	private Context mContext;
	private List<STNews> mItems;
	
	public class MyViewHolder extends RecyclerView.ViewHolder {
		RelativeLayout rlParentLayout;
		public SmartImageView imgIcon;
        public TextView txtSubTitle;
        public TextView txtSubContent;

        public MyViewHolder(View view) {
            super(view);
            rlParentLayout = (RelativeLayout) view.findViewById(R.id.rlParentLayout);
            imgIcon = (SmartImageView) view.findViewById(R.id.imgIcon);
            txtSubTitle = (TextView) view.findViewById(R.id.txtSubTitle);
            txtSubContent = (TextView) view.findViewById(R.id.txtSubContent);
        }
    }
	
	public NewsAdapter(Context context, List<STNews> items) {
		mItems = items;
		mContext = context;
    }
	
	@Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_news_item, parent, false);
        
        RelativeLayout rlParentLayout = (RelativeLayout) itemView.findViewById(R.id.rlParentLayout);
        // The row layout and the current screen width and height go to ResolutionSet once per
        // created row, before the holder looks up its child views.
        ResolutionSet._instance.iterateChild(rlParentLayout, CommonUtils.getScreenSize(mContext).x, CommonUtils.getScreenSize(mContext).y);
        
        rlParentLayout.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		// The listener is made once per holder, but rows are rebound as they scroll, so
        		// the index comes from the tag set in onBindViewHolder rather than from a captured
        		// value; a row rebound to position 7 opens item 7.
        		int index = (Integer)v.getTag();
        		
        		if (index > -1) {
        			STNews item = mItems.get(index);
        			
        			Intent intent = new Intent(mContext, NewsDetailActivity.class);
        			intent.putExtra("news_info", item);
        			intent.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_RIGHT());
        			// The detail intent carries a cover-from-right direction, while MainActivity's
        			// own intent is given cover-from-left; both are set before the new activity
        			// starts.
        			final Intent intentAnim = ((MainActivity)mContext).getIntent();
        	    	intentAnim.putExtra(CommonUtils.ANIM_DIRECTION(), CommonUtils.ANIM_COVER_FROM_LEFT());
        			mContext.startActivity(intent);
        			((Activity)mContext).overridePendingTransition(R.anim.right_in, R.anim.left_out);
        		}
        	}
        });
        
        return new MyViewHolder(itemView);
    }
	
	@Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
		STNews item = mItems.get(position);
		
		// Read back as the item index by the click listener.
		holder.rlParentLayout.setTag(position);
		holder.imgIcon.setImageUrl(item.img_url, R.drawable.def_back);
		holder.txtSubTitle.setText(item.title);
		holder.txtSubContent.setText(item.summary);
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}
}
