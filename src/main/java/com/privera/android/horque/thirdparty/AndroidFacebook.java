/*
 * Subclasses AndroidFacebookImpl; its only override, OnCreate, passes the activity and saved state
 * straight to the superclass.
 */
package com.privera.android.horque.thirdparty;

import android.os.Bundle;

import com.privera.android.horque.HorqueActivity;

public class AndroidFacebook extends AndroidFacebookImpl {
    @Override
    public void OnCreate(HorqueActivity activity, Bundle savedInstanceState) {
        super.OnCreate(activity, savedInstanceState);
    }
}
