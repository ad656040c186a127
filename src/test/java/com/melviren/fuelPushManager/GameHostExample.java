/*
 * Runs MyService under Robolectric as the game would: it registers the game package, seeds six
 * integer timers in the "TimeToNotify" preferences from the timers property, then creates and
 * starts the service. Each pass advances the main looper one second and prints every saved timer
 * and each newly active notification. It ends when the service stops itself or the seconds
 * property runs out. Setting MyService.StopService after second stopAfter is the only other input.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The stand-in for the game, the Unity program that loads MyService as a plug-in and is not rebuilt
 * here: it plays the game's part under Robolectric and prints what the service saves and posts.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {
	/**
	 * Order matters: index 0 drops by 1000 per second and the rest by 1, and each key's
	 * notification id is its index plus one, as MyServiceTest checks.
	 */
	static final String[] KEYS = { "TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer" };

	/** Installs the game with its icon and one launcher activity; returns that activity. */
	static ComponentName installGame(String game) throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = game;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = game;
		// MyServiceTest expects every posted notification to carry this icon.
		info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
		pm.installPackage(info);
		ComponentName launcher = new ComponentName(game, game + ".MainActivity");
		pm.addActivityIfNotPresent(launcher);
		// The MAIN and LAUNCHER filter makes this activity the package's launch entry; the
		// notifications' content intents are checked to open it.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
		return launcher;
	}

	@Test
	public void play() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ServiceController<MyService> controller = Robolectric.buildService(MyService.class);
		// get() makes the instance without calling onCreate, so its PackageName can be read to
		// install the game first.
		installGame(controller.get().PackageName);

		// Needs at least six comma-separated integers in KEYS order; fewer throws
		// ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
		String[] timers = System.getProperty("timers", "2500,1,2,3,4,5").split(",");
		SharedPreferences prefs = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < KEYS.length; i++) {
			editor.putInt(KEYS[i], Integer.parseInt(timers[i].trim()));
		}
		editor.commit();
		int seconds = Integer.getInteger("seconds", 20);
		// The default -1 never equals a loop second, which starts at 1, so no stop is requested.
		int stopAfter = Integer.getInteger("stopAfter", -1);

		MyService service = controller.create().startCommand(0, 1).get();
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		// add returns false for an object already printed, so each notification prints once while
		// it stays active.
		Set<Notification> seen = new HashSet<>();
		for (int second = 1; second <= seconds; second++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			StringBuilder line = new StringBuilder("second " + second + ":");
			for (String key : KEYS) {
				line.append(' ').append(key).append('=').append(prefs.getInt(key, 0));
			}
			System.out.println(line);
			for (StatusBarNotification posted : nm.getActiveNotifications()) {
				Notification n = posted.getNotification();
				if (seen.add(n)) {
					System.out.println("  notification " + posted.getId() + ": \""
							+ n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" / \""
							+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", icon " + n.icon
							+ ", opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent()
									.flattenToShortString());
				}
			}
			if (shadowOf(service).isStoppedBySelf()) {
				System.out.println("the service stopped itself");
				return;
			}
			// Set after the stop check, so it acts on the next second: with stopAfter=3, second 4
			// prints all zeros and then the self-stop message.
			if (second == stopAfter) {
				System.out.println("game sets MyService.StopService = true");
				MyService.StopService = true;
			}
		}
		System.out.println("the service is still running after " + seconds + " seconds");
	}
}
