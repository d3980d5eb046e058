package com.privera.android.horque.thirdparty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.NativeBindings;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.gcm.ISwrvePushNotificationListener;

/** Extends the AndroidSwrveGcmIntentServiceImpl class to process GCM intents */
public class AndroidSwrveGcmIntentService extends AndroidSwrveGcmIntentServiceImpl {

	/**
	 * Stays null until StaticSetupGCM runs, and OnSwrveInit does nothing while it is null.
	 */
	private static SwrveConfig s_SwrveConfig = null;
	
	/**
	 * Adds nothing beyond the base class hook.
	 */
	@Override
	public void OnCreate(HorqueActivity activity) {
		// The parent hook is empty, so this call currently has no effect.
		super.OnCreate(activity);
	}
	
	// Static function that lets the Swrve SDK process a GCM intent.
	public static void StaticProcessIntent(Intent intent) {
		SwrveSDK.onNewIntent(intent);
	}
	
	// Sets up GCM handling on the Swrve config object. The config is passed as a plain Object
	// so the caller does not need to know about the SwrveConfig class.
	public static void StaticSetupGCM(Object swrveConfObj) {
		
		// Retain a reference to SwrveConfig so OnSwrveInit() can access it later
		s_SwrveConfig = (SwrveConfig)swrveConfObj;
		
		// Tell Swrve what the GCM sender ID is so that it can handle push notifications
		s_SwrveConfig.setSenderId(HorqueGameSwitches.HORQUE_GCM_ID);
	}
	
	// Static function called when swrve is initialized
	public static void OnSwrveInit(Activity activity) {
		
		// Only if a config is set, push is enabled and there is an activity
		if( s_SwrveConfig != null && s_SwrveConfig.isPushEnabled() && activity != null ){
			
			// If push is enabled, set a push notification listener
			SwrveSDK.setPushNotificationListener(new ISwrvePushNotificationListener(){
				// Runs on every received push, so a later link overwrites an earlier unread one.
				@Override
				public void onPushNotification(Bundle notification) {
					// Notifications without a DeepLink extra leave any previously stored link
					// untouched.
					String deepLink = notification.getString("DeepLink");
					if( deepLink != null ){
						// Length plus one still clears the whole buffer, since
						// StringBuilder.delete caps the end index at the length.
						NativeBindings.deepLinkString.delete(0, NativeBindings.deepLinkString.length()+1);
						NativeBindings.deepLinkString.append(deepLink);
					}
				}
			});
			
			// Call SwrveSDK with the intent that launched the activity (we want to process this intent to detect push deep links)
			SwrveSDK.onNewIntent(activity.getIntent());
		}
	}
}
