package com.soltenix.mobilemonitor.tasks;

import android.content.Context;

import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.ConfigurationValidation;
import com.soltenix.mobilemonitor.common.HttpUtils;
import com.soltenix.mobilemonitor.common.IOUtils;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.events.EventType;
import com.soltenix.mobilemonitor.filemanager.WaypointManager;

import java.io.IOException;

/**
 * Asks the backend for the version of its configuration and, if it is newer than the loaded one
 * (or none is loaded yet), downloads, validates and stores it. The caller loads it.
 */
public final class ConfigUpdateTask extends ConnectionTask {

	private static final String LOG_TAG = ConfigUpdateTask.class.getName();

	private volatile boolean newConfig;

	public ConfigUpdateTask(Context context) {
		super(context);
	}

	public boolean hasNewConfig() {
		return newConfig;
	}

	@Override
	public void work() throws TaskException {
		newConfig = false;
		try {
			String params = HttpUtils.getUrlParameter(context);
			String version = new String(fetch(Configuration.getSetting("URLCONFIGVERSION") + params)).trim();
			// The shipped default version is no version isNewConfig can compare, so the first
			// download only needs the app to be unconfigured.
			if (Configuration.isConfigured() && !CommonUtils.isNewConfig(version)) {
				LeoLog.d(LOG_TAG, "Configuration '" + version + "' is not newer than the loaded one.");
				setConnectionResult(ConnectionResult.OK);
				return;
			}
			byte[] content = fetch(Configuration.getSetting("URLCONFIGDOWNLOAD") + params);
			ConfigurationValidation.ValidationResult validation = ConfigurationValidation.isValid(content);
			if (validation.type != ConfigurationValidation.RESULT_TYPE.VALID) {
				throw new TaskException("Downloaded configuration is invalid. " + validation.result);
			}
			store(CommonUtils.extractVersionNumberFromConfigContent(content).trim(), content);
			newConfig = true;
			setConnectionResult(ConnectionResult.OK);
			WaypointManager.getInstance(context).add(new WaypointManager.Waypoint(
					WaypointManager.WaypointType.CONFIGURED, "Configuration '" + version + "' downloaded."));
		} catch (TaskException e) {
			fail(e);
		} catch (IOException e) {
			fail(new TaskException("Configuration update failed. " + CommonUtils.getErrorMessage(e), e));
		}
	}

	private void fail(TaskException e) throws TaskException {
		setConnectionError(e.getMessage());
		WaypointManager.getInstance(context).add(new WaypointManager.Waypoint(
				WaypointManager.WaypointType.CONFIGURATION_FAILED, e.getMessage()));
		throw e;
	}

	private byte[] fetch(String url) throws IOException, TaskException {
		HttpUtils.HttpResponse response = HttpUtils.get(url, context);
		if (response.getResult() != ConnectionResult.OK || response.getContent() == null) {
			throw new TaskException("Request '" + url + "' failed. " + response.getMessage());
		}
		return response.getContent();
	}

	/**
	 * Only one configuration file may exist, since the first one found is loaded.
	 */
	private void store(String fileName, byte[] content) throws IOException {
		String oldConfig;
		while ((oldConfig = Configuration.getConfigName(context)) != null && context.deleteFile(oldConfig)) {
			LeoLog.d(LOG_TAG, "Deleted old configuration '" + oldConfig + "'");
		}
		IOUtils.writeFileToBaseDir(context, fileName, content, false, false);
		LeoLog.i(LOG_TAG, "Stored new configuration '" + fileName + "'");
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
		return getIntervalSetting("DOWNLOADCONFIGINTERVAL", 3600);
	}
}
