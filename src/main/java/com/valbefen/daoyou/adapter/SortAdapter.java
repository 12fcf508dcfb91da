package com.valbefen.daoyou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valbefen.daoyou.R;
import com.valbefen.daoyou.data.SortModel;
import com.valbefen.daoyou.view.ResolutionSet;

import java.util.List;

/** The state list of CountryListActivity: one row per SortModel, a letter header above the first row of each letter. */
public class SortAdapter extends BaseAdapter {

    private List<SortModel> mList;
    private final LayoutInflater mInflater;

    public SortAdapter(Context context, List<SortModel> list) {
        mInflater = LayoutInflater.from(context);
        mList = list;
    }

    /** Shows another list (the filtered one). */
    public void updateListView(List<SortModel> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The letter (as a char value) of the row at position. */
    public int getSectionForPosition(int position) {
        return mList.get(position).getSortLetters().charAt(0);
    }

    /** The first row whose letter is section, or -1. */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String letters = mList.get(i).getSortLetters();
            if (letters.toUpperCase().charAt(0) == section)
                return i;
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_sort_item, parent, false);
            holder = new ViewHolder();
            holder.tvLetter = (TextView) convertView.findViewById(R.id.catalog);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
            // Scaled once per inflated row, with the ratios the screen already set.
            ResolutionSet._instance.iterateChild(convertView, -1, -1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SortModel model = mList.get(position);
        if (position == getPositionForSection(getSectionForPosition(position))) {
            holder.tvLetter.setVisibility(View.VISIBLE);
            holder.tvLetter.setText(model.getSortLetters());
        } else {
            holder.tvLetter.setVisibility(View.GONE);
        }
        holder.tvTitle.setText(model.getName());
        return convertView;
    }

    private static class ViewHolder {
        TextView tvLetter;
        TextView tvTitle;
    }
}
