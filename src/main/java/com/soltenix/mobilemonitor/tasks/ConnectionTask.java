package com.soltenix.mobilemonitor.tasks;

import android.content.Context;

/**
 * A task that talks to the backend; it records whether the connection succeeded.
 */
public abstract class ConnectionTask extends AbstractServiceTaskImpl {

	public enum ConnectionResult {
		OK, FAILED
	}

	private volatile ConnectionResult connectionResult = ConnectionResult.FAILED;
	private volatile String connectionError = "";

	public ConnectionTask(Context context) {
		super(context);
	}

	public ConnectionResult getConnectionResult() {
		return connectionResult;
	}

	public void setConnectionResult(ConnectionResult connectionResult) {
		this.connectionResult = connectionResult;
	}

	public String getConnectionError() {
		return connectionError;
	}

	protected void setConnectionError(String connectionError) {
		this.connectionError = connectionError;
	}

	@Override
	public void run() {
		connectionResult = ConnectionResult.FAILED;
		connectionError = "";
		super.run();
	}
}
