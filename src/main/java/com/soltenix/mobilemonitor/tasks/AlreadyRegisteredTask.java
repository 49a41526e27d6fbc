package com.soltenix.mobilemonitor.tasks;

import android.content.Context;

import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.HttpUtils;
import com.soltenix.mobilemonitor.events.EventType;

/**
 * Asks the backend whether this device is registered already.
 */
public final class AlreadyRegisteredTask extends AbstractServiceTaskImpl {

	private volatile HttpUtils.AlreadyRegisteredResponse response;

	public AlreadyRegisteredTask(Context context) {
		super(context);
	}

	/**
	 * @return the answer; UNDEFINED_ERROR when the server could not be asked
	 */
	public HttpUtils.AlreadyRegisteredResponse getResponse() {
		return response;
	}

	@Override
	public void work() throws TaskException {
		response = new HttpUtils.AlreadyRegisteredResponse();
		response.status = HttpUtils.AlreadyRegisteredResponse.Status.UNDEFINED_ERROR;
		response = CommonUtils.isAlreadyRegistered(context);
	}

	@Override
	public EventType[] getEventTypes() {
		return new EventType[] { EventType.INVALID };
	}
}
