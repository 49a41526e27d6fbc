/*
 * Lists the active surveys on one screen in two lists: a top list of surveys that can be started
 * now and a bottom list of upcoming ones, each ordered by end date. onCreate loads fonts and
 * background, registers a local broadcast receiver and builds the lists; onResume and the receiver
 * rebuild them by clearing both layouts and re-adding every applet that passes the filters. Each
 * row is first inserted into the bottom list, then setSurveyListViewItem restyles it and moves it
 * to the top list when the applet is presenting or has an active manual trigger. Only top rows are
 * clickable, and a click starts SurveyActivity on that applet's local index page. The field
 * lowestEndDate is scratch state shared by addView and its helper during one insertion.
 */
package com.soltenix.mobilemonitor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.applet.core.Applet;
import com.soltenix.mobilemonitor.applet.core.AppletRegistry;
import com.soltenix.mobilemonitor.applet.core.Manifest;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.LeoLog;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class SurveyListActivity extends SherlockActivity {
    
    public static final String LOG_TAG = SurveyListActivity.class.getName();

    /**
     * Both styles are used only when formatting the next notification time of a bottom-list row.
     */
    private final int dateStyle = DateFormat.MEDIUM;
    private final int timeStyle = DateFormat.MEDIUM;
    
    /**
     * Written by addView and getAppletViewItemIndexForAppletWithLowestEndDateInViewGroup during
     * one insertion; addView resets it to Long.MAX_VALUE before each scan, so no value carries
     * over between insertions into a non-empty list.
     */
    private long lowestEndDate = 0;
    
    private Context context;
    private LinearLayout surveyTopListContentLayout;
    private LinearLayout surveyBottomListContentLayout;
    private Typeface typefaceRegular;
    private View.OnClickListener clickListener;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.setActionBar(this);
        setContentView(R.layout.surveylist_layout);
        // Must be set before initLocalBroadcastReceiver and the list build, which both use it for
        // the registry, inflation and LocalBroadcastManager.
        context = getApplicationContext();
        setColorsAndBackground();
        initLocalBroadcastReceiver();
        
        Button surveyListLeftButton = (Button)findViewById(R.id.btnSurveyListLeft);

        // One listener serves every row; it reads the applet uid from the clicked row's tag. It is
        // created before updateSurveyListView because the build attaches it to each row.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSurvey(v.getTag());
            }
            
        };
        
        surveyListLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        // onResume runs right after onCreate, so on first start the list is built twice; the
        // second build clears the first, leaving one set of rows.
        updateSurveyListView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the rows on stop means a later resume rebuilds from current registry state
        // rather than showing stale rows.
        removeContentSurveyListInterface();
        handleSurveyReminderNotifications();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        updateSurveyListView();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(localBroadcastReceiver);
        }
    }
    
    /**
     * Called once for the size check and again for the loop, so each call reads the registry
     * afresh.
     */
    private List<Applet> getActiveApplets() {
        return AppletRegistry.getInstance(context).getActiveApplets();
    }
    
    /**
     * Clearing first keeps rows from a previous build from being duplicated; before the first
     * build the layout fields are null and the clear does nothing.
     */
    private void updateSurveyListView() {
        removeContentSurveyListInterface();
        initializeContentSurveyListInterface();
    }

    private void initializeContentSurveyListInterface() {
        surveyTopListContentLayout = (LinearLayout)findViewById(R.id.surveyTopListContentLayout);
        surveyBottomListContentLayout = (LinearLayout)findViewById(R.id.surveyBottomListContentLayout);

        TextView upcomingSurveyHeadlineTextView = (TextView)findViewById(R.id.textViewSurveyListUpcomingSurveysHeadline);
        upcomingSurveyHeadlineTextView.setVisibility(View.VISIBLE);
        
        // The count includes Core and UserIdentification applets. When no survey is listed,
        // including when all applets are filtered out below, the placeholder is shown.
        if (getActiveApplets().size() > 1) {
            RelativeLayout surveyItemLayout;
            // An applet gets a row only if its type is neither Core nor UserIdentification
            // (case-insensitive), it is not in test mode and isInValidPeriodAndMaxCount holds.
            for (Applet applet : getActiveApplets()) {
                if (!applet.getType().equalsIgnoreCase("Core")) {
                    if (!applet.getType().equalsIgnoreCase("UserIdentification")) {
                        
                        if (!applet.inTestMode()) { //show surveys only when they are not in testmode!
                            if (applet.isInValidPeriodAndMaxCount()) {

                                // Inflated with no parent; layout parameters are applied when
                                // addView inserts the row into one of the lists.
                                surveyItemLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.surveyitem_row_layout, null, false);
                                TextView surveyTitleTextView = (TextView) surveyItemLayout.findViewById(R.id.surveyItemTitle);
                                TextView surveyNextTextView = (TextView) surveyItemLayout.findViewById(R.id.surveyItemNextPrefix);
                                TextView surveyNextNotificationTimeTextView = (TextView) surveyItemLayout.findViewById(R.id.surveyItemNextNotificationTime);
                                ImageView surveyThumbnailIcon = (ImageView) surveyItemLayout.findViewById(R.id.surveyItemThumbnail);

                                String surveyTitle = applet.getString(Locale.getDefault(), "surveyTitle");

                                if (surveyTitleTextView != null) {
                                    surveyTitleTextView.setText(surveyTitle);
                                }

                                // Default prefix for an upcoming survey; setSurveyListViewItem
                                // replaces it when the survey can start now.
                                surveyNextTextView.setText(R.string.surveyOverviewSubtitleStartAtDate);


                                Bitmap surveyIconBitmap = applet.getIcon();

                                if (surveyIconBitmap != null) {
                                    surveyThumbnailIcon.setImageBitmap(surveyIconBitmap);
                                }
                                if (typefaceRegular != null) {
                                    // lets use the same custom font
                                    surveyTitleTextView.setTypeface(typefaceRegular);
                                    surveyNextTextView.setTypeface(typefaceRegular);
                                    surveyNextNotificationTimeTextView.setTypeface(typefaceRegular);
                                }
                                
                                // The uid tag is how the click listener, findViewWithTag,
                                // addView's end-date lookups and the broadcast receiver identify
                                // this row, so it must stay the applet uid.
                                surveyItemLayout.setTag(applet.getUid());
                                surveyItemLayout.setOnClickListener(clickListener);
                                // Only setSurveyListViewItem makes an item that can start now clickable.
                                surveyItemLayout.setClickable(false);
                                
                                // A uid already present in either list is skipped, so an applet
                                // returned twice gets a single row.
                                if (surveyBottomListContentLayout.findViewWithTag(applet.getUid()) == null && surveyTopListContentLayout.findViewWithTag(applet.getUid()) == null) {
                                    // addView returns true only when it inserted the row;
                                    // setSurveyListViewItem then finds it by tag, styles it and
                                    // may move it to the top list.
                                    if (addView(applet, surveyItemLayout, surveyBottomListContentLayout)) {
                                        setSurveyListViewItem(applet.getUid());
                                    }
                                }
                            } //isInValidPeriodAndMaxCount
                        } //inTestMode
                    } //isNotUserIdentification
                } // isNotCore
            } // for
        }
        // When both lists are empty the placeholder goes into the top list, which also makes the
        // top list non-empty, and the upcoming headline is hidden.
        if (surveyTopListContentLayout.getChildCount() == 0 && surveyBottomListContentLayout.getChildCount() == 0) {
            LinearLayout noSurveyAvailableLinearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.survey_nosurveys_layout, null, false);
            TextView noSurveysAvailableTextView = (TextView) noSurveyAvailableLinearLayout.findViewById(R.id.textSurveyOverviewNotSurveysAvailableTextView);
            if (noSurveyAvailableLinearLayout != null && noSurveysAvailableTextView != null) {
                surveyTopListContentLayout.addView(noSurveyAvailableLinearLayout);
                noSurveysAvailableTextView.setTypeface(typefaceRegular);
                upcomingSurveyHeadlineTextView.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * Precondition: a row tagged with appletUid is in one of the two lists and the registry knows
     * the applet; both are dereferenced without checks.
     */
    private void setSurveyListViewItem(final String appletUid) {
        surveyTopListContentLayout = (LinearLayout)findViewById(R.id.surveyTopListContentLayout);
        surveyBottomListContentLayout = (LinearLayout)findViewById(R.id.surveyBottomListContentLayout);
        
        Applet currentApplet = AppletRegistry.getInstance(getApplicationContext()).getApplet(appletUid);

        //look for the item in the top list first, otherwise use the bottom list
        View surveyItemLayout = surveyTopListContentLayout.findViewWithTag(appletUid);
        
        if (surveyItemLayout == null) {
            surveyItemLayout = surveyBottomListContentLayout.findViewWithTag(appletUid);
        }
        
        TextView surveyTitleTextView = (TextView) surveyItemLayout.findViewById(R.id.surveyItemTitle);
        TextView surveyNextNotificationTimeTextView = (TextView) surveyItemLayout.findViewById(R.id.surveyItemNextNotificationTime);
        TextView surveyNextNotificationTimePrefixTextView = (TextView) surveyItemLayout.findViewById(R.id.surveyItemNextPrefix);
            
        // Bottom branch: the applet is neither presenting nor computing and has no active manual
        // trigger. An applet that is computing but neither presenting nor manually triggered
        // matches neither branch, so its row keeps its current list and the non-clickable state
        // set when it was built.
        if (!currentApplet.isInPresentation() && !currentApplet.isInComputation() && !currentApplet.isTriggerActive(Manifest.TriggerType.MANUAL)) { //we need to redraw it in the BOTTOM LIST!
            // The time is compared as text with "-1", the value meaning no notification has been
            // computed yet, which shows the calculating message instead of a date.
            if (String.valueOf(currentApplet.getNextNotificationTime()).compareToIgnoreCase("-1") == 0) {
                surveyNextNotificationTimeTextView.setText(R.string.surveyNextNotificationCalculating);
            } else {
                Date date = new Date(currentApplet.getNextNotificationTime());
                // MEDIUM date and time in the default locale, e.g. a value of 0 would print as the
                // start of 1970 in that locale's medium format.
                DateFormat df = DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.getDefault());
                surveyNextNotificationTimeTextView.setText(df.format(date));
            }
            surveyNextNotificationTimePrefixTextView.setText(R.string.surveyOverviewSubtitleStartAtDate);
            surveyTitleTextView.setTextAppearance(context, R.style.textViewSurveyItemTitleNormal);
            
            surveyNextNotificationTimeTextView.setVisibility(View.VISIBLE);
            
            //set the surveyItemLayout clickable and focusable to false
            surveyItemLayout.setFocusable(false);
            surveyItemLayout.setClickable(false);

            if (typefaceRegular != null) {
                // lets use the same custom font
                surveyTitleTextView.setTypeface(typefaceRegular);
            }
            
            //remove from the current list to add it to the other
            if (surveyTopListContentLayout.findViewWithTag(appletUid) != null) {
                // The row moves only when it is currently in the top list; a row already in the
                // bottom list stays where addView put it.
                surveyTopListContentLayout.removeView(surveyItemLayout);
                addView(currentApplet, surveyItemLayout, surveyBottomListContentLayout);
            }
        } else if (currentApplet.isInPresentation() || currentApplet.isTriggerActive(Manifest.TriggerType.MANUAL)){ //we need to redraw it in the TOP LIST!!
            surveyTitleTextView.setTextAppearance(context, R.style.textViewSurveyItemTitleStartNow);
            surveyNextNotificationTimePrefixTextView.setText(R.string.surveyOverviewSubtitleStartNow);
         
            surveyNextNotificationTimeTextView.setVisibility(View.GONE);

            //set the surveyItemLayout clickable and focusable to true
            surveyItemLayout.setFocusable(true);
            surveyItemLayout.setClickable(true);
            
            if (typefaceRegular != null) {
                // lets use the same custom font
                surveyTitleTextView.setTypeface(typefaceRegular);
            }
            

            //remove from the current list to add it to the other
            if (surveyBottomListContentLayout.findViewWithTag(appletUid) != null) {
                // Mirror of the move above: only a row found in the bottom list is moved, and
                // addView places it among the top rows by end date.
                surveyBottomListContentLayout.removeView(surveyItemLayout);
                addView(currentApplet, surveyItemLayout, surveyTopListContentLayout);
            }
        }

        // Asks for a new layout pass after the text and visibility changes above.
        surveyNextNotificationTimeTextView.requestLayout();
    }


    /**
     * Inserts viewToAdd into viewGroup ordered by applet end date and returns true; if any
     * argument is null it inserts nothing and returns false. Every child already in the group must
     * carry a String uid tag that the registry resolves to an applet, because each child's end
     * date is read.
     */
    private boolean addView(Applet currentApplet, View viewToAdd, ViewGroup viewGroup) {
        boolean returnBoolean = false;
        
        if (currentApplet != null && viewToAdd != null && viewGroup != null) {
            int appendToViewItemIndex = 0;
            int appletViewItemIndex = 0;

            int childcount = viewGroup.getChildCount();
            
            //if the viewGroup has child listitems, we have to compare the enddates of currentApplet with the
            //enddates of these applet for just appending the viewToAdd
            if (childcount > 0) {
                // Sets lowestEndDate to the smallest end date among this group's children and
                // returns that child's index.
                lowestEndDate = Long.MAX_VALUE;
                appletViewItemIndex = getAppletViewItemIndexForAppletWithLowestEndDateInViewGroup(viewGroup);
                
                //check if the endTime for currentApplet is greater or equals the lowest
                //yes && !== -> need to be appended to an upper applet view item, cause it's date is later 
                if (!(currentApplet.getEndDate().getTime() >= lowestEndDate && currentApplet.getEndDate().getTime() != lowestEndDate)) {
                    appletViewItemIndex--;
                    if (appletViewItemIndex < 0) {
                        appletViewItemIndex = 0;
                    }

                    appendToViewItemIndex = appletViewItemIndex;
                } else {
                    // Otherwise the new end date is later than the lowest. The loop keeps the
                    // index of the last child whose end date is strictly earlier and inserts after
                    // it; with [10, 20, 30] and 25, indexes 0 and 1 qualify, so the row goes to
                    // index 2, giving [10, 20, 25, 30].
                    View view;
                    String viewTag;
                    Applet iterationApplet;
                    int viewIndex = 0;

                    //iterate over all views in the viewGroup and determine the applet with the highest enddate
                    //(but still below the currentApplet enddate) 
                    for (int i=0; i < childcount; i++) {
                        view = viewGroup.getChildAt(i);
                        viewTag = (String) view.getTag();
                        iterationApplet = AppletRegistry.getInstance(context).getActiveAndInValidPeriodAndMaxCountAppletByUid(viewTag);
                        int iterationViewIndex = viewGroup.indexOfChild(view);
                        
                        if (currentApplet.getEndDate().getTime() > iterationApplet.getEndDate().getTime()) {
                            viewIndex = iterationViewIndex;
                        }
                    }
                    appendToViewItemIndex = viewIndex+1;
                }

                viewGroup.addView(viewToAdd, appendToViewItemIndex);
                
            } else {
                // In an empty group the row is simply appended and the field takes the new
                // applet's end date; the next non-empty insertion resets it before use.
                lowestEndDate = currentApplet.getEndDate().getTime();
                viewGroup.addView(viewToAdd);
            }
            
            returnBoolean = true;
        }
        return returnBoolean;
    }

    /**
     * Relies on the caller setting lowestEndDate first; updates it to the smallest child end date
     * and returns that child's index. Strict < keeps the first child on ties, and the result is 0
     * for an empty group or when no child is below the starting value.
     */
    private int getAppletViewItemIndexForAppletWithLowestEndDateInViewGroup(ViewGroup viewGroup) {
        int appletViewItemIndex = 0;
        int childcount = viewGroup.getChildCount();

        View view;
        String viewTag;
        Applet iterationApplet;
        int iterationViewIndex;

        for (int i=0; i < childcount; i++) {
            view = viewGroup.getChildAt(i);
            viewTag = (String) view.getTag();
            iterationApplet = AppletRegistry.getInstance(context).getActiveAndInValidPeriodAndMaxCountAppletByUid(viewTag);
            iterationViewIndex = viewGroup.indexOfChild(view);

            if (iterationApplet.getEndDate().getTime() < lowestEndDate) {
                lowestEndDate = iterationApplet.getEndDate().getTime();
                appletViewItemIndex = iterationViewIndex;
            }
        }

        return appletViewItemIndex;
    }

    private void removeContentSurveyListInterface() {
        // Does nothing until initializeContentSurveyListInterface has looked up both layouts.
        if (surveyTopListContentLayout != null && surveyBottomListContentLayout != null) {
            surveyTopListContentLayout.removeAllViews();
            surveyBottomListContentLayout.removeAllViews();
        }
    }
    
    private void startSurvey(Object appletObject) {
        // The tag is the applet uid set on the row when it was built.
        String appletUid = (String) appletObject;
        Applet applet = AppletRegistry.getInstance(context).getApplet(appletUid);
        String surveyUid = applet.getUid();
        String surveyId = applet.getManifest().getSurveyId();
        
        Intent surveyActivity = new Intent(context, SurveyActivity.class);
        surveyActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // Points the survey screen at the applet's index.html under www/applets/<uid> in the app's
        // files directory, with command=survey in the query.
        surveyActivity.putExtra("com.soltenix.mobilemonitor.appletIndex", "file://" + context.getApplicationContext().getFilesDir() + "/www/applets/" + surveyUid + "/index.html?command=survey");
        // This extra is named appletUid but carries the manifest's survey id, not the applet uid
        // used in the path above.
        surveyActivity.putExtra("com.soltenix.mobilemonitor.appletUid", surveyId);
        
        startActivity(surveyActivity);
    }

    private void setColorsAndBackground() {
        ImageView activityBg = null;
        Bitmap backgroundBitmap = null;
        activityBg = (ImageView) findViewById(R.id.surveyActivityBg);

        TextView surveyListHeadlineTextView = (TextView)findViewById(R.id.textViewSurveyListHeadline);
        TextView surveyListUpcomingSurveysHeadlineTextView = (TextView)findViewById(R.id.textViewSurveyListUpcomingSurveysHeadline);
        Button surveyListLeftButton = (Button)findViewById(R.id.btnSurveyListLeft);
        
        // Background and font are loaded in separate try blocks, so a failing decode does not stop
        // the font from loading.
        try {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.activity_bg);
            if (backgroundBitmap != null) {
                activityBg.setImageBitmap(backgroundBitmap);
            }
        } catch (Exception e) {
            LeoLog.e(DefaultActivity.LOG_TAG, "Unable to decode and set background image. " + CommonUtils.getErrorMessage(e));
        }

        try {
            // If this throws, typefaceRegular stays null; the row code checks for null before
            // applying it.
            typefaceRegular = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Insight_screen_Regular-e.ttf");

            if (surveyListHeadlineTextView != null && surveyListUpcomingSurveysHeadlineTextView != null && surveyListLeftButton != null) {
                surveyListHeadlineTextView.setTypeface(typefaceRegular);
                surveyListUpcomingSurveysHeadlineTextView.setTypeface(typefaceRegular);
                surveyListLeftButton.setTypeface(typefaceRegular);
            }
        } catch (Exception e) {
            LeoLog.e(HelpActivity.LOG_TAG, "Unable to get and set typeface. " + CommonUtils.getErrorMessage(e));
        }
    }

    private void handleSurveyReminderNotifications() {
        // Stores true under the reminder reset key via Configuration.persist each time the
        // activity stops.
        Configuration.persist(context, "APPLET_RESET_REMINDER_NOTIFICATION_CURRENT_COUNT_KEY", true);
    }
    
    private void initLocalBroadcastReceiver() {
        // LocalBroadcastManager delivers only broadcasts sent within this app's process; both
        // actions are handled by localBroadcastReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.soltenix.mobilemonitor.UPDATE_SURVEYS_UI");
        intentFilter.addAction("com.soltenix.mobilemonitor.UPDATE_SURVEY_UI_ITEM");
        LocalBroadcastManager.getInstance(context).registerReceiver(localBroadcastReceiver, intentFilter);
    }
    
    /**
     * Created as a field initializer when the activity is constructed, so it is non-null by the
     * time onCreate registers it and onDestroy unregisters it.
     */
    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A surveys update rebuilds both lists from the registry.
            if (action.equalsIgnoreCase("com.soltenix.mobilemonitor.UPDATE_SURVEYS_UI")) {
                updateSurveyListView();
            }

            if (action.equalsIgnoreCase("com.soltenix.mobilemonitor.UPDATE_SURVEY_UI_ITEM")) {
                String appletUid = intent.getStringExtra("com.soltenix.mobilemonitor.appletUid");
                // Only a non-null uid whose tagged row is found by findViewWithTag in the bottom
                // list and in the top list gets a single-row update; every other case, including a
                // missing uid, falls back to a full rebuild.
                if (appletUid != null && surveyBottomListContentLayout.findViewWithTag(appletUid) != null && surveyTopListContentLayout.findViewWithTag(appletUid) != null) {
                    setSurveyListViewItem(appletUid);
                } else {
                    updateSurveyListView();
                }
            }
        }
    };

}
