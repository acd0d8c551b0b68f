/*
 * Robolectric tests of the cheap build's fare estimator and its hand-off to MainActivity, run
 * against stub dispatch and gazetteer services. The helpers form a shared sequence. choose waits
 * for autocomplete suggestions and picks the first one, atAirport builds an airport-to-tower
 * quote, and book presses Book and returns the intent sent to MainActivity. Fare lookups and
 * geocoding finish asynchronously, so checks on them go through Host.waitFor instead of asserting
 * at once. field reads private fields by reflection to check internal state.
 */
package com.privalio.taxipickup.cheap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.privalio.taxipickup.online.AppTestBase.alert;
import static com.privalio.taxipickup.online.AppTestBase.press;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.privalio.taxipickup.online.Job;
import com.privalio.taxipickup.online.MainActivity;
import com.privalio.taxipickup.online.Preferences;
import com.privalio.taxipickup.online.Variables;
import com.quavavia.common.HorizontalNumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

import start.CheapRunner;
import start.Host;
import stubs.DispatchServer;
import stubs.Gazetteer;

/** The cheap build: the fare estimate and the fare on the main screen. */
@RunWith(CheapRunner.class)
public class CheapTest
{
	private static final String SKY = "Sky Tower, Victoria Street West, Auckland, New Zealand";
	private static final String AIRPORT = "Auckland Airport, Auckland, New Zealand";
	private static final String BRITOMART = "Britomart, Auckland CBD, Auckland, New Zealand";

	@Before
	public void setUp() throws Exception
	{
		Host.setUp(true);
		DispatchServer.reset();
	}

	@After
	public void tearDown()
	{
		Host.tearDown();
	}

	@Test
	public void estimatesAFixedFareAndHandsItToTheMainScreen()
	{
		// Confirms the runner loaded the cheap build's package and not the online one.
		assertEquals("com.privalio.taxipickup.cheap", Host.app().getPackageName());
		// A controller is kept here, unlike in the other tests, so the activity can be recreated
		// below.
		ActivityController<CheapCabsEstimatorActivity> controller = Robolectric.buildActivity(CheapCabsEstimatorActivity.class).setup();
		CheapCabsEstimatorActivity estimator = controller.get();
		TextView price = estimator.findViewById(R.id.fareestimator_tvPriceEstimate);
		assertEquals("handelgotdbol.ttf", shadowOf(price.getTypeface()).getFontDescription().getFamilyName());
		atAirport(estimator);

		// The quoted fare and the enabled Book button must survive recreation without a new
		// lookup.
		estimator = controller.recreate().get();
		assertEquals("$49.00 (Fixed Price)", ((TextView)estimator.findViewById(R.id.fareestimator_tvPriceEstimate)).getText().toString());
		assertTrue(estimator.findViewById(R.id.fareestimator_ivBookNow).isEnabled());
		Intent handed = book(estimator);
		assertEquals(AIRPORT, handed.getStringExtra("pickup"));
		assertEquals(SKY, handed.getStringExtra("dropoff"));
		assertEquals(49, handed.getIntExtra("fare", 0));
		// The terminal picked in atAirport travels as its short name. MainActivity expands it to
		// "Domestic Terminal" in the comment field.
		assertEquals("Domestic", handed.getStringExtra("airport_term"));
		MainActivity main = Host.launch(MainActivity.class, handed);
		assertEquals("Domestic Terminal", ((TextView)main.findViewById(R.id.comment)).getText().toString());
	}

	@Test
	public void anEditDisablesBookAndAStreetPickupDropsTheTerminal()
	{
		CheapCabsEstimatorActivity estimator = Host.launch(CheapCabsEstimatorActivity.class);
		atAirport(estimator);
		AutoCompleteTextView pickup = estimator.findViewById(R.id.fareestimator_etPickupAC);
		// Any edit, even one space, must disable Book until a new fare arrives.
		pickup.append(" ");
		assertFalse(estimator.findViewById(R.id.fareestimator_ivBookNow).isEnabled());
		choose(pickup, "Newmarket");
		Host.waitFor("the fare", () -> estimator.findViewById(R.id.fareestimator_ivBookNow).isEnabled());
		Intent handed = book(estimator);
		// The street pickup gives fare 11 and no terminal extra, because the terminal choice was
		// dropped.
		assertEquals(11, handed.getIntExtra("fare", 0));
		assertFalse(handed.hasExtra("airport_term"));
	}

	private static void atAirport(CheapCabsEstimatorActivity estimator)
	{
		choose(estimator.findViewById(R.id.fareestimator_etDropoffAC), "Sky");
		choose(estimator.findViewById(R.id.fareestimator_etPickupAC), "Auckland Air");
		// Picks the second row of the terminal list, which the first test expects to be
		// "Domestic".
		shadowOf(alert("Choose a terminal").getListView()).performItemClick(1);
		TextView price = estimator.findViewById(R.id.fareestimator_tvPriceEstimate);
		Host.waitFor("a fare", () -> price.getText().toString().equals("$49.00 (Fixed Price)"));
	}

