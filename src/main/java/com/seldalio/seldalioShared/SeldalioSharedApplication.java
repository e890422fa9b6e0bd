package com.seldalio.seldalioShared;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.Spanned;
import android.text.style.URLSpan;

import com.google.gson.Gson;
import com.seldalio.common.AddressShortcut;
import com.seldalio.common.References;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.Recents;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Hello;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

/**
 * The app's Application: creates the singletons, loads the user and the default settings, and
 * syncs with the server (hello) at start and every SeldalioDefs.SERVER_SYNC_INTERVAL_MINS; the
 * capability getters read the last hello reply.
 */
public class SeldalioSharedApplication extends Application
{
	public enum HOST_VERIFIER { BROWSER_COMPAT, STRICT }

	public interface SyncServerListener
	{
		void ServerSynched(boolean isOK);
	}

	private static final String DEVICE_ID = "device_id";

	private static SeldalioSharedApplication instance;

	private Hello.HelloResponse helloResp;
	private Job currentJob = null;
	private List<References> accRefs = null;
	private boolean synched = false;
	private SyncServerListener syncListener = null;
	private Handler syncHandler;
	private final Runnable syncRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			syncServer();
		}
	};

	public static SeldalioSharedApplication getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		helloResp = new Hello().resp;
		UserInfo.getInstance().load();
		DefaultSettings.getInstance();
		FavAddress.getInstance();
		Recents.getInstance();
		JobBookings.getInstance();
		syncHandler = new Handler();
		syncServer();
	}

	/**
	 * Sends hello with the user's id and session; the reply, when there is one, replaces the
	 * capabilities. The next sync follows after SERVER_SYNC_INTERVAL_MINS.
	 */
	private void syncServer()
	{
		final Hello hello = new Hello();
		User user = UserInfo.getInstance().getUser();
		hello.req.userID = user.userID;
		hello.req.session = user.session;
		hello.req.id = getDeviceId_2();
		new JsonReqRespHandler(new AsyncTaskCompleteListener()
		{
			@Override
			public void onTaskComplete(String result)
			{
				Object obj = hello.response(result);
				synched = obj instanceof Hello.HelloResponse;
				if (synched)
					helloResp = (Hello.HelloResponse) obj;
				fetchAddressShortcuts();
				LOG.i("BOOKER", "server sync " + synched);
				syncHandler.postDelayed(syncRunnable, SeldalioDefs.SERVER_SYNC_INTERVAL_MINS * DateUtils.MINUTE_IN_MILLIS);
				if (syncListener != null)
					syncListener.ServerSynched(synched);
			}
		}).sendJSON(this, hello, false, null);
	}

	public boolean isSynched()
	{
		return synched;
	}

	/**
	 * The one listener told when a sync ends; null for none.
	 */
	public void setSyncServerListener(SyncServerListener listener)
	{
		syncListener = listener;
	}

	public String packageName()
	{
		return getPackageName();
	}

	public String versionName()
	{
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * A random id made on first use and kept in the global preferences.
	 */
	public String getDeviceId_2()
	{
		SharedPreferences prefs = getSharedPreferences(SeldalioDefs.GLOBAL_PREF_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(DEVICE_ID, null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString(DEVICE_ID, id).commit();
			LOG.i("BOOKER", "new device id " + id);
		}
		return id;
	}

	public HOST_VERIFIER getSSLHostVerifier()
	{
		return HOST_VERIFIER.BROWSER_COMPAT;
	}

	public Job currentJob()
	{
		return currentJob;
	}

	public void setCurrentJob(Job job)
	{
		currentJob = job;
	}

	/**
	 * Keeps the account's references for new jobs and puts them on the current one.
	 */
	public void setAccRefs(List<References> refs)
	{
		accRefs = refs;
		if (currentJob != null && refs != null)
			currentJob.references = refs;
	}

	public List<References> getAccRefs()
	{
		return accRefs;
	}

	public boolean isCard3dSupported()
	{
		return helloResp.card3d;
	}

	public int activeJobLimit()
	{
		return helloResp.activeJobLimit;
	}

	// What the booking screen reads from the hello reply

	/**
	 * The quotation flag of the current job's payment kind; false with no job or kind.
	 */
	public boolean isQuoteSupported()
	{
		int payType = currentJob == null ? -1 : currentJob.paymentType;
		if (payType == SeldalioDefs.PAYMENT_TYPE_CASH)
			return helloResp.cashQuotation;
		if (payType == SeldalioDefs.PAYMENT_TYPE_CARD)
			return helloResp.cardQuotation;
		if (payType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT)
			return helloResp.accountQuotation;
		return false;
	}

	public boolean canContactBuddy()
	{
		return helloResp.buddy;
	}

	public boolean buddyArriveText()
	{
		return helloResp.buddyArriveText;
	}

	public boolean buddyCompleteText()
	{
		return helloResp.buddyCompleteText;
	}

	public boolean isRingBackSupported()
	{
		return helloResp.ringback;
	}

	public boolean isTextBackSupported()
	{
		return helloResp.textback;
	}

	public boolean isDesitnationRequiredForCard()
	{
		return helloResp.needDestinationCard;
	}

	public List<Integer> getVehicleLuggage()
	{
		return helloResp.vehicleLuggage;
	}

	public List<Integer> getVehiclePassengers()
	{
		return helloResp.vehiclePassengers;
	}

	/**
	 * The image of the vehicle type with that name (any case).
	 */
	public Bitmap getVehicleTypeImage(String vehicleType)
	{
		List<String> types = getVehicleTypes();
		int index = 0;
		for (int i = 0; i < types.size(); i++)
			if (types.get(i).equalsIgnoreCase(vehicleType))
				index = i;
		return getVehicleTypeImage(index);
	}

	// Payment kinds, card info text, advance time limit, the company's phone and vouchers
	public boolean isCashSupported()
	{
		return helloResp.cash;
	}

	public boolean isCardSupported()
	{
		return helloResp.card;
	}

	public boolean isAccountSupported()
	{
		return helloResp.account;
	}

	public boolean voucherAccepted()
	{
		return helloResp.voucher;
	}

	public String cardInfoText()
	{
		return helloResp.cardInfoText;
	}

	/**
	 * Minutes ahead that a booking must be made; 0 for none.
	 */
	public int advanceTimeLimit()
	{
		return helloResp.advanceTimeLimit;
	}

	/**
	 * Calls the company's phone; the caller holds CALL_PHONE.
	 */
	public void callTaxiCompany()
	{
		Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + helloResp.phone));
		call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(call);
	}

	/**
	 * Whether the user keeps any voucher on the device.
	 */
	public boolean isVoucherAvailable()
	{
		return !SeldalioSharedVoucher.loadVouchers(this).isEmpty();
	}

	// Address search (vehicle types, free vehicles, links, the address shortcut file)

	private static final String SHORTCUTS = "address_shortcuts";
	private static final String SHORTCUTS_VERSION = "address_shortcuts_version";

	/**
	 * "Any vehicle" (index 0, every type) and then the hello reply's vehicle types.
	 */
	public ArrayList<String> getVehicleTypes()
	{
		ArrayList<String> types = new ArrayList<String>();
		types.add(getString(R.string.any_vehicle));
		types.addAll(helloResp.vehicleTypes);
		return types;
	}

	/**
	 * The picture of the vehicle type at index in getVehicleTypes: one placeholder for every type.
	 */
	public Bitmap getVehicleTypeImage(int index)
	{
		return BitmapFactory.decodeResource(getResources(), R.drawable.vehicle_type);
	}

	public boolean showFreeVehicles()
	{
		return helloResp.freeVehicles;
	}

	public boolean isDestinationRequired()
	{
		return helloResp.needDestination;
	}

	public String getFaceBookLink()
	{
		return helloResp.facebookLink;
	}

	public String getTwitterLink()
	{
		return helloResp.twitterLink;
	}

	public void openFaceBook()
	{
		openLink(getFaceBookLink());
	}

	public void openTwitter()
	{
		openLink(getTwitterLink());
	}

	private void openLink(String link)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * A text that, tapped in a TextView with LinkMovementMethod, calls the company's phone.
	 */
	public CharSequence needHelpCallLink()
	{
		SpannableString link = new SpannableString(getString(R.string.need_help_call_link));
		link.setSpan(new URLSpan("tel:" + helloResp.phone), 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return link;
	}

	/**
	 * The address shortcut groups kept from the file the hello reply names; none before it is
	 * fetched.
	 */
	public AddressShortcut getAddressShortcuts()
	{
		String json = getSharedPreferences(SeldalioDefs.GLOBAL_PREF_FILE, Context.MODE_PRIVATE).getString(SHORTCUTS, null);
		AddressShortcut shortcuts = json == null ? null : new Gson().fromJson(json, AddressShortcut.class);
		return shortcuts == null ? new AddressShortcut() : shortcuts;
	}

	/**
	 * Fetches <server_url>/<addressShortcutFilename> on a background thread when the hello reply
	 * names a file whose addressShortcutVersion is not the one kept, and keeps it with that version.
	 */
	private void fetchAddressShortcuts()
	{
		final String name = helloResp.addressShortcutFilename;
		final String version = String.valueOf(helloResp.addressShortcutVersion);
		final SharedPreferences prefs = getSharedPreferences(SeldalioDefs.GLOBAL_PREF_FILE, Context.MODE_PRIVATE);
		if (name == null || name.length() == 0 || version.equals(prefs.getString(SHORTCUTS_VERSION, null)))
			return;
		String base = getString(R.string.server_url);
		final String url = (base.endsWith("/") ? base : base + "/") + name;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(SeldalioDefs.CONN_TIMEOUT_MILLISECS);
					conn.setReadTimeout(SeldalioDefs.SHORT_SO_TIMEOUT_MILLISECS);
					String json = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
					conn.disconnect();
					new Gson().fromJson(json, AddressShortcut.class);
					prefs.edit().putString(SHORTCUTS, json).putString(SHORTCUTS_VERSION, version).commit();
					LOG.i("BOOKER", "address shortcuts " + version + " kept");
				}
				catch (Exception e)
				{
					LOG.e("BOOKER", "address shortcuts not fetched " + e.getMessage());
				}
			}
		}).start();
	}
}
