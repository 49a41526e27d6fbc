package com.soltenix.mobilemonitor.tasks;

import android.content.Context;

import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.HttpUtils;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.common.VersionUtils;

import java.net.MalformedURLException;

/**
 * Asks URLPROGRAMVERSION for the version of the build the backend offers.
 */
public final class FMSBackendManager implements IBackendManager {

	private static final String LOG_TAG = FMSBackendManager.class.getName();

	private final Context context;

	public FMSBackendManager(Context context) {
		this.context = context;
	}

	@Override
	public String checkForUpdate() {
		try {
			HttpUtils.HttpResponse response = HttpUtils.get(
					Configuration.getSetting("URLPROGRAMVERSION") + HttpUtils.getUrlParameter(context), context);
			if (response.getResult() == ConnectionTask.ConnectionResult.OK && response.getContent() != null) {
				String offered = new String(response.getContent()).trim();
				if (VersionUtils.getInstance().isNewApplication(offered)) {
					return offered;
				}
			}
		} catch (MalformedURLException e) {
			LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
		}
		return null;
	}
}
