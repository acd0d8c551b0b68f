/*
 * Books taxis end to end through the main screen and cancels them from the bookings list. fillIn
 * fills the pickup from a stub GPS fix and reverse geocode, then picks a drop-off through
 * AddressTest. book saves a name so that Book Now goes straight through, and booked waits for the
 * map activity to start and returns the first job. The tests then compare the in-memory jobs, the
 * rows read back through DbAdapter, the notification text and the alerts from the dispatch stub.
 */
package com.privalio.taxipickup.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import start.Host;
import stubs.DispatchServer;

/** Book Now end to end and cancelling a booking. */
public class BookingTest extends AppTestBase
{
	static final String QUEEN = "10 Queen Street, Auckland";

	static void fillIn(MainActivity main, Variables vars)
	{
		Host.geocoderAnswers(QUEEN, -36.85, 174.764);
		Host.gpsFix(-36.85, 174.764);
		// Polls vars.pickupTextual rather than the view, so that the reverse geocode has reached
		// the shared state before the drop-off is entered.
		Host.waitFor("pickup", () -> QUEEN.equals(vars.pickupTextual));
		AddressTest.enterAddress(main, R.id.layoutDropoff, "sky", AddressTest.SKY);
	}

	static Job book(MainActivity main, Variables vars)
	{
		fillIn(main, vars);
		// With a name saved in preferences, Book Now asks no name in these tests.
		Preferences.SaveValue(main, "bookingNamePref", "Ann Smith");
		main.findViewById(R.id.bBookNow).performClick();
		return booked(vars);
	}

