/*
 * Receives broadcasts that switch ads on or off and copies the adsEnabled extra into the mediation
 * manager's LtvProviderHandler when that handler has gowEnabled set.
 */
package com.fyber.fairbid.mediation.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;

public class LTVProviderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MediationManager mediationManager = MediationManager.getInstance();
        if (mediationManager != null && mediationManager.ltvProviderHandler != null) {

            // GOW changes to sdk
            LtvProviderHandler ltvProviderHandler = mediationManager.ltvProviderHandler;
            // Only intents addressed to the app's own package are acted on; a missing app, intent,
            // intent package or app package name ends the call before any extra is read.
            if (ltvProviderHandler.contextReference.getApp() == null ||
                    intent == null ||
                    (intent.getPackage() == null || ltvProviderHandler.contextReference.getApp().getPackageName() == null) ||
                    !intent.getPackage().equals(ltvProviderHandler.contextReference.getApp().getPackageName())) {

                // Nothing to do
                return;
            }

            // A missing extra counts as true.
            boolean isAdsEnabled = intent.getBooleanExtra("adsEnabled", true);

            Logger.debug(String.format("%s -  onReceive: isAdsEnabled %s", "LTVProviderHandler", isAdsEnabled));

            // defaultAllowed changes only when gowEnabled is set and the value differs, so
            // repeating the current value neither logs nor writes.
            if (ltvProviderHandler.gowEnabled && ltvProviderHandler.defaultAllowed != isAdsEnabled) {
                Logger.debug(String.format("%s - setAdServiceAvailable: GOW is changed to %s", "LTVProviderHandler", isAdsEnabled));
                ltvProviderHandler.defaultAllowed = isAdsEnabled;
            }
        }
    }

}
