package com.soltenix.mobilemonitor.common.signalstrength;

import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class HsupaSignalStrengthWrapper extends GsmSignalStrengthWrapper {

    public static final String NETWORK_TYPE_NAME_HSUPA = "HSUPA";

    /**
     * Prototype with no reading. The factory uses it only to call create().
     */
    public HsupaSignalStrengthWrapper() {
        super();
    }

    public HsupaSignalStrengthWrapper(SignalStrength signalStrength, int networkType, String networkTypeName) {
        super(signalStrength, networkType, networkTypeName);
    }

    @Override
    public SignalStrengthWrapper create(SignalStrength signalStrength) {
        return new HsupaSignalStrengthWrapper(signalStrength, TelephonyManager.NETWORK_TYPE_HSUPA, NETWORK_TYPE_NAME_HSUPA);
    }
}
