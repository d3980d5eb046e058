/*
 * Builds an immutable record of one ad impression's revenue and source details from a mediation
 * NetworkResult, and exposes it through the ImpressionData getters. The two public factories
 * differ only in price: one takes the result's pricing value, the other forces zero. The private
 * create step derives price accuracy from that price and the mediation type, reads SDK names and
 * ids from the result and its adapter, normalizes the device country code, and asks the depth
 * provider for the impression depth of the ad type.
 */
package com.fyber.fairbid.ads.impression;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.PlacementType;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.DensityUtils;
import com.fyber.fairbid.mediation.ImpressionDepthProvider;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.display.NetworkModel;

import java.util.Locale;

public final class ImpressionDataImpl implements ImpressionData {
    @NonNull
    private final PriceAccuracy priceAccuracy;
    @NonNull
    private final String currency;
    /**
     * Stored boxed, but it is always assigned from a primitive double, so it is never null.
     */
    @NonNull
    private final Double netPayout;
    @NonNull
    private final String demandSource;
    @NonNull
    private final PlacementType placementType;
    @Nullable
    private final String renderingSdk;
    @Nullable
    private final String renderingSdkVersion;
    @Nullable
    private final String networkInstanceId;
    @Nullable
    private final String countryCode;
    @Nullable
    private final String impressionId;
    @Nullable
    private final String advertiserDomain;
    @Nullable
    private final String creativeId;
    @Nullable
    private final String campaignId;
    private final int impressionDepth;

    @NonNull
    public static ImpressionData fromResult(@NonNull NetworkResult result,
                                            @NonNull ImpressionDepthProvider depthProvider) {
        // Accuracy depends on this value, because a pricing value of exactly zero is reported as
        // undisclosed.
        return create(result, result.getPricingValue(), depthProvider);
    }

    @NonNull
    public static ImpressionData fromUnpricedResult(@NonNull NetworkResult result,
                                                    @NonNull ImpressionDepthProvider depthProvider) {
        // A zero price always yields UNDISCLOSED accuracy, whatever the mediation type.
        return create(result, 0.d, depthProvider);
    }

    @NonNull
    private static ImpressionData create(@NonNull NetworkResult result,
                                         double pricingValue,
                                         @NonNull ImpressionDepthProvider depthProvider) {
        NetworkModel networkModel = result.getDisplayOptions().networkModel;

        NetworkModel.MediationType mediationType = networkModel.mediationType;

        PriceAccuracy priceAccuracy;
        // Exact comparison with 0.d matches only a true zero. Example: price 0.0 gives
        // UNDISCLOSED, 1.5 with TRADITIONAL_MEDIATION gives PREDICTED, and 1.5 with any other type
        // gives PROGRAMMATIC.
        if (pricingValue == 0.d) {
            priceAccuracy = PriceAccuracy.UNDISCLOSED;
        } else if (mediationType == NetworkModel.MediationType.TRADITIONAL_MEDIATION) {
            priceAccuracy = PriceAccuracy.PREDICTED;
        } else {
            priceAccuracy = PriceAccuracy.PROGRAMMATIC;
        }

        String demandSource = result.getDemandSource();
        String renderingSdk = result.getNetworkAdapter().getMarketingName();
        String networkInstanceId = null;
        // An instance id is kept only for the two mediation types listed; any other type leaves it
        // null.
        switch (networkModel.mediationType) {
            case TRADITIONAL_MEDIATION:
            case PROGRAMMATIC_MEDIATION:
                networkInstanceId = networkModel.instanceId;
                break;
        }
        String renderingSdkVersion = result.getNetworkAdapter().getMarketingVersion();
        Constants.AdType adType = result.getDisplayOptions().getAdType();
        PlacementType placementType = adType.getPlacementType();

        // The country code comes from the app context held by the MediationManager singleton, not
        // from the result.
        String countryCode = DensityUtils.getCountryCode(MediationManager.getInstance().contextRef.getApp());

        // Null and empty both become null. Anything else is uppercased with Locale.US, so "de"
        // becomes "DE" regardless of the device locale's casing rules.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = null;
        } else {
            countryCode = countryCode.toUpperCase(Locale.US);
        }
        String impressionId = result.getImpressionId();
        String advertiserDomain = result.getAdvertiserDomain();
        String creativeId = result.getCreativeId();
        String campaignId = result.getCampaignId();

        // Depth is read once per ad type at creation time, so later impressions do not change the
        // stored value.
        int impressionDepth = depthProvider.getImpressionDepth(adType);

        // The arguments are positional and several share the String type, so their order must
        // match the private constructor exactly.
        return new ImpressionDataImpl(pricingValue,
                priceAccuracy,
                demandSource,
                renderingSdk,
                renderingSdkVersion,
                networkInstanceId,
                placementType,
                countryCode,
                impressionId,
                advertiserDomain,
                creativeId,
                campaignId,
                impressionDepth);
    }

    private ImpressionDataImpl(double pricingValue,
                               @NonNull PriceAccuracy priceAccuracy,
                               @NonNull String demandSource,
                               @NonNull String renderingSdk,
                               @NonNull String renderingSdkVersion,
                               @Nullable String networkInstanceId,
                               @NonNull PlacementType placementType,
                               @Nullable String countryCode,
                               @Nullable String impressionId,
                               @Nullable String advertiserDomain,
                               @Nullable String creativeId,
                               @Nullable String campaignId, int impressionDepth) {
        // The currency is fixed to USD for every instance; the primitive price is autoboxed into
        // netPayout.
        this.currency = "USD";
        this.netPayout = pricingValue;
        this.priceAccuracy = priceAccuracy;
        this.demandSource = demandSource;
        this.renderingSdk = renderingSdk;
        this.renderingSdkVersion = renderingSdkVersion;
        this.networkInstanceId = networkInstanceId;
        this.placementType = placementType;
        this.countryCode = countryCode;
        this.impressionId = impressionId;
        this.advertiserDomain = advertiserDomain;
        this.creativeId = creativeId;
        this.campaignId = campaignId;
        this.impressionDepth = impressionDepth;
    }

    @NonNull
    @Override
    public final PriceAccuracy getPriceAccuracy() {
        return this.priceAccuracy;
    }

    @Override
    public final double getNetPayout() {
        // Unboxes the stored Double, which is never null here.
        return this.netPayout;
    }

    @NonNull
    @Override
    public final String getCurrency() {
        return this.currency;
    }

    @Nullable
    @Override
    public final String getDemandSource() {
        return this.demandSource;
    }

    @Nullable
    @Override
    public final String getRenderingSdk() {
        return this.renderingSdk;
    }

    @Override
    public final String getRenderingSdkVersion() {
        return this.renderingSdkVersion;
    }

    @Nullable
    @Override
    public final String getNetworkInstanceId() {
        return this.networkInstanceId;
    }

    @NonNull
    @Override
    public final PlacementType getPlacementType() {
        return this.placementType;
    }

    @Nullable
    @Override
    public final String getCountryCode() {
        return this.countryCode;
    }

    @Nullable
    @Override
    public final String getImpressionId() {
        return this.impressionId;
    }

    @Nullable
    @Override
    public final String getAdvertiserDomain() {
        return this.advertiserDomain;
    }

    @Nullable
    @Override
    public final String getCreativeId() {
        return this.creativeId;
    }

    @Nullable
    @Override
    public final String getCampaignId() {
        return this.campaignId;
    }

    @Override
    public final @NonNull int getImpressionDepth() {
        // Returns the depth captured when the record was created, not a live value.
        return impressionDepth;
    }
}
