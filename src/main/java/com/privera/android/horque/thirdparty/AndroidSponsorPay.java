/*
 * Binds this name to HorqueSDKStub without adding any behaviour.
 */
package com.privera.android.horque.thirdparty;

import com.privera.android.horque.HorqueSDKStub;

public class AndroidSponsorPay extends HorqueSDKStub
{		
}
