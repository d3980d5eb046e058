/*
 * Extends AndroidCrashlyticsImpl without changing behaviour: each of its three overrides only
 * calls the superclass method with the same arguments.
 */
package com.privera.android.horque.thirdparty;

import com.privera.android.horque.HorqueActivity;

public class AndroidCrashlytics extends AndroidCrashlyticsImpl {
    @Override
    public void OnCreate(HorqueActivity activity) {
        super.OnCreate(activity);
    }

    @Override
    public void LogError(int priority, String tag, String msg) {
        super.LogError(priority, tag, msg);
    }

    @Override
    public void SetKey(String key, String value) {
        super.SetKey(key, value);
    }
}
