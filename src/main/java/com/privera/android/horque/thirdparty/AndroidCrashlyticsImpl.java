/*
 * Sends log lines and custom key/value pairs to Crashlytics. They are held in memory until
 * OnCreate has started Fabric with the Crashlytics and NDK kits, then replayed in the order they
 * were recorded. OnCreate also registers this object with the activity so that RespondToMessage
 * receives bundle messages. The "what" string in each message selects logging, key setting or
 * setting the user identifier. OnDestroy removes that registration and needs OnCreate to have run
 * first.
 */
package com.privera.android.horque.thirdparty;

import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.MRBInterface;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class AndroidCrashlyticsImpl implements MRBInterface {
    private HorqueActivity mActivity = null;
    /**
     * Becomes true only after Fabric.with returns. Until then, LogError and SetKey queue into
     * mBackLog instead of calling Crashlytics.
     */
    private Boolean mActive = false;

    /**
     * One queued call. When keyval is true, tag and msg are a key and its value for setString;
     * when false, they form a log line at the given priority.
     */
    class ErrorLog {
        public int priority;
        public String tag;
        public String msg;
        public Boolean keyval;

        public ErrorLog(int pri, String t, String m, boolean kv) {
            priority = pri;
            tag = t;
            msg = m;
            keyval = kv;
        }
    }

    // Entries recorded before Crashlytics is initialised; replayed in OnCreate
    private List<ErrorLog> mBackLog = new ArrayList<ErrorLog>();

    public void OnCreate(HorqueActivity activity) {
        try {
            Fabric.with(activity, new Crashlytics(), new CrashlyticsNdk());
            mActive = true;

            // Replays in insertion order, so a key that was set twice, first to "a" and then to
            // "b", ends up as "b".
            for (ErrorLog err : mBackLog) {
                if (err.keyval) {
                    Crashlytics.setString(err.tag, err.msg);
                } else {
                    Crashlytics.log(err.priority, err.tag, err.msg);
                }
            }
        } catch (Exception e) {
            // If Fabric.with throws, mActive stays false, and later LogError and SetKey calls keep
            // queuing.
            Log.e("Horque", "Crashlytics INIT error: " + (e.getMessage() != null ? e.getMessage() : "NULL MESSAGE"));
        }

        // Runs after both success and failure, so queued entries are never replayed a second time.
        mBackLog.clear();
        mActivity = activity;
        // Registration lets the activity route messages to RespondToMessage until OnDestroy
        // unregisters this object.
        mActivity.RegisterForMRBMessages(this);
    }

    public void LogError(int priority, String tag, String msg) {
        try {
            if (!mActive) {
                mBackLog.add(new ErrorLog(priority, tag, msg, false));
            } else {
                Crashlytics.log(priority, tag, msg);
            }
        } catch (Exception e) {
            Log.e("Horque", "Crashlytics LOG error: " + (e.getMessage() != null ? e.getMessage() : "NULL MESSAGE"));
        }
    }

    public void SetKey(String key, String value) {
        try {
            if (!mActive) {
                // Priority 1 is only filler here, because key entries are replayed through
                // setString, which takes no priority.
                mBackLog.add(new ErrorLog(1, key, value, true));
            } else {
                Crashlytics.setString(key, value);
            }
        } catch (Exception e) {
            Log.e("Horque", "Crashlytics SET KEY error: " + (e.getMessage() != null ? e.getMessage() : "NULL MESSAGE"));
        }
    }

    public void OnDestroy() {
        mActivity.UnregisterForMRBMessages(this);
    }

    @Override
    public boolean RespondToMessage(Bundle message) {
        String what = message.getString("what");
        // A bundle without a "what" string is reported as not handled.
        if (what == null) {
            return false;
        }

        boolean ret = true;
        switch (what) {
            case "CRASHLYTICS_LOG": {
                // Logged at a fixed priority 1 under the tag "Horque". It goes through LogError so
                // that calls made before initialisation are queued.
                LogError(1, "Horque", message.getString("arg0"));
                break;
            }
            case "CRASHLYTICS_SETKEY": {
                SetKey(message.getString("arg0"), message.getString("arg1"));
                break;
            }
            case "SET_CRASHLYTICS_USERID": {
                try {
                    String devID = message.getString("arg0");
                    // Unlike the other cases, this call is not queued before OnCreate; any
                    // exception it raises is caught and only logged.
                    Crashlytics.getInstance().core.setUserIdentifier(devID);
                } catch (Exception e) {
                    Log.e("Horque", "Crashlytics SET USERID error");
                }
                break;
            }
            default: {
                // Unrecognised "what" values return false, marking the message as not handled
                // here.
                ret = false;
                break;
            }
        }

        return ret;
    }
}
