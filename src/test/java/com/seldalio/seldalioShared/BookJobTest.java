/*
 * Drives the booking activity through Robolectric against the booking server. Each test opens the
 * home screen from the launch intent and taps make a booking, then feeds the activity the results
 * its child screens would return through receiveResult and answers dialogs with click and press.
 * The helpers share state through the bj and search fields, so makeBooking must run before
 * anything that reads them; quoted adds a login and waits for the server's quote. Assertions read
 * the shown texts, the job on the activity, and what JobBookings and Recents stored.
 */
package com.seldalio.seldalioShared;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.seldalio.common.Address;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Recents;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The booking screen as the launcher opens it, against the booking-server stand-in: the search
 * result, the quote, the booking and the home that lists it, its errors, and its dialogs.
 */
public class BookJobTest extends ScreenTestBase {
	/**
	 * The static block gives the pickup a premise, so its shown text gains the house number in
	 * front, as searchResultBecomesPickupAndDropoff checks.
	 */
	static final Address PICKUP = CardPaymentTest.address("Mill Lane, Ashford", 51.5010, -0.1240);
	static final Address DROPOFF = CardPaymentTest.address("Central Station, Station Road, Ashford", 51.5050, -0.1190);
	static {
		PICKUP.premise = "12";
	}

	/**
	 * Set by makeBooking: the booking activity under test and the search intent it started, which
	 * receiveResult needs in order to route a result back to it.
	 */
	SeldalioSharedBookJobActivity bj;
	Intent search;

	/**
	 * Opens the launcher the manifest names and taps "make a booking": the booking screen starts
	 * and opens the search screen.
	 */
	void makeBooking() {
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity home = Robolectric.buildActivity(SeldalioSharedActivity.class, launch).setup().get();
		click(home, R.id.buttonMakeBooking);
		// started waits for and consumes the next started activity, so each call takes one intent
		// off the queue in order; the booking intent must be taken before the search intent.
		Intent booking = started();
		assertEquals(SeldalioSharedBookJobActivity.class.getName(), booking.getComponent().getClassName());
		bj = Robolectric.buildActivity(SeldalioSharedBookJobActivity.class, booking).setup().get();
		search = started();
	}

	/**
	 * Logged in, the search screen's pickup and dropoff handed back, the automatic quote in.
	 */
	void quoted() throws Exception {
		CardPaymentTest.login("ann@example.com", "taxi123");
		makeBooking();
		shadowOf(bj).receiveResult(search, 1, found(PICKUP, DROPOFF));
		// jwtQuote becomes non-null once the automatic quote reply has been handled, which is how
		// the tests know the price is in.
		waitFor(() -> bj.job.jwtQuote != null);
	}

	/**
	 * The search screen's result as its finishAndReturnAddress builds it.
	 */
	static Intent found(Address... a) {
		// Each address travels as a Gson JSON string extra; with two addresses the second becomes
		// the dropoff (SEL_ADDRESS2), and with one address only the pickup is returned.
		Intent data = new Intent().putExtra("SEL_VT", 0).putExtra("HOME_CLICKED", false).putExtra("SEL_ADDRESS", new Gson().toJson(a[0]));
		return a.length > 1 ? data.putExtra("SEL_ADDRESS2", new Gson().toJson(a[1])) : data;
	}

	static Intent started() {
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		// Peeking lets waitFor poll without consuming the intent; getNextStartedActivity then
		// removes it, so the next call sees the following one.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	String shown(int id) {
		return ((TextView) bj.findViewById(id)).getText().toString();
	}

	static void assertHome(Intent intent, int section) {
		assertEquals(SeldalioSharedActivity.class.getName(), intent.getComponent().getClassName());
		// The default of -1 makes a missing SET_FRAG extra fail the check.
		assertEquals(section, intent.getIntExtra("SET_FRAG", -1));
	}

