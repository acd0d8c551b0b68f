/*
 * Robolectric tests for the main screen. Each one starts the app through AppTestBase helpers,
 * drives views or dialogs, and calls Host.run so posted main-thread work finishes before
 * asserting. They cover sign-in with the device id, the first-run company chooser, the passenger,
 * time and notes dialogs, and the call button. They also cover Progress dialogs used from another
 * thread and the double-back disconnect, which relaunches MainActivity with an EXIT extra. The
 * pickup-time test changes the default time zone and restores it in finally, because later tests
 * depend on it.
 */
package com.privalio.taxipickup.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.privalio.servercomms.PickupAPI;
import com.privalio.servercomms.PickupAuthenticationResponse;
import com.quavavia.common.Misc;
import com.quavavia.common.Progress;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import start.Host;

/** The main screen: sign-in, company chooser, passengers, time, notes, call, disconnect. */
public class MainScreenTest extends AppTestBase
{
	private static String text(Activity activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/**
	 * Finds views by their visible text and clicks the first match. If no view carries the label,
	 * found.get(0) throws instead of the test silently passing.
	 */
	private static void click(Activity activity, String label)
	{
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		assertTrue(found.get(0).performClick());
		Host.run();
	}

	private static void clickOn(Activity activity, int id)
	{
		assertTrue(activity.findViewById(id).performClick());
		Host.run();
	}

	@Test
	public void signsInWithTheDeviceId()
	{
		MainActivity main = startMain();
		// The stored token must equal the one the API hands out for the host's device id.
		assertEquals(((PickupAuthenticationResponse)PickupAPI.authenticate(Host.DEVICE_ID)).getToken(), Preferences.getAuthToken(main));
	}

	@Test
	public void companyChooserIsKeptAndNotShownAgain()
	{
		// Launching through SplashActivity on a fresh install is what makes the company chooser
		// appear on MainActivity.
		Host.launch(SplashActivity.class);
		MainActivity main = (MainActivity)Host.follow();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(chooser.isShowing());
		// Chooser item 1 stores company id "7" and shows that company's name on the main screen.
		shadowOf(chooser.getListView()).performItemClick(1);
		Host.run();
		assertEquals("7", Preferences.GetString(main, Preferences.KEY_PREFERRED_COMPANY));
		assertEquals("Discount Taxis", text(main, R.id.preferredCompany));
		MainActivity again = Host.launch(MainActivity.class);
		// The chooser is not shown on the second launch because the preferred company is already
		// saved.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Discount Taxis", text(again, R.id.preferredCompany));
	}

	@Test
	public void bookNowWithoutATokenAlerts()
	{
		// A blank device id makes sign-in yield no token, so Book Now must refuse with an alert.
		shadowOf((TelephonyManager)Host.app().getSystemService(Application.TELEPHONY_SERVICE)).setDeviceId("");
		Host.launch(SplashActivity.class);
		MainActivity main = (MainActivity)Host.follow();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
		Host.run();
		clickOn(main, R.id.bBookNow);
		alert("Cannot Book Job");
	}

	@Test
	public void passengerCountStepsAndClampsTypedValues()
	{
		MainActivity main = startMain();
		clickOn(main, R.id.layoutOptions);
		AlertDialog dialog = alert("Edit Number of Passengers");
		EditText value = dialog.findViewById(R.id.edit_text);
		assertEquals("1", value.getText().toString());
		// Worked through: the value starts at 1, minus keeps it at 1, then two presses of plus
		// give 3.
		dialog.findViewById(R.id.btn_minus).performClick();
		dialog.findViewById(R.id.btn_plus).performClick();
		dialog.findViewById(R.id.btn_plus).performClick();
		press(dialog, OK);
		assertEquals("3", text(main, R.id.tvPassengerCount));
		clickOn(main, R.id.layoutOptions);
		dialog = alert("Edit Number of Passengers");
		((EditText)dialog.findViewById(R.id.edit_text)).setText("150");
		press(dialog, OK);
		assertEquals("99", text(main, R.id.tvPassengerCount));
		assertEquals(99, vars.passengerCount);
	}

	@Test
	public void pickupTimeRefusesPastAndFarFutureTimes()
	{
		TimeZone zone = TimeZone.getDefault();
		// Picks a zone in which local time is noon. For example, at UTC hour 3 this gives GMT+9
		// and a local hour of 12. With that, 00:00 today is always in the past and 23:00 today is
		// always in the future, whatever the real clock says.
		int offset = 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
		try
		{
			MainActivity main = startMain();
			Calendar today = Calendar.getInstance();
			clickOn(main, R.id.layoutTime);
			Dialog dialog = latestDialog();
			DatePicker date = dialog.findViewById(R.id.pickupDatePicker);
			TimePicker time = dialog.findViewById(R.id.pickupTimePicker);
			time.setHour(0);
			time.setMinute(0);
			dialog.findViewById(R.id.bDateTimeOK).performClick();
			AlertDialog refused = alert("Error");
			assertEquals("Bookings cannot be made for before the current time.", shadowOf(refused).getMessage().toString());
			press(refused, OK);
			time.setHour(23);
			// Two years ahead passes the upper limit, so this pick is refused as well.
			date.updateDate(today.get(Calendar.YEAR) + 2, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
			dialog.findViewById(R.id.bDateTimeOK).performClick();
			refused = alert("Error");
			assertTrue(shadowOf(refused).getMessage().toString().startsWith("Bookings cannot be made more than 2 years"));
			press(refused, OK);
			// Back to today at 23:00, which lies within both limits, so the dialog closes and the
			// label shows that time.
			date.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
			dialog.findViewById(R.id.bDateTimeOK).performClick();
			Host.run();
			assertFalse(dialog.isShowing());
			today.set(Calendar.HOUR_OF_DAY, 23);
			today.set(Calendar.MINUTE, 0);
			assertEquals(Misc.Timestamp(today.getTime(), "E d MMM yy, h:mm a"), text(main, R.id.time));

			clickOn(main, R.id.layoutTime);
			dialog = latestDialog();
			((DatePicker)dialog.findViewById(R.id.pickupDatePicker)).updateDate(today.get(Calendar.YEAR) + 1, Calendar.FEBRUARY, 20);
			dialog.findViewById(R.id.bDateTimeOK).performClick();
			clickOn(main, R.id.layoutTime);
			assertEquals(today.get(Calendar.YEAR) + 1, ((DatePicker)latestDialog().findViewById(R.id.pickupDatePicker)).getYear());
		}
		finally
		{
			// Restored even if an assertion fails, so later tests run in the original zone.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void notesKeepTheTextAndTotalMobility()
	{
		MainActivity main = startMain();
		clickOn(main, R.id.layoutNotes);
		AlertDialog dialog = alert("Edit Notes");
		// Ticking Total Mobility is saved to preferences, and reopening the dialog shows both the
		// tick and the text again.
		dialog.findViewById(R.id.cbTotalMobility).performClick();
		((EditText)dialog.findViewById(R.id.textInput)).setText("Two suitcases");
		press(dialog, OK);
		assertTrue(Preferences.isTotalMobilityRequired(main));
		assertEquals("Two suitcases", text(main, R.id.comment));
		clickOn(main, R.id.layoutNotes);
		dialog = alert("Edit Notes");
		assertTrue(((CheckBox)dialog.findViewById(R.id.cbTotalMobility)).isChecked());
		assertEquals("Two suitcases", ((EditText)dialog.findViewById(R.id.textInput)).getText().toString());
	}

	@Test
	public void callDialsThePreferredCompanyOrAlertsWithoutTelephony()
	{
		MainActivity main = startMain();
		click(main, "Call");
		Intent call = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:095550102", call.getDataString());
		// Once the telephony feature is reported missing, Call shows an alert instead of starting
		// a dial intent.
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		click(main, "Call");
		alert("Telephone Not Available");
	}

	@Test
	public void progressDialogsCloseAfterAWorkerShowsThemAndCancelWhenAsked() throws Exception
	{
		MainActivity main = startMain();
		Progress fromWorker = new Progress(main);
		// Show, SetProgress and Close are called off the main thread. After join, Host.run flushes
		// the work they posted, and only then is the dialog expected to be closed.
		Thread worker = new Thread(() -> {
			fromWorker.Show("Please Wait...", "Booking Job...", false);
			fromWorker.SetProgress("Booking Job...", 50, false);
			fromWorker.Close();
		});
		worker.start();
		worker.join();
		Host.run();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Only checks that SetProgress returns when built with a ProgressBar and a null third
		// argument; nothing about the result is asserted.
		new Progress(main, new ProgressBar(main), null).SetProgress("Booking Job...", 50, true);
		Host.run();

		Progress cancellable = new Progress(main);
		// The extra true argument makes the dialog cancellable, so back on it sets
		// wasCancelledEarly.
		cancellable.Show("Please Wait...", "Booking Job...", false, true);
		ShadowDialog.getLatestDialog().onBackPressed();
		Host.run();
		assertTrue(cancellable.wasCancelledEarly());
	}

	@Test
	public void backTwiceDisconnects()
	{
		MainActivity main = startMain();
		// The first back shows a warning toast. After 4 s the window has lapsed, so the second
		// back only warns again (two toasts) and the third back, within the window, finishes.
		main.onBackPressed();
		assertEquals("Press again to disconnect", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		main.onBackPressed();
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		Intent exit = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
		assertTrue(exit.getBooleanExtra("EXIT", false));
		// Relaunching with the EXIT intent finishes at once and clears the auth token.
		MainActivity closed = Host.launch(MainActivity.class, exit);
		assertTrue(closed.isFinishing());
		assertNull(Preferences.getAuthToken(closed));
	}
}
