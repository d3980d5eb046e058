/*
 * Reads the message, an integer id and an optional deep link from the broadcast's extras, then
 * posts one notification under that id on the fixed channel. The id keys both the tap action and
 * the notification, so a later alarm with the same id replaces the earlier one instead of adding a
 * second.
 */
package com.privera.android.horque;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

/**
 * Receives the LOCAL_NOTIFICATION alarm that PostNotification schedules and posts its message;
 * tapping the notification opens HorqueActivity with the notification's deep link.
 */
public class AlarmReceiver extends BroadcastReceiver
{
	private static final String CHANNEL_ID = "horque";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();
		String message = extras.getString("message");
		// getInt returns 0 when the extra is absent, so alarms scheduled without an id all share
		// notification slot 0.
		int id = extras.getInt("id");
		String deepLink = extras.getString("DeepLink");

		Intent openIntent = new Intent(context, HorqueActivity.class);
		openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (deepLink != null)
		{
			openIntent.putExtra("DeepLink", deepLink);
		}
		// The id doubles as the request code, so each id gets its own PendingIntent;
		// FLAG_UPDATE_CURRENT rewrites the extras of an existing one with the same id, so the
		// latest deep link wins.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist from Android 8.0; creating one that already exists changes nothing, so
		// creating it on every alarm just guarantees it is there before notify.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
		}

		// Auto-cancel removes the notification once the user taps it.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.notification)
				.setContentTitle(appName)
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		notificationManager.notify(id, builder.build());
	}
}
