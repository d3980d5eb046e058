/*
 * Checks the bridges between engine messages and the FairBid, Tapjoy, Kochava, Crashlytics, Swrve
 * and Kiip classes, whose static fields record what each bridge passed to them. Each test starts
 * the activity, sends messages with Horque.send, then reads that recorded state and the engine
 * calls made since a mark. The static state outlives a test, so it is cleared before each one.
 * Engine.devServer chooses between the prod and dev IDs and keys, and it is set to false both
 * before and after every test.
 */
package com.privera.android.horque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.fyber.FairBid;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.user.UserInfo;
import com.kochava.base.Tracker;
import com.privera.android.horque.stub.Engine;
import com.privera.android.horque.thirdparty.AndroidCrashlytics;
import com.privera.android.horque.thirdparty.AndroidSwrveGcmIntentService;
import com.swrve.sdk.SwrveSDK;
import com.tapjoy.Tapjoy;

import me.kiip.sdk.Kiip;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

/** Issue 9: the FairBid, Tapjoy, Kochava, Crashlytics, Swrve and Kiip bridges, from engine message to stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyBridgesTest {
    @Before
    public void resetStandIns() {
        // With devServer false the bridges use the prod IDs and keys unless a test switches it on.
        Engine.devServer = false;
        FairBid.reset();
        Rewarded.reset();
        UserInfo.reset();
        Tapjoy.reset();
        Tracker.reset();
        Crashlytics.reset();
        SwrveSDK.reset();
        // This is called for its effect: the Swrve test shows that a read returns the link once
        // and then "", so this clears any link left by an earlier test.
        NativeBindings.GetDeepLinkString();
        // Kiip.reset() would drop the instance HorqueApplication made for this test.
        Kiip.userId = null;
        Kiip.savedMoments.clear();
        Kiip.contentListener = null;
    }

    @After
    public void clearDevServer() {
        // A test that set devServer cannot leave it set for the next one.
        Engine.devServer = false;
    }

    @Test
    public void fairBidStartsForTheUserCachesAndShowsARewardedVideo() {
        Horque.start();
        // Setting the user starts FairBid with the prod app ID and passes the user to UserInfo.
        Horque.send("SET_SPONSORPAY_USERID", "player-1");
        assertEquals(HorqueGameSwitches.HORQUE_SPONSORPAY_APPID_PROD, FairBid.startedAppId);
        assertEquals("player-1", UserInfo.userId);

        int mark = Horque.mark();
        Horque.send("SPONSORPAY_CACHE_VIDEO_AD", "rewarded");
        Horque.send("SPONSORPAY_IS_VIDEO_AD_AVAILABLE", "rewarded");
        // With rewardUser set the view ends as FINISHED; the dev-server test leaves it unset and
        // gets ABORTED instead.
        Rewarded.rewardUser = true;
        Horque.send("SPONSORPAY_SHOW_VIDEO_AD", "rewarded", "coins");
        Horque.send("SPONSORPAY_GDPR_CONSENT");
        // Availability comes back as PostNativeResult, and the other answers come as messages, in
        // the order the engine sent them.
        assertEquals(List.of("SendNativeMessage SPONSORPAY_VIDEO_CACHED", "PostNativeResult true",
                "SendNativeMessage SPONSORPAY_VIDEO_STARTED", "SendNativeMessage SPONSORPAY_VIDEO_ENDED",
                "SendNativeMessage SPONSORPAY_VIDEO_FINISHED"), Horque.since(mark));
        // pub0 carries the message's second argument, and pub1 is a fixed tag.
        assertEquals(Map.of("pub0", "coins", "pub1", "GooglePlayFairbid"), Rewarded.lastShownOptions.getCustomParameters());
        assertEquals(Boolean.TRUE, UserInfo.gdprConsent);
    }

    @Test
    public void fairBidStartsOncePerUserOnTheDevIdAndShowsOnlyWhatIsCached() {
        Engine.devServer = true;
        ActivityController<HorqueActivity> controller = Horque.start();
        Horque.send("SET_SPONSORPAY_USERID", "player-1");
        assertEquals(HorqueGameSwitches.HORQUE_SPONSORPAY_APPID_DEV, FairBid.startedAppId);

        // the same user again, and a resume, start nothing; a new user starts again
        FairBid.reset();
        Horque.send("SET_SPONSORPAY_USERID", "player-1");
        controller.pause().resume();
        // Idling runs anything the resume posted before the check that nothing started.
        Horque.idle();
        assertNull(FairBid.startedAppId);
        Horque.send("SET_SPONSORPAY_USERID", "player-2");
        assertEquals(HorqueGameSwitches.HORQUE_SPONSORPAY_APPID_DEV, FairBid.startedAppId);
        assertEquals("player-2", UserInfo.userId);

        // nothing cached: not available, nothing shown; an unrewarded view is aborted
        int mark = Horque.mark();
        Horque.send("SPONSORPAY_IS_VIDEO_AD_AVAILABLE", "rewarded");
        Horque.send("SPONSORPAY_SHOW_VIDEO_AD", "rewarded", "coins");
        // With nothing cached, availability is false and the show produces no calls and no shown
        // placement.
        assertEquals(List.of("PostNativeResult false"), Horque.since(mark));
        assertTrue(Rewarded.shownPlacements.isEmpty());
        Horque.send("SPONSORPAY_CACHE_VIDEO_AD", "rewarded");
        mark = Horque.mark();
        Horque.send("SPONSORPAY_SHOW_VIDEO_AD", "rewarded", "coins");
        assertEquals(List.of("SendNativeMessage SPONSORPAY_VIDEO_STARTED", "SendNativeMessage SPONSORPAY_VIDEO_ENDED",
                "SendNativeMessage SPONSORPAY_VIDEO_ABORTED"), Horque.since(mark));

        // a fill that fails, as the SDK reports it
        mark = Horque.mark();
        // Calls the registered listener directly, as the SDK would when a fill fails.
        Rewarded.listener.onUnavailable("rewarded");
        assertEquals(List.of("SendNativeMessage SPONSORPAY_VIDEO_FAILED_TO_CACHE"), Horque.since(mark));
    }

    @Test
    public void tapjoyConnectsAndAnswersItsMessages() {
        ActivityController<HorqueActivity> controller = Horque.start();
        // Without a dev server, Tapjoy gets the prod key and no logging flag, and its current
        // activity is the started activity.
        assertEquals(HorqueGameSwitches.HORQUE_TAPJOY_SDK_KEY_PROD, Tapjoy.sdkKey);
        assertFalse(Tapjoy.connectFlags.containsKey("TJC_OPTION_ENABLE_LOGGING"));
        assertEquals(controller.get(), Tapjoy.currentActivity);

        int mark = Horque.mark();
        Horque.send("SET_TAPJOY_USERID", "tj-user");
        Horque.send("SHOW_TAPJOY_OFFERWALL");
        Horque.send("SHOW_TAPJOY_ANNOUNCEMENT", "news");
        Horque.send("IS_TAPJOY_VIDEO_AD_AVAILABLE");
        Horque.send("SHOW_TAPJOY_VIDEO_AD");
        assertEquals(List.of("OfferWall", "news"), Tapjoy.shownPlacements);
        // Only the video availability answers right away; the offerwall and video FINISHED
        // messages arrive once 500 ms have been idled, and the announcement sends none.
        assertEquals(List.of("PostNativeResult false"), Horque.since(mark));
        Horque.idleFor(500);
        assertEquals(List.of("PostNativeResult false", "SendNativeMessage SHOW_TAPJOY_OFFERWALL_FINISHED",
                "SendNativeMessage SHOW_TAPJOY_VIDEO_AD_FINISHED"), Horque.since(mark));

        Horque.send("TAPJOY_ADD_TAG", "whale");
        Horque.send("TAPJOY_SET_USER_LEVEL", 7);
        Horque.send("TAPJOY_GDPR_CONSENT");
        Horque.send("SHOW_TAPJOY_ACTION_COMPLETE", "tutorial");
        assertEquals("tj-user", Tapjoy.userId);
        assertTrue(Tapjoy.userTags.contains("whale"));
        assertEquals(Integer.valueOf(7), Tapjoy.userLevel);
        // GDPR consent reaches Tapjoy as the string "1".
        assertEquals("1", Tapjoy.userConsent);
        assertEquals(List.of("tutorial"), Tapjoy.completedActions);

        // Stopping the activity clears Tapjoy's current activity.
        controller.pause().stop();
        assertNull(Tapjoy.currentActivity);
    }

    @Test
    public void tapjoyConnectsWithTheDevKeyAndLoggingOnADevServer() {
        Engine.devServer = true;
        Horque.start();
        assertEquals(HorqueGameSwitches.HORQUE_TAPJOY_SDK_KEY_DEV, Tapjoy.sdkKey);
        assertEquals("true", Tapjoy.connectFlags.get("TJC_OPTION_ENABLE_LOGGING"));
    }

    @Test
    public void kochavaIsConfiguredTakesConsentAndPostsItsDeviceId() {
        Horque.start();
        assertEquals(HorqueGameSwitches.HORQUE_KOCHAVA_APP_ID, Tracker.configuration.appGuid);
        int mark = Horque.mark();
        Horque.send("KOCHAVA_GDPR_CONSENT");
        Horque.send("KOCHAVA_GET_DEVICE_ID");
        assertEquals(Boolean.TRUE, Tracker.consentGranted);
        // The device ID goes back as a result, not as a message.
        assertEquals(List.of("PostNativeResult " + Tracker.getDeviceId()), Horque.since(mark));
    }

    @Test
    public void crashlyticsTakesTheEngineAndActivityLogsKeysAndUserId() {
        HorqueActivity activity = Horque.start().get();
        Horque.send("CRASHLYTICS_LOG", "level 3 loaded");
        Horque.send("CRASHLYTICS_SETKEY", "level", "3");
        Horque.send("SET_CRASHLYTICS_USERID", "crash-user");
        activity.LogError(6, "Horque-Test", "activity error");
        activity.LogKeyValue("build", "debug");
        // Engine log lines reach Crashlytics with priority 1 and tag Horque, while the activity's
        // LogError keeps the priority and tag it is given.
        assertTrue(Crashlytics.lines.contains("1/Horque: level 3 loaded"));
        assertEquals("6/Horque-Test: activity error", Crashlytics.lines.get(Crashlytics.lines.size() - 1));
        assertEquals("3", Crashlytics.keys.get("level"));
        assertEquals("debug", Crashlytics.keys.get("build"));
        assertEquals("crash-user", Crashlytics.userId);
    }

    @Test
    public void crashlyticsReplaysWhatCameBeforeItStartedInOrder() {
        HorqueActivity activity = Horque.start().get();
        // Clearing after start drops the lines start produced, so only this new instance's output
        // is checked.
        Crashlytics.reset();
        AndroidCrashlytics crashlytics = new AndroidCrashlytics();
        // Before OnCreate, log lines and keys are held back instead of reaching Crashlytics.
        crashlytics.LogError(4, "Early", "first");
        crashlytics.SetKey("early", "yes");
        crashlytics.LogError(5, "Early", "second");
        assertTrue(Crashlytics.lines.isEmpty());

        // OnCreate replays the held lines in order; later lines go straight through, so "third"
        // lands at index 2.
        crashlytics.OnCreate(activity);
        assertEquals(List.of("4/Early: first", "5/Early: second"), Crashlytics.lines);
        assertEquals("yes", Crashlytics.keys.get("early"));
        crashlytics.LogError(4, "Late", "third");
        assertEquals("4/Late: third", Crashlytics.lines.get(2));
    }

    @Test
    public void swrveIdentifiesOnceReportsAdsAndCustomButtons() {
        Horque.start();
        Horque.send("INIT_SWRVE_SDK", "swrve-player");
        // A second INIT with a different user is ignored: the first user stays and only one ID is
        // recorded.
        Horque.send("INIT_SWRVE_SDK", "someone-else");
        assertEquals("swrve-player", SwrveSDK.userId);
        assertEquals(1, SwrveSDK.swrveIds.size());

        int mark = Horque.mark();
        Horque.send("IS_SWRVE_AD_AVAILABLE");
        Horque.send("SHOW_SWRVE_AD", "Banner");
        // The placement is lower-cased into the event name, so "Banner" gives
        // client.adzone.banner, and the event is sent at once rather than queued.
        assertEquals("client.adzone.banner", SwrveSDK.sentEvents.get(0).name);
        assertEquals(1, SwrveSDK.sentEvents.size());
        assertTrue(SwrveSDK.queuedEvents.isEmpty());

        // A custom button press is reported as handled; the engine gets SWRVE_AD_DISMISSED and
        // then the button name.
        assertTrue(SwrveSDK.pressCustomButton("open_store"));
        assertEquals(List.of("PostNativeResult true", "SendNativeMessage SWRVE_AD_DISMISSED",
                "SendNativeMessage SWRVE_CUSTOM_ACTION, open_store"), Horque.since(mark));
    }

    @Test
    public void swrvePushCarriesItsDeepLinkToTheEngine() {
        ActivityController<HorqueActivity> controller = Horque.start();
        Horque.send("INIT_SWRVE_SDK", "swrve-player");
        // A push with a DeepLink extra, once handled and idled, leaves its link for the engine to
        // read.
        Robolectric.buildIntentService(AndroidSwrveGcmIntentService.class, new Intent().putExtra("DeepLink", "horque://gift/7"))
                .create().handleIntent();
        Horque.idle();
        assertEquals("horque://gift/7", NativeBindings.GetDeepLinkString());
        // A new intent to the running activity delivers its DeepLink the same way, and reading the
        // link clears it to "".
        controller.newIntent(new Intent().putExtra("DeepLink", "horque://offer/42"));
        Horque.idle();
        assertEquals("horque://offer/42", NativeBindings.GetDeepLinkString());
        assertEquals("", NativeBindings.GetDeepLinkString());
    }

    @Test
    public void kiipSessionFollowsTheActivityAndRewardsReachTheEngine() {
        ActivityController<HorqueActivity> controller = Horque.start();
        // Starting the activity configures Kiip with the app key and opens a session.
        assertEquals(HorqueGameSwitches.HORQUE_KIIP_KEY, Kiip.appKey);
        assertTrue(Kiip.sessionActive);

        int mark = Horque.mark();
        Horque.send("INVOKE_KIIP_REWARD", "kiip-user");
        assertEquals("kiip-user", Kiip.userId);
        // The reward sets the Kiip user and saves one fixed moment.
        assertEquals(List.of("bops/android"), Kiip.savedMoments);
        // Delivery returns true and passes its four fields to the engine in order, after the
        // moment-finished message.
        assertTrue(Kiip.deliverContent("tx-1", 50, "coins", "sig"));
        assertEquals(List.of("SendNativeMessage KIIP_MOMENT_ONFINISHED, false",
                "SendNativeMessage KIIP_CURRENCY_REWARD_RECEIVED, tx-1, 50, coins, sig"), Horque.since(mark));

        // Stopping the activity ends the Kiip session.
        controller.pause().stop();
        assertFalse(Kiip.sessionActive);
    }
}
