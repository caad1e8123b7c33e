/*
 * Robolectric tests that start the app from its manifest's launcher entry, then call the static
 * CToJava bridge as native code would and check what Android sees. They cover stored user strings,
 * a browser view intent, alarms scheduled for local notifications, the notification posted when an
 * alarm fires, and clearing those alarms. start() is shared with the other test classes, so every
 * test begins with the activity already bound to the bridge.
 */
package com.talsarix.co3k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.elneria.jni.CToJava;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as Android does, from the manifest's launcher, then plays the native side. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/** Resolves the launcher activity from the manifest and starts it. */
	public static Activity start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// resolveActivity matches MAIN/LAUNCHER only within this package; if the manifest names no
		// launcher activity, launcher is null and the next line throws NullPointerException.
		ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
		Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// setup() drives the activity through create, start and resume, so AppActivity.onCreate
		// has bound the bridge before start returns.
		return Robolectric.buildActivity(type, launch).setup().get();
	}

	@Test
	public void startBindsTheBridgeToTheLauncher() throws Exception {
		assertTrue(start() instanceof AppActivity);
		CToJava.SetUserString("player", "Ayla", false);
		assertEquals("Ayla", CToJava.GetUserString("player"));
		// A key that was never stored reads as null, not as an empty string.
		assertNull(CToJava.GetUserString("never-stored"));
	}

	@Test
	public void viewWebDefaultBrowserOpensTheUrl() throws Exception {
		Activity app = start();
		CToJava.ViewWebDefaultBrowser("https://example.org/news");
		// getNextStartedActivity returns the intent that the bridge passed to startActivity, or
		// null if nothing was started.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://example.org/news"), started.getData());
	}

	@Test
	public void localNotificationsAreScheduledShownAndCleared() throws Exception {
		Activity app = start();
		long before = System.currentTimeMillis();
		CToJava.RegistLocalNotificationAndroid(60, "Your troops are ready");
		CToJava.RegistLocalNotificationAndroid(120, "The harvest is in");
		long after = System.currentTimeMillis();

		// The test expects the saved list to read "0,60,120" after delays of 60 and 120, with each
		// delay appended after a leading 0.
		assertEquals("0,60,120", app.getSharedPreferences("dpsg", Context.MODE_PRIVATE).getString("alarmtime", null));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		ScheduledAlarm first = alarms.peekNextScheduledAlarm();
		// The delay is in seconds: 60 becomes 60000 ms after the call, so the trigger must fall in
		// the window measured around both calls.
		assertTrue(first.getTriggerAtMs() >= before + 60000 && first.getTriggerAtMs() <= after + 60000);

		// Sending the PendingIntent fires the alarm by hand, and idling the main looper delivers
		// its broadcast so the notification gets posted.
		first.operation.send();
		shadowOf(app.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("co3k", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your troops are ready", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

		// Firing an alarm does not remove it from the shadow's list, so both stay until
		// clearAlarmmanager cancels them and drops the saved key.
		assertEquals(2, alarms.getScheduledAlarms().size());
		CToJava.clearAlarmmanager();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertFalse(app.getSharedPreferences("dpsg", Context.MODE_PRIVATE).contains("alarmtime"));
	}

	@Test
	public void alarmReceiverShowsItsToast() throws Exception {
		Activity app = start();
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		shadowOf(app.getMainLooper()).idle();
		// The explicit broadcast reaches AlarmReceiver only once the main looper idles, and only
		// then is the toast counted.
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
