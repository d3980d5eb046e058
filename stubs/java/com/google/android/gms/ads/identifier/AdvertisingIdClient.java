// Stand-in for Google Play services' AdvertisingIdClient.
// Google Play services is not on this machine: the advertising id is a random UUID made once for
// the install and kept in the app's SharedPreferences; tracking is not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {
    /** SharedPreferences file and key holding the install's advertising id. */
    public static final String PREFS_NAME = "advertising_id_stand_in";
    public static final String KEY_ID = "advertising_id";
    /** What isLimitAdTrackingEnabled() answers. */
    public static boolean limitAdTracking = false;

    /**
     * No main-thread check here; Play services throws IllegalStateException when this is called on
     * the main thread.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return new Info(id, limitAdTracking);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
