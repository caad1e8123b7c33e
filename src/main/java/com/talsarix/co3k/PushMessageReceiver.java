/*
 * On each broadcast it builds a notification titled with the app name, with the intent's "two"
 * extra as its text and a tap action that opens AppActivity, and then posts it under a fixed id.
 */
package com.talsarix.co3k;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the local notification that CToJava.RegistLocalNotificationAndroid schedules; its text is
 * the extra "two", and tapping it opens the app.
 */
public class PushMessageReceiver extends BroadcastReceiver {
	/**
	 * Every notification is posted with this one id, so a new one replaces any that is still
	 * showing instead of stacking beside it.
	 */
	private static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The tap intent carries no extras, so the opened activity cannot tell which notification
		// was tapped.
		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, AppActivity.class), 0);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(intent.getStringExtra("two"))
				.setContentIntent(open)
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, notification);
	}
}
