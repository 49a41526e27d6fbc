/*
 * Shows one Applet per row of a debug list: getView inflates a row, finds its text views and fills
 * them from the Applet at that position, its manifest and the AppletRegistry. The row for the
 * applet whose uid matches the core uid only gets uid, type and versions. Every other row also
 * shows localization, events, schedule fields, registry activation state, next notification time,
 * completion count and presentation state.
 */
package com.soltenix.mobilemonitor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.applet.core.Applet;
import com.soltenix.mobilemonitor.applet.core.AppletRegistry;

import java.util.Date;
import java.util.List;

public final class SurveyItemAdapter extends ArrayAdapter<Applet> {
    
    /**
     * Kept so getView can reach the inflater service and the registry; values is the same list
     * handed to ArrayAdapter and is indexed by position in getView.
     */
    private final Context context;
    private final List<Applet> values;
    
    public SurveyItemAdapter(Context context, List<Applet> values) {
        super(context, R.layout.debugloglistitem, values);
        this.context = context;
        this.values = values;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every call inflates a fresh row, so any field skipped below keeps the layout's default
        // text rather than text left over from another applet.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.debugsurveyitem, parent, false);
        TextView surveyId = (TextView) rowView.findViewById(R.id.surveyIdTextView);
        TextView appletTypeTextView = (TextView) rowView.findViewById(R.id.appletTypeTextView);
        TextView majorVersionTextView = (TextView) rowView.findViewById(R.id.majorVersionTextView);
        TextView minorVersionTextView = (TextView) rowView.findViewById(R.id.minorVersionTextView);
        
        TextView localizationTextView = (TextView) rowView.findViewById(R.id.localizationTextView);
        TextView eventsTextView = (TextView) rowView.findViewById(R.id.eventsTextView);
        TextView cronexTextView = (TextView) rowView.findViewById(R.id.cronexTextView);
        TextView maxcounterTextView = (TextView) rowView.findViewById(R.id.maxcounterTextView);
        TextView startdateTextView = (TextView) rowView.findViewById(R.id.startdateTextView);
        TextView enddateTextView = (TextView) rowView.findViewById(R.id.enddateTextView);
        TextView enabledTextView = (TextView) rowView.findViewById(R.id.enabledTextView);
        TextView nextNotifyTextView = (TextView) rowView.findViewById(R.id.nextNotifyTextView);
        TextView completedTextView = (TextView) rowView.findViewById(R.id.completedTextView);
        TextView inPresentationTextView = (TextView) rowView.findViewById(R.id.inPresentationTextView);
        
        Applet applet = values.get(position);
        
        surveyId.setText(applet.getUid());
        String appletType = applet.getType();
        // A null or empty type is shown as UNKNOWN, so the type column is never blank.
        if (appletType == null || appletType.length() == 0) {
            appletTypeTextView.setText("UNKNOWN");
        } else {
            appletTypeTextView.setText(appletType);
        }
        majorVersionTextView.setText(applet.getMajorVersion());
        minorVersionTextView.setText(applet.getMinorVersion());
        
        // The uid comparison ignores case; for the core applet the manifest is never read and the
        // remaining views keep their layout text.
        if (!applet.getUid().equalsIgnoreCase("com.soltenix.applet.core")) {
            StringBuffer sb = new StringBuffer();
            String[] locales = applet.getManifest().getLocalization();
            // Joins the locales with commas and no trailing separator, e.g. {"en","de"} gives
            // "en,de"; an empty array gives an empty string.
            for (int i = 0; i < locales.length; i++) {
                sb.append(locales[i]);
                if (i+1 < locales.length) {
                    sb.append(",");
                }
            }
            localizationTextView.setText(sb.toString());
            
            sb = new StringBuffer();
            int[] events = applet.getManifest().getEvents();
            // Same join for the event codes, e.g. {3,7} gives "3,7".
            for (int i = 0; i < events.length; i++) {
                sb.append(events[i]);
                if (i+1 < events.length) {
                    sb.append(",");
                }
            }
            eventsTextView.setText(sb.toString());
            
            cronexTextView.setText(applet.getManifest().getCronex());
            maxcounterTextView.setText(applet.getManifest().getMaxcounter());
            startdateTextView.setText(applet.getManifest().getStartdate());
            enddateTextView.setText(applet.getManifest().getEnddate());
            
            // The enabled state comes from the registry's activation record for this uid, not from
            // the applet object.
            enabledTextView.setText(String.valueOf(AppletRegistry.getInstance(context).isActive(applet.getUid())));
            
            long nextNotificationTime = applet.getNextNotificationTime();
            // -1 marks an applet with nothing scheduled; any other value is taken as epoch
            // milliseconds and printed with Date.toString in the device's default time zone.
            if (nextNotificationTime == -1) {
                nextNotifyTextView.setText("unscheduled");
            } else {
                nextNotifyTextView.setText(new Date(nextNotificationTime).toString());
            }
            
            completedTextView.setText(String.valueOf(applet.getCurrentCompletions()));
            inPresentationTextView.setText(String.valueOf(applet.isInPresentation()));
        }

        return rowView;
    }
}
