package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;

import com.facebook.share.model.ShareLinkContent;

/**
 * Stand-in for the Facebook SDK's share dialog: sharing is not rebuilt and nothing is posted.
 * It can show link content: {@link #show} shows a plain AlertDialog on the activity, titled with
 * the content's title, whose text is the description and the link, with "Post"/"Cancel" buttons
 * that just close it. A test reads the last content shown from {@link #lastContent}.
 */
public class ShareDialog {
    public static volatile ShareLinkContent lastContent;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType != null && ShareLinkContent.class.isAssignableFrom(contentType);
    }

    public void show(ShareLinkContent content) {
        lastContent = content;
        StringBuilder text = new StringBuilder();
        if (content.getContentDescription() != null) {
            text.append(content.getContentDescription()).append('\n');
        }
        text.append(content.getContentUrl());
        new AlertDialog.Builder(activity)
                .setTitle(content.getContentTitle())
                .setMessage(text.toString())
                .setPositiveButton("Post", null)
                .setNegativeButton("Cancel", null)
                .show();
    }
}
