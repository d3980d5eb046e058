/*
 * Drives the app under Robolectric from a terminal. A JUnit test, started through main, brings the
 * activity up with Horque.start and then reads standard input line by line; handle turns each line
 * into an engine message sent through NativeBindings.SendJavaMessage, or into a host-side action
 * on the controller, dialogs, alarms, services or SDK hooks. After every line, settle runs the
 * main looper and compares what the app shows with fields kept from the previous settle, so each
 * dialog, toast, notification, clipboard value, task change and view change prints once. The
 * controller field is set at the start of run, and handle and settle both read it.
 */
package com.privera.android.horque;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.kochava.base.ReferralReceiver;
import com.privera.android.horque.thirdparty.AndroidSwrveGcmIntentService;
import com.swrve.sdk.SwrveSDK;

import me.kiip.sdk.Kiip;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The start: does the host's part for the app in Robolectric. It brings HorqueActivity up through
 * HorqueApplication, then reads standard input a line at a time: "WHAT arg ..." is a message from
 * the engine (NativeBindings.SendJavaMessage), and a line starting with ':' is the host or the
 * engine calling in (see README). After each line it runs the main looper and prints what the
 * app showed; the engine stand-in prints what the engine received.
 */
@RunWith(RobolectricTestRunner.class)
public class HorqueLauncher {
    /**
     * Set once in run and read by handle and settle. The fields below hold what settle last
     * printed, so it reports only changes.
     */
    private ActivityController<HorqueActivity> controller;
    private Dialog shownDialog;
    private CharSequence shownToast;
    private CharSequence clipboardText;
    private int notificationCount;
    /**
     * Starts at 1, so a view group that holds only child 0 (the surface that touch uses) counts as
     * no change.
     */
    private int viewCount = 1;
    private boolean movedToBack;

