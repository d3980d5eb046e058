// Stand-in for FairBid's rewarded-ad show options (outside code, not served here): keeps the custom
// parameters.
package com.fyber.fairbid.ads.rewarded;

import java.util.Map;

public class RewardedOptions {
    private Map<String, String> customParameters;

    public void setCustomParameters(Map<String, String> customParameters) {
        this.customParameters = customParameters;
    }

    public Map<String, String> getCustomParameters() {
        return customParameters;
    }
}
