/*
 * Routes native game messages about sign-in, achievements, leaderboards and instant-app cookies to
 * Google Play Games calls and to helper methods on the hosting HorqueSKUActivity. OnCreate stores
 * the activity and registers for messages, and every later call depends on that stored activity;
 * OnDestroy unregisters. Queries post their answer back with NativeBindings.PostNativeResult,
 * while achievement, leaderboard and UI requests are gated on the activity reporting a signed-in
 * user. Games UIs are launched with RC_GOOGLESERVICE so onActivityResult can recognise their
 * results.
 */
package com.privera.android.horque.thirdparty;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.games.Games;
import com.privera.android.horque.HorqueSKUActivity;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;

public class AndroidGoogleGameServicesImpl implements MRBInterface {
    /**
     * Request code for every games UI launched here; onActivityResult only acts on results
     * carrying it.
     */
    static final int RC_GOOGLESERVICE = 666;
    private HorqueSKUActivity mActivity = null;

    public void OnCreate(HorqueSKUActivity activity) {
        mActivity = activity;
        mActivity.RegisterForMRBMessages(this);
    }


    public void OnDestroy() {
        mActivity.UnregisterForMRBMessages(this);
    }

    /**
     * This class is not an Activity, so the activity has to forward its own results here for this
     * check to run.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        debugLog("********ONACTIVITYRESULT: " + requestCode + ", " + resultCode);
        // 10001: the games UI reported that the client must reconnect
        if (requestCode == RC_GOOGLESERVICE && resultCode == 10001) {
            debugLog("********DISCONNECTING");
            mActivity.gmsOnUserSignedOut();
        }
    }

    /**
     * Empty body, so every debug message in this class is discarded.
     */
    void debugLog(String str) {
    }

    @Override
    public boolean RespondToMessage(Bundle bundle) {
        // Each recognised request returns true, even when a signed-in check skips the work;
        // anything else returns false.
        String request = bundle.getString("what");

        if (request.equals("GOOGLE_GAME_SERVICES_AUTO_SIGN_IN")) {
            debugLog("AUTO SIGN IN");
            mActivity.gmsAutoSignIn();
        }
        else if (request.equals("GOOGLE_GAME_SERVICES_REFRESH_AUTH_CODE")) {
            debugLog("REFRESH AUTH CODE");
            boolean ret = mActivity.gmsRefreshAuthCode();
            NativeBindings.PostNativeResult(ret);
        }
        else if (request.equals("GOOGLE_GAME_SERVICES_SIGN_IN")) {
            debugLog("SIGN IN");
            mActivity.gmsSignIn();
        }
        else if (request.equals("GOOGLE_GAME_SERVICES_SIGN_OUT")) {
            debugLog("SIGN OUT");
            mActivity.gmsSignOut();
        }
        else if (request.equals("GOOGLE_GAME_SERVICES_IS_SIGNED_IN")) {
            debugLog("IS SIGNED IN");
            boolean signedIn = mActivity.gmsIsSignedIn();
            if (signedIn) {
                debugLog("SIGNED IN");
            }

            NativeBindings.PostNativeResult(signedIn);
        }
        else if (request.equals("GOOGLE_GAME_SERVICES_UPDATE_ACHIEVEMENT")) {
            debugLog("UPDATE ACHIEVEMENT");
            if (mActivity.gmsIsSignedIn()) {
                debugLog("CONNECTED");
                // arg1 is treated as completion progress: only a value of 1.0 or more unlocks
                // arg0, so 0.5 does nothing and partial progress is never reported.
                float percentageComplete = bundle.getFloat("arg1");
                if (percentageComplete >= 1.0f) {
                    String achievementId = bundle.getString("arg0");
                    Games.Achievements.unlock(mActivity.gmsGetApiClient(), achievementId);
                    debugLog(achievementId + " UNLOCKED");
                }
            }
        }
        else if (request.equals("GOOGLE_GAME_SERVICES_SUBMIT_SCORE")) {
            debugLog("UPDATE SCORE");
            if (mActivity.gmsIsSignedIn()) {
                debugLog("CONNECTED");
                // Scores below 1 are dropped, and the int cast truncates, so 42.9 is submitted as
                // 42.
                float score = bundle.getFloat("arg1");
                if (score >= 1) {
                    String leaderboardId = bundle.getString("arg0");
                    Games.Leaderboards.submitScore(mActivity.gmsGetApiClient(), leaderboardId, (int) score);
                    debugLog(leaderboardId + ": " + score + " SUBMITTED");
                }
            }
        }
        else if (request.equals("GOOGLE_GAME_SERVICES_SHOW_ACHIEVEMENTS")) {
            debugLog("SHOW ACHIEVEMENTS");
            // When no user is signed in nothing opens and nothing is posted back.
            if (mActivity.gmsIsSignedIn()) {
                debugLog("CONNECTED");
                Intent intent = Games.Achievements.getAchievementsIntent(mActivity.gmsGetApiClient());
                mActivity.startActivityForResult(intent, RC_GOOGLESERVICE);
            }
        }
        else if (request.equals("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARDS")) {
            debugLog("SHOW LEADERBOARDS");
            if (mActivity.gmsIsSignedIn()) {
                debugLog("CONNECTED");
                Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(mActivity.gmsGetApiClient());
                mActivity.startActivityForResult(intent, RC_GOOGLESERVICE);
            }
        }
        else if (request.equals("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARD")) {
            debugLog("SHOW LEADERBOARD");
            if (mActivity.gmsIsSignedIn()) {
                debugLog("CONNECTED");
                String leaderBoardId = bundle.getString("arg0");
                // arg0 names the single leaderboard to open, unlike the all-leaderboards view
                // above.
                Intent intent = Games.Leaderboards.getLeaderboardIntent(mActivity.gmsGetApiClient(), leaderBoardId);
                mActivity.startActivityForResult(intent, RC_GOOGLESERVICE);
            }
        }
        else if (request.equals("GOOGLE_INSTANT_APP_PROMPT_FOR_INSTALL")) {
            mActivity.gmsPromptForInstantAppInstall();
        }
        else if (request.equals("GOOGLE_INSTANT_APP_SET_COOKIE")) {
            // Cookie storage is left wholly to the activity; the get request posts the string and
            // the size request posts an int back to native code.
            String cookie = bundle.getString("arg0");
            mActivity.gmsInstantAppSetCookie(cookie);
        }
        else if (request.equals("GOOGLE_INSTANT_APP_GET_COOKIE")) {
            String cookie = mActivity.gmsInstantAppGetCookie();
            NativeBindings.PostNativeResult(cookie);
        }
        else if (request.equals("GOOGLE_INSTANT_APP_GET_COOKIE_SIZE")) {
            int size = mActivity.gmsInstantAppGetCookieSize();
            NativeBindings.PostNativeResult(size);
        }
        else if (request.equals("GOOGLE_INSTANT_APP_CLEAR_COOKIE")) {
            mActivity.gmsInstantAppClearCookie();
        }
        else {
            return false;
        }

        return true;
    }
}
