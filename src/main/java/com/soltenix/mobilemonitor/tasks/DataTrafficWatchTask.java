package com.soltenix.mobilemonitor.tasks;

import android.content.Context;

import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.events.EventManagerImpl;
import com.soltenix.mobilemonitor.events.EventType;
import com.soltenix.mobilemonitor.events.TraceEventImpl;
import com.soltenix.mobilemonitor.filemanager.DataTrafficManager;
import com.soltenix.mobilemonitor.receivers.DataTrafficReceiver;

/**
 * Reports the traffic of each interface since the last report as a DATA_TRAFFIC_NETWORK event:
 * interface, transmitted and received bytes, start and end of the span.
 */
public final class DataTrafficWatchTask extends AbstractServiceTaskImpl {

	public enum TRAFFIC_INTERFACE {
		CELL, WIFI
	}

	public DataTrafficWatchTask(Context context) {
		super(context);
	}

	@Override
	public void work() throws TaskException {
		DataTrafficManager manager = DataTrafficManager.getInstance(context);
		DataTrafficReceiver receiver = DataTrafficReceiver.getInstance(context,
				InterfaceTrafficStats.getInstance(context), manager);
		String userId = CommonUtils.getCurrentUser().getId();
		for (TRAFFIC_INTERFACE trafficInterface : TRAFFIC_INTERFACE.values()) {
			DataTrafficManager.InterfaceTraffic.TrafficValues traffic = receiver.getPassedTraffic(trafficInterface);
			EventManagerImpl.getInstance(context).add(new TraceEventImpl(EventType.DATA_TRAFFIC_NETWORK,
					new String[] { trafficInterface.name(), String.valueOf(traffic.transmitted),
							String.valueOf(traffic.received), String.valueOf(traffic.startDate),
							String.valueOf(traffic.endDate) }, userId));
		}
	}

	@Override
	public EventType[] getEventTypes() {
		return new EventType[] { EventType.DATA_TRAFFIC_NETWORK };
	}

	@Override
	public boolean isRepeatable() {
		return Boolean.TRUE;
	}

	@Override
	public int getInterval() {
		return Configuration.getInterval(EventType.DATA_TRAFFIC_NETWORK, 3600) * 1000;
	}
}
