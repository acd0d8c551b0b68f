/*
 * Checks the crash handler that start-up installs. Each test sets its own default handler before
 * startMain so that the app's handler wraps it, crashes a fresh thread, and then looks at what the
 * report stub received or what went into the debug log. The handler found when the test object is
 * built is restored after each test, so no handler leaks into other tests.
 */
package com.privalio.taxipickup.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import start.Host;
import stubs.ReportServer;

/** The crash reporter that start-up installs. */
public class CrashReportTest extends AppTestBase
{
	private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreHandler()
	{
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	@Test
	public void aCrashIsReportedThenHandedToThePreviousHandler() throws Exception
	{
		List<Throwable> handed = new ArrayList<Throwable>();
		List<Integer> reportsThen = new ArrayList<Integer>();
		// Records how many reports had arrived when the crash was handed on. A count of 1 shows
		// that the report is sent before the previous handler runs.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			reportsThen.add(ReportServer.reports().size());
			handed.add(e);
		});
		startMain();
		for (int i = 0; i < 250; i++)
			Functions.Log(vars, "Line " + i);

		IllegalStateException crash = new IllegalStateException("fare table missing");
		Thread thread = new Thread(() -> { throw crash; }, "bookingThread");
		thread.start();
		// The join waits at most 20 s for the report and the hand-off.
		thread.join(20000);

		assertSame(crash, handed.get(0));
		assertEquals(1, (int)reportsThen.get(0));
		Map<String, String> report = ReportServer.reports().get(0);
		assertEquals("/webservice/online_taxi_reporter.php", report.get("path"));
		assertEquals("fare table missing", report.get("Message"));
		assertEquals(crash.toString(), report.get("Description"));
		assertTrue(report.get("StackTrace").contains("CrashReportTest"));
		assertEquals("bookingThread", report.get("Thread"));
		assertEquals("1.0", report.get("Version"));
		assertEquals(Host.LINE_NUMBER, report.get("PhoneNumber"));
		assertEquals(200, report.get("Log").split("\n").length);
		assertTrue(report.get("Log").contains("Line 249"));
	}

	@Test
	public void aRefusedReportIsLoggedWithTheServersAnswer() throws Exception
	{
		// A no-op previous handler keeps the crash from reaching the default handling of the test
		// run.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
		startMain();
		// A refusing stub makes the reporter write the server's reply into the debug log.
		ReportServer.setAccepting(false);
		Thread thread = new Thread(() -> { throw new IllegalStateException("fare table missing"); });
		thread.start();
		thread.join(20000);

		String log = Functions.GetDebugLogText(vars);
		assertTrue(log, log.contains("UEH.002.005 - Report submit failed. Version: v1.0. Response: LOG FAILED"));
	}
}
