/*
 * Keeps one process-wide scheduler that builds an instance of each registered ServiceTask class
 * and schedules the enabled ones on a ScheduledThreadPoolExecutorImpl keyed by class. Each
 * instance comes from the inject factory when the class has a constructor annotated with @Inject,
 * and from the default factory otherwise. Classes must be registered before initialize, which
 * shuts down any previous executor and rebuilds it from the registered list. runImmediately runs a
 * task once on a short-lived single-thread executor, reusing the scheduled instance when one
 * exists. Finished tasks reach update, which posts every observer callback to the Handler's
 * thread; one-time observers drop out once their task class finishes.
 */
package com.soltenix.mobilemonitor.tasks;

import android.content.Context;
import android.os.Handler;

import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.events.EventManagerImpl;
import com.soltenix.mobilemonitor.events.EventType;
import com.soltenix.mobilemonitor.events.ServiceEvent;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Implementation of {@link TaskScheduler}.
 */
public final class TaskSchedulerImpl implements TaskScheduler {

	private static final String LOG_TAG = TaskSchedulerImpl.class.getName();

	/**
	 * Created by the first getInstance call; later calls return it and ignore their arguments.
	 */
	private static TaskScheduler instance;
	private static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
	private final Context context;
	/**
	 * Null until the first initialize; remove, exists and shutdownNow use it without a null check,
	 * so they need initialize to have run.
	 */
	private ScheduledThreadPoolExecutorImpl scheduler;
	private TaskFactory defaultTaskFactory;
	private TaskFactory injectTaskFactory;
	private final Handler handler;
	/**
	 * PERMANENT entries stay until deleted; ONETIME entries carry the task class whose completion
	 * removes them.
	 */
	private final List<ObserverItem> observers;
	/**
	 * Kept in registration order with no duplicate check, so initialize visits a class once per
	 * registration.
	 */
	private final List<Class<? extends ServiceTask>> classes;

	private enum ObserverType {
		PERMANENT, ONETIME
	}

	protected static final class ObserverItem {

		private final TaskObserver taskObserver;
		private final ObserverType observerType;
		private final Class<? extends ServiceTask> taskClass;

		private ObserverItem(TaskObserver taskObserver, ObserverType observerType,
				Class<? extends ServiceTask> taskClass) {
			this.taskObserver = taskObserver;
			this.observerType = observerType;
			this.taskClass = taskClass;
		}
	}

	/**
	 * No default constructor.
	 *
	 * @param context
	 * @param taskFactory
	 * @param injectTaskFactory
	 */
	private TaskSchedulerImpl(Context context, TaskFactory taskFactory, TaskFactory injectTaskFactory) {

		this.context = context;
		this.defaultTaskFactory = taskFactory;
		this.injectTaskFactory = injectTaskFactory;
		this.classes = new ArrayList<Class<? extends ServiceTask>>();
		// A Handler built without a Looper binds to the constructing thread's Looper, so
		// getInstance must first run on a thread that has one; observer callbacks run there.
		this.handler = new Handler();
		this.observers = new ArrayList<ObserverItem>();
	}

	/**
	 * Returns the instance of the {@link TaskSchedulerImpl}.
	 *
	 * @param context
	 * @param taskFactory
	 * @param injectTaskFactory
	 * @return single instance of {@link TaskSchedulerImpl}.
	 */
	public static synchronized TaskScheduler getInstance(Context context, TaskFactory taskFactory,
			TaskFactory injectTaskFactory) {

		if (instance == null) {
			instance = new TaskSchedulerImpl(context, taskFactory, injectTaskFactory);
		}
		return instance;
	}

	@Override
	public void addTaskObserver(final TaskObserver taskObserver) {

		// No task class is stored because permanent observers hear about every task and are never
		// removed automatically.
		observers.add(new ObserverItem(taskObserver, ObserverType.PERMANENT, null));
	}

	@Override
	public synchronized void deleteObservers() {

		observers.clear();
	}

	@Override
	public void deleteTaskObserver(final TaskObserver taskObserver) {

		// the list holds wrapper items, so match on the wrapped observer
		for (int i = observers.size() - 1; i >= 0; i--) {
			TaskObserver current = observers.get(i).taskObserver;
			// The identity test also matches a null argument, while equals covers distinct but
			// equal observers. Walking backwards keeps the remaining indices valid after a
			// removal.
			if (current == taskObserver || (taskObserver != null && taskObserver.equals(current))) {
				observers.remove(i);
			}
		}
	}

