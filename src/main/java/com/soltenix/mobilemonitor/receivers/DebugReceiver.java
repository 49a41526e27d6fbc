package com.soltenix.mobilemonitor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.tasks.CheckUpdateNonMarketTask;
import com.soltenix.mobilemonitor.tasks.ConfigUpdateTask;
import com.soltenix.mobilemonitor.tasks.ConnectionTask;
import com.soltenix.mobilemonitor.tasks.ServiceTask;
import com.soltenix.mobilemonitor.tasks.TaskObserver;
import com.soltenix.mobilemonitor.tasks.TaskSchedulerImpl;
import com.soltenix.mobilemonitor.tasks.UploadLogCatTask;
import com.soltenix.mobilemonitor.tasks.UploadTask;

public final class DebugReceiver extends BroadcastReceiver implements TaskObserver {

    private final static String LOG_TAG = DebugReceiver.class.getName();

    private static DebugReceiver instance;

    public static synchronized DebugReceiver getInstance() {
        if (instance == null) {
            instance = new DebugReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase("com.soltenix.mobilemonitor.DEBUG_FORCE_UPLOAD")) {
            TaskSchedulerImpl.getInstance(context, null, null).runImmediately(UploadTask.class, this);
            LeoLog.d(LOG_TAG, "Forced task by debug console '" + UploadTask.class.getSimpleName() + "'");
        }

        if (intent.getAction().equalsIgnoreCase("com.soltenix.mobilemonitor.DEBUG_FORCE_CONFIG_UPDATE")) {
            TaskSchedulerImpl.getInstance(context, null, null).runImmediately(ConfigUpdateTask.class, this);
            LeoLog.d(LOG_TAG, "Forced task by debug console '" + ConfigUpdateTask.class.getSimpleName() + "'");
        }
        if (intent.getAction().equalsIgnoreCase("com.soltenix.mobilemonitor.DEBUG_FORCE_SW_UPDATE")) {
            TaskSchedulerImpl.getInstance(context, null, null).runImmediately(CheckUpdateNonMarketTask.class, this);
            LeoLog.d(LOG_TAG, "Forced task by debug console '" + CheckUpdateNonMarketTask.class.getSimpleName() + "'");
        }

        if (intent.getAction().equalsIgnoreCase("com.soltenix.mobilemonitor.DEBUG_UPLOAD_LOGCAT")) {
            TaskSchedulerImpl.getInstance(context, null, null).runImmediately(UploadLogCatTask.class, this);
            LeoLog.d(LOG_TAG, "Forced task by debug console '" + UploadLogCatTask.class.getSimpleName() + "'");
        }

    }

    @Override
    public void update(ServiceTask serviceTask) {
        if (serviceTask instanceof ConnectionTask) {
            ConnectionTask task = (ConnectionTask) serviceTask;
            switch (task.getConnectionResult()) {
                case OK:
                    if (serviceTask instanceof UploadTask) {
                        Toast.makeText(serviceTask.getContext(), "Upload succeeded.", Toast.LENGTH_SHORT).show();
                    }
                    if (serviceTask instanceof ConfigUpdateTask) {
                        Toast.makeText(serviceTask.getContext(), "Configuration successfully updated.", Toast.LENGTH_SHORT).show();
                    }
                    if (serviceTask instanceof UploadLogCatTask) {
                        Toast.makeText(serviceTask.getContext(), "Logcat successfully uploaded.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case FAILED:
                    String errorMessage = task.getConnectionError();

                    if (errorMessage == null || errorMessage.length() <= 0) {
                        if (serviceTask.getTaskException() != null) {
                            errorMessage = serviceTask.getTaskException().getMessage();
                        } else {
                            errorMessage = "";
                        }
                    }
                    if (serviceTask instanceof UploadTask) {
                        Toast.makeText(serviceTask.getContext(), "Upload failed. " + errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (serviceTask instanceof ConfigUpdateTask) {
                        Toast.makeText(serviceTask.getContext(), "Configuration update failed. " + errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (serviceTask instanceof UploadLogCatTask) {
                        Toast.makeText(serviceTask.getContext(), "Upload logcat failed. " + errorMessage, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }
}
