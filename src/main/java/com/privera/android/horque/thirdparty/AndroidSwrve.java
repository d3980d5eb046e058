package com.privera.android.horque.thirdparty;

import android.os.Bundle;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueSDKStub;

/**
 * Stub behaviour only; OnCreate just delegates.
 */
public class AndroidSwrve extends HorqueSDKStub {

    @Override
    public void OnCreate(HorqueActivity activity, Bundle savedInstanceState) {
        super.OnCreate(activity, savedInstanceState);
    }


}
