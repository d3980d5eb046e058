// Stand-in for the Swrve SDK's push listener (outside code, not served here): SwrveSDK.onNewIntent
// hands it a push's payload.
package com.swrve.sdk.gcm;

import android.os.Bundle;

public interface ISwrvePushNotificationListener {
    void onPushNotification(Bundle notification);
}
