/*
 * Handles HSPAP readings. A blank instance serves as a prototype, and its create builds a filled
 * wrapper tagged with TelephonyManager's HSPAP type code and the "HSPAP" name, leaving all other
 * handling to the GSM parent.
 */
package com.soltenix.mobilemonitor.common.signalstrength;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class HspapSignalStrengthWrapper extends GsmSignalStrengthWrapper {

    public static final String NETWORK_TYPE_NAME_HSPAP = "HSPAP";

    /**
     * Blank prototype: it holds no reading and exists only so that create can be called on it.
     */
    public HspapSignalStrengthWrapper() {
        super();
    }

    public HspapSignalStrengthWrapper(SignalStrength signalStrength, int networkType, String networkTypeName) {
        super(signalStrength, networkType, networkTypeName);
    }

    @Override
    public SignalStrengthWrapper create(SignalStrength signalStrength) {
        return new HspapSignalStrengthWrapper(signalStrength, TelephonyManager.NETWORK_TYPE_HSPAP, NETWORK_TYPE_NAME_HSPAP);
    }
}
