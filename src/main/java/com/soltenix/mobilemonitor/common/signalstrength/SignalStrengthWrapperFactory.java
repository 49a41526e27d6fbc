/*
 * Turns a raw SignalStrength into the wrapper for the device's current network type. The
 * constructor fills a SparseArray keyed by TelephonyManager network type codes with blank
 * prototypes, and adds HSPAP only on API 13 and up. create reads the live network type, looks up
 * its prototype and asks that prototype to build a filled wrapper. A shared instance lives in a
 * static field; getInstance builds it on first use and getNewInstanceForTest replaces it.
 */
package com.soltenix.mobilemonitor.common.signalstrength;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.soltenix.mobilemonitor.common.LeoLog;

public class SignalStrengthWrapperFactory {
    private static final String LOG_TAG = SignalStrengthWrapperFactory.class.getName();

    private final TelephonyManager telephonyManager;
    private SparseArray<SignalStrengthWrapper> wrappers;

    private static SignalStrengthWrapperFactory instance;

    public SignalStrengthWrapperFactory(Context ctx) {
        this.telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        this.wrappers = new SparseArray<SignalStrengthWrapper>();

        this.wrappers.put(TelephonyManager.NETWORK_TYPE_EDGE, new EdgeSignalStrengthWrapper());
        this.wrappers.put(TelephonyManager.NETWORK_TYPE_GPRS, new GprsSignalStrengthWrapper());
        this.wrappers.put(TelephonyManager.NETWORK_TYPE_HSDPA, new HsdpaSignalStrengthWrapper());
        this.wrappers.put(TelephonyManager.NETWORK_TYPE_HSPA, new HspaSignalStrengthWrapper());
        this.wrappers.put(TelephonyManager.NETWORK_TYPE_HSUPA, new HsupaSignalStrengthWrapper());
        this.wrappers.put(TelephonyManager.NETWORK_TYPE_UMTS, new UmtsSignalStrengthWrapper());
        this.wrappers.put(TelephonyManager.NETWORK_TYPE_UNKNOWN, new UnknownSignalStrengthWrapper());

        // The HSPAP constant is used only in a separate method, behind a runtime SDK check.
        addHspapWhenApi13();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void addHspapWhenApi13() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2) {
            // HSPAP is only registered on API level 13 and above
            this.wrappers.put(TelephonyManager.NETWORK_TYPE_HSPAP, new HspapSignalStrengthWrapper());
        }
    }

    public SignalStrengthWrapper create(SignalStrength signalStrength) {
        SignalStrengthWrapper signalStrengthWrapper = null;
        // The type comes from TelephonyManager at call time, not from the reading, so a reading
        // delivered around a network switch is wrapped as the new type.
        int networkType = telephonyManager.getNetworkType();
        SignalStrengthWrapper wrapper = wrappers.get(networkType);

        if (wrapper != null) {
            signalStrengthWrapper = wrapper.create(signalStrength);
            LeoLog.d(LOG_TAG, String.format("Signal strength wrapper created - %s", signalStrengthWrapper));
        } else {
            LeoLog.d(LOG_TAG, String.format("Signal strength wrapper not created due to unsupported network type %s - %s",
                    networkType, signalStrength));
        }
        // Returns null for any type without a prototype, such as LTE, so callers must check for
        // null.
        return signalStrengthWrapper;
    }

    public static synchronized SignalStrengthWrapperFactory getInstance(Context ctx) {
        // The context is used only on the first call; later calls return the existing factory
        // whatever context they pass.
        if (instance == null) {
            instance = new SignalStrengthWrapperFactory(ctx);
        }
        return instance;
    }

    public static SignalStrengthWrapperFactory getNewInstanceForTest(Context ctx) {
        // Overwrites the shared instance, so later getInstance calls return this new factory.
        instance = new SignalStrengthWrapperFactory(ctx);
        return instance;
    }

}
