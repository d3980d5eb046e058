/*
 * Connects the Swrve SDK to the game's native layer through MRB messages. OnCreate registers this
 * object. INIT_SWRVE_SDK identifies the player, installs a custom button listener and starts push
 * handling, and it does so only once until OnDestroy clears mSDKReady. SHOW_SWRVE_AD raises an
 * event named from the ad id and flushes the queue. OnNewIntent hands incoming intents to
 * AndroidSwrveGcmIntentService.
 */
package com.privera.android.horque.thirdparty;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;
import com.swrve.sdk.SwrveIdentityResponse;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.messaging.SwrveCustomButtonListener;

import java.util.Locale;

public class AndroidSwrveImpl implements MRBInterface
{
	private HorqueActivity mActivity = null;
	/**
	 * Guards InitSDK so that repeated INIT_SWRVE_SDK messages do not identify the player or set up
	 * listeners again.
	 */
	private boolean mSDKReady = false;

	public void OnCreate(HorqueActivity activity, Bundle savedInstanceState)
	{
		mActivity = activity;
		mActivity.RegisterForMRBMessages(this);
	}

	public void OnNewIntent(Intent intent)
	{
		AndroidSwrveGcmIntentService.StaticProcessIntent(intent);
	}

	public void OnPause()
	{
	}

	public void OnResume()
	{
	}

	public void OnLowMemory()
	{
	}

	public void OnDestroy()
	{
		mActivity.UnregisterForMRBMessages(this);
		mSDKReady = false;
	}


	public void InitSDK(String playerId)
	{
		if(!mSDKReady)
		{
			// The identify results are only logged and are never reported to native code.
			SwrveSDK.identify(playerId, new SwrveIdentityResponse()
			{
				@Override
				public void onSuccess(String status, String swrveId)
				{
					Log.d("Horque", "<<< SWRVE >>> AndroidSwrve.identify onSuccess : " + status + " - " + swrveId);
				}

				@Override
				public void onError(int responseCode, String error)
				{
					Log.d("Horque", "<<< SWRVE >>> AndroidSwrve.identify onError : " + error);
				}
			});

            // set a listener to respond to custom button actions in Swrve campaigns shown to the player
            SwrveSDK.setCustomButtonListener(new SwrveCustomButtonListener()
            {
                @Override
                public void onAction(String customAction)
                {
                    // Each custom button action sends two messages in this order:
                    // SWRVE_AD_DISMISSED, then SWRVE_CUSTOM_ACTION with the action string.
                    Log.d("Horque", "<<< SWRVE >>> " + "onAction ");
                    NativeBindings.SendNativeMessage("SWRVE_AD_DISMISSED");

                    Log.d("Horque", "<<< SWRVE >>> AndroidSwrve.CustomAction " + customAction);
                    NativeBindings.SendNativeMessage("SWRVE_CUSTOM_ACTION", customAction);
                }
            });
			AndroidSwrveGcmIntentService.OnSwrveInit(mActivity);
			// Set as soon as the calls are issued rather than in onSuccess, so it stays true even
			// if identify later reports an error.
			mSDKReady = true;
		}
	}

	public void ShowAd(String adId)
	{
        // The event carries no payload, and the queue is flushed at once instead of waiting for
        // the SDK's own send.
        SwrveSDK.event(buildEventName(adId), null);

        // Send queued events to Swrve
        SwrveSDK.sendQueuedEvents();
	}

	private String buildEventName(String adId)
	{
		// For example, adId "MainMenu" gives "client.adzone.mainmenu". Locale.ROOT keeps the
		// lowercasing the same whatever the device locale.
		return ("Client.AdZone." + adId).toLowerCase(Locale.ROOT);
	}

	@Override
	public boolean RespondToMessage(Bundle message)
	{
		String messageId = message.getString("what");

		if (messageId == null)
		{
			//Not all of our messages have named arguments in the what field, so bail out with false
			return false;
		}

		boolean handled = true;
        switch (messageId)
        {
            case "INIT_SWRVE_SDK":
                InitSDK(message.getString("arg0"));
                break;
            case "IS_SWRVE_AD_AVAILABLE":
            {
                // always reports an ad as available
                boolean value = true;
                NativeBindings.PostNativeResult(value);
                break;
            }
            case "SHOW_SWRVE_AD":
                ShowAd(message.getString("arg0"));
                break;
            // Any unknown id returns false.
            default:
                handled = false;
                break;
        }

        return handled;
    }
}
