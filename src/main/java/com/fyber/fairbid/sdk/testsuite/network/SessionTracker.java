/*
 * Keeps the test suite's per-network status model and pushes it to a message handler. A lazily
 * created singleton instantiates every scanned adapter except the Fyber marketplace and builds one
 * NetworkInfo2 per adapter, sorted by marketing name. A listener on the mediation configuration
 * future updates configuration and credential fields each time a configuration arrives.
 * ActivityCheckTask and that listener fill in the model through findNetworkInfo, checkPermissions
 * and the initialized flag. dispatchState then sends the visible subset and its counts to the
 * handler.
 */
package com.fyber.fairbid.sdk.testsuite.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.adapter.AdapterScanner;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.sdk.testsuite.messaging.MessageDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Holds the status of the mediation network adapters and publishes it to the test suite handler */
public final class SessionTracker {

    /** Singleton instance of SessionTracker */
    private static SessionTracker instance;

    /** Holds the scanned adapters, except the Fyber marketplace one */
    final List<NetworkAdapter> adapters = new ArrayList<>();

    /** Holds a current snapshot of network statuses */
    final List<NetworkInfo2> networkInfos = new ArrayList<>();


    /**
     * Messages go to the handler owned by MessageDispatcher, so what they trigger happens on
     * whatever thread that handler runs on.
     */
    final Handler handler = MessageDispatcher.handler;
    /**
     * Set to true by ActivityCheckTask after its first activity check with a non-null context.
     */
    boolean initialized = false;

    /**
     * Runs configListener; a cached pool makes new threads as needed, so several configuration
     * callbacks may run at the same time.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();

    private SessionTracker() {
        /*
         1. The adapter classes found by AdapterScanner are instantiated and a network status is kept for each.
         2. The statuses are updated whenever the MediationConfig is retrieved, also after each refresh.
         */
        for (Class adapterClass : AdapterScanner.getAdapterClasses()) {
            NetworkAdapter adapter = NetworkAdapter.createAdapterFromKlass(adapterClass);
            if (!isFyberMarketplace(adapter)) {
                adapters.add(adapter);
            }
        }

        for (NetworkAdapter adapter : adapters) {
            // The marketing version is only read for networks that are on board
            String version = adapter.isOnBoard() ? adapter.getMarketingVersion() : "";
            // isOnBoard is called twice, so the version argument and the onBoard flag come from
            // separate calls.
            networkInfos.add(new NetworkInfo2(adapter.isOnBoard(),adapter.getNetwork(), adapter.getMarketingName(), adapter.getClass(), adapter.getIconResource(), version));
        }

        //sort model alphabetically by marketing name
        Collections.sort(networkInfos, new Comparator() {
            @Override
            public int compare(Object o, Object t1) {
                // String.compareTo is case-sensitive, so a name like "Zeta" sorts before "alpha",
                // because uppercase letters come first.
                return ((NetworkInfo2) o).marketingName.compareTo(((NetworkInfo2) t1).marketingName);
            }
        });

        MediateEndpointRequester requester = MediationManager.getInstance().mediateEndpointRequester;

        requester.configurationCacheFuture.addListener(configListener, executor);

