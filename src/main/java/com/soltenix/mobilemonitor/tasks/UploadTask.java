/*
 * Uploads finished files to URLUPLOAD. work checks the network, then waits up to tryLockTime
 * seconds for the shared lock, which setLock must have supplied. It runs uploadFiles with the
 * leolog prefix while holding that lock. uploadFiles also serves other prefixes and reports the
 * overall result on the task it is given.
 */
package com.soltenix.mobilemonitor.tasks;

import android.content.Context;

import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.HttpUtils;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.events.EventType;

import java.net.MalformedURLException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/**
 * Uploads the finished logfiles; a file is deleted once the backend has taken it, and kept
 * otherwise. Holds the logfiles' lock, so LoggingTask does not write meanwhile.
 */
public final class UploadTask extends ConnectionTask implements SynchronizedTask {

	private static final String LOG_TAG = UploadTask.class.getName();

	private Lock lock;

	public UploadTask(Context context) {
		super(context);
	}

	@Override
	public Lock getLock() {
		return lock;
	}

	@Override
	public void setLock(Lock lock) {
		this.lock = lock;
	}

	@Override
	public void work() throws TaskException {
		if (!CommonUtils.isNetworkingAvailable(context)) {
			throw new TaskException("Upload skipped. No network available.");
		}
		try {
			// The network check comes first, so a skip never holds the lock. The lock is taken
			// outside the try below, so unlock runs only after the lock was acquired.
			if (!lock.tryLock(tryLockTime, TimeUnit.SECONDS)) {
				throw new TaskException("Upload skipped. Logfiles are in use.");
			}
		} catch (InterruptedException e) {
			throw new TaskException(e);
		}
		try {
			uploadFiles(context, "leolog", this);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Uploads each file of the files dir whose name starts with the prefix (backups left out) and
	 * deletes it after success.
	 */
	static void uploadFiles(Context context, String prefix, ConnectionTask task) throws TaskException {
		String url = Configuration.getSetting("URLUPLOAD");
		String failures = "";
		for (String fileName : context.fileList()) {
			if (!fileName.startsWith(prefix) || fileName.endsWith(".bak")) {
				continue;
			}
			HttpUtils.HttpResponse response;
			try {
				response = HttpUtils.upload(url, context, fileName);
			} catch (MalformedURLException e) {
				// A malformed URL ends the whole run at once, unlike a file the backend refuses.
				throw new TaskException("Upload URL '" + url + "' is malformed.", e);
			}
			if (response.getResult() == ConnectionResult.OK) {
				context.deleteFile(fileName);
				LeoLog.i(LOG_TAG, "Uploaded '" + fileName + "'");
			} else {
				// A failing file stays on the device and the loop goes on. Two failures yield
				// "'a': msg 'b': msg" as both the connection error and the exception message.
				failures += "'" + fileName + "': " + response.getMessage() + " ";
			}
		}
		if (failures.length() > 0) {
			task.setConnectionError(failures.trim());
			throw new TaskException("Upload failed. " + failures.trim());
		}
		// Reached only when every matching file was uploaded, which includes the case where no
		// file matched.
		task.setConnectionResult(ConnectionResult.OK);
	}

	@Override
	public EventType[] getEventTypes() {
		return new EventType[] { EventType.INVALID };
	}

	@Override
	public boolean isRepeatable() {
		return Boolean.TRUE;
	}

	@Override
	public int getInterval() {
		return getIntervalSetting("UPLOADINTERVAL", 3600);
	}
}
