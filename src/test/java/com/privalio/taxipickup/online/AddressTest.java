/*
 * Drives the pickup and drop-off address dialogs the way a person would, then checks what the app
 * keeps in the shared Variables. suggest opens a row's dialog and types until suggestions arrive,
 * tap clicks one and checks that its geocode flag is set, and pick waits for that flag to clear
 * before pressing OK. okWhileGeocoding presses OK before the geocode returns, with a watchdog so
 * that a blocked main thread fails the test instead of hanging it. Further tests cover typed
 * addresses, a failed geocode, airport pickups, GPS fixes and Restore GPS, and
 * Misc.getBetterLocation.
 */
package com.privalio.taxipickup.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavavia.common.Misc;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import start.Host;
import stubs.StubServers;

/** Pickup address, drop-off, GPS pickup and Restore GPS. */
public class AddressTest extends AppTestBase
{
	static final String SKY = "Sky Tower, Victoria Street West, Auckland, New Zealand";
	static final String BRITOMART = "Britomart, Auckland CBD, Auckland, New Zealand";

	/**
	 * The row is the layout id whose click opens the dialog; the tests pass R.id.layoutPickup or
	 * R.id.layoutDropoff.
	 */
	static void enterAddress(MainActivity main, int row, String typed, String suggestion)
	{
		pick(main, row, suggest(main, row, typed), suggestion);
	}

	static AlertDialog suggest(MainActivity main, int row, String typed)
	{
		main.findViewById(row).performClick();
		// The click only queues the dialog, so Host.run lets it show before getLatestAlertDialog
		// reads it.
		Host.run();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		AutoCompleteTextView input = dialog.findViewById(R.id.textInput);
		input.setText(typed);
		// Suggestions load asynchronously, so tap can only find its item after the adapter holds
		// at least one entry.
		Host.waitFor("suggestions", () -> input.getAdapter().getCount() > 0);
		return dialog;
	}

	static void pick(MainActivity main, int row, AlertDialog dialog, String suggestion)
	{
		String flag = tap(main, row, dialog, suggestion);
		// The flag is a private field of MainActivity, read reflectively. It also clears when the
		// geocode fails, which lets the failed-geocode test get through pick.
		Host.waitFor("geocode", () -> !(Boolean)ReflectionHelpers.getField(main, flag));
		press(dialog, OK);
	}

	/** Taps the suggestion, which starts its geocode; returns the name of the flag that is set while it is on its way. */
	static String tap(MainActivity main, int row, AlertDialog dialog, String suggestion)
	{
		AutoCompleteTextView input = dialog.findViewById(R.id.textInput);
		input.showDropDown();
		// The scan has no upper bound, so the suggestion must be in the adapter or getItem is
		// called past the end.
		int i = 0;
		while (!input.getAdapter().getItem(i).equals(suggestion))
			i++;
		// The click goes through the popup's own ListView so the widget's item-click handling
		// runs, as it would for a real tap.
		ListView list = ((ListPopupWindow)ReflectionHelpers.getField(input, "mPopup")).getListView();
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		// Any row other than the pickup row is treated as drop-off.
		String flag = row == R.id.layoutPickup ? "waitingOnPickup" : "waitingOnDropoff";
		// The flag must already be set when the click returns, which shows that the geocode starts
		// at the tap and not at OK.
		assertTrue(ReflectionHelpers.getField(main, flag));
		return flag;
	}

	/** OK at once after the tap, as a quick person presses it; a wait for the geocode there would hold the main thread for good, so a watchdog ends it after 10 s and the test fails. */
	static void okWhileGeocoding(MainActivity main, int row, String typed, String suggestion)
	{
		AlertDialog dialog = suggest(main, row, typed);
		String flag = tap(main, row, dialog, suggestion);
		AtomicBoolean held = new AtomicBoolean();
		// If OK is still blocked after 10 s, the watchdog records that and clears the flag
		// reflectively, so a loop waiting on it ends, press returns and the assertion below fails.
		Thread watchdog = new Thread(() -> {
			try { Thread.sleep(10000); } catch (InterruptedException e) { return; }
			held.set(true);
			ReflectionHelpers.setField(main, flag, false);
		});
		watchdog.start();
		press(dialog, OK);
		// When OK returned in time, the interrupt cuts the sleep short and the catch returns
		// without setting held.
		watchdog.interrupt();
		assertFalse("OK waited on the main thread for the geocode", held.get());
	}

