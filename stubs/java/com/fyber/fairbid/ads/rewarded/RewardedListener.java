// Stand-in for FairBid's rewarded-ad listener (outside code, not served here).
package com.fyber.fairbid.ads.rewarded;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.ImpressionData;

public interface RewardedListener {
    void onShow(@NonNull String placement, @NonNull ImpressionData impressionData);

    void onShowFailure(@NonNull String placement, @NonNull ImpressionData impressionData);

    void onAvailable(@NonNull String placement);

    void onUnavailable(@NonNull String placement);

    void onClick(@NonNull String placement);

    void onHide(@NonNull String placement);

    void onRequestStart(@NonNull String placement);

    void onCompletion(@NonNull String placement, boolean userRewarded);
}
