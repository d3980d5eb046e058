/*
 * Drives HorqueActivity under Robolectric and checks the jobs it does for the engine: lifecycle
 * forwarding and device facts, touch and back input, deep links, the delayed message queue,
 * intents it launches, keyboard and message-box dialogs, local notifications, permissions and
 * small host services. Most tests take a mark with Horque.mark() and compare Horque.since(mark),
 * the engine calls recorded after it, as strings such as "SendNativeMessage ..." or
 * "PostNativeResult ...". Engine messages go in through Horque.send, and platform effects are read
 * back through Robolectric shadows.
 */
package com.privera.android.horque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.kochava.base.ReferralReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    /**
     * The Robolectric application context, used here for system services, shared preferences and
     * broadcasts.
     */
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The deep-link getter answers a link only once, with "" after that (the deep-link test
        // shows this), so this read consumes any link still pending and each test starts with
        // none.
        NativeBindings.GetDeepLinkString();
    }

    /**
     * Keeps only the On-lifecycle calls and drops all other traffic, so the lifecycle assertions
     * do not break when the activity sends other messages; ".*" lets "OnCreate HorqueActivity"
     * match with its suffix.
     */
    private static List<String> lifecycle(List<String> calls) {
        return calls.stream().filter(call -> call.matches("On(Create|Start|Resume|Pause|Stop|Destroy).*")).toList();
    }

    @Test
    public void lifecycleReachesTheEngineOncePerPairWithTheDeviceFactsSet() {
        // The mark is taken before the activity starts so that OnCreate itself is among the
        // recorded calls.
        int mark = Horque.mark();
        ActivityController<HorqueActivity> controller = Horque.start();
        assertEquals(List.of("OnCreate HorqueActivity", "OnStart", "OnResume"), lifecycle(Horque.since(mark)));
        // By the time the activity is resumed the device facts are filled in: a positive display
        // width and non-empty directory and language.
        assertTrue(NativeBindings.GetDisplayWidth() > 0);
        assertFalse(NativeBindings.GetInternalDir().isEmpty());
        assertFalse(NativeBindings.GetLanguage().isEmpty());
        assertEquals("1.0", NativeBindings.GetAppVersion());
        assertNotNull(NativeBindings.GetInstallerPackageName());
        assertNotNull(NativeBindings.GetAndroidID());

        // resume and focus each come back; the engine resumes once for the pair
        mark = Horque.mark();
        // Pause and loss of focus, then resume and regained focus: the assertion below expects one
        // OnPause and one OnResume for this whole round trip, not one per event.
        controller.pause().windowFocusChanged(false).resume().windowFocusChanged(true);
        controller.pause().stop().destroy();
        // The first OnPause and OnResume come from the pause and focus round trip, the last three
        // from tearing the activity down.
        assertEquals(List.of("OnPause", "OnResume", "OnPause", "OnStop", "OnDestroy"), lifecycle(Horque.since(mark)));
    }

    @Test
    public void tooLittleStorageShowsAnErrorWhoseExitFinishes() {
        // The data directory is made to report 100 blocks with only 10 free and 10 available,
        // which is too little, so startup shows the storage error dialog instead of running.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        HorqueActivity activity = Robolectric.buildActivity(HorqueActivity.class, Horque.launchIntent()).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("More free storage space required."));
        // The neutral button is the dialog's exit; after the looper runs, the activity must be
        // finishing.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Horque.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void touchesAndBackReachTheEngine() {
        HorqueActivity activity = Horque.start().get();
        // Child 0 of mViewGroup is the surface that receives touch events.
        View surface = activity.mViewGroup.getChildAt(0);
        int mark = Horque.mark();
        long now = SystemClock.uptimeMillis();
        // Down at (10,20), move to (15,25) and up there: down and up both become TOUCH_TOUCH, with
        // true for down and false for up, and the move becomes TOUCH_MOVE.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 15, 25, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 15, 25, 0));
        // Back arrives as TOUCH_BACK after the three touches, so the recorded order is the order
        // of input.
        HorqueLauncher.back(activity);
        assertEquals(List.of("SendNativeMessage TOUCH_TOUCH, 10, 20, 0, true", "SendNativeMessage TOUCH_MOVE, 15, 25, 0",
                "SendNativeMessage TOUCH_TOUCH, 15, 25, 0, false", "SendNativeMessage TOUCH_BACK"), Horque.since(mark));
    }

    @Test
    public void deepLinksAreHandedOutOnceAndNewOnesGoToTheEngine() {
        // A VIEW intent at launch does not push a message; its link is held for the engine to
        // read.
        ActivityController<HorqueActivity> controller = Horque.start(new Intent(Intent.ACTION_VIEW, Uri.parse("horque://launch/1")));
        assertEquals("horque://launch/1", NativeBindings.GetDeepLinkString());
        // The second read is empty: a held link is handed out only once.
        assertEquals("", NativeBindings.GetDeepLinkString());

        int mark = Horque.mark();
        // A link arriving by a new intent while the activity runs is sent to the engine as
        // PROCESS_DEEPLINK instead of being held.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("horque://new/2")));
        assertTrue(Horque.since(mark).contains("SendNativeMessage PROCESS_DEEPLINK, horque://new/2"));
        // This activity is torn down before another is started with a launch intent.
        controller.pause().stop().destroy();

        // a notification's tap carries its link as an extra
        Horque.start(Horque.launchIntent().putExtra("DeepLink", "horque://extra/3"));
        assertEquals("horque://extra/3", NativeBindings.GetDeepLinkString());
    }

    @Test
    public void messagesRunAfterTheirDelayOrWhenFlushedAndGoToTheFirstConsumerThatTakesThem() {
        HorqueActivity activity = Horque.start().get();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        // SendMessage takes a what, a delay in milliseconds and arguments; this copy is due after
        // 500 ms.
        HorqueActivity.SendMessage("COPY_TO_CLIPBOARD", 500, "later");
        // Running the looper without moving time leaves the 500 ms message queued, so nothing is
        // on the clipboard yet.
        Horque.idle();
        assertFalse(clipboard.hasPrimaryClip());
        Horque.idleFor(500);
        assertEquals("later", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        HorqueActivity.SendMessage("COPY_TO_CLIPBOARD", 0, "flushed");
        HorqueActivity.SendMessage("COPY_TO_CLIPBOARD", 1000, "not due");
        // The flush runs the message that is already due ("flushed", delay 0) but leaves the one
        // due after 1000 ms in the queue.
        NativeBindings.FlushMessageHandler();
        assertEquals("flushed", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Horque.idle();
        // The looper runs again without time moving, so "not due" still has not run and the
        // clipboard keeps "flushed".
        assertEquals("flushed", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        int[] asked = new int[2];
        // Consumers are asked in the order they registered; ++asked[0] > 0 is always true, so this
        // one's answer rests only on the "what" check and it takes TEST_MESSAGE, which stops the
        // search before the second consumer.
        activity.RegisterForMRBMessages(message -> ++asked[0] > 0 && "TEST_MESSAGE".equals(message.getString("what")));
        // This consumer counts each time it is asked and always refuses, since ++asked[1] is at
        // least 1.
        activity.RegisterForMRBMessages(message -> ++asked[1] < 0);
        Horque.send("TEST_MESSAGE");
        // One ask each for the first, none for the second: a taken message is not offered further.
        assertEquals(1, asked[0]);
        assertEquals(0, asked[1]);

        // The log is cleared so that the warning found below can only come from NOBODY_ANSWERS.
        ShadowLog.clear();
        // Both consumers refuse this message; the second is asked once (asked[1] becomes 1) and,
        // with no taker, a warning is logged under the message-handler tag.
        Horque.send("NOBODY_ANSWERS");
        assertEquals(1, asked[1]);
        assertTrue(ShadowLog.getLogsForTag("Horque-MessageHandler").stream()
                .anyMatch(log -> log.type == Log.WARN && log.msg.contains("Not consumed! *** - NOBODY_ANSWERS")));
    }

    @Test
    public void launchesStartTheirIntentsAndReportBack() throws Exception {
        ActivityController<HorqueActivity> controller = Horque.start();
        HorqueActivity activity = controller.get();

        // The browser launch starts a plain VIEW intent whose data is the URL given.
        Horque.send("LAUNCH_WEBBROWSER", "https://example.invalid/page");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.invalid/page", browser.getDataString());

        int mark = Horque.mark();
        // The in-app web view is added as child 1, over the surface; back removes it, leaving one
        // child, and reports IN_APP_WEB_CLOSED with the callback name given and true.
        Horque.send("LAUNCH_WEB_IN_APP", "http://127.0.0.1:9/", "webCallback");
        assertTrue(activity.mViewGroup.getChildAt(1) instanceof WebView);
        HorqueLauncher.back(activity);
        assertEquals(1, activity.mViewGroup.getChildCount());
        assertEquals(List.of("SendNativeMessage IN_APP_WEB_CLOSED, webCallback, true"), Horque.since(mark));

        // The email is started through a chooser; the real email intent is the chooser's
        // EXTRA_INTENT.
        Horque.send("LAUNCH_EMAILCLIENT", "someone@example.invalid", "Subject", "<b>Body</b>");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Subject", email.getStringExtra(Intent.EXTRA_SUBJECT));
        mark = Horque.mark();
        // Returning from the email client is noticed at resume: a pause and resume after the
        // launch sends EMAIL_CLIENT_FINISHED with true.
        controller.pause().resume();
        assertTrue(Horque.since(mark).contains("SendNativeMessage EMAIL_CLIENT_FINISHED, true"));

        // CAN_LAUNCH_SMS answers true once the package manager reports the telephony feature.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        mark = Horque.mark();
        Horque.send("CAN_LAUNCH_SMS");
        assertEquals(List.of("SendNativeMessage CAN_DEVICE_LAUNCH_SMS, true"), Horque.since(mark));

        Horque.send("LAUNCH_SMS", "hello by sms");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS intent is SENDTO with a bare "sms:" URI, so no recipient is set, and the text
        // goes in the "sms_body" extra.
        assertEquals("sms:", sms.getDataString());
        assertEquals("hello by sms", sms.getStringExtra("sms_body"));

        mark = Horque.mark();
        // Asked before the package is installed the answer is false, after installing it true;
        // both are posted results, not sent messages.
        Horque.send("WHATSAPP_CAN_SEND_MESSAGE");
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        Horque.send("WHATSAPP_CAN_SEND_MESSAGE");
        assertEquals(List.of("PostNativeResult false", "PostNativeResult true"), Horque.since(mark));

        // The send intent is a plain SEND aimed at that one package, with the text as EXTRA_TEXT.
        Horque.send("WHATSAPP_SEND_MESSAGE", "hello by whatsapp");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("hello by whatsapp", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Sends SHOW_KEYBOARD with text, hint, length limit and digits flag, checks that a dialog is
     * showing, and returns the EditText found in its view tree.
     */
    private static EditText keyboard(String text, String hint, int limit, boolean digits) {
        Horque.send("SHOW_KEYBOARD", text, hint, limit, digits);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return HorqueLauncher.findEditText(dialog.getWindow().getDecorView());
    }

    @Test
    public void keyboardCompletesWithItsTextOrCancels() {
        ActivityController<HorqueActivity> controller = Horque.start();
        EditText entry = keyboard("abc", "your name", 5, false);
        assertEquals("abc", entry.getText().toString());
        assertEquals("your name", entry.getHint().toString());
        // The first input filter is a LengthFilter holding the limit given, here 5.
        assertEquals(5, ((InputFilter.LengthFilter) entry.getFilters()[0]).getMax());
        // Appending text that holds double quotes leaves "abc" as it was: that whole insertion is
        // refused.
        entry.append("\"quoted\"");
        assertEquals("abc", entry.getText().toString());
        // Only two characters fit under the limit of 5, so "defgh" is cut to "de", giving "abcde".
        entry.append("defgh");
        assertEquals("abcde", entry.getText().toString());
        int mark = Horque.mark();
        // The positive button sends KEYBOARD_COMPLETED with the edited text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Horque.idle();
        assertEquals(List.of("SendNativeMessage KEYBOARD_COMPLETED, abcde"), Horque.since(mark));

        // With the digits flag set the field gets a DigitsKeyListener; the negative button then
        // sends KEYBOARD_CANCELED without text.
        assertTrue(keyboard("", "", 4, true).getKeyListener() instanceof DigitsKeyListener);
        mark = Horque.mark();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Horque.idle();
        assertEquals(List.of("SendNativeMessage KEYBOARD_CANCELED"), Horque.since(mark));

        keyboard("x", "", 4, false);
        mark = Horque.mark();
        // Pausing while the keyboard is open sends KEYBOARD_CANCELED as the first call after the
        // mark and dismisses the dialog.
        controller.pause();
        assertEquals("SendNativeMessage KEYBOARD_CANCELED", Horque.since(mark).get(0));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void messageBoxPostsZeroForBreakAndOneForSkip() {
        Horque.start();
        int mark = Horque.mark();
        // The message box shows the title and text given; the positive button posts 0 and the
        // negative posts 1.
        Horque.send("SHOW_MESSAGEBOX", "Title", "Text");
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(box).getTitle().toString());
        assertEquals("Text", shadowOf(box).getMessage().toString());
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Horque.idle();
        Horque.send("SHOW_MESSAGEBOX", "Title", "Text");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Horque.idle();
        assertEquals(List.of("PostNativeResult 0", "PostNativeResult 1"), Horque.since(mark));
    }

    @Test
    public void localNotificationsAlarmShowAndAreClearedOnResume() {
        ActivityController<HorqueActivity> controller = Horque.start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long before = Calendar.getInstance().getTimeInMillis();
        // The arguments are text, 60 seconds, notification id 7 and a deep link; the alarm is
        // RTC_WAKEUP and its time is checked between before + 60000 and now + 60000 because the
        // clock moves while the message runs.
        Horque.send("APPEND_LOCAL_NOTIFICATION_SECONDS", "Come back", 60, 7, "horque://reward");
        ShadowAlarmManager.ScheduledAlarm inAMinute = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, inAMinute.type);
        assertTrue(inAMinute.triggerAtTime >= before + 60000 && inAMinute.triggerAtTime <= Calendar.getInstance().getTimeInMillis() + 60000);

        // The arguments are text, 1 day ahead, 9 hours, 30 minutes and an empty link; the expected
        // time is built the same way, tomorrow at 09:30:00.000 local time, and it is the second
        // scheduled alarm, index 1.
        Horque.send("APPEND_LOCAL_NOTIFICATION_TIME", "Tomorrow", 1, 9, 30, "");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 9);
        tomorrow.set(Calendar.MINUTE, 30);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        ShadowAlarmManager.ScheduledAlarm atNineThirty = alarms.getScheduledAlarms().get(1);
        assertEquals(tomorrow.getTimeInMillis(), atNineThirty.triggerAtTime);

        // each alarm, when it fires, shows its message; the tap carries the deep link given
        app.sendBroadcast(shadowOf(inAMinute.operation).getSavedIntent());
        app.sendBroadcast(shadowOf(atNineThirty.operation).getSavedIntent());
        Horque.idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification comeBack = shadowOf(manager).getNotification(7);
        assertEquals("Come back", comeBack.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's small icon is the app's notification drawable.
        assertEquals(R.drawable.notification, comeBack.getSmallIcon().getResId());
        Intent tap = shadowOf(comeBack.contentIntent).getSavedIntent();
        assertEquals(HorqueActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("horque://reward", tap.getStringExtra("DeepLink"));
        // The notification read under id 0 is the one with the empty link; its tap intent carries
        // no DeepLink extra, so an empty link adds none.
        assertNull(shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent().getStringExtra("DeepLink"));

        // Resuming cancels every scheduled alarm, empties the "notifications" preferences and
        // clears all shown notifications.
        controller.pause().resume();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(app.getSharedPreferences("notifications", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void smallHostServicesAnswerFromTheActivity() throws Exception {
        ActivityController<HorqueActivity> controller = Horque.start();
        HorqueActivity activity = controller.get();

        // DISABLE_IDLE_TIMER sets keep-screen-on on the surface with true and clears it with
        // false.
        Horque.send("DISABLE_IDLE_TIMER", true);
        assertTrue(activity.mViewGroup.getChildAt(0).getKeepScreenOn());
        Horque.send("DISABLE_IDLE_TIMER", false);
        assertFalse(activity.mViewGroup.getChildAt(0).getKeepScreenOn());

        Horque.send("COMPLAIN", "Test", "Something is wrong");
        assertEquals("Something is wrong", ShadowToast.getTextOfLatestToast());

        // FINISH moves the task to the back.
        Horque.send("FINISH");
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        Horque.send("COPY_TO_CLIPBOARD", "hello");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The advertising id is not ready at once, so the test waits until the activity holds it
        // before asking for it.
        Horque.await(() -> !activity.GetAdvertisingId().isEmpty());
        int mark = Horque.mark();
        Horque.send("GET_ADVERTISING_ID");
        Horque.send("IS_AD_TRACKING_LIMITED");
        assertEquals(List.of("PostNativeResult " + AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), "PostNativeResult false"),
                Horque.since(mark));

        // Available 300 of 1000 with threshold 200: available memory is 300 and allocated memory
        // is total minus available, 1000 - 300 = 700, and memory is not reported low.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 300;
        memory.totalMem = 1000;
        memory.threshold = 200;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(Long.valueOf(300), NativeBindings.GetAvailableMemory());
        assertEquals(Long.valueOf(700), NativeBindings.GetAllocatedMemory());
        assertFalse(NativeBindings.IsAvailableMemoryLow());
        assertFalse(NativeBindings.IsTablet());
        assertFalse(NativeBindings.IsInstantApp());
        // The abbreviation expected is the default zone's short daylight-time display name.
        assertEquals(TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT), NativeBindings.GetTimeZoneAbbreviation());
        // MD5 of all the UTF-8 bytes, in 32 hex digits with its leading zeros
        assertEquals("66ddcd97cfdeabb2f6fb8a999b4bc76f", NativeBindings.GetMD5("\u00e9"));
        assertEquals("00411460f7c92d2124a67ea0f4cb5f85", NativeBindings.GetMD5("363"));

        // with no activity the getters answer their defaults
        controller.pause().stop().destroy();
        // After destroy there is no activity, and the getters answer 0 and false.
        assertEquals(Long.valueOf(0), NativeBindings.GetAvailableMemory());
        assertFalse(NativeBindings.IsAvailableMemoryLow());
    }

    @Test
    public void permissionsAreReportedAndDenialsSent() {
        HorqueActivity activity = Horque.start().get();
        int mark = Horque.mark();
        // Permission index 0 is answered against GET_ACCOUNTS: false before it is granted and true
        // after.
        Horque.send("GGS_HAS_PERMISSION", 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Horque.send("GGS_HAS_PERMISSION", 0);
        // No permission request is showing here, so the answer is false.
        Horque.send("PERMISSION_REQUEST_IS_VISIBLE_AND_REPEATING");
        assertEquals(List.of("PostNativeResult false", "PostNativeResult true", "PostNativeResult false"), Horque.since(mark));

        String[] asked = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE};
        // The permissions and request code 201 are passed to the platform request unchanged.
        activity.RequestPermissions(asked, 201);
        assertEquals(List.of(asked), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        mark = Horque.mark();
        // Each denied permission in the result sends its own PERMISSION_REJECTED, two for the two
        // denials here.
        activity.onRequestPermissionsResult(201, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("SendNativeMessage PERMISSION_REJECTED", "SendNativeMessage PERMISSION_REJECTED"), Horque.since(mark));

        // GOTO_SETTINGS opens the app's details settings screen with a "package:" URI for this
        // package.
        Horque.send("GOTO_SETTINGS");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void pushTokenArrivesFromFirebase() {
        Horque.start();
        // The registration id the engine reads is the token FirebaseInstanceId holds, and it is
        // not null.
        assertEquals(FirebaseInstanceId.token, NativeBindings.GetFcmRegId());
        assertNotNull(NativeBindings.GetFcmRegId());
    }

    @Test
    public void installReferrerReachesKochavasReceiver() {
        Horque.start();
        // The stored referrer is cleared first so that only this broadcast can set it.
        ReferralReceiver.referrer = null;
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=test"));
        // The install-referrer broadcast, limited to this package, reaches the referral receiver,
        // which keeps its "referrer" extra.
        Horque.idle();
        assertEquals("utm_source=test", ReferralReceiver.referrer);
    }
}