        requester.addRefreshListener(new Runnable() {
            @Override
            public void run() {
                // On each refresh the listener is added again to whatever configurationCacheFuture
                // the requester holds at that moment, so every new configuration reaches
                // configListener.
                requester.configurationCacheFuture.addListener(configListener, executor);
            }
        });
    }

    private static boolean isFyberMarketplace(@NonNull NetworkAdapter adapter) {
        // Adapters are matched by canonical name, not instance, so any instance of the marketplace
        // adapter is recognised.
        return adapter.getCanonicalName().equals(Network.FYBERMARKETPLACE.getCanonicalName());
    }

    /** @return public entry point for instance retrieval */
    public synchronized static SessionTracker getInstance() {
        // getInstance is synchronized, so at most one instance is built even if several threads
        // call it first at once.
        if (instance == null) {
            instance = new SessionTracker();
        }
        return instance;
    }

    /* -------------------- Configuration -------------------- */

    /**
     * @param marketingName Must match the exact value found in the
     *                      {@link NetworkAdapter#getMarketingName()}
     * @return The associated networkInfo, if existing. Null otherwise
     */
    @Nullable
    public final NetworkInfo2 findNetworkInfo(String marketingName) {
        // A linear search; with duplicate marketing names the first entry in sorted order wins.
        for (NetworkInfo2 info : networkInfos) {
            if (info.marketingName.equals(marketingName)) {
                return info;
            }
        }
        return null;
    }

    /* -------------------- Dispatchers -------------------- */

    final SettableFuture.Listener<MediationConfig> configListener = new SettableFuture.Listener<MediationConfig>() {
        @Override
        public void onComplete(MediationConfig mediationConfig, Throwable exception) {
            if (mediationConfig != null) {
                for (NetworkInfo2 networkInfo : networkInfos) {
                    // Every flag is cleared first, so a network missing from the new configuration
                    // shows as unconfigured instead of keeping an older value.
                    networkInfo.hasConfiguration = false;
                }

                boolean minimumRequirementFullfilled = false;
                AdapterPool adapterPool = mediationConfig.getAdapterPool();
                List<NetworkAdapter> allAdapters = new ArrayList<>(adapterPool.adapters.values());
                // Secondary adapters are checked after the primary ones, so if both share a
                // marketing name, the secondary adapter's values are the ones left.
                allAdapters.addAll(adapterPool.secondaryAdapters.values());

                for (int currentIndex = 0; currentIndex < allAdapters.size(); currentIndex++) {
                    NetworkAdapter adapter = allAdapters.get(currentIndex);

                    NetworkInfo2 outcomeNetworkInfo = findNetworkInfo(adapter.getMarketingName());
                    if(outcomeNetworkInfo != null) {
                        boolean isOnBoard = adapter.getConfiguration() != null;
                        // For example, with two matched adapters where only the second has a
                        // configuration, the flag ends true and message 6 is sent.
                        minimumRequirementFullfilled = minimumRequirementFullfilled || isOnBoard;

                        outcomeNetworkInfo.hasConfiguration = isOnBoard;
                        outcomeNetworkInfo.credentialsAvailable = adapter.areCredentialsAvailable();
                        outcomeNetworkInfo.credentialsInfo =  outcomeNetworkInfo.credentialsAvailable ? adapter.getCredentialsInfo() : Collections.<String>emptyList();
                    } else if (isFyberMarketplace(adapter)) {
                        // The marketplace has no NetworkInfo2 but still counts toward the
                        // requirement when it has a configuration.
                        minimumRequirementFullfilled = minimumRequirementFullfilled || adapter.getConfiguration() != null;
                    }
                }

                // State is dispatched before message 6, so the handler receives the updated list
                // first.
                dispatchState();
                if (minimumRequirementFullfilled) {
                    handler.sendEmptyMessage(6);
                }
            } else {
                // A failed or empty configuration leaves the model unchanged and dispatches
                // nothing.
                Logger.error("AdapterStatusRepository - Error while retrieving mediate configuration");
            }
        }
    };

    /** Publishes the current network state to the handler */
    public final void dispatchState() {
        List<NetworkInfo2> networkInfo = new LinkedList<>();
        int notConfiguredNetwork = 0;
        for (NetworkInfo2 candidate : networkInfos) {
            // Networks that are neither on board nor configured are hidden from the published list
            // and from both counts.
            if (candidate.hasConfiguration || candidate.onBoard) {
                networkInfo.add(candidate);
                if (!candidate.isReady()) {
                    notConfiguredNetwork += 1;
                }
            }
        }
        Message msg = handler.obtainMessage(1);
        // The list is new and read-only, but its elements are the same NetworkInfo2 objects that
        // later updates change.
        msg.obj = Collections.unmodifiableList(networkInfo);
        handler.sendMessage(msg);

        // arg1 is the number of listed networks that are not ready, and arg2 is the number listed;
        // for example, three listed with one not ready sends 1 and 3.
        Message msgAdapters = handler.obtainMessage(2, notConfiguredNetwork, networkInfo.size());
        handler.sendMessage(msgAdapters);
    }

    /** Records the permissions each adapter requires but the app's manifest lacks */
    void checkPermissions() {
        Context app = MediationManager.getInstance().contextRef.getApp();
        // With a null context nothing is recomputed, and earlier missingPermissions lists stay as
        // they were.
        if (app != null) {
            for (NetworkAdapter adapter : adapters) {
                NetworkInfo2 outcomeNetworkInfo = findNetworkInfo(adapter.getMarketingName());
                if (outcomeNetworkInfo != null) {
                    PackageManager packageManager = app.getPackageManager();
                    String packageName = app.getPackageName();
                    List<String> missingPermissions = new ArrayList<>();
                    for (String permission : adapter.getPermissions()) {
                        // Each required permission is checked against the app's own package, so
                        // the result reflects what that app has been granted.
                        if (packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_DENIED) {
                            Logger.warn("Permission " + permission + " is missing from your manifest and is required for "
                                    + adapter.getMarketingName());
                            missingPermissions.add(permission);
                        }
                    }
                    outcomeNetworkInfo.missingPermissions = missingPermissions;
                }
            }
        }
    }
}
