/*
 * Supplies list rows that pair a label with a drawable icon taken from two parallel lists,
 * inflating rec_details_entry and reusing recycled views. setData swaps both lists without calling
 * notifyDataSetChanged, so callers do that themselves.
 */
package com.raldatix.callrecordercore;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldatix.callrecorder.R;

import java.util.ArrayList;

public class DetailsAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Parallel to icons: index i of each list describes row i, so both lists need the same length.
	 */
	private ArrayList<String> labels;
	private ArrayList<Integer> icons;

	@Override
	public Object getItem(int position) {
		return getLabel(position);
	}

	public DetailsAdapter(Context context, int resource, ArrayList<String> labels, ArrayList<Integer> icons) {
		this.context = context;
		this.labels = labels;
		this.icons = icons;
	}

	public void setData(ArrayList<String> labels, ArrayList<Integer> icons) {
		this.labels = labels;
		this.icons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.rec_details_entry, null);
		}

		String itemData = labels.get(position);
		int icon = icons.get(position);

		// Text and icon are updated only when the label is non-null.
		if (itemData != null) {
			TextView item = (TextView) v.findViewById(R.id.toptext);
			ImageView iconView = (ImageView) v.findViewById(R.id.icon);
			if (item != null) {
				item.setTextSize(20);
				item.setText(itemData);
			}
			if (iconView != null) {
				try {
					// Decodes on every bind; an out-of-memory error is logged and the row keeps
					// whatever image it had.
					iconView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), icon));
				} catch(OutOfMemoryError err) {
					Log.e(DetailsAdapter.class.getName(), "OutOfMemory error occured while decoding resource", err);
				}
			}
		}

		return v;
	}

	public String getLabel(int position) {
		return labels.get(position);
	}

	@Override
	public int getCount() {
		return labels.size();
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever setData reorders the lists.
		return position;
	}

}
