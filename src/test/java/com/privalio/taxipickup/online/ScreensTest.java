/*
 * Robolectric tests for the booking help pager, the log screen and the Info screen. The log test
 * adds and clears entries, and submits the log to the stub report server while it refuses and then
 * accepts. The log should be replaced only once a submission is accepted. The Info test reads the
 * shown text, then clicks the version row against different version files served by the stub
 * update server.
 */
package com.privalio.taxipickup.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import start.Host;
import stubs.ReportServer;
import stubs.UpdateServer;

/** Booking help, the log screen and Info. */
public class ScreensTest extends AppTestBase
{
	/**
	 * Same lookup as MainScreenTest.click: the first view whose text matches is clicked, and a
	 * missing label throws.
	 */
	private static void tap(Activity activity, String label)
	{
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		assertTrue(found.get(0).performClick());
		Host.run();
	}

	@Test
	public void bookingHelpPagesThroughFifteenPages()
	{
		tap(startMain(), "Help");
		// Fifteen images, in the order the pager must show them.
		MapTest.pageThrough(Host.follow(), R.drawable.help_main_0, R.drawable.help_main_10, R.drawable.help_main_11,
				R.drawable.help_main_20, R.drawable.help_main_21, R.drawable.help_main_30, R.drawable.help_main_31,
				R.drawable.help_main_32, R.drawable.help_main_40, R.drawable.help_main_41, R.drawable.help_main_50,
				R.drawable.help_main_51, R.drawable.help_main_52, R.drawable.help_main_53, R.drawable.help_main_54);
	}

	private static String log(Activity screen)
	{
		return MapTest.text(screen, R.id.tLabelLog);
	}

	private static void submit(Activity screen, String description)
	{
		tap(screen, "Submit");
		AlertDialog dialog = alert("Enter a description of the problem.");
		((EditText)dialog.findViewById(R.id.textInput)).setText(description);
		press(dialog, OK);
	}

	@Test
	public void logShowsRefreshesClearsAndIsClearedOnlyOnceTheServerTakesIt() throws Exception
	{
		MainActivity main = startMain();
		assertTrue(shadowOf(main).clickMenuItem(Variables.MENU_ID_LOG));
		Activity screen = Host.follow();
		// Waits because the log text is loaded after the screen opens.
		Host.waitFor("the log", () -> log(screen).contains("Application Started"));
		Functions.Log(vars, "Pickup set by hand.");
		// Two seconds of fake time let the screen refresh and pick up the new line.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(log(screen).contains("Pickup set by hand."));

		tap(screen, "Clear");
		assertFalse(log(screen).contains("Pickup set by hand."));
		assertTrue(log(screen).contains("Log Cleared."));

		// A description this short is refused before anything is sent.
		submit(screen, "too short");
		alert("Invalid Description");
		ReportServer.setAccepting(false);
		submit(screen, "The map froze after booking.");
		// The refused send still reaches the stub, so one report is recorded, but the log is kept.
		alert("Error Sending Log");
		assertEquals(1, ReportServer.reports().size());
		assertTrue(log(screen).contains("Log Cleared."));

		ReportServer.setAccepting(true);
		submit(screen, "The map froze after booking.");
		// Waits up to 20000 ms for two reports in total; index 1 is the accepted one.
		Map<String, String> report = ReportServer.await(2, 20000).get(1);
		assertEquals("The map froze after booking.", report.get("Description"));
		assertTrue(report.get("Log").contains("Log Cleared."));
		// The log is replaced with a new line only after the server has accepted the report.
		Host.waitFor("the log cleared", () -> !log(screen).contains("Log Cleared."));
		assertTrue(log(screen).contains("Log Submitted and Cleared."));
	}

	@Test
	public void infoShowsVersionAndPhoneAndTheVersionRowChecksForAnUpgrade()
	{
		startMain();
		InfoActivity info = Host.launch(InfoActivity.class);
		String screen = Host.describe(info);
		for (String shown : new String[] { "General", "Taxi Pickup Version", "v1.0", "Your Phone", Host.LINE_NUMBER })
			assertTrue(screen, screen.contains(shown));
		ListView rows = info.getListView();
		// Row 0 must not contact the update server; only row 1 starts a version check.
		int checks = UpdateServer.requests();
		shadowOf(rows).performItemClick(0);
		Host.run();
		assertEquals(checks, UpdateServer.requests());

		shadowOf(rows).performItemClick(1);
		assertTrue(shadowOf(alert("Taxi Pickup Version")).getMessage().toString().contains("is up to date"));

		// This file has no entry for the app's own package, so the check reports it as not found.
		UpdateServer.setVersionsFile("com.privalio.taxipickup.cheap,1.1,MARKET");
		shadowOf(rows).performItemClick(1);
		assertTrue(shadowOf(alert("Error")).getMessage().toString().contains("not found in the version check file"));

		// A newer version listed for this package opens its store page, and then Info finishes.
		UpdateServer.setVersionsFile("com.privalio.taxipickup.online,1.1,MARKET");
		shadowOf(rows).performItemClick(1);
		Host.waitFor("the store", () -> shadowOf(Host.app()).peekNextStartedActivity() != null);
		Intent store = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.privalio.taxipickup.online", store.getDataString());
		Host.waitFor("Info to close", info::isFinishing);
	}
}
