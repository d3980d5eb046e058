// Stand-in for the Swrve SDK's custom-button listener (outside code, not served here): called with
// the action of a custom button pressed in a campaign (see SwrveSDK.pressCustomButton).
package com.swrve.sdk.messaging;

public interface SwrveCustomButtonListener {
    void onAction(String customAction);
}