	static String text(MainActivity main, int id)
	{
		return ((TextView)main.findViewById(id)).getText().toString();
	}

	@Test
	public void aChosenStreetSuggestionIsGeocodedAndKept()
	{
		MainActivity main = startMain();
		enterAddress(main, R.id.layoutPickup, "sky", SKY);
		// A pause and resume cycle must not replace the chosen address or its coordinates.
		Instrumentation host = new Instrumentation();
		host.callActivityOnPause(main);
		host.callActivityOnResume(main);
		assertEquals(SKY, text(main, R.id.addressPickup));
		assertEquals(-36.8485, vars.location.getLatitude(), 1e-6);
		assertEquals(174.7622, vars.location.getLongitude(), 1e-6);
		// Picking an address switches the pickup to manual mode.
		assertTrue(vars.manualAddressMode);
	}

	@Test
	public void okTakesTheGeocodeWhenItComesWithoutWaitingForIt()
	{
		MainActivity main = startMain();
		okWhileGeocoding(main, R.id.layoutPickup, "sky", SKY);
		// OK returned before the answer arrived, so polling here shows the geocode is still
		// applied after the dialog has closed.
		Host.waitFor("pickup location", () -> vars.location != null && vars.location.getLatitude() == -36.8485);
		assertEquals(SKY, text(main, R.id.addressPickup));
		okWhileGeocoding(main, R.id.layoutDropoff, "brito", BRITOMART);
		Host.waitFor("drop-off location", () -> vars.dropOffLocation != null);
		assertEquals(-36.8443, vars.dropOffLocation.getLatitude(), 1e-6);
	}

	@Test
	public void aTypedPickupIsLookedUpOnOk()
	{
		MainActivity main = startMain();
		main.findViewById(R.id.layoutPickup).performClick();
		Host.run();
		AlertDialog typed = ShadowAlertDialog.getLatestAlertDialog();
		((AutoCompleteTextView)typed.findViewById(R.id.textInput)).setText(SKY);
		press(typed, OK);
		Host.waitFor("pickup location", () -> vars.location != null && vars.location.getLatitude() == -36.8485);
	}

	@Test
	public void aFailedGeocodeLeavesThePickupUnknown()
	{
		MainActivity main = startMain();
		AlertDialog dialog = suggest(main, R.id.layoutPickup, "sky");
		// Stopping the stubs after the suggestions have loaded makes only the geocode fail.
		StubServers.stop();
		pick(main, R.id.layoutPickup, dialog, SKY);
		assertEquals(SKY, text(main, R.id.addressPickup));
		// The text stays, but with no coordinates Book Now shows the "Location Not Found" alert.
		main.findViewById(R.id.bBookNow).performClick();
		alert("Location Not Found");
	}