	@Test
	public void launcherOpensTheBookingWhichOpensTheSearch() {
		makeBooking();
		assertEquals(SeldalioSharedQuickSearchActivity.class.getName(), search.getComponent().getClassName());
		// Each getter's default is the opposite of the expected value, so a missing extra fails
		// the check.
		assertEquals(10, search.getIntExtra("REQ_CODE", 0));
		assertTrue(search.getBooleanExtra("SHOW_HOME_FOR_BACK", false));
		assertTrue(search.getBooleanExtra("QUICK_BOOKING", false));
	}

	@Test
	public void searchResultBecomesPickupAndDropoff() throws Exception {
		CardPaymentTest.login("ann@example.com", "taxi123");
		makeBooking();
		Address pickup = new Address(PICKUP);
		pickup.notes = "Side gate";
		// The pickup carries notes, which end up as the job's notes.
		shadowOf(bj).receiveResult(search, 1, found(pickup, DROPOFF));
		assertEquals("12 Mill Lane, Ashford", shown(R.id.textViewPickup));
		assertEquals(DROPOFF.address, shown(R.id.textViewDropoff));
		assertTrue(bj.job.pickup.isEqualTo(pickup) && bj.job.dropoff.isEqualTo(DROPOFF));
		assertEquals("Side gate", bj.job.notes);

		// A new pickup alone leaves the dropoff shown.
		click(bj, R.id.textViewPickup);
		// Tapping the pickup starts the search again, and started takes that new intent so the
		// result is routed to it.
		shadowOf(bj).receiveResult(started(), 1, found(CardPaymentTest.address("4 High Street, Ashford", 51.5022, -0.1262)));
		assertEquals("4 High Street, Ashford", shown(R.id.textViewPickup));
		assertEquals(DROPOFF.address, shown(R.id.textViewDropoff));
	}

	@Test
	public void automaticQuoteShowsThePriceAndEnablesBooking() throws Exception {
		CardPaymentTest.login("ann@example.com", "taxi123");
		makeBooking();
		shadowOf(bj).receiveResult(search, 1, found(PICKUP, DROPOFF));
		// The button is still off straight after the addresses arrive because the quote has not
		// been answered yet; it turns on only when the reply is handled.
		assertFalse(bj.findViewById(R.id.buttonBookJob).isEnabled());
		waitFor(() -> bj.findViewById(R.id.buttonBookJob).isEnabled());
		assertEquals("5.50", shown(R.id.TextViewProQuotation));
		assertEquals(text(R.string.fixed_price) + "*", shown(R.id.textViewQuoteText));
		assertEquals("Book: £5.50", shown(R.id.buttonBookJob));
	}

	@Test
	public void bookingIsStoredAndListedAtHome() throws Exception {
		quoted();
		click(bj, R.id.buttonBookJob);
		// Booking finishes the activity and opens home on section 1, with VIEW_JOB_DONE holding
		// the new job's id.
		Intent done = started();
		assertHome(done, 1);
		assertTrue(bj.isFinishing());
		Job booked = JobBookings.getInstance().getBookings().values().iterator().next();
		assertEquals(booked.jobid, done.getIntExtra("VIEW_JOB_DONE", 0));
		assertEquals(SeldalioDefs.STATUS_WAITING, booked.jobStatus.status);
		// Both addresses are added to recents, the dropoff last, so it heads the newest-first
		// list.
		assertTrue(Recents.getInstance().getRecents().get(0).isEqualTo(DROPOFF));
		assertTrue(Recents.getInstance().getRecents().get(1).isEqualTo(PICKUP));

		Activity home = Robolectric.buildActivity(SeldalioSharedActivity.class, done).setup().get();
		String row = ((TextView) home.findViewById(R.id.textViewBooking)).getText().toString();
		// The home row starts with the pickup text, then the dropoff after "to", each on its own
		// line, and contains the price.
		assertTrue(row, row.startsWith("12 Mill Lane, Ashford\nto " + DROPOFF.address + "\n") && row.contains("£5.50"));
	}

