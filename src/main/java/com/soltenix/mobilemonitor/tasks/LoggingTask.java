package com.soltenix.mobilemonitor.tasks;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.CommonValues;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.IOUtils;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.events.EventManager;
import com.soltenix.mobilemonitor.events.EventManagerImpl;
import com.soltenix.mobilemonitor.events.EventType;
import com.soltenix.mobilemonitor.events.ServiceEvent;
import com.soltenix.mobilemonitor.events.TraceEvent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import net.iharder.Base64;

/**
 * 
 * LoggingTask, Task for writing logfiles
 * 
 */
public final class LoggingTask extends AbstractServiceTaskImpl implements SynchronizedTask {
    private static final String LOG_TAG = LoggingTask.class.getName();

    /**
     * Filled from the event manager in work() and consumed from the head by getEventsByUserId.
     */
    List<TraceEvent> eventsToLog;

    private final EventManager eventManager;

    private final LoggingTaskValues loggingTaskValues;

    private String currentTraceEventUserId;
	private String lastTraceEventUserId;
	
	private Lock lock;
	
	private final LogAdditionalInfo loggingTaskInfo;

	protected LoggingTask(Context context) {
		super(context);		
		loggingTaskValues = new LoggingTaskValues(context);
		loggingTaskInfo = new LogAdditionalInfo();
		eventManager = EventManagerImpl.getInstance(context);
	}

	protected LoggingTask(Context context, LoggingTaskValues loggingTaskValues, EventManager eventManager) {
		super(context);		
		this.loggingTaskValues = loggingTaskValues;
		this.eventManager = eventManager;
		loggingTaskInfo = new LogAdditionalInfo();
	}
	
	/**
	 * Returns a new LoggingTask object for testing.
	 *
	 * @return A new LoggingTask object for testing.
	 */
	public static LoggingTask getNewInstanceForTest(Context context, LoggingTaskValues loggingTaskValues, EventManager eventManager) {
		return new LoggingTask(context, loggingTaskValues, eventManager);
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
		if (Configuration.isConfigured()) {

			boolean eventsAvailable = eventManager.eventsAvailable();
			try {
				if (eventsAvailable) {
					// Waits up to tryLockTime seconds for the shared lock; if it is not acquired,
					// this run writes nothing, and unlock is reached only on the path where the
					// lock is held.
					if(lock.tryLock(tryLockTime, TimeUnit.SECONDS)){
						try {
							// firstly recover files 
							recoverContentFromBakFiles();
							eventsToLog = eventManager.getCurrentlyTrackedEvents();
							// Each pass writes one batch whose events share a single user ID.
							// Clearing lastTraceEventUserId lets the next batch take its user from
							// its own first enabled event.
							while (eventsToLog.size() > 0) {
								StringBuilder eventsByUserId = getEventsByUserId();
								writeEventsDown(eventsByUserId, currentTraceEventUserId);
								lastTraceEventUserId = "";
							}
						}
						//catch any exception and generate an event from it
						catch (Exception e) {
							String errorMsg = "Error while writing logfiles. " + CommonUtils.getErrorMessage(e); 
							LeoLog.e(LOG_TAG, errorMsg);
							eventManager.add(new ServiceEvent(ServiceEvent.ServiceEventType.ERROR, errorMsg, CommonUtils.getCurrentUser().getId()));
						}
						finally {
							lock.unlock();
						}
					}
				}
			} catch (InterruptedException e) {
				throw new TaskException(e);
			}
		}
	}

