package com.soltenix.mobilemonitor.common.signalstrength;

import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class UmtsSignalStrengthWrapper extends GsmSignalStrengthWrapper {

    public static final String NETWORK_TYPE_NAME_UMTS = "UMTS";

    /**
     * Prototype with no reading. The factory uses it only to call create().
     */
    public UmtsSignalStrengthWrapper() {
        super();
    }

    public UmtsSignalStrengthWrapper(SignalStrength signalStrength, int networkType, String networkTypeName) {
        super(signalStrength, networkType, networkTypeName);
    }

    @Override
    public SignalStrengthWrapper create(SignalStrength signalStrength) {
        return new UmtsSignalStrengthWrapper(signalStrength, TelephonyManager.NETWORK_TYPE_UMTS, NETWORK_TYPE_NAME_UMTS);
    }
}
