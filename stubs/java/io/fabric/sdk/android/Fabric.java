// Stand-in for Fabric (outside code, not served here): with starts the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private Fabric() {}

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart(context);
            Log.d("Fabric", "started " + kit.getClass().getSimpleName());
        }
    }
}
