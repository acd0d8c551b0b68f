/*
 * Model tests for Job and Cab under the app runner. They cover the mapping from a state number to
 * its name and its active, complete or expired group, and the fare text. They also check that both
 * types come back equal after a Parcel round trip. roundTrip is shared with PacketTest.
 */
package com.privalio.taxipickup.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;

import start.AppRunner;

/** Job states, price text and parcelling; Cab distance and time. */
@RunWith(AppRunner.class)
public class JobTest
{
	private static Location at(double lat, double lng)
	{
		Location l = new Location("");
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	/**
	 * Writes the value into a fresh Parcel and rewinds the read position to 0. Without the rewind,
	 * createFromParcel would start reading at the end of the written data.
	 */
	static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator)
	{
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return creator.createFromParcel(parcel);
	}

	@Test
	public void eachStateFallsInOneGroupWithItsName()
	{
		StringBuilder seen = new StringBuilder();
		Job job = new Job(1);
		// Runs from -1 to 7, so the expected string has nine entries. State 6 ("ERROR") falls in
		// none of the groups; every other state is in exactly one.
		for (int state = -1; state <= 7; state++)
		{
			job.state = state;
			seen.append(job.statusString()).append(job.isActive() ? " A" : "").append(job.isComplete() ? " C" : "")
					.append(job.isExpired() ? " E" : "").append(", ");
		}
		assertEquals("Cancelled C, Unknown E, Created A, Dispatched A, Allocated A, Picked Up A, Completed C, ERROR, Unavailable E, ",
				seen.toString());
	}

	@Test
	public void priceTextHasTwoDecimalsAndNoneWithoutAFare()
	{
		Job job = new Job(1);
		// A new Job has no fare, and a zero fare also gives null rather than "$0.00".
		assertNull(job.getPriceAsString());
		job.fare = 0;
		assertNull(job.getPriceAsString());
		job.fare = 5;
		assertEquals("$5.00", job.getPriceAsString());
	}

	@Test
	public void jobSurvivesAParcel()
	{
		Job job = new Job(9);
		job.state = Job.STATE_ALLOCATED;
		job.name = "Ana";
		job.time.setTimeInMillis(1700000000000L);
		job.pickupAddress = "Sky Tower";
		job.dropOffLocation = at(-37.0082, 174.785);
		job.phoneNumber = "021555";
		job.cabID = 77;
		job.cabLocation = at(-36.9, 174.8);
		Job read = roundTrip(job, Job.CREATOR);
		assertEquals(job.toString(), read.toString());
		assertEquals(Job.STATE_ALLOCATED, read.state);
		assertEquals(174.785, read.dropOffLocation.getLongitude(), 0);
		assertEquals(77, read.cabID);
		assertEquals(-36.9, read.cabLocation.getLatitude(), 0);
	}

	@Test
	public void cabDistanceAndTimeFromItsLocation()
	{
		Cab cab = new Cab(4, "AKL 4");
		cab.location = at(0, 0);
		cab = roundTrip(cab, Cab.CREATOR);
		Location rider = at(0.01, 0);
		// 0.01 degrees of latitude is about 1105.7 m. timeAway without a speed gives 1105.7 / 6
		// seconds. At 36 km/h (10 m/s) it gives 1105.7 / 10.
		assertEquals(1105.7, cab.distanceAway(rider), 0.5);
		assertEquals(1105.7 / 6, cab.timeAway(rider), 0.1);
		assertEquals(1105.7 / 10, cab.timeAway(rider, 36), 0.1);
		// The location printed in brackets survived the Parcel round trip as [0.0,0.0].
		assertEquals("4,AKL 4,-1,,[0.0,0.0]", cab.toString());
	}
}