	/**
	 * Creates a new instance of a {@link ServiceTask} and puts it into the list of scheduled tasks.
	 *
	 * @param clazz
	 * @return the {@link ServiceTask} or {@code null} if the factory provided none.
	 * @throws Exception
	 */
	private ServiceTask create(final Class<? extends ServiceTask> clazz) throws Exception {

		// Cancels any existing entry for the class first, so the map holds at most one task per
		// class.
		remove(clazz);

		ServiceTask task = getTaskFromFactory(clazz);

		// the factory may not provide a task
		if (task != null) {
			scheduler.put(clazz, new ScheduledThreadPoolExecutorImpl.Task(task));
		}

		return task;
	}

	private ServiceTask getTaskFromFactory(final Class<? extends ServiceTask> clazz) throws Exception {
		// Determine, if the ServiceTask has contructor marked with Inject annotation
		boolean isInject = false;
		// Declared constructors include private ones, so an @Inject on any of them selects the
		// inject factory.
		Constructor<?>[] constructors = clazz.getDeclaredConstructors();
		for (int i = 0; i < constructors.length; i++) {
			Constructor<?> constructor = constructors[i];
			if (constructor.isAnnotationPresent(Inject.class)) {
				isInject = true;
				break;
			} else {
				continue;
			}
		}
		if (isInject) {
			// If there is constructor for ServiceTask marked with javax.inject.Inject
			return injectTaskFactory.create(clazz);
		} else {
			// If ServiceTask has no annotation use default task factory
			return defaultTaskFactory.create(clazz);
		}
	}

	@Override
	public ServiceTask getTask(Class<? extends ServiceTask> clazz) {

	    // Returns null before the first initialize and for classes that are not in the map.
	    ScheduledThreadPoolExecutorImpl.Task impl = null;

	    if (scheduler != null) {
	    	impl = scheduler.get(clazz);
	    }

	    ServiceTask task = null;
	    if (impl != null) {
	    	task = impl.getTask();
	    }

	    return task;
	}

	@Override
	public List<ServiceTask> getTasks() {

		List<ServiceTask> taskList = new ArrayList<ServiceTask>();

		if (scheduler != null) {
			// The list follows the order of scheduler.values() and is rebuilt on every call.
			for (ScheduledThreadPoolExecutorImpl.Task task : scheduler.values()) {
				taskList.add(task.getTask());
			}
		}
		return taskList;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.soltenix.mobilemonitor.tasks.TaskScheduler#initialize()
	 */
	@Override
	public synchronized void initialize() {

		// Clear the scheduler
		boolean schedulerCleared = shutdown();
		if (!schedulerCleared) {
			LeoLog.e(LOG_TAG, "Scheduler was not cleared successfully before intialization.");
		} else {
			LeoLog.d(LOG_TAG, "Cleared scheduler before reinitialization.");
		}

		// The core pool size equals the number of registered classes, so each task can have its
		// own thread.
		scheduler = new ScheduledThreadPoolExecutorImpl(classes.size(), context);

		boolean scheduled = Boolean.FALSE;
		boolean enabled = Boolean.FALSE;
		for (int i = 0; i < classes.size(); i++) {

			Class<? extends ServiceTask> clazz = classes.get(i);

			try {

				// creates and add the task to the scheduler
				ServiceTask serviceTask = create(clazz);
				// Restore stored values
				if (serviceTask != null) {
					serviceTask.restoreValues();
				}

				// Reset for each class so that one task's result does not carry over into the next
				// decision.
				scheduled = Boolean.FALSE;

				if ((serviceTask != null) && serviceTask.isEnabled()) {

					// Check if event types associated with ServiceTask are enabled in configuration
					enabled = serviceTask.isEnabled();

					for (EventType eventType : serviceTask.getEventTypes()) {

						// Before the configuration is loaded, every event type counts as enabled.
						// Otherwise one enabled event type is enough, and a task with no event
						// types is never scheduled.
						if ((!Configuration.isConfigured() || Configuration.isEnabled(eventType))) {

							scheduled = Boolean.TRUE;
							break;
						}
					}

					if (scheduled) {

						if (serviceTask.isRepeatable()) {

							// The initial delay equals the interval, so with 60000 ms the first
							// run comes one minute after initialize and each later run one minute
							// after the previous one ends.
							scheduler.scheduleWithFixedDelay(serviceTask, serviceTask.getInterval(),
									serviceTask.getInterval(), TimeUnit.MILLISECONDS);

						} else {

							scheduler.schedule(serviceTask, serviceTask.getInterval(), TimeUnit.MILLISECONDS);
						}
					}
				}

				// Tasks that are disabled or have no enabled event type are taken out of the map
				// again, so getTasks and debug list only scheduled work.
				if (!scheduled || !enabled) {
					remove(clazz);
					LeoLog.d(LOG_TAG, "Task '" + clazz.getSimpleName() + "' removed from scheduler."
							+ " Is scheduled '" + scheduled + "', is enabled '" + enabled + "'");
				}

			} catch (Exception te) {

				// Failures in LoggingTask or UploadTask, and exceptions without a message, are
				// only logged and never added as ServiceEvents.
				if ((clazz != LoggingTask.class) && (clazz != UploadTask.class) && (te.getMessage() != null)) {
					EventManagerImpl.getInstance(context).add(new ServiceEvent(ServiceEvent.ServiceEventType.ERROR,
							CommonUtils.getErrorMessage(te), CommonUtils.getCurrentUser().getId()));
				} else {
					LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(te));
				}
			}
		}
	}

