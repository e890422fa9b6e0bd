/*
 * Shows one section at a time in a LinearLayout under a title bar, rebuilding its views on every
 * switch, with the drawer choosing among five titles. Buttons in a section send their clicks to
 * onClick, which tells them apart by view id; the booking or favourite row id they act on is held
 * in the view's tag. Booking flows go through the application's current job: a new or copied Job
 * is set there before BookJob starts. Results come back through onActivityResult, where SET_FRAG
 * picks the next section and picked addresses arrive as Gson JSON.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seldalio.adapters.MenuListAdapter;
import com.seldalio.common.Address;
import com.seldalio.common.Status;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.Serializer;

import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The launcher and home: the drawer of the other screens and the section that SET_FRAG names
 * (SeldalioDefs.FRAG_POS_*): home, where a booking starts; the bookings, each to book again, edit
 * or return; the favourites; the settings (default payment type, home address); about. SET_FRAG
 * 6, sent after "press back again to exit", closes the app. A push message's REBOOK_JOB books
 * that job again; its VIEW_JOB and TRACK_JOB show it among the bookings.
 */
public class SeldalioSharedActivity extends FragmentActivity implements View.OnClickListener
{
	static final int REQ_BOOK = 1;
	static final int REQ_PAY_TYPE = 2;
	static final int REQ_FAV_ADD = 100;
	static final int REQ_HOME_ADDRESS = 400;
	static final int RC_CALL_PHONE = 502;
	/**
	 * The SET_FRAG value that finishes the screen instead of picking a section; it lies outside
	 * the five titles.
	 */
	static final int SET_FRAG_EXIT = 6;

