/*
 * Opens SeldalioSharedActivity with a SET_FRAG extra that picks a home section, then clicks its
 * buttons through ScreenTestBase's click helper. Results are checked in the shared singletons
 * (FavAddress, DefaultSettings, JobBookings, the application's current job) and in the section's
 * visible text. Screens the home starts for a result are not run; their results are fed back
 * through the activity's shadow, except the pay type screen, which is built and clicked. Push
 * messages go through the messaging service, and the intent saved in the posted notification is
 * used to reopen the home.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.seldalio.common.Address;
import com.seldalio.communication.SeldalioFirebaseMessagingService;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * The home's sections as the launcher opens them: favourites, settings, the bookings' actions, and
 * the push messages that open the home.
 */
public class HomeTest extends ScreenTestBase {
	private static SeldalioSharedActivity home(int section, String extra, int jobid) {
		// The extra named by extra carries jobid and is added only when a name is given.
		Intent intent = new Intent(SeldalioSharedApplication.getInstance(), SeldalioSharedActivity.class);
		intent.putExtra("SET_FRAG", section);
		if (extra != null)
			intent.putExtra(extra, jobid);
		return Robolectric.buildActivity(SeldalioSharedActivity.class, intent).setup().get();
	}

	private static String sectionText(Activity home) {
		StringBuilder all = new StringBuilder();
		// Gathers the text of every TextView below the section layout, each followed by '|'.
		// Buttons count too, since they are TextViews.
		collect(home.findViewById(R.id.linLayoutHomeSection), all);
		return all.toString();
	}

	private static void collect(android.view.View v, StringBuilder all) {
		if (v instanceof TextView)
			all.append(((TextView) v).getText()).append('|');
		// Only LinearLayouts are searched further, so text inside any other kind of ViewGroup is
		// left out.
		if (v instanceof LinearLayout)
			for (int i = 0; i < ((LinearLayout) v).getChildCount(); i++)
				collect(((LinearLayout) v).getChildAt(i), all);
	}

	/**
	 * Answers the screen that the home started for its request with the search screen's result.
	 */
	private static void searchReturns(Activity home, int requestCode, Address address) {
		// Taking the next started activity removes it from the record, so starts must be answered
		// one by one in the order they were made.
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		// The home sends the request code twice, as the call's code and as the REQ_CODE extra, and
		// both must match.
		assertEquals(requestCode, started.intent.getIntExtra("REQ_CODE", -1));
		assertEquals(SeldalioSharedQuickSearchActivity.class.getName(), started.intent.getComponent().getClassName());
		// The answer uses RESULT_FIRST_USER and the chosen address as Gson JSON under SEL_ADDRESS,
		// the result the home is expected to handle.
		shadowOf(home).receiveResult(started.intent, Activity.RESULT_FIRST_USER, new Intent().putExtra("SEL_ADDRESS", new Gson().toJson(address)));
	}

	private static Address address(String text, String notes, boolean home) {
		Address a = new Address();
		a.address = text;
		a.notes = notes;
		a.isHome = home;
		return a;
	}

	@Test
	public void favouriteIsAddedThroughTheSearchScreenListedAndDeleted() {
		SeldalioSharedActivity home = home(SeldalioDefs.FRAG_POS_FAV_ADD, null, 0);
		click(home, R.id.buttonAddFav);
		// peek leaves the started search screen on record for searchReturns to answer.
		assertTrue(shadowOf(home).peekNextStartedActivityForResult().intent.hasExtra("FAV_ADD_SEARCH"));
		// 100 is the request code the favourite button uses.
		searchReturns(home, 100, address("Mill Lane, Ashford", "Side gate", false));

		FavAddress fav = FavAddress.getInstance();
		assertEquals(1, fav.getFavAddressCount());
		Address kept = fav.getFavAddress().values().iterator().next();
		assertEquals("Side gate", kept.notes);
		// -1 means no home address is set; a favourite with isHome false leaves it unset.
		assertEquals(-1, fav.getHomeAddressId());
		assertTrue(sectionText(home).contains("Mill Lane, Ashford"));

		click(home, R.id.buttonFavDelete);
		assertEquals(0, fav.getFavAddressCount());
		assertFalse(sectionText(home).contains("Mill Lane"));
	}

