/*
 * Robolectric tests for the map screen and the help pager. openMap primes a geocoder answer and a
 * GPS fix, opens LocationMapActivity, and caches the map and its three markers in fields. The
 * other helpers read and change those fields. Long-press options and marker drags, with a primed
 * geocoder answer, set pickup or destination; route() waits for the drawn polyline. The tests also
 * follow auto-zoom through the options menu, and taxi state from the stub dispatch server while a
 * job is active. pageThrough is shared with ScreensTest.
 */
package com.privalio.taxipickup.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Location;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import start.Host;
import stubs.DispatchServer;

/** The map screen and its help. */
public class MapTest extends AppTestBase
{
	/**
	 * Fixed coordinates that the geocoder stub returns and that positions are compared against
	 * within 1e-6 degrees.
	 */
	private static final LatLng QUEEN = new LatLng(-36.85, 174.764), SKY = new LatLng(-36.8485, 174.7622),
			BRITOMART = new LatLng(-36.8443, 174.7676), NEWMARKET = new LatLng(-36.8697, 174.778);

	/**
	 * Set by openMap and open; a test must call openMap before using choose, route or fix.
	 */
	private MainActivity main;
	private LocationMapActivity screen;
	private GoogleMap map;
	private Marker you, taxi, flag;

	/**
	 * The geocoder answer is primed before startMain, so the first GPS fix at QUEEN resolves to an
	 * address.
	 */
	private void openMap()
	{
		Host.geocoderAnswers("Queen Street", QUEEN.latitude, QUEEN.longitude);
		main = startMain();
		Host.gpsFix(QUEEN.latitude, QUEEN.longitude);
		main.findViewById(R.id.header_ivMap).performClick();
		open((LocationMapActivity)Host.follow());
	}

