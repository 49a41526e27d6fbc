package com.soltenix.mobilemonitor.common.signalstrength;

import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Network of unknown type: no strength can be read.
 */
public class UnknownSignalStrengthWrapper extends SignalStrengthWrapper {

    public static final String NETWORK_TYPE_NAME_UNKNOWN = "UNKNOWN";

    public UnknownSignalStrengthWrapper() {
        super();
    }

    public UnknownSignalStrengthWrapper(SignalStrength signalStrength, int networkType, String networkTypeName) {
        super(signalStrength, networkType, networkTypeName);
    }

    @Override
    public SignalStrengthWrapper create(SignalStrength signalStrength) {
        return new UnknownSignalStrengthWrapper(signalStrength, TelephonyManager.NETWORK_TYPE_UNKNOWN, NETWORK_TYPE_NAME_UNKNOWN);
    }

    @Override
    public int getDbm() {
        return SIGNAL_STRENGTH_NOT_AVAILABLE;
    }
}
