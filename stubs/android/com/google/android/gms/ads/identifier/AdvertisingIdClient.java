/*
 * Stand-in for the advertising id service of Google Play services, which is not rebuilt here. It
 * answers as a device without an advertising id, with ad tracking limited. Like the service, it
 * must not be asked on the main thread.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws java.io.IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        // Off the main thread this stub always throws IOException, whereas Play services returns
        // an Info where its service is present.
        throw new java.io.IOException("No advertising id service on this device");
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
