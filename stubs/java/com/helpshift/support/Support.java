package com.helpshift.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.helpshift.HelpshiftUser;
import com.helpshift.delegate.AuthenticationFailureReason;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Helpshift SDK's support screens: the FAQs and conversations are not rebuilt and
 * nothing goes to the network. {@link #showFAQs} keeps (a copy of) the config it was shown with,
 * readable by a test through {@link #getLastFAQsConfig}, shows an AlertDialog titled "FAQs" whose
 * text lists that config, and starts a session: the delegate hears sessionBegan; closing the
 * dialog (its "Close" button, back, dismiss) ends it and the delegate hears sessionEnded. The
 * notification count is {@link #notificationCount}, 0 unless a test sets it. The delegate set last
 * is readable through {@link #getDelegate}.
 */
public final class Support {
    public enum EnableContactUs { ALWAYS, AFTER_VIEWING_FAQS }

    public interface Delegate {
        void sessionBegan();

        void sessionEnded();

        void newConversationStarted(String newConversationMessage);

        void conversationEnded();

        void userRepliedToConversation(String newMessage);

        void userCompletedCustomerSatisfactionSurvey(int rating, String feedback);

        void displayAttachmentFile(File attachmentFile);

        void didReceiveNotification(int newMessagesCount);

        void authenticationFailed(HelpshiftUser user, AuthenticationFailureReason reason);
    }

    /** The unread notification count the stand-in answers; a test may set it. */
    public static volatile int notificationCount = 0;

    private static final Support instance = new Support();
    private static volatile Delegate delegate;
    private static volatile Map<String, Object> lastFAQsConfig;

    private Support() {}

    public static Support getInstance() {
        return instance;
    }

    public static void setDelegate(Delegate delegate) {
        Support.delegate = delegate;
    }

    public static Delegate getDelegate() {
        return delegate;
    }

    public static Map<String, Object> getLastFAQsConfig() {
        return lastFAQsConfig;
    }

    public static Integer getNotificationCount() {
        return notificationCount;
    }

    public static void showFAQs(Activity activity, Map<String, Object> config) {
        final Map<String, Object> shown = Collections.unmodifiableMap(
                config != null ? new HashMap<>(config) : new HashMap<String, Object>());
        lastFAQsConfig = shown;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("FAQs")
                .setMessage(describe(shown))
                .setPositiveButton("Close", null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                Delegate current = delegate;
                if (current != null) current.sessionEnded();
            }
        });
        dialog.show();
        Delegate current = delegate;
        if (current != null) current.sessionBegan();
    }

    private static String describe(Map<String, Object> config) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : new TreeMap<>(config).entrySet()) {
            if (sb.length() > 0) sb.append('\n');
            Object v = e.getValue();
            sb.append(e.getKey()).append(": ").append(v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
        }
        return sb.toString();
    }
}
