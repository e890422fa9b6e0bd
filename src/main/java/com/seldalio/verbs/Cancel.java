/*
 * Cancels a job. The caller fills req with session, user ID, job number and reason, request()
 * turns it into JSON, and response() parses the reply into a CancelResponse or a Verb error type.
 */
package com.seldalio.verbs;

public class Cancel extends Verb
{
	public CancelRequest req = new CancelRequest();
	public CancelResponse resp = new CancelResponse();

	public Cancel()
	{
		super("cancel");
	}

	public class CancelRequest
	{
		public String session;
		public int userID;
		public int job;
		public String reason = "";
	}
	
	public class CancelResponse
	{
		public int access;
		public int status;
		
		public boolean needsRefund = false;
	}
	
	public Object response(String value)
	{
		return GetObject(value,Cancel.CancelResponse.class);
	}
	
	@Override
	public String request()
	{
		return JSONString(req);
	}
}
