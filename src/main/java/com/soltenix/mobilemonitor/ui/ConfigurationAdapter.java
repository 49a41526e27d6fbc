package com.soltenix.mobilemonitor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.common.ConfigurationModel;

/**
 * Backs the debug settings list. A String element is a section header. Any other element is either
 * a ConfigurationModel.EventEntry or a SettingsEntry.
 */
class ConfigurationAdapter extends BaseAdapter {

	private final Object[]	configurationInformation;
	public static final String ENABLED	= "Enabled";
	public static final String DISABLED	= "Disabled";
	private static final int ITEM_VIEW_TYPE_ENTRY		= 0;
	private static final int ITEM_VIEW_TYPE_SEPARATOR	= 1;
	private static final int ITEM_VIEW_TYPE_COUNT		= 2;

	private final Context context;

	/**
	 * Constructor for the adapter.
	 * 
	 * @param configurationInformation
	 *            configuration information to be displayed.
	 * @param context
	 *            context used to inflate the item layouts.
	 */
	public ConfigurationAdapter(Object[] configurationInformation, Context context) {
		this.configurationInformation = configurationInformation;
		this.context = context;
	}

	 /**
	 * Number of items in list.
	 */
	public int getCount() {
		return this.configurationInformation.length;
	}

	@Override
	public Object getItem(int position) {
		return this.configurationInformation[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return ITEM_VIEW_TYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Returned types must stay within 0..ITEM_VIEW_TYPE_COUNT-1 for the list's view recycling.
		return (this.configurationInformation[position] instanceof String) ? ITEM_VIEW_TYPE_SEPARATOR : ITEM_VIEW_TYPE_ENTRY;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked or selected.
		return getItemViewType(position) != ITEM_VIEW_TYPE_SEPARATOR;
	}

	/**
	 * The view of a single list item.
	 */
	public final View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		// The list passes back only a convertView of the same view type, so a reused view already
		// has the right layout.
		if (convertView == null) {
			int layoutToUse = (type == ITEM_VIEW_TYPE_SEPARATOR) ? R.layout.debuglistitemseperator : R.layout.debugsettingsitem; 
			convertView = LayoutInflater.from(this.context).inflate(layoutToUse, parent,
					false);
		}

		if (type == ITEM_VIEW_TYPE_SEPARATOR) {
			((TextView) convertView.findViewById(R.id.SeperatorSettingText)).setText((String) getItem(position));
		}
		else {
			if (getItem(position) instanceof ConfigurationModel.EventEntry) {
				ConfigurationModel.EventEntry e = (ConfigurationModel.EventEntry) getItem(position);
				((TextView) convertView.findViewById(R.id.Setting)).setText(e.eventName);
				// An enabled event with interval 60 shows "Enabled (60s)". With a null interval it
				// shows just "Enabled".
				String enabledString = "";
				if (e.enabled) {
					enabledString = ENABLED;
					if (e.interval != null) {
						enabledString += " (" + e.interval + "s)";
					}
				} else {
					enabledString = DISABLED;
				}
				((TextView) convertView.findViewById(R.id.SettingValue)).setText(enabledString);
			} else {
				// Every non-String item that is not an EventEntry is cast to SettingsEntry. Any
				// other type throws ClassCastException.
				ConfigurationModel.SettingsEntry se = (ConfigurationModel.SettingsEntry) getItem(position);
				((TextView) convertView.findViewById(R.id.Setting)).setText(se.name);
				((TextView) convertView.findViewById(R.id.SettingValue)).setText(se.value);
			}
		}
		return convertView;
	}
}
