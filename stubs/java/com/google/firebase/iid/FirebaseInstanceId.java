// Stand-in for Firebase's FirebaseInstanceId.
// Google Play services / Firebase are not on this machine: the instance id and token are random
// values made once and kept for the process; getInstanceId() is a real completed Task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    /** The instance id and token handed out; made on first use when null. Tests may set them. */
    public static String id = null;
    public static String token = null;

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /**
     * Works without an initialized FirebaseApp here, unlike Firebase, which throws
     * IllegalStateException.
     */
    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        synchronized (FirebaseInstanceId.class) {
            if (id == null)
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            if (token == null)
                token = id + ":" + UUID.randomUUID().toString().replace("-", "");
            return Tasks.forResult(new InstanceIdResult(id, token));
        }
    }
}
