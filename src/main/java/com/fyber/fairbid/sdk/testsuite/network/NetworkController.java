/*
 * Builds the test suite's placement lists for one ad network adapter and runs fetch and show for a
 * single placement. On construction, and whenever its config-changed listener runs,
 * refreshPlacements reads the adapter's rewarded, interstitial and banner ids. It splits them with
 * the adapter config's programmatic check and fills the programmatic ones from the cached
 * mediation config. It then posts both lists to the MessageDispatcher handler. fetch asks the
 * adapter directly for mediation ids and runs a one-network auction for programmatic ids, with the
 * callbacks on the shared executor. show builds display options from the same stored metadata.
 * Both list fields are replaced whole on each refresh, never edited in place.
 */
package com.fyber.fairbid.sdk.testsuite.network;

import android.os.Message;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.banner.popup.PopupAnchor;
import com.fyber.fairbid.auction.AuctionAgent;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.DensityUtils;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.AdUnit;
import com.fyber.fairbid.sdk.placements.AuctionSettings;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.fairbid.sdk.placements.PlacementRequest;
import com.fyber.fairbid.sdk.placements.Waterfall;
import com.fyber.fairbid.sdk.testsuite.messaging.MessageDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class NetworkController {
    /**
     * Static, so every controller shares this one-thread pool. The config-future listener and the
     * auction-result listener in fetch both run on it, and it is also handed to each AuctionAgent.
     */
    static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    /**
     * Holds one placement id with its ad type. For programmatic ids it also holds the placement,
     * ad unit and extras found in the mediation config, and for mediation ids it holds the EMPTY
     * defaults.
     */
    public static final class PlacementMetadata {
        public final String id;
        public final Constants.AdType type;
        final Placement placement;
        final AdUnit adUnit;
        final Map<String, Object> extras;
        public final boolean visible;

        /**
         * Every id starts with this constructor, which gives EMPTY placement and ad unit, empty
         * extras and visible true. Programmatic entries are later replaced through the
         * six-argument constructor, while mediation entries keep these defaults.
         */
        private PlacementMetadata(String id, Constants.AdType type) {
            this(id, type, Placement.EMPTY, AdUnit.EMPTY, Collections.emptyMap(), true);
        }

        private PlacementMetadata(String id,
                                  Constants.AdType type,
                                  Placement placement,
                                  AdUnit adUnit,
                                  Map<String, Object> extras,
                                  boolean visible) {
            this.id = id;
            this.type = type;
            this.placement = placement;
            this.adUnit = adUnit;
            this.extras = extras;
            this.visible = visible;
        }

        @Override
        public String toString() {
            // Leaves out extras and visible.
            return "TPNPlacementMetadata{" +
                    "id='" + id + '\'' +
                    ", type=" + type +
                    ", placement=" + placement +
                    ", adUnit=" + adUnit +
                    '}';
        }
    }

    /**
     * Supplies the canonical name used in fetch and display options and the marketing name that
     * tags every posted list.
     */
    final NetworkAdapter adapter;
    /**
     * Both fields start as empty immutable lists. When refreshPlacements returns early on a null
     * config, lookups still scan a list and return null.
     */
    private List<PlacementMetadata> mediationPlacements = Collections.emptyList();
    private List<PlacementMetadata> programmaticPlacements = Collections.emptyList();

    /**
     * The first refresh runs, and posts both lists, before the listener is registered, so a config
     * change during construction does not trigger a second refresh here.
     */
    private NetworkController(NetworkAdapter adapter) {
        this.adapter = adapter;
        this.refreshPlacements();
        MediationManager
                .getInstance()
                .mediateEndpointRequester
                .addConfigChangedListener(configChangeListener);
    }

    /**
     * Each call builds a new adapter and controller and registers one more listener on the shared
     * requester. The caller removes that listener when it is done, as the fragment does in onStop.
     */
    public static NetworkController create(@NonNull String networkName) {
        NetworkInfo2 info = SessionTracker.getInstance().findNetworkInfo(networkName);
        return new NetworkController(NetworkAdapter.createAdapterFromKlass(info.adapterClass));
    }

    /**
     * Linear scan by exact id; the first match in list order wins, and null comes back when
     * nothing matches.
     */
    private PlacementMetadata findMediationPlacement(@NonNull String placementId) {
        for (PlacementMetadata metadata : mediationPlacements) {
            if (placementId.equals(metadata.id)) {
                return metadata;
            }
        }

        return null;
    }

    /**
     * Same scan over the programmatic list; a null id throws on equals as soon as the list is not
     * empty.
     */
    private PlacementMetadata findProgrammaticPlacement(String placementId) {
        for (PlacementMetadata metadata : programmaticPlacements) {
            if (placementId.equals(metadata.id)) {
                return metadata;
            }
        }

        return null;
    }

    /**
     * Placements in the mediation list skip the auction entirely. Any other id is treated as
     * programmatic and resolved asynchronously once the mediation config future completes; an id
     * without configured data fails the returned future at once.
     */
    public final SettableFuture<FetchResult> fetch(@NonNull String placementId) {
        PlacementMetadata metadata = findMediationPlacement(placementId);

        if (metadata != null) {
            // fetch
            FetchOptions.Builder fetchOptions = FetchOptions.builder(adapter.getCanonicalName(), metadata.type);
            fetchOptions.placementId = metadata.id;

            return adapter.fetch(fetchOptions.build());
        }

        final SettableFuture<FetchResult> future = SettableFuture.create();
        /* mediate */
        final PlacementMetadata data = findProgrammaticPlacement(placementId);
        if (data == null || data.adUnit == null) {
            future.setException(new IllegalArgumentException("Unknown placement id " + placementId));
            return future;
        }
        MediateEndpointRequester mediateEndpointRequester = MediationManager.getInstance().mediateEndpointRequester;
        // This shared future is the same one that refreshPlacements blocks on; here it is only
        // listened to, so fetch returns without waiting.
        final SettableFuture<MediationConfig> configurationCacheFuture = mediateEndpointRequester.configurationCacheFuture;

        configurationCacheFuture.addListener(new SettableFuture.Listener() {
            @Override
            public void onComplete(Object configResult, Throwable error) {
                // The cast happens before the error check; the value is only used on the success
                // path.
                MediationConfig mediateConfig = (MediationConfig) configResult;
                if (error == null) {
                    // create NetworkModel
                    List<NetworkModel> networkModels = Collections.singletonList(new NetworkModel(
                            adapter.getCanonicalName(),
                            -1,
                            NetworkModel.MediationType.PROGRAMMATIC_MEDIATION,
                            data.adUnit.id,
                            data.id,
                            Collections.emptyList(),
                            data.extras,
                            0.0d));

                    // The stored placement and the config's adapter pool seed the builder, and
                    // networkModels is then overwritten with the single model.
                    Waterfall.Builder builder = new Waterfall.Builder(data.placement, mediateConfig.getAdapterPool(), MediationManager.getInstance().mediateEndpointRequester.impressionsStore);
                    builder.networkModels = networkModels;
                    Waterfall placementModel = builder.build();

                    Placement placement = data.placement;
                    // Copies name, id and settings of the stored ad unit but swaps in the single
                    // network model and an empty list for the other list argument.
                    AdUnit adUnit = new AdUnit(data.adUnit.name, data.adUnit.id, Collections.emptyList(), networkModels, data.adUnit.settings);
                    Map<String, Object> regEnData = mediateConfig.getMediateResponseParser().extraData;

                    // Each fetch gets a new agent with default auction settings and a new pause
                    // signal, and it runs on the shared executor.
                    AuctionAgent auctionAgent = new AuctionAgent(true,
                            AuctionSettings.DEFAULT,
                            placementModel,
                            placement,
                            adUnit,
                            regEnData,
                            mediateConfig.getAdapterPool(),
                            new PauseSignal("test suite"),
                            executor,
                            MediationManager.getInstance().contextRef,
                            new DensityUtils.Provider());
                    // The request carries the stored placement and the ad type from the metadata;
                    // the outcome is cast to FetchResult when forwarded.
                    SettableFuture auctionResult = auctionAgent.start(new PlacementRequest(data.placement,
                            new MediationRequest(
                                    data.type,
                                    data.placement.id)));
                    // Only forwards: a success completes the caller's future with the outcome, and
                    // a failure completes it with the auction error.
                    auctionResult.addListener(new SettableFuture.Listener() {
                        @Override
                        public void onComplete(Object auctionOutcome, Throwable auctionError) {
                            if (auctionError == null) {
                                future.set((FetchResult) auctionOutcome);
                            } else {
                                future.setException(auctionError);
                            }
                        }
                    }, executor);
                    // Without this return, the success path would fall through and also complete
                    // the future with a null error.
                    return;
                }

                // Reached only when the config future failed; the same throwable is passed on.
                future.setException(error);
            }
        }, executor);

        return future;
    }

    /**
     * Mediation ids are shown with traditional mediation and all others with programmatic mediation.
     * An id found in neither list gives a NullPointerException on metadata.type.
     */
    public final AdDisplay show(@NonNull String placementId) {
        PlacementMetadata metadata;

        // Starts as traditional and switches to programmatic only when the mediation lookup
        // misses.
        NetworkModel.MediationType type = NetworkModel.MediationType.TRADITIONAL_MEDIATION;
        metadata = findMediationPlacement(placementId);
        if (metadata == null) {
            metadata = findProgrammaticPlacement(placementId);
            type = NetworkModel.MediationType.PROGRAMMATIC_MEDIATION;
        }

        // Mediation entries hold Placement.EMPTY, so their request takes its id from that object,
        // not from a configured placement.
        MediationRequest mediationRequest = new MediationRequest(metadata.type, metadata.placement.id);
        mediationRequest.anchor = new PopupAnchor();

        // A new, empty result is passed, since show runs no auction of its own.
        MediationResult mediationResult = new MediationResult();

        DisplayOptions.Builder displayOptions = DisplayOptions.builder(metadata.type);
        // Same model shape as in fetch, but the mediation type follows whichever list matched the
        // id.
        displayOptions.networkModel = new NetworkModel(
                adapter.getCanonicalName(),
                -1,
                type,
                metadata.adUnit.id,
                metadata.id,
                Collections.emptyList(),
                metadata.extras,
                0.0d);

        return adapter.show(mediationRequest,
                mediationResult,
                displayOptions.build());
    }

    /**
     * Splits the adapter's configured ids into mediation (non-programmatic) and programmatic lists.
     * It fills the programmatic ones from the mediation config, swaps both fields, and posts each
     * list as message 4 (mediation) and 5 (programmatic).
     */
    private void refreshPlacements() {
        AdapterConfiguration config = this.adapter.getConfiguration();
        // Only programmatic entries take this flag. Mediation entries keep the default of visible.
        boolean visible = TestingSupport.isTestingEnabled(adapter.getNetwork());

        // With no adapter configuration, nothing is posted and both fields keep their previous
        // lists.
        if (config == null) {
            return;
        }

        List<PlacementMetadata> placements = new ArrayList<>();

        // Ids are gathered in the order rewarded, interstitial, banner, and both output lists keep
        // that order.
        for (String rvPlacement : config.placements.rewardedIds) {
            placements.add(new PlacementMetadata(rvPlacement, Constants.AdType.REWARDED));
        }

        for (String intPlacement : config.placements.interstitialIds) {
            placements.add(new PlacementMetadata(intPlacement, Constants.AdType.INTERSTITIAL));
        }

        for (String bannerPlacement : config.placements.bannerIds) {
            placements.add(new PlacementMetadata(bannerPlacement, Constants.AdType.BANNER));
        }

        List<PlacementMetadata> mediationPlacements = new ArrayList<>();
        List<PlacementMetadata> programmaticPlacements = new ArrayList<>();

        for (PlacementMetadata placement : placements) {
            // Each id goes to exactly one list, depending on the adapter config's own programmatic
            // check.
            if (!config.placements.isProgrammatic(placement.id)) {
                mediationPlacements.add(placement);
            } else {
                programmaticPlacements.add(placement);
            }
        }

        // The three maps are keyed by network model instance id. For the example ids p1 and p2
        // found in the config, each maps to its placement, ad unit and instance data.
        Map<String, Placement> mappedPlacements = new HashMap<>();
        Map<String, AdUnit> mappedAdUnits = new HashMap<>();
        Map<String, Map<String, Object>> mappedExtras = new HashMap<>();

        // programmatic placements get their placement, ad unit and extras from the mediation config
        try {
            MediateEndpointRequester mediateEndpointRequester = MediationManager.getInstance().mediateEndpointRequester;
            // Blocks the calling thread until the shared config future completes; a failed future
            // lands in the ExecutionException branch.
            MediationConfig mediateConfig = mediateEndpointRequester.configurationCacheFuture.get();
            Map<?, Placement> parsedPlacements = mediateConfig.getMediateResponseParser().placements;
            // Walks the models of every network in the config, not only this adapter's. A later
            // placement with the same instance id overwrites the earlier entry.
            for (Placement placement : parsedPlacements.values()) {
                for (AdUnit adUnit : placement.adUnits) {
                    for (NetworkModel networkModel : adUnit.networkModels) {
                        mappedPlacements.put(networkModel.instanceId, placement);
                        mappedAdUnits.put(networkModel.instanceId, adUnit);
                        mappedExtras.put(networkModel.instanceId, networkModel.instanceData);
                    }
                }
            }

            for (int i = 0; i < programmaticPlacements.size(); ++i) {
                PlacementMetadata metadata = programmaticPlacements.get(i);
                // Ids missing from the config get null placement, ad unit and extras. Fetching them
                // later fails the returned future; showing them fails with NullPointerException.
                PlacementMetadata configuredPlacement = new PlacementMetadata(metadata.id,
                        metadata.type,
                        mappedPlacements.get(metadata.id),
                        mappedAdUnits.get(metadata.id),
                        mappedExtras.get(metadata.id),
                        visible);

                // Each element is replaced in place by index, which keeps the rewarded,
                // interstitial, banner order.
                programmaticPlacements.set(i, configuredPlacement);
            }

        } catch (InterruptedException e1) {
            // Restores the interrupt flag. The programmatic list is emptied so no half-filled
            // entries are published, while the mediation list is still posted.
            Thread.currentThread().interrupt();
            programmaticPlacements.clear();
            e1.printStackTrace();
        } catch (ExecutionException e1) {
            // A failed config future also empties only the programmatic list.
            programmaticPlacements.clear();
            e1.printStackTrace();
        }

        // Fields are assigned before posting, so the unmodifiable views sent below wrap the same
        // lists that fetch and show search.
        this.mediationPlacements = mediationPlacements;
        this.programmaticPlacements = programmaticPlacements;
        // Code 4 carries the mediation list and code 5 the programmatic list. Each comes in a pair
        // with the adapter's marketing name, which receivers use to filter.
        Message message = MessageDispatcher.handler.obtainMessage(4);
        message.obj = new Pair<>(adapter.getMarketingName(), Collections.unmodifiableList(this.mediationPlacements));
        MessageDispatcher.handler.sendMessage(message);
        Message programmaticMessage = MessageDispatcher.handler.obtainMessage(5);
        programmaticMessage.obj = new Pair<>(adapter.getMarketingName(), Collections.unmodifiableList(this.programmaticPlacements));
        MessageDispatcher.handler.sendMessage(programmaticMessage);
    }

    /**
     * Public so owners can remove this same instance from the requester's listener list. Each run
     * repeats the full refresh and posts both lists again.
     */
    public final Runnable configChangeListener = new Runnable() {
        @Override
        public final void run() {
            refreshPlacements();
        }
    };
}
