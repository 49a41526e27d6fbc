package com.soltenix.mobilemonitor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.events.EventManagerImpl;
import com.soltenix.mobilemonitor.events.ServiceEvent;
import com.soltenix.mobilemonitor.filemanager.DataTrafficManager;
import com.soltenix.mobilemonitor.tasks.DataTrafficWatchTask;
import com.soltenix.mobilemonitor.tasks.InterfaceTrafficStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for changes in the data traffic on the device.
 */
public class DataTrafficReceiver extends BroadcastReceiver {

    public final static String LOG_TAG = DataTrafficReceiver.class.getName();

    private static DataTrafficReceiver instance = null;

    private final Context context;

    private final InterfaceTrafficStats trafficStats;

    private final DataTrafficManager dataTrafficManager;
    private final DataTrafficManager.InterfaceTraffic interfaceTraffic;

    /**
     * Flag whether measurement is already calibrated.
     * On the first run, old traffic values are set without calculating
     * the difference.<br>
     * On later runs, the old values are compared with the current
     * values and the difference (if it is not negative) is added to the persisted value.
     */
    boolean calibrated;


    private DataTrafficReceiver(Context context, InterfaceTrafficStats interfaceTrafficStats,
                                DataTrafficManager dataTrafficManager) {

        this.context = context;
        this.trafficStats = interfaceTrafficStats;
        this.calibrated = Boolean.TRUE;

        this.dataTrafficManager = dataTrafficManager;
        if (CommonUtils.isSIMModuleAvailable(context)) {
            checkMobileTrafficSupport();
        }
        this.interfaceTraffic = this.dataTrafficManager.getInterfaceTraffic();
        long currentTime = System.currentTimeMillis();

        for (DataTrafficWatchTask.TRAFFIC_INTERFACE intf : this.interfaceTraffic.summarizedTraffic.keySet()) {
            if (this.interfaceTraffic.summarizedTraffic.get(intf).startDate == 0) {
                this.interfaceTraffic.summarizedTraffic.get(intf).startDate = currentTime;
            }
        }

        if (this.interfaceTraffic.oldTraffic.get(DataTrafficWatchTask.TRAFFIC_INTERFACE.CELL).transmitted == -1) {
            //this is the first run of the application with the mobile traffic manager!
            this.calibrated = Boolean.FALSE;
            //continue below will calibrate now with the current traffic
        }
        updateTrafficValues();
    }

    public static synchronized DataTrafficReceiver getInstance(
            Context context, InterfaceTrafficStats interfaceTrafficStats, DataTrafficManager dataTrafficManager) {

        if (instance == null) {
            instance = new DataTrafficReceiver(context, interfaceTrafficStats, dataTrafficManager);
        }

        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LeoLog.d(LOG_TAG, "Updating traffic values because of intent with action '" + intent.getAction() + "'");
        updateTrafficValues();
    }

