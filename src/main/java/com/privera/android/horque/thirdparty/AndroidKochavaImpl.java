/*
 * Hooks the native game up to the Kochava tracker. OnCreate registers for messages and configures
 * the tracker with the app GUID, so it must run before any message is handled; OnDestroy
 * unregisters. Messages can grant GDPR consent or fetch the tracker's device id, and referral
 * broadcasts are forwarded to the SDK's receiver.
 */
package com.privera.android.horque.thirdparty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;
import com.kochava.base.ReferralReceiver;
import com.kochava.base.Tracker;

public class AndroidKochavaImpl implements MRBInterface {

    private HorqueActivity mActivity = null;

    public void OnCreate(HorqueActivity activity, Bundle savedInstanceState) {
        mActivity = activity;
        mActivity.RegisterForMRBMessages(this);

        // Configure the tracker with the App GUID
        Tracker.configure(
            new Tracker.Configuration(mActivity)
                .setAppGuid(HorqueGameSwitches.HORQUE_KOCHAVA_APP_ID)
                .setLogLevel(3)
        );
    }

    public void OnResume() {
    }


    public void OnPause() {
    }

    public void OnDestroy() {
        mActivity.UnregisterForMRBMessages(this);
    }

    public void OnBroadcastReceive(Context context, Intent intent) {
        // A new receiver is built for each broadcast and handed the incoming intent.
        new ReferralReceiver().onReceive(context, intent);
    }

    public String GetKochavaDeviceId() {
        return Tracker.getDeviceId();
    }

    @Override
    public boolean RespondToMessage(Bundle bundle) {
        boolean handled = false;

        String operation = bundle.getString("what");

        // Returns true only for the two handled operations; a missing "what" or any other value
        // returns false.
        if (operation == null)
            return handled;

        switch (operation) {
            case "KOCHAVA_GDPR_CONSENT":
                handled = true;
                Tracker.setConsentGranted(true);
                break;

            case "KOCHAVA_GET_DEVICE_ID":
                handled = true;
                NativeBindings.PostNativeResult(GetKochavaDeviceId());
                break;
        }
        return handled;
    }
}