	private StringBuilder getEventsByUserId() throws IOException {

		StringBuilder eventContent = new StringBuilder();
		TraceEvent leoTraceEvent;
		StringBuffer tmpEventContent = new StringBuffer();

		// Events whose type is disabled in the configuration are removed and never written.
		while (eventsToLog.size() > 0) {
			leoTraceEvent = eventsToLog.remove(0);
			if (!(Configuration.isEnabled(leoTraceEvent.getEventType()))) {
				continue;
			}			
            currentTraceEventUserId = leoTraceEvent.getUserId();
            if(lastTraceEventUserId == null || lastTraceEventUserId.length() <= 0) {
				//just for first run to initalize the variable
				lastTraceEventUserId = currentTraceEventUserId;
			}
			// A change of user ends the batch, so one logfile only holds events of one user.
			if (!currentTraceEventUserId.equals(lastTraceEventUserId)) {
				// cancel reading from once-filled events List; write down current eventContent
				currentTraceEventUserId = lastTraceEventUserId;
				// The event starts the next batch.
				eventsToLog.add(0, leoTraceEvent);
				break;
			} else {
				StringBuffer newEvent = new StringBuffer();
				newEvent.append(leoTraceEvent.toCsvLine()).append("\r\n");
                boolean maxLogfileSizeReached = false;
                // The limit counts the header and the additional info as well, because a new file
                // gets both. Sizes are bytes in the default charset, not chars. For example, a
                // 400-byte header, 100 bytes of info and a maximum of 1000 leave 500 bytes for
                // events.
                if((eventContent.toString().getBytes().length +
                        newEvent.toString().getBytes().length +
                        getFixedContentSize()) >
                        loggingTaskValues.getMaxLogfileLength())
                    maxLogfileSizeReached = true;

				if(maxLogfileSizeReached ) {
                // The event goes to the next file, unless it alone exceeds the maximum.
                if (eventContent.length() > 0) {
                    eventsToLog.add(0, leoTraceEvent);
                }
                LeoLog.d(LOG_TAG, "Max logfile size is reached. Number of events to log still: " + eventsToLog.size());
				break;
			}
			// Each line goes through tmpEventContent, which is cleared after being added so it
			// holds at most one line.
			tmpEventContent.append(leoTraceEvent.toCsvLine()).append("\r\n");
			LeoLog.d(LOG_TAG,
					"Log event '" + leoTraceEvent.toCsvLine()
					+ " with user id: " + leoTraceEvent.getUserId());
			eventContent.append(tmpEventContent);
			tmpEventContent.delete(0, tmpEventContent.length());
			lastTraceEventUserId = leoTraceEvent.getUserId();
		}
	}

	return eventContent;
	}

    private void writeEventsDown(StringBuilder eventContent, String userId) throws IOException {
		// first part generate log file header
        StringBuilder logfileContent = new StringBuilder();

		// The maximum for appending comes from the configuration and is separate from the
		// per-batch limit in loggingTaskValues.
		int maxLength = Configuration.getIntSetting("MAXDATAFILELENGTH", CommonValues.DEFAULT_LOG_SIZE);

		boolean appendToExistingLogfile = false;

		// eventContent and userId are filled if currentTraceEvent exists
        if(eventContent.length() > 0 && userId.length() > 0 && eventContent != null && userId != null) {
            String eventContentFromLogfile = "";
            String logfileNameToAppend = getLatestLogFilenameWithCurrentConfigVersionForCurrentUserId(userId);
            String logfileName = "";

            // if a matching logfile exists, check whether the events can be appended to it
            if (logfileNameToAppend.length() > 0) {
                    eventContentFromLogfile = IOUtils.readFileFromBaseDir(context, logfileNameToAppend, Boolean.TRUE);
                    // Compares existing plus new content against MAXDATAFILELENGTH, which defaults
                    // to 100 * 1024 = 102400 bytes. The existing file's header counts toward this
                    // size.
                    if((eventContent.toString().getBytes().length + eventContentFromLogfile.getBytes().length) > maxLength ) {
                        appendToExistingLogfile = false;
                    }
                    // append to the existing logfile if it has content
                    else if (eventContentFromLogfile.length() > 0) {
                        logfileName = logfileNameToAppend;
                        appendToExistingLogfile = true;
                    }
                    // Appending also requires the file's header to carry the current app version.
                    // Otherwise the events go to a new file with a fresh header.
                    String appVersionToMatch = String.format("LEOVersion=%s", loggingTaskValues.getAppVersion());
                    if(!eventContentFromLogfile.contains(appVersionToMatch)) {
                        appendToExistingLogfile = false;
                    }

            }

            if (appendToExistingLogfile) {
                logfileContent.append(eventContentFromLogfile);
                logfileContent.append(eventContent);
            } else if (!appendToExistingLogfile) {
                logfileContent.append(generateLogFileHeader(userId));
                logfileContent.append(getAdditionalInformationToAppendOnLogfile());
                logfileContent.append(eventContent);
                logfileName = generateLogNewFileName();
            }

            if(logfileName.length() > 0) {
                LeoLog.d(LOG_TAG, "Writing events to new logfile: " + logfileName);
                IOUtils.writeFileToBaseDir(context, logfileName, logfileContent.toString().getBytes(), Boolean.TRUE, Boolean.FALSE);
            }
        }

		}

