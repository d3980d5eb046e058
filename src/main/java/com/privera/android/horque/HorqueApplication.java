package com.privera.android.horque;

import android.app.Application;

import com.privera.android.horque.thirdparty.AndroidHelpshiftImpl;
import com.privera.android.horque.thirdparty.AndroidKiipImpl;
import com.privera.android.horque.thirdparty.AndroidSwrveGcmIntentService;
import com.swrve.sdk.config.SwrveConfig;

/**
 * Loads the engine library and starts the application-wide SDKs before any activity.
 */
public class HorqueApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();

		// The native library is loaded once per process here, before any activity can reach the
		// engine.
		System.loadLibrary("horque");

		// Kiip and Helpshift start in every build; only the GCM setup depends on a switch.
		AndroidKiipImpl.Init(this);
		AndroidHelpshiftImpl.Init(this);

		if (HorqueGameSwitches.HORQUE_GCM == 1)
		{
			// Lets Swrve pushes carry their deep link to the engine (OnSwrveInit).
			AndroidSwrveGcmIntentService.StaticSetupGCM(new SwrveConfig());
		}
	}
}
