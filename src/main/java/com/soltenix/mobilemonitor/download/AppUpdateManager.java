package com.soltenix.mobilemonitor.download;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.HttpUtils;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.tasks.FMSBackendManager;
import com.soltenix.mobilemonitor.tasks.IBackendManager;

import java.io.File;

/**
 * This Class manages the updating of the application
 * 
 */
public class AppUpdateManager implements IAppUpdateManager
{
    // log tag
    private static final String  LOG_TAG              = AppUpdateManager.class.getName();

    private static AppUpdateManager instance            = null; // The only allowed instance of this class
    
    /**
     * Required to be able to use static injection on a singleton class.
     * 
      * This allows to unit test the returned singleton multiple times
     * with different injected dependencies.
     */
    private static StaticInjectionAppUpdateManager STATIC_INJECTION 
                                                        = new StaticInjectionAppUpdateManager();

    // default value and key for the configuration options
    private static final String  VALUE_NOT_FOUND              = null;

    private static final String LAST_DOWNLOAD_ID       = 
                                                            "com.soltenix.mobilemonitor.LAST_DOWNLOAD_ID";

    // begin members  
    private static IBackendManager backendMgr;

    private StaticInjectionAppUpdateManager staticInjection = null; 

    private Context              context;
    private BroadcastReceiver    receiver           = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                onDownloadComplete(intent);
            } else if (intent.getAction().equals("com.soltenix.mobilemonitor.APP_UPDATE_AVAILABLE")) {
                String downloadIdToDelete = staticInjection.configuration_getSetting(LAST_DOWNLOAD_ID, 
                                                VALUE_NOT_FOUND);

                if (downloadIdToDelete != VALUE_NOT_FOUND) {
                    deleteDownloadedFileByID(Long.valueOf(downloadIdToDelete));
                }
            }
        }
    };
    // end members

    private AppUpdateManager(StaticInjectionAppUpdateManager aStaticInjection)  
    {
        staticInjection = aStaticInjection;
    }

    private AppUpdateManager(Context context)
    {
        this(STATIC_INJECTION);
        
        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        LocalBroadcastManager.getInstance(context)
           .registerReceiver(receiver, new IntentFilter("com.soltenix.mobilemonitor.APP_UPDATE_AVAILABLE"));
        
        backendMgr = new FMSBackendManager(context);
        this.context = context;
    }
    
    /**
     * Required for unit testing.
     */
    protected AppUpdateManager(StaticInjectionAppUpdateManager staticInjection, Context context)
    {
        this(staticInjection);
        
        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(receiver, new IntentFilter("com.soltenix.mobilemonitor.APP_UPDATE_AVAILABLE"));

        this.context = context;
    }

        /**
     * Get the instance from the AppUpdateManager, if the AppUpdateManager wasn't created before this
     * means that the AppUpdateManager will be initialized
     * 
     * @param context
     * @return The instance of AppUpdateManager
     */
    public synchronized static IAppUpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppUpdateManager(context);
        }
        return instance;
    }
    
    /**
     * Returns a test instance of the {@link IAppUpdateManager}. 
     * 
     * @param manager The backend manager to use.
     * @param theStaticInjection
     * @param context
     * 
     * @return The test instance of the {@link IAppUpdateManager}.
     */
    public static IAppUpdateManager getInstanceForTest(IBackendManager manager, 
                                                StaticInjectionAppUpdateManager theStaticInjection, 
                                                Context context) {
        instance = new AppUpdateManager(theStaticInjection, context);
        backendMgr = manager;
        return instance;
    }

    @Override
    public void downloadUpdate() {
        String fileURL = checkForUpdate();

        if (fileURL != null) {
            String downloadIdToDelete = staticInjection.configuration_getSetting(LAST_DOWNLOAD_ID, 
                                                    VALUE_NOT_FOUND);
            // tidy up the old downloaded file
            if (downloadIdToDelete != VALUE_NOT_FOUND) {
                deleteDownloadedFileByID(Long.valueOf(downloadIdToDelete));
            }

            
            Request downloadUpdateRequest = buildDownloadRequest();

            DownloadManager mgr = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            long downloadID = mgr.enqueue(downloadUpdateRequest);

            staticInjection.configuration_persist(context, LAST_DOWNLOAD_ID,
                    String.valueOf(downloadID));
        }
    }

    @Override
    public void deleteDownloadedFileByID(long downloadID) {
        LeoLog.d(LOG_TAG, 
                String.format("Deleting update apk file with downlaod ID: %s", downloadID));

        DownloadManager downloadMgr = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);

        Uri uriForDownloadID = getUriForDownloadID(downloadID);

        downloadMgr.remove(downloadID);

        if (uriForDownloadID != null) {
            File file = new File(uriForDownloadID.getPath());

            if (file.delete()) {
                LeoLog.d(LOG_TAG, 
                        String.format("Deleted update apk file with downlaod ID: %s and uri: %S",
                                downloadID, file.getPath()));
            }        
        }
    }

     @Override
     public String checkForUpdate() {
         return backendMgr.checkForUpdate();
     }

    private Request buildDownloadRequest() {
        String params = staticInjection.httpUtils_getUrlParameter(context);
        String urlProgramDownload = staticInjection.configuration_getSetting(
                                                        "URLPROGRAMDOWNLOAD");
        Uri downloadURI = Uri.parse(urlProgramDownload + params);

        Request downloadRequest;

        try {
            LeoLog.d(LOG_TAG, String.format("Creating download request: %s", downloadURI));

            downloadRequest = new Request(downloadURI);
        } catch (IllegalArgumentException e) {
            // retry with https, the scheme every backend request uses
            LeoLog.d(LOG_TAG, String.format("Creating request with uri: %s failed with error: %s", 
                    downloadURI, e));

            String host = downloadURI.getHost();

            String path = downloadURI.getPath();

            Uri httpUri = Uri.parse("https://" + host + path + params);

            LeoLog.d(LOG_TAG, String.format("Creating download https request: %s", httpUri));

            downloadRequest = new Request(httpUri);
        }

        downloadRequest.setAllowedNetworkTypes(Request.NETWORK_MOBILE | Request.NETWORK_WIFI);
        downloadRequest.setAllowedOverRoaming(false);
        downloadRequest.setTitle("newleotrace.apk");
        downloadRequest
                .setDescription(context.getText(R.string.notificationDownloadDescription).toString());
        downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                "newleotrace.apk");

        return downloadRequest;
    }

    private void onDownloadComplete(Intent intent) {

        long completedDownloadID = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);

        String lastEnqueuedDownloadId = staticInjection.configuration_getSetting(LAST_DOWNLOAD_ID, 
                                            VALUE_NOT_FOUND);

        // only react to the download enqueued last by this class
        if (lastEnqueuedDownloadId != VALUE_NOT_FOUND && Long.valueOf(lastEnqueuedDownloadId) == completedDownloadID) {

            LeoLog.d(LOG_TAG, String.format("Completed download with ID=%s.", completedDownloadID));

            Intent downloadCompleted = new Intent("com.soltenix.mobilemonitor.ACTION_DOWNLOAD_COMPLETE");
            downloadCompleted.putExtra("downloadID", completedDownloadID);

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(downloadCompleted);
        }

    }
    
    @Override
    public Uri getUriForDownloadID(long downloadID)
    {
        DownloadManager downloadMgr = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);

        // Check to see if the download is successful.
        Query downloadQuery = new Query();
        downloadQuery.setFilterById(downloadID);

        Cursor c = downloadMgr.query(downloadQuery);

        Uri localUri = null;
        
        if (c.moveToFirst() == true) {
            int COLUMN_INDEX_STATUS = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

            int status = c.getInt(COLUMN_INDEX_STATUS);

            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                int COLUMN_INDEX_URI = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);

                // getColumnIndex returns -1 if the column is missing
                if (COLUMN_INDEX_URI >= 0) {
                    String value = c.getString(COLUMN_INDEX_URI);
                    localUri = Uri.parse(value);
                }
            }

        }
        c.close();

        return localUri;
    }

    /**
    * Required for unit testing.
    */
    public static class StaticInjectionAppUpdateManager
    {
        public String httpUtils_getUrlParameter(Context context)
        {
            return HttpUtils.getUrlParameter(context);
        }
        
        public String configuration_getSetting(String key)
        {
            return Configuration.getSetting(key);
        }

        public String configuration_getSetting(String key, String defaultValue)
        {
            return Configuration.getSetting(key, defaultValue);
        }

        public void configuration_persist(Context context,
                                          String name,
                                          String value)
        {
            Configuration.persist(context, name, value);
        }
    }
}
