package com.soltenix.mobilemonitor.applet.core;

import android.content.Context;

/**
 * Interface that defines communication between webview applet ui and native applet logic.
 * It is exposed to the webview to be used to communicate from js code to java code.
 */
public interface AppletWebviewCommunication {

    /**
     * Name under which this interface is exposed to the webview. Applet js code calls the methods
     * through this name, so changing it breaks every script that uses it.
     */
    String INTERFACE_NAME = "AndroidInterface";

    /**
     * Returns events stored locally for this applet in given filename.
     * 
     * @return string in csv format
     */
    String getEventsFromFile(final String filename);

    /**
     * Callback on finish of evaluation of events.
     * 
     * @param returnString json string stating out if ui should be shown and data to be submitted
     */
    void result(final String returnString);

    /**
     * Used for logging in js code.
     */
    void log(final String message);

    /**
     * Used for handling errors in js code.
     */
    void error(final String message);

    /**
     * Returns applet uid of this applet.
     */
    String getAppletUid();

    /**
     * Returns context of webview.
     */
    Context getContext();
}
