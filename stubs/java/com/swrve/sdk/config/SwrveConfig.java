// Stand-in for the Swrve SDK's configuration (outside code, not served here): keeps the push sender
// id; push is enabled once one is set.
package com.swrve.sdk.config;

public class SwrveConfig {
    private String senderId;

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderId() {
        return senderId;
    }

    public boolean isPushEnabled() {
        return senderId != null && !senderId.isEmpty();
    }
}
