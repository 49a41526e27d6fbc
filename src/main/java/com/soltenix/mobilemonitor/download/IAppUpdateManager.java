package com.soltenix.mobilemonitor.download;

import android.net.Uri;

/**
 * Finds, downloads and cleans up software updates outside the market.
 */
public interface IAppUpdateManager {

    void downloadUpdate();

    void deleteDownloadedFileByID(long downloadId);

    /**
     * @return the version offered if newer than the running one, else null
     */
    String checkForUpdate();

    Uri getUriForDownloadID(long downloadId);
}