	@Override
	public boolean shutdown() {

		boolean success = Boolean.TRUE;

		// shutdown all scheduled tasks
		try {

			if (scheduler != null) {

				// The queue is cleared first so that no pending run starts. The method then waits
				// up to 5 s for running tasks before shutdownNow interrupts them; a timeout still
				// returns true, and only an exception gives false.
				scheduler.clear();
				scheduler.shutdown();
				scheduler.awaitTermination(5, TimeUnit.SECONDS);
				scheduler.shutdownNow();
			}

		} catch (Exception e) {
			LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
			success = Boolean.FALSE;
		}

		return success;
	}

	@Override
	public boolean shutdownNow() {

		boolean success = Boolean.TRUE;

		try {

			scheduler.clear();

			// shutdownNow returns the tasks that never started, so success means nothing was still
			// queued.
			List<Runnable> tasks = scheduler.shutdownNow();
			if (tasks.size() == 0) {
				success = true;
			} else {
				success = false;
			}

		} catch (Exception e) {
			LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
			success = Boolean.FALSE;
		}

		return success;
	}

	@Override
	public <T extends ServiceTask> T runImmediately(Class<T> clazz) {

		return runImmediately(clazz, null, null);
	}

	@Override
	public <T extends ServiceTask> T runImmediately(Class<T> clazz, ServiceTaskInitializationAware<T> callback) {

		return runImmediately(clazz, callback, null);
	}

