package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;

import com.facebook.share.model.GameRequestContent;

/**
 * Stand-in for the Facebook SDK's game request dialog: the request service is not rebuilt and
 * nothing is sent. {@link #show} shows a plain AlertDialog on the activity, titled with the
 * content's title, with its message as the text and "Send"/"Cancel" buttons that just close it.
 * A test reads the last content shown from {@link #lastContent}.
 */
public class GameRequestDialog {
    public static volatile GameRequestContent lastContent;

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public static void show(Activity activity, GameRequestContent content) {
        lastContent = content;
        new AlertDialog.Builder(activity)
                .setTitle(content.getTitle())
                .setMessage(content.getMessage())
                .setPositiveButton("Send", null)
                .setNegativeButton("Cancel", null)
                .show();
    }
}
