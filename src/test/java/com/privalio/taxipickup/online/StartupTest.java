/*
 * Launches SplashActivity under different stored bookings, GPS states and update-server answers,
 * and checks where start-up ends. Host.launch creates the manifest's services and the activity,
 * Host.follow waits for the next activity the app starts and opens it, and dialogs are answered
 * through alert and press.
 */
package com.privalio.taxipickup.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.Set;

import start.Host;
import stubs.UpdateServer;

/** Start-up and NotificationEntryActivity. */
public class StartupTest extends AppTestBase
{
	@Test
	public void startsOnTheMainScreenWithNoBookings()
	{
		// With nothing stored, start-up makes one update-server request and keeps the telephony
		// line number as the phone preference.
		MainActivity main = startMain();
		assertNotNull(Host.service(ConnectionService.class));
		assertEquals(1, UpdateServer.requests());
		assertEquals(Host.LINE_NUMBER, Preferences.GetString(main, Preferences.KEY_PHONE_NUMBER));
		assertEquals("President Taxis", ((TextView)main.findViewById(R.id.preferredCompany)).getText().toString());
		assertEquals(0, vars.jobs.size());
	}

	@Test
	public void storedBookingsOpenTheBookingsScreenAndOldOnesAreDropped()
	{
		vars.mDbHelper.insertJob(vars, job(5, 1));
		// A booking 91 days back must be dropped from memory and the database, leaving only job 5.
		vars.mDbHelper.insertJob(vars, job(6, -91));
		Host.launch(SplashActivity.class);
		assertTrue(Host.follow() instanceof BookingActivity);
		assertEquals(1, vars.jobs.size());
		assertEquals(5, vars.jobs.get(0).id);
		assertEquals(1, vars.mDbHelper.getAllJobs().size());
	}

	/**
	 * A created job whose time is moved by the given number of days; a negative count moves it
	 * back.
	 */
	private static Job job(int id, int days)
	{
		Job job = new Job(id);
		job.state = Job.STATE_CREATED;
		job.time.add(Calendar.DAY_OF_MONTH, days);
		return job;
	}

	@Test
	public void leavingAndComingBackDuringStartUpRunsItOnce()
	{
		// Threads alive before the launch, so a startupThread left by an earlier test is not
		// awaited.
		Set<Thread> earlier = Thread.getAllStackTraces().keySet();
		SplashActivity splash = Host.launch(SplashActivity.class);
		Instrumentation host = new Instrumentation();
		host.callActivityOnPause(splash);
		host.callActivityOnResume(splash);
		assertTrue(Host.follow() instanceof MainActivity);
		// getAllStackTraces lists only live threads, so this waits until each new startupThread
		// has ended; after that no second activity may have been queued.
		Host.waitFor("the start-up to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("startupThread") && !earlier.contains(t)));
		Host.run();
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
	}

	@Test
	public void gpsOffPromptsAndStartUpGoesOnOnceItIsOn()
	{
		Host.setGps(false);
		// setup creates, starts and resumes the splash directly, so the controller can later pause
		// and resume it as a return from settings.
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		press(alert("GPS Status"), OK);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(Host.app()).getNextStartedActivity().getAction());
		Host.setGps(true);
		splash.pause().resume();
		assertTrue(Host.follow() instanceof MainActivity);
	}

	@Test
	public void gpsStillOffOnReturnEndsTheStartUp()
	{
		Host.setGps(false);
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		press(alert("GPS Status"), OK);
		splash.pause().resume();
		// Returning with GPS still off shows GPS Error, whose OK must finish the splash.
		press(alert("GPS Error"), OK);
		assertTrue(splash.get().isFinishing());
	}

	@Test
	public void newerVersionYesOpensTheStore()
	{
		UpdateServer.setVersionsFile("com.privalio.taxipickup.online,2.0,MARKET");
		SplashActivity splash = Host.launch(SplashActivity.class);
		press(alert("Upgrade Available"), OK);
		// The store intent is read only once the splash finishes.
		Host.waitFor("the store", () -> splash.isFinishing());
		Intent store = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals("market://details?id=com.privalio.taxipickup.online", store.getDataString());
	}

	@Test
	public void newerVersionNoGoesOn()
	{
		// 1.1 must still count as newer, since the alert shows; cancelling lets start-up go on.
		UpdateServer.setVersionsFile("com.privalio.taxipickup.online,1.1,MARKET");
		Host.launch(SplashActivity.class);
		press(alert("Upgrade Available"), CANCEL);
		assertTrue(Host.follow() instanceof MainActivity);
	}

	@Test
	public void aNotificationTapOpensTheEntryWhichRefreshesTheNotificationAndCloses() throws Exception
	{
		vars.mDbHelper.insertJob(vars, job(5, 1));
		Host.launch(SplashActivity.class);
		assertTrue(Host.follow() instanceof BookingActivity);
		NotificationManager manager = (NotificationManager)Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Sending the content intent queues the activity it targets, which follow then opens.
		shadowOf(manager).getNotification(Notifications.NOTIFICATION_ID).contentIntent.send();
		Activity entry = Host.follow();
		assertTrue(entry instanceof NotificationEntryActivity);
		assertTrue(entry.isFinishing());
		Notification posted = shadowOf(manager).getNotification(Notifications.NOTIFICATION_ID);
		// The entry reposts the notification under the same id, with the text No notifications.
		assertEquals("No notifications", shadowOf(posted).getContentText().toString());
	}
}
