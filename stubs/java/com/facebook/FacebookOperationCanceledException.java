package com.facebook;

/** Stand-in for the Facebook SDK's "the user cancelled" exception (a cancelled WebDialog reports it). */
public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException() {
        super();
    }

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
