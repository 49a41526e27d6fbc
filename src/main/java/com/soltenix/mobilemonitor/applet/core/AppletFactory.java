/*
 * Builds an applet from the manifest in a given applet folder, choosing the class by the
 * manifest's applet type. It returns null when the manifest is missing or invalid, when the type
 * is unknown, or when a UserIdentification applet has no default user. Every applet it creates
 * starts with empty metadata and new-data files.
 */
package com.soltenix.mobilemonitor.applet.core;

import android.content.Context;

import com.soltenix.mobilemonitor.applet.utils.AppletUtils;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.common.User;

public class AppletFactory
{
    private final String LOG_TAG = AppletFactory.class.getName();

    public AbstractApplet createApplet(String appletFolderName, Context context)
    {
        AbstractApplet applet = null;

        Manifest manifest = AppletUtils.getManifest(context, appletFolderName);

        if (manifest != null && manifest.isValid())
        {
            String appletType = manifest.getAppletType();

            // The type strings are compared case-sensitively, so "survey" would fall through to
            // the unknown-type branch.
            if (appletType.equals("UserIdentification"))
            {
                User user = AppletUtils.getDefaultUser(context, appletFolderName);

                if (user != null)
                {
                    applet = new UserIdentificationApplet(context, manifest, user);
                    // These resets rewrite metadata.json and newdata.json with empty lists each
                    // time an applet is created, and clear the metadata and premature-flush flags.
                    applet.resetMetaData();
                    applet.resetNewData();
                }
            }
            else if (appletType.equals("Survey") || appletType.equals("Core"))
            {
                // Survey and Core applets share the same implementation class.
                applet = new AppletImpl(context, manifest);
                applet.resetMetaData();
                applet.resetNewData();
            }
            else
            {
                LeoLog.d(LOG_TAG, String.format("Cannot create applet %s instance due to unknown applet type %s", appletFolderName, appletType));
            }
        }

        return applet;
    }
}