	@Test
	public void missingDropoffIsRefusedAndTheThirdTimeOffersCall() {
		// On account, which quotes nothing, the book button is on without a quote.
		DefaultSettings.getInstance().getSettings().def_payment_type = SeldalioDefs.PAYMENT_TYPE_ACCOUNT;
		makeBooking();
		shadowOf(bj).receiveResult(search, 1, found(PICKUP));
		// The button is on even without a dropoff, so the refusal has to come from the book tap
		// itself.
		assertTrue(bj.findViewById(R.id.buttonBookJob).isEnabled());
		// Two refusals show the plain message; the third adds the call-for-help line, whose
		// negative button starts the call flow.
		for (int i = 0; i < 2; i++) {
			click(bj, R.id.buttonBookJob);
			press(alert(text(R.string.invalid_dropoff)), BUTTON_POSITIVE);
		}
		click(bj, R.id.buttonBookJob);
		press(alert(text(R.string.invalid_dropoff) + "\n\n" + text(R.string.need_help_call)), BUTTON_NEGATIVE);
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(bj).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().getAction());
		shadowOf(SeldalioSharedApplication.getInstance()).grantPermissions(Manifest.permission.CALL_PHONE);
		// Feeds the permission result by hand with request code 501; once the permission is
		// granted the activity starts ACTION_CALL with the number checked below, and the refused
		// taps stored no booking.
		bj.onRequestPermissionsResult(501, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:01632960123", call.getDataString());
		assertEquals(0, JobBookings.getInstance().getBookings().size());
	}

	@Test
	public void accountWithoutReferencesIsBooked() throws Exception {
		Settings settings = DefaultSettings.getInstance().getSettings();
		settings.def_payment_type = SeldalioDefs.PAYMENT_TYPE_ACCOUNT;
		// These account credentials go into the account check that the booking screen sends.
		settings.acc_name = "SOLO";
		settings.acc_user_name = "bob";
		settings.acc_user_pwd = "secret";
		CardPaymentTest.login("ann@example.com", "taxi123");
		makeBooking();
		shadowOf(bj).receiveResult(search, 1, found(PICKUP, DROPOFF));
		// The account check's reply names no references.
		waitFor(() -> bj.job.references == null);
		click(bj, R.id.buttonBookJob);
		Intent done = started();
		assertHome(done, 1);
		assertEquals(1, JobBookings.getInstance().getBookings().size());
		assertEquals(JobBookings.getInstance().getBookings().values().iterator().next().jobid, done.getIntExtra("VIEW_JOB_DONE", 0));
	}

	@Test
	public void staleQuoteIsReplacedBeforeBooking() throws Exception {
		quoted();
		// A quote the server does not accept makes the book tap answer with the expired-quote
		// alert; confirming it fetches a new quote, and nothing is booked before the second tap.
		bj.job.jwtQuote = "stale";
		click(bj, R.id.buttonBookJob);
		press(alert(text(R.string.quotation_expired)), BUTTON_POSITIVE);
		waitFor(() -> !"stale".equals(bj.job.jwtQuote) && bj.findViewById(R.id.buttonBookJob).isEnabled());
		assertEquals(0, JobBookings.getInstance().getBookings().size());
		click(bj, R.id.buttonBookJob);
		assertHome(started(), 1);
	}

	@Test
	public void noSessionLogsInAgainOrAsksForTheLogin() {
		// The stored email and password still work: the quote comes after the login.
		User user = UserInfo.getInstance().getUser();
		user.email = "ann@example.com";
		user.password = "taxi123";
		makeBooking();
		shadowOf(bj).receiveResult(search, 1, found(PICKUP, DROPOFF));
		waitFor(() -> bj.job.jwtQuote != null);
		// With no session, the stored email and password log in first, and the userID from that
		// login is in place before the quote.
		assertEquals(101, user.userID);

		// They no longer work: the login dialog asks, and its login sends the booking again.
		user.session = "expired";
		user.password = "old";
		click(bj, R.id.buttonBookJob);
		// The login dialog appears only after the booking reply asks for it, so the wait needs it
		// to be both the latest dialog and showing.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof SeldalioSharedLoginDialog && ShadowDialog.getLatestDialog().isShowing());
		SeldalioSharedLoginDialog login = (SeldalioSharedLoginDialog) ShadowDialog.getLatestDialog();
		((TextView) login.findViewById(R.id.editTextLoginPassword)).setText("taxi123");
		login.findViewById(R.id.buttonLogin).performClick();
		// The reply that asked for the login booked nothing: one booking, home opened once for it.
		Intent done = started();
		assertHome(done, 1);
		assertEquals(1, JobBookings.getInstance().getBookings().size());
		assertEquals(bj.job.jobid, done.getIntExtra("VIEW_JOB_DONE", 0));
		assertTrue(bj.job.jobid > 0);
	}