    public synchronized void updateTrafficValues() {

        long currentUpTime = SystemClock.elapsedRealtime();
        boolean phoneRebootedSinceLastUpdate = false;

        if (this.interfaceTraffic.upTime > currentUpTime) {
            //its safe to assume the phone rebooted since the last update, so set the reboot flag
            phoneRebootedSinceLastUpdate = true;
        }
        this.interfaceTraffic.upTime = currentUpTime;


        //current traffic values read from the interfaces
        Map<DataTrafficWatchTask.TRAFFIC_INTERFACE, DataTrafficManager.InterfaceTraffic.TrafficValues> currentTrafficValues = new HashMap<DataTrafficWatchTask.TRAFFIC_INTERFACE, DataTrafficManager.InterfaceTraffic.TrafficValues>();

        DataTrafficManager.InterfaceTraffic.TrafficValues currentCellTraffic = this.retrieveCurrentTrafficValues(DataTrafficWatchTask.TRAFFIC_INTERFACE.CELL);
        DataTrafficManager.InterfaceTraffic.TrafficValues currentWIFITraffic = this.retrieveCurrentTrafficValues(DataTrafficWatchTask.TRAFFIC_INTERFACE.WIFI);

        currentTrafficValues.put(DataTrafficWatchTask.TRAFFIC_INTERFACE.CELL, currentCellTraffic);
        currentTrafficValues.put(DataTrafficWatchTask.TRAFFIC_INTERFACE.WIFI, currentWIFITraffic);

        if (this.calibrated) {

            DataTrafficManager.InterfaceTraffic.TrafficValues cellBytesInInterval = new DataTrafficManager.InterfaceTraffic.TrafficValues(DataTrafficWatchTask.TRAFFIC_INTERFACE.CELL);
            DataTrafficManager.InterfaceTraffic.TrafficValues wifiBytesInInterval = new DataTrafficManager.InterfaceTraffic.TrafficValues(DataTrafficWatchTask.TRAFFIC_INTERFACE.WIFI);


            if (phoneRebootedSinceLastUpdate) {
                //phone rebooted since last run, therefore old persisted values should be ignored, and values from current interface
                // should be used directly (because its added to 0)
                cellBytesInInterval = currentCellTraffic;
                wifiBytesInInterval = currentWIFITraffic;

            } else {
                //get the difference to latest update
                cellBytesInInterval = currentCellTraffic.getDiffTrafficTo(this.interfaceTraffic.oldTraffic.get(DataTrafficWatchTask.TRAFFIC_INTERFACE.CELL));
                wifiBytesInInterval = currentWIFITraffic.getDiffTrafficTo(this.interfaceTraffic.oldTraffic.get(DataTrafficWatchTask.TRAFFIC_INTERFACE.WIFI));
            }

            List<DataTrafficManager.InterfaceTraffic.TrafficValues> toBeUpdated = new ArrayList<DataTrafficManager.InterfaceTraffic.TrafficValues>();
            toBeUpdated.add(cellBytesInInterval);
            toBeUpdated.add(wifiBytesInInterval);


            for (DataTrafficManager.InterfaceTraffic.TrafficValues t : toBeUpdated) {
                DataTrafficWatchTask.TRAFFIC_INTERFACE toBeUpdatedTrafficInterface = t.trafficInterface;
                //update the transmitted counters
                if (t.transmitted >= 0) {
                    this.interfaceTraffic.summarizedTraffic.get(toBeUpdatedTrafficInterface).transmitted += t.transmitted;
                    this.interfaceTraffic.oldTraffic.get(toBeUpdatedTrafficInterface).transmitted = currentTrafficValues.get(toBeUpdatedTrafficInterface).transmitted;
                } else {
                    if (currentTrafficValues.get(toBeUpdatedTrafficInterface).transmitted > 0) {
                        //counter went backwards, so count the whole current value
                        this.interfaceTraffic.summarizedTraffic.get(toBeUpdatedTrafficInterface).transmitted += currentTrafficValues.get(toBeUpdatedTrafficInterface).transmitted;
                        this.interfaceTraffic.oldTraffic.get(toBeUpdatedTrafficInterface).transmitted = currentTrafficValues.get(toBeUpdatedTrafficInterface).transmitted;
                    }
                }

                //update the received counters
                if (t.received >= 0) {
                    this.interfaceTraffic.summarizedTraffic.get(toBeUpdatedTrafficInterface).received += t.received;
                    this.interfaceTraffic.oldTraffic.get(toBeUpdatedTrafficInterface).received = currentTrafficValues.get(toBeUpdatedTrafficInterface).received;
                } else {
                    if (currentTrafficValues.get(toBeUpdatedTrafficInterface).received > 0) {
                        //counter went backwards, so count the whole current value
                        this.interfaceTraffic.summarizedTraffic.get(toBeUpdatedTrafficInterface).received += currentTrafficValues.get(toBeUpdatedTrafficInterface).received;
                        this.interfaceTraffic.oldTraffic.get(toBeUpdatedTrafficInterface).received = currentTrafficValues.get(toBeUpdatedTrafficInterface).received;
                    }
                }

            }

        } else {
            //first run with mobile traffic support, store current traffic data
            this.interfaceTraffic.oldTraffic.put(DataTrafficWatchTask.TRAFFIC_INTERFACE.CELL, currentCellTraffic);
            this.interfaceTraffic.oldTraffic.put(DataTrafficWatchTask.TRAFFIC_INTERFACE.WIFI, currentWIFITraffic);

            //and set as calibrated
            this.calibrated = Boolean.TRUE;
        }


        this.dataTrafficManager.persistInterfaceTraffic(this.interfaceTraffic);
    }

    private DataTrafficManager.InterfaceTraffic.TrafficValues retrieveCurrentTrafficValues(DataTrafficWatchTask.TRAFFIC_INTERFACE trafficInterface) {

        DataTrafficManager.InterfaceTraffic.TrafficValues result = new DataTrafficManager.InterfaceTraffic.TrafficValues(trafficInterface);

        switch (trafficInterface) {
            case CELL:
                result.transmitted = this.trafficStats.getCellTransmittedBytes();
                result.received = this.trafficStats.getCellReceivedBytes();
                break;
            case WIFI:
                result = this.trafficStats.getTrafficValuesForWIFInterface();
                break;
        }

        if (result.transmitted < 0) {
            result.transmitted = 0;
        }

        if (result.received < 0) {
            result.received = 0;
        }

        return result;
    }

    public synchronized DataTrafficManager.InterfaceTraffic.TrafficValues getPassedTraffic(DataTrafficWatchTask.TRAFFIC_INTERFACE trafficInterface) {

        //ensure that values are up-to-date
        this.updateTrafficValues();

        long currTime = System.currentTimeMillis();

        DataTrafficManager.InterfaceTraffic.TrafficValues result = this.interfaceTraffic.summarizedTraffic.get(trafficInterface);
        result.endDate = currTime;


        DataTrafficManager.InterfaceTraffic.TrafficValues newMeasurement = new DataTrafficManager.InterfaceTraffic.TrafficValues(trafficInterface);
        newMeasurement.startDate = currTime;
        this.interfaceTraffic.summarizedTraffic.put(trafficInterface, newMeasurement);


        return result;
    }

    void checkMobileTrafficSupport() {
        if (this.trafficStats.getCellReceivedBytes() == -1) {
            EventManagerImpl.getInstance(context).add(
                    new ServiceEvent(ServiceEvent.ServiceEventType.ERROR, String.format("Unable to track %s.", "mobile received traffic because it is not supported on this device"), CommonUtils.getCurrentUser().getId())
            );
        }
        if (this.trafficStats.getCellTransmittedBytes() == -1) {
            EventManagerImpl.getInstance(context).add(
                    new ServiceEvent(ServiceEvent.ServiceEventType.ERROR, String.format("Unable to track %s.", "mobile transmitted traffic because it is not supported on this device"), CommonUtils.getCurrentUser().getId())
            );
        }
    }

    /**
     * Destroys the current singleton instance.
     */
    public static void destroySingleton() {
        if (instance != null) {
            instance = null;
        }
    }

}
