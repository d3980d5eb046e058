/*
 * Subclass whose OnCreate override only delegates to AndroidSwrveImpl, adding no behaviour.
 */
package com.privera.android.horque.thirdparty;

import android.os.Bundle;

import com.privera.android.horque.HorqueActivity;

public class AndroidSwrve extends AndroidSwrveImpl {

    @Override
    public void OnCreate(HorqueActivity activity, Bundle savedInstanceState) {
        super.OnCreate(activity, savedInstanceState);
    }


}
