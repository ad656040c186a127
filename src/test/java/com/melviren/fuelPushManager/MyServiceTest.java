/*
 * Checks MyService's countdown under Robolectric. Each test installs the game, seeds the timers
 * with start, advances the main looper in one-second ticks, then reads back the saved timers, the
 * posted notifications and whether the service stopped itself. The cases pin the rules: the first
 * timer drops 1000 per tick and the rest 1, each push posts once when its timer first goes below
 * zero, a stop request zeroes everything, and a recreated service resumes from saved values.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	private ServiceController<MyService> controller;
	private ComponentName launcher;
	private SharedPreferences prefs;
	private ShadowNotificationManager notifications;

	@Before
	public void installGame() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildService(MyService.class);
		launcher = GameHostExample.installGame(controller.get().PackageName);
		prefs = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
		notifications = shadowOf(context.getSystemService(NotificationManager.class));
	}

	/**
	 * Keys past timers.length are left unset, which the service reads as 0.
	 */
	private MyService start(int... timers) {
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < timers.length; i++) {
			editor.putInt(GameHostExample.KEYS[i], timers[i]);
		}
		editor.commit();
		return controller.create().startCommand(0, 1).get();
	}

	private static void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void assertSaved(int... expected) {
		int[] saved = new int[GameHostExample.KEYS.length];
		for (int i = 0; i < saved.length; i++) {
			// Integer.MIN_VALUE as the default makes an absent key fail the comparison instead of
			// passing for 0.
			saved[i] = prefs.getInt(GameHostExample.KEYS[i], Integer.MIN_VALUE);
		}
		assertArrayEquals(expected, saved);
	}

	@Test
	public void countsTheSavedTimersDownEachSecond() {
		start(5000, 3, 4, 5, 6, 7);
		tick();
		assertSaved(4000, 2, 3, 4, 5, 6);
		tick();
		assertSaved(3000, 1, 2, 3, 4, 5);
	}

	@Test
	public void postsEachTimersPushOnceOnTheTickItFirstGoesBelowZero() {
		start(2500, 1, 2, 3, 4, 5);
		// Row k holds ids first posted on tick k+1: TimeInMilis 2500 becomes 1500, 500, then -500
		// on tick 3, so id 1 sits in row 2, while ReminderCallDuration 1 reaches -1 on tick 2.
		int[][] postedByTick = { {}, { 2 }, { 1, 3 }, { 4 }, { 5 }, { 6 } };
		Notification[] posted = new Notification[7];
		int count = 0;
		for (int[] ids : postedByTick) {
			tick();
			for (int id : ids) {
				posted[id] = notifications.getNotification(id);
			}
			count += ids.length;
			assertEquals(count, notifications.size());
		}
		String[] texts = { "Energy is Full", "Your energy is full. Come back and save your girl.",
				"Come Back!", "Come back, its time to kick some midgets.",
				"Your purchase is complete", "Your purchase is complete",
				"Your upgrade is complete", "Your upgrade is complete",
				"Weekly competition has ended", "Click to Claim Your Rewards",
				"Monthly competition has ended", "Click to Claim Your Rewards" };
		int soundAndVibrate = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		for (int id = 1; id <= 6; id++) {
			Notification n = posted[id];
			// A repost under the same id would replace this object, so identity shows each push
			// was posted once.
			assertSame("push " + id + " was posted again", n, notifications.getNotification(id));
			// Titles and texts alternate, so id 3 reads indices 4 and 5.
			assertEquals(texts[2 * id - 2], n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals(texts[2 * id - 1], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertEquals(android.R.drawable.sym_def_app_icon, n.icon);
			assertEquals(launcher, shadowOf(n.contentIntent).getSavedIntent().getComponent());
			assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
			assertEquals(soundAndVibrate, n.defaults & soundAndVibrate);
		}
	}

	@Test
	public void aStopRequestZeroesAllSixTimersAndStopsTheService() {
		MyService service = start(5000, 5, 5, 5, 5, 5);
		tick();
		MyService.StopService = true;
		// The flag takes effect on the following tick; the third tick shows nothing is counted
		// down after the stop.
		tick();
		assertSaved(0, 0, 0, 0, 0, 0);
		assertTrue(shadowOf(service).isStoppedBySelf());
		tick();
		assertSaved(0, 0, 0, 0, 0, 0);
	}

	@Test
	public void missingKeysFireOnTheFirstTickAndTheServiceEndsOnceAllArePast() {
		MyService service = start();
		tick();
		assertSaved(-1000, -1, -1, -1, -1, -1);
		assertEquals(6, notifications.size());
		// All timers are already below zero here, yet the service reports stopping only on the
		// next tick.
		assertFalse(shadowOf(service).isStoppedBySelf());
		tick();
		assertTrue(shadowOf(service).isStoppedBySelf());
		tick();
		assertSaved(-2000, -2, -2, -2, -2, -2);
	}

	@Test
	public void aRecreatedServiceResumesFromTheLastSavedTick() {
		MyService killed = start(10000, 10, 10, 10, 10, 10);
		// START_STICKY lets the system recreate the service after its process dies.
		assertEquals(Service.START_STICKY, killed.onStartCommand(null, 0, 2));
		tick();
		tick();
		killed.stopTimer(); // the process dies with its pending tick
		// The new instance reads the 8000 and 8 saved after two ticks, so one more tick gives 7000
		// and 7 rather than restarting from 10000.
		Robolectric.buildService(MyService.class).create().startCommand(0, 1);
		tick();
		assertSaved(7000, 7, 7, 7, 7, 7);
	}

	@Test
	public void stopTimerCancelsThePendingTick() {
		MyService service = start(5000, 5, 5, 5, 5, 5);
		// Called before any tick runs, so nothing is ever decremented.
		service.stopTimer();
		tick();
		assertSaved(5000, 5, 5, 5, 5, 5);
	}

	@Test
	public void anExceptionInATickStopsTheServiceWithoutAnotherTick() {
		// A String under an int key makes getInt throw ClassCastException; start sets only the
		// first two keys, so this value survives, and TimeInMilis staying 5000 shows the failing
		// tick did not save it.
		prefs.edit().putString("healthTimer", "not a number").commit();
		MyService service = start(5000, 5);
		tick();
		assertTrue(shadowOf(service).isStoppedBySelf());
		tick();
		assertEquals(5000, prefs.getInt("TimeInMilis", 0));
	}
}
