/*
 * Sends a free-text address search near a point, with a limit on how many matches to return, to
 * the "search" call. The reply gives the matching Addresses and their count.
 */
package com.seldalio.verbs;

import com.seldalio.common.Address;
import com.seldalio.conf.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class Search extends Verb
{

	public class SearchRequest
	{
		public int matchlimit;
		public double latitude;
		public double longitude;
		/**
		 * Read from the current user when the Search is constructed, not when it is sent.
		 */
		public int userID=UserInfo.getInstance().getUser().userID;
		public String address;
	}
	
	public SearchRequest req = new SearchRequest();
	
	public class SearchResponse
	{
		public List<Address> match = new ArrayList<Address>();
		public int count = 0;
	}

	public SearchResponse resp = new SearchResponse();
	
	public Search()
	{
		super("search");
	}
	
	public Object response(String value)
	{
		return GetObject(value,SearchResponse.class);
	}
	
	@Override
	public String request()
	{
		return JSONString(req);
	}
	
}
