package com.soltenix.mobilemonitor.common.signalstrength;

import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class HsdpaSignalStrengthWrapper extends GsmSignalStrengthWrapper {

    public static final String NETWORK_TYPE_NAME_HSDPA = "HSDPA";

    /**
     * Prototype with no reading. The factory uses it only to call create().
     */
    public HsdpaSignalStrengthWrapper() {
        super();
    }

    public HsdpaSignalStrengthWrapper(SignalStrength signalStrength, int networkType, String networkTypeName) {
        super(signalStrength, networkType, networkTypeName);
    }

    @Override
    public SignalStrengthWrapper create(SignalStrength signalStrength) {
        return new HsdpaSignalStrengthWrapper(signalStrength, TelephonyManager.NETWORK_TYPE_HSDPA, NETWORK_TYPE_NAME_HSDPA);
    }
}