    private String getLatestLogFilenameWithCurrentConfigVersionForCurrentUserId(String currentUserId) throws IOException {
        String[] files = context.fileList();
        String latestLogFile = "";
        String[] latestLogFileCounter;
        Integer latestSequenceNumber = 0;
        String[] currentLogFileCounter;
        Integer currentSequenceNumber = 0;

        for (String currentLogFileName : files) {
            if (currentLogFileName.startsWith("leolog") && !currentLogFileName.endsWith(".bak")) {
                // get first log file as latest log file
                if(latestLogFile.length() == 0) {
                    if (logFileHasCurrentConfigVersion(currentLogFileName)) {
                        if( logFileHasCurrentUserId( currentLogFileName, currentUserId) == true ) {
                            latestLogFile = currentLogFileName;
                        }
                    }
                }
                else {
                    // Field 2 after splitting on "_" is read as the sequence number. For names
                    // from generateLogNewFileName this is the five-digit counter, so "00012" gives
                    // 12.
                    latestLogFileCounter = latestLogFile.split("_");
                    currentLogFileCounter = currentLogFileName.split("_");
                    latestSequenceNumber = Integer.valueOf(latestLogFileCounter[2]);
                    currentSequenceNumber = Integer.valueOf(currentLogFileCounter[2]);
                    if (latestSequenceNumber < currentSequenceNumber && logFileHasCurrentConfigVersion(currentLogFileName)) {
                        if( logFileHasCurrentUserId( currentLogFileName, currentUserId ) == true ) {
                            latestLogFile = currentLogFileName;
                        }
                    }
                }
            }
        }

        // An empty result makes writeEventsDown start a new logfile.
        return latestLogFile; // could be empty ("")

    }

	private boolean logFileHasCurrentUserId(String currentLogFileName, String currentUserId) throws IOException {
        String logFileContent = IOUtils.readFileFromBaseDir(context, currentLogFileName, Boolean.TRUE);
        // The header field with its separators, so user "1" does not match "USER=11".
        String userToMatch = String.format(",USER=%s,", currentUserId);
        return logFileContent.contains(userToMatch);
	}

    // logFile is the file name of a log file
    private boolean logFileHasCurrentConfigVersion(String logFile) {

        String[] headerFields;
        String fileConfigVersion;
        // Stays false if the file is empty, cannot be read, or has no CONFFILE field.
        boolean versionEquals = Boolean.FALSE;

        try {
            String logFileContent = IOUtils.readFileFromBaseDir(context, logFile, Boolean.TRUE);
            if (logFileContent.length() > 0) {

                // get header line
                headerFields = logFileContent.split("\r\n")[0].split(",");
                // get field with CONFFILE info
                for (String headerField : headerFields) {
                    if (headerField.startsWith("CONFFILE")) {
                        //get config version from the CONFFILE field
                        fileConfigVersion = headerField.split("=")[1];
                        //check if config versions match
                        if (fileConfigVersion.equalsIgnoreCase(loggingTaskValues.getSetting(
                                loggingTaskValues.getConfigVersion(),
                                loggingTaskValues.getDefaultConfigFileName()))) {
                            versionEquals = Boolean.TRUE;
                        }
                    }
                }
            }
        } catch (IOException e) {
            LeoLog.e(LOG_TAG, "Error while reading logfileversion from logfile '" + logFile + "'. " + CommonUtils.getErrorMessage(e));
        }

        return versionEquals;
    }

    /**
	 * Returns the current sequence number of the LOCALLY stored log sequence file.
	 */
	private int getCurrentSequenceNumber() {
		// Used when the sequence file does not exist yet, so the first generated name gets 00001.
		// A missing file is not reported as an error.
		String sequenceNumberAsStringFromFile = "0";
		try {
			sequenceNumberAsStringFromFile = IOUtils.readFileFromBaseDir(context, "log_sequence", Boolean.FALSE);
		} catch (IOException e) {
			if (!(e instanceof FileNotFoundException)) {
				String errorMsg = "Error while reading sequence number from sequence file. Using '0' as new default sequence number. " + CommonUtils.getErrorMessage(e);
				LeoLog.e(LOG_TAG, errorMsg);
				eventManager.add(new ServiceEvent(ServiceEvent.ServiceEventType.ERROR, errorMsg, CommonUtils.getCurrentUser().getId()));
			}
		}

		int sequence = 0;
		try {
			sequence = Integer.valueOf(sequenceNumberAsStringFromFile);
		} catch (NumberFormatException e) {
			String errorMsg = String.format("Error while reading converting string '%s' into integer in order to generate logfile sequence number. Using '0' as new default sequence number. " + CommonUtils.getErrorMessage(e), sequenceNumberAsStringFromFile);
			LeoLog.e(LOG_TAG, errorMsg);
			eventManager.add(new ServiceEvent(ServiceEvent.ServiceEventType.ERROR, errorMsg, CommonUtils.getCurrentUser().getId()));
		}

		return sequence;
	}

