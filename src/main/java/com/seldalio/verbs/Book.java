/*
 * Builds the body of the "book" call from a Job and reads its reply. initReq copies the job into
 * req, so it must run before request(). It applies the payment rules for account user, references
 * and card, and puts each address's premise in front of its text. request() turns req into JSON
 * through Verb. response() parses the server reply into a BookResponse, or into one of Verb's
 * error or offline types. When book is false, jwtQuote and replaces keep their defaults.
 */
package com.seldalio.verbs;

import com.seldalio.common.AccountUser;
import com.seldalio.common.Address;
import com.seldalio.common.CreditCard;
import com.seldalio.common.References;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.UserInfo;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.job.Job;
import com.seldalio.utils.LOG;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Book extends Verb
{
	public BookRequest req = new BookRequest();
	public BookResponse resp = new BookResponse();
	
	public Book()
	{
		super("book");
	}
	
	/**
	 * Each field set here overwrites the default made when req was built. Dropoff is copied only
	 * when the job's dropoff is valid; otherwise req keeps its new empty Address.
	 */
	public void initReq(Job job,boolean book)
	{
		req.device = SeldalioDefs.DEVICE_TYPE;
		req.id = job.deviceid;
		req.book = book;
		req.uuid = job.jobuuid;
		req.payment = job.paymentTypeStr;
		req.pushID = DefaultSettings.getInstance().getSettings().fcm_registration_token;
		LOG.i("BOOKER","PUSHID = "+req.pushID);
		
		// Account user and references are sent only for account payment with a valid user. Otherwise
		// both are nulled so Gson leaves them out.
		if(job.paymentType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT && job.user.isValid())
		{
			req.user = job.user;
			
			// An account without references sends an empty list.
			if(job.references != null)
				for(References ref: job.references) {
					BookRefs bref = new BookRefs();
					bref.name = ref.reference; bref.value = ref.refValue;
					req.references.add(bref);
				}
		} else {
			req.user = null; req.references = null;
		}
		// A card goes only with card payment. The copy in req.card is taken before tokenizing,
		// and its pan is then refreshed.
		if(job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD) {
			if(job.card != null) {
				req.card = new CreditCard(job.card);
				if(SeldalioSharedApplication.getInstance().isCard3dSupported())
				{
					job.card.updateToken(); // this is now tokenized
					req.card.pan = req.card.getPan();

					// With 3D card support, a card whose token is still null or empty after
					// updateToken is removed, so no card goes in the request.
					if(job.card.token==null || job.card.token.length() == 0)
						req.card = null;  
				}
			}
		} else {
			req.card = null; 
		}
		
		req.version = SeldalioDefs.BOOK_JOB_VERSION;
		req.name = job.name;
		req.email = job.email;
		req.phone = job.phone;
		// Pickup is always copied and adjusted. Dropoff and vias are optional.
		req.pickup = new Address(job.pickup,true);
		parseAddWithPremise(req.pickup);
		if(job.dropoff.isValid())
		{
			req.dropoff = new Address(job.dropoff,true);
			parseAddWithPremise(req.dropoff);
		}
		if(job.vias != null)
		{
			// The via list is rebuilt only when the job has at least one via. With zero vias,
			// req.via keeps its default empty list.
			int vc = job.vias.getCount();
			if(vc > 0)
			{
				req.via = new ArrayList<Address>();
				for(int i=0;i<vc;i++)
				{
					Address a = new Address(job.vias.getAddress(i));
					parseAddWithPremise(a);
					req.via.add(a);
				}
			}
		}
		
		req.vehicleType = job.vehicleType;
		req.localTime = job.pickuptime;
		req.ringback = job.ringback;
		req.textback = job.textback;
		req.notes = job.notes;
		req.buddy = job.buddy;
		req.buddyArriveText = job.buddyArriveText;
		req.buddyCompleteText = job.buddyCompleteText;

		// voucherID stays null unless the job has one, and Gson omits null fields by default.
		if(job.voucherID != null)
			req.voucherID = job.voucherID;
		
		if(book) req.jwtQuote = job.jwtQuote;
		// replaces is sent only for a real booking with a positive job number; 0 or less leaves it
		// null.
		if(book && job.replaces > 0) req.replaces = job.replaces;
		
		// The session is read again here, replacing the value taken when req was created, so a
		// session renewed since then is used.
		req.session = UserInfo.getInstance().getUser().session;
	}
	
	/**
	 * Puts the premise in front of the address unless the address text already starts with it.
	 * Premise "12" and address "High Street" gives "12 High Street", while text already starting
	 * "12 " is left as it is. A null address, or a null or empty premise, returns at once.
	 */
	private void parseAddWithPremise(Address toAdjust)
	{
		if(toAdjust == null || toAdjust.premise == null || toAdjust.premise.length() <= 0 )
			return;
		
		if(!toAdjust.toStringNoPremise().startsWith(toAdjust.premise + " "))
			toAdjust.address = toAdjust.premise + " " + toAdjust.address;
	}
	
	/**
	 * userID, session and app are filled from the singletons when the Book is constructed. Fields
	 * left null are left out by Gson.
	 */
	public class BookRequest implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public boolean book;
		public Integer replaces = null;
		public String vehicleType;	
		public String device;
		public String id;
		public String localTime;
		public boolean ringback;
		public boolean textback;
		public String notes;
		public String buddy = null;
		public Integer voucherID = null;
		public String version = null;
		public AccountUser user = new AccountUser();
		public String payment;
		public CreditCard card = new CreditCard();
		public String uuid;
		public String pushID;
		public List<BookRefs> references = new ArrayList<BookRefs>();
		public String name;
		public String email;
		public String phone;
		public Address pickup = new Address();
		public Address dropoff = new Address();
		public List<Address> via = new ArrayList<Address>();
		public int userID = UserInfo.getInstance().getUser().userID;
		public String session = UserInfo.getInstance().getUser().session;
		public String app = SeldalioSharedApplication.getInstance().packageName();
		public String time;
		public String jwtQuote = "";
		public boolean buddyArriveText;
		public boolean buddyCompleteText;
	}
	
	/**
	 * A name and value pair built from a References entry's reference and refValue.
	 */
	private class BookRefs
	{
		public String name;
		public String value;
	}

	public class BookResponse implements Serializable
	{
		private static final long serialVersionUID = 2L;

		public String error;
		public String review = "";
		public double price;
		public int priceAvailable;
		public int jobID;
		public String payUrl = "";
		public String payID = "";
		public String authCode;
		public Address pickup = null;
		public Address dropoff = null;
		public List<Address> via = new ArrayList<Address>();
		public boolean authorised;
		public int access;
		public String guruLink = null;
		public String guruText = null;
		public double surcharge;
		public double basePrice;
		public String jwtQuote = "";
		public double voucherValue;
	}

	/**
	 * Returns a BookResponse, or a Verb Error, Offline or ErrorCode object when the reply looks
	 * like one, or null if parsing fails.
	 */
	public Object response(String value)
	{
		return GetObject(value,BookResponse.class);
	}
	
	@Override
	public String request()
	{
		return JSONString(req);
	}
}
