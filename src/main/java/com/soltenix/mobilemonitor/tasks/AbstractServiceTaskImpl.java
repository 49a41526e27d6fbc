package com.soltenix.mobilemonitor.tasks;

import android.content.Context;
import android.os.Looper;

import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.filemanager.TaskPropertyManager;

/**
 * Base of all tasks: runs {@link #work()}, keeps state, counter and time of the last run, stores
 * them in taskProperties.json and reports each result to the scheduler, which tells the observers
 * on the main thread. No throwable leaves run(), so a repeating schedule goes on after a failure.
 */
public abstract class AbstractServiceTaskImpl implements ServiceTask {

	private static final String LOG_TAG = AbstractServiceTaskImpl.class.getName();

	protected final Context context;

	/**
	 * Seconds to wait for the lock of a {@link SynchronizedTask}.
	 */
	protected int tryLockTime = 10;

	private volatile State state = State.CREATED;
	private volatile TaskException taskException;
	private long counter;
	private long timestamp;

	public AbstractServiceTaskImpl(Context context) {
		this.context = context;
	}

	public abstract void work() throws TaskException;

	/**
	 * @return true if work() needs a Looper on its thread
	 */
	protected boolean isHandlerRequired() {
		return Boolean.FALSE;
	}

	@Override
	public void run() {
		if (isHandlerRequired() && Looper.myLooper() == null) {
			Looper.prepare();
		}
		taskException = null;
		state = State.STARTED;
		try {
			work();
			state = State.FINISHED;
		} catch (TaskException e) {
			taskException = e;
			state = State.ERROR;
		} catch (Throwable e) {
			taskException = new TaskException(e.getClass().getSimpleName(), e);
			state = State.ERROR;
		}
		synchronized (this) {
			counter++;
			timestamp = System.currentTimeMillis();
		}
		if (state == State.ERROR) {
			LeoLog.e(LOG_TAG, getClass().getSimpleName() + " failed. " + CommonUtils.getErrorMessage(taskException));
		}
		persistValues();
		TaskSchedulerImpl.getInstance(context, null, null).update(this);
	}

	private void persistValues() {
		try {
			TaskPropertyManager manager = TaskPropertyManager.getInstance(context);
			synchronized (manager) {
				TaskPropertyManager.TaskPropertyMap map = manager.getTaskPropertyMap();
				TaskPropertyManager.TaskProperty property = new TaskPropertyManager.TaskProperty();
				property.counter = counter;
				property.lastTaskExecution = timestamp;
				if (this instanceof ConnectionTask) {
					property.connectionResult = ((ConnectionTask) this).getConnectionResult();
				}
				map.taskPropertyMap.put(getClass().getName(), property);
				manager.persistNewTaskPropertymap(map);
			}
		} catch (RuntimeException e) {
			LeoLog.e(LOG_TAG, "Cannot persist task properties. " + CommonUtils.getErrorMessage(e));
		}
	}

	@Override
	public void restoreValues() {
		TaskPropertyManager.TaskPropertyMap map = TaskPropertyManager.getInstance(context).getTaskPropertyMap();
		TaskPropertyManager.TaskProperty property = map.taskPropertyMap == null ? null
				: map.taskPropertyMap.get(getClass().getName());
		if (property != null) {
			counter = property.counter;
			timestamp = property.lastTaskExecution > 0 ? property.lastTaskExecution : 0;
		}
	}

	@Override
	public void updateValues() {
	}

	/**
	 * Interval setting, in seconds, as milliseconds.
	 */
	protected static int getIntervalSetting(String key, int defaultSeconds) {
		return Math.max(1, Configuration.getIntSetting(key, defaultSeconds)) * 1000;
	}

	@Override
	public boolean isEnabled() {
		return Boolean.TRUE;
	}

	@Override
	public boolean isRepeatable() {
		return Boolean.FALSE;
	}

	@Override
	public int getInterval() {
		return 0;
	}

	@Override
	public synchronized long getCounter() {
		return counter;
	}

	@Override
	public synchronized long getTimestamp() {
		return timestamp;
	}

	@Override
	public State getTaskState() {
		return state;
	}

	@Override
	public TaskException getTaskException() {
		return taskException;
	}

	@Override
	public Context getContext() {
		return context;
	}
}
