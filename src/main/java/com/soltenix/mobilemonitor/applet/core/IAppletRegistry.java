package com.soltenix.mobilemonitor.applet.core;

import com.soltenix.mobilemonitor.applet.utils.AppletUtils;

import java.util.List;

/**
 * Registry of the active applets.
 */
public interface IAppletRegistry {

    /**
     * First start only: copies the applets shipped in the assets; then activates the applets.
     */
    void initAppletRegistry();

    void activateApplets();

    boolean isActive(String appletUid);

    Applet getApplet(String appletUid);

    /**
     * Hands a trace event to the applets that record its type.
     */
    void delegate(AppletUtils.Event event);

    List<Applet> getActiveApplets();

    Applet getActiveAndInValidPeriodAndMaxCountAppletByUid(String appletUid);

    int getSurveysInPresentationCount();

    void debug();

    void cancelAllPendingIntents();

    Applet getUserIdentificationApplet();
}
