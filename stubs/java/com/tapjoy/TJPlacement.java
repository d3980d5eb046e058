// Stand-in for a Tapjoy placement (outside code, not served here), local only: requestContent
// reports onRequestSuccess then onContentReady on the main looper (onRequestFailure when Tapjoy is
// not connected); showContent reports onContentShow then onContentDismiss on the main looper and
// records the placement's name in Tapjoy.shownPlacements; the content is then used up.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private boolean contentReady;

    public TJPlacement(Context context, String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void requestContent() {
        Log.d("Tapjoy", "requestContent " + name);
        // Always succeeds when connected, unlike the Tapjoy SDK, whose request goes to its servers
        // and can fail.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!Tapjoy.isConnected()) {
                if (listener != null) listener.onRequestFailure(this, new TJError(0, "Tapjoy is not connected"));
                return;
            }
            contentReady = true;
            if (listener != null) {
                listener.onRequestSuccess(this);
                listener.onContentReady(this);
            }
        });
    }

    public void showContent() {
        if (!contentReady) {
            Log.w("Tapjoy", "showContent " + name + ": no content ready");
            return;
        }
        contentReady = false;
        Tapjoy.shownPlacements.add(name);
        Log.d("Tapjoy", "showContent " + name);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onContentShow(this);
                listener.onContentDismiss(this);
            }
        });
    }
}
