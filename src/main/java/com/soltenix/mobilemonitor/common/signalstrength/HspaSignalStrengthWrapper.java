package com.soltenix.mobilemonitor.common.signalstrength;

import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class HspaSignalStrengthWrapper extends GsmSignalStrengthWrapper {

    public static final String NETWORK_TYPE_NAME_HSPA = "HSPA";

    /**
     * Prototype with no reading. The factory uses it only to call create().
     */
    public HspaSignalStrengthWrapper() {
        super();
    }

    public HspaSignalStrengthWrapper(SignalStrength signalStrength, int networkType, String networkTypeName) {
        super(signalStrength, networkType, networkTypeName);
    }

    @Override
    public SignalStrengthWrapper create(SignalStrength signalStrength) {
        return new HspaSignalStrengthWrapper(signalStrength, TelephonyManager.NETWORK_TYPE_HSPA, NETWORK_TYPE_NAME_HSPA);
    }
}
