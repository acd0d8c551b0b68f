package start;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The phone's Geocoder, as the host answers it: every look-up gets the addresses Host.geocoderAnswers gave. */
@Implements(Geocoder.class)
public class HostGeocoder
{
	static List<Address> answer = new ArrayList<Address>();

	@Implementation
	protected static boolean isPresent()
	{
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
	{
		return new ArrayList<Address>(answer.subList(0, Math.min(maxResults, answer.size())));
	}
}
