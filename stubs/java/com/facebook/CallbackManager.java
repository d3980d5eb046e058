package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook SDK's callback manager: sign-in is not rebuilt. It is the handle that
 * LoginManager.registerCallback ties a callback to; the login stand-in starts no activity, so
 * {@link #onActivityResult} has nothing to deliver and answers false.
 */
public final class CallbackManager {
    private CallbackManager() {}

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static final class Factory {
        private Factory() {}

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