	@Test
	public void settingsKeepTheHomeAddressAndTheDefaultPaymentType() {
		SeldalioSharedActivity home = home(SeldalioDefs.FRAG_POS_SETTINGS, null, 0);
		click(home, R.id.buttonHomeAddress);
		// 400 is the request code the home address button uses.
		searchReturns(home, 400, address("Park Road, Ashford", "", false));
		int homeId = FavAddress.getInstance().getHomeAddressId();
		assertNotEquals(-1, homeId);

		click(home, R.id.buttonHomeAddress);
		searchReturns(home, 400, address("Quay Street, Bexley", "", false));
		// Choosing a home address again replaces the first one: the count stays at 1 and the id is
		// kept.
		assertEquals(1, FavAddress.getInstance().getFavAddressCount());
		assertEquals(homeId, FavAddress.getInstance().getHomeAddressId());
		assertTrue(sectionText(home).contains("Quay Street, Bexley"));

		click(home, R.id.buttonDefaultPayType);
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertTrue(started.intent.hasExtra("LOAD_DEF_SET"));
		// The pay type screen is built from the same intent the home sent, so it sees
		// LOAD_DEF_SET.
		SeldalioSharedPayTypeActivity payType = Robolectric.buildActivity(SeldalioSharedPayTypeActivity.class, started.intent).setup().get();
		click(payType, R.id.buttonPayTypeCash);
		// Hands the pay type screen's own result code and intent back to the home.
		shadowOf(home).receiveResult(started.intent, shadowOf(payType).getResultCode(), shadowOf(payType).getResultIntent());
		// Cash is stored as default payment type 0.
		assertEquals(0, DefaultSettings.getInstance().getSettings().def_payment_type);
		assertTrue(sectionText(home).contains(text(R.string.default_pay_type) + ": " + text(R.string.cash)));
	}

	private static Job booked(int jobid) {
		Job job = new Job();
		job.pickup = address("Mill Lane, Ashford", "", false);
		// With premise "12", the pickup's toString reads "12 Mill Lane, Ashford", as the tests
		// assert.
		job.pickup.premise = "12";
		job.pickup.latitude = 51.5010;
		job.pickup.longitude = -0.1240;
		job.dropoff = address("Park Road, Ashford", "", false);
		job.dropoff.latitude = 51.4970;
		job.dropoff.longitude = -0.1280;
		job.paymentType = SeldalioDefs.PAYMENT_TYPE_CASH;
		job.paymentTypeStr = "cash";
		job.jobid = jobid;
		job.jobStatus.status = SeldalioDefs.STATUS_WAITING;
		JobBookings.getInstance().insert(job);
		return job;
	}

	private static Job opened(Activity home, String extra) {
		Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(SeldalioSharedBookJobActivity.class.getName(), started.getComponent().getClassName());
		// When extra is null, the started intent must carry no extras at all; otherwise the named
		// boolean extra must be true.
		assertTrue(extra == null ? started.getExtras() == null || started.getExtras().isEmpty() : started.getBooleanExtra(extra, false));
		// The booking screen is never run, so the job it would be given is read from the
		// application's current job.
		return SeldalioSharedApplication.getInstance().currentJob();
	}

	@Test
	public void bookAgainAndReturnOpenTheBookingScreenWithTheRightJob() {
		Job original = booked(1234);
		SeldalioSharedActivity home = home(SeldalioDefs.FRAG_POS_PREV_BOOKINGS, null, 0);
		assertTrue(sectionText(home).contains("12 Mill Lane, Ashford"));

		click(home, R.id.buttonBookAgain);
		Job again = opened(home, "BOOK_AGAIN");
		assertEquals("12 Mill Lane, Ashford", again.pickup.toString());
		// Book again copies the route but starts a new booking: no jobid, replaces nothing, new
		// uuid.
		assertEquals(0, again.jobid);
		assertEquals(0, again.replaces);
		assertNotEquals(original.jobuuid, again.jobuuid);

		click(home, R.id.buttonReturnBooking);
		Job back = opened(home, "RETURN_BOOKING");
		// Return swaps the ends: the original dropoff becomes the pickup and the original pickup
		// the dropoff.
		assertEquals("Park Road, Ashford", back.pickup.toString());
		assertEquals("12 Mill Lane, Ashford", back.dropoff.toString());
	}

