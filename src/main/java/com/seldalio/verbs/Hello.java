/*
 * Builds the "hello" call. HelloRequest carries the user ID, session, optional account user and
 * device id; app version, package name and device type are read when it is created. The reply is
 * parsed into a HelloResponse, which lists which payment and quote kinds are allowed, vehicle
 * types with images, luggage and passenger counts, references, cancel reasons and other flags and
 * links.
 */
package com.seldalio.verbs;

import com.seldalio.common.AccountUser;
import com.seldalio.common.References;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.seldalioShared.SeldalioSharedApplication;

import java.util.ArrayList;
import java.util.List;

public class Hello extends Verb
{
	public class HelloRequest
	{
		public int userID;
		public String session;
		/**
		 * Left null so Gson omits it unless the caller sets an account user.
		 */
		public AccountUser user = null;
		public String version = SeldalioSharedApplication.getInstance().versionName();
		public String app = SeldalioSharedApplication.getInstance().packageName();
		public String id;
		public String device = SeldalioDefs.DEVICE_TYPE;
		

		/**
		 * Package-private, so requests are made here or in this package through a Hello instance.
		 */
		HelloRequest()
		{
		}
		
	}
	public HelloRequest req = new HelloRequest();
	
	public class HelloError
	{
		public int access;
	}
	public HelloError herr = new HelloError();
	
	public Hello()
	{
		super("hello");
	}

	public class HelloResponse
	{
		public boolean needDestination;
		public boolean jobFeedback = true;
		public boolean needDestinationCard = true;
		public String phone;
		public String tandcURL;
		public List<String> vehicleTypes = new ArrayList<String>();
		public List<String> vehicleImages = new ArrayList<String>();
		public List<Integer> vehicleLuggage = new ArrayList<Integer>();
		public List<Integer> vehiclePassengers = new ArrayList<Integer>();
		public List<References> references= new ArrayList<References>();
		public List<String> cancelReason = new ArrayList<String>();
		public boolean cash=false;
		public boolean card=false;
		public boolean card3d=false;
		public boolean account=false;
		public boolean cashQuotation=false;
		public boolean cardQuotation=false;
		public boolean accountQuotation=false;
		public boolean ringback=false;
		public boolean textback=false;
		public int advanceTimeLimit = 0;
		public boolean freeVehicles=false;
		public String addressShortcutFilename;
		public String addressShortcutVersion = "";
		public int access;
		public boolean canCancel = false; 
		public boolean canEdit = false;
		public int activeJobLimit;
		public String offlineMessage;
		public boolean buddy = false;
		public boolean trackme = false;
		public boolean voucher = false;
		public boolean route = false;
		public String cardInfoText;
		public boolean buddyArriveText = false;
		public boolean buddyCompleteText = false;
		public String session = "";
		public String facebookLink;
		public String twitterLink;
		public String vehicleImageVersion;
	}

	/**
	 * Built with the defaults above. response() returns a new object and does not fill this one.
	 */
	public HelloResponse resp = new HelloResponse();
	
	/**
	 * Returns a HelloResponse, a Verb error or offline object, or null when parsing fails.
	 */
	public Object response(String value)
	{
		return GetObject(value,HelloResponse.class);
	}
	
	@Override
	public String request()
	{
		return JSONString(req);
	}
	
	
	
}
