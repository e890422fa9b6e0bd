/*
 * Drives the address search activity on Robolectric's main looper against the booking server that
 * ServerTestBase provides. start picks a mode through REQ_CODE and can grant location permissions,
 * fix feeds a GPS location, and openSheet, type and pick work the bottom sheet and its expandable
 * result list. enter fills the premise dialog. Time moves with idle instead of real sleeps, and
 * waitFor polls the screen's searchingAddress and inProgress flags. Chosen addresses come back as
 * Gson JSON of Address in the SEL_ADDRESS and SEL_ADDRESS2 extras.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetBehavior;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.seldalio.ServerTestBase;
import com.seldalio.adapters.SeldalioSharedQuickSearchAddressAdapter;
import com.seldalio.common.Address;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.stubs.BookingServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The address search screen against the booking-server stand-in: GPS, typed search, premise entry,
 * the map, free vehicles, its modes and its ways out.
 */
public class QuickSearchTest extends ServerTestBase {
	/**
	 * REQ_CODE values; each selects one of the screen modes tested below.
	 */
	private static final int PICKUP = 10, VIA = 30, FAVOURITE = 100, HOME = 400;

	private static SeldalioSharedQuickSearchActivity start(int reqCode, boolean gps, Intent extras) {
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		if (gps)
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent intent = new Intent(app, SeldalioSharedQuickSearchActivity.class).putExtra("REQ_CODE", reqCode).putExtras(extras);
		// setup runs the activity through create, start and resume, and 300 ms of looper time lets
		// its posted startup work run.
		SeldalioSharedQuickSearchActivity a = Robolectric.buildActivity(SeldalioSharedQuickSearchActivity.class, intent).setup().get();
		idle(300);
		return a;
	}

	private static SeldalioSharedQuickSearchActivity start(int reqCode, boolean gps) {
		return start(reqCode, gps, new Intent());
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * A GPS fix from the device, and the reply to the location lookup it starts.
	 */
	private static void fix(SeldalioSharedQuickSearchActivity a, double lat, double lng, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		// Both timestamps are set to now, so the simulated fix carries current times.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		idle(10);
		// The fix starts an address lookup, and the helper returns only once searchingAddress is
		// false again.
		waitFor(() -> !a.searchingAddress);
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static void settle(SeldalioSharedQuickSearchActivity a, int state) {
		// Waits up to 100 frames of 16 ms of looper time; a sheet that never reaches the state
		// fails on the assert below.
		for (int i = 0; i < 100 && a.mBottomSheetBehaviour.getState() != state; i++)
			idle(16);
		assertEquals(state, a.mBottomSheetBehaviour.getState());
	}

	/**
	 * Taps an address field (a tap focuses it, a tap on the focused field opens the search sheet).
	 */
	private static void openSheet(SeldalioSharedQuickSearchActivity a, int field) {
		View v = a.findViewById(field);
		// Two taps at most (the first focuses the field, the second opens the sheet), stopping
		// early once expanded; the inner loop waits out the SETTLING animation before the next
		// check.
		for (int i = 0; i < 2 && a.mBottomSheetBehaviour.getState() != BottomSheetBehavior.STATE_EXPANDED; i++) {
			touch(v, MotionEvent.ACTION_DOWN, 5, 5);
			touch(v, MotionEvent.ACTION_UP, 5, 5);
			idle(400);
			for (int f = 0; f < 100 && a.mBottomSheetBehaviour.getState() == BottomSheetBehavior.STATE_SETTLING; f++)
				idle(16);
		}
		settle(a, BottomSheetBehavior.STATE_EXPANDED);
		// Opening the sheet starts a load of the lists, which inProgress tracks.
		waitFor(() -> !a.inProgress);
	}

	private static void type(SeldalioSharedQuickSearchActivity a, String text) {
		((EditText) a.findViewById(R.id.editQuickSearchAddLookupText)).setText(text);
		waitFor(() -> !a.inProgress);
	}

	private static List<String> groups(SeldalioSharedQuickSearchActivity a) {
		SeldalioSharedQuickSearchAddressAdapter adapter = a.exAddListAdapter;
		List<String> groups = new ArrayList<>();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			groups.add(adapter.getGroup(g).headerText + " " + adapter.getChildrenCount(g));
		return groups;
	}

	private static void pick(SeldalioSharedQuickSearchActivity a, String group, String address) {
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.listViewQuickSearchAddSearch);
		SeldalioSharedQuickSearchAddressAdapter adapter = a.exAddListAdapter;
		// Only children of the group with the matching header are searched; the group is expanded
		// first so the child has a flat list position to click.
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; adapter.getGroup(g).headerText.equals(group) && c < adapter.getChildrenCount(g); c++)
				if (adapter.getChild(g, c).toString().equals(address)) {
					list.expandGroup(g);
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
					return;
				}
		// The failure message lists the current groups so a wrong result is easy to see.
		throw new AssertionError(address + " not in " + group + ": " + groups(a));
	}

