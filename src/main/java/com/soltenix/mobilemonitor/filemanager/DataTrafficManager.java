/*
 * Keeps per-interface network traffic counters in dataTraffic.json through a process-wide
 * singleton. getInterfaceTraffic returns the stored InterfaceTraffic or, when none can be read, a
 * fresh one with an entry for every TRAFFIC_INTERFACE value. Callers change that object and hand
 * it to persistInterfaceTraffic. Both calls are synchronized on the single instance, so one read
 * and one write never overlap. TrafficValues.getDiffTrafficTo computes the change between two
 * readings of the same interface.
 */
package com.soltenix.mobilemonitor.filemanager;

import android.content.Context;
import android.os.SystemClock;

import com.soltenix.mobilemonitor.tasks.DataTrafficWatchTask;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to read or to persist the network traffic data per traffic interface.
 */
public class DataTrafficManager extends AbstractJsonFileManager {
    private static DataTrafficManager dataTrafficManager = null;

    protected DataTrafficManager(final Context context) {
        super(context);
    }

    /**
     * Only the first caller's context is kept, and contexts passed later are ignored.
     */
    public synchronized static DataTrafficManager getInstance(final Context context) {
        if (dataTrafficManager == null) {
            dataTrafficManager = new DataTrafficManager(context);
        }
        return dataTrafficManager;
    }

    public synchronized InterfaceTraffic getInterfaceTraffic() {
        // A missing or unparsable file gives null here, which becomes a new default object instead
        // of an error.
        InterfaceTraffic interfaceTraffic = read(InterfaceTraffic.class);

        if (interfaceTraffic == null) {
            interfaceTraffic = new InterfaceTraffic();
        }

        return interfaceTraffic;
    }

    public synchronized void persistInterfaceTraffic(final InterfaceTraffic newTrafficMap) {
        write(newTrafficMap);
    }

    @Override
    protected String getDefaultFilename() {
        return "dataTraffic.json";
    }

    public static class InterfaceTraffic {
        public long upTime;
        public Map<DataTrafficWatchTask.TRAFFIC_INTERFACE, TrafficValues> oldTraffic;
        public Map<DataTrafficWatchTask.TRAFFIC_INTERFACE, TrafficValues> summarizedTraffic;

        /**
         * Gson calls this no-argument constructor when reading, then overwrites the fields with
         * the stored values. The defaults below therefore only remain when no file could be read.
         */
        public InterfaceTraffic() {
            oldTraffic = new HashMap<>();
            summarizedTraffic = new HashMap<>();

            for (DataTrafficWatchTask.TRAFFIC_INTERFACE interfaceType : DataTrafficWatchTask.TRAFFIC_INTERFACE.values()) {
                // Entries in oldTraffic start with both counters at -1, which tells them apart
                // from any real reading. Entries in summarizedTraffic keep the long default of 0.
                TrafficValues tv = new TrafficValues(interfaceType).init();
                oldTraffic.put(interfaceType, tv);

                TrafficValues summaryValues = new TrafficValues(interfaceType);
                summarizedTraffic.put(interfaceType, summaryValues);
            }

            // Set to SystemClock.elapsedRealtime, the milliseconds since boot including deep
            // sleep, at the moment the object is built.
            this.upTime = SystemClock.elapsedRealtime();
        }

        public static class TrafficValues {
            public DataTrafficWatchTask.TRAFFIC_INTERFACE trafficInterface;
            public long transmitted;
            public long received;
            public long startDate;
            public long endDate;

            public TrafficValues init() {
                this.transmitted = -1;
                this.received = -1;
                return this;
            }

            public TrafficValues(final DataTrafficWatchTask.TRAFFIC_INTERFACE trafficInterface) {
                this.trafficInterface = trafficInterface;
            }

            /**
             * Subtracts oldTraffic from this object counter by counter and takes the interface
             * from oldTraffic, while startDate and endDate stay 0. For example, 1500 sent and 800
             * received against 1000 and 300 gives 500 and 500.
             */
            public TrafficValues getDiffTrafficTo(final TrafficValues oldTraffic) {
                TrafficValues result = new TrafficValues(oldTraffic.trafficInterface);
                result.transmitted = this.transmitted - oldTraffic.transmitted;
                result.received = this.received - oldTraffic.received;

                return result;
            }
        }
    }
}