	@Test
	public void syncReachingTheBookingRevalidatesTheLogin() throws Exception {
		quoted();
		User user = UserInfo.getInstance().getUser();
		user.session = "expired";
		// Clearing the quote gives the wait below a condition that only a new quote can meet;
		// idleFor advances the main looper by one sync interval so the periodic sync runs.
		bj.job.jwtQuote = null;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(SeldalioDefs.SERVER_SYNC_INTERVAL_MINS));
		// Logged in again, then quoted again; nothing is booked unasked.
		waitFor(() -> bj.job.jwtQuote != null);
		assertNotEquals("expired", user.session);
		assertEquals(0, JobBookings.getInstance().getBookings().size());
	}

	@Test
	public void viaIsAddedAndKeptInItsSlotWhenBooked() throws Exception {
		quoted();
		click(bj, R.id.textViewBookJobVia);
		Intent viaSearch = started();
		// The via search carries REQ_CODE 30 and VIA_INDEX -1, and its result hands that same
		// index back.
		assertEquals(30, viaSearch.getIntExtra("REQ_CODE", 0));
		assertEquals(-1, viaSearch.getIntExtra("VIA_INDEX", 0));
		Address via = CardPaymentTest.address("Market Square, Ashford", 51.5005, -0.1300);
		shadowOf(bj).receiveResult(viaSearch, 1, found(via).putExtra("VIA_INDEX", -1));
		SeldalioSharedViaDialog dialog = (SeldalioSharedViaDialog) ShadowDialog.getLatestDialog();
		assertEquals(via.address, ((TextView) dialog.findViewById(R.id.textViewViaAddress)).getText().toString());
		// Kept so the wait below can tell when adding the via has replaced the quote.
		String before = bj.job.jwtQuote;
		click(dialog, R.id.buttonViaDone);
		assertEquals("1 via(s)", shown(R.id.textViewBookJobVia));
		waitFor(() -> !before.equals(bj.job.jwtQuote));
		click(bj, R.id.buttonBookJob);
		assertHome(started(), 1);
		Job booked = JobBookings.getInstance().getBookings().values().iterator().next();
		assertEquals(1, booked.vias.getCount());
		assertTrue(booked.vias.getAddress(0).isEqualTo(via));
	}

	@Test
	public void cardBookingIsPaidOnThePayPageAndShownBooked() throws Exception {
		DefaultSettings.getInstance().getSettings().def_payment_type = SeldalioDefs.PAYMENT_TYPE_CARD;
		quoted();
		assertEquals(text(R.string.new_card), shown(R.id.textViewPaytype));
		click(bj, R.id.buttonBookJob);
		// Paying by card opens the dialog tagged CARD3D once the booking reply is in.
		waitFor(() -> bj.getSupportFragmentManager().findFragmentByTag("CARD3D") != null);
		SeldalioShared3DSecureDialog secure = (SeldalioShared3DSecureDialog) bj.getSupportFragmentManager().findFragmentByTag("CARD3D");
		WebView web = (WebView) secure.getDialog().findViewById(R.id.webViewCard3d);
		String payUrl = shadowOf(web).getLastLoadedUrl();
		// answerPayPage settles the loaded pay page on the server, and onPageFinished is called by
		// hand because the WebView loads nothing under Robolectric.
		CardPaymentTest.answerPayPage(payUrl, "authorise");
		shadowOf(web).getWebViewClient().onPageFinished(web, payUrl);
		click(secure.getDialog(), R.id.buttonCard3dClose);
		// Closing the dialog offers to make card the default payment type; answering yes leads
		// home with the booking marked authorised.
		press(alert(text(R.string.set_as_def_payment_type)), BUTTON_POSITIVE);
		Intent done = started();
		assertHome(done, 1);
		Job booked = JobBookings.getInstance().getBookings().values().iterator().next();
		assertTrue(booked.authorised);
		assertEquals(booked.jobid, done.getIntExtra("VIEW_JOB_DONE", 0));
		assertTrue(payUrl.endsWith("pay?job=" + booked.jobid));
	}

	/**
	 * A test stand-in for the phone's contacts: every phone row is Bob's.
	 */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Returns one row in whatever projection the caller asks for, so that projection must
			// have exactly two columns, the name first and then the number, or addRow fails.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] {"Bob Buddy", "07700900002"});
			return c;
		}

		/**
		 * The other provider methods do nothing, because the test only reads.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void driverNotesAndBuddyFromTheirDialogs() {
		makeBooking();
		click(bj, R.id.textViewAdvSettings);
		SeldalioSharedEditDialog notes = (SeldalioSharedEditDialog) ShadowDialog.getLatestDialog();
		((TextView) notes.findViewById(R.id.editDialogText)).setText(" Ring the bell ");
		click(notes, R.id.editDialogOk);
		// The notes dialog trims the surrounding spaces.
		assertEquals("Ring the bell", bj.job.notes);

		click(bj, R.id.textViewBuddy);
		SeldalioSharedBuddyFragment buddy = (SeldalioSharedBuddyFragment) ShadowDialog.getLatestDialog();
		click(buddy, R.id.buttonBuddyContact);
		Intent pick = started();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Registered after the pick intent is taken and before the result whose URI the buddy
		// screen queries for the name and number.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		shadowOf(bj).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
		assertEquals("Bob Buddy", buddy.buddyName.getText().toString());
		((CheckBox) buddy.findViewById(R.id.checkBoxBuddyArrive)).setChecked(true);
		click(buddy, R.id.buttonBuddyOk);
		assertEquals("07700900002", bj.job.buddy);
		assertTrue(bj.job.buddyArriveText);
		assertFalse(bj.job.buddyCompleteText);
		// Two seconds of looper time pass with no search result and no login, so no quote arrives
		// and the book button stays off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse("no quote, no booking", bj.findViewById(R.id.buttonBookJob).isEnabled());
	}

	@Test
	public void voucherAndVehicleTypeFromTheirScreens() throws Exception {
		quoted();
		click(bj, R.id.textViewLoyaltyVoucher);
		Intent vouchers = started();
		// The voucher screen opens in payment mode, and its result carries the voucher's id and
		// value.
		assertTrue(vouchers.getBooleanExtra("PAYMENT_MODE", false));
		shadowOf(bj).receiveResult(vouchers, 1, new Intent().putExtra("voucherID", 5001).putExtra("voucherVal", "2.50"));
		assertEquals("-£2.50", shown(R.id.textViewLoyaltyVoucher));
		waitFor(() -> bj.job.voucherValue == 2.5);
		// 3.00 is the 5.50 quote less the 2.50 voucher.
		assertEquals("3.00", shown(R.id.TextViewProQuotation));

		// The vehicle screen marks the current type; back keeps it, a pick sets it with its capacities.
		for (int pick : new int[] {-1, 3}) {
			// The first pass presses back and the second picks row index 3; both times the first
			// row, the current type, is shown checked.
			click(bj, R.id.veh_type_holder);
			Intent types = started();
			SeldalioSharedVehTypeActivity screen = Robolectric.buildActivity(SeldalioSharedVehTypeActivity.class, types).setup().get();
			ListView list = (ListView) screen.findViewById(R.id.listViewVehTypes);
			shadowOf(list).populateItems();
			assertTrue(((CheckedTextView) list.getChildAt(0)).isChecked());
			if (pick < 0)
				screen.onBackPressed();
			else
				list.performItemClick(list.getChildAt(pick), pick, pick);
			// The vehicle screen's own result code and intent are handed back, so back and a pick
			// go through the same path.
			shadowOf(bj).receiveResult(types, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		}
		assertFalse(bj.isFinishing());
		assertEquals("MPV", shown(R.id.textViewVehType));
		assertEquals("6", shown(R.id.tvLuggageCapacity));
		assertEquals("7", shown(R.id.tvPassengerCapacity));
	}

	@Test
	public void pickupTimeDialogSetsALaterTimeAndRefusesAPastOne() {
		makeBooking();
		click(bj, R.id.textViewPickupTime);
		SeldalioSharedDateTimeDialog dialog = (SeldalioSharedDateTimeDialog) ShadowDialog.getLatestDialog();
		TimeZone zone = TimeZone.getTimeZone(text(R.string.timezone));
		Calendar when = Calendar.getInstance(zone);
		// The same Calendar is moved by -1 and then +2 days, so the time that is accepted lies one
		// day ahead of now.
		for (int days : new int[] {-1, 2}) {
			when.add(Calendar.DAY_OF_MONTH, days);
			((DatePicker) dialog.findViewById(R.id.datePickerPickup)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
			((TimePicker) dialog.findViewById(R.id.timePickerPickup)).setCurrentHour(when.get(Calendar.HOUR_OF_DAY));
			((TimePicker) dialog.findViewById(R.id.timePickerPickup)).setCurrentMinute(when.get(Calendar.MINUTE));
			click(dialog, R.id.buttonDateTimeOk);
			if (days < 0) {
				press(alert(text(R.string.pickup_time_passed)), BUTTON_POSITIVE);
				// A past time is refused with an alert: the dialog stays open and the job's
				// pickuptime stays empty.
				assertTrue(dialog.isShowing());
				assertEquals("", bj.job.pickuptime);
			}
		}
		assertFalse(dialog.isShowing());
		// pickuptime is stored as a two-digit year, month, day, hour and minute in the app's
		// timezone, followed by a literal 00, so a time of 14:05 ends in 140500.
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmm'00'");
		format.setTimeZone(zone);
		assertEquals(format.format(when.getTime()), bj.job.pickuptime);
		assertEquals(bj.job.getFormattedPickupTime(bj), shown(R.id.textViewPickupTime));
	}

	@Test
	public void drawerItemAsksThenGoesHomeToThatSection() {
		makeBooking();
		ListView drawer = (ListView) bj.findViewById(R.id.listview_drawer);
		shadowOf(drawer).populateItems();
		for (int which : new int[] {BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
			// Drawer row 2: the negative answer keeps the booking open, and the positive one
			// finishes it and opens home on section 2.
			drawer.performItemClick(drawer.getChildAt(2), 2, 2);
			press(alert(text(R.string.job_details_will_be_lost_continue)), which);
			assertEquals(which == BUTTON_POSITIVE, bj.isFinishing());
		}
		assertHome(started(), 2);

		// A double back on the search screen closes the app through the home.
		makeBooking();
		// A cancelled search result that carries SET_FRAG 6 and SHOW_HOME_FOR_BACK makes the
		// booking open home on that section, and that home finishes at once.
		shadowOf(bj).receiveResult(search, Activity.RESULT_CANCELED, new Intent().putExtra("SET_FRAG", 6).putExtra("SHOW_HOME_FOR_BACK", true));
		Intent exit = started();
		assertHome(exit, 6);
		assertTrue(Robolectric.buildActivity(SeldalioSharedActivity.class, exit).setup().get().isFinishing());
	}

	static void click(android.app.Dialog d, int id) {
		// Idles the main looper after the click so the click's posted work, such as a new dialog,
		// runs before the test goes on.
		d.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
