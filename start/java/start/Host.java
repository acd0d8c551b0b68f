package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privalio.taxipickup.online.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/**
 * The host's part, done where Android would act and no more: Robolectric is the host, and this
 * grants the manifest's permissions, sets the phone's device id and line number, starts the
 * services the app starts, gives GPS fixes, answers Geocoder look-ups, runs the main looper, and
 * opens the activities the app starts.
 */
public final class Host
{
	public static final String DEVICE_ID = "356938035643809";
	public static final String LINE_NUMBER = "0215550123";

	private static final List<Service> services = new ArrayList<Service>();

	private Host()
	{
	}

	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Makes the phone ready and starts the stub servers; GPS is on or off as given. */
	public static void setUp(boolean gpsOn) throws Exception
	{
		Application app = app();
		MainActivity.instance = null;
		HostGeocoder.answer = new ArrayList<Address>();
		services.clear();
		String[] permissions = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		TelephonyManager telephony = (TelephonyManager)app.getSystemService(Application.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId(DEVICE_ID);
		shadowOf(telephony).setLine1Number(LINE_NUMBER);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		setGps(gpsOn);
		StubServers.start();
	}

	public static void tearDown()
	{
		for (Service service : services)
			service.onDestroy();
		services.clear();
		StubServers.stop();
	}

	public static void setGps(boolean on)
	{
		LocationManager locations = (LocationManager)app().getSystemService(Application.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	/** A GPS fix at the given place, as the phone's receiver would give it. */
	public static void gpsFix(double lat, double lng)
	{
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager locations = (LocationManager)app().getSystemService(Application.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(fix);
		run();
	}

	/** What the phone's Geocoder answers from now on: one address line for any place. */
	public static void geocoderAnswers(String addressLine, double lat, double lng)
	{
		Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, addressLine);
		address.setLatitude(lat);
		address.setLongitude(lng);
		HostGeocoder.answer = Arrays.asList(address);
	}

	/** One turn of the host: services the app started are created and listed as running, then the main looper runs. */
	public static void run()
	{
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null)
			startService(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void startService(Intent intent)
	{
		service(intent.getComponent(), intent).onStartCommand(intent, 0, 0);
	}

	/** The running service of that name; created, bindable and listed as running when there is none yet. */
	private static Service service(ComponentName name, Intent intent)
	{
		for (Service service : services)
			if (service.getClass().getName().equals(name.getClassName()))
				return service;
		try
		{
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>)Class.forName(name.getClassName());
			Service service = Robolectric.buildService(type, intent).create().get();
			services.add(service);
			shadowOf(app()).setComponentNameAndServiceForBindService(name, service.onBind(intent));
			List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
			for (Service started : services)
			{
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = new ComponentName(app(), started.getClass());
				running.add(info);
			}
			shadowOf((ActivityManager)app().getSystemService(Application.ACTIVITY_SERVICE)).setServices(running);
			return service;
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> type)
	{
		for (Service service : services)
			if (type.isInstance(service))
				return (T)service;
		return null;
	}

	/** Runs the host until the condition holds; fails after the timeout. */
	public static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			run();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	public static <T extends Activity> T launch(Class<T> type)
	{
		return launch(type, new Intent(app(), type));
	}

	public static <T extends Activity> T launch(Class<T> type, Intent intent)
	{
		// The app's screens bind their services with BIND_AUTO_CREATE: the services are there for the bind.
		try
		{
			for (ServiceInfo info : app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_SERVICES).services)
				service(new ComponentName(app(), info.name), new Intent().setClassName(app(), info.name));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
		// As on Android, an activity that finishes in onCreate is destroyed without being started.
		ActivityController<T> created = Robolectric.buildActivity(type, intent).create();
		T activity = (created.get().isFinishing() ? created.destroy() : created.start().postCreate(null).resume().visible()).get();
		run();
		return activity;
	}

	/** Waits for the app to start an activity of its own, and opens it. */
	public static Activity follow()
	{
		waitFor("an activity to start", () -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		try
		{
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
			return launch(type, intent);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The screen as a person sees it: the activity, the texts it shows, and any dialog on top. */
	public static String describe(Activity activity)
	{
		StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append(":");
		texts(activity.getWindow().getDecorView(), text);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			text.append("\n  dialog:");
			texts(dialog.getWindow().getDecorView(), text);
		}
		return text.toString();
	}

	private static void texts(View view, StringBuilder text)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
		{
			TextView textView = (TextView)view;
			if (textView.getText().length() > 0)
				text.append("\n  ").append(textView.getText());
			else if (textView.getHint() != null)
				text.append("\n  [").append(textView.getHint()).append("]");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				texts(((ViewGroup)view).getChildAt(i), text);
	}
}