	private static SeldalioSharedEditDialog premiseDialog(String label) {
		// The label tells which prompt is showing: pickup, drop-off, unlabelled, or a place's own
		// prompt such as "Ward?".
		SeldalioSharedEditDialog d = (SeldalioSharedEditDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(label, ((TextView) d.findViewById(R.id.editDialogLabel)).getText().toString());
		return d;
	}

	private static void enter(SeldalioSharedEditDialog d, String premise, String notes, boolean home) {
		((EditText) d.findViewById(R.id.editDialogText)).setText(premise);
		((EditText) d.findViewById(R.id.editDialogNotes)).setText(notes);
		((android.widget.CheckBox) d.findViewById(R.id.editDialogSetHome)).setChecked(home);
		// OK is clicked, then the looper is given time to handle it; a refused entry leaves the
		// dialog showing.
		d.findViewById(R.id.editDialogOk).performClick();
		idle(100);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Address returned(Activity a, String key) {
		// Results are stored as Address JSON under the given key.
		return new Gson().fromJson(shadowOf(a).getResultIntent().getStringExtra(key), Address.class);
	}

	@Test
	public void aGpsFixGivesNearbyAddressesAndSetsThePickup() {
		SeldalioSharedQuickSearchActivity a = start(PICKUP, true);
		fix(a, 51.5010, -0.1240, 40);
		// The fix is turned into the nearest address on the pickup field, group lists and a zoom
		// of 19.
		assertEquals("12 Mill Lane, Ashford", text(a, R.id.buttonQuickSearchAddSearch));
		assertEquals(List.of("Nearby 1", "Favourites 0", "Airport 1", "Hospital 1"), groups(a));
		assertEquals(19, a.mapView.getCameraPosition().zoom, 0);
	}

	@Test
	public void typedTextGivesResultsAndPicksAskAPremiseWhenTheAddressHasNoNumber() {
		SeldalioSharedQuickSearchActivity a = start(PICKUP, false);
		openSheet(a, R.id.buttonQuickSearchAddSearch);
		type(a, "High");
		assertEquals("Search results 2", groups(a).get(0));
		pick(a, "Search results", "High Street, Ashford");
		SeldalioSharedEditDialog d = premiseDialog("Pickup: Enter house number or name");
		// A blank premise and "-" are both refused, and only "4a" closes the dialog and is put in
		// front of the street.
		enter(d, " ", "", false);
		assertTrue(d.isShowing());
		enter(d, "-", "", false);
		assertTrue(d.isShowing());
		enter(d, "4a", "", false);
		assertFalse(d.isShowing());
		assertEquals("4a High Street, Ashford", text(a, R.id.buttonQuickSearchAddSearch));
		// After the premise is accepted the sheet collapses, and any lookup it starts must end
		// before the drop-off field is tapped.
		settle(a, BottomSheetBehavior.STATE_COLLAPSED);
		idle(100);
		waitFor(() -> !a.searchingAddress);

		openSheet(a, R.id.QuickSearchDropoffSearch);
		type(a, "Station");
		pick(a, "Search results", "Station Road, Ashford");
		enter(premiseDialog("Drop-off: Enter house number or name"), "7", "", false);
		assertEquals("7 Station Road, Ashford", text(a, R.id.QuickSearchDropoffSearch));

		// Next finishes with RESULT_FIRST_USER, pickup under SEL_ADDRESS and drop-off under
		// SEL_ADDRESS2, with numbered set once a premise is given.
		a.findViewById(R.id.nextButton).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());
		assertEquals("4a High Street, Ashford", returned(a, "SEL_ADDRESS").toString());
		Address dropoff = returned(a, "SEL_ADDRESS2");
		assertEquals("7 Station Road, Ashford", dropoff.toString());
		assertTrue(dropoff.numbered);
		assertEquals(51.5047, dropoff.latitude, 1e-9);
	}

	@Test
	public void noMatchShowsNoResultsTheThirdTheHelpLinkAndNoServerAnError() {
		SeldalioSharedQuickSearchActivity a = start(PICKUP, false);
		openSheet(a, R.id.buttonQuickSearchAddSearch);
		// The first two empty searches show only the no-results text; the third adds a help line
		// whose URLSpan starts a phone call.
		type(a, "Nowhere");
		assertEquals("No results found", text(a, R.id.textViewQuickSearchAddError));
		type(a, "Nowhere Lane");
		assertEquals("No results found", text(a, R.id.textViewQuickSearchAddError));
		type(a, "Nowhere Road");
		TextView error = (TextView) a.findViewById(R.id.textViewQuickSearchAddError);
		assertEquals("No results found\nNeed help? Tap here to call us.", error.getText().toString());
		URLSpan[] link = ((Spanned) error.getText()).getSpans(0, error.length(), URLSpan.class);
		link[0].onClick(error);
		assertEquals("tel:01632960123", shadowOf(a).getNextStartedActivity().getDataString());

		// With the server stopped, a search shows the connection error in the same text view.
		BookingServer.stop();
		type(a, "Mill");
		assertEquals("Could not connect to the server.", text(a, R.id.textViewQuickSearchAddError));
	}

	@Test
	public void freeVehiclesPutMarkersOnTheMapAndAnEta() {
		SeldalioSharedQuickSearchActivity a = start(PICKUP, true);
		fix(a, 51.5010, -0.1240, 100);
		// Ten seconds of looper time pass before the test waits for the free-vehicle list to fill.
		idle(10000);
		waitFor(() -> a._freeVehList != null && a._freeVehList.size() > 0);
		assertEquals(3, a.vehicleLocationMarkers.size());
		assertEquals("1\nmin", text(a, R.id.textViewQuickSearchFreeVehETA));

		// Two steps up select Estate, and both the markers and the ETA switch to that type: 3
		// markers at 1 min before, 1 marker at 2 min after.
		a.findViewById(R.id.vehSelUp).performClick();
		a.findViewById(R.id.vehSelUp).performClick();
		assertEquals("Estate", text(a, R.id.vehicleButton));
		assertEquals(1, a.vehicleLocationMarkers.size());
		assertEquals("2\nmin", text(a, R.id.textViewQuickSearchFreeVehETA));
	}

	@Test
	public void theVehicleCarouselGoesRoundAtEitherEnd() {
		SeldalioSharedQuickSearchActivity a = start(PICKUP, false);
		// Down from the first type wraps to the last, and up from there wraps to index 0; the
		// button text and the image flipper's child follow each other.
		int last = a.vehicleTypes.size() - 1;
		a.findViewById(R.id.vehSelDown).performClick();
		assertEquals(a.vehicleTypes.get(last), text(a, R.id.vehicleButton));
		assertEquals(last, a.vehSelImage.getDisplayedChild());
		a.findViewById(R.id.vehSelUp).performClick();
		assertEquals(a.vehicleTypes.get(0), text(a, R.id.vehicleButton));
		assertEquals(0, a.vehSelImage.getDisplayedChild());
	}

	@Test
	public void aHandedInAddressKeepsTheNumbersAfterItsPremise() {
		// A handed-in address whose premise is a number keeps the rest of its text, postcode
		// digits included.
		Address pickup = new Address(BookJobTest.PICKUP);
		pickup.address = "12 Mill Lane, Ashford TN12 3AB";
		SeldalioSharedQuickSearchActivity a = start(PICKUP, false, new Intent().putExtra("PICKUP_ADDRESS", pickup));
		assertEquals("12 Mill Lane, Ashford TN12 3AB", text(a, R.id.buttonQuickSearchAddSearch));
	}

	@Test
	public void aDragOnTheMapLooksUpTheNewCentre() {
		SeldalioSharedQuickSearchActivity a = start(PICKUP, true);
		fix(a, 51.5010, -0.1240, 100);
		View map = a.getSupportFragmentManager().findFragmentById(R.id.mapviewQuickSearch).getView();
		// Drags from the screen point of a map coordinate to the map centre, then waits for the
		// lookup of the new camera centre.
		Point station = a.mapView.getProjection().toScreenLocation(new LatLng(51.5050, -0.1190));
		touch(map, MotionEvent.ACTION_DOWN, station.x, station.y);
		touch(map, MotionEvent.ACTION_MOVE, map.getWidth() / 2f, map.getHeight() / 2f);
		touch(map, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f);
		idle(400);
		waitFor(() -> !a.searchingAddress);
		assertEquals("Central Station, Station Road, Ashford", text(a, R.id.buttonQuickSearchAddSearch));
		assertEquals("Nearby 2", groups(a).get(0));
	}

	@Test
	public void favouriteAndHomeModesReturnTheAddressWithItsNotesAndHomeChoice() {
		// Both modes require a premise (an empty one is refused even with notes filled in) and
		// return the address with its notes right away.
		for (int mode : new int[] {FAVOURITE, HOME}) {
			SeldalioSharedQuickSearchActivity a = start(mode, true);
			fix(a, 51.5022, -0.1262, 10);
			assertEquals("High Street, Ashford", text(a, R.id.buttonQuickSearchAddSearch));
			openSheet(a, R.id.buttonQuickSearchAddSearch);
			pick(a, "Nearby", "High Street, Ashford");
			SeldalioSharedEditDialog d = premiseDialog("Enter house number or name");
			enter(d, "", "Blue door", true);
			assertTrue(d.isShowing());
			enter(d, "5", "Blue door", true);
			assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());
			Address fav = returned(a, "SEL_ADDRESS");
			assertEquals("5 High Street, Ashford", fav.toString());
			assertEquals("Blue door", fav.notes);
			assertEquals(mode == FAVOURITE, fav.isHome);
		}
	}

