package com.soltenix.mobilemonitor.app;

import android.app.Application;
import android.content.Context;

import com.soltenix.mobilemonitor.app.cookietouchpoint.CookieTouchpointLifecycleManager;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.dagger.AndroidModule;
import com.soltenix.mobilemonitor.dagger.CookieTouchpointModule;
import com.soltenix.mobilemonitor.dagger.TaskModule;
import com.soltenix.mobilemonitor.tasks.AppletUpdateTask;
import com.soltenix.mobilemonitor.tasks.CheckUpdateNonMarketTask;
import com.soltenix.mobilemonitor.tasks.ConfigUpdateTask;
import com.soltenix.mobilemonitor.tasks.DataTrafficWatchTask;
import com.soltenix.mobilemonitor.tasks.LoggingTask;
import com.soltenix.mobilemonitor.tasks.RecoveryTask;
import com.soltenix.mobilemonitor.tasks.ServiceTask;
import com.soltenix.mobilemonitor.tasks.SynchronizedTask;
import com.soltenix.mobilemonitor.tasks.TaskFactory;
import com.soltenix.mobilemonitor.tasks.TaskScheduler;
import com.soltenix.mobilemonitor.tasks.TaskSchedulerImpl;
import com.soltenix.mobilemonitor.tasks.UploadTask;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import dagger.ObjectGraph;

/**
 * The app's start: loads the configuration, builds the object graph, creates the task scheduler
 * with its task factories, registers the periodic tasks (GacelaService schedules them) and starts
 * the cookie touchpoint.
 */
public class MobileMonitorApplication extends Application {

	private static final String LOG_TAG = MobileMonitorApplication.class.getName();

	private ObjectGraph objectGraph;

	/**
	 * Logging and upload work on the same files, so all synchronized tasks share this lock.
	 */
	private final Lock taskLock = new ReentrantLock();

	@Override
	public void onCreate() {
		super.onCreate();
		final Context context = getApplicationContext();
		try {
			Configuration.load(context);
		} catch (IOException e) {
			LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
		}
		objectGraph = ObjectGraph.create(new AndroidModule(context), new TaskModule(), new CookieTouchpointModule());

		TaskFactory defaultTaskFactory = new TaskFactory() {
			@Override
			public ServiceTask create(Class<? extends ServiceTask> clazz) throws Exception {
				Constructor<? extends ServiceTask> constructor = clazz.getDeclaredConstructor(Context.class);
				constructor.setAccessible(true);
				return withLock(constructor.newInstance(context));
			}
		};
		TaskFactory injectTaskFactory = new TaskFactory() {
			@Override
			public ServiceTask create(Class<? extends ServiceTask> clazz) throws Exception {
				return withLock(objectGraph.get(clazz));
			}
		};
		TaskScheduler scheduler = TaskSchedulerImpl.getInstance(context, defaultTaskFactory, injectTaskFactory);
		scheduler.register(LoggingTask.class);
		scheduler.register(UploadTask.class);
		scheduler.register(ConfigUpdateTask.class);
		scheduler.register(CheckUpdateNonMarketTask.class);
		scheduler.register(AppletUpdateTask.class);
		scheduler.register(DataTrafficWatchTask.class);
		scheduler.register(RecoveryTask.class);

		objectGraph.get(CookieTouchpointLifecycleManager.class).start();
	}

	private ServiceTask withLock(ServiceTask task) {
		if (task instanceof SynchronizedTask) {
			((SynchronizedTask) task).setLock(taskLock);
		}
		return task;
	}
}
