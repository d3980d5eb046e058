// Stand-in for the Google Play Games sample's BaseGameActivity (sign-in helper base activity).
// Google Play Games is not on this machine: this stand-in signs in one local player it holds
// ("local-player" / "Local Player"), keeps instant-app cookies itself, and never touches the network.
package com.google.example.games.basegameutils;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;

import java.nio.charset.StandardCharsets;

public abstract class BaseGameActivity extends FragmentActivity {
    /** The one local player this stand-in signs in. */
    public static final String PLAYER_ID = "local-player";
    public static final String PLAYER_NAME = "Local Player";

    /** Whether the local player is signed in (kept for the process, like a device account). */
    public static boolean signedIn = false;
    /** Set true to make sign-in fail (onSignInFailed) instead of succeed. */
    public static boolean signInFails = false;
    /** The client the Games calls take; it records achievements and scores. */
    public static GoogleApiClient apiClient = new GoogleApiClient();
    /** The instant-app cookie kept by the stand-in; null when none is set. */
    public static String instantAppCookie = null;
    /** What IsInstantApp() answers. */
    public static boolean instantApp = false;
    /** How many times the instant-app install prompt was shown. */
    public static int installPrompts = 0;

    /** Puts the stand-in back to its first state (signed out, no cookie, a fresh client). */
    public static void reset() {
        signedIn = false;
        signInFails = false;
        apiClient = new GoogleApiClient();
        instantAppCookie = null;
        instantApp = false;
        installPrompts = 0;
    }

    public abstract void onSignInSucceeded();

    public abstract void onSignInFailed();

    public abstract void onSignOutCompleted();

    public void gmsAutoSignIn() {
        gmsSignIn();
    }

    public void gmsSignIn() {
        if (signInFails) {
            signedIn = false;
            onSignInFailed();
            return;
        }
        signedIn = true;
        onSignInSucceeded();
    }

    /** Signs the local player out; does nothing when nobody is signed in. */
    public void gmsSignOut() {
        if (!signedIn)
            return;
        signedIn = false;
        onSignOutCompleted();
    }

    /** The games UI said the player signed out there. */
    public void gmsOnUserSignedOut() {
        gmsSignOut();
    }

    public boolean gmsIsSignedIn() {
        return signedIn;
    }

    /** Answers whether the player is signed in. */
    public boolean gmsRefreshAuthCode() {
        return signedIn;
    }

    public GoogleApiClient gmsGetApiClient() {
        return apiClient;
    }

    public String gmsGetPlayerId() {
        return signedIn ? PLAYER_ID : null;
    }

    public String gmsGetPlayerName() {
        return signedIn ? PLAYER_NAME : null;
    }

    /** Opens the app's store page. */
    public void gmsPromptForInstantAppInstall() {
        installPrompts++;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    public void gmsInstantAppSetCookie(String cookie) {
        instantAppCookie = cookie;
    }

    /** The kept cookie, or "" when none is set. */
    public String gmsInstantAppGetCookie() {
        return instantAppCookie != null ? instantAppCookie : "";
    }

    /** Size of the kept cookie in bytes (UTF-8). */
    public int gmsInstantAppGetCookieSize() {
        return instantAppCookie != null ? instantAppCookie.getBytes(StandardCharsets.UTF_8).length : 0;
    }

    public void gmsInstantAppClearCookie() {
        instantAppCookie = null;
    }

    public boolean IsInstantApp() {
        return instantApp;
    }
}