	@Test
	public void airportPickupNeedsAFlightNumber()
	{
		MainActivity main = startMain();
		main.findViewById(R.id.layoutPickup).performClick();
		Host.run();
		// The Airport button opens a second dialog. The Host.run after the city choice lets that
		// selection's work finish before the terminal and baggage are set.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonAirport).performClick();
		Host.run();
		AlertDialog airport = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner)airport.findViewById(R.id.spinnerCity)).setSelection(1);
		Host.run();
		((Spinner)airport.findViewById(R.id.spinnerTerminal)).setSelection(1);
		((Spinner)airport.findViewById(R.id.spinnerBaggage)).setSelection(1);
		EditText flight = airport.findViewById(R.id.textFlightNumber);
		// "n" is refused with a toast and the dialog stays open; "nz5" is accepted and stored in
		// upper case.
		flight.setText("n");
		press(airport, OK);
		assertEquals("Please enter a valid flight number!", ShadowToast.getTextOfLatestToast());
		assertTrue(airport.isShowing());
		flight.setText("nz5");
		press(airport, OK);
		assertFalse(airport.isShowing());
		assertEquals("Auckland Airport", text(main, R.id.addressPickup));
		// The details string joins terminal, flight number and bag count with " || ".
		assertEquals("Domestic Terminal || Flight Number: NZ5 || 1 bag", vars.airportDetails);
		assertTrue(vars.pickupIsAirport);
		assertEquals(View.VISIBLE, main.findViewById(R.id.bRestoreGPS).getVisibility());
	}

	@Test
	public void dropOffFromASuggestionIsGeocodedAndATypedOneIsUnknown()
	{
		MainActivity main = startMain();
		enterAddress(main, R.id.layoutDropoff, "brito", BRITOMART);
		assertEquals(BRITOMART, text(main, R.id.addressDropOff));
		assertEquals(BRITOMART, vars.dropOffLocationText);
		assertEquals(-36.8443, vars.dropOffLocation.getLatitude(), 1e-6);
		assertEquals(174.7676, vars.dropOffLocation.getLongitude(), 1e-6);

		// Unlike a pickup, a typed drop-off is not looked up on OK, so its location stays null.
		main.findViewById(R.id.layoutDropoff).performClick();
		Host.run();
		AlertDialog typed = ShadowAlertDialog.getLatestAlertDialog();
		((AutoCompleteTextView)typed.findViewById(R.id.textInput)).setText("Hamilton East");
		press(typed, OK);
		assertEquals("Hamilton East", text(main, R.id.addressDropOff));
		assertNull(vars.dropOffLocation);
	}

	/**
	 * second places the fix on the elapsed-realtime clock in 20 s steps (0 is now, 1 is +20 s, 2
	 * is +40 s), while time sets the wall-clock time separately.
	 */
	private static Location fix(double lat, double lng, float accuracy, long time, int second)
	{
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(accuracy);
		fix.setTime(time);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + second * 20_000_000_000L);
		return fix;
	}

	@Test
	public void gpsFillsThePickupAndRestoreGpsReturnsToIt()
	{
		MainActivity main = startMain();
		// The stub geocoder's answer must be registered before the fix, because the fix triggers
		// the reverse geocode that fills the pickup line.
		Host.geocoderAnswers("10 Queen Street, Auckland", -36.85, 174.764);
		Host.gpsFix(-36.85, 174.764);
		Host.waitFor("pickup line", () -> text(main, R.id.addressPickup).equals("10 Queen Street, Auckland"));
		assertEquals(-36.85, vars.location.getLatitude(), 1e-6);

		// AsyncTask work is held until runAll, so the reverse geocode for the new fix is still
		// pending while a manual address is entered. The asserts then show that the late result
		// does not overwrite the manual pickup.
		PausedExecutorService geocoding = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(geocoding);
		shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix(-36.8443, 174.7676, 5, System.currentTimeMillis(), 2));
		Host.run();
		enterAddress(main, R.id.layoutPickup, "sky", SKY);
		geocoding.runAll();
		Host.run();
		assertEquals(SKY, text(main, R.id.addressPickup));
		assertEquals(View.GONE, main.findViewById(R.id.iLocation).getVisibility());

		// Restore GPS goes back to the last fix at the second fix's coordinates. Its reverse
		// geocode runs on the paused executor and needs runAll; manual mode, the location icon and
		// the button then flip back.
		Host.geocoderAnswers("1 Britomart Place, Auckland", -36.8443, 174.7676);
		main.findViewById(R.id.bRestoreGPS).performClick();
		geocoding.runAll();
		Host.waitFor("pickup line", () -> text(main, R.id.addressPickup).equals("1 Britomart Place, Auckland"));
		assertFalse(vars.manualAddressMode);
		assertEquals(-36.8443, vars.location.getLatitude(), 1e-6);
		assertEquals(View.VISIBLE, main.findViewById(R.id.iLocation).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.bRestoreGPS).getVisibility());
	}

	@Test
	public void theBetterFixIsKept()
	{
		long now = System.currentTimeMillis();
		// The 5 m fix beats a 500 m fix taken a minute earlier, but a 500 m fix three minutes
		// newer still wins.
		Location good = fix(-36.85, 174.764, 5, now, 1);
		Location worseOlder = fix(-36.9, 174.8, 500, now - 60_000, 0);
		Location worseMuchNewer = fix(-36.9, 174.8, 500, now + 3 * 60_000, 2);
		assertSame(good, Misc.getBetterLocation(worseOlder, good));
		assertSame(worseMuchNewer, Misc.getBetterLocation(worseMuchNewer, good));
	}
}