	/**
	 * Sets the current sequence number of the locally stored sequence file
	 */
	private void setSequenceNumber(int sequence) {
		try {
			IOUtils.writeFileToBaseDir(context,
					"log_sequence", Integer.toString(sequence).getBytes(),
					Boolean.FALSE, Boolean.FALSE);
		} catch (IOException e) {
			String errorMsg = "Error while writing sequence number to file. " + CommonUtils.getErrorMessage(e);
			LeoLog.e(LOG_TAG, errorMsg);
			eventManager.add(new ServiceEvent(ServiceEvent.ServiceEventType.ERROR, errorMsg, CommonUtils.getCurrentUser().getId()));
		}
	}

	/**
	 * Generates a logfilename using the following metadata: Datestamp, Sequence, FMS Group
	 * 
	 * @return filename of the logfile
	 */
	protected String generateLogNewFileName() {

		// The incremented number is stored before the name is returned, so every new file name
		// uses up a sequence number.
		int sequence = getCurrentSequenceNumber();
		sequence++;
		setSequenceNumber(sequence);

		// create log file name
		return loggingTaskValues.getPrefix() 
			+ loggingTaskValues.getDatestamp() 
			+ "_" + loggingTaskValues.getFMSId() 
			+ "_" + String.format("%05d", sequence);// 5 digits
	}

	/**
	 * Generates the first line of the logfile.
	 * 
	 * @return Log file header as String
	 */
	protected String generateLogFileHeader(String currentUserId) {

		StringBuilder builder = new StringBuilder();

		builder.append("#");
		builder.append("LEOVersion");
		builder.append("=");
		builder.append(loggingTaskValues.getAppVersion());
		builder.append(",OS=ANDROID/");
		builder.append(loggingTaskValues.getBuildReleaseVersion());
		builder.append(",MANUFACTURER=");
		builder.append(loggingTaskValues.getBuildManufacturer());
		builder.append(",MODEL=");
		builder.append(loggingTaskValues.getBuildModel());
		builder.append(",CONFFILE=");
		builder.append(loggingTaskValues.getSetting(
			loggingTaskValues.getConfigVersion(),
			loggingTaskValues.getDefaultConfigFileName()));
		builder.append(",LOGFILE=");
		builder.append(loggingTaskValues.getLogfileName());
		builder.append(",GROUPOS=");
		builder.append(loggingTaskValues.getGroupOS());
		builder.append(",TIMEZONE=");
		builder.append(loggingTaskValues.getTimezone());
		builder.append(",HOUSEHOLD=");
		builder.append(loggingTaskValues.getSetting(
			loggingTaskValues.getGfKHHID(),
			loggingTaskValues.getPlaceHolderGfKHHID()));
		builder.append(",USER=");
		builder.append(currentUserId); 
		builder.append(",HAS_USER_IDENTIFICATION=");
		builder.append(Configuration.isSwitchOn("isUserIdentificationMode"));
		builder.append(",NETWORK=");
		builder.append(loggingTaskValues.getNetwork());
		builder.append(",SIZE=");
		builder.append(loggingTaskValues.getSize());
		builder.append(",TYPE=");
		if (loggingTaskValues.getBooleanSetting(loggingTaskValues.getDeviceIsTablet()))
			builder.append(loggingTaskValues.getDeviceTypeTabletValue());
		else
			builder.append(loggingTaskValues.getDeviceTypeSmartphoneValue());
		builder.append(",ANDROIDID=");
		builder.append(loggingTaskValues.getAndroidId());
		// The header includes the advertising ID and the limit-ad-tracking flag from this info
		// object.
		AdvertisingIdClient.Info info = loggingTaskValues.getAdvertisingIdInfo();
		builder.append(",ADVERTISERID=");
		builder.append(info.getId());
		builder.append(",ADVERTISERID_LIMIT_AD_TRACKING_ENABLED=");
		builder.append(info.isLimitAdTrackingEnabled());
		builder.append(",DEVICE=");
		builder.append(loggingTaskValues.getBuildDevice());
		builder.append(",SERIAL=");
		builder.append(loggingTaskValues.getBuildSerial());
		builder.append("\r\n");

		return builder.toString();
	}

