package com.soltenix.mobilemonitor.common.signalstrength;

import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class EdgeSignalStrengthWrapper extends GsmSignalStrengthWrapper {

    public static final String NETWORK_TYPE_NAME_EDGE = "EDGE";

    /**
     * Prototype with no reading. The factory uses it only to call create().
     */
    public EdgeSignalStrengthWrapper() {
        super();
    }

    public EdgeSignalStrengthWrapper(SignalStrength signalStrength, int networkType, String networkTypeName) {
        super(signalStrength, networkType, networkTypeName);
    }

    @Override
    public SignalStrengthWrapper create(SignalStrength signalStrength) {
        return new EdgeSignalStrengthWrapper(signalStrength, TelephonyManager.NETWORK_TYPE_EDGE, NETWORK_TYPE_NAME_EDGE);
    }
}
