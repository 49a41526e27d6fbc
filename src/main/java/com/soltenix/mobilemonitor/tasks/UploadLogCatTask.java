/*
 * Dumps the system log with logcat -d and keeps only the newest DEBUGLOGLINES lines, 10000 unless
 * set. The lines are written as one file named after the FMS id and a persisted counter. The
 * upload is then handed to UploadTask.uploadFiles with the debuglog prefix.
 */
package com.soltenix.mobilemonitor.tasks;

import android.content.Context;

import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.IOUtils;
import com.soltenix.mobilemonitor.events.EventType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes the last DEBUGLOGLINES lines of the system log to an encrypted "debuglog" file and
 * uploads it like a logfile.
 */
public final class UploadLogCatTask extends ConnectionTask {

	public UploadLogCatTask(Context context) {
		super(context);
	}

	@Override
	public void work() throws TaskException {
		int maxLines = Configuration.getIntSetting("DEBUGLOGLINES", 10000);
		Deque<String> lines = new ArrayDeque<String>();
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					lines.addLast(line);
					// Drops the oldest line once the limit is passed: with a limit of 3, the lines
					// a, b, c, d leave b, c, d.
					if (lines.size() > maxLines) {
						lines.removeFirst();
					}
				}
			} finally {
				IOUtils.closeQuietly(reader);
			}
			StringBuilder content = new StringBuilder();
			for (String line : lines) {
				content.append(line).append("\r\n");
			}
			// The counter is persisted before the file is written, so each run gets a new name.
			// Counter 7 gives the suffix 00007; wider numbers are not cut.
			int counter = Configuration.getIntSetting("debug_log_counter", 0) + 1;
			Configuration.persist(context, "debug_log_counter", String.valueOf(counter));
			IOUtils.writeFileToBaseDir(context, "debuglog_" + CommonUtils.getFmsId(context) + "_"
					+ String.format("%05d", counter), content.toString().getBytes(), true, false);
		} catch (IOException e) {
			throw new TaskException("Cannot read the system log. " + CommonUtils.getErrorMessage(e), e);
		}
		UploadTask.uploadFiles(context, "debuglog", this);
	}

	@Override
	public EventType[] getEventTypes() {
		return new EventType[] { EventType.INVALID };
	}
}
