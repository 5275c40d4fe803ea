package com.renvarel.activity;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Geocoder for the tests: every lookup finds the one address given, or none. The screens make a
 * new Geocoder for each lookup, and ShadowGeocoder keeps its answer per instance.
 */
@Implements(Geocoder.class)
public class GeocoderShadow
{
	private static List<Address> places = new ArrayList<Address>();

	/** Address lines 1 and 2 (line 0 is the whole address); no lines: no address. */
	static void give(String... lines)
	{
		places = new ArrayList<Address>();
		if (lines.length == 0)
			return;
		Address a = new Address(Locale.US);
		a.setAddressLine(0, lines[0] + lines[1]);
		a.setAddressLine(1, lines[0]);
		a.setAddressLine(2, lines[1]);
		places.add(a);
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
	{
		return places;
	}
}
