// Stand-in for FairBid's user info (outside code, not served here): keeps the user id and the GDPR
// consent.
package com.fyber.fairbid.user;

import android.content.Context;

public final class UserInfo {
    public static String userId;
    /** The consent last given, or null when none was. */
    public static Boolean gdprConsent;

    private UserInfo() {}

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setGdprConsent(boolean consent, Context context) {
        gdprConsent = consent;
    }

    public static void reset() {
        userId = null;
        gdprConsent = null;
    }
}
