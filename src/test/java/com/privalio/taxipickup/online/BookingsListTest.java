/*
 * Checks the bookings list screen against jobs that are written straight into the database before
 * launch. The splash screen then leads to BookingActivity. Helpers build each row's view from the
 * adapter to read the visible fields and the checked background, tap rows, and pick options-menu
 * entries through a RoboMenu built on the screen. The tests cover sorting, the count line,
 * expanding a row, deleting one row or the checked rows, the row menu and header navigation, and
 * keeping the active job.
 */
package com.privalio.taxipickup.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import start.Host;

/** The bookings list. */
public class BookingsListTest extends AppTestBase
{
	private static final long HOUR = 3_600_000;

	private void store(int id, int state, long fromNow, int fare)
	{
		Job job = new Job(id);
		job.state = state;
		job.name = "Job " + id;
		// Times are set relative to now, so the "in" and "ago" labels and the expired count stay
		// the same on every run.
		job.time.setTimeInMillis(System.currentTimeMillis() + fromNow);
		job.pickupAddress = "Pickup " + id;
		job.fare = fare;
		DbAdapter db = new DbAdapter(vars);
		db.insertJob(vars, job);
		db.close();
	}

	static void menu(Activity screen, String title)
	{
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		// Titles are matched exactly, and the test fails if no entry has the given title.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
			{
				screen.onOptionsItemSelected(menu.getItem(i));
				Host.run();
				return;
			}
		fail("no menu entry " + title);
	}

	private static String row(ListView rows, int i, int field)
	{
		TextView text = view(rows, i).findViewById(field);
		// Hidden fields read as empty, so the expected strings show which fields a row leaves out.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	private static View view(ListView rows, int i)
	{
		return rows.getAdapter().getView(i, null, rows);
	}

	private static void tap(ListView rows, int i)
	{
		rows.performItemClick(view(rows, i), i, i);
		Host.run();
	}

	private static boolean checked(ListView rows, int i)
	{
		View row = view(rows, i);
		// A row counts as checked only when its background is a light-gray ColorDrawable.
		return row.getBackground() instanceof ColorDrawable && ((ColorDrawable)row.getBackground()).getColor() == Color.LTGRAY;
	}

	@Test
	public void theListShowsSortsCountsAndDeletes()
	{
		// Two and a half hours ahead shows as "(in 2 hours)", 36 hours either way as one day, and
		// a fare of 25 as "$25.00".
		store(11, Job.STATE_CREATED, 5 * HOUR / 2, 25);
		store(12, Job.STATE_COMPLETED, -36 * HOUR, 0);
		store(13, Job.STATE_UNAVAILABLE, 36 * HOUR, 0);
		Host.launch(SplashActivity.class);
		BookingActivity list = (BookingActivity)Host.follow();
		ListView rows = list.findViewById(R.id.jobsList);
		TextView count = list.findViewById(R.id.tJobCount);

		// The completed and the unavailable job count as expired; the created one does not.
		assertEquals("3 Bookings (2 Expired):", count.getText().toString());
		// The completed row sorts first and shows only its status until a tap expands it to show
		// the pickup and time.
		assertEquals("Completed,,,", row(rows, 0, R.id.status) + "," + row(rows, 0, R.id.pickup) + "," + row(rows, 0, R.id.timeAway) + "," + row(rows, 0, R.id.jobFare));
		assertEquals("Created,Pickup 11,(in 2 hours),$25.00", row(rows, 1, R.id.status) + "," + row(rows, 1, R.id.pickup) + "," + row(rows, 1, R.id.timeAway) + "," + row(rows, 1, R.id.jobFare));
		assertEquals("Unavailable,(in 1 day)", row(rows, 2, R.id.status) + "," + row(rows, 2, R.id.timeAway));
		tap(rows, 0);
		assertEquals("Pickup 12,(1 day ago)", row(rows, 0, R.id.pickup) + "," + row(rows, 0, R.id.timeAway));

		// The row's delete button removes the job at once, with no confirmation, from both the
		// list and the database.
		view(rows, 0).findViewById(R.id.delete).performClick();
		Host.run();
		assertEquals("2 Bookings (1 Expired):", count.getText().toString());
		assertEquals(2, BookingTest.stored(vars).size());

		// The first Delete starts check mode. Row 0 is tapped twice, so it ends unchecked and only
		// row 1, the unavailable job, is checked.
		menu(list, "Delete");
		tap(rows, 0);
		tap(rows, 1);
		tap(rows, 0);
		assertFalse(checked(rows, 0));
		assertTrue(checked(rows, 1));
		// The second Delete asks for confirmation under "Checked Items"; after OK only job 11 is
		// left, and the count drops its expired part at zero.
		menu(list, "Delete");
		press(alert("Checked Items"), OK);
		assertEquals("1 Bookings:", count.getText().toString());
		assertEquals(11, BookingTest.stored(vars).get(0).id);
	}

	@Test
	public void rowMenuAndNavigation()
	{
		store(11, Job.STATE_CREATED, 2 * HOUR, 25);
		Host.launch(SplashActivity.class);
		BookingActivity list = (BookingActivity)Host.follow();
		BookingTest.rowMenu(list, 0, 0);
		// Row menu entry 0 starts an activity that carries the job id as the int extra "job".
		assertEquals(11, shadowOf(list).getNextStartedActivity().getIntExtra("job", 0));
		menu(list, "Log");
		assertEquals(LogActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		menu(list, "Map");
		assertEquals(LocationMapActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		menu(list, "Home");
		assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		list.findViewById(R.id.header_ivHome).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		new Header(list).findViewById(R.id.header_ivBookings).performClick();
		assertEquals(BookingActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deletingAFinishedRowKeepsTheActiveJob()
	{
		store(11, Job.STATE_CREATED, 2 * HOUR, 25);
		store(12, Job.STATE_COMPLETED, -36 * HOUR, 0);
		Host.launch(SplashActivity.class);
		BookingActivity list = (BookingActivity)Host.follow();
		// Launching with a created job makes it the active job. Deleting the completed row, which
		// sorts first, must leave that job in place.
		Job active = vars.activeJob;
		assertEquals(11, active.id);
		view(list.findViewById(R.id.jobsList), 0).findViewById(R.id.delete).performClick();
		Host.run();
		assertEquals(1, vars.jobs.size());
		assertEquals(active, vars.activeJob);
	}
}
