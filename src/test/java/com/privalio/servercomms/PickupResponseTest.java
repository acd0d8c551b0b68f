/*
 * Checks PickupAPI's results against a stub dispatch server. It covers successful calls, refusals
 * carrying the server's code and reason, and bodies that cannot be read. For canned replies, serve
 * stops the stubs and starts a local HttpServer that answers every /api/ request with one fixed
 * body. That server is reused and swapped within a test and stopped in tearDown.
 */
package com.privalio.servercomms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.DispatchServer;
import stubs.StubServers;

/** PickupAPI's replies on good, refused and malformed answers from the dispatch server. */
public class PickupResponseTest
{
	/**
	 * Compared verbatim with the addresses echoed back by the job update.
	 */
	private static final String SKY = "Sky Tower, Victoria Street West, Auckland, New Zealand";
	private static final String AIRPORT = "Auckland Airport, Auckland, New Zealand";
	/**
	 * Stays null until serve runs in a test. tearDown stops it only when it is set.
	 */
	private HttpServer fake;

	@Before
	public void setUp() throws Exception
	{
		StubServers.start();
		DispatchServer.reset();
	}

	@After
	public void tearDown()
	{
		// The malformed-reply test stops the fake itself and sets this to null, so it is not
		// stopped twice.
		if (fake != null)
			fake.stop(0);
		StubServers.stop();
	}

	/**
	 * A refused sign-in is a plain PickupResponse, so this cast would throw and fail the test.
	 */
	private static String signIn()
	{
		return ((PickupAuthenticationResponse)PickupAPI.authenticate("35693803564")).getToken();
	}

	@Test
	public void goodRepliesCarryTheirValues()
	{
		String token = signIn();
		// Signing in again with the same device id must return the same token.
		assertEquals(token, signIn());
		// Only the latitude is set, so the drop-off location is sent as "-36.85,0.0". The null
		// pickup location is sent empty.
		Location here = new Location("");
		here.setLatitude(-36.85);
		PickupResponse booked = PickupAPI.bookJob(token, "Ana", "021555", 14, SKY, "2030-01-02 03:04:05", 3, AIRPORT, here, null, false, "bags", 49);
		int id = ((PickupBookingResponse)booked).get_jobID();
		// The asserts below expect the update to report exactly the state 3, driver 77 and
		// longitude 174.8 passed here.
		DispatchServer.dispatch(id, 3, 77, -36.9, 174.8);

		PickupJobUpdateResponse job = (PickupJobUpdateResponse)PickupAPI.requestJobUpdate(token, id);
		assertEquals(id, job.get_jobID());
		assertEquals(SKY, job.get_pickupAddress());
		assertEquals(AIRPORT, job.get_dropoffAddress());
		assertEquals("2030-01-02 03:04:05", job.get_time());
		assertEquals(3, job.get_passenger_count());
		assertEquals(3, job.get_state());
		assertEquals(77, job.get_driverid());
		assertEquals(174.8, job.get_driverLocation().getLongitude(), 1e-9);

		PickupFareResponse fare = (PickupFareResponse)PickupAPI.getFixedPriceFromAddresses(AIRPORT, SKY, "Domestic", 2);
		assertTrue(fare.wasSuccess());
		assertEquals(49, fare.getPrice());
		assertTrue(fare.isFixed());
		assertTrue(PickupAPI.cancelJob(token, id).wasSuccess());
	}

	@Test
	public void refusalsCarryTheServersCodeAndReason()
	{
		assertRefused(PickupAPI.authenticate(""), PickupResponse.ERROR_CODE_INVALID_DETAILS);
		assertRefused(PickupAPI.requestJobUpdate("stale", 1), PickupResponse.ERROR_CODE_TOKEN_INVALID);
		assertRefused(PickupAPI.getFixedPriceFromAddresses("Nowhere Road", SKY, 1), PickupResponse.ERROR_CODE_ADDRESS_UNRESOLVED);
		String token = signIn();
		int id = ((PickupBookingResponse)PickupAPI.bookJob(token, "Ana", "021555", 14, SKY, "", 1, AIRPORT, null, null, true, "", 0)).get_jobID();
		assertTrue(PickupAPI.cancelJob(token, id).wasSuccess());
		// Cancelling an already-cancelled job must be refused with the invalid-details code.
		assertRefused(PickupAPI.cancelJob(token, id), PickupResponse.ERROR_CODE_INVALID_DETAILS);

		// The fake answers every path the same way, so the token and job id passed next do not
		// affect the reply.
		serve("{\"status\":\"fail\",\"reasonID\":\"93\",\"message\":\"Signed out elsewhere\"}");
		PickupResponse signedOut = PickupAPI.requestJobUpdate(token, id);
		assertTrue(signedOut.wasDeAuthed());
		assertEquals("Signed out elsewhere", signedOut.getErrorReason());
		// A non-OK status never reaches the fare parser. The flag is read from the plain
		// response's status.
		serve("{\"status\":\"PICKUP_IS_AIRPORT\"}");
		assertTrue(PickupAPI.getFixedPriceFromAddresses(AIRPORT, SKY, 1).pickupIsAirport());
	}

	private static void assertRefused(PickupResponse response, String code)
	{
		// A refusal must not look like success, a local exception or a sign-out.
		assertFalse(response.wasSuccess() || response.causedException() || response.wasDeAuthed());
		assertEquals(code, response.getErrorCode());
		assertTrue(response.hasErrorReason());
	}

	@Test
	public void malformedOrMissingRepliesBecomeReadableExceptions()
	{
		// Each body must give the unreadable-reply exception for all three calls. Either the body
		// is not JSON, or its fields do not suit the sign-in, fare and job-update parsers.
		for (String reply : new String[] { "<html>busy</html>", "{\"status\":\"ok\"}",
				"{\"status\":\"ok\",\"result\":\"OK\",\"message\":\"$4x\",\"fixed\":true}",
				"{\"status\":\"ok\",\"results\":[{\"id\":1}]}" })
		{
			serve(reply);
			assertUnreadable(PickupAPI.authenticate("1"), "unreadable");
			assertUnreadable(PickupAPI.getFixedPriceFromAddresses(AIRPORT, SKY, 1), "unreadable");
			assertUnreadable(PickupAPI.requestJobUpdate("t", 1), "unreadable");
		}
		// serve already stopped the stubs, so after this nothing listens. The booking then takes
		// the "Unable to contact" path.
		fake.stop(0);
		fake = null;
		assertUnreadable(PickupAPI.bookJob("t", "", "", 14, SKY, "", 1, AIRPORT, null, null, false, "", 0), "Unable to contact");
	}

	private static void assertUnreadable(PickupResponse response, String reason)
	{
		assertTrue(response.causedException());
		assertTrue(response.getErrorReason(), response.getErrorReason().contains(reason));
	}

	private void serve(String body)
	{
		StubServers.stop();
		try
		{
			// The server is created once per test. Later calls remove and recreate the /api/
			// context, because HttpServer.createContext throws when the path is already
			// registered.
			if (fake == null)
			{
				fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				fake.start();
			}
			else
				fake.removeContext("/api/");
			fake.createContext("/api/", exchange -> {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				// The length is taken from the encoded bytes, not the string, so non-ASCII bodies
				// are not cut short.
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			});
		}
		catch (java.io.IOException e)
		{
			// Turns a failed bind or start into a test failure.
			throw new AssertionError(e);
		}
	}
}
