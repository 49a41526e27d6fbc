/*
 * Base for signal readings that pair a platform SignalStrength with a network type code and a
 * display name. Each subclass plays two roles: a blank prototype whose create returns a filled
 * instance, and a source of its own dBm value. Equality and hashing use only the type code and the
 * SignalStrength, so two wrappers that differ only in name compare equal.
 */
package com.soltenix.mobilemonitor.common.signalstrength;

import android.telephony.SignalStrength;

public abstract class SignalStrengthWrapper {
    public static final int SIGNAL_STRENGTH_NOT_AVAILABLE = 0;

    private final int networkType;
    private final String networkTypeName;
    protected final SignalStrength signalStrength;

    public SignalStrengthWrapper() {
        // Blank prototype with no reading and no name, and Integer.MIN_VALUE as its type code.
        this(null, Integer.MIN_VALUE, null);
    }

    public SignalStrengthWrapper(SignalStrength signalStrength, int networkType, String networkTypeName) {
        this.signalStrength = signalStrength;
        this.networkType = networkType;
        this.networkTypeName = networkTypeName;
    }

    public abstract SignalStrengthWrapper create(SignalStrength signalStrength);
    public abstract int getDbm();

    public int getNetworkType() {
        return networkType;
    }

    public String getNetworkTypeName() {
        return networkTypeName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Example: type 0 with a null reading gives 31*1+0 = 31, then 31*31+0 = 961. With
        // MIN_VALUE as the type, the int arithmetic wraps around.
        result = prime * result + networkType;
        result = prime * result
                + ((signalStrength == null) ? 0 : signalStrength.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class check means wrappers of two different subclasses are never equal, even
        // when their fields match.
        if (getClass() != obj.getClass())
            return false;
        SignalStrengthWrapper other = (SignalStrengthWrapper) obj;
        if (networkType != other.networkType)
            return false;
        if (signalStrength == null) {
            if (other.signalStrength != null)
                return false;
        } else if (!signalStrength.equals(other.signalStrength))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "SignalStrengthWrapper [signalStrength=" + signalStrength
                + ", networkType=" + networkType + ", networkTypeName="
                + networkTypeName + "]";
    }
}
