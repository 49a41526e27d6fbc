package com.soltenix.mobilemonitor.common;

import android.content.Context;

/**
 * Operations implemented elsewhere that common code calls for user, install time, identifier and
 * network state.
 */
public interface ICommonUtils {
    User getCurrentUser();

    long getAppInstallationTimestamp();

    String getFmsId(Context context);

    boolean headerOfLogfileContentIsValid(String content);

    /**
     * Returns true if there is a valid connection to internet
     *
     * @return true if there is a valid connection to internet
     */
    boolean isNetworkingAvailable();
}
