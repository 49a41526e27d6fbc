/*
 * Builds one list row per log file name, showing the name, the file's size on disk in bytes and an
 * entry count taken from the in-memory logs map. The name list decides row order and count through
 * ArrayAdapter, while the map supplies each file's stored lines, so every listed name needs a
 * matching key in the map.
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

public final class LogFileAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final ArrayList<String> logFileNames;
	private final Map<String, ArrayList<String>> logs;

	public LogFileAdapter(Context context, ArrayList<String> logFileNames, Map<String, ArrayList<String>> logs) {
		// initialize the super class with the context and the list of log file names
		super(context, R.layout.debugloglistitem, logFileNames);
		this.context = context;
		this.logFileNames = logFileNames;
		this.logs = logs;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String logFileName = logFileNames.get(position);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View logfileViewItem = inflater.inflate(R.layout.debuglogfilelistitem, parent, false);

		TextView logFileNameTextView = (TextView) logfileViewItem.findViewById(R.id.logfilenameTextView);
		TextView logFileSizeTextView = (TextView) logfileViewItem.findViewById(R.id.logfilesizeTextView);
		TextView logFileEntriesTextView = (TextView) logfileViewItem.findViewById(R.id.logfileentriesTextView);

		logFileNameTextView.setText(logFileName);
		// Size is the length in bytes of the file with that name in the app's private files
		// directory, followed by the localized unit text.
		logFileSizeTextView.setText(String.valueOf(context.getFileStreamPath(logFileName).length())
				+ context.getString(R.string.debugview_tab_state_text_bytes));
		// Shows one less than the number of stored lines for that file; for example, a file with 5
		// stored lines displays 4.
		logFileEntriesTextView.setText(String.valueOf(logs.get(logFileName).size() - 1));

		return logfileViewItem;
	}
}
