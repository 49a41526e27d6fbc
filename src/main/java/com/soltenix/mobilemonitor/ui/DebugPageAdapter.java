/*
 * Builds the seven pages of a debug screen inside a ViewPager: control buttons that send local
 * broadcasts, build signature values, task status, configuration, active surveys, a list of log
 * files and the content of one log file. The constructor reads every internal file whose name
 * starts with "leolog" once and keeps the lines per file, so the Status, Logs and Logfile pages
 * all draw on that one snapshot. The Logs and Logfile pages are linked through the static
 * selectedLogfile and a view tag: a click on a file name fills the content list and switches the
 * pager to page 6.
 */
package com.soltenix.mobilemonitor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.applet.core.AppletRegistry;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.ConfigurationModel;
import com.soltenix.mobilemonitor.common.IOUtils;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.tasks.CheckUpdateNonMarketTask;
import com.soltenix.mobilemonitor.tasks.ConfigUpdateTask;
import com.soltenix.mobilemonitor.tasks.ServiceTask;
import com.soltenix.mobilemonitor.tasks.TaskScheduler;
import com.soltenix.mobilemonitor.tasks.TaskSchedulerImpl;
import com.soltenix.mobilemonitor.tasks.UploadTask;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Populates the debug view pages with the related content. */
public final class DebugPageAdapter extends PagerAdapter {

  /**
   * Used to inflate layouts, resolve strings, open internal files and register the context menu.
   */
  private final Activity mainActivity;

  /**
   * File names in the order returned by fileList(); a name stays here even if reading it failed.
   */
  private ArrayList<String> logFileNames;
  /**
   * Maps each log file name to its lines, filled only for files that were read without error.
   */
  private HashMap<String, ArrayList<String>> logs;

  /**
   * Needed so a click on the Logs page can switch to the Logfile page.
   */
  private final ViewPager vp;

  private static final String FORMAT = "dd MMM yyyy HH:mm:ss z";

  /**
   * Shown on the Status page instead of a date when a task is missing or has a zero timestamp.
   */
  private static final String SEPARATOR = "-";

  private static final String LOG_TAG = DebugPageAdapter.class.getName();

  /**
   * Static, so the choice outlives a new adapter built by a refresh and is seen by page 6 whenever
   * it is created again.
   */
  private static String selectedLogfile = "";

  /**
   * Logs are read eagerly here because instantiateItem reads logFileNames and logs without loading
   * them.
   */
  public DebugPageAdapter(Activity mainActivity, ViewPager vp) {
    this.vp = vp;
    this.mainActivity = mainActivity;
    readLogFiles();
  }

