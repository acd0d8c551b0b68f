/*
 * Writes numbered, padded entries to the plain and the debug log and reads them back, checking how
 * each log rotates between its two files. log numbers entries from one running counter, so every
 * entry is unique across calls. assertNewestFirst checks that the read-back text stays between
 * half the limit and the limit, and that each line holds the next-older entry with no gaps.
 */
package com.privalio.taxipickup.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import start.AppRunner;

/** Functions' two-file logs: rotation and read-back, newest entry first. */
@RunWith(AppRunner.class)
public class FunctionsTest
{
	private final Variables vars = (Variables)RuntimeEnvironment.getApplication();
	private int next;

	private void log(int entries, boolean debug)
	{
		for (int end = next + entries; next < end; next++)
		{
			// Debug entries are padded to 1000 characters and plain ones to 80, so far fewer debug
			// entries fill a file.
			String text = "entry " + next + " " + "x".repeat(debug ? 1000 : 80);
			if (debug)
				Functions.LogDebug(vars, text);
			else
				Functions.Log(vars, text);
		}
	}

	private static void assertNewestFirst(String text, int newest, int max)
	{
		String[] lines = text.split("\n");
		assertTrue(text.length() <= max && text.length() > max / 2);
		for (int i = 0; i < lines.length; i++)
			assertTrue(lines[i], lines[i].contains("entry " + (newest - i) + " "));
	}

	private long size(String name)
	{
		return vars.getFileStreamPath(name).length();
	}

	@Test
	public void logReadsBackTheNewestEntriesAcrossBothFiles()
	{
		assertEquals("", Functions.GetLogText(vars).trim());
		log(3, false);
		assertTrue(Functions.GetLogText(vars).split("\n")[2].contains("entry 0 "));
		log(147, false);
		// File A may grow past the limit before it rotates, yet the text read back is still capped
		// at the limit.
		assertTrue(size("onlinetaxi_log_A") > Functions.MAX_LOG_FILE_SIZE);
		assertNewestFirst(Functions.GetLogText(vars), 149, Functions.MAX_LOG_FILE_SIZE);
		log(100, false);
		// After 100 more entries A has started over and B has stopped just past the limit, within
		// 110 bytes.
		assertTrue(size("onlinetaxi_log_A") < Functions.MAX_LOG_FILE_SIZE);
		assertTrue(size("onlinetaxi_log_B") < Functions.MAX_LOG_FILE_SIZE + 110);
		assertNewestFirst(Functions.GetLogText(vars), 249, Functions.MAX_LOG_FILE_SIZE);
		// Plain entries also appear in the debug log, tagged with the writing thread's name in
		// parentheses.
		assertTrue(Functions.GetDebugLogText(vars).contains(": (" + Thread.currentThread().getName() + ") entry 249 "));

		Functions.ClearLog(vars);
		assertEquals("", Functions.GetLogText(vars).trim());
	}

	@Test
	public void debugLogRotatesAndReadsBackLikewise()
	{
		log(50, true);
		String text = Functions.GetDebugLogText(vars);
		// Debug-only entries carry a "DEBUG:" tag before the thread name.
		assertTrue(text.contains(": DEBUG: (" + Thread.currentThread().getName() + ") entry 49 "));
		assertNewestFirst(text, 49, Functions.MAX_DEBUG_LOG_FILE_SIZE);
		log(40, true);
		assertNewestFirst(Functions.GetDebugLogText(vars), 89, Functions.MAX_DEBUG_LOG_FILE_SIZE);
		Functions.ClearDebugLog(vars);
		assertEquals("", Functions.GetDebugLogText(vars).trim());
	}
}
