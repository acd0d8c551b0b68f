/*
 * Holds one cab's id, number, company, capacity and position, and can be passed between components
 * as a Parcelable. Two cabs count as equal when their ids match. Travel estimates take the
 * straight-line distance from the cab's location to a given point and turn it into seconds at a
 * set speed.
 */
package com.privalio.taxipickup.online;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class Cab implements Parcelable {
	public int id = -1;
	public String number = "";

	public int companyID = -1;
	public String companyName = "";
	public int passengerCapacity = -1;
	public int features;
	
	public Location location = new Location("");
	
	public Cab() {}
	
	public Cab(int id, String number) {
		this.id = id;
		this.number = number;
	}
	
	/**
	 * Fields are read in the same order writeToParcel writes them; passengerCapacity and features
	 * are not carried, so they keep their defaults here.
	 */
	private Cab(Parcel in) {
		id = in.readInt();
		number = in.readString();
		companyID = in.readInt();
		companyName = in.readString();
		location = in.readParcelable(Location.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}
		
	@Override
	public boolean equals(Object o)
	{
		// Equality and hashCode use the id alone, so two cabs with the same id match whatever
		// their position.
		return o instanceof Cab && id == ((Cab) o).id;
	}
	
	@Override
	public int hashCode()
	{
		return id;
	}
	
	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		out.writeInt(id);
		out.writeString(number);
		out.writeInt(companyID);
		out.writeString(companyName);
		out.writeParcelable(location, 0);
	}	
	
	public static final Parcelable.Creator<Cab> CREATOR = new Parcelable.Creator<Cab>() {

		public Cab createFromParcel(Parcel in) {
			return new Cab(in);
		}

		public Cab[] newArray(int size) {
			return new Cab[size];
		}
	};	
	
	public double distanceAway(Location l)
	{
		float distance[] = new float[1];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), l.getLatitude(), l.getLongitude(), distance);
		
		return distance[0];
	}
	
	public double timeAway(Location l, double speed)
	{
		double distance = distanceAway(l);	// metres
		// Speed is in km/h and divided by 3.6 to get m/s, so time is in seconds. At the default
		// 21.6 km/h, or 6 m/s, a cab 600 m away is 100 s away.
		double time = distance / (speed / 3.6);
		return time;
	}	
	
	public double timeAway(Location l)
	{
		return timeAway(l, 21.6);
	}

	public String toString()
	{
		return this.id + "," + this.number + "," + this.companyID + "," + this.companyName + ",[" + this.location.getLatitude() + "," + this.location.getLongitude() + "]";
	}
}
