// Stand-in for Kochava's install-referrer receiver (outside code, not served here): keeps the
// "referrer" extra of the broadcast it is handed.
package com.kochava.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReferralReceiver extends BroadcastReceiver {
    /** The referrer last received, or null. */
    public static String referrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        String r = intent == null ? null : intent.getStringExtra("referrer");
        if (r != null) {
            referrer = r;
            Log.d("Kochava", "referrer " + r);
        }
    }
}
