/*
 * Moves the persisted logfile sequence in log_sequence forward to RECOVERYSEQUENCENUMBER, once.
 * This happens only when the setting is present, the task has not run yet and the current time
 * lies in the configured span. The stored value is only raised, never lowered. Then
 * RECOVERYTASKALREADYRUN is persisted and an INFO service event reports the number the sequence
 * continues after. Bad dates, bad numbers or file errors end as TaskException and leave the flag
 * unset, so the next run tries again.
 */
package com.soltenix.mobilemonitor.tasks;

import android.content.Context;

import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.ICommonUtils;
import com.soltenix.mobilemonitor.common.IConfiguration;
import com.soltenix.mobilemonitor.common.IOUtils;
import com.soltenix.mobilemonitor.events.EventManagerImpl;
import com.soltenix.mobilemonitor.events.EventType;
import com.soltenix.mobilemonitor.events.ServiceEvent;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;

/**
 * Runs once, when the backend asks for it: within the time span RECOVERYTIMESPANSTARTDATE to
 * RECOVERYTIMESPANENDDATE (yyyy-MM-dd, both days included), the logfile sequence continues after
 * RECOVERYSEQUENCENUMBER, so no logfile name the backend has seen is used again.
 * RECOVERYTASKALREADYRUN records that it ran.
 */
public final class RecoveryTask extends AbstractServiceTaskImpl {

	private final IConfiguration configuration;
	private final ICommonUtils commonUtils;

	@Inject
	public RecoveryTask(Context context, IConfiguration configuration, ICommonUtils commonUtils) {
		super(context);
		this.configuration = configuration;
		this.commonUtils = commonUtils;
	}

	@Override
	public void work() throws TaskException {
		if (configuration.getBooleanSetting("RECOVERYTASKALREADYRUN")
				|| !configuration.valueForKeyWasSet("RECOVERYSEQUENCENUMBER")) {
			return;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date start = format.parse(configuration.getSetting("RECOVERYTIMESPANSTARTDATE"));
			Date end = format.parse(configuration.getSetting("RECOVERYTIMESPANENDDATE"));
			long now = System.currentTimeMillis();
			// The parsed dates are midnight in the default time zone. Adding one day makes the end
			// day count in full, so a run at 23:59 on the end day still proceeds and one at
			// midnight after it does not.
			if (now < start.getTime() || now >= end.getTime() + 24L * 60 * 60 * 1000) {
				return;
			}
			int recoverySequence = Integer.parseInt(configuration.getSetting("RECOVERYSEQUENCENUMBER").trim());
			int sequence = 0;
			try {
				sequence = Integer.parseInt(IOUtils.readFileFromBaseDir(context, "log_sequence", false).trim());
			} catch (IOException e) {
				// No logfile written yet.
			}
			// Stored 40 with recovery 55 writes 55, and the event says 55. Stored 70 with recovery
			// 55 writes nothing, and the event says 70.
			if (sequence < recoverySequence) {
				IOUtils.writeFileToBaseDir(context, "log_sequence",
						Integer.toString(recoverySequence).getBytes(), false, false);
			}
			Configuration.persist(context, "RECOVERYTASKALREADYRUN", true);
			EventManagerImpl.getInstance(context).add(new ServiceEvent(ServiceEvent.ServiceEventType.INFO,
					"Recovery ran. Logfile sequence continues after " + Math.max(sequence, recoverySequence),
					commonUtils.getCurrentUser().getId()));
		} catch (ParseException e) {
			throw new TaskException("Recovery settings are invalid.", e);
		} catch (NumberFormatException e) {
			throw new TaskException("Recovery sequence number is invalid.", e);
		} catch (IOException e) {
			throw new TaskException("Recovery failed.", e);
		}
	}

	@Override
	public EventType[] getEventTypes() {
		return new EventType[] { EventType.INVALID };
	}

	@Override
	public int getInterval() {
		return 1000;
	}
}
