package com.soltenix.mobilemonitor.applet.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.User;
import com.soltenix.mobilemonitor.ui.NotificationManagerImpl;

/**
 * Applet that lets the household choose who uses the device. While it is active the app is in
 * user identification mode: the registered screen shows its button, and the chosen user
 * ("selectedUser") is the one the logfiles and applets carry.
 */
public final class UserIdentificationApplet extends AbstractApplet {

    private final Context context;
    private final User defaultUser;

    protected UserIdentificationApplet(final Context context, final Manifest manifest, final User defaultUser) {
        super(context, manifest);
        this.context = context;
        this.defaultUser = defaultUser;
    }

    @Override
    public void init() {
        Configuration.persist(context, "isUserIdentificationMode", true);
        // No user chosen yet: the default user counts until the household chooses one.
        if (!Configuration.valueForKeyWasSet("selectedUser")) {
            Configuration.persist(context, "selectedUser", defaultUser.toJson());
            setHasNotificationRequest(true);
        }
        onViewUpdate();
    }

    @Override
    public void scheduleAlarm(final long nextTriggerTime) {
        // Not time triggered.
    }

    @Override
    public void onAlarm() {
        // Not time triggered.
    }

    @Override
    public void onViewUpdate() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.soltenix.mobilemonitor.UPDATE_USER_IDENTIFICATION_VIEW"));
    }

    @Override
    public void onDeactivate() {
        Configuration.persist(context, "isUserIdentificationMode", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.soltenix.mobilemonitor.REMOVE_USER_IDENTIFICATION_VIEW"));
        NotificationManagerImpl.getInstance(context).cancelUserIdentificationNotification();
    }
}
