/*
 * Displays key/value pairs as two-column rows: the key list fixes row order and count, and each
 * row's value is looked up in the map by its key.
 */
package com.soltenix.mobilemonitor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltenix.gxlza.R;

import java.util.ArrayList;
import java.util.Map;

public final class SettingItemAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final Map<String, String> values;
	private final ArrayList<String> keys;

	public SettingItemAdapter(Context context, ArrayList<String> keys, Map<String, String> values) {
		// Passing keys to the superclass makes getCount follow the key list rather than the map,
		// so map entries whose key is not listed are never shown.
		super(context, R.layout.debugstatusitem, keys);
		this.context = context;
		this.values = values;
		this.keys = keys;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.debugstatusitem, parent, false);

		TextView title = (TextView) rowView.findViewById(R.id.debugStateItemTitle);
		TextView value = (TextView) rowView.findViewById(R.id.debugStateItemValue);

		title.setText(keys.get(position));
		// A key with no entry in the map passes the map's null result to setText as the value.
		value.setText(values.get(keys.get(position)));

		return rowView;
	}
}