	@Test
	public void viaModeReturnsTheViaIndexOnceTheActiveJobLimitAllows() {
		// Three active bookings make Next show the limit toast and keep the screen; once one is
		// deleted, Next returns VIA_INDEX unchanged with the address.
		int job = JobBookings.getInstance().insert(new Job());
		JobBookings.getInstance().insert(new Job());
		JobBookings.getInstance().insert(new Job());
		SeldalioSharedQuickSearchActivity a = start(VIA, false, new Intent().putExtra("VIA_INDEX", 2));
		openSheet(a, R.id.buttonQuickSearchAddSearch);
		assertEquals(List.of("Favourites 0", "Airport 1", "Hospital 1"), groups(a));
		pick(a, "Hospital", "City Hospital, Park Road, Ashford");
		// The hospital entry asks "Ward?", and the returned address starts with "Ward" and the
		// entered number.
		enter(premiseDialog("Ward?"), "5", "", false);
		settle(a, BottomSheetBehavior.STATE_COLLAPSED);

		a.findViewById(R.id.nextButton).performClick();
		assertFalse(a.isFinishing());
		assertEquals("You have reached the limit of active bookings.", ShadowToast.getTextOfLatestToast());

		JobBookings.getInstance().delete(job, true);
		a.findViewById(R.id.nextButton).performClick();
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());
		assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("VIA_INDEX", -1));
		assertEquals("Ward 5 City Hospital, Park Road, Ashford", returned(a, "SEL_ADDRESS").toString());
	}

	@Test
	public void aDrawerItemEndsTheSearchWithItsFragment() {
		// With SHOW_HOME_FOR_BACK the back button opens the drawer; computeScroll and idle frames
		// drive the drawer animation until it is open.
		SeldalioSharedQuickSearchActivity a = start(PICKUP, false, new Intent().putExtra("SHOW_HOME_FOR_BACK", true));
		a.findViewById(R.id.imageButtonBack).performClick();
		for (int i = 0; i < 100 && !a.mDrawerLayout.isDrawerOpen(a.mDrawerContainer); i++) {
			a.mDrawerLayout.computeScroll();
			idle(16);
		}
		assertTrue(a.mDrawerLayout.isDrawerOpen(a.mDrawerContainer));
		// Picking drawer item 1 closes the search with RESULT_CANCELED and passes that item's
		// index back as SET_FRAG.
		a.mDrawerList.performItemClick(null, 1, 1);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("SET_FRAG", -1));
	}
}