	static Job booked(Variables vars)
	{
		// peek waits without consuming the start; getNextStartedActivity then consumes it, so a
		// later check sees only newer starts.
		Host.waitFor("the map", () -> shadowOf(Host.app()).peekNextStartedActivity() != null);
		assertEquals(LocationMapActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		return vars.jobs.get(0);
	}

	static String notification()
	{
		NotificationManager manager = (NotificationManager)Host.app().getSystemService(NotificationManager.class);
		// The text is read by the one NOTIFICATION_ID, so only the latest notification under that
		// id is seen.
		return shadowOf(shadowOf(manager).getNotification(Notifications.NOTIFICATION_ID)).getContentText().toString();
	}

	@Test
	public void bookNowAsksNameAndPhoneThenBooksAndOpensTheMap()
	{
		MainActivity main = startMain();
		fillIn(main, vars);
		// An empty phone preference makes Book Now prompt for the phone after the name.
		Preferences.SaveValue(main, "phoneNumberPref", "");
		main.findViewById(R.id.bBookNow).performClick();
		Host.run();
		AlertDialog prompt = alert("Enter your name");
		((EditText)prompt.findViewById(R.id.textInput)).setText("Ann Smith");
		press(prompt, OK);
		prompt = alert("Enter your phone number");
		((EditText)prompt.findViewById(R.id.textInput)).setText("6421123456");
		press(prompt, OK);
		Job job = booked(vars);
		assertSame(job, vars.activeJob);
		assertEquals(Job.STATE_CREATED, job.state);
		assertEquals("Ann Smith,6421123456," + QUEEN + "," + AddressTest.SKY,
				job.name + "," + job.phoneNumber + "," + job.pickupAddress + "," + job.dropOffAddress);
		List<Job> stored = stored(vars);
		assertEquals(1, stored.size());
		// The stored job is a different object read from the database, so the two are compared by
		// toString.
		assertEquals(job.toString(), stored.get(0).toString());
		assertEquals("Your pickup request has been created", notification());
	}

	@Test
	public void aRefusedBookingCanBeTriedAgain()
	{
		MainActivity main = startMain();
		fillIn(main, vars);
		Preferences.SaveValue(main, "bookingNamePref", "Ann Smith");
		// Resetting the dispatch stub after sign-in makes it refuse the booking, as both alerts in
		// this test show.
		DispatchServer.reset();
		main.findViewById(R.id.bBookNow).performClick();
		press(alert("Could not book job"), OK);
		// Clearing the dialog record makes the second alert wait for a new dialog instead of
		// matching the first one again.
		ShadowAlertDialog.reset();
		main.findViewById(R.id.bBookNow).performClick();
		alert("Could not book job");
	}

	static BookingActivity openList(MainActivity main)
	{
		main.findViewById(R.id.header_ivBookings).performClick();
		return (BookingActivity)Host.follow();
	}

	/**
	 * The context menu shows as an alert dialog. In these tests entry 0 opens the job and entry 1
	 * asks to cancel it.
	 */
	static void rowMenu(BookingActivity list, int row, int entry)
	{
		ListView rows = list.findViewById(R.id.jobsList);
		rows.showContextMenuForChild(rows.getChildAt(row));
		Host.run();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		Host.run();
	}

	/**
	 * Reads through a fresh DbAdapter, so it sees what was persisted rather than vars.jobs.
	 */
	static List<Job> stored(Variables vars)
	{
		DbAdapter db = new DbAdapter(vars);
		List<Job> jobs = db.getAllJobs();
		db.close();
		return jobs;
	}

	@Test
	public void cancelFromTheListAsksTheServerThenDeletes()
	{
		MainActivity main = startMain();
		book(main, vars);
		BookingActivity list = openList(main);
		rowMenu(list, 0, 1);
		press(alert("Cancel Booking"), OK);
		// The cancel must empty both the in-memory list and the database before the count label is
		// checked.
		Host.waitFor("the cancel", () -> vars.jobs.isEmpty() && stored(vars).isEmpty());
		Host.run();
		assertEquals("No Bookings.", ((TextView)list.findViewById(R.id.tJobCount)).getText().toString());
		assertEquals(null, vars.activeJob);
	}

	@Test
	public void cancellingAnotherBookingKeepsTheActiveOne()
	{
		MainActivity main = startMain();
		book(main, vars);
		fillIn(main, vars);
		main.findViewById(R.id.bBookNow).performClick();
		// A second Book Now while a job exists asks for confirmation with "Multiple bookings".
		press(alert("Multiple bookings"), OK);
		Host.waitFor("the second booking", () -> vars.jobs.size() == 2 && shadowOf(Host.app()).getNextStartedActivity() != null);
		Job active = vars.activeJob;
		BookingActivity list = openList(main);
		// Row order is not assumed; the row chosen is the one whose job is not active.
		rowMenu(list, vars.jobs.get(0) == active ? 1 : 0, 1);
		press(alert("Cancel Booking"), OK);
		Host.waitFor("the cancel", () -> vars.jobs.size() == 1);
		assertSame(active, vars.activeJob);
	}

	@Test
	public void aRefusedCancelAlertsAndAFinishedJobIsDeletedLocally()
	{
		MainActivity main = startMain();
		Job job = book(main, vars);
		BookingActivity list = openList(main);
		// The stub marks the job cancelled on the server, so the cancel request is refused and the
		// job stays local.
		DispatchServer.dispatch(job.id, Job.STATE_CANCELLED, 0, 0, 0);
		rowMenu(list, 0, 1);
		press(alert("Cancel Booking"), OK);
		AlertDialog refused = alert("Unable to cancel job");
		assertEquals("Job 1 is already finished.", shadowOf(refused).getMessage().toString());
		press(refused, OK);
		assertEquals(1, vars.jobs.size());

		// After a poll brings the cancelled state in, the row's own delete button removes the job
		// from memory and from the database without asking the server.
		JobStatusTest.poll(job, Job.STATE_CANCELLED);
		ListView rows = list.findViewById(R.id.jobsList);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.delete).performClick();
		assertTrue(vars.jobs.isEmpty());
		assertEquals(0, stored(vars).size());
	}
}
