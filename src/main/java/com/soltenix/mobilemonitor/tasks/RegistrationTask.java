/*
 * Sends the token and the policy choice, both set before the task runs, to CommonUtils.register.
 * The answer is kept for whoever reads getResponse afterwards.
 */
package com.soltenix.mobilemonitor.tasks;

import android.content.Context;

import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.HttpUtils;
import com.soltenix.mobilemonitor.events.EventType;

/**
 * Registers the device with the PIN the user entered.
 */
public final class RegistrationTask extends AbstractServiceTaskImpl {

	private String token;
	private boolean policyAccepted;
	/**
	 * volatile, because the answer is written on the worker thread and read by other threads.
	 */
	private volatile HttpUtils.RegistrationResponse response;

	public RegistrationTask(Context context) {
		super(context);
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setPolicyAccepted(boolean policyAccepted) {
		this.policyAccepted = policyAccepted;
	}

	/**
	 * @return the server's answer, or null if there was none
	 */
	public HttpUtils.RegistrationResponse getResponse() {
		return response;
	}

	@Override
	public void work() throws TaskException {
		// Cleared first, so if register throws, getResponse shows no answer rather than one from
		// an earlier run.
		response = null;
		response = CommonUtils.register(token, context, policyAccepted);
	}

	@Override
	public EventType[] getEventTypes() {
		return new EventType[] { EventType.INVALID };
	}
}
