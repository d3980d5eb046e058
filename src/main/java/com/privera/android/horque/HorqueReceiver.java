package com.privera.android.horque;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the install-referrer broadcast and hands it to the activity, which passes it on to
 * Kochava's referral receiver.
 */
public class HorqueReceiver extends BroadcastReceiver
{
	/**
	 * Static because a fresh receiver instance handles each broadcast. Until StaticInit runs,
	 * broadcasts are dropped.
	 */
	private static HorqueActivity sActivity = null;

	public static void StaticInit(HorqueActivity activity)
	{
		sActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (sActivity != null)
		{
			sActivity.onBroadcastReceive(context, intent);
		}
	}
}
