/*
 * Renders each string of a list as one row holding a single text view, matched position for
 * position.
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

public final class LogFileContentAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final ArrayList<String> values;

	public LogFileContentAdapter(Context context, ArrayList<String> values) {
		// initialize the super class with the context and the list of log entries
		super(context, R.layout.debugloglistitem, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.debugloglistitem, parent, false);
		TextView eventMsgTextView = (TextView) rowView.findViewById(R.id.EventMsgText);

		// The row text is the list element at the same index, so position must be below the size
		// of the list given to the constructor.
		eventMsgTextView.setText(values.get(position));

		return rowView;
	}

}
