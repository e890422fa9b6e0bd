/*
 * Asks the "showfree" call for vehicles within a radius of a point. The reply lists each vehicle's
 * position, mask, dir, vel and desc, plus vehicle types and eta values.
 */
package com.seldalio.verbs;

import java.util.ArrayList;
import java.util.List;

public class ShowFree extends Verb
{
	public class FreeVehicleRequest
	{
		public double latitude;
		public double longitude;
		public int radius;
	}
	public ShowFree.FreeVehicleRequest req = new ShowFree.FreeVehicleRequest();

	public class FreeVehicleResponse
	{	
		/**
		 * All three lists start empty, so a new resp can be looped over before any reply arrives.
		 */
		public List<ShowFree.FreeVehicle> vehicle = new ArrayList<ShowFree.FreeVehicle>();
		public List<String> vehicleType = new ArrayList<String>();
		public List<Integer> eta = new ArrayList<Integer>();
	}
	public ShowFree.FreeVehicleResponse resp = new ShowFree.FreeVehicleResponse();

	public class FreeVehicle 
	{
		public double lat;
		public double lng;
		public int mask;
		public int dir;
		public int vel;
		public String desc;  
	}

	public ShowFree()
	{
		super("showfree");
	}
	
	@Override
	public String request()
	{
		return JSONString(req);
	}

	public Object response(String value)
	{
		return GetObject(value,ShowFree.FreeVehicleResponse.class);
	}
	
	
}
