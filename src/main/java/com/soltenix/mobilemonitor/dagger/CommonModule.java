/*
 * Supplies app-wide singletons for configuration, common utilities and notification scheduling.
 * Each is a plain object built from the Context and system services that the graph supplies.
 */
package com.soltenix.mobilemonitor.dagger;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.soltenix.mobilemonitor.common.CommonUtilsWrapper;
import com.soltenix.mobilemonitor.common.ConfigurationWrapper;
import com.soltenix.mobilemonitor.common.ICommonUtils;
import com.soltenix.mobilemonitor.common.IConfiguration;
import com.soltenix.mobilemonitor.common.notificationscheduler.INotificationScheduler;
import com.soltenix.mobilemonitor.common.notificationscheduler.NotificationScheduler;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * Setting library = true lets graphs that include this module leave some of its bindings unused
 * without failing validation.
 */
@Module(
    // modules from which the code are included in this module
    includes = {
       AndroidModule.class
    },
    library = true
)
public class CommonModule {
    @Singleton
    @Provides
    IConfiguration providesConfiguration() {
        return new ConfigurationWrapper();
    }

    @Singleton
    @Provides
    ICommonUtils providesCommonUtils(Context ctx) {
        return new CommonUtilsWrapper(ctx);
    }

    // Takes the Context and three managers, all resolved from the graph. Because it is a
    // singleton, one scheduler is shared by every injection site.
    @Singleton
    @Provides
    INotificationScheduler providesNotificationScheduler(Context ctx, NotificationManager notiManager, LocalBroadcastManager broadcastManager, AlarmManager alarmManager) {
        return new NotificationScheduler(ctx, notiManager, broadcastManager, alarmManager);
    }

}
