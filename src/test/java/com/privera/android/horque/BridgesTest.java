/*
 * Checks the Facebook, Helpshift and Google Play Games bridges by sending engine messages through
 * Horque.send and reading back both the recorded engine calls and the state the library classes
 * expose in static fields, such as ShareDialog.lastContent, WebDialog.lastParams,
 * Support.getLastFAQsConfig() and BaseGameActivity.apiClient. setUp resets those statics and
 * starts a fresh activity, so one test's results cannot show up in the next. The image download
 * path runs against a local HttpServer and a closed local port.
 */
package com.privera.android.horque;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginManager;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.helpshift.Core;
import com.helpshift.support.Support;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Issue 8: the Facebook, Helpshift and Google Play Games bridges, each job from its engine message. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    /**
     * These bytes are written as the cached profile picture and served by the local server, then
     * compared byte for byte with the downloaded file.
     */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", 0);
    /**
     * Expected after a successful login; ABOUT_ME follows it.
     */
    private static final String LOGGED_IN = "SendNativeMessage FACEBOOK_LOGGED_IN, true, false";
    private static final String ABOUT_ME = "SendNativeMessage FACEBOOK_ABOUT_ME_UPDATED";

    private HorqueActivity activity;

    @Before
    public void setUp() {
        // Every static the tests read or steer is reset here: no token, the next login succeeds,
        // no dialog content, no notifications, no game-services state.
        AccessToken.setCurrentAccessToken(null);
        LoginManager.nextLogin = LoginManager.Outcome.SUCCESS;
        ShareDialog.lastContent = null;
        GameRequestDialog.lastContent = null;
        WebDialog.lastAction = null;
        WebDialog.lastParams = null;
        Support.notificationCount = 0;
        BaseGameActivity.reset();
        activity = Horque.start().get();
    }

    /**
     * Each array is a message: element 0 is the what and the rest are its arguments; e.g.
     * m("FACEBOOK_IS_ID_LIKED", "horquepage", false) sends FACEBOOK_IS_ID_LIKED with
     * ["horquepage", false]. All calls recorded after the first send are returned together.
     */
    private static List<String> sent(Object[]... messages) {
        int mark = Horque.mark();
        for (Object[] message : messages) {
            Object[] args = new Object[message.length - 1];
            System.arraycopy(message, 1, args, 0, args.length);
            Horque.send((String) message[0], args);
        }
        return Horque.since(mark);
    }

    /**
     * Gathers its arguments into one array so that a message can be written inline for sent.
     */
    private static Object[] m(Object... message) {
        return message;
    }

    // ---------------------------------------------------------------- Facebook

    @Test
    public void facebookLoginSendsLoggedInThenAboutMeAndRevokeLogsOut() {
        // A login sends LOGGED_IN and then ABOUT_ME, and the token holds exactly the three read
        // permissions.
        assertEquals(List.of(LOGGED_IN, ABOUT_ME), sent(m("FACEBOOK_LOGIN")));
        AccessToken token = AccessToken.getCurrentAccessToken();
        assertEquals(Set.of("public_profile", "user_friends", "email"), token.getPermissions());

        // Five messages give four results because REVOKE_OAUTH posts nothing; after it, logged-in
        // is false and the token is "".
        assertEquals(List.of("PostNativeResult true", "PostNativeResult " + token.getToken(),
                        "PostNativeResult false", "PostNativeResult "),
                sent(m("FACEBOOK_IS_LOGGED_IN"), m("FACEBOOK_GET_OAUTH"), m("FACEBOOK_REVOKE_OAUTH"),
                        m("FACEBOOK_IS_LOGGED_IN"), m("FACEBOOK_GET_OAUTH")));
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void cancelledAndFailedFacebookLoginsSendTheirOwnLoggedIn() {
        // A cancelled login sends "false, true" and a failed one "false, false", so the second
        // flag tells cancel from error; neither leaves a token.
        LoginManager.nextLogin = LoginManager.Outcome.CANCEL;
        assertEquals(List.of("SendNativeMessage FACEBOOK_LOGGED_IN, false, true"), sent(m("FACEBOOK_LOGIN")));
        LoginManager.nextLogin = LoginManager.Outcome.ERROR;
        assertEquals(List.of("SendNativeMessage FACEBOOK_LOGGED_IN, false, false"), sent(m("FACEBOOK_LOGIN")));
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void facebookUserFieldsComeFromTheLastMeAnswerEmptyWhenMissing() {
        Object[][] asks = {m("FACEBOOK_GET_USER_NAME"), m("FACEBOOK_GET_USER_ID"), m("FACEBOOK_GET_USER_GENDER"),
                m("FACEBOOK_GET_USER_EMAIL"), m("FACEBOOK_GET_USER_BDAY")};
        // Logged out, every field is posted as "".
        assertEquals(List.of("PostNativeResult ", "PostNativeResult ", "PostNativeResult ", "PostNativeResult ",
                "PostNativeResult "), sent(asks));

        Horque.send("FACEBOOK_LOGIN");
        // After login, name, id and email come from the me answer while gender and birthday stay
        // "", as that answer has no value for them.
        assertEquals(List.of("PostNativeResult " + GraphRequest.LOCAL_USER_NAME, "PostNativeResult " + GraphRequest.LOCAL_USER_ID,
                "PostNativeResult ", "PostNativeResult " + GraphRequest.LOCAL_USER_EMAIL, "PostNativeResult "), sent(asks));
    }

    @Test
    public void facebookSocialFriendsLoadOnlyWhenLoggedIn() {
        // Logged out, loading friends sends nothing at all, not even an empty completion.
        assertEquals(List.of(), sent(m("FACEBOOK_LOAD_SOCIAL_FRIENDS")));
        Horque.send("FACEBOOK_LOGIN");
        // the stand-in's user has no friends: an empty list of "<id>\0<name>\0<mobile>\0" entries
        assertEquals(List.of("SendNativeMessage FACEBOOK_LOAD_SOCIAL_FRIENDS_COMPLETE, "),
                sent(m("FACEBOOK_LOAD_SOCIAL_FRIENDS")));
    }

    @Test
    public void facebookPageLikeIsUnknownThenUpdatedThenKeptUntilRefreshed() {
        Horque.send("FACEBOOK_LOGIN");
        String updated = "SendNativeMessage FACEBOOK_LIKES_UPDATED, horquepage, Unliked";
        // The first check posts Unknown and then sends LIKES_UPDATED with Unliked; the second
        // posts the kept Unliked with no update; passing true as the refresh flag drops the kept
        // value, so Unknown and an update come again.
        assertEquals(List.of("PostNativeResult Unknown", updated), sent(m("FACEBOOK_IS_ID_LIKED", "horquepage", false)));
        assertEquals(List.of("PostNativeResult Unliked"), sent(m("FACEBOOK_IS_ID_LIKED", "horquepage", false)));
        assertEquals(List.of("PostNativeResult Unknown", updated), sent(m("FACEBOOK_IS_ID_LIKED", "horquepage", true)));
    }

    @Test
    public void facebookReadPermissionsAreAskedForOnlyWhenMissingAndCallBack() {
        // Logged out, no permission is held.
        assertEquals(List.of("PostNativeResult false"), sent(m("FACEBOOK_HAS_PERMISSION", "email")));
        Horque.send("FACEBOOK_LOGIN");
        // After login email is held and user_likes is not; asking for permissions that are all
        // held calls back at once, with no new login.
        assertEquals(List.of("PostNativeResult true", "PostNativeResult false", "SendNativeMessage FACEBOOK_PERMISSION_CALLBACK, cbHave"),
                sent(m("FACEBOOK_HAS_PERMISSION", "email"), m("FACEBOOK_HAS_PERMISSION", "user_likes"),
                        m("FACEBOOK_LOGIN"), m("FACEBOOK_REQUEST_READ_PERMISSIONS", "email public_profile", "cbHave")));

        // Asking for a missing permission calls back, then logs in again, which sends LOGGED_IN
        // and ABOUT_ME; afterwards user_likes is held.
        assertEquals(List.of("SendNativeMessage FACEBOOK_PERMISSION_CALLBACK, cbLikes", LOGGED_IN, ABOUT_ME,
                        "PostNativeResult true"),
                sent(m("FACEBOOK_REQUEST_READ_PERMISSIONS", "user_likes email", "cbLikes"),
                        m("FACEBOOK_HAS_PERMISSION", "user_likes")));
    }

    @Test
    public void facebookShareShowsTheShareDialogWithTheLink() {
        // The arguments are URL, name, caption, description and title; the dialog's content gets
        // the URL, title and description checked here.
        Horque.send("FACEBOOK_SHARE", "https://example.com/horque", "Name", "Caption", "Description", "Title");
        assertEquals("https://example.com/horque", ShareDialog.lastContent.getContentUrl().toString());
        assertEquals("Title", ShareDialog.lastContent.getContentTitle());
        assertEquals("Description", ShareDialog.lastContent.getContentDescription());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void facebookInviteFriendsShowsTheGameRequestDialog() {
        Horque.send("FACEBOOK_INVITE_FRIENDS", "Invite", "Come play");
        GameRequestContent content = GameRequestDialog.lastContent;
        assertEquals("Invite", content.getTitle());
        assertEquals("Come play", content.getMessage());
        // The game request is limited to friends who do not use the app.
        assertEquals(GameRequestContent.Filters.APP_NON_USERS, content.getFilters());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void facebookFriendRequestsShowTheAppRequestsDialogWithEachIdOnce() {
        // The arguments are message, data, id count and then the ids; logged out, no dialog is
        // built.
        Horque.send("FACEBOOK_SEND_FRIEND_REQUEST", "Hello", "payload", 1, "a1");
        assertNull(WebDialog.lastAction); // logged out: no dialog
        Horque.send("FACEBOOK_LOGIN");
        // The ids a1, b2, a1 are joined with the repeat dropped, in first-seen order: "a1,b2".
        Horque.send("FACEBOOK_SEND_FRIEND_REQUEST", "Hello", "payload", 3, "a1", "b2", "a1");
        assertEquals("apprequests", WebDialog.lastAction);
        assertEquals("Hello", WebDialog.lastParams.getString("message"));
        assertEquals("payload", WebDialog.lastParams.getString("data"));
        assertEquals("a1,b2", WebDialog.lastParams.getString("to"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        // With empty data the "data" parameter is left out entirely rather than sent empty.
        Horque.send("FACEBOOK_SEND_FRIEND_REQUEST", "Yo", "", 1, "d4");
        assertFalse(WebDialog.lastParams.containsKey("data"));

        // POPULATE opens the same apprequests dialog with a message, a count and ids but no data;
        // the doubled c3 is sent once.
        Horque.send("FACEBOOK_POPULATE_FRIEND_REQUEST", "Hi", 2, "c3", "c3");
        assertEquals("apprequests", WebDialog.lastAction);
        assertEquals("Hi", WebDialog.lastParams.getString("message"));
        assertEquals("c3", WebDialog.lastParams.getString("to"));
    }

    @Test
    public void facebookPagesOpenInTheInAppWebViewWhoseClosingIsReported() {
        // Both messages open facebook.com/<page> in an in-app WebView on top of the view group; 10
        // ms of looper time lets it be added before it is checked.
        for (String what : new String[] {"FACEBOOK_LIKE_PAGE", "FACEBOOK_VISIT_PAGE"}) {
            Horque.send(what, "horquepage");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            View front = activity.mViewGroup.getChildAt(activity.mViewGroup.getChildCount() - 1);
            assertTrue(what, front instanceof WebView);
            assertEquals("https://www.facebook.com/horquepage", shadowOf((WebView) front).getLastLoadedUrl());

            int mark = Horque.mark();
            // A back key-up sent to the WebView closes it and reports IN_APP_WEB_CLOSED with
            // FacebookWebViewClosed and true.
            new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(front, null, null);
            assertEquals(List.of("SendNativeMessage IN_APP_WEB_CLOSED, FacebookWebViewClosed, true"), Horque.since(mark));
        }
    }

    @Test
    public void aFreshProfilePictureInTheFolderIsAnsweredAtOnce() throws Exception {
        // The folder holds a file named profilePic<user id>.png; the bridge answers from that file
        // for user u55.
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pics");
        assertTrue(folder.mkdirs() || folder.isDirectory());
        File picture = new File(folder, "profilePicu55.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(PNG);
        }
        // graph.facebook.com (the bridge's fetch) would go to a closed local port, never out
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(Horque.closedPort()));
        int mark = Horque.mark();
        try {
            Horque.send("FACEBOOK_GET_PROFILE_PICTURE", "u55", folder.getPath(), "picCb");
            Horque.await(() -> !Horque.since(mark).isEmpty()); // a fetch, were there one, ends first
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // One success message naming the cached file and the callback, so the folder's picture is
        // used as the answer.
        assertEquals(List.of("SendNativeMessage DOWNLOAD_IMAGE_FINISHED, true, " + picture.getPath() + ", picCb"),
                Horque.since(mark));
    }

    @Test
    public void imageDownloaderFetchesIntoTheFileAndReportsFailures() throws Exception {
        // The server listens on a free port (0 asks for one) and answers /pic.png with the bytes
        // and 200, anything else with 404; -1 as length sends no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/pic.png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? PNG.length : -1);
            if (found) exchange.getResponseBody().write(PNG);
            exchange.close();
        });
        server.start();
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            File fetched = new File(folder, "fetched.png");
            // A successful download reports true with the file path and callback, and the file
            // holds exactly the served bytes.
            assertEquals("DOWNLOAD_IMAGE_FINISHED, true, " + fetched.getPath() + ", cb1", download(base + "/pic.png", fetched, "cb1"));
            assertArrayEquals(PNG, Files.readAllBytes(fetched.toPath()));

            File missing = new File(folder, "missing.png");
            // A 404 reports false and leaves no file behind.
            assertEquals("DOWNLOAD_IMAGE_FINISHED, false, " + missing.getPath() + ", cb2", download(base + "/missing.png", missing, "cb2"));
            assertFalse(missing.exists());
        } finally {
            server.stop(0);
        }
        File refused = new File(folder, "refused.png");
        // A refused connection also reports false for that file and callback.
        assertEquals("DOWNLOAD_IMAGE_FINISHED, false, " + refused.getPath() + ", cb3",
                download("http://127.0.0.1:" + Horque.closedPort() + "/pic.png", refused, "cb3"));
    }

    /** A port on 127.0.0.1 this test opened and closed again: nothing answers there. */
    private static String download(String url, File file, String callback) throws InterruptedException {
        // Runs ImageDownloader directly, waits until a call is recorded, requires exactly one, and
        // returns it without its "SendNativeMessage " prefix.
        int mark = Horque.mark();
        new ImageDownloader().download(url, file, callback);
        Horque.await(() -> !Horque.since(mark).isEmpty());
        List<String> calls = Horque.since(mark);
        assertEquals(1, calls.size());
        return calls.get(0).replace("SendNativeMessage ", "");
    }

    @Test
    public void facebookNotificationDataAndAttributionIdArePosted() {
        // Both values are posted as "" in this setup.
        assertEquals(List.of("PostNativeResult ", "PostNativeResult "),
                sent(m("FACEBOOK_GET_NOTIFICATION_DATA"), m("FACEBOOK_GET_ATTRIBUTION_ID")));
    }

    // ---------------------------------------------------------------- Helpshift

    @Test
    public void helpshiftFaqsShowExactlyTheCollectedConfigAndTheirCloseEndsTheSession() {
        // INIT opens a batch, the SET messages add metadata, tags and a contact-us choice, END
        // closes it, and SHOW_FAQ shows FAQs with the config built from it.
        Horque.send("HELPSHIFT_INIT_CUSTOM_DATA");
        Horque.send("HELPSHIFT_SET_CUSTOM_DATA", "level", "12x");
        Horque.send("HELPSHIFT_SET_CUSTOM_TAG", "vip");
        Horque.send("HELPSHIFT_SET_CUSTOM_TAG", "android");
        Horque.send("HELPSHIFT_SET_CUSTOM_CONTACTUS", "hide");
        Horque.send("HELPSHIFT_END_CUSTOM_DATA");
        Horque.send("HELPSHIFT_SHOW_FAQ");

        Map<String, Object> config = Support.getLastFAQsConfig();
        // Exactly five keys; "hide" becomes AFTER_VIEWING_FAQS for enableContactUs.
        assertEquals(Set.of("requireEmail", "showSearchOnNewConversation", "showConversationResolutionQuestion",
                "enableContactUs", "hs-custom-metadata"), config.keySet());
        assertEquals(true, config.get("requireEmail"));
        assertEquals(true, config.get("showSearchOnNewConversation"));
        assertEquals(false, config.get("showConversationResolutionQuestion"));
        assertEquals(Support.EnableContactUs.AFTER_VIEWING_FAQS, config.get("enableContactUs"));
        @SuppressWarnings("unchecked")
        Map<String, Object> metadata = (Map<String, Object>) config.get("hs-custom-metadata");
        // The metadata holds the custom key and "hs-tags", with the tags in the order they were
        // added.
        assertEquals(Set.of("level", "hs-tags"), metadata.keySet());
        assertEquals("12x", metadata.get("level"));
        assertArrayEquals(new String[] {"vip", "android"}, (String[]) metadata.get("hs-tags"));

        int mark = Horque.mark();
        // Dismissing the FAQ dialog sends HELPSHIFT_SESSION_ENDED once the looper runs.
        ShadowDialog.getLatestDialog().dismiss();
        Horque.idle();
        assertEquals(List.of("SendNativeMessage HELPSHIFT_SESSION_ENDED"), Horque.since(mark));

        // "show" allows contact-us always, any other value leaves it; a new batch drops the old one
        Horque.send("HELPSHIFT_SET_CUSTOM_CONTACTUS", "show");
        Horque.send("HELPSHIFT_SET_CUSTOM_CONTACTUS", "other");
        Horque.send("HELPSHIFT_SHOW_FAQ");
        assertEquals(Support.EnableContactUs.ALWAYS, Support.getLastFAQsConfig().get("enableContactUs"));
        Horque.send("HELPSHIFT_INIT_CUSTOM_DATA");
        Horque.send("HELPSHIFT_SHOW_FAQ");
        // After a new INIT without END only the three fixed keys remain, with no contact-us
        // setting and no metadata.
        assertEquals(Set.of("requireEmail", "showSearchOnNewConversation", "showConversationResolutionQuestion"),
                Support.getLastFAQsConfig().keySet());
    }

    @Test
    public void helpshiftNotificationCountIsPostedAndTheAppInstallsWithItsKeys() {
        // The count is posted as it stands.
        Support.notificationCount = 3;
        assertEquals(List.of("PostNativeResult 3"), sent(m("HELPSHIFT_GET_NOTIFICATION_COUNT")));

        // Helpshift is installed with Support as provider, the HorqueGameSwitches key, domain and
        // app id, and the notification drawable as its icon.
        assertEquals(Support.getInstance(), Core.getProvider());
        assertEquals(HorqueGameSwitches.HORQUE_HELPSHIFT_API_KEY, Core.getApiKey());
        assertEquals(HorqueGameSwitches.HORQUE_HELPSHIFT_DOMAIN, Core.getDomain());
        assertEquals(HorqueGameSwitches.HORQUE_HELPSHIFT_APP_ID, Core.getAppId());
        assertEquals(R.drawable.notification, Core.getInstallConfig().get("notificationIcon"));
    }

    // ---------------------------------------------------------------- Google Play Games

    private static final String SIGNED_IN = "GoogleGameServicesSignedIn " + BaseGameActivity.PLAYER_ID + ", "
            + BaseGameActivity.PLAYER_NAME;

    @Test
    public void googleSignInAndOutReachTheEngine() {
        // Signed out, both checks post false; SIGN_IN sends the player's id and name, then both
        // post true; SIGN_OUT sends SignedOut and the check is false again; AUTO_SIGN_IN signs the
        // player in once more.
        assertEquals(List.of("PostNativeResult false", "PostNativeResult false", SIGNED_IN, "PostNativeResult true",
                        "PostNativeResult true", "GoogleGameServicesSignedOut", "PostNativeResult false", SIGNED_IN),
                sent(m("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"), m("GOOGLE_GAME_SERVICES_REFRESH_AUTH_CODE"),
                        m("GOOGLE_GAME_SERVICES_SIGN_IN"), m("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"),
                        m("GOOGLE_GAME_SERVICES_REFRESH_AUTH_CODE"), m("GOOGLE_GAME_SERVICES_SIGN_OUT"),
                        m("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"), m("GOOGLE_GAME_SERVICES_AUTO_SIGN_IN")));
    }

    @Test
    public void googleAchievementsUnlockAtOneAndScoresOfOneOrMoreAreSubmittedTruncated() {
        // While signed out both calls are dropped: nothing under "signedOut" appears in the
        // client's records below.
        Horque.send("GOOGLE_GAME_SERVICES_UPDATE_ACHIEVEMENT", "signedOut", 1.0f);
        Horque.send("GOOGLE_GAME_SERVICES_SUBMIT_SCORE", "signedOut", 5.0f);
        Horque.send("GOOGLE_GAME_SERVICES_SIGN_IN");

        Horque.send("GOOGLE_GAME_SERVICES_UPDATE_ACHIEVEMENT", "ach1", 1.0f);
        // Only a progress of 1.0 unlocks; 0.99 does not.
        Horque.send("GOOGLE_GAME_SERVICES_UPDATE_ACHIEVEMENT", "ach2", 0.99f);
        // Scores are truncated to long: 12.9 becomes 12 and 1.0 becomes 1, while 0.5 is below 1
        // and is not submitted.
        Horque.send("GOOGLE_GAME_SERVICES_SUBMIT_SCORE", "lb1", 12.9f);
        Horque.send("GOOGLE_GAME_SERVICES_SUBMIT_SCORE", "lb1", 1.0f);
        Horque.send("GOOGLE_GAME_SERVICES_SUBMIT_SCORE", "lb1", 0.5f);
        assertEquals(Set.of("ach1"), BaseGameActivity.apiClient.unlockedAchievements);
        assertEquals(Map.of("lb1", List.of(12L, 1L)), BaseGameActivity.apiClient.submittedScores);
    }

    @Test
    public void googleScreensStartWith666AndResult10001SignsThePlayerOut() {
        ShadowActivity shadow = shadowOf(activity);
        Horque.send("GOOGLE_GAME_SERVICES_SHOW_ACHIEVEMENTS");
        // Signed out, no screen is started.
        assertNull(shadow.getNextStartedActivity());

        Horque.send("GOOGLE_GAME_SERVICES_SIGN_IN");
        // Each screen is started for result with request code 666, which screen asserts.
        ShadowActivity.IntentForResult achievements = screen("GOOGLE_GAME_SERVICES_SHOW_ACHIEVEMENTS");
        assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, achievements.intent.getAction());
        assertEquals(Games.ACTION_SHOW_ALL_LEADERBOARDS, screen("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARDS").intent.getAction());
        ShadowActivity.IntentForResult leaderboard = screen("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARD", "lb1");
        assertEquals(Games.ACTION_SHOW_LEADERBOARD, leaderboard.intent.getAction());
        assertEquals("lb1", leaderboard.intent.getStringExtra(Games.EXTRA_LEADERBOARD_ID));

        int mark = Horque.mark();
        // A cancel for request 666, and 10001 for request 667, both record nothing; only 10001 for
        // request 666 sends SignedOut.
        shadow.receiveResult(achievements.intent, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(667, 10001, null);
        assertEquals(List.of(), Horque.since(mark));
        shadow.receiveResult(leaderboard.intent, 10001, null);
        Horque.idle();
        assertEquals(List.of("GoogleGameServicesSignedOut"), Horque.since(mark));
    }

    /**
     * Sends the message, takes the next activity started for result, asserts its request code is
     * 666 and returns it.
     */
    private ShadowActivity.IntentForResult screen(String what, Object... args) {
        Horque.send(what, args);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(what, 666, started.requestCode);
        return started;
    }

    @Test
    public void googleInstantAppCookieIsKeptSizedClearedAndInstallPrompted() {
        // Six messages give four results because SET and CLEAR post nothing; the size is 6 for the
        // five characters of "héllo", matching its UTF-8 byte count where é takes two bytes, and
        // after clearing the cookie is "" with size 0.
        assertEquals(List.of("PostNativeResult héllo", "PostNativeResult 6", "PostNativeResult ", "PostNativeResult 0"),
                sent(m("GOOGLE_INSTANT_APP_SET_COOKIE", "héllo"), m("GOOGLE_INSTANT_APP_GET_COOKIE"),
                        m("GOOGLE_INSTANT_APP_GET_COOKIE_SIZE"), m("GOOGLE_INSTANT_APP_CLEAR_COOKIE"),
                        m("GOOGLE_INSTANT_APP_GET_COOKIE"), m("GOOGLE_INSTANT_APP_GET_COOKIE_SIZE")));

        // The install prompt opens the store's details page for this package.
        Horque.send("GOOGLE_INSTANT_APP_PROMPT_FOR_INSTALL");
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, prompt.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), prompt.getDataString());
    }
}
