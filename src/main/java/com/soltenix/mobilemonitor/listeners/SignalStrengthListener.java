package com.soltenix.mobilemonitor.listeners;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.util.Log;

import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.common.signalstrength.SignalStrengthWrapper;
import com.soltenix.mobilemonitor.common.signalstrength.SignalStrengthWrapperFactory;

/**
 * Listens for changes in the signal strength on the device.
 * Changes are notified in a callback method.
 * This is the only place where the signal strength should be updated!
 */
public final class SignalStrengthListener extends PhoneStateListener {

    private final static String LOG_TAG = SignalStrengthListener.class.getName();

    private static SignalStrengthListener instance;
    private SignalStrengthWrapper signalStrength = null;
    private final SignalStrengthWrapperFactory wrapperFactory;

    private SignalStrengthListener(Context context) {
        this.wrapperFactory = SignalStrengthWrapperFactory.getInstance(context);
        LeoLog.d(LOG_TAG, "initialized");
    }

    public static synchronized SignalStrengthListener getInstance(Context context) {
        if (instance == null) {
            instance = new SignalStrengthListener(context);
        }
        return instance;
    }

    /**
     * Get a new instance for test purposes, replacing the current singleton.
     */
    public static synchronized SignalStrengthListener getNewInstanceForTest(Context context) {
        instance = new SignalStrengthListener(context);
        return instance;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        Log.d(LOG_TAG, String.format("Signal strength update received - %s", signalStrength));
        SignalStrengthWrapper ssw = wrapperFactory.create(signalStrength);
        setSignalStrength(ssw);
    }

    public synchronized SignalStrengthWrapper getSignalStrength() {
        return this.signalStrength;
    }

    private synchronized void setSignalStrength(SignalStrengthWrapper signalStrength) {
        this.signalStrength = signalStrength;
    }

}
