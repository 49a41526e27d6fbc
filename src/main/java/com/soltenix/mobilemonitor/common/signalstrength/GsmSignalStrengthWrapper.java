package com.soltenix.mobilemonitor.common.signalstrength;

import android.telephony.SignalStrength;

/**
 * Reads the GSM signal strength: asu 0..31 becomes -113 + 2 * asu dBm; 99 means unknown.
 */
public class GsmSignalStrengthWrapper extends SignalStrengthWrapper {

    public GsmSignalStrengthWrapper() {
        super();
    }

    public GsmSignalStrengthWrapper(SignalStrength signalStrength, int networkType, String networkTypeName) {
        super(signalStrength, networkType, networkTypeName);
    }

    @Override
    public SignalStrengthWrapper create(SignalStrength signalStrength) {
        return new GsmSignalStrengthWrapper(signalStrength, getNetworkType(), getNetworkTypeName());
    }

    @Override
    public int getDbm() {
        if (signalStrength == null) {
            return SIGNAL_STRENGTH_NOT_AVAILABLE;
        }
        int asu = signalStrength.getGsmSignalStrength();
        if (asu == 99) {
            return SIGNAL_STRENGTH_NOT_AVAILABLE;
        }
        return -113 + 2 * asu;
    }
}
