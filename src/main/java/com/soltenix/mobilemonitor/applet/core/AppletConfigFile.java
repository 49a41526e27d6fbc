/*
 * Holds the list of AppletConfigValue entries read from the applet configuration, plus the XML
 * element and attribute names for an applet's id and versions. The getter returns the live list,
 * so callers fill it directly.
 */
package com.soltenix.mobilemonitor.applet.core;

import java.util.ArrayList;
import java.util.List;

public final class AppletConfigFile
{
    public static final String ELEMENT_APPLET = "applet";
    public static final String ATTRIBUTE_UID = "surveyId";
    public static final String ATTRIBUTE_MAJOR_VERSION = "majorVersion";
    public static final String ATTRIBUTE_MINOR_VERSION = "minorVersion";

    private final List<AppletConfigValue> appletConfigValues = new ArrayList<AppletConfigValue>();

    public AppletConfigFile()
    {
        // nothing to do
    }

    public List<AppletConfigValue> getAppletConfigValues()
    {
        return this.appletConfigValues;
    }
}
