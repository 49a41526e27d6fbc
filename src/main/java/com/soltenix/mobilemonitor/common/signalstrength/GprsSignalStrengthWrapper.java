package com.soltenix.mobilemonitor.common.signalstrength;

import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class GprsSignalStrengthWrapper extends GsmSignalStrengthWrapper {

    public static final String NETWORK_TYPE_NAME_GPRS = "GPRS";

    /**
     * Prototype with no reading. The factory uses it only to call create().
     */
    public GprsSignalStrengthWrapper() {
        super();
    }

    public GprsSignalStrengthWrapper(SignalStrength signalStrength, int networkType, String networkTypeName) {
        super(signalStrength, networkType, networkTypeName);
    }

    @Override
    public SignalStrengthWrapper create(SignalStrength signalStrength) {
        return new GprsSignalStrengthWrapper(signalStrength, TelephonyManager.NETWORK_TYPE_GPRS, NETWORK_TYPE_NAME_GPRS);
    }
}
