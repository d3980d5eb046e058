/*
 * Shows one network's integration status and its mediation and programmatic placements in a single
 * list. onViewCreated builds the status rows from the network's info and prepares placement
 * sections that start out hidden. onStart registers one callback for messages 4 and 5 and creates
 * a NetworkController, whose refreshes post the placement lists. The callback fills the matching
 * PlacementAdapter and rebuilds the combined list, showing only placement sections with rows.
 * onStop detaches the controller, removes its config listener and unregisters the callback.
 */
package com.fyber.fairbid.sdk.testsuite.screens;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.testsuite.lists.CombinedListAdapter;
import com.fyber.fairbid.sdk.testsuite.lists.SectionListAdapter;
import com.fyber.fairbid.sdk.testsuite.messaging.MessageDispatcher;
import com.fyber.fairbid.sdk.testsuite.network.NetworkController;
import com.fyber.fairbid.sdk.testsuite.network.NetworkInfo2;
import com.fyber.fairbid.sdk.testsuite.network.SessionTracker;
import com.fyber.fairbid.sdk.testsuite.network.TestingSupport;
import com.fyber.fairbid.sdk.testsuite.screens.adapters.InfoItem;
import com.fyber.fairbid.sdk.testsuite.screens.adapters.InfoListAdapter;
import com.fyber.fairbid.sdk.testsuite.screens.adapters.PlacementAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NetworkStatusFragment extends Fragment {

    /**
     * The network name is kept only in the arguments under NETWORK_NAME. It is read back in
     * onViewCreated, in onStart and for every message.
     */
    @NonNull
    public static NetworkStatusFragment newInstance(@NonNull String networkName) {
        NetworkStatusFragment fragment = new NetworkStatusFragment();
        Bundle args = new Bundle();
        args.putString("NETWORK_NAME", networkName);
        fragment.setArguments(args);

        return fragment;
    }

    private NetworkController controller;

    private ListView listView;
    private ListAdapter statusAdapter;
    private ListAdapter programmaticAdapter;
    private ListAdapter mediationAdapter;
    private PlacementAdapter mediationPlacementsSource;
    private PlacementAdapter programmaticPlacementsSource;
    private CombinedListAdapter combinedAdapter;

    /**
     * One callback instance serves both codes, so the same object is registered and unregistered
     * twice.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message message) {
            // Unchecked cast to the marketing name and list pair that NetworkController posts.
            Pair<String, List<NetworkController.PlacementMetadata>> data = (Pair) message.obj;

            // A message passes only when the adapter's marketing name equals the name this
            // fragment was created with; lists from other controllers are ignored.
            if (!data.first.equals(getArguments().getString("NETWORK_NAME")))
                return false;

            List<NetworkController.PlacementMetadata> placements = data.second;

            // What 4 means mediation (non-programmatic) placements. Any other registered code, which
            // is only 5 here, means programmatic.
            if (message.what == 4) {
                mediationPlacementsSource.setPlacements(placements);
            } else {
                programmaticPlacementsSource.setPlacements(placements);
            }

            // The status section always comes first, then mediation, then programmatic, each only
            // when it has rows. For example, 0 mediation and 3 programmatic rows give status
            // followed by programmatic.
            List<ListAdapter> adapterList = new ArrayList<>();
            adapterList.add(statusAdapter);
            if (mediationPlacementsSource.getCount() > 0)
                adapterList.add(mediationAdapter);
            if (programmaticPlacementsSource.getCount() > 0)
                adapterList.add(programmaticAdapter);

            // A new combined adapter is built and set on each message instead of updating the old
            // one.
            combinedAdapter = new CombinedListAdapter();
            combinedAdapter.setAdapters(adapterList);

            listView.setAdapter(combinedAdapter);
            return false;
        }
    };

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fb_fragment_network_status, container, false);
    }

    @Override
    public final void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View backButton = view.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Back pops this fragment off the back stack; close, below, finishes the whole
                // activity.
                getActivity().getFragmentManager().popBackStack();
            }
        });

        View closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                getActivity().finish();
            }
        });

        // listView must be assigned before any header is created, because createRow inflates
        // against it and builds FixedViewInfo from it.
        listView = (ListView) view.findViewById(R.id.network_status_info_list);
        LayoutInflater listInflater = LayoutInflater.from(view.getContext());
        ArrayList<ListView.FixedViewInfo> headerList = createSectionHeader(listInflater, "Status", R.string.fb_ts_network_integration_status_header);

        // Looked up by the same name used for messages; the rows below assume a non-null result.
        NetworkInfo2 adapterInfo = SessionTracker.getInstance().findNetworkInfo(getArguments().getString("NETWORK_NAME"));

        ((TextView) view.findViewById(R.id.network_name)).setText(adapterInfo.marketingName);

        List<InfoItem> items = new ArrayList<>();

        // Each check adds one success or one failure row. The third InfoItem argument is true
        // exactly in the failure variants, and that flag is read back as item.failed for
        // allConfigured.
        if (adapterInfo.hasConfiguration) {
            items.add(new InfoItem(R.string.fb_ts_network_configuration_ok_first_line,
                    R.drawable.fb_ic_configured_success,
                    false,
                    true,
                    getString(R.string.fb_ts_network_configuration_second_line)));
        } else {
            items.add(new InfoItem(R.string.fb_ts_network_configuration_failed_first_line,
                    R.drawable.fb_ic_configured_failure,
                    true,
                    true,
                    getString(R.string.fb_ts_network_configuration_second_line)));
        }

        if (adapterInfo.credentialsAvailable) {
            StringBuilder builder = new StringBuilder();

            // Credentials are joined with a comma and a newline, so ["a", "b"] becomes "a,\nb". An
            // empty list gives an empty string and a false fourth argument.
            for (String credential : adapterInfo.credentialsInfo) {
                if (builder.length() > 0) {
                    builder.append(",\n");
                }

                builder.append(credential);
            }

            items.add(new InfoItem(R.string.fb_ts_network_credentials_found,
                    R.drawable.fb_ic_credentials_success,
                    false,
                    builder.length() > 0,
                    builder.toString()));
        } else {
            items.add(new InfoItem(R.string.fb_ts_network_credentials_not_found,
                    R.drawable.fb_ic_credentials_failure,
                    true,
                    false,
                    null));
        }

        if (adapterInfo.onBoard) {
            items.add(new InfoItem(R.string.fb_ts_network_sdk_integrated,
                    R.drawable.fb_ic_sdk_integrated_success,
                    false,
                    !adapterInfo.sdkDetails.isEmpty(),
                    adapterInfo.sdkDetails));
        } else {
            items.add(new InfoItem(R.string.fb_ts_network_sdk_not_integrated,
                    R.drawable.fb_ic_sdk_integrated_failure,
                    true,
                    false,
                    null));
        }

        if (!adapterInfo.hasMissingActivities()) {
            items.add(new InfoItem(R.string.fb_ts_network_all_activities_present,
                    R.drawable.fb_ic_activities_success,
                    false,
                    false,
                    null));
        } else {
            items.add(new InfoItem(R.string.fb_ts_network_missing_activities,
                    R.drawable.fb_ic_activities_failure,
                    true,
                    false,
                    null));
        }

        if (!adapterInfo.hasMissingPermissions()) {
            items.add(new InfoItem(R.string.fb_ts_network_all_permissions_present,
                    R.drawable.fb_ic_permissions_success,
                    false,
                    false,
                    null));
        } else {
            items.add(new InfoItem(R.string.fb_ts_network_missing_permissions,
                    R.drawable.fb_ic_permissions_failure,
                    true,
                    false,
                    null));
        }

        ListAdapter infoAdapter = new InfoListAdapter(listInflater, items);
        ArrayList<ListView.FixedViewInfo> footerList = new ArrayList<>();

        statusAdapter = new SectionListAdapter(headerList, footerList, infoAdapter);

        // A single failed row turns off actions in both placement lists.
        boolean allConfigured = true;
        for (InfoItem item : items) {
            if (item.failed) {
                allConfigured = false;
                break;
            }
        }

        mediationPlacementsSource = new PlacementAdapter(listInflater);
        mediationPlacementsSource.setShowActions(allConfigured);

        // Section headers here use the activity's inflater, while the status header and rows use
        // the view context's inflater.
        headerList = createSectionHeader(LayoutInflater.from(getActivity()), "Mediation placements", R.string.fb_ts_network_mediation_placements_header);

        footerList = new ArrayList<>();

        mediationAdapter = new SectionListAdapter(headerList, footerList, mediationPlacementsSource);

        programmaticPlacementsSource = new PlacementAdapter(listInflater) ;
        programmaticPlacementsSource.setShowActions(allConfigured);

        boolean testingEnabled = TestingSupport.isTestingEnabled(adapterInfo.network);

        headerList = createSectionHeader(LayoutInflater.from(getActivity()), "Programmatic placements", R.string.fb_ts_network_programmatic_placements_header);

        // When testing is off for this network, the programmatic section gets a footer row saying
        // so. NetworkController reads the same flag for each entry's visible field.
        if (testingEnabled) {
            footerList = new ArrayList<>();
        } else {
            ListView.FixedViewInfo footer = createRow(LayoutInflater.from(getActivity()), "PMN Testing disabled", R.layout.fb_row_section_footer, R.string.fb_ts_network_programmatic_testing_disabled);
            footerList = new ArrayList<>(Collections.singleton(footer));
        }

        programmaticAdapter = new SectionListAdapter(headerList, footerList, programmaticPlacementsSource);

        combinedAdapter = new CombinedListAdapter();
        // Only the status section is shown at first. Placement sections appear after the first
        // controller message.
        combinedAdapter.setAdapters(Collections.singletonList(statusAdapter));
        listView.setAdapter(combinedAdapter);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    private ArrayList<ListView.FixedViewInfo> createSectionHeader(LayoutInflater inflater, String data, @StringRes int resId) {
        // Wraps the single header row in a mutable list, the form SectionListAdapter takes.
        return new ArrayList<>(
                Collections.singleton(createRow(inflater, data, R.layout.fb_row_section_header, resId))
        );
    }

    @NonNull
    private ListView.FixedViewInfo createRow(@NonNull LayoutInflater inflater, String data, @LayoutRes int resource, @StringRes int resId) {
        // FixedViewInfo is an inner class of ListView, so it can only be built from the listView
        // instance.
        ListView.FixedViewInfo info = listView.new FixedViewInfo();
        info.data = data;
        info.isSelectable = false;

        View view = inflater.inflate(resource, listView, false);
        // The cast holds only while the row layout's root view is a TextView.
        TextView textView = (TextView) view;
        textView.setText(resId);
        info.view = view;

        return info;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The callbacks are registered before the controller exists, because its constructor
        // already posts both placement lists.
        MessageDispatcher.register(4, messageCallback);
        MessageDispatcher.register(5, messageCallback);
        controller = NetworkController.create(getArguments().getString("NETWORK_NAME"));
        // Both placement sources get the same controller through their manager field.
        programmaticPlacementsSource.manager = mediationPlacementsSource.manager = controller;
    }

    @Override
    public final void onStop() {
        // The manager references are cleared first, so neither source keeps the controller once
        // the fragment stops.
        programmaticPlacementsSource.manager = mediationPlacementsSource.manager = null;
        MediateEndpointRequester mediateEndpointRequester = MediationManager.getInstance().mediateEndpointRequester;
        // Removes the listener the controller's constructor added; otherwise the requester would
        // keep the controller and keep running refreshes for it.
        mediateEndpointRequester.configChangedListeners.remove(controller.configChangeListener);
        controller = null;
        MessageDispatcher.unregister(4, messageCallback);
        MessageDispatcher.unregister(5, messageCallback);
        super.onStop();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Runs for both placement sources each time the view is torn down; new sources are built
        // in the next onViewCreated.
        mediationPlacementsSource.refreshBanners();
        programmaticPlacementsSource.refreshBanners();
    }
}
