/*
 * Holds one booking from the request to the server's reply, and is Serializable so it can be
 * stored and copied through Serializer. The constructor fills a new job from the device id, a
 * fresh UUID, the user's contact details, and the default settings' payment type, account and
 * card, plus the application's account references. The formatting methods turn pickuptime and
 * price into text for the screens, reading the time zone, language and currency symbol from
 * resources.
 */
package com.seldalio.job;

import android.content.Context;

import com.seldalio.common.AccountUser;
import com.seldalio.common.Address;
import com.seldalio.common.CreditCard;
import com.seldalio.common.References;
import com.seldalio.common.Status;
import com.seldalio.common.Vias;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.seldalioShared.R;
import com.seldalio.seldalioShared.SeldalioSharedApplication;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * One booking: what the passenger asked for and what the server answered. A new job carries the
 * device, the user and the default settings.
 */
public class Job implements Serializable {
	private static final long serialVersionUID = -2519046325330843812L;

	public String deviceid;
	public String jobuuid;
	public int paymentType = -1;
	public String paymentTypeStr = "";
	public AccountUser user = new AccountUser();
	public List<References> references = new ArrayList<References>();
	public CreditCard card = new CreditCard();
	public String name;
	public String email;
	public String phone;
	public Address pickup = new Address();
	public Address dropoff = new Address();
	public Vias vias = new Vias();
	public String vehicleType = "";
	/**
	 * "" for now, else yyMMddHHmmss in the company's time zone (R.string.timezone).
	 */
	public String pickuptime = "";
	public boolean ringback;
	public boolean textback;
	public String notes = "";
	public String buddy;
	public boolean buddyArriveText;
	public boolean buddyCompleteText;
	public Integer voucherID = null;
	public double voucherVal;
	public String jwtQuote;
	public int replaces;
	/**
	 * getFormattedPrice shows any value at or below PRICE_UNKNOWN as not available.
	 */
	public int priceAvailable = SeldalioDefs.PRICE_UNAVAILABLE;
	public double price;
	public double basePrice;
	public double surcharge;
	public double voucherValue;
	public double quoteValue;
	public int jobid;
	public Status jobStatus = new Status();
	public boolean authorised;
	public String payID;
	public String payUrl;
	public String review;
	public String error;
	public String bookedTime;
	public int passengerCapacity;
	public int luggageCapacity;

	public Job() {
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		deviceid = app.getDeviceId_2();
		// Each new Job gets its own random UUID, and bookAgain copies this value from a fresh Job,
		// so a copied booking also gets a new one.
		jobuuid = UUID.randomUUID().toString();
		User u = UserInfo.getInstance().getUser();
		name = u.name;
		phone = u.phone;
		email = u.email;

		Settings s = DefaultSettings.getInstance().getSettings();
		paymentType = s.def_payment_type;
		user.account = s.acc_name;
		user.username = s.acc_user_name;
		user.password = s.acc_user_pwd;
		// The settings' default card comes first; failing that, the settings' single card is used
		// if it is valid. If neither applies, card stays the empty CreditCard set in the field.
		CreditCard defCard = s.getDefaultCard();
		if (defCard == null && s.card != null && s.card.isValid())
			defCard = s.card;
		if (defCard != null)
			card = new CreditCard(defCard);
		// Without account references from the application, the job keeps its empty list.
		if (app.getAccRefs() != null)
			references = app.getAccRefs();
	}

	/**
	 * A yyMMddHHmmss time of the company's time zone as the passenger reads it; "" when it is not
	 * such a time.
	 */
	public String getFormattedTime(Context context, String time) {
		// Parser and formatter share the company's zone, so the time reads as it was entered there
		// and is not moved into the device's zone.
		TimeZone tz = TimeZone.getTimeZone(context.getString(R.string.timezone));
		SimpleDateFormat in = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
		in.setTimeZone(tz);
		SimpleDateFormat out = new SimpleDateFormat("EEE dd MMM yyyy HH:mm", new Locale(context.getString(R.string.language)));
		out.setTimeZone(tz);
		try {
			// Text that does not begin with a yyMMddHHmmss time throws ParseException and gives
			// "".
			Date d = in.parse(time);
			return out.format(d);
		} catch (ParseException e) {
			return "";
		}
	}

	/**
	 * "" for a pickup now.
	 */
	public String getFormattedPickupTime(Context context) {
		// Also catches null, which parse would not report as a ParseException.
		if (pickuptime == null || pickuptime.length() == 0)
			return "";
		return getFormattedTime(context, pickuptime);
	}

	public String getFormattedPrice(Context context) {
		if (priceAvailable <= SeldalioDefs.PRICE_UNKNOWN)
			return context.getString(R.string.not_available);
		// A price of 12.5 reads as the currency_sym text followed by "12.50"; Locale.US keeps the
		// decimal point a dot whatever the device language.
		return context.getString(R.string.currency_sym) + String.format(Locale.US, "%.2f", price);
	}
}
