/*
 * Reads the platform TrafficStats counters and keeps -1 for counts the device cannot give. Wi-Fi
 * traffic is derived as the total minus the mobile part. One shared instance serves all callers.
 */
package com.soltenix.mobilemonitor.tasks;

import android.content.Context;
import android.net.TrafficStats;

import com.soltenix.mobilemonitor.filemanager.DataTrafficManager;

/**
 * Byte counters of the mobile and the Wi-Fi interfaces since boot.
 */
public final class InterfaceTrafficStats {

	private static InterfaceTrafficStats instance;

	private InterfaceTrafficStats() {
	}

	public static synchronized InterfaceTrafficStats getInstance(Context context) {
		if (instance == null) {
			instance = new InterfaceTrafficStats();
		}
		return instance;
	}

	/**
	 * @return bytes, or -1 where the device cannot count them
	 */
	public long getCellTransmittedBytes() {
		return TrafficStats.getMobileTxBytes();
	}

	public long getCellReceivedBytes() {
		return TrafficStats.getMobileRxBytes();
	}

	/**
	 * Wi-Fi is all traffic that is not mobile.
	 */
	public DataTrafficManager.InterfaceTraffic.TrafficValues getTrafficValuesForWIFInterface() {
		DataTrafficManager.InterfaceTraffic.TrafficValues values =
				new DataTrafficManager.InterfaceTraffic.TrafficValues(DataTrafficWatchTask.TRAFFIC_INTERFACE.WIFI);
		values.transmitted = difference(TrafficStats.getTotalTxBytes(), getCellTransmittedBytes());
		values.received = difference(TrafficStats.getTotalRxBytes(), getCellReceivedBytes());
		return values;
	}

	/**
	 * A total of -1 stays -1, and a mobile count of -1 counts as 0. Total 5000 with mobile 1200
	 * gives 3800; total 5000 with mobile -1 gives 5000.
	 */
	private static long difference(long total, long mobile) {
		if (total < 0) {
			return -1;
		}
		return total - Math.max(mobile, 0);
	}
}
