package com.soltenix.mobilemonitor.tasks;

/**
 * The backend's software update service.
 */
public interface IBackendManager {

	/**
	 * @return the version offered if it is newer than the running one, else null
	 */
	String checkForUpdate();
}