	/**
	 * Takes markers by index: 0 is the user's position, 1 the taxi and 2 the destination flag. The
	 * tests rely on the map adding them in that order.
	 */
	private void open(LocationMapActivity activity)
	{
		screen = activity;
		map = ((SupportMapFragment)screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		List<Marker> markers = map.getMarkers();
		you = markers.get(0);
		taxi = markers.get(1);
		flag = markers.get(2);
	}

	/**
	 * Long-presses 0.001 degrees north of the target. Because positions are later asserted exactly
	 * at `at`, this shows the app uses the geocoder's coordinates and not the press point. Option
	 * 0 sets the pickup and option 1 the destination.
	 */
	private void choose(int option, String address, LatLng at)
	{
		Host.geocoderAnswers(address, at.latitude, at.longitude);
		map.longPress(new LatLng(at.latitude + 0.001, at.longitude));
		shadowOf(alert("Options")).clickOnItem(option);
		Host.run();
	}

	private static void assertAt(LatLng expected, LatLng actual)
	{
		assertEquals(expected.latitude, actual.latitude, 1e-6);
		assertEquals(expected.longitude, actual.longitude, 1e-6);
	}

	private static LatLng at(Location location)
	{
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	/**
	 * Polls until there is exactly one polyline with more than two points, starting exactly at
	 * `from` and ending within 1e-6 degrees of `to`. A two-point straight line never satisfies it.
	 */
	private void route(LatLng from, LatLng to)
	{
		Host.waitFor("the route to " + to, () -> {
			List<LatLng> points = map.getPolylines().size() == 1 ? map.getPolylines().get(0).getPoints() : List.of();
			LatLng end = points.isEmpty() ? null : points.get(points.size() - 1);
			return points.size() > 2 && points.get(0).equals(from)
					&& Math.abs(end.latitude - to.latitude) < 1e-6 && Math.abs(end.longitude - to.longitude) < 1e-6;
		});
	}

	static String text(Activity activity, int id)
	{
		return text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * The View overload also reads views outside an Activity, such as the map's info window.
	 */
	static String text(View root, int id)
	{
		return ((TextView)root.findViewById(id)).getText().toString();
	}

	@Test
	public void longPressSetsDestinationAndPickupTheFlagDragsAndTheRouteFollows()
	{
		openMap();
		assertEquals("Taxi Pickup", text(screen, R.id.tvHeaderText));
		assertTrue(you.isVisible());
		assertFalse(taxi.isVisible() || flag.isVisible());
		assertTrue(map.getPolylines().isEmpty());

		choose(1, "Sky Tower", SKY);
		assertEquals("Sky Tower", text(main, R.id.addressDropOff));
		assertAt(SKY, at(vars.dropOffLocation));
		assertTrue(flag.isVisible() && flag.isDraggable());
		assertAt(SKY, flag.getPosition());
		route(QUEEN, SKY);

		Host.geocoderAnswers("Newmarket", NEWMARKET.latitude, NEWMARKET.longitude);
		// The drag ends near NEWMARKET, and the primed geocoder answer snaps both the flag and the
		// drop-off to NEWMARKET exactly.
		map.dragMarker(flag, new LatLng(-36.87, 174.7781));
		Host.run();
		assertAt(NEWMARKET, at(vars.dropOffLocation));
		assertAt(NEWMARKET, flag.getPosition());
		assertEquals("Newmarket", text(main, R.id.addressDropOff));
		route(QUEEN, NEWMARKET);

		choose(0, "Britomart", BRITOMART);
		assertEquals("Britomart", text(main, R.id.addressPickup));
		assertAt(BRITOMART, you.getPosition());
		route(BRITOMART, NEWMARKET);
	}

	@Test
	public void autoZoomFollowsUntilTheUserMovesTheMapAndTheMenuTurnsItBackOn()
	{
		openMap();
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		MenuItem myLocation = menu.findItem(LocationMapActivity.MENU_ID_LOCATION);
		// The my-location icon marks auto-zoom as on; the camera starts on the first fix.
		assertEquals(android.R.drawable.ic_menu_mylocation, shadowOf(myLocation.getIcon()).getCreatedFromResId());
		assertAt(QUEEN, map.getCameraPosition().target);

		LatLng away = new LatLng(-41.3, 174.78);
		// Moving the camera by hand switches the icon to the compass, and the next fix no longer
		// moves the camera.
		map.moveCamera(CameraUpdateFactory.newLatLng(away));
		Host.run();
		assertEquals(android.R.drawable.ic_menu_compass, shadowOf(myLocation.getIcon()).getCreatedFromResId());
		fix(BRITOMART);
		assertAt(away, map.getCameraPosition().target);

		// Selecting the menu item turns auto-zoom back on: the camera jumps to the last fix and
		// then follows new ones.
		assertTrue(screen.onOptionsItemSelected(myLocation));
		Host.run();
		assertEquals(android.R.drawable.ic_menu_mylocation, shadowOf(myLocation.getIcon()).getCreatedFromResId());
		assertAt(BRITOMART, map.getCameraPosition().target);
		fix(NEWMARKET);
		assertAt(NEWMARKET, map.getCameraPosition().target);
	}

	/**
	 * Advances 11 s of fake time before reporting the fix. The user marker's new position proves
	 * that the fix was taken.
	 */
	private void fix(LatLng at)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		Host.gpsFix(at.latitude, at.longitude);
		assertAt(at, you.getPosition());
	}

	@Test
	public void anActiveJobShowsItsTaxiStateAndInfoWindow()
	{
		openMap();
		choose(1, "Sky Tower", SKY);
		// Booking asks for a name first; after OK the app returns to a new map screen, which
		// open() rebinds.
		main.findViewById(R.id.bBookNow).performClick();
		AlertDialog name = alert("Enter your name");
		((EditText)name.findViewById(R.id.textInput)).setText("Ann");
		press(name, OK);
		open((LocationMapActivity)Host.follow());
		assertEquals("Booking sent", text(screen, R.id.tvHeaderText));
		assertEquals("Your pickup has been created.", ShadowToast.getTextOfLatestToast());
		assertTrue(flag.isVisible());
		// Once a job is active, the flag stays visible but can no longer be dragged.
		assertFalse(taxi.isVisible() || flag.isDraggable());

		// The cab is put 0.01 degrees north of QUEEN, about 1105.7 m, which the info window shows
		// as "1.1km away". In JobTest's state list, 3 is Allocated and 4 is Picked Up.
		DispatchServer.dispatch(vars.activeJob.id, 3, 42, QUEEN.latitude + 0.01, QUEEN.longitude);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Host.waitFor("the taxi", () -> taxi.isVisible());
		assertAt(new LatLng(QUEEN.latitude + 0.01, QUEEN.longitude), taxi.getPosition());
		Host.waitFor("the new state", () -> "Driver on route".equals(text(screen, R.id.tvHeaderText)));
		assertEquals("Your driver is on route.", ShadowToast.getTextOfLatestToast());

		map.tapMarker(taxi);
		View window = map.getInfoWindow();
		assertEquals("Cab ID 42", text(window, R.id.title));
		assertEquals("President Taxis\n1.1km away", text(window, R.id.snippet));
		assertEquals(R.drawable.marker_taxi, shadowOf(((ImageView)window.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

		DispatchServer.dispatch(vars.activeJob.id, 4, 42, QUEEN.latitude + 0.005, QUEEN.longitude);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Host.waitFor("the arrival", () -> "Driver has arrived".equals(text(screen, R.id.tvHeaderText)));
		assertEquals("Your driver has arrived.", ShadowToast.getTextOfLatestToast());
		// 0.005 degrees is about 553 m, so the snippet must read 5xx m.
		assertTrue(taxi.getSnippet(), taxi.getSnippet().matches("President Taxis\\n5\\d\\dm away"));

		// The reset clears the earlier alert, so a null here proves that a long press during an
		// active job opens no options dialog.
		ShadowAlertDialog.reset();
		map.longPress(SKY);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void mapHelpPagesThroughFourPages()
	{
		openMap();
		assertTrue(shadowOf(screen).clickMenuItem(LocationMapActivity.MENU_ID_HELP));
		pageThrough(Host.follow(), R.drawable.help_map_00, R.drawable.help_map_01, R.drawable.help_map_02, R.drawable.help_map_03);
	}

	/**
	 * Visits each page in order and checks the image, a help text not seen before, and Back
	 * enabled except on the first page and Next enabled except on the last. It then checks that
	 * Next on the last page stays put and Back goes one page back. It needs at least two images,
	 * because it reads images[last - 1].
	 */
	static void pageThrough(Activity help, int... images)
	{
		Button back = help.findViewById(R.id.bHelpBack), next = help.findViewById(R.id.bHelpNext);
		Set<String> texts = new HashSet<String>();
		int last = images.length - 1;
		for (int page = 0; page <= last; page++)
		{
			if (page > 0)
				next.performClick();
			assertEquals(images[page], image(help));
			assertTrue(texts.add(text(help, R.id.tvHelpText)));
			assertEquals(page > 0, back.isEnabled());
			assertEquals(page < last, next.isEnabled());
		}
		next.performClick();
		assertEquals(images[last], image(help));
		back.performClick();
		assertEquals(images[last - 1], image(help));
		assertTrue(next.isEnabled());
	}

	private static int image(Activity help)
	{
		return shadowOf(((ImageView)help.findViewById(R.id.ivHelpImage)).getDrawable()).getCreatedFromResId();
	}
}
