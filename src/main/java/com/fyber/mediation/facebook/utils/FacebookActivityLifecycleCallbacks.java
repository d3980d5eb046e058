/*
 * Makes sure the Audience Network rewarded video and interstitial adapters still get their close
 * or dismiss callback when an AudienceNetworkActivity is destroyed while their ad is on screen.
 * The constructor copies both adapters once from the mediation adapter. Only onActivityDestroyed
 * acts on them; every other lifecycle callback is empty.
 */
package com.fyber.mediation.facebook.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.facebook.ads.AudienceNetworkActivity;
import com.fyber.mediation.facebook.FacebookMediationAdapter;
import com.fyber.mediation.facebook.interstitial.FacebookInterstitialMediationAdapter;
import com.fyber.mediation.facebook.rv.FacebookRewardedVideoAdapter;
import com.fyber.utils.FyberLogger;

public class FacebookActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = FacebookActivityLifecycleCallbacks.class.getSimpleName();
    /**
     * Stays null if the mediation adapter had no rewarded video adapter when this object was
     * built; the destroy handler checks for null before using it.
     */
    private FacebookRewardedVideoAdapter rewardedVideoAdapter;
    private FacebookInterstitialMediationAdapter interstitialAdapter;

    /**
     * The adapters are read only here, so an adapter that the mediation adapter creates later is
     * never seen by these callbacks.
     */
    public FacebookActivityLifecycleCallbacks(FacebookMediationAdapter adapter){
        if (adapter.getVideoMediationAdapter() != null) {
            rewardedVideoAdapter = adapter.getVideoMediationAdapter();
        }
        if (adapter.getInterstitialMediationAdapter() != null) {
            interstitialAdapter = adapter.getInterstitialMediationAdapter();
        }
    }
    
    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destruction of any other activity is ignored.
        if (activity instanceof AudienceNetworkActivity) {
            if (rewardedVideoAdapter != null) {
                // The close is sent only while the adapter still reports the ad as playing. If
                // both ad types are active, each adapter is notified on its own.
                if (rewardedVideoAdapter.isAdPlaying()) {
                    FyberLogger.w(TAG, "AudienceNetworkActivity destroyed prematurely. Sending ad close notification.");
                    rewardedVideoAdapter.onRewardedVideoClosed();
                }
            }
            if (interstitialAdapter != null) {
                if (interstitialAdapter.isAdShowing()) {
                    FyberLogger.w(TAG, "AudienceNetworkActivity destroyed prematurely. Sending ad close notification.");
                    interstitialAdapter.onInterstitialDismissed(null);
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }
}
