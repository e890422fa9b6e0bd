/*
 * Lets the user pick addresses on a map: a pickup and dropoff pair, or a single favourite, via or
 * home address, chosen by `request_code`. A fixed cursor sits over the map centre, and the address
 * under it can come from three sources. A GPS fix reaches `onLocationChanged`, and a drag of the
 * map reaches `onCameraIdle` and then the debouncing `CurrentAddressHandler`. Either path ends in
 * `searchAddress`, which sends a Location reverse lookup whose reply comes back in
 * `onTaskComplete`. Text typed into the bottom sheet sends a Search request instead, and
 * `AddLookupListener` turns its reply into list groups. Choices are stored in
 * `addresses[selectionMode]` through `updateAddresses`, premise numbers are gathered by dialogs,
 * and `checkAddresses` validates them before `finishAndReturnAddress` returns them as JSON. In
 * parallel, `SeldalioSharedFreeVehicles` polls around the map centre, and the results are drawn as
 * rotated vehicle markers with an ETA for the type chosen in the carousel.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.seldalio.adapters.SeldalioSharedQuickSearchAddressAdapter;
import com.seldalio.adapters.SeldalioSharedVehTypeExAdapter;
import com.seldalio.adapters.ExpandableItem;
import com.seldalio.adapters.MenuListAdapter;
import com.seldalio.common.Address;
import com.seldalio.common.AddressShortcut;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.Recents;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.utils.MapLocationHelper;
import com.seldalio.verbs.Location;
import com.seldalio.verbs.Search;
import com.seldalio.verbs.ShowFree;
import com.seldalio.verbs.Verb;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity is itself the listener for clicks, location fixes, reverse-lookup replies,
 * premise-dialog results, list-child clicks, free-vehicle updates, permission results and map
 * camera events. Each of these arrives through one of the interface methods below.
 */
