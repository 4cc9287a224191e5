/*
 * Posts auto-cancelling notifications on one "messages" channel, registering that channel before
 * every post so that callers need no setup step before the first notification.
 */
package ch.torsatec.mdc.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import ch.torsatec.mdc.reporting.R;

public final class NotificationHelper {
	private static final String CHANNEL_ID = "messages";

	private NotificationHelper() {}

	/**
	 * Posts a notification under the given id on the app's one channel. The body may be null.
	 */
	public static void notifiy(Context context, int id, String title, String body) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Registering a channel under an id that already exists does not add a second channel, so
		// repeating this on each call is harmless; NotificationChannel needs API level 26 or
		// higher.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(body)
				.setAutoCancel(true)
				.build();
		// A later call with the same id replaces this notification instead of adding another one.
		manager.notify(id, notification);
	}
}