  /**
   * The view added to the container is also returned as the page key, which is what
   * isViewFromObject compares against; positions outside 0 to 6 match no case and return null, and
   * getCount keeps the pager in that range.
   */
  @Override
  public Object instantiateItem(View container, int position) {
    ViewGroup group = null;
    switch (position) {
      case 0: // Control
        group = (ScrollView) LayoutInflater.from(mainActivity).inflate(
            R.layout.debugcontrolviewpage, null, false);

        Button configUpdateButton = (Button) group
            .findViewById(R.id.debugConfigUpdateButton);

        configUpdateButton
            .setText(mainActivity.getText(R.string.debugview_button_forceConfigUpdate));
        configUpdateButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Sent through LocalBroadcastManager, so only receivers registered in this app process
            // get it; nothing here waits for a result.
            LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(
                new Intent("com.soltenix.mobilemonitor.DEBUG_FORCE_CONFIG_UPDATE"));
          }
        });

        Button swUpdateButton = (Button) group.findViewById(R.id.debugSWUpdateButton);

        // Market builds hide the software update button, so only non-market builds get its text
        // and listener.
        if (Configuration.isMarketRelease()) {
          swUpdateButton.setVisibility(View.GONE);
        }
        else {
          swUpdateButton.setText(mainActivity.getText(R.string.debugview_button_forceSoftwareUpdate));
          swUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(new Intent("com.soltenix.mobilemonitor.DEBUG_FORCE_SW_UPDATE"));
            }
          });
        }

        Button uploadEventsButton = (Button) group.findViewById(R.id.debugUploadButton);

        uploadEventsButton.setText(mainActivity.getText(R.string.debugview_button_forceUploadLog));
        uploadEventsButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(new Intent("com.soltenix.mobilemonitor.DEBUG_FORCE_UPLOAD"));
          }
        });

        ((ViewPager) container).addView(group);
        break;
      case 1: // Signature
        Map<String, String> signatureValueMap = new HashMap<String, String>();

        // When no signature is found the map stays empty and the page shows an empty list.
        CommonUtils.Signature signature = CommonUtils.getSignatureProperties(mainActivity.getApplicationContext());
        if (signature != null) {
          signatureValueMap.put(mainActivity.getString(R.string.debugview_signature_timestamp), signature.timestamp);
          signatureValueMap.put(mainActivity.getString(R.string.debugview_signature_teamcity_build), signature.teamcityBuild);
          signatureValueMap.put(mainActivity.getString(R.string.debugview_signature_whitelabel_revision), signature.whitelabelRevision);
          signatureValueMap.put(mainActivity.getString(R.string.debugview_signature_whitelabel_url), signature.whitelabelURL);
          signatureValueMap.put(mainActivity.getString(R.string.debugview_signature_project_revision), signature.projectRevision);
          signatureValueMap.put(mainActivity.getString(R.string.debugview_signature_project_url), signature.projectURL);
          signatureValueMap.put(mainActivity.getString(R.string.debugview_signature_label), signature.label);
          signatureValueMap.put(mainActivity.getString(R.string.debugview_signature_version), signature.version);
          signatureValueMap.put(mainActivity.getString(R.string.debugview_signature_build_params), signature.buildParams);
        }

        // Rows follow HashMap iteration order, not the order of the put calls above.
        ArrayList<String> signatureKeys = new ArrayList<String>(signatureValueMap.keySet());

        SettingItemAdapter signatureItemAdapter = new SettingItemAdapter(mainActivity, signatureKeys, signatureValueMap);
        group = new ListView(mainActivity);
        ListView signatureLV = (ListView) group;
        signatureLV.setAdapter(signatureItemAdapter);
        ((ViewPager) container).addView(group);
        break;
      case 2: // Status

        TaskScheduler taskScheduler = TaskSchedulerImpl
            .getInstance(mainActivity, null, null);

        // getTask may return null, which the checks below turn into SEPARATOR just like a zero
        // timestamp.
        ServiceTask configUpdateTask = taskScheduler.getTask(ConfigUpdateTask.class);
        ServiceTask updateTask = taskScheduler.getTask(CheckUpdateNonMarketTask.class);
        ServiceTask uploadTask = taskScheduler.getTask(UploadTask.class);

        // Formats with the device locale and time zone, so the same timestamp reads differently on
        // different devices.
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());

        String lastConfigUpdate = "";
        if (configUpdateTask != null && configUpdateTask.getTimestamp() != 0) {
          lastConfigUpdate = sdf.format(new Date(configUpdateTask.getTimestamp()));
        } else {
          lastConfigUpdate = SEPARATOR;
        }

        String lastUpdate = "";
        if (updateTask != null && updateTask.getTimestamp() != 0) {
          lastUpdate = sdf.format(new Date(updateTask.getTimestamp()));
        } else {
          lastUpdate = SEPARATOR;
        }

        String lastUpload = "";
        if (uploadTask != null && uploadTask.getTimestamp() != 0) {
          lastUpload = sdf.format(new Date(uploadTask.getTimestamp()));
        } else {
          lastUpload = SEPARATOR;
        }

        Map<String, String> valueMap = new HashMap<String, String>();
        valueMap.put(mainActivity.getString(R.string.debugview_tab_state_text_configVersion),
                     Configuration.getSetting("CONFIGVERSION"));
        valueMap.put(mainActivity.getString(R.string.debugview_tab_state_text_lastConfigUpdate), lastConfigUpdate);
        valueMap.put(mainActivity.getString(R.string.debugview_tab_state_text_lastSWUpdate), lastUpdate);
        valueMap.put(mainActivity.getString(R.string.debugview_tab_state_text_lastUpload), lastUpload);
        // Counts file names found, including any whose content could not be read.
        valueMap.put(mainActivity.getString(R.string.debugview_tab_state_text_logfiles),
                     String.valueOf(logFileNames.size()));

        ArrayList<String> keys = new ArrayList<String>(valueMap.keySet());

        SettingItemAdapter statusItemAdapter = new SettingItemAdapter(mainActivity,
                          keys,
                          valueMap);

        group = new ListView(mainActivity);
        ListView statusLV = (ListView) group;
        statusLV.setAdapter(statusItemAdapter);
        ((ViewPager) container).addView(group);
        break;
      case 3: // Config

        group = new ListView(mainActivity);
        
        ConfigurationModel configModel = new ConfigurationModel(mainActivity);

        ConfigurationAdapter configAdapter = new ConfigurationAdapter(configModel.getModel(),
                                                                      mainActivity);

        ListView configLV = (ListView) group;
        configLV.setAdapter(configAdapter);
        ((ViewPager) container).addView(group);
        
        break;
      case 4: // Surveys
        ListView surveyLV = (ListView) LayoutInflater.from(mainActivity).inflate(R.layout.debugsurveylistview, null, false);
        // Unregistering first and then registering attaches the activity's context menu to this
        // newly inflated list.
        mainActivity.unregisterForContextMenu(surveyLV);
        mainActivity.registerForContextMenu(surveyLV);
        
        SurveyItemAdapter surveyAdapter = new SurveyItemAdapter(mainActivity, AppletRegistry.getInstance(mainActivity).getActiveApplets());
        surveyLV.setAdapter(surveyAdapter);
        group = surveyLV;
        ((ViewPager) container).addView(group);       
        
        break;    
      case 5: // Logs
    	  
    	final ListView logfileListView = new ListView(mainActivity);
    	logfileListView.setFastScrollEnabled(true);
        
        ListAdapter logAdapter = new LogFileAdapter(mainActivity, logFileNames, logs);
        
        logfileListView.setAdapter(logAdapter);
        
        logfileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    		@Override
    		public void onItemClick(AdapterView<?> parent, View clickedView,
    				int position, long id) {
    			
    			// Stored in the static field so that page 6 shows the same file if it is created
    			// again later.
    			selectedLogfile = (String) logfileListView.getItemAtPosition(position);
    			
    			// Finds the page 6 list by the tag set in case 6; both pages must use the same tag
    			// string.
    			ListView contentList = (ListView) container.findViewWithTag("logFileContentList");
    			
    			ArrayList<String> logFileContent = new ArrayList<String>();
    			
    			// An empty name or a file that failed to load leaves the list empty rather than
    			// null.
    			if (selectedLogfile.length() > 0 && logs.get(selectedLogfile) != null) {
    				logFileContent = logs.get(selectedLogfile);
    			} 
    			
    			LogFileContentAdapter logFileContentAdapter = new LogFileContentAdapter(mainActivity, logFileContent);
    			
    			contentList.setAdapter(logFileContentAdapter);
    			
    			// Index 6 is the Logfile page; it must match the case number below and getCount.
    			vp.setCurrentItem(6);
    			
    		}
    	});
        
        group = logfileListView;
        ((ViewPager) container).addView(group);

        break;
      case 6: // Logfile
        final ListView view = new ListView(mainActivity);
        // The tag lets the Logs page find this list and swap its adapter on a click.
        view.setTag("logFileContentList");
        view.setFastScrollEnabled(true);
        
        ArrayList<String> logFileContent = new ArrayList<String>();
        
        // Shows the last selected file, or nothing if none was chosen yet or it had no loaded
        // content.
        if (selectedLogfile.length() > 0 && logs.get(selectedLogfile) != null) {
			logFileContent = logs.get(selectedLogfile);
		} 
          
        LogFileContentAdapter logFileContentAdapter = new LogFileContentAdapter(mainActivity, logFileContent);
          
        view.setAdapter(logFileContentAdapter);

        group = view;
        
        ((ViewPager) container).addView(group);
        
        break;
    }

    return group;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    String pageTitle = "";
    switch (position) {
      case 0: {
        pageTitle = "Control";
        break;
      }
      case 1: {
        pageTitle = "Signature";
        break;
      }
      case 2: {
        pageTitle = "Status";
        break;
      }
      case 3: {
        pageTitle = "Config";
        break;
      }
      case 4: {
        pageTitle = "Surveys";
        break;
      }
      case 5: {
        pageTitle = "Logs";
        break;
      }
      // Titles must follow the same numbering as the cases in instantiateItem.
      case 6:
        pageTitle = "Logfile";
        break;
      default:
        pageTitle = "Tab " + position;
        break;
    }

    return pageTitle;
  }

  @Override
  public int getCount() {
    // Must match the number of cases in instantiateItem and getPageTitle.
    return 7;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  @Override
  public Parcelable saveState() {
    // No state is kept, so pages are rebuilt from the adapter's fields after a restore.
    return null;
  }

  @Override
  public void destroyItem(View container, int position, Object page) {
    ((ViewPager) container).removeView((View) page);
  }
  
  /**
   * Reads all internally stored logfiles into {@link #logFileNames} and {@link #logs}.
   */
  private void readLogFiles() {
    // Both collections are replaced rather than cleared, so each call starts from an empty
    // snapshot.
    logFileNames = new ArrayList<String>();
    logs = new HashMap<String, ArrayList<String>>();
    String[] fileNames = mainActivity.fileList();
    for (String file : fileNames ) {
      // only files with the log prefix
      if (file.startsWith("leolog")) {
        logFileNames.add(file);
        readSingelLogFile(file);
      }
    }
  }

  /**
   * Reads the whole file into a buffer sized from the file length, passes it to
   * IOUtils.decryptBuffer, and builds the string from that same buffer with the platform default
   * charset.
   */
  private void readSingelLogFile(String fileName) {
    ArrayList<String> singleLogFile = new ArrayList<String>();
    try {
      FileInputStream logInput = mainActivity.openFileInput(fileName);
      long size = mainActivity.getFileStreamPath(fileName).length();
      byte[] buffer = new byte[(int) size];
      logInput.read(buffer);
      logInput.close();
      IOUtils.decryptBuffer(buffer);
      // Newlines are dropped and carriage returns split the lines: "a\r\nb" becomes "a\rb" and
      // then the two lines "a" and "b".
      String content = new String(buffer).replace("\n", "");
      // The header placeholders are replaced before splitting, so the replaced text may itself be
      // split across lines.
      String[] splittedLog = CommonUtils.replacePlaceholderInHeader(mainActivity, fileName, content).split(String.valueOf('\r'));
      for (String s : splittedLog) {
        singleLogFile.add(s);
      }
      // Only reached after a successful read, so files that throw get no entry in logs.
      this.logs.put(fileName, singleLogFile);
    }
    catch (FileNotFoundException e) {
      LeoLog.e(LOG_TAG, "Error while try reading logfile: " + fileName + ". No such logfile found");
    }
    catch (IOException e) {
      LeoLog.e(LOG_TAG, "Error while try reading logfile: " + fileName);
    }
  }
}
