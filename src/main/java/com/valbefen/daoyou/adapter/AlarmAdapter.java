package com.valbefen.daoyou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valbefen.daoyou.R;
import com.valbefen.daoyou.data.STNews;

import java.util.ArrayList;

/**
 * Each row shows one STNews item's publish date and contents. Resource id 0 is passed because
 * getView inflates its own layout.
 */
public class AlarmAdapter extends ArrayAdapter<STNews> {

	private LayoutInflater mLayoutInflater;
	private ArrayList<STNews> mItems;

	public AlarmAdapter(Context context, ArrayList<STNews> objects) {
		super(context, 0, objects);

		// Rows are read through this reference, so positions index the same list the adapter was
		// built with.
		mItems = objects;
		mLayoutInflater = LayoutInflater.from(context); 
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder;

		// When convert View is null, you need to inflate a view yourself 
		// Otherwise you can reuse previously inflated views.
		if (convertView == null)
		{
			// When you need to inflate a view yourself, you need "Inflater". 
			// You can get inflater from a Context. 
			holder = new ViewHolder();

			convertView = mLayoutInflater.inflate(
					R.layout.view_alarm_item, null);

			// The holder is tagged here so that a recycled view returns it in the else branch.
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();


		//Look up child views and add data into it. 
		holder.txtTime = (TextView)convertView.findViewById(R.id.txtTime);
		holder.txtXiaoXi = (TextView)convertView.findViewById(R.id.txtXiaoXi);

		STNews item = mItems.get(position);

		holder.txtTime.setText(item.publish_date);
		holder.txtXiaoXi.setText(item.contents);

		return convertView;
	}

	private class ViewHolder
	{
		public TextView txtTime; 
		public TextView txtXiaoXi;
	} 
}
