/*
 * Callback contract for reporting download progress as a percentage and signalling that the
 * download has finished.
 */
package com.soltenix.mobilemonitor.applet.utils;

public interface DownloadProgressHandler {

	public abstract void setProgress(int progressInPercent);

	public abstract void downloadFinished();

}
