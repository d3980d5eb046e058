package com.privera.android.horque.thirdparty;

import com.privera.android.horque.HorqueActivity;
import com.swrve.sdk.gcm.SwrveGcmIntentService;

/**
 * Exposes functions and capability of the Swrve SDK GCM Intent Service.
 */
public class AndroidSwrveGcmIntentServiceImpl extends SwrveGcmIntentService {

	/** Hook for activity creation; does nothing here. */
	public void OnCreate(HorqueActivity activity) {}
}