	@Test
	public void anEditReplacesTheBookingWhichEndsCancelled() throws Exception {
		// Booking the edit goes to the server, so a logged-in session is needed.
		CardPaymentTest.login("ann@example.com", "taxi123");
		booked(1234);
		SeldalioSharedActivity home = home(SeldalioDefs.FRAG_POS_PREV_BOOKINGS, null, 0);
		click(home, R.id.buttonEditBooking);
		Job edit = opened(home, null);
		// An edit keeps the booking it replaces as replaces = 1234.
		assertEquals(1234, edit.replaces);

		Intent started = new Intent(home, SeldalioSharedBookJobActivity.class);
		// The home's start was only recorded, so the booking screen is built directly and works on
		// the current job.
		SeldalioSharedBookJobActivity bookJob = Robolectric.buildActivity(SeldalioSharedBookJobActivity.class, started).setup().get();
		// Booking waits until the quote token and an exact price have arrived for the edited job.
		waitFor(() -> edit.jwtQuote != null && edit.priceAvailable == SeldalioDefs.PRICE_EXACT);
		click(bookJob, R.id.buttonBookJob);
		// The booking screen starting another activity marks the booking as done.
		waitFor(() -> shadowOf(bookJob).peekNextStartedActivity() != null);
		Job replaced = null;
		// The replaced booking is found among all bookings by its jobid, and it must now be
		// cancelled.
		for (Job j : JobBookings.getInstance().getBookings().values())
			if (j.jobid == 1234)
				replaced = j;
		assertEquals(SeldalioDefs.STATUS_CANCELLED, replaced.jobStatus.status);
		assertTrue(edit.jobid > 0);
	}

	private static Intent pushed(int action, int jobid) {
		Bundle data = new Bundle();
		// The message body is JSON carrying the action number and job id that decide which intent
		// the notification gets.
		data.putString("body", "{\"title\":\"Your taxi\",\"text\":\"On its way\",\"seldalioAction\":" + action + ",\"seldalioJob\":" + jobid + ",\"seldalioUuid\":\"u1\"}");
		SeldalioFirebaseMessagingService service = Robolectric.setupService(SeldalioFirebaseMessagingService.class);
		service.onMessageReceived(new RemoteMessage(data));
		NotificationManager nm = (NotificationManager) SeldalioSharedApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Your taxi", shadowOf(n).getContentTitle().toString());
		// Returns the intent saved in the notification's content PendingIntent, the one that a tap
		// would start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void pushMessagesOpenTheHomeOnTheirBooking() {
		Job job = booked(77);
		Intent rebook = pushed(1, 77);
		assertEquals(SeldalioSharedActivity.class.getName(), rebook.getComponent().getClassName());
		// Action 1 opens home section 1 and then book again on the pushed job.
		assertEquals(1, rebook.getIntExtra("SET_FRAG", -1));
		SeldalioSharedActivity home = Robolectric.buildActivity(SeldalioSharedActivity.class, rebook).setup().get();
		Job again = opened(home, "BOOK_AGAIN");
		assertEquals(job.pickup.toString(), again.pickup.toString());

		// Action 2 carries the job as TRACK_JOB and action 3 as VIEW_JOB.
		assertEquals(77, pushed(2, 77).getIntExtra("TRACK_JOB", -1));
		Intent view = pushed(3, 77);
		assertEquals(77, view.getIntExtra("VIEW_JOB", -1));
		home = Robolectric.buildActivity(SeldalioSharedActivity.class, view).setup().get();
		TextView row = (TextView) home.findViewById(R.id.textViewBooking);
		// Viewing a job shows its booking row in the primary colour.
		assertEquals(home.getResources().getColor(R.color.SeldalioPrimaryColor), row.getCurrentTextColor());
		assertEquals(1, pushed(4, 77).getIntExtra("SET_FRAG", -1));
		// Action 4 also opens section 1, while action 0 gives an intent with no component.
		assertNull(pushed(0, 77).getComponent());
	}
}
