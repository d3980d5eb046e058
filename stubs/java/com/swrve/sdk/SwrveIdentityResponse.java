// Stand-in for the Swrve SDK's identify callback (outside code, not served here): SwrveSDK.identify
// answers through it.
package com.swrve.sdk;

public interface SwrveIdentityResponse {
    void onSuccess(String status, String swrveId);

    void onError(int responseCode, String errorMessage);
}
