/*
 * Base class for the app tests, run under AppRunner. Before each test it sets up Host and resets
 * the dispatch, report and update stubs; after each test it tears Host down. vars is the
 * application cast to Variables, the shared state that tests assert on. startMain takes the app
 * from the splash screen to a signed-in main screen, and alert, press and latestDialog read and
 * drive dialogs.
 */
package com.privalio.taxipickup.online;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import start.AppRunner;
import start.Host;
import stubs.DispatchServer;
import stubs.ReportServer;
import stubs.UpdateServer;

/** The online app on its host, with the stub servers fresh for each test. */
@RunWith(AppRunner.class)
public abstract class AppTestBase
{
	protected Variables vars;

	@Before
	public void setUpHost() throws Exception
	{
		Host.setUp(true);
		DispatchServer.reset();
		ReportServer.reset();
		UpdateServer.reset();
		vars = (Variables)Host.app();
	}

	@After
	public void tearDownHost()
	{
		Host.tearDown();
	}

	/** Start-up from the launcher to the main screen, the first-run company chosen (President Taxis), signed in. */
	protected MainActivity startMain()
	{
		Host.launch(SplashActivity.class);
		// follow returns the activity that the launch started, which start-up makes the main
		// screen.
		MainActivity main = (MainActivity)Host.follow();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The company chooser appears only when no company has been picked yet; its first entry is
		// taken.
		if (chooser != null && chooser.isShowing())
		{
			ListView items = chooser.getListView();
			shadowOf(items).performItemClick(0);
			Host.run();
		}
		// Sign-in counts as done once an auth token has been saved.
		Host.waitFor("sign-in", () -> Preferences.getAuthToken(main) != null);
		return main;
	}

	/** The alert on top, once one shows with the given title. */
	public static AlertDialog alert(String title)
	{
		// Only the most recent dialog is checked, and it matches only while it is showing with
		// exactly this title.
		Host.waitFor("alert " + title, () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString());
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static void press(AlertDialog dialog, int which)
	{
		// performClick returns true only if a listener handled the click. Host.run then lets the
		// posted work finish.
		assertTrue(dialog.getButton(which).performClick());
		Host.run();
	}

	protected static Dialog latestDialog()
	{
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * These are the which-values that getButton takes, shared by press and the tests.
	 */
	protected static final int OK = DialogInterface.BUTTON_POSITIVE;
	protected static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;
}
