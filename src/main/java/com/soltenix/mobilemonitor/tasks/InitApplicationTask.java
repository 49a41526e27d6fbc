package com.soltenix.mobilemonitor.tasks;

import android.app.ProgressDialog;
import android.content.Context;

import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.download.AppUpdateManager;
import com.soltenix.mobilemonitor.events.EventType;
import com.soltenix.mobilemonitor.ui.AbstractInfoActivity;

import java.io.IOException;

/**
 * First start of a registered device: downloads and loads the configuration, then checks for a
 * newer build outside the market.
 */
public final class InitApplicationTask extends AbstractServiceTaskImpl {

	public enum Result {
		SUCCESS, FAILED, NEW_APPLICATION
	}

	private volatile Result result = Result.FAILED;
	private ProgressDialog loadingDialog;
	private AbstractInfoActivity parentView;

	public InitApplicationTask(Context context) {
		super(context);
	}

	public void setLoadingDialog(ProgressDialog loadingDialog) {
		this.loadingDialog = loadingDialog;
	}

	public void setParentView(AbstractInfoActivity parentView) {
		this.parentView = parentView;
	}

	public Result getResult() {
		return result;
	}

	@Override
	public void work() throws TaskException {
		result = Result.FAILED;
		new ConfigUpdateTask(context).work();
		try {
			Configuration.load(context);
		} catch (IOException e) {
			throw new TaskException("Cannot load the configuration.", e);
		}
		if (!Configuration.isMarketRelease() && AppUpdateManager.getInstance(context).checkForUpdate() != null) {
			result = Result.NEW_APPLICATION;
		} else {
			result = Result.SUCCESS;
		}
	}

	@Override
	public EventType[] getEventTypes() {
		return new EventType[] { EventType.INVALID };
	}
}