	private DrawerLayout drawerLayout;
	private LinearLayout drawerContainer;
	private LinearLayout section;
	private SeldalioSharedSaveCancelView titleBar;
	private String[] titles;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Checked before setContentView, so an exit request closes the screen without building it.
		if (getIntent().getIntExtra("SET_FRAG", 0) == SET_FRAG_EXIT)
		{
			finish();
			return;
		}
		setContentView(R.layout.home);
		titles = new String[] {getString(R.string.home), getString(R.string.bookings), getString(R.string.fav_address), getString(R.string.settings), getString(R.string.about)};
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerContainer = (LinearLayout) findViewById(R.id.drawer_container);
		section = (LinearLayout) findViewById(R.id.linLayoutHomeSection);
		titleBar = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelHome);
		titleBar.SetClickListener(this);
		titleBar.DisplayBackWithHomeIcon(true);
		String name = UserInfo.getInstance().getUser().name;
		((TextView) findViewById(R.id.drawer_title)).setText(name.length() == 0 ? getString(R.string.welcome) : name);

		ListView drawerList = (ListView) findViewById(R.id.listview_drawer);
		drawerList.setAdapter(new MenuListAdapter(this, titles));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				drawerLayout.closeDrawer(drawerContainer);
				showSection(position);
			}
		});
		// Shows the section that SET_FRAG names, or home when it is absent.
		showSection(getIntent().getIntExtra("SET_FRAG", SeldalioDefs.FRAG_POS_HOME));
		// findBooking returns null for the -1 default or for an id no stored booking has, so only
		// a REBOOK_JOB naming a stored booking starts a rebook.
		Job rebook = findBooking(getIntent().getIntExtra("REBOOK_JOB", -1));
		if (rebook != null)
			bookAgain(rebook, 0, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the started screen returns no intent; frag is then -1 and no section
		// change follows from it.
		int frag = data == null ? -1 : data.getIntExtra("SET_FRAG", -1);
		// RESULT_FIRST_USER from the address search carries the picked address; data is read here
		// without a null check, so such a result must include SEL_ADDRESS.
		if (resultCode == RESULT_FIRST_USER && (requestCode == REQ_FAV_ADD || requestCode == REQ_HOME_ADDRESS))
		{
			Address address = new Gson().fromJson(data.getStringExtra("SEL_ADDRESS"), Address.class);
			FavAddress fav = FavAddress.getInstance();
			if (requestCode == REQ_HOME_ADDRESS)
				address.isHome = true;
			// If a home address is already stored, a new home address overwrites that row instead
			// of being added; any other pick is inserted as a new favourite.
			if (address.isHome && fav.getHomeAddressId() != -1)
				fav.update(address, fav.getHomeAddressId());
			else
				fav.insert(address);
			// Goes back to the section the search was started from.
			showSection(requestCode == REQ_FAV_ADD ? SeldalioDefs.FRAG_POS_FAV_ADD : SeldalioDefs.FRAG_POS_SETTINGS);
		}
		else if (requestCode == REQ_PAY_TYPE)
			showSection(SeldalioDefs.FRAG_POS_SETTINGS);
		else if (frag == SET_FRAG_EXIT)
			finish();
		else if (frag >= 0)
			showSection(frag);
	}

	@Override
	public void onClick(View v)
	{
		// The title bar's back button, shown with the home icon, opens or closes the drawer
		// instead of leaving the screen.
		if (v.getId() == R.id.imageButtonBack)
		{
			if (drawerLayout.isDrawerOpen(drawerContainer))
				drawerLayout.closeDrawer(drawerContainer);
			else
				drawerLayout.openDrawer(drawerContainer);
		}
		else if (v.getId() == R.id.buttonMakeBooking)
		{
			// A fresh Job holding the user's defaults becomes the current job before BookJob
			// opens.
			SeldalioSharedApplication.getInstance().setCurrentJob(new Job());
			Intent intent = new Intent(this, SeldalioSharedBookJobActivity.class);
			intent.putExtra("QUICK_BOOKING", true);
			intent.putExtra("SHOW_HOME_FOR_BACK", true);
			startActivityForResult(intent, REQ_BOOK);
		}
		else if (v.getId() == R.id.buttonBookAgain)
			bookAgain((Job) v.getTag(), 0, false);
		else if (v.getId() == R.id.buttonEditBooking)
			bookAgain((Job) v.getTag(), ((Job) v.getTag()).jobid, false);
		else if (v.getId() == R.id.buttonReturnBooking)
			bookAgain((Job) v.getTag(), 0, true);
		else if (v.getId() == R.id.buttonFavDelete)
		{
			// The tag holds the favourite's row id, set in showFavourites.
			FavAddress.getInstance().delete((Integer) v.getTag());
			showSection(SeldalioDefs.FRAG_POS_FAV_ADD);
		}
		else if (v.getId() == R.id.buttonAddFav)
			search(REQ_FAV_ADD);
		else if (v.getId() == R.id.buttonHomeAddress)
			search(REQ_HOME_ADDRESS);
		else if (v.getId() == R.id.buttonDefaultPayType)
		{
			Intent intent = new Intent(this, SeldalioSharedPayTypeActivity.class);
			intent.putExtra("PAY_TYPE", DefaultSettings.getInstance().getSettings().def_payment_type);
			intent.putExtra("LOAD_DEF_SET", true);
			startActivityForResult(intent, REQ_PAY_TYPE);
		}
		else if (v.getId() == R.id.buttonCallCompany)
			callCompany();
	}

	private void search(int requestCode)
	{
		Intent intent = new Intent(this, SeldalioSharedQuickSearchActivity.class);
		intent.putExtra("REQ_CODE", requestCode);
		// Only the favourites search gets FAV_ADD_SEARCH; the home address search sends only its
		// request code.
		if (requestCode == REQ_FAV_ADD)
			intent.putExtra("FAV_ADD_SEARCH", true);
		startActivityForResult(intent, requestCode);
	}

	private Job findBooking(int jobid)
	{
		// The jobid > 0 test means an id of 0 or -1 never matches, not even against an unbooked
		// job, whose jobid is 0.
		for (Job job : JobBookings.getInstance().getBookings().values())
			if (jobid > 0 && job.jobid == jobid)
				return job;
		return null;
	}

	/**
	 * A new job with the booking's journey and choices as the current job, opened in BookJob:
	 * booked again, as the edit that replaces it, or as its return (pickup and dropoff swapped).
	 */
	private void bookAgain(Job booking, int replaces, boolean returnJourney)
	{
		Job job;
		try
		{
			// The copy comes from a serialize and deserialize round trip, so the fields below are
			// reset on the copy and not on the kept booking; if that fails, nothing opens.
			job = (Job) Serializer.deserialize(Serializer.serialize(booking));
		}
		catch (Exception e)
		{
			return;
		}
		// A throwaway Job supplies the current device id and a new UUID for the copy.
		Job fresh = new Job();
		job.deviceid = fresh.deviceid;
		job.jobuuid = fresh.jobuuid;
		// The old booking's server results are cleared (id, status, quote, price state,
		// authorisation and payment details), so BookJob receives the copy as an unbooked job.
		job.jobid = 0;
		job.jobStatus = new Status();
		job.jwtQuote = null;
		job.priceAvailable = SeldalioDefs.PRICE_UNAVAILABLE;
		job.authorised = false;
		job.payUrl = null;
		job.payID = null;
		job.replaces = replaces;
		// An edit (replaces holds the old jobid) keeps its pickup time, while a rebook or a return
		// becomes a pickup now.
		if (replaces == 0)
			job.pickuptime = "";
		// For a return, the old dropoff becomes the pickup and the vias are reversed.
		if (returnJourney)
		{
			Address pickup = job.pickup;
			job.pickup = job.dropoff;
			job.dropoff = pickup;
			job.vias.reverse();
		}
		SeldalioSharedApplication.getInstance().setCurrentJob(job);
		Intent intent = new Intent(this, SeldalioSharedBookJobActivity.class);
		// An edit sends neither extra; only job.replaces marks it.
		if (returnJourney)
			intent.putExtra("RETURN_BOOKING", true);
		else if (replaces == 0)
			intent.putExtra("BOOK_AGAIN", true);
		startActivityForResult(intent, REQ_BOOK);
	}

	@AfterPermissionGranted(RC_CALL_PHONE)
	private void callCompany()
	{
		String[] perms = {Manifest.permission.CALL_PHONE};
		// With the permission granted, the company is called at once. Otherwise EasyPermissions
		// asks for it, and a grant runs callCompany again through @AfterPermissionGranted.
		if (EasyPermissions.hasPermissions(this, perms))
			SeldalioSharedApplication.getInstance().callTaxiCompany();
		else
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_call), RC_CALL_PHONE, perms);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passes the result to EasyPermissions, which runs the method annotated with RC_CALL_PHONE
		// once the permission is granted.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	private void showSection(int position)
	{
		// Positions outside the five titles, such as -1 or 7, show home.
		if (position < 0 || position >= titles.length)
			position = SeldalioDefs.FRAG_POS_HOME;
		titleBar.SetSubTitle(titles[position]);
		// Each switch clears the section and builds it again, so the lists show the current
		// FavAddress and JobBookings contents.
		section.removeAllViews();
		if (position == SeldalioDefs.FRAG_POS_PREV_BOOKINGS)
			showBookings();
		else if (position == SeldalioDefs.FRAG_POS_HOME)
			addButton(R.id.buttonMakeBooking, getString(R.string.make_a_booking));
		else if (position == SeldalioDefs.FRAG_POS_FAV_ADD)
			showFavourites();
		else if (position == SeldalioDefs.FRAG_POS_SETTINGS)
		{
			int payType = DefaultSettings.getInstance().getSettings().def_payment_type;
			String[] payTypes = {getString(R.string.cash), getString(R.string.credit_card), getString(R.string.account)};
			// def_payment_type indexes cash, card and account as 0, 1 and 2; -1 or any other value
			// reads as not available.
			addButton(R.id.buttonDefaultPayType, getString(R.string.default_pay_type) + ": " + (payType >= 0 && payType < payTypes.length ? payTypes[payType] : getString(R.string.not_available)));
			FavAddress fav = FavAddress.getInstance();
			// getHomeAddressId is -1 when no home address is kept; otherwise it is the key of that
			// address in the favourites map.
			addButton(R.id.buttonHomeAddress, getString(R.string.home_address) + ": " + (fav.getHomeAddressId() == -1 ? getString(R.string.home_add_not_set) : fav.getFavAddress().get(fav.getHomeAddressId()).toString()));
		}
		else
		{
			TextView about = new TextView(this);
			about.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
			// The about text has three lines: the company name, the app version and
			// SeldalioDefs.LIBRARY_VERSION.
			about.setText(getString(R.string.company_name) + "\n" + getString(R.string.version) + " " + SeldalioSharedApplication.getInstance().versionName() + "\n" + SeldalioDefs.LIBRARY_VERSION);
			section.addView(about);
			addButton(R.id.buttonCallCompany, getString(R.string.call) + " " + getString(R.string.company_name));
		}
	}

	private void addButton(int id, String text)
	{
		Button button = new Button(this);
		// A fixed resource id lets onClick tell this generated button apart from the others.
		button.setId(id);
		button.setText(text);
		button.setOnClickListener(this);
		section.addView(button);
	}

	/**
	 * The favourite addresses, the home one marked, each with Delete, and Add.
	 */
	private void showFavourites()
	{
		for (Map.Entry<Integer, Address> entry : FavAddress.getInstance().getFavAddress().entrySet())
		{
			View row = getLayoutInflater().inflate(R.layout.fav_row, section, false);
			Address a = entry.getValue();
			((TextView) row.findViewById(R.id.textViewFavAddress)).setText((a.isHome ? getString(R.string.home) + ": " : "") + a.toString());
			// The tag carries the favourite's row id, which onClick passes to FavAddress.delete.
			row.findViewById(R.id.buttonFavDelete).setTag(entry.getKey());
			row.findViewById(R.id.buttonFavDelete).setOnClickListener(this);
			section.addView(row);
		}
		addButton(R.id.buttonAddFav, getString(R.string.add_fav_address));
	}

	/**
	 * The kept bookings, newest first, each to book again, edit (while active) or return; the one
	 * that VIEW_JOB_DONE, VIEW_JOB or TRACK_JOB names is marked.
	 */
	private void showBookings()
	{
		Intent intent = getIntent();
		// VIEW_JOB_DONE takes precedence, then VIEW_JOB, then TRACK_JOB; with none present, -1
		// marks no row unless a booking's jobid is -1.
		int shown = intent.getIntExtra("VIEW_JOB_DONE", intent.getIntExtra("VIEW_JOB", intent.getIntExtra("TRACK_JOB", -1)));
		String[] states = getResources().getStringArray(R.array.job_status);
		for (Job job : JobBookings.getInstance().getBookings().values())
		{
			View row = getLayoutInflater().inflate(R.layout.booking_row, section, false);
			TextView text = (TextView) row.findViewById(R.id.textViewBooking);
			// A pickup-now booking has no formatted time, so its row shows bookedTime instead.
			String time = job.getFormattedPickupTime(this);
			int status = job.jobStatus.status;
			text.setText(job.pickup.toString() + "\n" + getString(R.string.to) + " " + job.dropoff.toString() + "\n"
					+ (time.length() == 0 ? job.bookedTime : time) + "   " + job.getFormattedPrice(this) + "   "
					+ (status >= 0 && status < states.length ? states[status] : ""));
			if (job.jobid == shown)
			{
				text.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
				text.setBackgroundColor(getResources().getColor(R.color.SeldalioSecondaryColor));
			}
			// Edit is offered only while the booking is neither complete nor cancelled, the same
			// test getActiveJobs uses.
			boolean active = status != SeldalioDefs.STATUS_COMPLETE && status != SeldalioDefs.STATUS_CANCELLED;
			row.findViewById(R.id.buttonEditBooking).setVisibility(active ? View.VISIBLE : View.GONE);
			for (int id : new int[] {R.id.buttonBookAgain, R.id.buttonEditBooking, R.id.buttonReturnBooking})
			{
				// All three buttons carry the Job itself; onClick reads it back, and Edit also
				// passes its jobid as the booking to replace.
				row.findViewById(id).setTag(job);
				row.findViewById(id).setOnClickListener(this);
			}
			section.addView(row);
		}
	}
}
