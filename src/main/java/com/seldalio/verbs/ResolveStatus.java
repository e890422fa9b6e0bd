/*
 * Asks the "resolvestatus" call about a job, by uuid and job number. The reply holds lists of
 * Resolve payment results and Status entries. Resolve tells the caller whether a payment still
 * needs authorising and reports any card error.
 */
package com.seldalio.verbs;

import com.seldalio.common.Address;
import com.seldalio.common.Status;

import java.util.List;

public class ResolveStatus extends Verb
{
	public class ResolveStatusRequest
	{
		public String uuid;
		public int job;
	}
	public ResolveStatusRequest req = new ResolveStatusRequest();
	
	public class Resolve
	{
		public String review = "";
		public double price;
		public int priceAvailable;
		public int payID;
		public String payUrl = "";
		public String authCode;
		public boolean authorised;
		public String card;
		public String error = "";
		public Address pickup = null;
		public Address dropoff = null;
		public List<Address> via = null;
		public String expiry;
		
		/**
		 * True only when the payment is not authorised, payUrl is non-empty, and card is null or
		 * blank. For example, authorised false, payUrl "x" and card " " gives true, while card
		 * "1234" gives false.
		 */
		public boolean needsToAuth() { 
			if (!authorised && payUrl !=null 
					&& payUrl.length() >0 )
				if (card == null || card.trim().length() == 0) return true;
				
			return false;
		}
		
		public boolean isAuthorised()	{ return authorised;	}
		
		// returns error or empty string
		public String getCardError() 
		{
			return error;
		}
	}

	public class ResolveStatusResponse
	{
		public List<Resolve> resolve;
		public List<Status> status;
	}
	public ResolveStatusResponse resp = new ResolveStatusResponse();
		
	public ResolveStatus()
	{
		super("resolvestatus");
	}
	
	public Object response(String value)
	{
		return GetObject(value,ResolveStatusResponse.class);
	}
	
	public String request()
	{
		return JSONString(req);
	}
	
}
