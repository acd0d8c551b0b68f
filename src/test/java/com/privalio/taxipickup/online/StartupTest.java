package com.privalio.taxipickup.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;

import start.Host;

public class StartupTest extends AppTestBase
{
	@Test
	public void startsOnTheMainScreenWithNoBookings()
	{
		MainActivity main = startMain();
		assertNotNull(Host.service(ConnectionService.class));
		assertEquals("President Taxis", ((TextView)main.findViewById(R.id.preferredCompany)).getText().toString());
		assertEquals(0, vars.jobs.size());
	}
}
