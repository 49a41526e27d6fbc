/*
 * Lazily created single instance that holds the applet configuration parsed from appletConfig.xml
 * in the app's base directory. The file is read again on every getInstance call, after the
 * constructor's first read, so callers always see the latest file contents. A failed read leaves
 * the previously loaded configuration in place.
 */
package com.soltenix.mobilemonitor.applet.core;

import android.content.Context;

import com.soltenix.mobilemonitor.applet.utils.AppletUtils;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.IOUtils;
import com.soltenix.mobilemonitor.common.LeoLog;

import java.io.IOException;

public final class AppletConfig
{
    private static AppletConfig instance;

    private static final String LOG_TAG = AppletConfig.class.getName();

    private AppletConfigFile currentAppletConfiguration;

    private final Context context;

    private AppletConfig(Context context)
    {
        this.context = context;

        this.loadLocalAppletConfiguration();
    }

    /**
     * Not synchronized, and it keeps the Context from the first call. The first call reads the
     * file twice, once in the constructor and once below.
     */
    public static AppletConfig getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new AppletConfig(context);
        }

        instance.loadLocalAppletConfiguration();

        return instance;
    }

    public AppletConfigFile getCurrentAppletConfiguration()
    {
        return currentAppletConfiguration;
    }

    public boolean isConfigValid()
    {
        // True once any load has produced a non-null configuration; a later missing or unreadable
        // file does not reset it.
        return (this.currentAppletConfiguration != null);
    }

    /*
     *  Loads the 'appletConfig.xml' file,
     *  but only if an 'appletConfig.xml' file exists.
     */
    public void loadLocalAppletConfiguration()
    {
        String appletConfig = null;

        try
        {
            appletConfig = IOUtils.readFileFromBaseDir(this.context, "appletConfig.xml", Boolean.FALSE);
        }
        catch (IOException e)
        {
            LeoLog.e(LOG_TAG, "Error while trying to read local applet config. " + CommonUtils.getErrorMessage(e));
        }

        // When the read throws or yields null, the field is left unchanged instead of cleared.
        if (appletConfig != null)
        {
            this.currentAppletConfiguration = AppletUtils.getCurrentAppletConfigurationFromXml(appletConfig);

            LeoLog.d(LOG_TAG, "AppletConfiguration successfully loaded");
        }
        else
        {
            LeoLog.d(LOG_TAG, "Can't load AppletConfiguration because 'appletConfig.xml' doesn't seem to exist");
        }
    }
}
