// Stand-in for Firebase's InstanceIdResult (the instance id and its messaging token).
// Google Play services / Firebase are not on this machine: FirebaseInstanceId's stand-in makes it.
package com.google.firebase.iid;

/**
 * Firebase declares this an interface.
 */
public class InstanceIdResult {
    private final String id;
    private final String token;

    public InstanceIdResult(String id, String token) {
        this.id = id;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
