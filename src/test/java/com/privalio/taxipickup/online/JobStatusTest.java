/*
 * Robolectric tests for the job status screen and the connection service. The first test books a
 * job, opens it from the bookings list, and changes its state on the stub dispatch server. After
 * each change it advances the main looper through poll(). It then checks the row text and colours,
 * the cab details, the stored job and the latest notification. The second test checks the
 * service's foreground notification. It also checks that a shutdown broadcast leaves exactly one
 * unsent device-shutdown packet in the database.
 */
package com.privalio.taxipickup.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

import start.Host;
import stubs.DispatchServer;

/** The job status screen and the service's polling. */
public class JobStatusTest extends AppTestBase
{
	private static String text(JobStatusActivity status, int id)
	{
		return ((TextView)status.findViewById(id)).getText().toString();
	}

	private static int colour(JobStatusActivity status, int id)
	{
		return ((TextView)status.findViewById(id)).getCurrentTextColor();
	}

	/**
	 * Advances ten seconds of fake main-looper time so that any poll scheduled within that span
	 * fires. It then waits until the shared Job object has the expected state and no update in
	 * flight, and runs pending main-thread work. Checking isUpdating as well as state stops
	 * callers from reading the screen while an update is only half applied.
	 */
	static void poll(Job job, int state)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Host.waitFor("the update", () -> job.state == state && !job.isUpdating);
		Host.run();
	}

	@Test
	public void theStatusScreenFollowsThePolledJob()
	{
		MainActivity main = startMain();
		Job job = BookingTest.book(main, vars);
		BookingActivity list = BookingTest.openList(main);
		ListView rows = list.findViewById(R.id.jobsList);
		// Row 0 is the only booked job, so clicking it opens the status screen for the job
		// returned by book().
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		JobStatusActivity status = (JobStatusActivity)Host.follow();
		int enabled = status.getResources().getColor(R.color.cText);
		int disabled = status.getResources().getColor(R.color.cTextDisabled);

		assertTrue(status.findViewById(R.id.layoutPending).isEnabled());
		assertEquals(enabled, colour(status, R.id.tPending));
		assertEquals(disabled, colour(status, R.id.tDispatching));
		// Advances 650 ms so the pending row's timed text update runs. The expected text includes
		// the trailing two spaces exactly.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
		assertEquals("Pending.  ", text(status, R.id.tPending));

		DispatchServer.dispatch(job.id, Job.STATE_ALLOCATED, 42, -36.8485, 174.7622);
		poll(job, Job.STATE_ALLOCATED);
		assertEquals("Booking received,Cab dispatched", text(status, R.id.tPending) + "," + text(status, R.id.tDispatching));
		assertEquals("Cab Details:\nCab ID: 42\nLocation: -36.8485, 174.7622\n231m away", text(status, R.id.tCabDetails));
		assertTrue(status.findViewById(R.id.layoutCabDetails).isEnabled());
		assertEquals(enabled, colour(status, R.id.tCabDetails));
		// Reads the jobs persisted for vars, proving the polled state was saved and not only shown
		// on screen.
		assertEquals(Job.STATE_ALLOCATED, BookingTest.stored(vars).get(0).state);
		assertEquals("Your pickup request has been allocated", BookingTest.notification());

		BookingsListTest.menu(status, "BOOKINGS");
		// getNextStartedActivity consumes the recorded intent, so a later check in this test does
		// not see the same start again.
		assertEquals(BookingActivity.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());

		DispatchServer.dispatch(job.id, Job.STATE_COMPLETED, 42, -36.85, 174.764);
		poll(job, Job.STATE_COMPLETED);
		// Completion raises a "Job Details" alert; only after OK is pressed does the status screen
		// finish.
		press(alert("Job Details"), OK);
		assertTrue(status.isFinishing());
		assertEquals("Your pickup request has been completed", BookingTest.notification());
	}

	@Test
	public void theServiceRunsInTheForegroundAndQueuesShutdown()
	{
		startMain();
		ConnectionService service = Host.service(ConnectionService.class);
		assertEquals(Notifications.ONGOING_NOTIFICATION_MESSAGE,
				shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString());
		Host.app().sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
		// Host.run lets the broadcast receiver queue its packet before the database is read below.
		Host.run();
		DbAdapter db = new DbAdapter(vars);
		List<Packet> unsent = db.getAllUnsentPackets(vars);
		// The adapter is closed right after the read; the returned list is used only afterwards.
		db.close();
		assertEquals(1, unsent.size());
		assertEquals(Packet.COMMAND_DEVICE_SHUTDOWN, unsent.get(0).command);
	}
}