	private static Intent book(CheapCabsEstimatorActivity estimator)
	{
		estimator.findViewById(R.id.fareestimator_ivBookNow).performClick();
		// Booking must close the estimator and start MainActivity with the quote.
		assertTrue(estimator.isFinishing());
		Intent handed = shadowOf(estimator).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), handed.getComponent().getClassName());
		return handed;
	}

	@Test
	public void bookWithoutAddressesAlertsAndCallDials()
	{
		CheapCabsEstimatorActivity estimator = Host.launch(CheapCabsEstimatorActivity.class);
		estimator.findViewById(R.id.fareestimator_ivBookNow).performClick();
		assertEquals("Please enter both addresses", shadowOf(alert("Missing Details")).getMessage().toString());
		// bCallClicked is a click handler whose view argument is passed as null here.
		estimator.bCallClicked(null);
		Intent call = shadowOf(estimator).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:095550100", call.getDataString());
	}

	@Test
	public void goesStraightToTheMainScreenWhileAJobIsActive()
	{
		Variables vars = (Variables)Host.app();
		// A stored job in the dispatched state should make the estimator forward straight to
		// MainActivity and finish.
		Job job = new Job(7);
		job.state = Job.STATE_DISPATCHED;
		vars.mDbHelper.insertJob(vars, job);
		CheapCabsEstimatorActivity estimator = Host.launch(CheapCabsEstimatorActivity.class);
		assertEquals(MainActivity.class.getName(), shadowOf(estimator).getNextStartedActivity().getComponent().getClassName());
		assertTrue(estimator.isFinishing());
	}

	@Test
	public void mainScreenRecalculatesTheFareAndBooksIt()
	{
		Variables vars = (Variables)Host.app();
		// The handed fare of 5 is shown as "$5.00 (fixed)" on the Book button.
		Intent intent = new Intent(vars, MainActivity.class).putExtra("pickup", SKY).putExtra("dropoff", BRITOMART).putExtra("fare", 5);
		MainActivity main = Host.launch(MainActivity.class, intent);
		TextView book = main.findViewById(R.id.bBookNow);
		assertEquals("Book Now $5.00 (fixed)", book.getText().toString());
		double[] sky = Gazetteer.locate(SKY);
		// Waits until the pickup text has been geocoded into Variables' private location. The
		// latitude is compared exactly with the gazetteer's value.
		Host.waitFor("the handed pickup's place", () -> ((Location)field(vars, Variables.class, "location")).getLatitude() == sky[0]);
		main.findViewById(R.id.layoutOptions).performClick();
		AlertDialog passengers = alert("Edit Number of Passengers");
		((HorizontalNumberPicker)passengers.findViewById(R.id.passengerCountPicker)).setValue(2);
		// Changing the passenger count to 2 must trigger a new fare request, which returns 6.
		press(passengers, DialogInterface.BUTTON_POSITIVE);
		Host.waitFor("the fare asked again", () -> book.getText().toString().equals("Book Now $6.00 (fixed)"));

		main.findViewById(R.id.layoutPickup).performClick();
		AlertDialog pickup = alert("Edit Pickup Address");
		choose(pickup.findViewById(R.id.textInput), "Newmarket");
		// OK is pressed only after the pickup geocode finishes, so the new address is used for the
		// fare.
		Host.waitFor("the geocode", () -> !(Boolean)field(main, MainActivity.class, "waitingOnPickup"));
		press(pickup, DialogInterface.BUTTON_POSITIVE);
		Host.waitFor("the new fare", () -> book.getText().toString().equals("Book Now $11.00 (fixed)"));

		// Booking needs a stored auth token from the background sign-in.
		Host.waitFor("sign-in", () -> Preferences.getAuthToken(main) != null);
		book.performClick();
		// The name prompt comes before the phone prompt.
		answer("Enter your name", "Ana Smith");
		answer("Enter your phone number", "0215550999");
		Host.waitFor("the booking", () -> shadowOf(vars).peekNextStartedActivity() != null);
		// The locally stored job must keep the fare that was quoted.
		assertEquals(11, vars.mDbHelper.getAllJobs().get(0).fare);
		// With null as the owner, field reads DispatchServer's static jobs map. Job key 1 is the
		// first booking after reset.
		Map<?, ?> jobs = (Map<?, ?>)field(null, DispatchServer.class, "jobs");
		// The server sees the fare as the form string "11", because PickupAPI sends ints through
		// toString.
		assertEquals("11", ((Map<?, ?>)field(jobs.get(1), null, "sent")).get("fare"));
	}

	private static void choose(AutoCompleteTextView field, String typed)
	{
		field.requestFocus();
		field.setText(typed);
		// Waits for a first suggestion that starts with the typed text, so suggestions left over
		// from an earlier query are not picked.
		Host.waitFor("suggestions for " + typed, () -> field.getAdapter().getCount() > 0
				&& field.getAdapter().getItem(0).toString().startsWith(typed));
		field.showDropDown();
		// performItemClick returns whether a popup handled the click, so a missing dropdown fails
		// here.
		assertTrue(shadowOf(Host.app()).getLatestListPopupWindow().performItemClick(0));
		Host.run();
	}

	private static void answer(String title, String text)
	{
		AlertDialog dialog = alert(title);
		((EditText)dialog.findViewById(R.id.textInput)).setText(text);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private static Object field(Object owner, Class<?> type, String name)
	{
		try
		{
			// A null type uses the owner's runtime class, and a null owner reads a static field.
			// At least one of the two must be non-null.
			Field f = (type != null ? type : owner.getClass()).getDeclaredField(name);
			// Needed because the fields read are private.
			f.setAccessible(true);
			return f.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