    private void recoverContentFromBakFiles() {
        for(String currentFileName : context.fileList()) {
            // Only files starting with "leolog" and ending in ".bak" are candidates for recovery.
            if (currentFileName.startsWith("leolog") && currentFileName.endsWith(".bak")) {
                LeoLog.d(LOG_TAG, String.format("Try recovering logfile '%s'.", currentFileName));
                recoverContentFromLogfile(currentFileName);
            }
        }
    }

    /**
     * Method try to recover the content of a logfile. If the content is not recoverable, the file gets deleted.
     */
    private void recoverContentFromLogfile(String bakFileName) {
        String logfileContent;
        String errorMsg;
        try {
            logfileContent = IOUtils.readFileFromBaseDir(context, bakFileName, Boolean.TRUE);
        }
        catch(IOException e) {
            // A .bak file that cannot be read is deleted, so it is not retried on every run.
            errorMsg = String.format("Cannot recover content from logfile '%s'. Deleting broken logfile '%s.", bakFileName, CommonUtils.getErrorMessage(e));
            context.deleteFile(bakFileName);
            LeoLog.e(LOG_TAG, errorMsg);
            eventManager.add(new ServiceEvent(ServiceEvent.ServiceEventType.ERROR, errorMsg, CommonUtils.getCurrentUser().getId()));
            return;
        }

        if (logfileContentIsValid(logfileContent)) {
            try  {
                // Writes the content under the same name with ".bak" removed.
                IOUtils.writeFileToBaseDir(context, bakFileName.replace(".bak", ""), logfileContent.getBytes(), Boolean.TRUE, Boolean.FALSE);
                String msg = String.format("Recovered logfile '%s'", bakFileName);
                eventManager.add(new ServiceEvent(ServiceEvent.ServiceEventType.INFO, msg, CommonUtils.getCurrentUser().getId()));
            }
            catch (IOException e) {
                errorMsg = String.format("Error while writing recovered logfile '%s'. %s", bakFileName, CommonUtils.getErrorMessage(e));
                LeoLog.e(LOG_TAG, errorMsg);
                eventManager.add(new ServiceEvent(ServiceEvent.ServiceEventType.ERROR, errorMsg, CommonUtils.getCurrentUser().getId()));
            }
        }
        else {
            // Content with an invalid header is not restored. Instead it is sent Base64-encoded in
            // an INFO event, and the .bak file is deleted.
            errorMsg = String.format("Recovered content of logfile '%s' is not valid. Passing it into a service info event as base 64 encoded string. Deleting invalid logfile '%s'.", bakFileName, bakFileName);
            eventManager.add(new ServiceEvent(ServiceEvent.ServiceEventType.ERROR, errorMsg, CommonUtils.getCurrentUser().getId()));
            LeoLog.e(LOG_TAG, errorMsg);
            String encodedContent = "";
            if (logfileContent != null)
                encodedContent = Base64.encodeBytes(logfileContent.getBytes());
            eventManager.add(new ServiceEvent(ServiceEvent.ServiceEventType.INFO, String.format("Base64 encoded content of broken logfile '%s': '%s'", bakFileName, encodedContent), CommonUtils.getCurrentUser().getId()));
            context.deleteFile(bakFileName);
        }
    }

	private boolean logfileContentIsValid(String logfileContent) {
		return CommonUtils.headerOfLogfileContentIsValid(logfileContent);
	}

    /**
     * Depends on currentTraceEventUserId, because the header embeds the USER field.
     */
    private int getFixedContentSize() {

        return getAdditionalInformationToAppendOnLogfile().toString().getBytes().length
            + generateLogFileHeader(currentTraceEventUserId).getBytes().length;
    }

    private StringBuilder getAdditionalInformationToAppendOnLogfile() {
        return loggingTaskInfo.getInfo();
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
	protected boolean isHandlerRequired() {
		return Boolean.FALSE;
	}

	@Override
	public int getInterval() {
		return CommonValues.LOGGING_TASK_INTERVAL;
	}

}
