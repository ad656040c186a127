/*
 * Counts down six timers stored in the "TimeToNotify" preferences, one step per second, and posts
 * a notification when each one runs out. onCreate schedules the runnable; each tick calls
 * updateTime, which loads the counters on the first pass, decrements them, writes them back and
 * reposts itself until every counter has passed its firing window. Setting the static StopService
 * flag makes the next tick zero all six counters and stop the service. showPush builds a
 * notification whose tap opens the package named in PackageName.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {
	public final String PackageName = "com.gs.flyinghero.escape";
	/**
	 * Shared by every instance; false means the next tick must reload the counters from
	 * preferences before decrementing.
	 */
	public static boolean isServiceActive = false;
	public static boolean StopService = false;
	public static String EnergyText;
	public static String ReminderText;
	/**
	 * Energy is counted in milliseconds and drops 1000 per tick; the five counters below count
	 * ticks and drop by 1.
	 */
	int energyPushTimeLeft;
	int reminderTimeLeft;
	int healthTimeLeft;
	int dailyTimeLeft;
	int weaklyTimeLeft;
	int monthlyTimeLeft;
	private final Handler mHandler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
		isServiceActive = false;
		StopService = false;
		// Drops any runnable already queued on this handler, so the post below is the only pending
		// tick.
		stopTimer();
		Log.e("", " Service Start");
		mHandler.postDelayed(mUpdateTime, 1000);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Any exception from a tick ends the service instead of leaving a half-updated loop running.
	 */
	Runnable mUpdateTime = new Runnable() {

		public void run() {
			try {
				updateTime();
			} catch (Exception e) {
				stopSelf();
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky restarts call onCreate again, which resets isServiceActive, so the counters
		// resume from the values saved on the last tick.
		return START_STICKY;
	}

	void updateTime() {
		Log.e("", " timer started ");

		if (StopService) {
			mHandler.removeCallbacks(mUpdateTime);
			Log.e("", " pause service called");

			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", 0);
			prefEditor.commit();

			prefEditor.putInt("ReminderCallDuration", 0);
			prefEditor.commit();

			prefEditor.putInt("healthTimer", 0);
			prefEditor.commit();

			prefEditor.putInt("dailyLeaderBoardTimer", 0);
			prefEditor.commit();

			prefEditor.putInt("weaklyLeaderBoardTimer", 0);
			prefEditor.commit();

			prefEditor.putInt("MonthlyLeaderBoardTimer", 0);
			prefEditor.commit();

			isServiceActive = false;

			stopSelf();
		} else {
			// Runs once per service instance, since the flag stays true until the stop path or the
			// next onCreate.
			if (!isServiceActive) {
				isServiceActive = true;
				SharedPreferences settings = getSharedPreferences(
						"TimeToNotify", Context.MODE_PRIVATE);
				energyPushTimeLeft = settings.getInt("TimeInMilis", 0);
				Log.e("", " energyPushTime = " + energyPushTimeLeft);
				reminderTimeLeft = settings.getInt("ReminderCallDuration", 0);
				Log.e("", " timeReminder = " + reminderTimeLeft);

				healthTimeLeft = settings.getInt("healthTimer", 0);
				dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", 0);
				weaklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer", 0);
				monthlyTimeLeft = settings
						.getInt("MonthlyLeaderBoardTimer", 0);

			}

			// Every counter is committed each tick so a killed service loses at most one second.
			energyPushTimeLeft = energyPushTimeLeft - 1000;
			Log.e("", energyPushTimeLeft + "");
			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
			prefEditor.commit();

			reminderTimeLeft = reminderTimeLeft - 1;
			Log.e("", reminderTimeLeft + "");
			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
			prefEditor.commit();

			healthTimeLeft = healthTimeLeft - 1;
			Log.e("Health Time Left", healthTimeLeft + "");
			prefEditor.putInt("healthTimer", healthTimeLeft);
			prefEditor.commit();

			dailyTimeLeft = dailyTimeLeft - 1;
			Log.e("Daily Time Left", dailyTimeLeft + "");
			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
			prefEditor.commit();

			weaklyTimeLeft = weaklyTimeLeft - 1;
			Log.e("Weekly Time Left", weaklyTimeLeft + "");
			prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);
			prefEditor.commit();

			monthlyTimeLeft = monthlyTimeLeft - 1;
			Log.e("Monthly Time Left", monthlyTimeLeft + "");
			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
			prefEditor.commit();

			// Fires on exactly one tick: stored 2500 becomes 1500, 500, then -500 and fires; the
			// next tick gives -1500, outside the window.
			if (energyPushTimeLeft < 0 && energyPushTimeLeft >= -1000) {
				showPush("Energy is Full",
						"Your energy is full. Come back and save your girl.", 1);
			}
			// Only the value -1 falls in this window, so the reminder fires once; a stored 0
			// reaches -1 and fires on the first tick.
			if (reminderTimeLeft < 0 && reminderTimeLeft >= -1) {
				showPush("Come Back!",
						"Come back, its time to kick some midgets.", 2);
			}

			if (healthTimeLeft < 0 && healthTimeLeft >= -1) {
				showPush("Your purchase is complete",
						"Your purchase is complete", 3);
			}

			if (dailyTimeLeft < 0 && dailyTimeLeft >= -1) {
				showPush("Your upgrade is complete",
						"Your upgrade is complete", 4);
			}

			if (weaklyTimeLeft < 0 && weaklyTimeLeft >= -1) {
				showPush("Weekly competition has ended",
						"Click to Claim Your Rewards", 5);
			}

			if (monthlyTimeLeft < 0 && monthlyTimeLeft >= -1) {
				showPush("Monthly competition has ended",
						"Click to Claim Your Rewards", 6);
			}

			// Once every counter is past its window, no notification can fire again, so the loop
			// ends instead of reposting.
			if (monthlyTimeLeft < -1 && weaklyTimeLeft < -1
					&& dailyTimeLeft < -1 && healthTimeLeft < -1
					&& reminderTimeLeft < -1 && energyPushTimeLeft < -1000) {
				Log.e("", " Stopping Service ");
				stopSelf();
			} else {
				mHandler.postDelayed(mUpdateTime, 1000);
			}

		}
	}

	/* fires the push */
	void showPush(CharSequence message, CharSequence disc, int id) {

		Log.e("showPush", message.toString());
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		int icon;

		try {
			PackageManager pm = getPackageManager();
			// Uses the target package's own icon for the notification.
			ApplicationInfo appinfo = pm.getApplicationInfo(PackageName, 0);
			icon = appinfo.icon;
		} catch (final NameNotFoundException e) {
			// Looks up "app_icon" in this service's resources, passing the target package name.
			icon = getResources().getIdentifier("app_icon", "drawable", PackageName);
			e.printStackTrace();
		}
		Notification notification = new Notification(icon, message,
				System.currentTimeMillis());
		Intent notificationIntent = getPackageManager()
				.getLaunchIntentForPackage(PackageName);
		// The request code is the notification id, so each of the six kinds keeps its own
		// PendingIntent instead of sharing one.
		PendingIntent contentIntent = PendingIntent.getActivity(this, id,
				notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
		notification.setLatestEventInfo(this, message, disc, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// creamos un sonido para la notificacion
		notification.defaults |= Notification.DEFAULT_SOUND;

		// hacemos vibrar la notificacion
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		// Notifying with the same id replaces an earlier notification of that kind rather than
		// stacking a second.
		if (mNotificationManager != null)
			mNotificationManager.notify(id, notification);
	}

	/**
	 * Only removes queued ticks; it does not touch the saved counters or the static flags.
	 */
	public void stopTimer() {
		try {
			mHandler.removeCallbacks(mUpdateTime);
		} catch (Exception e) {
		}

	}

}
