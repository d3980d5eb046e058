// Stand-in for the Crashlytics NDK kit (outside code, not served here): Fabric.with starts it; it
// records that and nothing more, as no native crash reporting runs here.
package com.crashlytics.android.ndk;

import android.content.Context;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
    public static boolean started;

    @Override
    protected void onStart(Context context) {
        started = true;
    }
}
