// Stand-in for the Swrve SDK's GCM intent service (outside code, not served here): an IntentService
// that hands each push intent it receives to SwrveSDK.onNewIntent on the main looper, so the kept
// push listener hears of it. No GCM reaches this machine; only an intent started by a test does.
package com.swrve.sdk.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.swrve.sdk.SwrveSDK;

public class SwrveGcmIntentService extends IntentService {
    public SwrveGcmIntentService() {
        super("SwrveGcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            new Handler(Looper.getMainLooper()).post(() -> SwrveSDK.onNewIntent(intent));
        }
    }
}
