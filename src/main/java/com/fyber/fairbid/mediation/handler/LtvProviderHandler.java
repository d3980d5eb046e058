/*
 * Tracks whether the Gow integration is switched on and asks it for a user status by broadcast.
 * The constructor checks once, by reflection, whether the SDK class can be loaded. Global config
 * changes read the gow_enabled_fb2 flag only when that class was found. A switch from disabled to
 * enabled sends a user status request.
 */
package com.fyber.fairbid.mediation.handler;

import android.content.Intent;

import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.inneractive.sdk.config.GlobalConfig;
import com.fyber.inneractive.sdk.config.GlobalConfigManager;

import java.util.concurrent.ExecutorService;

public final class LtvProviderHandler implements GlobalConfigManager.Listener {

    final static String TAG = "LTVProviderHandler";
    final ContextReference contextReference;
    public final ExecutorService executor;
    boolean defaultAllowed = true;
    public boolean gowEnabled = false;
    public boolean hasGowSdk;

    public LtvProviderHandler(ContextReference contextReference, ExecutorService executor) {

        this.contextReference = contextReference;
        this.executor = executor;
        this.hasGowSdk = detectGowSdk();
    }

    final void sendBroadcastIntent(Intent usrStatusRequest) {
        Logger.debug(String.format("%s -  broadcast userstatus.request", TAG));

        // Setting the package limits delivery to receivers in the host app. Any failure while
        // sending is swallowed.
        usrStatusRequest.setPackage(this.contextReference.getApp().getPackageName());
        try {
            this.contextReference.getApp().sendBroadcast(usrStatusRequest);
        } catch (Throwable ignored) {
        }
    }

    public final void sendUserStatusRequest() {
        Intent usrStatusRequest = new Intent("com.gameofwhales.action.Message");
        usrStatusRequest.putExtra("gow_type", "com.gameofwhales.userstatus.request");

        sendBroadcastIntent(usrStatusRequest);
    }

    /**
     * True when Gow is disabled or defaultAllowed is set.
     */
    public final boolean isAllowed() {
        return !(this.gowEnabled) || this.defaultAllowed;
    }

    public final void readConfig(GlobalConfig configuration) {
        // Only the exact string "1" enables it; a missing key or any other value disables it.
        String gowConf = (String) configuration.properties.get("gow_enabled_fb2");
        this.gowEnabled = "1".equals(gowConf);
    }


    @Override
    public final void onGlobalConfigChanged(GlobalConfig configuration) {
        // The previous value is kept so that only a change to enabled triggers the request, not a
        // repeated enabled config. Without the SDK, the flag keeps its current value.
        boolean prevGowEnabled = this.gowEnabled;
        if (this.hasGowSdk) {
            readConfig(configuration);
            if (prevGowEnabled != this.gowEnabled && this.gowEnabled) {
                sendUserStatusRequest();
            }
        }

        Logger.debug(String.format("%s - onGlobalConfigChanged: GOW isEnabled = %s", TAG, gowEnabled));
    }

    private boolean detectGowSdk() {
        Class gowClass;

        boolean hasGowSDK;
        try {
            gowClass = Class.forName("com.gameofwhales.sdk.GameOfWhales");
        } catch (ClassNotFoundException ignored) {
            gowClass = null;
        }

        hasGowSDK = gowClass != null;
        // The field is also assigned here, and the constructor assigns it again from the return
        // value.
        this.hasGowSdk = hasGowSDK;

        Logger.debug(String.format("hasGowSdk -  %s", hasGowSDK));
        return hasGowSDK;

    }

}
