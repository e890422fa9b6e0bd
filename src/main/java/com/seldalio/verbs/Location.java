/*
 * Sends a coordinate with a precision to the "location" call and gets back a count and a list of
 * matching Addresses. Premise data is asked for, and the version comes from SeldalioDefs.
 */
package com.seldalio.verbs;

import com.seldalio.common.Address;
import com.seldalio.conf.SeldalioDefs;

import java.util.List;

public class Location extends Verb
{

	public class LocationRequest
	{
		public double latitude;
		public double longitude;
		public int precision;
		public boolean premise = true;
		public String version = SeldalioDefs.LOCATION_VERSION;
	}
	
	public LocationRequest req = new LocationRequest();
	
	public class LocationResponse
	{
		public int count;
		public List<Address> match;
	}

	public LocationResponse resp = new LocationResponse();
	
	public Location()
	{
		super("location");
	}
	
	public Object response(String value)
	{
		// Returns a LocationResponse, a Verb error type, or null on failure.
		return GetObject(value,LocationResponse.class);
	}
	
	@Override
	public String request()
	{
		return JSONString(req);
	}
	
}
