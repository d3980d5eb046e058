/*
 * Subclass that passes OnCreate straight to AndroidGoogleGameServicesImpl, adding no behaviour.
 */
package com.privera.android.horque.thirdparty;

import com.privera.android.horque.HorqueSKUActivity;

public class AndroidGoogleGameServices extends AndroidGoogleGameServicesImpl
{

    @Override
    public void OnCreate(HorqueSKUActivity activity)
    {
        super.OnCreate(activity);
    }
}
