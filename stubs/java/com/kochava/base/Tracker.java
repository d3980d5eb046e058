// Stand-in for the Kochava tracker (outside code, not served here), local only: keeps its
// configuration and the consent, and answers a device id made once for the process.
package com.kochava.base;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public final class Tracker {
    public static final class Configuration {
        public final Context context;
        public String appGuid;
        public int logLevel;

        public Configuration(Context context) {
            this.context = context == null ? null : context.getApplicationContext();
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }

        public Configuration setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }
    }

    /** The configuration last given to configure, or null. */
    public static Configuration configuration;
    public static Boolean consentGranted;
    public static final String deviceId = UUID.randomUUID().toString();

    private Tracker() {}

    public static void configure(Configuration config) {
        configuration = config;
        Log.d("Kochava", "configured " + (config == null ? null : config.appGuid));
    }

    public static void setConsentGranted(boolean granted) {
        consentGranted = granted;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static void reset() {
        configuration = null;
        consentGranted = null;
    }
}
