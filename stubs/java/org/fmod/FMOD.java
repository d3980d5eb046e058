// Stand-in for FMOD's Java helper (outside code, not served here): the audio engine is native and
// absent, so init keeps the context and close lets it go.
package org.fmod;

import android.content.Context;

public final class FMOD {
    /** The context given to init, or null when closed. */
    public static Context context;

    private FMOD() {}

    public static void init(Context ctx) {
        context = ctx;
    }

    public static void close() {
        context = null;
    }
}