	@Override
	public <T extends ServiceTask> T runImmediately(final Class<T> clazz, final TaskObserver taskObserver) {

		return runImmediately(clazz, null, taskObserver);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends ServiceTask> T runImmediately(final Class<T> clazz,
			ServiceTaskInitializationAware<T> callback, final TaskObserver taskObserver) {

		T task = null;

		try {

			// check if there is an instance of clazz in the scheduler
			if (classes.contains(clazz)) {

				List<? extends ServiceTask> tasks = getTasks();
				for (ServiceTask t : tasks) {

					if (clazz == t.getClass()) {

						LeoLog.d(LOG_TAG, "Found existing task instance '" + clazz + "' in execution pool."
								+ " Executing this task immediately.");

						// A new executor is created for each call; shutdown lets the submitted
						// task finish and then lets its thread end.
						ExecutorService ex = Executors.newSingleThreadExecutor();
						ex.execute(t);
						// The thread ends once the task has run.
						ex.shutdown();

						// The observer is added after the run has been submitted, so a task that
						// finishes very quickly may call update before the observer is in the
						// list.
						checkAndAddTaskObserver(taskObserver, clazz);

						return (T)t;
					}
				}
			}

			LeoLog.d(LOG_TAG, "Found no existing task instance of '" + clazz + "', creating a new one.");

			// create an instance if not exists
			task = (T)getTaskFromFactory(clazz);
			if ((task != null) && task.isEnabled()) {

				// check if this task is enabled in the configuration

				boolean eventTypeEnabled = Boolean.FALSE;
				for (EventType eventType : task.getEventTypes()) {

					// Unlike initialize, this does not check Configuration.isConfigured, so every
					// event type must be explicitly enabled.
					if (Configuration.isEnabled(eventType)) {

						eventTypeEnabled = Boolean.TRUE;
						break;
					}
				}

				if (eventTypeEnabled) {

					// A new instance gets fresh values, and the optional callback then adds its
					// own before the task runs.
					task.updateValues();

					if (callback != null) {
						callback.setAdditionalValues(task);
					}

					ExecutorService ex = Executors.newSingleThreadExecutor();
					ex.execute(task);
					ex.shutdown();

					LeoLog.d(LOG_TAG, "Execute new created task '" + clazz + "' immediately.");
					checkAndAddTaskObserver(taskObserver, clazz);

					return task;
				}
			}

		} catch (Exception e) {

			if (clazz != LoggingTask.class) {
				EventManagerImpl.getInstance(context).add(new ServiceEvent(ServiceEvent.ServiceEventType.ERROR,
						e.getMessage(), CommonUtils.getCurrentUser().getId()));
			}
			LeoLog.e(LOG_TAG, "Class '" + clazz + "' failed. Error " + CommonUtils.getErrorMessage(e));
		}

		// Reached when the factory returns nothing, the task is disabled, none of its event types
		// is enabled, or an exception was caught.
		return null;
	}

	/**
	 * Checks if the {@code taskObserver} is already added.
	 *
	 * @param taskObserver
	 * @param clazz
	 */
	private <T extends ServiceTask> void checkAndAddTaskObserver(final TaskObserver taskObserver, final Class<T> clazz) {

		// add observer only if it's not already assigned and
		// remove this observer from task observer if clazz is done
		if (taskObserver != null && !contains(taskObserver)) {
			// The observer is skipped only when it is already registered as PERMANENT, because it
			// will then hear about this task anyway.
			observers.add(new ObserverItem(taskObserver, ObserverType.ONETIME, clazz));
		}
	}

	@Override
	public void remove(Class<? extends ServiceTask> clazz) {

		// remove instance if exists
		ScheduledThreadPoolExecutorImpl.Task t = scheduler.remove(clazz);

		if (t != null) {

			Future<?> f = t.getFuture();
			if (f != null) {
				// Passing true interrupts the task if it is running at that moment.
				boolean canceled = f.cancel(Boolean.TRUE);
				LeoLog.d(LOG_TAG, clazz.getSimpleName() + " removed. Future canceled '" + canceled + "'");
			}
		}
	}

	@Override
	public boolean exists(Class<? extends ServiceTask> clazz) {

		// True for every class left in the map, which after initialize means the scheduled ones.
		return scheduler.containsKey(clazz);
	}

	@Override
	public void register(Class<? extends ServiceTask> clazz) {

		// The class takes effect only at the next initialize.
		classes.add(clazz);
	}

	@Override
	public boolean emptyTaskList() {

		if (scheduler != null) {
			return scheduler.isEmpty();
		}

		return Boolean.TRUE;
	}

	@Override
	public synchronized void update(final ServiceTask task) {

		// Each observer gets its own posted Runnable; the list is read now, but one-time removals
		// happen later on the handler thread.
		for (int i = 0; i < observers.size(); i++) {

			final ObserverItem item = observers.get(i);

			handler.post(new Runnable() {

				@Override
				public void run() {

					LeoLog.d(LOG_TAG, "Notify '" + item.taskObserver.getClass().getSimpleName()
							+ "' about finished '" + task.getClass().getSimpleName() + "'");

					item.taskObserver.update(task);

					// remove this observer from task observer if clazz is done
					if ((item.observerType.equals(ObserverType.ONETIME)) && item.taskClass == task.getClass()) {
						observers.remove(item);
					}
				}
			});
		}
	}

	private boolean contains(TaskObserver taskObserver) {
		for(ObserverItem observer : observers) {
			// Only PERMANENT entries count, so an observer that is already registered as ONETIME
			// can be added a second time.
			if (taskObserver.equals(observer.taskObserver) &&
					observer.observerType == ObserverType.PERMANENT) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
	
	@Override
	public void debug() {

		SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT);
		StringBuilder builder = new StringBuilder("Current task list:");

		if (!emptyTaskList()) {

			builder.append("\r\n");

			Collection<ScheduledThreadPoolExecutorImpl.Task> elements = scheduler.values();
			for (ScheduledThreadPoolExecutorImpl.Task task : elements) {

				builder.append(">> Class '").append(task.getTask().getClass().getSimpleName());

				builder.append("' | Repeatable '").append(task.getTask().isRepeatable());
				if (task.getTask().isRepeatable()) {

					// The interval is in milliseconds and is divided with integer division: 90000
					// gives 1 minute, while 45000 gives 0 minutes and is shown as 45 seconds.
					int min = task.getTask().getInterval() / 60000;
					if (min > 0) {
						builder.append("' | Interval (min) '").append(min).append("'");
					} else {

						int sec = task.getTask().getInterval() / 1000;
						builder.append("' | Interval (sec) '").append(sec).append("'");
					}
				}

				builder.append(" | Thread status '");

				Future<?> f = task.getFuture();
				// Non-repeatable tasks always show "unscheduled", even while their single run is
				// still pending.
				if (f != null && task.getTask().isRepeatable()) {
					// A periodic future completes only when it is cancelled or its task throws, so
					// "done" means it will not run again.
					if (f.isDone() == Boolean.FALSE) {
						builder.append("ok'");
					} else {
						builder.append("failed'");
					}
				} else {
					builder.append("unscheduled'");
				}

				builder.append(" | Counter '").append(task.getTask().getCounter()).append("'");

				long timestamp = task.getTask().getTimestamp();

				// A timestamp of 0 is skipped, so no execution time is shown for it.
				if (timestamp != 0) {
					dateFormat.setTimeZone(TimeZone.getDefault());
					String executed = dateFormat.format(Long.valueOf(timestamp));
					builder.append(" | Last execution '").append(executed).append("'");
				}

				builder.append("\r\n");
			}

		} else {
			builder.append(" no tasks initialized");
		}

		LeoLog.d(LOG_TAG, builder.toString());
	}
}
