package com.facebook.login;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's login manager: sign-in is not rebuilt and nothing goes to the
 * network. A login finishes later on the main looper: by default it grants a local token (a new
 * token string, the permissions asked for merged with those already granted, the application id
 * from the manifest's "com.facebook.sdk.ApplicationId" meta-data, else ""), makes it current
 * (which notifies the trackers) and then calls the registered callback's onSuccess. A test sets
 * {@link #nextLogin} to make the next login cancel (onCancel, token unchanged) or fail (onError,
 * token unchanged); it goes back to SUCCESS after that login. Logging out clears the current token.
 */
public class LoginManager {
    public enum Outcome { SUCCESS, CANCEL, ERROR }

    /** How the next login ends; reset to SUCCESS once used. */
    public static volatile Outcome nextLogin = Outcome.SUCCESS;

    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {}

    public static LoginManager getInstance() {
        return instance;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // callbackManager is ignored and a later registration replaces the earlier one; the SDK
        // ties each callback to its CallbackManager.
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final String applicationId = applicationId(activity);
        final Set<String> asked = new LinkedHashSet<>(permissions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finishLogin(applicationId, asked);
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void finishLogin(String applicationId, Set<String> asked) {
        Outcome outcome = nextLogin;
        nextLogin = Outcome.SUCCESS;
        FacebookCallback<LoginResult> cb;
        synchronized (this) {
            cb = callback;
        }
        if (outcome == Outcome.CANCEL) {
            if (cb != null) cb.onCancel();
            return;
        }
        if (outcome == Outcome.ERROR) {
            if (cb != null) cb.onError(new FacebookException("login failed (set by LoginManager.nextLogin)"));
            return;
        }
        Set<String> granted = new LinkedHashSet<>();
        AccessToken old = AccessToken.getCurrentAccessToken();
        if (old != null) {
            granted.addAll(old.getPermissions());
        }
        granted.addAll(asked);
        // A random local string per login; the SDK's token comes from Facebook's servers.
        AccessToken token = new AccessToken("local-" + UUID.randomUUID(), applicationId, granted);
        AccessToken.setCurrentAccessToken(token);
        if (cb != null) {
            cb.onSuccess(new LoginResult(token));
        }
    }

    private static String applicationId(Activity activity) {
        try {
            ApplicationInfo info = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object id = info.metaData.get("com.facebook.sdk.ApplicationId");
                if (id != null) return String.valueOf(id);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data: no application id
        }
        return "";
    }
}
