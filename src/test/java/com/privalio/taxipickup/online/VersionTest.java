/*
 * Checks how Version parses and orders version text, and how getLatest and checkForUpgrade read
 * the versions file UpdateServer serves.
 */
package com.privalio.taxipickup.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.StubServers;
import stubs.UpdateServer;

/** Version strings, their order, and the versions file the update server serves. */
public class VersionTest extends AppTestBase
{
	@Test
	public void parsesAndComparesNumerically()
	{
		// Parts compare as numbers, so 2.10 beats 2.9 and a missing part counts as 0; text with no
		// number reads as 0.0.
		assertEquals("v1.2.3", new Version("v1.2.3").toString());
		assertEquals("v1.2", new Version("1.2.0").toString());
		assertEquals(0, new Version("1.2.0").compareTo(new Version("v1.2")));
		assertEquals(1, new Version("2.10").compareTo(new Version("2.9")));
		assertEquals(-1, new Version("1.2").compareTo(new Version("1.2.1")));
		assertEquals(1, new Version("3.0").compareTo(new Version("2.9.9")));
		assertEquals("v0.0", new Version("latest").toString());
	}

	@Test
	public void readsThisAppsLineOfTheVersionsFile()
	{
		// Only the line naming this package counts; a third field other than MARKET is the apk
		// folder, and the fourth is the required CRC.
		UpdateServer.setVersionsFile("com.privalio.taxipickup.cheap,9.9,MARKET\n"
				+ "com.privalio.taxipickup.online,1.4.2,http://dl.example/apps,12345\n");
		Version latest = new Version();
		assertTrue(latest.getLatest(vars, Version.URL_VERSION_CHECK));
		assertEquals("v1.4.2", latest.toString());
		assertFalse(latest.upgradeViaMarket);
		assertEquals("http://dl.example/apps/v1.4.2.apk", latest.upgradeFile);
		assertEquals(12345, latest.requiredCRC);
		assertTrue(new Version().checkForUpgrade(vars, vars, false));

		// Reusing latest: a new read replaces its fields, market matches in any case, and 1.0 is
		// no upgrade.
		UpdateServer.setVersionsFile("com.privalio.taxipickup.online,1.0,market\n");
		assertFalse(latest.checkForUpgrade(vars, vars, false));
		assertTrue(latest.upgradeViaMarket);

		UpdateServer.setVersionsFile("com.privalio.taxipickup.cheap,1.0,MARKET\n");
		assertFalse(new Version().getLatest(vars, Version.URL_VERSION_CHECK));
		// An unreachable server also makes getLatest return false rather than throw.
		StubServers.stop();
		assertFalse(new Version().getLatest(vars, Version.URL_VERSION_CHECK));
	}
}