public class SeldalioSharedQuickSearchActivity extends FragmentActivity 
						implements 	View.OnClickListener, 
							   		MapLocationHelper.LocationChangedListener,
							   		AsyncTaskCompleteListener,
							   		SeldalioSharedEditDialog.EditDialogDoneListener, 
							   		SeldalioSharedEditDialog.EditDialogDoneListener2, 
							   		ExpandableListView.OnChildClickListener,
							   		SeldalioSharedFreeVehicles.IFreeVehiclesListener,
							   		AdapterView.OnItemClickListener,
							   		EasyPermissions.PermissionCallbacks, 
							   		GoogleMap.OnCameraMoveStartedListener,
							   		GoogleMap.OnCameraMoveListener,
							   		GoogleMap.OnCameraMoveCanceledListener,
							   		GoogleMap.OnCameraIdleListener
{
	
	private static final int RC_LOCATION_FOR_QUICK_SEARCH = 101;

	/**
	 * Last map centre captured when a lookup starts. The debounced drag lookup reads it, and text
	 * searches send it as the position to search near.
	 */
	LatLng currentMapCenter = null;
	final double DEFAULT_ZOOM = 14.0;
	/**
	 * Zoom levels paired with GPS precision. A fix of 50 m or better zooms to 19 and one of 20 m
	 * or better to 21. `setPointAndSearchAddress` maps zoom back to a precision the other way
	 * round.
	 */
	final double ZOOM_50 = 19.0;   
	final double ZOOM_20 = 21.0;   
	double currentZoomLevel = DEFAULT_ZOOM;
	/**
	 * Tick interval for `SearchCountDown`. `onTick` does nothing, so only the total timeout set in
	 * `onCreate` has any effect.
	 */
	final int COUNTDOWN_UPDATE_INTERVAL_MILLI = 500;
	private Map<String, LatLng> lastPoint = new HashMap<String, LatLng>();
	
	/**
	 * Title bar with back/home icon and subtitle. Every title change goes through `SetSubTitle`.
	 */
	SeldalioSharedSaveCancelView viewSaveCancelQuickSearch;
	
	MapLocationHelper mapLocationHelper;
	private GpsLocationMarker gpsLocationMarker;
	
	Button nextButton;
	Button bVehCancel, bVehConfirm;
	/**
	 * Fixed image over the map centre that marks the point to be looked up. Its drawable is
	 * swapped for pickup, dropoff, favourite, via, home, or the loading animation shown while free
	 * vehicles are fetched.
	 */
	ImageView pinCursor;
	
	private String[] titles;
	MenuListAdapter mMenuAdapter;
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	ActionBarDrawerToggle mDrawerToggle;
	
	LinearLayout mDrawerContainer;
	TextView DrawerTitle;
	LinearLayout linQuickSearchSearchFavBar;
	EditText bQuickSearchAddSearch;
	EditText bQuickSearchDropoffSearch;
	LinearLayout linQuickSearchSearchResult;
	Button buttonGpsSearchRefreshClose;
	Button bQuickSearchShowFav;
	Button bQuickSearchVehicleType;
	ImageView bQuickSearchTakeMeHome;
	LinearLayout linQuickSearchMap;
	TextView tvQuickSearchGpsMapStatus, tvQuickSearchFreeVehETA;
	TextView tvQuickSearchGpsError, tvQuickSearchAddError;
	TextView tvQuickSearchNearest;
	ProgressBar pbQuickSearchAddLookupProgress;
	ImageView pickupCancel, dropoffCancel;
	ViewSwitcher vsQuickSearch;
	View vehicleActionBar;
	ImageView loading_spinner;
	LatLng lastMapCenter;
	
	TextWatcher searchTextWatcher, searchTextWatcherPremise;
	/**
	 * Detectors for swipes on the vehicle carousel and for confirmed single taps on the pickup and
	 * dropoff fields.
	 */
	private GestureDetector vGestureDetector, vEditTextGestureDetector, vEditTextGestureDetector2;
	
	LinearLayout linQuickSearchAddSearch;
	EditText editQuickSearchAddressLookupText, editQuickSearchAddLookupPremise;
	ImageView imageViewQuickSearchAddCancel;
	Button buttonQuickSearchFavs;
	
	SearchCountDown searchCountDown;
	
	ExpandableListView exlvQuickSearchAddSearch;
	SeldalioSharedQuickSearchAddressAdapter exAddListAdapter;
	/**
	 * The delayed first free-vehicle request is kept here so that `onStop` can remove it if the
	 * activity stops before it runs.
	 */
	Handler mHandler; Runnable mRunnable;
	
	Animation fi, fo;
	/**
	 * Set once `mapLocationHelper.init()` succeeds. The refresh/close button and the
	 * current-location button check it before starting or stopping location updates.
	 */
	boolean mapLocatorInit = false;
	/**
	 * True while a reverse lookup or GPS search is under way. The refresh button is ignored while
	 * it is set.
	 */
	boolean searchingAddress;  
	Drawable locDrawable;
	ImageView IQuickSearchIcon; 
	ImageButton vehSelDown, vehSelUp;
	ViewFlipper vehSelImage;
	ImageView ibQuickSearchCurLoc;
	Button ibQuickSearchFreeVehFilter;
	TextView tvVehTypeHeading;
	
	/** Called when the activity is first created. */
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Cleared at start so that GPS fixes may move the map. It becomes true once the user
		// commits a pickup, after which later fixes are ignored.
		searchAddressSet = false;
		setContentView(R.layout.drawer_layout_search_updated);

		linQuickSearchSearchFavBar = (LinearLayout)findViewById(R.id.linQuickSearchSearchFavBar);
		
		// In edit mode `inputting` starts true, so the first reverse-lookup reply does not
		// overwrite an address passed in by the caller.
		editMode = getIntent().getBooleanExtra("EDIT_MODE", false);
		LOG.i("BOOKER","QuickSearch OnCreate == editMode = "+editMode+" editingPD "+editingPD);
		if (editMode) {
			inputting = true;
		}
		
		// Slot 0 holds the pickup or the single address, and slot 1 holds the dropoff.
		// `selectionMode` indexes this array, and both slots hold an object before any lookup
		// runs.
		addresses = new Address[2];
		addresses[0] = new Address();
		addresses[1] = new Address();
		

		mapUpdateAfterSearch=false;
		vGestureDetector = new GestureDetector(this, new CarouselGestureListener());
		vEditTextGestureDetector = new GestureDetector(this, new editTextSwipeListener());
		vEditTextGestureDetector2 = new GestureDetector(this, new editTextSwipeListener2());
		// inflater for the vehicle carousel items
		LayoutInflater inflater = (LayoutInflater)
		getSystemService(LAYOUT_INFLATER_SERVICE);
		
		overflowButton = (ImageButton)findViewById(R.id.overflowButton);
		overflowButton.setOnClickListener(this);
		overflowMenu = (LinearLayout)findViewById(R.id.overflowMenu);
		fbButton = (ImageButton)findViewById(R.id.fbButton);
		fbButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SeldalioSharedApplication.getInstance().openFaceBook();
			}
		});
		twitterButton = (ImageButton)findViewById(R.id.twitterButton);
		twitterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SeldalioSharedApplication.getInstance().openTwitter();
			}
		});
		// Each social button is shown only when the application holds a non-empty link for it.
		String link = SeldalioSharedApplication.getInstance().getFaceBookLink();
		fbButton.setVisibility((link != null && link.length()>0) ? View.VISIBLE : View.GONE);
		link = SeldalioSharedApplication.getInstance().getTwitterLink();
		twitterButton.setVisibility((link != null && link.length()>0) ? View.VISIBLE : View.GONE);
		
		nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(this);
		pinCursor = (ImageView)findViewById(R.id.imageViewTarget);
		
		// Drawer entries in display order. A tap passes its position to `finishMe` as `SET_FRAG`,
		// so the order here decides which screen the caller is asked to show.
		titles = new String[]{
				getString(R.string.home), 
				getString(R.string.bookings), 
				getString(R.string.fav_address),
				getString(R.string.settings),
				getString(R.string.about)
		};
		
		mDrawerLayout=(DrawerLayout)findViewById(R.id.drawer_layout);
		mDrawerList=(ListView)findViewById(R.id.listview_drawer);
		DrawerTitle=(TextView)findViewById(R.id.drawer_title);
		// Shows the user's name, or the welcome text when the name is empty.
		DrawerTitle.setText(UserInfo.getInstance().getUser().name.length()==0 ? getString(R.string.welcome):UserInfo.getInstance().getUser().name);
		
		mMenuAdapter = new MenuListAdapter(this, titles);
		
		mDrawerContainer=(LinearLayout)findViewById(R.id.drawer_container);
		mDrawerList.setAdapter(mMenuAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		// The drawer toggle swaps the title bar's back icon: home while the drawer is closed, exit
		// while it is open.
		mDrawerToggle=new ActionBarDrawerToggle(this, mDrawerLayout,R.drawable.side_nav_bar, R.string.drawer_open,R.string.drawer_close ){
			public void onDrawerClosed(View view){
				super.onDrawerClosed(view);
				viewSaveCancelQuickSearch.DisplayBackWithHomeIcon(true);
			}
			public void onDrawerOpened(View drawerView){
				super.onDrawerOpened(drawerView);
				viewSaveCancelQuickSearch.DisplayBackWithExitIcon();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		// The bottom sheet holds the address and premise search fields and the grouped address
		// list. It stays invisible until expanded and peeks 30 px when collapsed.
		bottomSheet = findViewById(R.id.search_sheet);
		bottomSheet.setVisibility(View.INVISIBLE);
		mBottomSheetBehaviour = BottomSheetBehavior.from(bottomSheet);
		mBottomSheetBehaviour.setPeekHeight(30);
		mBottomSheetBehaviour.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(final View view, int newState) {
				// On collapse the sheet is hidden, the title restored, and both search fields
				// cleared. `onCollapse` is set first so the text watchers do not start a search
				// for the cleared text.
				switch(newState){
				case BottomSheetBehavior.STATE_COLLAPSED:
					view.setVisibility(View.INVISIBLE);
					if (request_code == REQ_QUICK_BOOK_DROPOFF || request_code == REQ_QUICK_BOOK_PICKUP) {
						viewTitle = getString(R.string.app_name);
					}
					if (selectionMode == DROPOFF) {
						setDropOffTitle(true);
					}
					onCollapse = true;
					viewSaveCancelQuickSearch.SetSubTitle(viewTitle);
					editQuickSearchAddLookupPremise.setText("");
					editQuickSearchAddressLookupText.setText("");
				break;
				// On expansion the fields are filled from the address being edited. For quick
				// booking they are then replaced with the last typed pickup texts (`searchTexts` 0
				// and 2) or dropoff texts (1 and 3).
				case BottomSheetBehavior.STATE_DRAGGING:
				case BottomSheetBehavior.STATE_EXPANDED:
					onCollapse = false;
					Address tempAddress = null;
					view.setVisibility(View.VISIBLE);
					if (addresses != null) {
						tempAddress = addresses[selectionMode];
					}
					if (tempAddress != null) {
						if (tempAddress.premise != null && tempAddress.premise.length() > 0) {
							editQuickSearchAddLookupPremise.setText(tempAddress.premise);
						}
					}
					editQuickSearchAddressLookupText.setText(tempAddress.toStringNoPremise());
					if (selectionMode == PICKUP && (request_code == REQ_QUICK_BOOK_DROPOFF || request_code == REQ_QUICK_BOOK_PICKUP)) {
						viewTitle = getString(R.string.pickup);
						if (searchTexts[2] != null && searchTexts[2].length() > 0){
							editQuickSearchAddLookupPremise.setText(searchTexts[2]);
						}
						
						if (searchTexts[0] != null && searchTexts[0].length() > 0) {
							editQuickSearchAddressLookupText.setText(searchTexts[0]);
						}
						// For pickup the old search-results group is dropped and Nearby is put
						// back at the top, if it has entries. Only Nearby is left expanded, while
						// dropoff leaves only Recents expanded.
						removeListGroupIfExists(getString(R.string.search_results));
						addNearbyIfNotExists();
						collapseAllListGroupExclude(getString(R.string.nearby),true);
						exAddListAdapter.notifyDataSetChanged();
					}
					if (selectionMode == DROPOFF && (request_code == REQ_QUICK_BOOK_DROPOFF || request_code == REQ_QUICK_BOOK_PICKUP)) {
						viewTitle = getString(R.string.dropoff);
						if (searchTexts[3] != null && searchTexts[3].length() > 0) {
							editQuickSearchAddLookupPremise.setText(searchTexts[3]);
						}
						if (searchTexts[1] != null && searchTexts[1].length() > 0) {
							editQuickSearchAddressLookupText.setText(searchTexts[1]);
						}
						collapseAllListGroupExclude(getString(R.string.recents),true);
					}
					viewSaveCancelQuickSearch.SetSubTitle(viewTitle);
				break;
				}
			}

			@Override
			public void onSlide(View bottomSheet, float slideOffset) {
			}
		});
		
		vsQuickSearch = (ViewSwitcher)findViewById(R.id.viewSwitcherQuickSearch);
							
		buttonGpsSearchRefreshClose = (Button)findViewById(R.id.buttonQuickSearchRefreshClose);
		buttonGpsSearchRefreshClose.setOnClickListener(this);
		
		// The tag records which page of `vsQuickSearch` is showing. `TAG_REFRESH` means the map
		// page, where the button restarts GPS search. `TAG_CLOSE` means the search page, where it
		// returns to the map.
		buttonGpsSearchRefreshClose.setTag(TAG_REFRESH);
		viewSaveCancelQuickSearch = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelQuickSearch);
		// With `SHOW_HOME_FOR_BACK` the back icon opens the drawer and leaving needs a double back
		// press. Without it the drawer is locked closed.
		showHomeForBack = getIntent().getBooleanExtra("SHOW_HOME_FOR_BACK", false);
		if (showHomeForBack) {
			viewSaveCancelQuickSearch.DisplayBackWithHomeIcon(true);
		} else {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
		}
		viewSaveCancelQuickSearch.SetClickListener(this);
		Intent intent = getIntent();
		
		// Missing `REQ_CODE` gives -1. That matches no branch below, so the screen falls through
		// to the generic GPS-search title.
		request_code = intent.getIntExtra("REQ_CODE", -1);
		selectedVehicleType = intent.getStringExtra("SELECTED_VEH_TYPE");
			
		int recentHereMsgId = R.string.pickup_here;
		int iconId = R.drawable.chevronrightwhite; 

		// The resource string "1" turns on per-type colouring of free-vehicle icons in
		// `rotateFreeVehicle`.
		colorFreeVeh = getString(R.string.color_free_veh_types).equals("1");
		
		tvQuickSearchFreeVehETA = (TextView) findViewById(R.id.textViewQuickSearchFreeVehETA);
		tvQuickSearchFreeVehETA.setOnClickListener(this);
		tvQuickSearchFreeVehETA.setVisibility(View.GONE);
		tvQuickSearchFreeVehETA.setMovementMethod(LinkMovementMethod.getInstance());
		tvQuickSearchFreeVehETA.setLinkTextColor(getResources().getColor(R.color.text_web_link_color));
		
		IQuickSearchIcon = (ImageView)findViewById(R.id.pickupPinImage);
		
		bQuickSearchAddSearch = (EditText) findViewById(R.id.buttonQuickSearchAddSearch);
		// The listener consumes every touch, so the field is never focused by touch directly. Only
		// taps confirmed by `vEditTextGestureDetector` reach `onClick`, posing as a click on this
		// field.
		bQuickSearchAddSearch.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				vEditTextGestureDetector.onTouchEvent(event);
				return true;
			}
		});
		pickupCancel = (ImageView) findViewById(R.id.pickupCancel);
		pickupCancel.setOnClickListener(this);
		
		dropoffCancel = (ImageView) findViewById(R.id.dropoffCancel);
		dropoffCancel.setOnClickListener(this);
		// `&&` binds tighter than `||`, so the crosses appear in edit mode for any request but
		// home, or for a home request when a home address already exists. The dropoff cross is
		// further limited to requests that show a dropoff field.
		if (editMode && request_code!= REQ_HOME_ADDRESS || request_code == REQ_HOME_ADDRESS && FavAddress.getInstance().getHomeAddressId() != -1) {
			pickupCancel.setVisibility(View.VISIBLE);
			if (request_code != REQ_QUICK_BOOK_VIA && request_code != REQ_HOME_ADDRESS) {
				dropoffCancel.setVisibility(View.VISIBLE);
			}
		}
		
		
		
		bQuickSearchDropoffSearch = (EditText) findViewById(R.id.QuickSearchDropoffSearch);
		bQuickSearchDropoffSearch.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				vEditTextGestureDetector2.onTouchEvent(event);
				return true;
			}
		});
		
		vehSelDown = (ImageButton) findViewById(R.id.vehSelDown);
		vehSelDown.setOnClickListener(this);
		vehSelUp = (ImageButton) findViewById(R.id.vehSelUp);
		vehSelUp.setOnClickListener(this);

		tvQuickSearchGpsMapStatus = (TextView) findViewById(R.id.textViewQuickSearchGpsMapStatus);
		tvQuickSearchGpsMapStatus.setText(R.string.searching_add_gps);
		tvQuickSearchGpsMapStatus.setAlpha(0.8F);
		tvQuickSearchGpsError = (TextView) findViewById(R.id.textViewQuickSearchGpsError);
		tvQuickSearchGpsError.setMovementMethod(LinkMovementMethod.getInstance());
		tvQuickSearchGpsError.setLinkTextColor(getResources().getColor(R.color.text_web_link_color));
		
		linQuickSearchMap = (LinearLayout) findViewById(R.id.linQuickSearchMap);
		bQuickSearchShowFav = (Button)findViewById(R.id.buttonQuickSearchShowAddSearchAndFav);
		bQuickSearchShowFav.setOnClickListener(this);
		bQuickSearchVehicleType = (Button)findViewById(R.id.buttonQuickSearchVehicleType);
		bQuickSearchVehicleType.setOnClickListener(this);
		bQuickSearchTakeMeHome = (ImageView) findViewById(R.id.fab_home);
		bQuickSearchTakeMeHome.setOnClickListener(this);
		
		// Each request code sets the title, pin icons and visible fields, and loads any addresses
		// passed in the intent extras.
		if(request_code == REQ_QUICK_BOOK_PICKUP)
		{
			LOG.i("BOOKER","QuickSearch OnCreate == editMode = "+editMode+"req code Pickup");
			viewTitle = getString(R.string.app_name);
			iconId = R.drawable.gps_pickup;
			if (intent.getExtras().get("PICKUP_ADDRESS") != null) {
				addresses[0] = (Address) intent.getExtras().get("PICKUP_ADDRESS");
				// `splitAddressPremise` strips a premise repeated at the start of the address text
				// before it is displayed.
				splitAddressPremise(addresses[0]);
				bQuickSearchAddSearch.setText(addresses[0].toString());
			}
			if (intent.getExtras().get("DROPOFF_ADDRESS") != null) {
				addresses[1] = (Address) intent.getExtras().get("DROPOFF_ADDRESS");
				splitAddressPremise(addresses[1]);
				bQuickSearchDropoffSearch.setText(addresses[1].toString());
			}
			// Remembers which field to select once the map is ready in edit mode.
			editingPD = PICKUP;
			bQuickSearchAddSearch.requestFocus();
		}
		else if(request_code == REQ_QUICK_BOOK_DROPOFF)
		{
			LOG.i("BOOKER","QuickSearch OnCreate == editMode = "+editMode+"req code Dropoff");
			viewTitle = getString(R.string.app_name);
			recentHereMsgId = R.string.dropoff_here;
			iconId = R.drawable.gps_dropoff;
			if (intent.getExtras().get("PICKUP_ADDRESS") != null) {
				addresses[0] = (Address) intent.getExtras().get("PICKUP_ADDRESS");
				splitAddressPremise(addresses[0]);
				bQuickSearchAddSearch.setText(addresses[0].toString());
			}
			if (intent.getExtras().get("DROPOFF_ADDRESS") != null) {
				addresses[1] = (Address) intent.getExtras().get("DROPOFF_ADDRESS");
				splitAddressPremise(addresses[1]);
				bQuickSearchDropoffSearch.setText(addresses[1].toString());
			}
			editingPD = DROPOFF;
			bQuickSearchDropoffSearch.requestFocus();
		}
		else if(request_code == FAV_SEARCH_REQ_CODE)
		{
			viewTitle = getString(R.string.add_fav_address);
			recentHereMsgId = R.string.fav_here;
			iconId = R.drawable.gps_fav;
			tvQuickSearchFreeVehETA.setText(getString(R.string.fav_here));
			bQuickSearchAddSearch.setHint("Search for Address");
			bQuickSearchDropoffSearch.setVisibility(View.GONE);
			findViewById(R.id.dropoffPinImage).setVisibility(View.GONE);
			findViewById(R.id.vehicleActionBar).setVisibility(View.GONE);
			findViewById(R.id.vehLinLayout).setVisibility(View.GONE);
			IQuickSearchIcon.setImageDrawable(getResources().getDrawable(R.drawable.faveicon));
			pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.faveicon));
			nextButton.setText(R.string.add);
		}
		else if(request_code == REQ_QUICK_BOOK_VIA)
		{
			editingPD = PICKUP;
			// `updatingViaIdx` is used below: free vehicles are only polled when editing via index
			// 0.
			updatingViaIdx = intent.getIntExtra("VIA_INDEX", -1);
			int totalVias = intent.getIntExtra("VIA_TOTAL_COUNT",0);
			viewTitle = getString(R.string.via);
			if (intent.getExtras().get("VIA_ADDRESS") != null) {
				addresses[0] = (Address) intent.getExtras().get("VIA_ADDRESS");
				splitAddressPremise(addresses[0]);
				selectionMode = PICKUP;
				bQuickSearchAddSearch.setText(addresses[0].toString());
			}
			tvQuickSearchFreeVehETA.setText(getString(R.string.via_here));
			bQuickSearchAddSearch.setHint("Search for Via Address");
			IQuickSearchIcon.setImageDrawable(getResources().getDrawable(R.drawable.viaicon));
			pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.viaicon));
			bQuickSearchDropoffSearch.setVisibility(View.GONE);
			findViewById(R.id.vehLinLayout).setVisibility(View.GONE);
			findViewById(R.id.dropoffPinImage).setVisibility(View.GONE);
			findViewById(R.id.vehicleActionBar).setVisibility(View.GONE);
			
		}
		else if(request_code == REQ_HOME_ADDRESS)
		{
			editingPD = PICKUP;
			bQuickSearchVehicleType.setVisibility(View.GONE);
			bQuickSearchTakeMeHome.setVisibility(View.GONE);
			viewTitle = getString(R.string.home_here);
			tvQuickSearchFreeVehETA.setText(getString(R.string.home_here));
			bQuickSearchAddSearch.setHint(R.string.home_address);
			IQuickSearchIcon.setImageDrawable(getResources().getDrawable(R.drawable.homeicon));
			pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.homeicon));
			bQuickSearchDropoffSearch.setVisibility(View.GONE);
			findViewById(R.id.dropoffPinImage).setVisibility(View.GONE);
			findViewById(R.id.vehicleActionBar).setVisibility(View.GONE);
			findViewById(R.id.vehLinLayout).setVisibility(View.GONE);
			Address addr;
			// An existing home favourite is preloaded so the user edits it rather than starting
			// empty.
			if (FavAddress.getInstance().getHomeAddressId() != -1) {
				addr = FavAddress.getInstance().getFavAddress().get(FavAddress.getInstance().getHomeAddressId());
				addresses[0] = addr;
				splitAddressPremise(addresses[0]);
				bQuickSearchAddSearch.setText(addresses[0].toString());
			}
			nextButton.setText(R.string.add);
		} else {
			viewTitle = getString(R.string.gps_search);
		}
		// The take-me-home button is only offered for pickup and dropoff booking.
		if (request_code != REQ_QUICK_BOOK_PICKUP && request_code != REQ_QUICK_BOOK_DROPOFF) {
			bQuickSearchTakeMeHome.setVisibility(View.GONE);
		}
		if(request_code == FAV_SEARCH_REQ_CODE) {
			bQuickSearchShowFav.setVisibility(View.GONE);
			bQuickSearchVehicleType.setVisibility(View.GONE);
			bQuickSearchTakeMeHome.setVisibility(View.GONE);
		}
		viewSaveCancelQuickSearch.SetSubTitle(viewTitle);
		ibQuickSearchCurLoc = (ImageView) findViewById(R.id.fab_current);
		ibQuickSearchCurLoc.setOnClickListener(this);
		
		/* ADD VIEW */
		onInitPrem = true;
		// Each watcher ignores the first change after its flag is set and then clears the flag.
		// Filling the fields when the sheet opens therefore does not start a search.
		onInitTxt = true;
		searchTextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				if (!onInitTxt) {
					// Changes while the sheet is collapsed (such as the clearing in the collapse
					// callback) never start a search.
					if (!onCollapse)
						searchAndUpdateResults();
				}
				onInitTxt = false;
			}
		};
		
		linQuickSearchAddSearch = (LinearLayout) findViewById(R.id.linQuickSearchAddSearch);
		editQuickSearchAddressLookupText = (EditText) findViewById(R.id.editQuickSearchAddLookupText);
		editQuickSearchAddressLookupText.addTextChangedListener(searchTextWatcher);
		editQuickSearchAddressLookupText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		editQuickSearchAddLookupPremise = (EditText) findViewById(R.id.editQuickSearchAddLookupPremise);
		editQuickSearchAddLookupPremise.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchTextWatcherPremise = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				if (!onInitPrem) {
					// A premise edit only re-searches when the address text is non-empty; see
					// `updateAddressPremise`.
					if (!onCollapse)
						updateAddressPremise();
				}
				onInitPrem = false;
			}
		};
		editQuickSearchAddLookupPremise.addTextChangedListener(searchTextWatcherPremise);
		
		
		pbQuickSearchAddLookupProgress = (ProgressBar) findViewById(R.id.progressBarQuickSearchAddLookup); 
		
		tvQuickSearchAddError = (TextView) findViewById(R.id.textViewQuickSearchAddError);
		tvQuickSearchAddError.setMovementMethod(LinkMovementMethod.getInstance());
		tvQuickSearchAddError.setLinkTextColor(getResources().getColor(R.color.text_web_link_color));
		
		
		imageViewQuickSearchAddCancel = (ImageView) findViewById(R.id.imageViewQuickSearchAddCancel);
		if (imageViewQuickSearchAddCancel != null) {
			imageViewQuickSearchAddCancel.setOnClickListener(this);
		}
		
		
		// Initial list groups, in order: favourites (not for favourite search), recents when there
		// are any, then address shortcut groups. Nearby is added once the first reverse lookup
		// returns.
		exAddList = new ArrayList<ExpandableItem>();
		
		Map<Integer,Address> fav =  FavAddress.getInstance().getFavAddress();
		favAdd = new ArrayList<Address>();
		// Favourites are kept in a map keyed by id; only the values are listed, in the map's
		// iteration order.
		for(Map.Entry<Integer,Address> favAddresses:fav.entrySet()){
			favAdd.add(favAddresses.getValue());
		}
		exFavItem = new ExpandableItem(getString(R.string.fav_address));
		exFavItem.addressList = favAdd;
		canAddFavs = true;
		if (request_code != FAV_SEARCH_REQ_CODE) {
			if (canAddFavs == true)  {
				exAddList.add(exFavItem);
			} 
		}
		
		exRecentItem = new ExpandableItem(getString(R.string.recents));
		recentAdd = Recents.getInstance().getRecents();
		if (recentAdd != null) {
			if (recentAdd.size() > 0) {
				exRecentItem.addressList = recentAdd;
				exAddList.add(exRecentItem);
			}				
		}
		
		addShortcuts = getAddShortcuts();
		if (addShortcuts.size() > 0) {
			exAddList.addAll(addShortcuts);
		}
		
		
		exAddListAdapter = new SeldalioSharedQuickSearchAddressAdapter(this, exAddList);
		exlvQuickSearchAddSearch = (ExpandableListView) findViewById(R.id.listViewQuickSearchAddSearch);
		exlvQuickSearchAddSearch.setAdapter(exAddListAdapter);
		
		exlvQuickSearchAddSearch.setOnChildClickListener(this);
		// Expanding an empty favourites group shows a hint toast instead of an empty list.
		exlvQuickSearchAddSearch.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {  
		    @Override
		    public void onGroupExpand(int groupPosition) {
		    	if (exAddList == null) {
		    		return;
		    	}
		    	if (exAddList.get(groupPosition).headerText != null
		    			&& exAddList.get(groupPosition).headerText.equals(getString(R.string.fav_address))
		    			&& exAddList.get(groupPosition).addressList != null
		    			&& exAddList.get(groupPosition).addressList.size() == 0) {
	    			Toast.makeText(SeldalioSharedQuickSearchActivity.this, R.string.fav_not_added, Toast.LENGTH_SHORT).show();
		    	}
		    }
		}); 
                                     
		// Returning false leaves group expand and collapse to the list's default handling.
		exlvQuickSearchAddSearch.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {  
		    @Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		    	
				return false;
			}
		});
		
		
		buttonQuickSearchFavs = (Button)findViewById(R.id.buttonQuickSearchShowFav);
		buttonQuickSearchFavs.setOnClickListener(this);
		
		Bundle extras = getIntent().getExtras();
		
		// if called for adding address as a favourite
		if (extras != null) {
			// The key's presence alone marks a favourite search; its value is not read.
			if (extras.containsKey("FAV_ADD_SEARCH")) {
				favAddressSearch = true;
			}
			allowDragMarker = extras.getBoolean("ALLOW_DRAG_MARKER",false);
		}
		
		
		// In edit mode addresses are already set, so the "searching" status is hidden and Next is
		// usable at once.
		if (editMode) {
			tvQuickSearchGpsMapStatus.setVisibility(View.GONE);
			if (nextButton != null) {
				nextButton.setEnabled(true);
			}
		}
		
		
	
		// Total timeout comes from `SeldalioDefs`. When it expires, `onFinish` stops the location
		// helper and searches with the best fix so far.
		searchCountDown =  new SearchCountDown(SeldalioDefs.GPS_SEARCH_TIMEOUT_INTERVAL_MILLISECS, COUNTDOWN_UPDATE_INTERVAL_MILLI);
		
		// The map is requested 100 ms after `onCreate`. When ready it is stored, `initMap`
		// registers camera listeners and starts location, and edit mode selects the stored field,
		// which pans the camera to its address.
		new Handler().postDelayed(new Runnable() { 
            public void run() { 
            	 
            	SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapviewQuickSearch);
        		supportMapFragment.getMapAsync(new OnMapReadyCallback() {
        			
        			@Override
        			public void onMapReady(GoogleMap googleMap) {
        				
        				mapView = googleMap;
        				LOG.i("BOOKER","QuickSearch OnCreate == editMode = "+editMode+" init map to run  editingPD= "+editingPD);
        				initMap();
    					if (editMode) {
    						setSelectionMode(editingPD);
    					}
        				
        			}
        		});
                 
            } 
        }, 100);  
		
		
		// Free-vehicle poller; this activity receives its lists through `OnFreeVehicleList` and
		// ticks through `OnFreeVehicleTick`.
		fv = new SeldalioSharedFreeVehicles(this, this);
		linQuickSearchFreeVeh = (LinearLayout)findViewById(R.id.linQuickSearchFreeVeh);
		linQuickSearchFreeVehList = (LinearLayout)findViewById(R.id.linQuickSearchFreeVehList);
		ibQuickSearchFreeVehFilter = (Button)findViewById(R.id.vehicleButton);
		ibQuickSearchFreeVehFilter.setOnClickListener(this);
		ibQuickSearchFreeVehFilter.setText(selectedVehicleType);
		selectedFreeVehTypeIndex = 0;

		// Preselects the vehicle type of the current job by a case-insensitive name match. No
		// match leaves index 0, and any exception is logged and leaves the earlier value.
		try {
			String vt = SeldalioSharedApplication.getInstance().currentJob().vehicleType;
			
			List<String> vehicleTypes = SeldalioSharedApplication.getInstance().getVehicleTypes();
			if (vt != null && vehicleTypes != null) {
				int N = vehicleTypes.size();
				if (N > 0) {
					int index = 0;
					for(int c = 0; c<N ; c++)
					{
						if(vehicleTypes.get(c).equalsIgnoreCase(vt))
						{
							index = c;
							break;
						}
					}
					selectedFreeVehTypeIndex = index;
					vehSelMarker = index;
				}
			}
		} catch (Exception e) {
			LOG.e("BOOKER","Error in freeveh default selection "+e.getMessage());
		}
		
        
		lvQuickSearchFreeVeh = (ListView)findViewById(R.id.listViewQuickSearchFreeVeh);
		lvQuickSearchFreeVeh.setOnItemClickListener(this);
		linQuickSearchFreeVehList.setVisibility(View.GONE);
		bVehCancel = (Button)findViewById(R.id.vehCancelButton);
		bVehCancel.setOnClickListener(this);
		bVehCancel.setVisibility(View.GONE);
		bVehConfirm = (Button)findViewById(R.id.vehConfirmButton);
		bVehConfirm.setOnClickListener(this);
		bVehConfirm.setVisibility(View.GONE);
		tvVehTypeHeading = (TextView)findViewById(R.id.textViewSearchFreeVehHeading);
		tvVehTypeHeading.setOnClickListener(this);

		BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(colorFreeVeh ? R.drawable.freeveh : R.drawable.freevehicle);
		freeVehicleLocationMarkers = new FreeVehicleLocationMarkers(bd);
		
		_freeVehColors = SeldalioSharedQuickSearchActivity.getRandomColors();
		addressLocationMarkers = new AddressLocationMarkers();
		gpsLocationMarker = new GpsLocationMarker();
		currentAddressHandler = new CurrentAddressHandler();
		vehTypeSelectedFromFreeVehicles = false;
		showFree = SeldalioSharedApplication.getInstance().showFreeVehicles();
		// The vehicle carousel, type list and free-vehicle polling exist only for requests other
		// than favourite and home address.
		if (request_code != FAV_SEARCH_REQ_CODE && request_code != REQ_HOME_ADDRESS) {
			vehicleTypes = SeldalioSharedApplication.getInstance().getVehicleTypes();
			
			freeVehAdapter = new SeldalioSharedVehTypeExAdapter(this, vehicleTypes);
			
			lvQuickSearchFreeVeh.setAdapter(freeVehAdapter);
			// A type passed in the intent overrides the job's type when it is found in
			// `vehicleTypes`.
			freeVehAdapter.setSelectedVehicleType(selectedVehicleType);
			if (selectedVehicleType != null) {
				int i = 0;
				for (String vt:vehicleTypes) {
					if (vt.equalsIgnoreCase(selectedVehicleType)) {
						selectedFreeVehTypeIndex = i;
						vehSelMarker = selectedFreeVehTypeIndex;
						break;
					}
					i++;
				}

			}


			// Polling starts 100 ms later, and only when free vehicles are enabled and the screen
			// books a pickup/dropoff or edits the first via.
			if (showFree 
					&& (request_code == REQ_QUICK_BOOK_PICKUP 
					|| request_code == REQ_QUICK_BOOK_DROPOFF
					|| (request_code == REQ_QUICK_BOOK_VIA 
					&& updatingViaIdx == 0))) {

				mHandler = new Handler();   
				mRunnable=new Runnable()
				{  
					@Override
					public void run()
					{
						
						startFreeVehRequest(false); 
					} 
				}; 
				mHandler.postDelayed(mRunnable, 100);
			}
			vehSelImage = (ViewFlipper)findViewById(R.id.vehSelImage);
			// One carousel image per vehicle type, in `vehicleTypes` order, so the flipper's child
			// index equals `vehSelMarker`.
			for(int j=0;j<vehicleTypes.size();j++) {
				ImageView imageView = (ImageView) inflater.inflate(R.layout.vehicle_carousel_item, null);
				Bitmap b2 = SeldalioSharedApplication.getInstance().getVehicleTypeImage(j);
				imageView.setImageBitmap(b2);
				vehSelImage.addView(imageView);
			}
			vehSelImage.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					vGestureDetector.onTouchEvent(event);
					return true;
				}
			});
			updateEtaText();
			// Passing 0 applies the current `vehSelMarker` without moving it, setting the button
			// text, ETA and carousel image.
			setSelectedVehicleType(0);
		} else {
			tvQuickSearchFreeVehETA.setVisibility(View.GONE);
		}
		fi = AnimationUtils.loadAnimation(this,
				R.anim.fadein); 
		fo = AnimationUtils.loadAnimation(this,
				R.anim.fadeout); 
		
	}
	
	boolean editMode;
	private CurrentAddressHandler currentAddressHandler;
	final int TAG_REFRESH = 0;
	final int TAG_CLOSE = 1;
	boolean doubleBack = false;
	List<ExpandableItem> exAddList = null;
	ExpandableItem expandableItemNearby;
	/**
	 * Latest accepted GPS fix. The GPS marker is drawn here and the current-location button pans
	 * back to it.
	 */
	LatLng bestPointSofar = null;
	Address	selectedAddress = null;
	/**
	 * First match of the latest reverse lookup. It becomes the current address and is used when
	 * picking by GPS.
	 */
	Address	firstGPSaddress = null;
	Address addresses[];
	int selectionMode = 0;		// PICKUP == 0 DROPOFF == 1
	boolean mapUpdateAfterSearch = false;
	boolean onCollapse = false;
	boolean canScroll = true;
	boolean canSwipe = true;
	String viewTitle = "";
	int bestPrecisionSofar=0;
	boolean gotGpsLocation = false;
	boolean favAddressSearch = false;
	boolean allowDragMarker = false;
	boolean touched = false;
	GoogleMap mapView;
	List<Marker> addressMarkers = new ArrayList<Marker>();
	JsonReqRespHandler jsonReq = null;
	/**
	 * True while a text search is pending. A new search cancels the pending request before sending
	 * its own.
	 */
	Boolean inProgress = false;
	List<Address> favAdd;
	boolean canAddFavs = false;
	List<Address> recentAdd;
	LatLngBounds.Builder builder = null;
	LinearLayout overflowMenu;
	ImageButton overflowButton;
	/**
	 * True while a premise dialog is open or the screen starts in edit mode. While it is set,
	 * reverse-lookup replies fill Nearby but do not replace the current address.
	 */
	boolean inputting = false;
	ImageButton fbButton,twitterButton;
	boolean home_button_pressed = false;
	ExpandableItem exFavItem;
	ExpandableItem exRecentItem;
	List<ExpandableItem> addShortcuts;
	AnimationDrawable loadingAnim;
	/* ADDRESS CODES */
	private static final int PICKUP=0,DROPOFF=1; 
	
	/**
	 * These values must match the `REQ_CODE` the caller passes in the intent.
	 */
	final int REQ_QUICK_BOOK_PICKUP=10, REQ_QUICK_BOOK_DROPOFF=20, REQ_QUICK_BOOK_VIA=30,
			  FAV_SEARCH_REQ_CODE=100;
	final int REQ_HOME_ADDRESS = 400;
	int request_code;
	/**
	 * Error counts for failed text and GPS lookups. Each time one reaches `CALL_ERR_MAX`, the
	 * help-call link is appended and the count starts again from zero.
	 */
	int AddSearchErrCount=0;
	int GpsSearchErrCount=0;
	final int CALL_ERR_MAX=3;
	
	SeldalioSharedFreeVehicles fv = null;
	int lastETA = 0;
	/**
	 * Centre and radius in metres of the last free-vehicle request, taken from the visible map.
	 */
	double freeVehMapCenterLat = 0.0, freeVehMapCenterLng = 0.0;
	int freeVehRadius = 0;
	List<ShowFree.FreeVehicle> _freeVehList;
	List<String> _freeVehTypes = null;
	List<Integer> _freeVehEta = null;
	List<String> vehicleTypes;
	/**
	 * Carousel position as an index into `vehicleTypes`; `setSelectedVehicleType` wraps it at both
	 * ends.
	 */
	int vehSelMarker = 0;
	/**
	 * The `Last*` values are saved when the type list opens so the cancel button can restore them.
	 */
	int selectedFreeVehTypeIndex = 0, LastSelectedFreeVehTypeIndex = 0;
	String selectedVehicleType = null, lastSelectedVehicleType = null;
	LinearLayout linQuickSearchFreeVeh, linQuickSearchFreeVehList;
	ListView lvQuickSearchFreeVeh;
	List<Marker> vehicleLocationMarkers = new ArrayList<Marker>();
	FreeVehicleLocationMarkers freeVehicleLocationMarkers;
	AddressLocationMarkers addressLocationMarkers;
	SeldalioSharedVehTypeExAdapter freeVehAdapter;
	int[] _freeVehColors = null;
	int viaIndex = -1;
	/**
	 * Optional map centre from the intent. It is applied on the first accepted fix and then reset
	 * to 0.0, which means "none".
	 */
	double initWithMapCenterLat = 0.0;  
	double initWithMapCenterLng = 0.0;
	
	boolean freeVehListPaused = false;
	boolean vehTypeSelectedFromFreeVehicles = false;
	boolean isVehListShowing = false, showHomeForBack = false, colorFreeVeh = false, showFree = false;
	int updatingViaIdx = -1;
	boolean isFavShowing = false;
	JsonReqRespHandler jsonAddressReqHandler = null;
	BottomSheetBehavior mBottomSheetBehaviour; 
	View bottomSheet;
	boolean homeButtonClicked = false;
	boolean searchAddressSet = false;
	/**
	 * Set by the current-location button when there is no fix yet, so the next fix moves the map
	 * even in edit mode.
	 */
	boolean currentGpsLocSearch = false;
	int editingPD = -1;
	boolean onInitPrem = true, onInitTxt = true;
	boolean showDropOffHint = false;
	boolean firstLocChanged = false;
	boolean fromGpsSearch = false;
	/**
	 * When true, premises typed in dialogs must pass `isPremiseValid`.
	 */
	boolean pickupWarn = false;
	@Override
	public void onBackPressed() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (getCurrentFocus() != null && imm != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				imm.hideSoftInputFromInputMethod (getCurrentFocus().getWindowToken(),0);
			}
		} catch (Exception e) {
			;
		}
		if(mDrawerLayout.isDrawerOpen(mDrawerContainer)){
			mDrawerLayout.closeDrawer(mDrawerContainer);
			
		} else if (mBottomSheetBehaviour.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
			// Re-armed so the field text set when the sheet is next expanded does not start a
			// search.
			onInitPrem = true;
			onInitTxt = true;
		} else if(isVehListShowing){
			showHideFreeVehFilter();
		} else{
			if (showHomeForBack){
				if (doubleBack) {
					finishMe(SeldalioSharedActivity.SET_FRAG_EXIT);
				} else {
					doubleBack = true;
				}
				Toast.makeText(this, R.string.press_back_exit, Toast.LENGTH_SHORT).show();
				new Handler().postDelayed(new Runnable() {

			        @Override
			        public void run() {
			            doubleBack=false;                       
			        }
			    }, 2000);
			} else {
				finishMe();
			}
		}
	}
	
	/**
	 * An optional argument becomes SET_FRAG: a drawer position 0 to 4, or SET_FRAG_EXIT after a
	 * double back. Without one, favourite search sends FRAG_POS_FAV_ADD and home address sends
	 * FRAG_POS_SETTINGS. The result code is always RESULT_CANCELED.
	 */
	private void finishMe(int... fragPosition)
	{
		// Polling is stopped before the activity finishes so no further vehicle lists arrive.
		if (fv.isRunning()) {
			fv.stop();
		}
		System.gc();
		Intent returnIntent = new Intent();
		int setFrag = -1;
		if (fragPosition.length > 0) {
			setFrag = fragPosition[0];
		} 
		if (setFrag == -1 && request_code == FAV_SEARCH_REQ_CODE) {
			setFrag = SeldalioDefs.FRAG_POS_FAV_ADD;
		}
		if (setFrag == -1 && request_code == REQ_HOME_ADDRESS) {
			setFrag = SeldalioDefs.FRAG_POS_SETTINGS;
		}
		if (setFrag > -1) {
			returnIntent.putExtra("SET_FRAG", setFrag);
		}
		LOG.i("BOOKER","quick search finishMe *** SET_FRAG = "+setFrag);
		if (showHomeForBack) {
			returnIntent.putExtra("SHOW_HOME_FOR_BACK", true);
		}

		// A vehicle type chosen from the free-vehicle list is passed back even when no address is
		// returned.
		if (request_code != FAV_SEARCH_REQ_CODE && request_code != REQ_HOME_ADDRESS && vehTypeSelectedFromFreeVehicles) {
			if(vehicleTypes != null && vehicleTypes.size() > 0 && selectedFreeVehTypeIndex >= 0) {
				returnIntent.putExtra("SEL_FREE_VEH_TYPE", vehicleTypes.get(selectedFreeVehTypeIndex));
				vehTypeSelectedFromFreeVehicles = false;
			}
		}
		setResult(RESULT_CANCELED, returnIntent);
		SeldalioSharedQuickSearchActivity.this.finish();
	}

	public void flipSelectionMode()
	{
		if (selectionMode == PICKUP)
		{
			setSelectionMode(DROPOFF);
		}
		else if (selectionMode == DROPOFF)
		{
			setSelectionMode(PICKUP);
		}
	
	}
	
	private void setSelectionMode(int mode) {
		setSelectionMode(mode, false);
	}
	/**
	 * Switches the field being edited. It updates the title, pin drawable and field text, focuses
	 * the field, and redraws pins so the other address shows as a marker. It then pans to the
	 * selected address when that address is valid. With `forceSearch` the address point is also
	 * reverse-looked-up. `canSwipe` is cleared and set back by a runnable 100 ms later.
	 */
	private void setSelectionMode(int mode, boolean forceSearch) {
		selectionMode = mode;
		canSwipe = false;
		if (selectionMode == PICKUP) {
			if (request_code != FAV_SEARCH_REQ_CODE && request_code != REQ_HOME_ADDRESS && request_code != REQ_QUICK_BOOK_VIA) {
				setDropOffTitle(false);
			}
			if (request_code == REQ_QUICK_BOOK_PICKUP || request_code == REQ_QUICK_BOOK_DROPOFF) {
				LOG.i("BOOKER","PICKUP SET");
				pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.map_pin_2x));
				tvQuickSearchFreeVehETA.setVisibility(View.VISIBLE);
			}
			if (addresses[0] != null) {
				bQuickSearchAddSearch.setText(addresses[0].toString());
			} else {
				bQuickSearchAddSearch.setText("");
			}
			bQuickSearchAddSearch.requestFocus();
		} else if (selectionMode == DROPOFF) {
			LOG.i("BOOKER","** DROP OFF SET");
			if (request_code != FAV_SEARCH_REQ_CODE && request_code != REQ_HOME_ADDRESS && request_code != REQ_QUICK_BOOK_VIA) {
				setDropOffTitle(true);
			}
			if (request_code == REQ_QUICK_BOOK_PICKUP || request_code == REQ_QUICK_BOOK_DROPOFF) {
				pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.pickup_icon_v2));
			}
			// The ETA belongs to the pickup point, so it is hidden while choosing a dropoff.
			tvQuickSearchFreeVehETA.setVisibility(View.INVISIBLE);
			if (addresses[1] != null) {
				bQuickSearchDropoffSearch.setText(addresses[1].toString());
			} else {
				bQuickSearchDropoffSearch.setText("");
			}
			bQuickSearchDropoffSearch.requestFocus();
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				LOG.i("BOOKER","** Can Swipe");
				canSwipe = true;
			}
		}, 100);
		
		if (addressLocationMarkers != null) {
			overlayPins();
		}
		
		if (selectionMode >= 0 && addresses[selectionMode] != null) {
		
			if (mapView != null && addresses[selectionMode].isValid()) {
				LatLng tempAddressLocation = new LatLng(addresses[selectionMode].latitude, addresses[selectionMode].longitude);
				mapView.animateCamera(CameraUpdateFactory.newLatLng(tempAddressLocation));				
				// Sets `mapUpdateAfterSearch` so the reply to this lookup fills Nearby but does
				// not replace the address just chosen with the first match.
				if (forceSearch) {
					mapUpdateAfterSearch = true;
					setPointAndSearchAddress(tempAddressLocation);
				}
			}
		}
	}
	private void setDropOffTitle(boolean setDropoff) {
		if (setDropoff) {
			viewTitle = getString(R.string.select_dropoff);
		} else {
			viewTitle = getString(R.string.app_name);
		}
		viewSaveCancelQuickSearch.SetSubTitle(viewTitle);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(vehicleTypes != null && vehicleTypes.size() > 0) {
			selectedVehicleType = vehicleTypes.get(position);
			selectedFreeVehTypeIndex = position;
			LOG.i("BOOKER","selectedVehicleType= "+selectedVehicleType+" selectedFreeVehTypeIndex="+selectedFreeVehTypeIndex);
			if(selectedFreeVehTypeIndex < 0) {
				selectedFreeVehTypeIndex = 0;
			}
			if (selectedFreeVehTypeIndex >= 0) {
				vehTypeSelectedFromFreeVehicles = true;
			}
			freeVehAdapter.setSelectedVehicleType(selectedVehicleType);
			vehSelMarker = position;
			setSelectedVehicleType(0);
			OnVehicleConfirm();
		}
	
	}
	//updating free cars
	private void startFreeVehRequest(boolean displayPleaseWaitMessage) {
		// A running poller is stopped and its ETA and markers cleared before restarting with the
		// current map centre and radius.
		if (fv.isRunning()) {
			fv.stop();
			tvQuickSearchFreeVehETA.setText("");    
			tvQuickSearchFreeVehETA.setVisibility(View.GONE);
			lastETA = 0;
			updateFreeVehButtons(true);
			removeFreeVehOverlays(true);
		}
		// A blank ETA means no vehicle list has arrived yet, so the pickup pin shows the loading
		// animation until `OnFreeVehicleList` restores it.
		if (tvQuickSearchFreeVehETA.getText().toString().equals("") 
				&& selectionMode == PICKUP
				&& (request_code == REQ_QUICK_BOOK_PICKUP || request_code == REQ_QUICK_BOOK_DROPOFF)){
			pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.gps_loading_anim));
			loadingAnim = (AnimationDrawable) pinCursor.getDrawable();
			loadingAnim.start();
		}
		updateFreeVehParams();
		updateFreeVehButtons(false);
		
		if(displayPleaseWaitMessage)
		{
			Toast toast = Toast.makeText(this, R.string.please_wait_message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
			
		fv.start(freeVehMapCenterLat, freeVehMapCenterLng, freeVehRadius); 
	}
	
	private void removeFreeVehOverlays(boolean removeVehicles) {
		if (removeVehicles) {
			vehicleLocationMarkers.clear();
		}
		freeVehicleLocationMarkers.clear();
	}
	
	private void updateFreeVehParams() { 
		// Radius is the great-circle distance from the map centre to the visible region's far-left
		// corner, so the circle covers the whole view. `runOnUiThread` runs at once when already
		// on the UI thread, so `startFreeVehRequest` sees the new values before `fv.start`.
		try
		{
			if(mapView==null) {
				return;
			}
			 
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					   
					LatLng corner = mapView.getProjection().getVisibleRegion().farLeft;
					LatLng mapCenter = mapView.getCameraPosition().target;
					freeVehMapCenterLat = mapCenter.latitude;
					freeVehMapCenterLng = mapCenter.longitude;
					// get radius
					freeVehRadius = (int) distFrom(freeVehMapCenterLat,freeVehMapCenterLng,corner.latitude,corner.longitude);
					fv.updateParams(freeVehMapCenterLat, freeVehMapCenterLng, freeVehRadius);
				}
			});
		}
		catch(Exception e)
		{
			LOG.e("BOOKER","updateFreeVehParams :"+e.getMessage());
		}
	}
		
	/**
	 * Haversine distance in metres. Example: points 0.01° of latitude apart give dLat 0.0001745
	 * rad and c about 0.0001745, times 6371000 ≈ 1112 m.
	 */
	private double distFrom(double lat1, double lng1, double lat2, double lng2) {
		double earthRadius = 6371000; //meters
		double dLat = Math.toRadians(lat2-lat1);
		double dLng = Math.toRadians(lng2-lng1);
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
		Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
		Math.sin(dLng/2) * Math.sin(dLng/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		return earthRadius * c;
		}
	
	int currentMoveReason = 0;
	
	@Override
	public void onCameraMoveStarted(int reason) {
		currentMoveReason = reason;
	}
	
	@Override
	public void onCameraMoveCanceled() {
		currentMoveReason = 0;
	}
	
	@Override
	public void onCameraIdle() {
		if (mapView.getCameraPosition().zoom != currentZoomLevel) {
			currentZoomLevel = mapView.getCameraPosition().zoom;
		}
		if (currentMoveReason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
			currentAddressHandler.obtainCurrentAddress();
		}
		currentMoveReason = 0;
	}
	
	@Override
	public void onCameraMove() {
	}
	/**
	 * Debounces reverse lookups after map drags. Each idle event posts a lookup DELAY ms later. If
	 * the previous event was under DELAY ms ago, its pending lookup is cancelled first.
	 */
	private class CurrentAddressHandler
	{
		final int DELAY = 250;
		long lastTime = 0;
		Handler h = null;
		Runnable r = null;
		
		public void obtainCurrentAddress() {
			try {
				// The current-location button is shown only when the GPS fix lies outside the
				// visible screen rectangle, from the far-left corner to the near-right corner.
				if (bestPointSofar != null) {
					Point markerPoint = mapView.getProjection().toScreenLocation(bestPointSofar);
					// visible area of the map on screen
					Point farLeftPoint = mapView.getProjection().toScreenLocation(mapView.getProjection().getVisibleRegion().farLeft);
					Point nearRightPoint = mapView.getProjection().toScreenLocation(mapView.getProjection().getVisibleRegion().nearRight);
					Rect visibleArea = new Rect(farLeftPoint.x, farLeftPoint.y, nearRightPoint.x, nearRightPoint.y);

					ibQuickSearchCurLoc.setVisibility(visibleArea.contains(markerPoint.x, markerPoint.y) ? View.GONE : View.VISIBLE);
				}
			} catch (Exception e) {
			}
			
			
			try
			{
				long now = System.currentTimeMillis();
				if (lastTime != 0) {
					long diff = now-lastTime;
					// Example: idle events at 0 ms and 100 ms; the second cancels the first
					// runnable, so one lookup runs at 350 ms for the latest centre.
					if (diff < DELAY && canScroll) {
						if (h != null && r != null) {
							h.removeCallbacks(r);
						}
					}
				}
				lastTime = now;
				// The centre is captured now, but the runnable reads the field when it runs, so a
				// later idle that overwrites it is what gets searched.
				currentMapCenter = mapView.getCameraPosition().target;
				h = new Handler();
				r = new Runnable() {
				    public void run() {
				    	LOG.i("BOOKER","touch up - getting addresses");
				    	setPointAndSearchAddress(currentMapCenter);
				    }
				};
				h.postDelayed(r, DELAY);
			}
			catch(Exception e){LOG.i("BOOKER","Error in touch up "+e.getMessage());}
		}
	}
	private void setPointAndSearchAddress(final LatLng pt)
	{
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mapView.moveCamera(CameraUpdateFactory.newLatLng(pt));
				int prec = (int)SeldalioDefs.GPS_SEARCH_ACCURACY_PRECISION_METERS;
				float zoom = mapView.getCameraPosition().zoom;
				if (zoom > ZOOM_20) {
					prec =  20;
				} else if (zoom > ZOOM_50 && zoom <= ZOOM_20) {
					prec = 50;
				}
				searchAddress(pt, prec , false);
			}
		}, 50);
	}

	@Override
	public void onLocationChanged(double latitude, double longitude,
			int precision, boolean generatedFromMapCenter) {
		LOG.i("BOOKER","QuickSearch OnLocationChanged == editMode = "+editMode+" searchAddressSet = "+searchAddressSet);
		LOG.i("BOOKER","Lat="+latitude+" Long="+longitude+" pre="+precision);
		firstLocChanged = true;
		
		boolean inEdit = editMode;
		if (request_code == REQ_QUICK_BOOK_DROPOFF && (addresses[1] == null || !addresses[1].isValid())) {
			inEdit = false;
		} else if (currentGpsLocSearch) {
			currentGpsLocSearch = false;
			inEdit = false;
		}
		if (!searchAddressSet && !inEdit) {
			LatLng initMapCenter = null;
			if (initWithMapCenterLat != 0.0 && initWithMapCenterLng != 0.0) {
				initMapCenter = new LatLng(initWithMapCenterLat, initWithMapCenterLng);
				initWithMapCenterLat = 0.0;
				initWithMapCenterLng = 0.0;
			}
			bestPointSofar = new LatLng(latitude,longitude);
			bestPrecisionSofar = precision;
			
			if (precision <= 20) {
				currentZoomLevel = ZOOM_20;
			} else if (precision <= 50) {
				currentZoomLevel = ZOOM_50;
			}
			
			
			// The animation may fail silently. The following `moveCamera` sets position and zoom
			// at once, so the camera target read by `searchAddress` is already the new one.
			try {
				if (initMapCenter != null) {
					mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(initMapCenter, (float)currentZoomLevel));
				} else {
					mapView.animateCamera(CameraUpdateFactory.newLatLng(bestPointSofar));
				}
			} catch (Exception e) {
				;
			}
			if (initMapCenter != null) {
				mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(initMapCenter, (float)currentZoomLevel));
			} else {
				mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(bestPointSofar, (float)currentZoomLevel));
			}
			LOG.i("BOOKER","map view zoom ="+currentZoomLevel+"max= "+mapView.getMaxZoomLevel());
			
			setMarker(bestPointSofar,precision);
			searchAddress(bestPointSofar,precision, false);
		}
	}

	private void setMarker(LatLng point,int precision) {
		gpsLocationMarker.redraw(mapView, point,precision);
		
	}
	
	private class GpsLocationMarker
	{
		Marker locationMarker = null;
		Circle locationCircle = null;
		/**
		 * The previous marker and circle are removed before drawing. The marker is placed at
		 * `bestPointSofar`, while the circle uses `point` with radius precision/2 in integer
		 * division (35 gives 17 m). No circle is drawn when either coordinate is exactly 0.
		 */
		void redraw(GoogleMap mv, LatLng point, int precision)	{
			
			if (locationMarker != null)
			{
				locationMarker.remove();
			}
			if (locationCircle != null)
			{
				locationCircle.remove();
			}
			
			MarkerOptions markerOpt = new MarkerOptions();
			markerOpt.position(bestPointSofar);
			markerOpt.anchor(0.5f, 0.5f);
			markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.gpslocation));
			locationMarker = mv.addMarker(markerOpt);
			if (point.latitude != 0 && point.longitude != 0)
			{
				CircleOptions options = new CircleOptions();
				options.center(point);
				options.radius(precision/2);
				options.strokeColor(Color.argb(10, 0, 0, 255));
				
				locationCircle = mv.addCircle(options);
			}
		}
	}

	/**
	 * When the address text starts with the premise, the premise is removed from the start of
	 * address so it is not shown twice. For example, premise "12" and address "12 Mill Lane,
	 * TN12 3AB" leave "Mill Lane, TN12 3AB".
	 */
	private void splitAddressPremise(Address a) {
		if (a != null) {
			if (a.premise != null && a.premise.length() > 0) {
				if (a.toStringNoPremise().startsWith(a.premise + " ")) {
					a.address = a.address.substring(a.premise.length()).trim();
				}
			}
		
		}
	}
	@Override
	public void onTaskComplete(String result) {
		LOG.i("Booker", "Gps search result : "+result);
		Location locReq = new Location();
		Object res = locReq.response(result);
		searchingAddress = false;
		exlvQuickSearchAddSearch.setVisibility(View.VISIBLE);
		expandableItemNearby = new ExpandableItem(getString(R.string.nearby));

		if (res == null) {
			tvQuickSearchGpsError.setText(R.string.conn_server_failed);
			tvQuickSearchGpsError.setVisibility(View.VISIBLE);
			bQuickSearchTakeMeHome.setVisibility(View.GONE);
		} else if (locReq.isOfflineObj(res)) {
			Verb.Offline off = (Verb.Offline) res; 
			String offlineMsg = off.getOfflineMessage(getString(R.string.system_offline));
			tvQuickSearchGpsError.setText(offlineMsg);
			tvQuickSearchGpsError.append("\n");
			tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
			tvQuickSearchGpsError.setVisibility(View.VISIBLE);
			bQuickSearchTakeMeHome.setVisibility(View.GONE);
		} else if (!locReq.isErrorObj(res)) {
			locReq.resp = (Location.LocationResponse) res;
				
			// No results: the error is shown and, below the retry limit, location updates and the
			// countdown restart for another attempt. On the third failure the help link is
			// appended instead.
			if (locReq.resp.count == 0 ) {
				tvQuickSearchGpsError.setText(R.string.no_results_found);
				tvQuickSearchGpsError.setVisibility(View.VISIBLE);
				bQuickSearchTakeMeHome.setVisibility(View.GONE);
				GpsSearchErrCount++;
				if(GpsSearchErrCount>=CALL_ERR_MAX)
				{
					GpsSearchErrCount = 0;
					tvQuickSearchGpsError.append("\n");
					tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
				}
				else
				{
					searchCountDown.cancel();
					resumeLocationHelper();
					searchCountDown.start();
				}
			} else if (locReq.resp.count>SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT) {
				tvQuickSearchGpsError.setText(R.string.too_many_results);
				tvQuickSearchGpsError.setVisibility(View.VISIBLE);
				bQuickSearchTakeMeHome.setVisibility(View.GONE);
			} else {
				tvQuickSearchGpsError.setVisibility(View.GONE);
				
	            if(request_code == REQ_QUICK_BOOK_PICKUP || request_code == REQ_QUICK_BOOK_DROPOFF)
	            {
	            	bQuickSearchTakeMeHome.setVisibility(View.VISIBLE);
	            }
				
				// Each match is added to Nearby through `new Address(a)`.
				if (locReq.resp != null && locReq.resp.match != null) {
					for (Address a:locReq.resp.match) {
						expandableItemNearby.addressList.add(new Address(a));
					}
				}
				firstGPSaddress = locReq.resp.match.get(0);
				// The first match becomes the current address unless the user is inputting. A
				// forced search (`mapUpdateAfterSearch`) skips this once and then clears the flag.
				if (!inputting) {
					if (!mapUpdateAfterSearch) {
						updateAddresses(firstGPSaddress, true);
					} 
					mapUpdateAfterSearch = false;
				}
			}
		
			// Group order after a lookup: Nearby (not for via), favourites (not for favourite
			// search), recents if any, then shortcuts.
			synchronized(exAddList) {
				exAddList = new ArrayList<ExpandableItem>();
				if (request_code != REQ_QUICK_BOOK_VIA) {
					exAddList.add(expandableItemNearby);
				}
				
				if (request_code != FAV_SEARCH_REQ_CODE
						&& canAddFavs == true)  {
					exAddList.add(exFavItem);
				}
					
				if (recentAdd != null) {
					if (recentAdd.size() > 0) {
						exAddList.add(exRecentItem);
					}				
				}
				if (addShortcuts.size() > 0) {
					exAddList.addAll(addShortcuts);
				}
			}
			exAddListAdapter.setData(exAddList);
			
			// With favourites requested they are opened; otherwise group 0, normally Nearby, is
			// expanded after 100 ms.
			if (isFavShowing) {
				if (canAddFavs == true) {
					showFavs();
				}
			} else {
				if (request_code != REQ_QUICK_BOOK_VIA) {
					expandGroup(0,true);
				}
			}
		}
	}
	
	private void expandGroup(final int groupPos, boolean delayed) {
		// Nothing is expanded when the adapter has no groups. The delay gives the list time to lay
		// out new data first.
		if (!exAddListAdapter.isEmpty()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
				  exlvQuickSearchAddSearch.expandGroup(groupPos);
				}
			}, delayed ? 100:0);
		}
	}
	@Override
	protected void onPause() {
		if (fv != null && fv.isRunning()) {
			freeVehListPaused = true;
			fv.stop();
			updateFreeVehButtons(true);
			LOG.i("BOOKER","FreeVeh list is paused");
		}
		super.onPause();
	}
	@Override
	protected void onResume() {
		if (freeVehListPaused) {
			freeVehListPaused = false;
			startFreeVehRequest(false);
		}
		super.onResume();
	}
	/**
	 * Removes the pending first request and stops polling. Any exception here is ignored so
	 * `super.onStop()` still runs.
	 */
	@Override
	protected void onStop()
	{
		try
		{
			if(mHandler != null)
			{
				mHandler.removeCallbacks(mRunnable);
			}
			if (fv != null){
				fv.stop();
			}
			updateFreeVehButtons(true);
			
		}
		catch(Exception e)
		{}
		super.onStop();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	public void showSettingsAlert()
	{
		AlertDialog.Builder enableLocServicesBuilder = new AlertDialog.Builder(this);
		enableLocServicesBuilder.setMessage(R.string.loc_services_not_enabled);
		enableLocServicesBuilder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(i);
			}
		});
		enableLocServicesBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		enableLocServicesBuilder.show();
	}
	
	private void toastMe(String message) {
		toastMe(message, false);
	}
	private void toastMe(String message, boolean shortDuration) {
		Toast toast = Toast.makeText(this, message, shortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
		// Styles the toast's own text view; when the toast has no such view the exception is
		// ignored and the plain toast is shown.
		try{
			TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
			tv.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
			tv.setShadowLayer(0, 0, 0, 0);
			toast.getView().setBackgroundColor(getResources().getColor(R.color.SeldalioPrimaryColor));
					} catch (Exception e) {
		}
		toast.show();
	}
	
	
	private void searchAddress(LatLng lpoint,int precision,boolean force)
	{ 
		try
		{
			if(lpoint != null && precision <= (int) SeldalioDefs.GPS_SEARCH_ACCURACY_PRECISION_METERS)
			{
				LOG.i("BOOKER","Searching address at lat =="+lpoint.latitude+" lng = "+lpoint.longitude+" pre = "+precision);
				if(mapLocationHelper.isRunning())
				{
					mapLocationHelper.stop();
				}
				searchCountDown.cancel();
				tvQuickSearchGpsMapStatus.setVisibility(View.GONE);
				currentMapCenter = mapView.getCameraPosition().target;
				
				LOG.i("Booker", "GPS Address Searching precision =="+precision);
				Location locReq = new Location();
				locReq.req.latitude = lpoint.latitude;
				locReq.req.longitude = lpoint.longitude;
				locReq.req.precision = precision;
				try {
					if (jsonAddressReqHandler != null) {
						jsonAddressReqHandler.cancel(true);
					}
				} catch (Exception e) {
					;
				}
				nextButton.setEnabled(true);
				jsonAddressReqHandler = new JsonReqRespHandler(this);
				jsonAddressReqHandler.sendJSON(this, locReq, false,null);
				searchingAddress = true;
				gotGpsLocation = true;
			}
			else
			{
				// The error text is set when the countdown forces the search, or when only the
				// point was missing.
				if(force || precision <= (int) SeldalioDefs.GPS_SEARCH_ACCURACY_PRECISION_METERS)
				{
					tvQuickSearchGpsMapStatus.setText(R.string.gps_locate_error);
				}
				LOG.i("BOOKER","Searching address at lat == null best point so far ");
				searchingAddress = false;
				gotGpsLocation = false;
				
				 
				SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapviewQuickSearch);
	    		supportMapFragment.getMapAsync(new OnMapReadyCallback() {
	    			
	    			@Override
	    			public void onMapReady(GoogleMap googleMap) {
	    				
	    				mapView = googleMap;
	    				currentMapCenter = mapView.getCameraPosition().target;
	    				if (currentMapCenter != null) {
	    					searchingAddress = true;
	    					new Handler().postDelayed(new Runnable() {
	    						@Override
	    						public void run() {
	    							LOG.i("BOOKER","searchAddress no valid gps using map center - getting addresses");
	    							setPointAndSearchAddress(currentMapCenter);
	    	    					nextButton.setEnabled(true);
	    						}
	    					}, 1000);
	    				}
	    				
	    				
	    			}
	    		});
			}
		}
		catch(Exception e)
		{
			LOG.i("BOOKER","searchAddress exception "+e.getMessage());
		}
	}
	
	private void initMap() {
		// Camera listeners make map drags start lookups through `onCameraIdle`. Tilt and rotation
		// are turned off so the visible region stays an upright rectangle for the radius and
		// on-screen checks.
		mapView.setOnCameraIdleListener(this);
		mapView.setOnCameraMoveStartedListener(this);
		mapView.setOnCameraMoveListener(this);
		mapView.setOnCameraMoveCanceledListener(this);
		
		UiSettings mapUI = mapView.getUiSettings();
		mapUI.setCompassEnabled(true);
	    mapUI.setMapToolbarEnabled(false);
	    mapUI.setZoomGesturesEnabled(true);
	    mapUI.setScrollGesturesEnabled(true);
	    mapUI.setTiltGesturesEnabled(false);
	    mapUI.setRotateGesturesEnabled(false);
	    mapUI.setZoomControlsEnabled(false);
		mapUI.setMyLocationButtonEnabled(false);

		mapView.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng point) {
				LOG.i("BOOKER", "map clicked here "+point.latitude+" "+point.longitude);
			}
		});
		
		lastMapCenter = mapView.getCameraPosition().target;
		mapLocationHelper = new MapLocationHelper(this);
		
		if (request_code == REQ_QUICK_BOOK_VIA) {
			viaIndex = getIntent().getIntExtra("VIA_INDEX", -1);
		}
		// The intent centre is read here and consumed by the first accepted fix in
		// `onLocationChanged`.
		initWithMapCenterLat = getIntent().getDoubleExtra("CENTER_MAP_LAT", 0.0);
		initWithMapCenterLng = getIntent().getDoubleExtra("CENTER_MAP_LNG", 0.0);
		
		initLocationHelper();
		
	}
	
	@AfterPermissionGranted(RC_LOCATION_FOR_QUICK_SEARCH)
	private void initLocationHelper() {
		
		String[] perms = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		if (EasyPermissions.hasPermissions(this, perms)) {
			boolean locHelperInited = mapLocationHelper.init();
			if (!locHelperInited) {
				showSettingsAlert();
			} else {
				LOG.i("BOOKER","QuickSearch OnCreate == editMode = "+editMode+" search countdown starting");
				
				mapLocatorInit = true;
				searchCountDown.start();
				searchingAddress = true;
			}
		} else {
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_location), RC_LOCATION_FOR_QUICK_SEARCH, perms);
		}
		
	}
	
	/**
	 * Closes the vehicle type list after redrawing the ETA and vehicle markers for the chosen
	 * type.
	 */
	private void OnVehicleConfirm() {
		updateEtaText();
		overlayFreeVehicles();
		Animation slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slideup);
		linQuickSearchFreeVehList.startAnimation(slideUpAnimation);
		linQuickSearchFreeVehList.setVisibility(View.GONE);
		linQuickSearchFreeVeh.setVisibility(View.GONE);
		isVehListShowing = false;
	}
	
	private void setHomeAddressAndFinish() {
		
		if (FavAddress.getInstance().getHomeAddressId() == -1) {
			Toast.makeText(this, R.string.home_add_not_set, Toast.LENGTH_SHORT).show();
		} else if(bQuickSearchAddSearch.getText().length() > 0) {
			setPremiseAndFinish(0, 0, true, true);
		}
	}
	
	private void showFavs() {
		// Favourites are group 0, or group 1 behind Nearby. For group 1 the scroll position is the
		// size of group 0's address list, counted as flat rows.
		try {
			String favsGroupName = getString(R.string.fav_address);
			collapseAllListGroupExclude(favsGroupName);
			if (exAddList.size() > 0) {
				if (exAddList.get(0).headerText.compareToIgnoreCase(favsGroupName) == 0) {
					exlvQuickSearchAddSearch.expandGroup(0);
					exlvQuickSearchAddSearch.setSelectionFromTop(0, 0);
				} else if (exAddList.size() > 1 && exAddList.get(1).headerText.compareToIgnoreCase(favsGroupName) == 0) {
					exlvQuickSearchAddSearch.expandGroup(1);
					int pos = exAddList.get(0).addressList.size();
					exlvQuickSearchAddSearch.setSelectionFromTop(pos, 0);
				}
			}
			if (canAddFavs != true) {
				Toast.makeText(this, getString(R.string.fav_not_added), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			LOG.i("BOOKER", "error in show fav "+e.getMessage());
		}
	}
	
	private void collapseAllListGroupExclude(String group) {
		collapseAllListGroupExclude(group, false);
	}
	
	private void collapseAllListGroupExclude(String group, boolean keepExpand) {
		// With `keepExpand` the matching group is expanded and all others collapsed; a null group
		// collapses everything. Exceptions are ignored.
		try {
			int N = exAddListAdapter.getGroupCount();
			for(int i = 0;i<N;i++) {
				if (group != null) {
					if (exAddList.get(i).headerText.compareToIgnoreCase(group) != 0) {
						exlvQuickSearchAddSearch.collapseGroup(i);
					}
					if (keepExpand && exAddList.get(i).headerText.compareToIgnoreCase(group) == 0) {
						exlvQuickSearchAddSearch.expandGroup(i);
					}
				} else {
					exlvQuickSearchAddSearch.collapseGroup(i);
				}
			}
		} catch (Exception e) {
			;
		}
	}
	
	private void removeListGroupIfExists(String group) {
		// Removes the first group whose header matches, ignoring case, from `exAddList`, and
		// removes the child view at the same index.
		try {
			int N = exAddListAdapter.getGroupCount();
			for(int i = 0;i<N;i++) {
				if (exAddList.get(i).headerText.compareToIgnoreCase(group) == 0) {
					exAddList.remove(i);
					exlvQuickSearchAddSearch.removeViewAt(i);
					break;
				}
			}
		} catch (Exception e) {
			;
		}
	}
	
	private void addNearbyIfNotExists() {
		// Reads group 0, so `exAddList` must not be empty. Nearby is inserted at the top only when
		// it holds entries.
		if (exAddList.get(0).headerText.compareToIgnoreCase(getString(R.string.nearby)) != 0) {
			if (expandableItemNearby != null && expandableItemNearby.getChildItems().size() > 0) {
				exAddList.add(0, expandableItemNearby);
			}
		}
	}
	
	private void showSearchView(){
		// Switches to the search page only when still on the map page, then expands the sheet. The
		// sheet callback fills the fields.
		if((Integer) buttonGpsSearchRefreshClose.getTag() == TAG_REFRESH){
			vsQuickSearch.showNext();
			buttonGpsSearchRefreshClose.setTag(TAG_CLOSE);
			buttonGpsSearchRefreshClose.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gps, 0, 0, 0);
		}
		
		bottomSheet.setVisibility(View.VISIBLE);
		
		
		mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
		
		
	}
	
	private void showHideFreeVehFilter() {
		// Toggles the vehicle type list with a slide animation and scrolls to the selected type
		// when opening it.
		if(vehicleTypes != null && vehicleTypes.size() > 0) {
			int vis = linQuickSearchFreeVehList.getVisibility();
			LOG.i("BOOKER", "VEH LIST is "+vis);
			if (vis == View.GONE) {
				Animation slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slidedown);
				linQuickSearchFreeVehList.setVisibility(View.VISIBLE);
				linQuickSearchFreeVehList.startAnimation(slideDownAnimation);
				if (selectedFreeVehTypeIndex >= 0) {
					lvQuickSearchFreeVeh.smoothScrollToPosition(selectedFreeVehTypeIndex);
				}
				isVehListShowing = true;
				linQuickSearchFreeVeh.setVisibility(View.VISIBLE);
			} else {
				Animation slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slideup);
				linQuickSearchFreeVehList.startAnimation(slideUpAnimation);
				linQuickSearchFreeVehList.setVisibility(View.GONE);
				linQuickSearchFreeVeh.setVisibility(View.GONE);
				isVehListShowing = false;
			}
		}

	}
	
	private void checkAddresses() {
		checkAddresses(false);
	}
	
	/**
	 * For pickup/dropoff booking, the home button first copies the home favourite into the dropoff
	 * slot and returns to pickup. A pickup is valid when non-empty and either starts with digits
	 * or is marked numbered. A dropoff is valid on the same terms, or when empty and no
	 * destination is required. Example: pickup "12 Mill Lane" with an empty, required dropoff ends
	 * with the invalid-dropoff message and no premise box.
	 */
	private void checkAddresses(boolean homeButtonClicked) {
		String message = null;
		boolean showPickupPremiseBox = false;
		boolean showDropoffPremiseBox = true;
		int dropOffError = -1;
		Address a = null;
		if (request_code == REQ_QUICK_BOOK_DROPOFF || request_code == REQ_QUICK_BOOK_PICKUP) {
			boolean homeNotSet = false;
			if (homeButtonClicked) {
				int homeAddId = FavAddress.getInstance().getHomeAddressId();
				if (homeAddId == -1) {
					homeNotSet = true;
				} else {
					a = FavAddress.getInstance().getFavAddress().get(homeAddId);
					setSelectionMode(DROPOFF);
					updateAddresses(a);
					setSelectionMode(PICKUP);
				}
			}
			boolean valid1 = false;
			boolean valid2 = false;
			// `^\d+.*` matches text that starts with at least one digit, such as "12 Mill Lane"
			// but not "Mill Lane".
			if ((!addresses[0].address.equals("")) && 
					(addresses[0].address.matches("^\\d+.*") || addresses[0].isNumbered())) {
				valid1 = true;
			}
			if (valid1) {
				if ((!addresses[1].address.equals("")) && 
						(addresses[1].address.matches("^\\d+.*") || addresses[1].isNumbered())) {
					valid2 = true;
				} else if (!SeldalioSharedApplication.getInstance().isDestinationRequired() && (addresses[1].address.equals(""))) {
					valid2 = true;
				}
			}
			if (valid1 && valid2) {
				finishAndReturnAddress(addresses[0], addresses[1]);
			} else if (homeNotSet) {
				addressAlert(getString(R.string.home_add_not_set), false, false);
			} else {
				String emptyMsg = null;
				if (addresses[0].address.equals("")) {
					emptyMsg = getString(R.string.invalid_pickup);
					dropOffError = 0;
				}
				if (addresses[1].address.equals("")) {
					emptyMsg = getString(R.string.invalid_dropoff);
					dropOffError = 1;
				}
				// Both empty asks for a valid address. A pickup without a number asks for the
				// pickup premise. An empty dropoff, or one already numbered, shows its message
				// alone. Anything else asks for the dropoff premise.
				if (addresses[0].address.equals("") && addresses[1].address.equals("")) {
					message = getString(R.string.valid_address_required);
					showDropoffPremiseBox = false;
				} else if (dropOffError != 0 && !addresses[0].address.matches("^\\d+.*") && !addresses[0].numbered) {
					showDropoffPremiseBox = false;
					showPickupPremiseBox = true;
				} else if (dropOffError == 1 || addresses[1].address.matches("^\\d+.*") || addresses[1].numbered) {
					message = emptyMsg;
					showDropoffPremiseBox = false;
				}
				addressAlert(message, showPickupPremiseBox, showDropoffPremiseBox);
			}
		} else {
			// Single-address requests check slot 0 only: empty, needing a premise, or returned at
			// once.
			a = addresses[0];
			if (a.address.equals("")) {
				addressAlert(getString(R.string.valid_address_required), false, false);
			} else if (!a.address.matches("^\\d+.*") && !a.isNumbered()) {
				addressAlert(null, true, false);
			} else {
				finishAndReturnAddress(a);
			}
		}
	}
	
	// 0 = valid, 1 = missing, 2 = premise number required
	public int checkAddress(int index) {
		// Example: "Mill Lane" with `isNumbered()` false gives 2, and "12 Mill Lane" gives 0.
		if (addresses[index] == null) {
			return 1;
		}
		if (addresses[index].address.equals("")) {
			return 1;
		}
		if (!addresses[index].address.matches("^\\d+.*") && !addresses[index].isNumbered()) {
			return 2;
		}
		return 0;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		LOG.i("BOOKER",id+" Clicked");
		// A click anywhere except on the overflow menu closes that menu.
		if (id != R.id.overflowMenu) {
			overflowMenu.setVisibility(View.GONE);
		}
		if (id == R.id.imageButtonBack) {
			try {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (getCurrentFocus() != null && imm != null) {
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					imm.hideSoftInputFromInputMethod (getCurrentFocus().getWindowToken(),0);
				}
			} catch (Exception e) {
				//No Keyboard
			}
			// Without `showHomeForBack` back collapses the sheet or leaves; with it, it toggles
			// the drawer.
			if(!showHomeForBack){
				if(mBottomSheetBehaviour.getState() == BottomSheetBehavior.STATE_EXPANDED){
					mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
				} else {
					finishMe();
				}
			} else{
				if(mDrawerLayout.isDrawerOpen(mDrawerContainer)){
					mDrawerLayout.closeDrawer(mDrawerContainer);
				} else{
					mDrawerLayout.openDrawer(mDrawerContainer);
				}
			}
		} else if (id == R.id.imageViewQuickSearchAddCancel) {
			editQuickSearchAddressLookupText.setText("");
			editQuickSearchAddLookupPremise.setText("");
			editQuickSearchAddressLookupText.requestFocus();
			if (selectionMode == DROPOFF){
				if (request_code == REQ_QUICK_BOOK_DROPOFF || request_code == REQ_QUICK_BOOK_PICKUP) {
					collapseAllListGroupExclude(getString(R.string.recents), true);
				}
			}
		} else if (id == R.id.pickupCancel) {
			// Stores a blank pickup and clears its saved search texts. Selecting pickup again
			// afterwards refreshes the field and pins for the blank address.
			setSelectionMode(PICKUP);
			Address a = new Address();
			a.address = "";
			searchTexts[2] = "";
			searchTexts[0] = "";
			updateAddresses(a);
			setSelectionMode(PICKUP);
		} else if (id == R.id.dropoffCancel) {
			setSelectionMode(DROPOFF);
			Address a = new Address();
			a.address = "";
			searchTexts[3] = "";
			searchTexts[1] = "";
			updateAddresses(a);
			setSelectionMode(DROPOFF);
		} else if (id == R.id.overflowButton) {
			overflowMenu.setVisibility(overflowMenu.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
		} else if (id == R.id.nextButton) {
			// When a destination is required and the dropoff is blank and unfocused, booking moves
			// to the dropoff instead of validating.
			if (!bQuickSearchDropoffSearch.hasFocus() && bQuickSearchDropoffSearch.getText().toString().trim().length() == 0 && SeldalioSharedApplication.getInstance().isDestinationRequired()) {
				if (request_code == REQ_QUICK_BOOK_PICKUP || request_code == REQ_QUICK_BOOK_DROPOFF) {
					setSelectionMode(DROPOFF);
					bQuickSearchDropoffSearch.requestFocus();
					return;
				}
			}
			checkAddresses(false);
		} else if(id == R.id.vehSelDown) {
			setSelectedVehicleType(-1);
		} else if(id == R.id.vehSelUp) {
			setSelectedVehicleType(1);
		} else if (id == R.id.buttonQuickSearchRefreshClose) {
			LOG.i("Booker", "Gps search refresh clicked :"+searchingAddress);
			// Refresh restarts the GPS search only when none is running. Close returns to the map
			// page and starts location if it was never initialised.
			if((Integer) buttonGpsSearchRefreshClose.getTag() == TAG_REFRESH){
				if(!searchingAddress) {
					ibQuickSearchCurLoc.setVisibility(View.GONE);
					gotGpsLocation = false;
					exAddListAdapter.setData(null);
					tvQuickSearchGpsMapStatus.setVisibility(View.VISIBLE);
					tvQuickSearchGpsMapStatus.setText(R.string.searching_add_gps);
					tvQuickSearchGpsError.setVisibility(View.GONE);
					if(request_code !=  FAV_SEARCH_REQ_CODE && request_code != REQ_HOME_ADDRESS) {
						bQuickSearchTakeMeHome.setVisibility(View.VISIBLE);
					}
					searchCountDown.cancel();
					resumeLocationHelper();
					searchCountDown.start();
				}
			} else {
				try {
					InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
				} catch (Exception e) {
					//No Keyboard
				}
				
				vsQuickSearch.showPrevious();
				buttonGpsSearchRefreshClose.setTag(TAG_REFRESH);
				buttonGpsSearchRefreshClose.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sync, 0, 0, 0);
				buttonQuickSearchFavs.setVisibility(View.GONE);
				if (!mapLocatorInit) {
					initLocationHelper();
				}
			}
		} else if (id == R.id.buttonQuickSearchAddSearch) {
			// A tap while choosing the dropoff switches to pickup. A tap on the already focused
			// pickup field opens the search sheet.
			setDropOffTitle(false);
			if (selectionMode == DROPOFF) {
				setSelectionMode(PICKUP);
				bQuickSearchAddSearch.requestFocus();
			} else {
				if (bQuickSearchAddSearch.hasFocus()) {
					showSearchView();
				} 
				bQuickSearchAddSearch.requestFocus();
			}
		} else if (id == R.id.QuickSearchDropoffSearch) {
			LOG.i("BOOKER","DROP OFF CLICKED");
			setDropOffTitle(true);
			// Moving to the dropoff needs a valid pickup first; otherwise the missing-address
			// alert or pickup premise box is shown.
			if (selectionMode == PICKUP) {
				int errorLevel = checkAddress(PICKUP);
				if (errorLevel == 0) {
					setSelectionMode(DROPOFF);
					bQuickSearchDropoffSearch.requestFocus();
					showSearchView();
				} else if (errorLevel == 1) {
					addressAlert(getString(R.string.invalid_pickup), false, false);
				} else if (errorLevel == 2) {
					addressAlert(null, true, false);
				}
			} else {
				bQuickSearchDropoffSearch.requestFocus();
				showSearchView();
			}
		} else if (id == R.id.fab_home) {
			home_button_pressed = true;
			checkAddresses(true);
		} else if (id == R.id.fab_current) {
			// With a fix, the map returns to it and it is looked up again. Without one, and with
			// GPS enabled, location restarts and `currentGpsLocSearch` makes the next fix apply
			// even in edit mode.
			searchAddressSet = false;
			if (bestPointSofar != null) {
				mapView.animateCamera(CameraUpdateFactory.newLatLng(bestPointSofar));
				inputting = false;
				searchAddress(bestPointSofar,bestPrecisionSofar, false);
			} else {
				if(isGpsEnabled())
				{
					searchAddressSet = false;
					currentGpsLocSearch = true;
					if (mapLocatorInit) {
						mapLocationHelper.stop();
						searchCountDown.cancel();
					}
					initLocationHelper();
				}
			}
		} else if (id == R.id.buttonQuickSearchShowFav) {
			showFavs();
		} else if (id == R.id.vehicleButton) {
			// The current choice is saved before opening the list so the cancel button can restore
			// it.
			LastSelectedFreeVehTypeIndex = selectedFreeVehTypeIndex;
			lastSelectedVehicleType = selectedVehicleType;
			showHideFreeVehFilter();
		} else if (id == R.id.vehCancelButton) {
			showHideFreeVehFilter();
			String sel = freeVehAdapter.getSelectedVehicleType();
			if(sel.equals(lastSelectedVehicleType) == false) {
				freeVehAdapter.setSelectedVehicleType(lastSelectedVehicleType);
			}
			vehSelMarker = LastSelectedFreeVehTypeIndex;
			setSelectedVehicleType(0);
		} else if (id == R.id.vehConfirmButton) {
			OnVehicleConfirm();
		} else if (id == R.id.buttonQuickSearchVehicleType || id == R.id.textViewSearchFreeVehHeading) {
		} else if (id == R.id.buttonQuickSearchShowAddSearchAndFav) {
			isFavShowing = true;
			showSearchView();
			showFavs();
		}
		
	}
	
	@Override
	public void OnFreeVehicleList(ShowFree.FreeVehicleResponse freeVehResp) {
		_freeVehEta = freeVehResp.eta;
		_freeVehList = freeVehResp.vehicle;
		_freeVehTypes = freeVehResp.vehicleType;
		if (selectionMode == PICKUP && (request_code == REQ_QUICK_BOOK_PICKUP || request_code == REQ_QUICK_BOOK_DROPOFF)) {
			pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.map_pin_2x));
		}
		
		updateEtaText();
		overlayFreeVehicles();
	}
	
	@Override
	public void OnFreeVehicleTick(boolean tick) {
		LOG.i("Booker", "OnFreeVehicleTick");
		updateFreeVehParams();
	}
	
	/**
	 * Collects marker options for free vehicles; `drawVehicles` adds them to the map and to a
	 * bounds builder.
	 */
	private class FreeVehicleLocationMarkers {
		
		List<MarkerOptions> vehicles = null;
		BitmapDescriptor bdFreeVehicle = null;
		Bitmap freeVehBitmap = null;
		
		FreeVehicleLocationMarkers(BitmapDescriptor bd) {
			vehicles = new ArrayList<MarkerOptions>();
			freeVehBitmap = BitmapFactory.decodeResource(getResources(), colorFreeVeh ? R.drawable.freeveh : R.drawable.freevehicle);
			freeVehBitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
		}
		
		public void addFreeVehicle(double latitude,
								   double longitude,
								   String desc, 
								   int heading,
								   int velocity,
								   int vTypeMask)
		{
			// stationary vehicles are drawn facing a fixed direction
			int angle = velocity <= 0 ? 90 : heading;
			MarkerOptions o = new MarkerOptions();
			o.position(new LatLng(latitude, longitude));
			o.title(desc);
			o.icon(rotateFreeVehicle(angle, vTypeMask));
			vehicles.add(o);
		}
		
		
		/**
		 * Scales the icon by 1.25 and rotates it about its centre. With colouring on, the highest
		 * set bit of `type` below the size of `vehicleTypes` picks the colour. Example: mask 6
		 * (binary 110) with 4 types gives colour 2. `LightingColorFilter` multiplies the pixels by
		 * that colour and adds 1.
		 */
		private BitmapDescriptor rotateFreeVehicle(int angle, int type) {
			if(freeVehBitmap == null) {
				return bdFreeVehicle;
			}
			
			try {
				Matrix matrix = new Matrix();
				int h = freeVehBitmap.getHeight();
				int w = freeVehBitmap.getWidth();
				matrix.postScale(1.25f, 1.25f);
				matrix.postRotate(angle, w / 2, h / 2);
				Bitmap b = Bitmap.createBitmap(freeVehBitmap, 0, 0, w, h, matrix, true);
				
				if (colorFreeVeh && type > 0)
				{
					Canvas c = new Canvas(b);
		            Paint p = new Paint();
					int col=0;
					if(vehicleTypes!=null)
					{
						int size = vehicleTypes.size();
						int i = 0;
						for(i = 0;i<size;i++) {
							int bit = (type >>> i) & 1;
							if (bit == 1) {
								col = i;
							}
						}
						// `_freeVehColors` has 32 entries, so only bit positions 0 to 31 get a
						// colour.
						if(col >= 0 && col < 32) 
						{
							p.setColorFilter(new LightingColorFilter(_freeVehColors[col],1));
							c.drawBitmap(b, 0, 0, p);
						}
					}
				}

				return BitmapDescriptorFactory.fromBitmap(b);
			}
			catch(Exception e)
			{
				LOG.i("BOOKER", "Error in rotateFreeVehicle "+e.getMessage());
				return bdFreeVehicle;
			}
		}
		
		public void clear()
		{
			vehicles.clear();
		}
		public void drawVehicles(GoogleMap mv, List<Marker> markers, LatLngBounds.Builder b) {
			// Each marker is added to the map and its position included in the bounds. An
			// exception is logged and stops the rest of the list.
			try
			{
				for (MarkerOptions o:vehicles) {
					b.include(o.getPosition());
					markers.add(mv.addMarker(o));
				}
			}
			catch(Exception e)
			{
				LOG.i("BOOKER", "Error in drawVehicles "+e.getMessage());
			}
		}
	}
	
	
	private class AddressLocationMarkers {
		
		List<MarkerOptions> pinMarkers = null;
		BitmapDescriptor[] pinMarkerTypes = null;
		
		/**
		 * Slot i of `pinMarkerTypes` is the icon for address slot i, as `addPin` indexes it with
		 * the address index.
		 */
		AddressLocationMarkers() {
			pinMarkers = new ArrayList<MarkerOptions>();
			pinMarkerTypes = new BitmapDescriptor[]{
					BitmapDescriptorFactory.fromResource(R.drawable.dropoff_icon_v2), 
					BitmapDescriptorFactory.fromResource(R.drawable.pickup_icon_v2)
			};
					
		}
		
		public void addPin(double latitude,
				   double longitude,
				   String desc, 
				   int typeIndex)
		{
			MarkerOptions o = new MarkerOptions();
			o.position(new LatLng(latitude, longitude));
			o.title(desc);
			// An anchor at 90% of the height puts the point near the bottom of the pin image.
			o.anchor(0.5f, 0.9f);
			o.snippet("Mins");
			o.icon(pinMarkerTypes[typeIndex]);
			pinMarkers.add(o);
		}
		
		public void clear()
		{
			pinMarkers.clear();
		}
		public void drawAddressLocations(GoogleMap mv, List<Marker> markers, LatLngBounds.Builder b) {
			try
			{
				for (MarkerOptions o:pinMarkers) {
					b.include(o.getPosition());
					markers.add(mv.addMarker(o));
				}
			}
			catch(Exception e)
			{
				LOG.i("BOOKER", "Error in drawVehicles "+e.getMessage());
			}
		}
	}
	
	
	
	private void overlayPins(final String... text) {
		// Old pins are removed, then one is drawn for each address slot except the one being
		// edited, which the fixed cursor already marks.
		if (addressLocationMarkers != null){
			
			for (Marker m:addressMarkers) {
				m.remove();
			}
			
			addressMarkers.clear();
			addressLocationMarkers.clear();
			for (int i=0;i<addresses.length;i++) {
				if (addresses[i] != null && i != selectionMode) {
					addressLocationMarkers.addPin(addresses[i].latitude, addresses[i].longitude, "", i);
				}
			}
			builder = new LatLngBounds.Builder();
			addressLocationMarkers.drawAddressLocations(mapView, addressMarkers, builder);
			
		}
	}
	
	private void overlayFreeVehicles() {
		// Index 0 shows every vehicle. Any other type is looked up by name in the server's type
		// list, and a vehicle is drawn when its mask has that position's bit set. Example: types
		// [A, B] with B selected gives position 1, so mask 3 is drawn and mask 1 is not. A type
		// not in the list draws nothing, and an empty list returns early, leaving the old markers.
		try
		{
			synchronized (_freeVehList) {
				
				if (_freeVehList.size() <= 0 || vehicleLocationMarkers == null) {
					return;
				}

				for (Marker m:vehicleLocationMarkers) {
					m.remove();
				}
				
				vehicleLocationMarkers.clear();
				freeVehicleLocationMarkers.clear();
				
				for (ShowFree.FreeVehicle v:_freeVehList) {
					if(selectedFreeVehTypeIndex > 0) {
						int i = 0;
						boolean found = false;
						for (String s:_freeVehTypes) {
							if (s.equalsIgnoreCase(selectedVehicleType)) {
								found = true;
								break;
							}
							i++;
						}
						if (found) {
							int bit = (v.mask >>> i) & 1;
							if(bit == 1) {
								freeVehicleLocationMarkers.addFreeVehicle(v.lat, v.lng, v.desc, v.dir, v.vel, v.mask);
							}
						}
					} else {
						freeVehicleLocationMarkers.addFreeVehicle(v.lat, v.lng, v.desc, v.dir, v.vel, v.mask);
					}
				}
				builder = new LatLngBounds.Builder();
				freeVehicleLocationMarkers.drawVehicles(mapView, vehicleLocationMarkers, builder);
			}
		}
		catch(Exception e)
		{
			LOG.i("BOOKER", "overlayFreeVehicles error "+e.getMessage());
		}
	}
	
	private void updateFreeVehButtons(boolean show) {
		// Only `true` changes anything: it hides the ETA and the type list, and `false` leaves
		// both as they are.
		if (show) {
			tvQuickSearchFreeVehETA.setVisibility(View.GONE);
			linQuickSearchFreeVehList.setVisibility(View.GONE);
		}
	}

	private void updateEtaText() {
		// Index 0 reads ETA slot 0. Another type reads slot 1 plus its position in the server's
		// type list. Example: types [A, B] with B selected reads `eta.get(2)`. A negative ETA
		// shows unavailable, and `<br/>` puts the minutes label on its own line after
		// `Html.fromHtml`.
		String eta = "";
		int freeVehTypeIndex = 0;
		boolean processETA = false;
		if (showFree && _freeVehEta != null && _freeVehEta.size() > 0) {
			try {
				freeVehTypeIndex = selectedFreeVehTypeIndex >=0 ? selectedFreeVehTypeIndex : freeVehTypeIndex;
				if (selectedFreeVehTypeIndex == 0) {
					processETA = true;
				} else {
					if(_freeVehTypes != null) {
						int i = 1;//Starting from 1 here
						for (String s:_freeVehTypes) {
							if (selectedVehicleType != null && s.equalsIgnoreCase(selectedVehicleType)) {
								processETA = true;
								freeVehTypeIndex = i;
								break;
							}
							i++;
						}
					}
				}
				if (processETA) {
					lastETA = _freeVehEta.get(freeVehTypeIndex);
					if(lastETA < 0) {
						eta = getString(R.string.vehicle_unavailable);
					} else {
						eta = lastETA + "<br/>" + getString(R.string.min);
					}
				}
			} catch (Exception e) {
				LOG.i("BOOKER","updateEtaText "+e.getMessage());
				eta = "";
			}
		}
		tvQuickSearchFreeVehETA.setText(Html.fromHtml(eta));
		if (selectionMode == PICKUP && request_code == REQ_QUICK_BOOK_PICKUP) {
			tvQuickSearchFreeVehETA.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * vehSelMarker moves by i and goes round at either end of vehicleTypes, as the carousel does.
	 * Passing 0 re-applies the current type and shows its image.
	 */
	public void setSelectedVehicleType(int i) {
		// Adding the size before the modulo keeps the index non-negative. Example: 4 types, marker
		// 0, i = -1 gives (0 - 1 + 4) % 4 = 3.
		vehSelMarker = (vehSelMarker + i + vehicleTypes.size()) % vehicleTypes.size();
		selectedVehicleType = vehicleTypes.get(vehSelMarker);
		selectedFreeVehTypeIndex = vehSelMarker;
		if (selectedFreeVehTypeIndex < 0) {
			selectedFreeVehTypeIndex = 0;
		}
		if (selectedFreeVehTypeIndex >= 0) {
			vehTypeSelectedFromFreeVehicles = true;
		}
		ibQuickSearchFreeVehFilter.setText(selectedVehicleType);
		updateEtaText();
		overlayFreeVehicles();
		// A step of 1 or -1 animates the carousel by one image. Other values jump straight to
		// `vehSelMarker`, which suits any position change.
		if(i == 1){
		vehSelImage.setInAnimation(this, R.anim.left_enter);
		vehSelImage.setOutAnimation(this, R.anim.right_out);
		vehSelImage.showNext();
		}
		else if(i == -1){
		vehSelImage.setInAnimation(this, R.anim.right_enter);
		vehSelImage.setOutAnimation(this, R.anim.left_out);
		vehSelImage.showPrevious();
		}
		else
		vehSelImage.setDisplayedChild(vehSelMarker);
		
	}
	private class DrawerItemClickListener implements ListView.OnItemClickListener{
		/**
		 * A drawer tap closes this screen and asks the caller to show the fragment at that
		 * position.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			finishMe(position);
		}
		
		
	}
	
	private void updateAddressPremise() {
		// A premise edit only re-runs the search when there is address text to search with.
		String searchString = editQuickSearchAddressLookupText.getText().toString().trim();
		if (searchString.length() > 0) {
			searchAndUpdateResults();
		}
		
	}
	
	String[] searchTexts = {"", "", "", ""};	//0 = Pickup, 1 = Dropoff, 2 = Pickup premise, 3 = Dropoff premise 

	/**
	 * The query is premise, a space, then the address text. Up to 2 characters shows the default
	 * groups instead of searching, with Nearby only when the query is empty. Otherwise a new
	 * Search is sent near the map centre, replacing any pending one, unless the text is empty or
	 * equals the current address. Example: premise "12" and text "Mi" give "12 Mi", 5 characters,
	 * so a request is sent.
	 */
	protected void searchAndUpdateResults() {
		int searchLengthLimitForNoRecentList = 2;
		Address selectedAddress = null;
		String selectedAddressString;
		String selectedPremise;
		
		String newString = editQuickSearchAddressLookupText.getText().toString().trim();
		selectedPremise = editQuickSearchAddLookupPremise.getText().toString().trim();
		selectedAddressString = selectedPremise.length() > 0 ? selectedPremise + " " : "" ;
		selectedAddressString = selectedAddressString + newString;
		if (addresses != null) {
			selectedAddress = addresses[selectionMode];
		}
		if (selectedAddressString.length() <= searchLengthLimitForNoRecentList) {
			if (imageViewQuickSearchAddCancel != null) {
				imageViewQuickSearchAddCancel.setVisibility(View.VISIBLE);
			}
			tvQuickSearchAddError.setVisibility(View.GONE);
			exAddList = new ArrayList<ExpandableItem>();
			if (selectedAddressString.length() == 0) {
				if (expandableItemNearby != null) {
					exAddList.add(expandableItemNearby);
				}
			}	
			if (request_code != FAV_SEARCH_REQ_CODE
					&& canAddFavs == true)  {
				exAddList.add(exFavItem);
			}	
			if (recentAdd != null) {
				if (recentAdd.size() > 0) {
					exAddList.add(exRecentItem);
				}				
			}
			if (addShortcuts.size() > 0) {
				exAddList.addAll(addShortcuts);
			}
			exlvQuickSearchAddSearch.setVisibility(View.VISIBLE);
			exAddListAdapter.setData(exAddList);
			collapseAllListGroupExclude(getString(R.string.nearby));
			return ;
		} else {
			if (selectedAddress != null && ((selectedAddress.toString()).equals(selectedAddressString) || newString.length() == 0)) {
				return ;
			}
			if (inProgress == true) {
				if (jsonReq != null) {
					jsonReq.cancel(true);
				}
			} 
			jsonReq = new JsonReqRespHandler(new AddLookupListener());
			LOG.i("BOOKER", "Searching add for string *** : "+selectedAddressString);
			Search s = new Search(); 
			s.req.address = selectedAddressString;
			s.req.matchlimit = SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT;
			if (currentMapCenter != null) {
				s.req.latitude = currentMapCenter.latitude;
				s.req.longitude = currentMapCenter.longitude;
			}
			synchronized(inProgress) {
				jsonReq.sendJSON(this,s,false,null);
				inProgress = true;
			}
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			 int groupPosition, int childPosition, long id) {
		Log.i("BOOKER","CHILD VIEW CLICKED");
		// Hides the keyboard, then handles the tapped address as a list pick.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editQuickSearchAddressLookupText.getWindowToken(), 0);
		setPremiseAndFinish(childPosition, groupPosition, false, false, true);
		return true;
	}

	private void setPremiseAndFinish(int childPositionClicked, int groupPositionClicked, boolean usingGps, boolean usingHome) {
		setPremiseAndFinish(childPositionClicked, groupPositionClicked, usingGps, usingHome, false);
	}
	
	
	// SELECT
	private void setPremiseAndFinish(int childPositionClicked, int groupPositionClicked, boolean usingGps, boolean usingHome, boolean fromListClick) {
		// The premise dialog label is prefixed with via, pickup or dropoff. Only pickup arms
		// `pickupWarn` and the later dropoff hint.
		Address a;
		boolean showPremiseBox = false;
		boolean everyThingSelected = false;
		String premiseBoxLabel = "";
		
		pickupWarn = false;
		premiseBoxLabel = getString(R.string.enter_premise_number);
		if (request_code == REQ_QUICK_BOOK_VIA) {
			premiseBoxLabel = getString(R.string.via) + ": "+ premiseBoxLabel;
		} else if (selectionMode == PICKUP && request_code != REQ_HOME_ADDRESS && request_code != FAV_SEARCH_REQ_CODE) {
			premiseBoxLabel = getString(R.string.pickup)+ ": "+ premiseBoxLabel;
			pickupWarn = true;
			showDropOffHint = true;
		} else if (selectionMode == DROPOFF && request_code != REQ_HOME_ADDRESS && request_code != FAV_SEARCH_REQ_CODE) {
			premiseBoxLabel = getString(R.string.dropoff)+ ": "+ premiseBoxLabel;
		}
		homeButtonClicked = usingHome;
		if (exAddList != null) {
			everyThingSelected = exAddList.size() > 0;
		}
		if (!usingHome) { 
			boolean premiseMandatory = true;
			ExpandableItem exItem;
			String headerItemClickedName = "";
			String headerItemClickedPremise = "";
			
			if (usingGps) {
				if (firstGPSaddress != null) {
					selectedAddress = firstGPSaddress;
					// A GPS address that starts with digits is committed at once and the other
					// field is selected. Otherwise a premise is asked for, keeping an address
					// already marked numbered.
					if (selectedAddress.address.matches("^\\d+.*")) {
						updateAddresses(firstGPSaddress);
						if (selectionMode == PICKUP) {
							setSelectionMode(DROPOFF);
						} else if (selectionMode == DROPOFF) {
							setSelectionMode(PICKUP);
						}
					} else {
						if (!addresses[selectionMode].numbered) {
							updateAddresses(firstGPSaddress);
						}
						showPremiseBox = true;
					}
				}
			} else if (everyThingSelected) {
				exItem = exAddList.get(groupPositionClicked);
				// Stored in the field, not a local, so `_OnEditDialogDone` can commit it after the
				// dialog.
				selectedAddress = new Address(exItem.getChildItems().get(childPositionClicked));
				LOG.i("BOOKER", "NUMBERED? "+exItem.numbered);
				if (exItem.isAnAddressShortcutList) {
					Analytics.trackEvent(getString(R.string.aca_address_shortcut_select));
				} else {
					Analytics.trackEvent(getString(R.string.aca_address_search_select));
				}
				if (exItem.numbered) {
					selectedAddress.numbered = true;
				}
				headerItemClickedPremise = exItem.premise; 
				headerItemClickedName = exItem.description;
				// A shortcut group with a description or premise asks an optional question
				// labelled with it, and commits the address first.
				if (headerItemClickedName != null && headerItemClickedName.trim().length() > 0) {
					premiseBoxLabel = headerItemClickedName + "?";
					updateAddresses(selectedAddress);
					showPremiseBox = true;
					premiseMandatory = false;
				} else if (headerItemClickedPremise != null && headerItemClickedPremise.trim().length() > 0) {
					premiseBoxLabel = headerItemClickedPremise + "?";
					updateAddresses(selectedAddress);
					showPremiseBox = true;
					premiseMandatory = false;
				} else if (selectedAddress.address.matches("^\\d+.*") || selectedAddress.isNumbered()) {
					if (fromGpsSearch){
						fromGpsSearch = false;
					}
					updateAddresses(selectedAddress);
					inputting = false;
					// The dropoff path passes through pickup and back to dropoff. Pickup is
					// selected with `forceSearch`, and `searchAddressSet` stops later GPS fixes
					// from moving the map off it.
					if (selectionMode == DROPOFF) {
						flipSelectionMode();
						setSelectionMode(DROPOFF);
					} else if (selectionMode == PICKUP) {
						setSelectionMode(PICKUP, true);
						searchAddressSet = true;
					}
					nextButton.setEnabled(true);
					mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
				} else {
					showPremiseBox = true;
				}
			}
			if (showPremiseBox) {
				String dialogHeading = null;

				// For the home button the label moves into the dialog heading and the title
				// becomes the label.
				if (homeButtonClicked) {
					dialogHeading = premiseBoxLabel;
					premiseBoxLabel = viewTitle;
				}
				Log.i("BOOKER","Dialog Details: "+premiseBoxLabel+ ", "+dialogHeading+", "+childPositionClicked+", "+groupPositionClicked);
				inputting = true;
				SeldalioSharedEditDialog ed = new SeldalioSharedEditDialog(SeldalioSharedQuickSearchActivity.this, premiseBoxLabel, dialogHeading, childPositionClicked, groupPositionClicked);
				ed.setClickListener(this);
				ed.setHintText(getString(R.string.optional));
				// The premise is mandatory only for a pickup outside via requests that came with
				// no shortcut label. Pickup premises are also checked for validity.
				if (selectionMode == PICKUP && request_code != REQ_QUICK_BOOK_VIA && premiseMandatory) {
					if (pickupWarn) {
						ed.warnIfPremiseWrong();
					}
					ed.setHintText(getString(R.string.mandatory));
					ed.isMandatory = true;
				}
				ed.show();
			}
		} else {
			// Home branch: returns the pickup and the saved home address when the pickup is
			// non-empty and a home exists.
			if (homeButtonClicked) {
				if (!addresses[0].address.equals("")) {
					int homeAddId = FavAddress.getInstance().getHomeAddressId();
					if (homeAddId != -1) {
						a = FavAddress.getInstance().getFavAddress().get(homeAddId);
						finishAndReturnAddress(addresses[0], a);
					}
				}
			} else {
				if (everyThingSelected)
					if (!addresses[0].address.equals("")) {
						finishAndReturnAddress(addresses[0]);
					}
			}
		}
	}

	@Override
	public void OnEditDialogDone(int mode, String premise, String description, int childPositionClicked, int groupPositionClicked, boolean selectHome) {
		_OnEditDialogDone(mode, premise, description, childPositionClicked, groupPositionClicked, selectHome);
	}
	
	@Override
	public void OnEditDialogDone(int mode, String premise, String description, int childPositionClicked, int groupPositionClicked) {
		_OnEditDialogDone(mode, premise, description, childPositionClicked, groupPositionClicked, false);
	}
	
	private void _OnEditDialogDone(int mode, String premise, String description, int childPositionClicked, int groupPositionClicked, boolean selectHome){
		// Commits the address picked before the dialog, then applies the premise to the current
		// slot. A shortcut group's premise is put in front. Example: group premise "Terminal" and
		// input "3" give "Terminal 3". Favourite and home requests also save the description as
		// notes and run `checkAddresses`, which can return the result.
		if (selectedAddress != null && selectedAddress.isValid()) {
			updateAddresses(selectedAddress);
		}
		ExpandableItem exItem = null;
		boolean everyThingSelected = false;
		if (exAddList != null) {
			everyThingSelected = exAddList.size() > 0;
		}
		Address a = addresses[selectionMode];
		if (a != null) {
			if (premise != null && premise.length() > 0) {
				String numberedPrefix = "";
				if (everyThingSelected) {
					try {
						exItem = exAddList.get(groupPositionClicked);
						if (exItem != null && exItem.premise != null && exItem.premise.length() > 0) {
							numberedPrefix = exItem.premise + " ";
						}
					}
					catch(Exception e)
					{
						Log.i("BOOKER", "Exception: "+e.toString());
						numberedPrefix = "";
					}
				}
				a.numbered = true;
				a.premise = numberedPrefix + premise.trim();
				LOG.i("BOOKER", "NUMBERED CHECK: "+a.numbered);
			}
			if (request_code == FAV_SEARCH_REQ_CODE) {
				a.notes = (description == null || description.equals("")) ? "":description; 
				a.isHome = selectHome;
				a.numbered = true;
				updateAddresses(a);
				checkAddresses(false);
			} 
			if (request_code == REQ_HOME_ADDRESS) {
				a.notes = (description == null || description.equals("")) ? "":description; 
				a.numbered = true;
				updateAddresses(a);
				checkAddresses(false);
			}

			// Via and dropoff addresses count as numbered once confirmed, even when the premise
			// was left blank.
			if (request_code == REQ_QUICK_BOOK_VIA || selectionMode == DROPOFF) {
				a.numbered = true;
			}
			updateAddresses(a);
			// Dropoff passes through pickup and back to dropoff. Pickup is reselected with a
			// forced lookup, and `searchAddressSet` keeps GPS fixes from moving the map.
			if (selectionMode == DROPOFF) {
				flipSelectionMode();
				setSelectionMode(DROPOFF);
			} else if (selectionMode == PICKUP) {
				setSelectionMode(PICKUP, true);
				searchAddressSet = true;
			}
			nextButton.setEnabled(true);
		}
		inputting = false;
		if (showDropOffHint) {
			showDropOffHint = false;
			bQuickSearchDropoffSearch.setHint(R.string.search_for_dropoff);
		}
		mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
	}
	
	private void addressAlert(String message, boolean showPickupPremiseBox, final boolean showDropoffPremiseBox) {
		// Builds the alert by hand: an optional message, and premise fields for pickup and/or
		// dropoff. `fields` uses the same indexes as `addresses`. The OK handler is replaced after
		// `show()`, and the dialog cannot be cancelled by tapping outside.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.SeldalioAppCompat_AlertDialog));
		alertBuilder.setCancelable(false);
		LinearLayout layout = new LinearLayout(this);
		EditText dropoffPremise = new EditText(new ContextThemeWrapper(this, R.style.SeldalioAppCompat_EditText));
		dropoffPremise.getBackground().mutate();
		dropoffPremise.getBackground().setColorFilter(getResources().getColor(R.color.SeldalioSecondaryColor), PorterDuff.Mode.SRC_ATOP);
		dropoffPremise.setHintTextColor(getResources().getColor(R.color.SeldalioHintColor));
		dropoffPremise.setHighlightColor(getResources().getColor(R.color.SeldalioHintColor));
		EditText pickupPremise = new EditText(new ContextThemeWrapper(this, R.style.SeldalioAppCompat_EditText));
		pickupPremise.getBackground().mutate();
		pickupPremise.getBackground().setColorFilter(getResources().getColor(R.color.SeldalioSecondaryColor), PorterDuff.Mode.SRC_ATOP);
		pickupPremise.setHintTextColor(getResources().getColor(R.color.SeldalioHintColor));
		pickupPremise.setHighlightColor(getResources().getColor(R.color.SeldalioHintColor));
		pickupPremise.setHint(getString(R.string.mandatory));
		if (request_code == REQ_QUICK_BOOK_VIA) {
			pickupPremise.setHint(getString(R.string.optional));
		}
		// 0 = pickup premise field, 1 = dropoff premise field
		final EditText[] fields = new EditText[2];
		layout.setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics()));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(getResources().getColor(R.color.SeldalioPrimaryColor));
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		layout.setPadding(padding, padding, padding, padding);
		// 0 when a message is shown, -1 when only premise input is asked for
		final int mode = (message != null && message.trim().length() > 0) ? 0 : -1;
		if (mode == 0) {
			TextView tv = new TextView(this);
			tv.setTextSize(18);
			tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			tv.setText(message);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
			layout.addView(tv);
		}
		pickupWarn = false;
		// When the alert opens while choosing a dropoff but the pickup lacks a number, the label
		// names the pickup, since the pickup field is the one asked for.
		if (showPickupPremiseBox || showDropoffPremiseBox) {
			if (showPickupPremiseBox) {
				TextView tv = new TextView(this);
				tv.setTextSize(18);
				tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				String premiseBoxLabel = getString(R.string.enter_premise_number);
				if (request_code == REQ_QUICK_BOOK_VIA) {
					premiseBoxLabel = getString(R.string.via) + ": " + premiseBoxLabel;
				} else if (selectionMode == PICKUP && request_code != REQ_HOME_ADDRESS && request_code != FAV_SEARCH_REQ_CODE) {
					premiseBoxLabel = getString(R.string.pickup) + ": " + premiseBoxLabel;
					pickupWarn = true;
					showDropOffHint = true;
				} else if (selectionMode == DROPOFF && !addresses[0].address.matches("^\\d+.*") && !addresses[0].numbered) {
					if (request_code == REQ_QUICK_BOOK_PICKUP || request_code == REQ_QUICK_BOOK_DROPOFF) {
						premiseBoxLabel = getString(R.string.pickup) + ": " + premiseBoxLabel;
						pickupWarn = true;
						showDropOffHint = true;
					}
				}
				tv.setText(premiseBoxLabel);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
				layout.addView(tv);
				pickupPremise.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				pickupPremise.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				// Premise input is limited to 30 characters of plain text without suggestions.
				pickupPremise.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
				pickupPremise.setLines(3);
				pickupPremise.setGravity(Gravity.BOTTOM);
				layout.addView(pickupPremise);
				fields[0] = pickupPremise;
			}
			if (showDropoffPremiseBox) {
				TextView tv = new TextView(this);
				tv.setTextSize(18);
				tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				String premiseBoxLabel = getString(R.string.enter_premise_number);
				tv.setText(selectionMode == DROPOFF ? getString(R.string.dropoff) + ": " + premiseBoxLabel : premiseBoxLabel);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
				layout.addView(tv);
				dropoffPremise.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				dropoffPremise.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				dropoffPremise.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
				dropoffPremise.setLines(3);
				dropoffPremise.setGravity(Gravity.BOTTOM);
				dropoffPremise.setHint(getString(R.string.optional));
				layout.addView(dropoffPremise);
				fields[1] = dropoffPremise;
			}
		}
		alertBuilder.setView(layout);
		// The dropoff field gets focus over the pickup field, and the keyboard is forced open
		// whenever a field exists.
		if (fields[1] != null) {
			fields[1].requestFocus();
		} else if (fields[0] != null) {
			fields[0].requestFocus();
		}
		if (fields[1] != null || fields[0] != null) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		if (showPickupPremiseBox || showDropoffPremiseBox) {
			alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
		inputting = true;
		final AlertDialog dialog = alertBuilder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		okButton.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
		okButton.setBackgroundColor(getResources().getColor(R.color.SeldalioPrimaryColor));
		// handled here so the dialog stays open when the premise is invalid
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean dismiss = true;
				// Each shown field's premise is checked when `pickupWarn` is set; an invalid one
				// shakes the field and keeps the dialog open. `selectionMode` is set to the
				// field's index before `updateAddresses` so the premise lands in the right slot.
				for (int i = 0; i < fields.length; i++) {
					Address a = addresses[i];
					if (a != null && fields[i] != null) {
						String premise = fields[i].getText().toString().trim();
						if (premise != null && premise.length() > 0) {
							if (pickupWarn && !isPremiseValid(premise)) {
								warnPremiseWrong(fields[i]);
								return;
							}
							a.numbered = true;
							a.premise = premise.trim();
						}
						if (i == 1 || request_code == REQ_QUICK_BOOK_VIA) {
							a.numbered = true;
						}
						selectionMode = i;
						if (showDropOffHint) {
							showDropOffHint = false;
							bQuickSearchDropoffSearch.setHint(R.string.search_for_dropoff);
						}
						updateAddresses(a);
					}
				}
				LOG.i("BOOKER", "PREMISE EDIT = " + selectionMode);
				// With only premise input in booking: a numbered pickup moves on to the dropoff,
				// or validates straight away after the home button. A dropoff re-validates. Other
				// requests also re-validate. If none applies the dialog stays open, while a dialog
				// with a message always closes.
				if (mode == -1 && selectionMode == PICKUP
						&& (request_code == REQ_QUICK_BOOK_DROPOFF || request_code == REQ_QUICK_BOOK_PICKUP)
						&& addresses[0].numbered) {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					if (!home_button_pressed) {
						flipSelectionMode();
					} else {
						home_button_pressed = false;
						checkAddresses();
					}
				} else if (mode == -1 && selectionMode == DROPOFF
						&& (request_code == REQ_QUICK_BOOK_DROPOFF || request_code == REQ_QUICK_BOOK_PICKUP)) {
					checkAddresses();
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				} else if (mode == -1 && selectionMode == DROPOFF && showDropoffPremiseBox) {
					checkAddresses();
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				} else if (mode == -1 && request_code != REQ_QUICK_BOOK_DROPOFF && request_code != REQ_QUICK_BOOK_PICKUP) {
					checkAddresses();
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				} else if (mode == -1) {
					dismiss = false;
				}
				if (dismiss) {
					dialog.dismiss();
					inputting = false;
				}
			}
		});
		Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		cancelButton.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
		cancelButton.setBackgroundColor(getResources().getColor(R.color.SeldalioPrimaryColor));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				dialog.dismiss();
			}
		});
	}
	
	private void finishAndReturnAddress(Address ... a) {
		// Returns nothing while the active job limit is reached and the app is synchronised.
		// Otherwise each address is sent as Gson JSON with `RESULT_FIRST_USER`, and `SEL_ADDRESS2`
		// is added only when two addresses are given.
		if (isJobLimitReached()) {
			LOG.i("BOOKER", "JOB LIMIT REACHED");
			Toast.makeText(this, R.string.active_job_limit_reached, Toast.LENGTH_LONG).show();
		} else {
			System.gc();
			try {
				Intent returnIntent = new Intent();
				Gson gson =  new Gson();
				String address1 = gson.toJson(a[0]);
				String address2 = "";
				returnIntent.putExtra("SEL_VT", selectedFreeVehTypeIndex);
				returnIntent.putExtra("SEL_ADDRESS", address1);
				if (a.length > 1) {
					address2 = gson.toJson(a[1]);
					returnIntent.putExtra("SEL_ADDRESS2", address2);
				}
				Log.i("BOOKER","ADDRESS 1: "+address1 + "ADDRESS 2: "+address2);
				returnIntent.putExtra("HOME_CLICKED", homeButtonClicked);
				if (request_code == REQ_QUICK_BOOK_VIA) {
					returnIntent.putExtra("VIA_INDEX", viaIndex);
				}
				LOG.i("BOOKER", "vehTypeSelectedFromFreeVehicles = "+vehTypeSelectedFromFreeVehicles);
				if (request_code != FAV_SEARCH_REQ_CODE && request_code != REQ_HOME_ADDRESS && vehTypeSelectedFromFreeVehicles) {
					if(vehicleTypes != null && vehicleTypes.size() > 0 && selectedFreeVehTypeIndex >= 0) {
						returnIntent.putExtra("SEL_FREE_VEH_TYPE", vehicleTypes.get(selectedFreeVehTypeIndex));
						vehTypeSelectedFromFreeVehicles = false;
					}
				}
				setResult(RESULT_FIRST_USER, returnIntent);
			} catch (Exception e) {	}
			finish();
		}
	}

	/**
	 * Marks a rejected premise with a toast at the top, a short shake of the field and a 100 ms
	 * vibration.
	 */
	private void warnPremiseWrong(View v) {
		try {
			Toast premiseToast = Toast.makeText(SeldalioSharedQuickSearchActivity.this, R.string.invalid_address, Toast.LENGTH_SHORT);
			premiseToast.setGravity(Gravity.TOP, 0, 0);
			premiseToast.show();
			ObjectAnimator animation = ObjectAnimator.ofFloat(v, "translationX",  0, 25, -25, 25, -25,15, -15, 6, -6, 0).setDuration(100);animation.start();
			Vibrator vibs = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if (vibs != null) {
				vibs.vibrate(100);
			}
		} catch (Exception e) {
			//No premise box
		}
	}
	
	private boolean isPremiseValid(String premise) {
		// Needs at least one ASCII letter or digit: "Flat 2" passes and "-" fails.
		return premise.matches(".*[a-zA-Z0-9]+.*");
	}
	
	public void updateAddresses(Address add) {
		updateAddresses(add, false);
	}

	public void updateAddresses(Address add, boolean fromGps) {
		// A pending reverse lookup is cancelled first so a late reply cannot replace this address.
		// The address goes into the current slot, the field and saved search texts are refreshed,
		// and a blank address clears the field. Both cancel crosses are then recomputed from the
		// two slots.
		if (jsonAddressReqHandler != null) {
			jsonAddressReqHandler.cancel(true);
		}
		fromGpsSearch = fromGps;
		addresses[selectionMode] = add;
		if (selectionMode == PICKUP) {
			if (add != null) {
				if (!add.address.equals("")) {
					bQuickSearchAddSearch.setText(add.toString());
					searchTexts[0] = add.toStringNoPremise();
					searchTexts[2] = add.premise;
					pickupCancel.setVisibility(View.VISIBLE);
				} else {
					bQuickSearchAddSearch.setText("");
					pickupCancel.setVisibility(View.GONE);
				}
			}
		} else if (selectionMode == DROPOFF) {
			if (add != null) {
				
				if (!add.address.equals("")) {
					bQuickSearchDropoffSearch.setText(add.toString());
					searchTexts[1] = add.toStringNoPremise();
					searchTexts[3] = add.premise;
					dropoffCancel.setVisibility(View.VISIBLE);
				} else {
					bQuickSearchDropoffSearch.setText("");
					dropoffCancel.setVisibility(View.GONE);
				}
			}
		}
		
		if (addresses[0].address != null) {
			if (!addresses[0].address.equals("")){
				pickupCancel.setVisibility(View.VISIBLE);
			} else {
				pickupCancel.setVisibility(View.GONE);
			}
		} else {
			pickupCancel.setVisibility(View.GONE);
		}
		
		LOG.i("BOOKER", "Second Address:"+addresses[1].address);
		if ((addresses[1].address) != null) {
			if (!addresses[1].address.equals("")) {
				dropoffCancel.setVisibility(View.VISIBLE);
			} else {
				dropoffCancel.setVisibility(View.GONE);
			}
		} else {
			dropoffCancel.setVisibility(View.GONE);
		}
	}
	
	@AfterPermissionGranted(RC_LOCATION_FOR_QUICK_SEARCH)
	private void resumeLocationHelper() {
		
		
		String[] perms = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		if (EasyPermissions.hasPermissions(this, perms)) {
			mapLocationHelper.resume();
		} else {
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_location), RC_LOCATION_FOR_QUICK_SEARCH, perms);
		}
	}
	
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		Log.d("BOOKER", "onPermissionsGranted:" + requestCode + ":" + perms.size());
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		Log.d("BOOKER", "onPermissionsDenied:" + requestCode + ":" + perms.size());
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this).build().show();
		}
	}

	/**
	 * GPS search timeout. When it ends, location updates stop and the best fix is searched with
	 * `force` set; with no fix the lookup falls back to the map centre.
	 */
	private class SearchCountDown extends CountDownTimer {

		public SearchCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			if(mapLocationHelper.isRunning())
			{
				mapLocationHelper.stop();
			}
			if (bestPointSofar != null) {
				LOG.i("BOOKER","QuickSearch SearchCountDown onFinish == editMode = "+editMode+" bestPointSofar ="+bestPointSofar.latitude+" ,"+bestPointSofar.longitude);
			} else {
				LOG.i("BOOKER","QuickSearch SearchCountDown onFinish == editMode = "+editMode);
			}
			searchAddress(bestPointSofar,bestPrecisionSofar,true);
		}
	}
	
	private class AddLookupListener implements AsyncTaskCompleteListener {
		@Override
		public void onTaskComplete(String result) {
			synchronized (inProgress) {
				inProgress = false;
			}
			try {
				pbQuickSearchAddLookupProgress.setVisibility(View.INVISIBLE);
				LOG.i("Booker", "Search Results :"+result);
				Search s = new Search();
				Object res = s.response(result);
				exAddList = new ArrayList<ExpandableItem>();
				String header = getString(R.string.search_results);
				tvQuickSearchAddError.setVisibility(View.GONE);
				ExpandableItem exMatch = new ExpandableItem(header);
				if (res == null) {
					exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
					tvQuickSearchAddError.setText(R.string.conn_server_failed);
					tvQuickSearchAddError.setVisibility(View.VISIBLE);
				} else if (s.isOfflineObj(res)) {
					Verb.Offline off = (Verb.Offline) res; 
					String offlineMsg = off.getOfflineMessage(getString(R.string.system_offline));
					exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
					tvQuickSearchAddError.setText(offlineMsg);
					tvQuickSearchAddError.append("\n");
					tvQuickSearchAddError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
					tvQuickSearchAddError.setVisibility(View.VISIBLE);
				} else if (s.isErrorObj(res)) {
					//No address found
				} else {
					s.resp = (Search.SearchResponse) res;
					if (s.resp.count == 0 ) {
						try
						{
							exMatch.addressList = s.resp.match;
						}
						catch(Exception e) { }
						exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
						tvQuickSearchAddError.setText(R.string.no_results_found);
						tvQuickSearchAddError.setVisibility(View.VISIBLE);
						Analytics.trackEvent(getString(R.string.aca_address_search_zero_results));
			    		AddSearchErrCount++;
			    		if(AddSearchErrCount>=CALL_ERR_MAX)
			    		{
			    			AddSearchErrCount = 0;
							tvQuickSearchAddError.append("\n");
							tvQuickSearchAddError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
			    		}
					} else if(s.resp.count>SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT) {
						exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
						tvQuickSearchAddError.setText(R.string.too_many_results);
						tvQuickSearchAddError.setVisibility(View.VISIBLE);
			    		AddSearchErrCount++;
			    		if(AddSearchErrCount>=CALL_ERR_MAX)
			    		{
			    			AddSearchErrCount = 0;
							tvQuickSearchAddError.append("\n");
							tvQuickSearchAddError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
			    		}
					} else {
						tvQuickSearchAddError.setVisibility(View.GONE);
						exlvQuickSearchAddSearch.setVisibility(View.VISIBLE);
						exMatch.addressList = s.resp.match;
						Analytics.trackEvent(getString(R.string.aca_address_search));
					}
				}
				exAddList.add(exMatch);
				if (request_code != FAV_SEARCH_REQ_CODE && canAddFavs == true)  {
					exAddList.add(exFavItem);
				}
				if (recentAdd != null && recentAdd.size() > 0) {
					exAddList.add(exRecentItem);
				}
				if (addShortcuts.size() > 0) {
					exAddList.addAll(addShortcuts);
				}
				exAddListAdapter.setData(exAddList);
				collapseAllListGroupExclude(getString(R.string.search_results), true);
			} catch (Exception e) {
				LOG.i("BOOKER", "AddLookupListener onTaskComplete ="+e.getMessage());
			}
		}
	}	

	public boolean isJobLimitReached() {
		// Booking is blocked only when the active job limit is reached and the app has
		// synchronised.
		return JobBookings.getInstance().isActiveJobLimitReached() && SeldalioSharedApplication.getInstance().isSynched();
	}
	
	/**
	 * A confirmed single tap is forwarded to `onClick` as a click on the pickup field, which
	 * dispatches by view id.
	 */
	private class editTextSwipeListener extends GestureDetector.SimpleOnGestureListener {
		    @Override
		    public boolean onSingleTapConfirmed(MotionEvent e) {
		    	onClick(bQuickSearchAddSearch);
		    	return true;
		    }
		}
	
	private class editTextSwipeListener2 extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onSingleTapConfirmed(MotionEvent e) {
	    	onClick(bQuickSearchDropoffSearch);
	    	return true;
	    }
	}
	
	private class CarouselGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {//when scrolling
			Log.i("BOOKER","Distance X = "+distanceX);
			if(distanceX > 80.0f) {
				setSelectedVehicleType(-1);
			} else if(distanceX < -80.0f) {
				setSelectedVehicleType(1);
			}
	        return true;
	    }
	}
	
	/**
	 * `Random` with seed 180 gives the same fraction each time, but `Math.random` adds 0 to 180,
	 * so hues differ on every call. Hue stays below 181 on the 0–360 wheel, at full saturation and
	 * brightness. The 32 entries match the bit limit in `rotateFreeVehicle`.
	 */
	public static int[] getRandomColors() {
		int[] colors = new int[32];
		int counter = 0;
		float hue;
		float saturation = 1.0f;
		float value = 1.0f;
		Random r = new Random(180);
		for (int i = 0; i<32; i++) {
		    hue = r.nextFloat() + (float)(Math.random() * 180.0);
		    colors[counter] = Color.HSVToColor(new float[] {hue, saturation, value});
		    counter++;
		}
		return colors;
	}
	
	private List<ExpandableItem> getAddShortcuts() {
		// Each shortcut group becomes a list group marked numbered, so its addresses are picked
		// without a mandatory premise. Its description and premise become the optional premise
		// prompt.
		List<ExpandableItem> res =  new ArrayList<ExpandableItem>();
		AddressShortcut shortcuts = SeldalioSharedApplication.getInstance().getAddressShortcuts();
		for (AddressShortcut._group _g:shortcuts.group) {
			ExpandableItem g = new ExpandableItem(_g.name);
			g.numbered = true;
			g.description = _g.description;
			g.premise = _g.premise;
			g.addressList = _g.shortcut;
			g.isAnAddressShortcutList = true;
			res.add(g);
		}
		return res;
	}
	
	private boolean isGpsEnabled() {
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		return	locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
			Log.d("BOOKER", "returned from settings dialog");
		}
	}
	
}