    /**
     * Runs the test through JUnitCore, prints each failure's trace and exits with 0 only when
     * every test passed, so the process status reports the outcome.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(HorqueLauncher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Horque.start registers free storage, brings the activity to resumed and focused, and
        // idles once; settle then prints anything shown at start-up.
        controller = Horque.start();
        settle();
        System.out.println("ready: type an engine message (WHAT arg ...) or :pause :resume :back :touch x y"
                + " :deeplink URI :alarms :press BUTTON :type TEXT :call Name args :push KEY=VALUE..."
                + " :swrve-button ACTION :kiip-reward ID QUANTITY UNIT SIGNATURE :result REQUEST CODE :referrer TEXT");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Ends at end of input. A line that throws prints an error and the loop goes on, and
        // settle runs after every line, failed ones included, so its output follows its command.
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                handle(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            settle();
        }
        // Tears the activity down in lifecycle order once input ends, then settles so that work
        // posted during teardown runs.
        controller.pause().stop().destroy();
        settle();
    }

    private void handle(String line) throws Exception {
        // split fills quoted in step with words, so quoted.get(i) tells whether words.get(i) came
        // from quotes. run trims and skips blank lines, so the first character is never a space
        // and words has at least one entry.
        List<Boolean> quoted = new ArrayList<>();
        List<String> words = split(line, quoted);
        String command = words.get(0);
        HorqueActivity activity = controller.get();
        switch (command) {
            case ":pause":
                controller.pause();
                break;
            case ":resume":
                controller.resume();
                break;
            case ":back":
                back(activity);
                break;
            case ":touch":
                touch(activity, Float.parseFloat(words.get(1)), Float.parseFloat(words.get(2)));
                break;
            case ":deeplink":
                // Delivered to the running activity as a new intent rather than as a fresh launch.
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words.get(1))));
                break;
            case ":alarms":
                deliverDueAlarms(activity);
                break;
            case ":press":
                // The remaining words are joined with single spaces, so a label with spaces needs
                // no quotes, but runs of spaces collapse to one.
                press(String.join(" ", words.subList(1, words.size())));
                break;
            case ":type":
                // Fills the first EditText, searched depth-first, in the latest dialog. With no
                // dialog or no text field this throws, and run prints the error.
                EditText edit = findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
                edit.setText(String.join(" ", words.subList(1, words.size())));
                System.out.println("text field: " + edit.getText());
                break;
            case ":referrer":
                // the install-referrer broadcast that the store sends the app
                activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName())
                        .putExtra("referrer", words.get(1)));
                // Idles so the broadcast reaches its receiver before the static referrer field is
                // read.
                Horque.idle();
                System.out.println("Kochava's referral receiver got: " + ReferralReceiver.referrer);
                break;
            case ":push":
                // a push that Swrve's GCM service receives, carrying its payload as extras
                Intent push = new Intent();
                for (String pair : words.subList(1, words.size())) {
                    // Each pair splits at its first '=', so a value may itself contain '='. A word
                    // with no '=' makes substring throw.
                    push.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
                // Creates the service and calls handleIntent with the push directly, without
                // starting it through a context.
                Robolectric.buildIntentService(AndroidSwrveGcmIntentService.class, push).create().handleIntent();
                break;
            case ":swrve-button":
                SwrveSDK.pressCustomButton(words.get(1));
                break;
            case ":kiip-reward":
                Kiip.deliverContent(words.get(1), Integer.parseInt(words.get(2)), words.get(3), words.get(4));
                break;
            case ":result":
                // a result from an activity the app started, as the host hands it back
                activity.onActivityResult(Integer.parseInt(words.get(1)), Integer.parseInt(words.get(2)), null);
                break;
            case ":call":
                call(words.get(1), words.subList(2, words.size()));
                break;
            default:
                // Any other word starting with ':' is rejected before anything is sent; a bare
                // word becomes the message name.
                if (command.startsWith(":")) {
                    System.out.println("unknown command " + command);
                    return;
                }
                List<Object> args = new ArrayList<>();
                for (int i = 1; i < words.size(); i++) {
                    // Quoted words stay strings. Example: "score 5 '5' 1.5 yes" sends score with
                    // Integer 5, String "5", Float 1.5 and String "yes".
                    args.add(quoted.get(i) ? words.get(i) : typed(words.get(i)));
                }
                // Unlike Horque.send, this does not idle here; the settle in run does it
                // afterwards.
                NativeBindings.SendJavaMessage(command, args.toArray());
        }
    }

    private static void touch(HorqueActivity activity, float x, float y) {
        // Child 0 is treated as the surface. The three events share one time and one position, so
        // they form a tap with no movement.
        View surface = activity.mViewGroup.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            surface.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * The back key goes to a web view in front, else to the activity. Robolectric's WebView has
     * no engine, which on a device takes the focus the view asks for and hands it its keys.
     */
    static void back(HorqueActivity activity) {
        // The last child is the one drawn on top.
        View front = activity.mViewGroup.getChildAt(activity.mViewGroup.getChildCount() - 1);
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            // Each key goes to a front web view first, and reaches the activity only when the
            // front view is not a web view or its dispatch returns false.
            if (!(front instanceof WebView) || !event.dispatch(front, null, null)) {
                activity.dispatchKeyEvent(event);
            }
        }
    }

    private static void deliverDueAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(alarmManager);
        // Trigger times are compared with Calendar's current time in milliseconds.
        long now = Calendar.getInstance().getTimeInMillis();
        // Iterates over a copy because cancel removes the alarm from the scheduled list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadow.getScheduledAlarms())) {
            if (alarm.getTriggerAtMs() <= now) {
                // Cancelling before sending means a due alarm fires once per :alarms.
                alarmManager.cancel(alarm.operation);
                context.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
            } else {
                // Integer division truncates: an alarm 90500 ms away prints 90 s.
                System.out.println("alarm not due for " + (alarm.getTriggerAtMs() - now) / 1000 + " s");
            }
        }
    }

    private static void press(String label) {
        // Only the most recently created dialog is searched.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            // Checks positive, negative, then neutral, and clicks the first button whose text
            // equals the label exactly.
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && label.equals(button.getText().toString())) {
                    button.performClick();
                    return;
                }
            }
        }
        // 'dismiss' is tried only after the buttons, so a button labelled dismiss is clicked
        // instead.
        if (dialog != null && label.equals("dismiss")) {
            dialog.dismiss();
            return;
        }
        System.out.println("no button " + label + " on the dialog shown");
    }

    static EditText findEditText(View view) {
        // Depth-first with children in index order; returns null when the tree holds no EditText.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** ":call Name args": a public static method of NativeBindings; arrays are comma-separated. */
    private static void call(String name, List<String> words) throws Exception {
        // Uses the first public method that matches both name and argument count. getMethods gives
        // no fixed order, so overloads with the same count cannot be chosen between.
        for (Method method : NativeBindings.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == words.size()) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = convert(words.get(i), types[i]);
                }
                // A null target works only for static methods; invoke throws for an instance
                // method, and run prints the error.
                Object answer = method.invoke(null, args);
                if (method.getReturnType() != void.class) {
                    System.out.println(name + " -> " + answer);
                }
                return;
            }
        }
        System.out.println("no NativeBindings." + name + " taking " + words.size() + " arguments");
    }

    private static Object convert(String word, Class<?> type) {
        // Example: for an Integer[] parameter, "1, 2,3" becomes {1, 2, 3} and an empty word an
        // empty array; for Object[], the word becomes a one-element array of its typed value.
        if (type == long.class || type == Long.class) {
            return Long.parseLong(word);
        }
        if (type == byte[].class) {
            return word.getBytes(StandardCharsets.UTF_8);
        }
        if (type == Integer[].class) {
            String[] parts = word.isEmpty() ? new String[0] : word.split(",");
            Integer[] numbers = new Integer[parts.length];
            for (int i = 0; i < parts.length; i++) {
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
            return numbers;
        }
        if (type == String[].class) {
            return word.isEmpty() ? new String[0] : word.split(",");
        }
        if (type == Object[].class) {
            return new Object[] {typed(word)};
        }
        // Parameters of other types get the typed value, so "1.5" passed to an int parameter
        // arrives as a Float and invoke rejects it.
        return type == String.class ? word : typed(word);
    }

    /** Whole numbers are Integer, decimals Float, true/false Boolean, anything else a String. */
    static Object typed(String word) {
        // Examples: "-12" is Integer, ".5" and "-3.25" are Float, "5." stays String because a
        // digit must follow the dot, and "True" stays String because the match is case-sensitive.
        // Digits beyond the int range throw NumberFormatException.
        if (word.matches("-?\\d+")) {
            return Integer.parseInt(word);
        }
        if (word.matches("-?\\d*\\.\\d+")) {
            return Float.parseFloat(word);
        }
        if (word.equals("true") || word.equals("false")) {
            return Boolean.parseBoolean(word);
        }
        return word;
    }

    /**
     * Splits on spaces; double or single quotes keep spaces (and the other kind of quote), and
     * {@code quoted} tells which words were quoted.
     */
    static List<String> split(String line, List<Boolean> quoted) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        char quote = 0;
        boolean any = false;
        boolean wasQuoted = false;
        for (char c : line.toCharArray()) {
            // A quote character opens a run only when none is open, and closes only the kind that
            // opened it; the other kind is kept as text. An unclosed quote runs to the end of the
            // line.
            if ((c == '"' || c == '\'') && (quote == 0 || quote == c)) {
                quote = quote == 0 ? c : 0;
                // Setting any here lets an empty pair of quotes still give a word, the empty
                // string.
                any = true;
                wasQuoted = true;
            } else if (c == ' ' && quote == 0) {
                // Spaces outside quotes end a word. Example: a "b c" '' gives a, b c and the empty
                // string, with quoted false, true, true.
                if (any) {
                    words.add(word.toString());
                    quoted.add(wasQuoted);
                }
                word.setLength(0);
                any = false;
                wasQuoted = false;
            } else {
                word.append(c);
                any = true;
            }
        }
        if (any) {
            words.add(word.toString());
            quoted.add(wasQuoted);
        }
        return words;
    }

    /** Lets background work land, runs the main looper (two seconds on), and prints what the app showed. */
    private void settle() throws InterruptedException {
        // The sleep gives background threads time to post their results. idleFor then moves the
        // clock on two seconds, so posts delayed within that span run too.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Context app = RuntimeEnvironment.getApplication();

        Intent started;
        // Drains every started-activity intent, so each prints once.
        while ((started = shadowOf((android.app.Application) app).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + started + (started.getExtras() != null ? " " + started.getExtras() : ""));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is compared by reference and printed once, when it is first seen showing.
        if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
            shownDialog = dialog;
            System.out.println("dialog shown: " + describe(dialog));
        }
        // The text is compared by identity, not equals, so a later toast with equal but separate
        // text prints again.
        if (ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast() != shownToast) {
            shownToast = ShadowToast.getTextOfLatestToast();
            System.out.println("toast: " + shownToast);
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        // notificationCount counts those already printed, so only entries past it print.
        for (int i = notificationCount; i < all.size(); i++) {
            Notification n = all.get(i);
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + ", tap opens " + shadowOf(n.contentIntent).getSavedIntent()
                    + " " + shadowOf(n.contentIntent).getSavedIntent().getExtras());
        }
        notificationCount = all.size();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
            // Printed only when the text differs, by equals, from the last clipboard text printed.
            if (!text.equals(clipboardText)) {
                clipboardText = text;
                System.out.println("clipboard: " + text);
            }
        }
        HorqueActivity activity = controller.get();
        // movedToBack flips to follow the shadow state, so each transition prints once.
        if (shadowOf(activity).isTaskMovedToBack() != movedToBack) {
            movedToBack = !movedToBack;
            System.out.println(movedToBack ? "task moved to back" : "task in front");
        }
        int views = activity.mViewGroup.getChildCount();
        // Example: going from 1 child to 2 with a web view on top prints its last loaded URL; any
        // other change, such as 2 to 1, prints view closed.
        if (views != viewCount) {
            View top = activity.mViewGroup.getChildAt(views - 1);
            System.out.println(views > viewCount && top instanceof WebView
                    ? "web view shown: " + shadowOf((WebView) top).getLastLoadedUrl() : "view closed");
            viewCount = views;
        }
    }

    private static String describe(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), text);
        // Falls back to the dialog's class name when no visible text is found.
        return text.length() > 0 ? text.toString() : dialog.getClass().getSimpleName();
    }

    private static void collectText(View view, StringBuilder text) {
        // A hidden view and everything below it are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Texts are joined with " | " and button texts are bracketed, for example Quit? |
            // [Yes] | [No].
            text.append(text.length() > 0 ? " | " : "").append(view instanceof Button ? "[" : "")
                    .append(((TextView) view).getText()).append(view instanceof Button ? "]" : "");
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
