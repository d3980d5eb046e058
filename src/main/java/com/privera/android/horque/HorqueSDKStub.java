package com.privera.android.horque;

import android.os.Bundle;

/**
 * Base of the SDKs kept as stubs: the activity calls these at its creation and destruction, and
 * they do nothing.
 */
public class HorqueSDKStub
{
	/**
	 * Subclasses override what they need; the base leaves both hooks empty.
	 */
	public void OnCreate(HorqueActivity activity, Bundle savedInstanceState)
	{
	}

	public void OnDestroy()
	{
	}
}
