/*
 * Base for every call. It keeps the verb name, turns requests into JSON with Gson and parses
 * replies. GetObject checks the raw reply for an error, offline or errorCode shape before parsing
 * it as the subclass's type. The isErrorObj, isErrorCodeObj and isOfflineObj methods let callers
 * tell these results apart.
 */
package com.seldalio.verbs;

import com.seldalio.utils.LOG;
import com.google.gson.Gson;

import java.lang.reflect.Type;

public abstract class Verb
{
	/**
	 * transient, so Gson leaves it out when a subclass serializes itself, as Wrapper does.
	 */
	private final transient String verbName;

	public Verb(String vname)
	{
		this.verbName = vname;
	}
	
	public class Offline 
	{
		public int access;
		public String offlineMessage;
		
	    public String getOfflineMessage(String def)
	    {
	    	if (offlineMessage== null || offlineMessage.trim().length() == 0) return def;
	    	else return offlineMessage;
	    }
	}
	
	public class Error 
	{
		public String error;
		public String guruLink = null;
		public String guruText = null;
	}
	
	public class ErrorCode
	{
		public int errorCode;
	}
	
	/**
	 * Compares the exact class, so a subclass of Error would not count.
	 */
	public boolean isErrorObj (Object obj)
	{
		if(obj==null)
			return(false);
		
		
		Class testclass = obj.getClass();
		return Error.class==testclass;
	}
	
	
	public boolean isErrorCodeObj (Object obj)
	{
		if(obj==null)
			return(false);
		
		
		Class testclass = obj.getClass();
		return ErrorCode.class==testclass;
	}
	
	public boolean isOfflineObj (Object obj)
	{
		if(obj==null)
			return(false);
		
		Class testclass = obj.getClass();
		return Offline.class==testclass;
	}
	
	public String verbName() { return verbName; }
	
	/**
	 * The check runs on a copy with quotes removed, trimmed and lowercased. '{"error":"x"}'
	 * becomes '{error:x}' and parses as Error. '{"access":1,...}' parses as Offline, and a body
	 * holding only errorCode digits parses as ErrorCode. Any exception, including a null value, is
	 * logged and null is returned.
	 */
	protected Object GetObject(String value,Type type)
	{
		Object obj=null;
		try {
			
			// normalised copy used only to detect the response kind
			String test = value.replace("\"","").trim().toLowerCase();
			
			if(test.matches("^\\{error:.*"))
				obj = new Gson().fromJson(value,Error.class);
			else
			if(test.matches("^\\{access:1.*"))
				obj = new Gson().fromJson(value,Offline.class);
			else
			if(test.matches("^\\{errorcode:[0-9]*\\}"))
				obj = new Gson().fromJson(value,ErrorCode.class);	
			else
				obj = new Gson().fromJson(value,type);
		} catch (Exception e) {
			LOG.d("Booker","verb GetObject : " + e.getMessage());
		}
		return(obj);
	}
	
	/**
	 * Returns an empty string if Gson throws.
	 */
	protected String JSONString(Object obj)
	{
		try {
			return new Gson().toJson(obj);
		} catch (Exception e) {
			LOG.d("Booker","verb JSONString :" + e.getMessage());
			return "";
		}
	}
	
	public abstract String request();
	
	public abstract Object response(String result);
	
}
