/*
 * Opens the settings screen as a person would, from the main screen's Settings text or the status
 * screen's menu, and checks summaries, the company choice and that the driver checkboxes exclude
 * each other. Host.follow opens each screen the app starts; click runs the host after every row
 * tap so reactions land before the asserts.
 */
package com.privalio.taxipickup.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.util.ArrayList;

import start.Host;

/** The settings screen. */
public class SettingsTest extends AppTestBase
{
	@Test
	public void summariesShowTheValuesAndDriverChoicesExcludeEachOther()
	{
		MainActivity main = startMain();
		ArrayList<View> found = new ArrayList<View>();
		main.getWindow().getDecorView().findViewsWithText(found, "Settings", View.FIND_VIEWS_WITH_TEXT);
		// The first view whose text contains Settings; clicking it starts the Preferences
		// activity.
		found.get(0).performClick();
		Preferences settings = (Preferences)Host.follow();
		EditTextPreference phone = (EditTextPreference)settings.findPreference(Preferences.KEY_PHONE_NUMBER);
		assertEquals("The company calls you on: " + Host.LINE_NUMBER, phone.getSummary());
		EditTextPreference name = (EditTextPreference)settings.findPreference(Preferences.KEY_BOOKING_NAME);
		name.setText("Jo Bloggs");
		assertEquals("Bookings are made as: Jo Bloggs", name.getSummary());
		ListPreference company = (ListPreference)settings.findPreference(Preferences.KEY_PREFERRED_COMPANY);
		assertEquals("The taxi company your bookings go to", company.getSummary());
		// Value 14 must set the company name kept in vars; getCompanyNumber maps a name back to
		// its number.
		company.setValue("14");
		assertEquals("Cheap Cabs", vars.preferredCompanyString);
		assertEquals(7, settings.getCompanyNumber("Discount Taxis"));

		CheckBoxPreference female = (CheckBoxPreference)settings.findPreference(Preferences.KEY_FEMALEDRIVER_REQUIRED);
		CheckBoxPreference male = (CheckBoxPreference)settings.findPreference(Preferences.KEY_MALEDRIVER_REQUIRED);
		// Ticking row 6 then row 5 must leave only the female choice ticked, and ticking row 6
		// again swaps them.
		click(settings, 6);
		click(settings, 5);
		assertTrue(female.isChecked());
		assertFalse(male.isChecked());
		click(settings, 6);
		// These read the stored preferences, so the exclusion has to reach storage and not just
		// the checkboxes.
		assertFalse(Preferences.GetBoolean(main, Preferences.KEY_FEMALEDRIVER_REQUIRED));
		assertTrue(Preferences.GetBoolean(main, Preferences.KEY_MALEDRIVER_REQUIRED));
		click(settings, 7);
		assertTrue(Preferences.isTotalMobilityRequired(main));
	}

	@Test
	public void driverChoiceWorksFromTheStatusScreenBeforeTheMainScreen()
	{
		Job job = new Job(5);
		job.state = Job.STATE_CREATED;
		vars.mDbHelper.insertJob(vars, job);
		Host.launch(SplashActivity.class);
		BookingActivity bookings = (BookingActivity)Host.follow();
		shadowOf((ListView)bookings.findViewById(R.id.jobsList)).performItemClick(0);
		JobStatusActivity status = (JobStatusActivity)Host.follow();
		assertTrue(shadowOf(status).clickMenuItem(JobStatusActivity.MENU_ID_SETTINGS));
		Preferences settings = (Preferences)Host.follow();
		click(settings, 6);
		click(settings, 5);
		assertFalse(Preferences.GetBoolean(settings, Preferences.KEY_MALEDRIVER_REQUIRED));
	}

	/**
	 * Fails if no item listener took the tap; Host.run then starts any services the tap started
	 * and idles the main looper.
	 */
	private static void click(Preferences settings, int row)
	{
		assertTrue(shadowOf(settings.getListView()).performItemClick(row));
		Host.run();
	}
}
