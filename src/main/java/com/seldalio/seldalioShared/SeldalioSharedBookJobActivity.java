/*
 * Runs the booking screen for the job held by SeldalioSharedApplication.currentJob(). onCreate
 * loads that Job and initControls binds the views. The user's choices of pickup time, addresses,
 * vias, payment type, vehicle type, voucher, buddy and driver notes come back from child
 * activities and dialogs and are written straight into the same Job. A change that can affect the
 * price goes through showQuoteButton, which starts an automatic quote through requestQuote when
 * the job is complete enough. onTaskComplete stores the returned price and jwtQuote, and
 * hasAValidQuote then gates the confirm button on them. Confirming validates the job and sends a
 * Book request to BookJobAsyncListener, which stores the booking locally, marks any replaced job
 * cancelled, and then either starts the 3D card payment flow or opens the bookings page. An
 * invalid session on either request goes through validateLogin and the login dialog, and quoteMode
 * decides whether a good login resumes with a quote or a booking.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldalio.seldalioShared.SeldalioSharedAlertDialogFragment.AlertDialogListener;
import com.seldalio.adapters.MenuListAdapter;
import com.seldalio.common.Address;
import com.seldalio.common.CreditCard;
import com.seldalio.common.References;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.Recents;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Book;
import com.seldalio.verbs.Credentials;
import com.seldalio.verbs.Register;
import com.seldalio.verbs.ResolveStatus;
import com.seldalio.verbs.Verb;
import com.google.gson.Gson;
import com.microsoft.appcenter.analytics.Analytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * One instance is the listener for view clicks, quote responses (onTaskComplete), alert and edit
 * dialog results, server sync callbacks and permission callbacks. Booking, credential, login and
 * card status responses go to separate inner or anonymous listeners, so onTaskComplete here only
 * ever sees quote results.
 */
public class SeldalioSharedBookJobActivity extends FragmentActivity implements  View.OnClickListener, AsyncTaskCompleteListener, SeldalioSharedAlertDialogFragment.AlertDialogListener, SeldalioSharedEditDialog.EditDialogDoneListener,
											SeldalioSharedApplication.SyncServerListener, EasyPermissions.PermissionCallbacks
{
	/**
	 * onActivityResult matches these request codes to tell which child screen returned. They must
	 * stay distinct from each other, from the REQ_QUICK_BOOK_* codes (10, 20, 30) and from
	 * AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, because the first matching branch wins.
	 */
	final int REQ_PICKUP_TIME = 0;
	final int REQ_PICKUP      = 1;
	final int REQ_DROPOFF     = 2;
	final int REQ_PAY_TYPES   = 3;
	final int REQ_VEH_TYPE    = 4;
	final int REQ_ACC_REFS    = 5;
	final int REQ_ADV_SET     = 6;
	final int REQ_BOOK_JOB    = 7;
	final int REQ_VOUCHER     = 8;
	final int REQ_CONTACT_PHONE = 33;
	
	/**
	 * setReviewConfirmBtnState applies these to the confirm button, so a disabled button is drawn
	 * at a quarter of full opacity.
	 */
	final float ALPHA_ENABLED_STATE  = 1.0f;
	final float ALPHA_DISABLED_STATE = 0.25f;
	
	/**
	 * Holds the amount last parsed from the voucher screen. Tapping the voucher row while a
	 * voucher is applied resets it to 0 along with job.voucherID and job.voucherVal.
	 */
	double voucher_value = 0.0;
	/**
	 * Set from the RETURN_BOOKING extra. When true, initControls opens the time picker at once,
	 * and preparePickupTime checks the stored pickup time against now plus the advance time limit.
	 */
	boolean returnBooking;
	/**
	 * Drawer position the user last tapped. It becomes the SET_FRAG for gotoHome once the user
	 * confirms leaving. It stays 0 when back is pressed without using the drawer.
	 */
	public int goToHomeFrag = 0;
	boolean quickBooking;
	boolean rebookJob;
	/**
	 * Request codes for SeldalioSharedQuickSearchActivity. They are also sent as the REQ_CODE
	 * extra, so the search screen knows whether it is editing the pickup, the dropoff or a via.
	 */
	public final int REQ_QUICK_BOOK_PICKUP=10;
	public final int REQ_QUICK_BOOK_DROPOFF=20;
	public final int REQ_QUICK_BOOK_VIA=30;
	
	TextView tvVehType;
	TextView tvPickupTimeNow;
	TextView tvAdvSettings;
	TextView tvBuddy;
	TextView tvAccRefs;
	/**
	 * Set to true by setTimeToNow and to false when the user opens the pickup time picker.
	 */
	boolean isNow;
	String buddyName = "";
	SeldalioSharedBuddyFragment bDia;
	TextView tvPickupTime,tvPickup,tvDropoff,tvPayType,tvCash,tvCard,tvAccount;
	TextView tvBookJobVia;
	SeldalioSharedSaveCancelView viewSaveCancelBookJob;
	/**
	 * Read by quoteOrBookeAfterLogin after a successful login to choose between requesting a quote
	 * and sending the booking. bookJob sets it to false, while ServerSynched and a session-invalid
	 * quote response set it to true.
	 */
	boolean quoteMode = false;
	/**
	 * Index into the application's passenger and luggage lists for the chosen vehicle. At -1,
	 * setVehicleType keeps the capacities already on the job. The "any vehicle" label forces it to
	 * 0.
	 */
	int selectedVehType = -1;
	TextView tvProQuotation;
	TextView tvQuoteText;
	TextView tvLoyaltyVoucher;
	
	LinearLayout veh_type_holder;
	Button buttonReviewConfirm,buttonQuote;
	Toast toastPayable=null;
	Job job;
	/**
	 * Kept in a field so BookJobAsyncListener can ask the same handler for getExceptionId after a
	 * null response.
	 */
	JsonReqRespHandler jsonBookReqHandler=null;
	/**
	 * Counts failed validations since the last reset. When it reaches CALL_ERR_COUNT,
	 * validateCurrentJob shows the alert with a call option and sets the count back to 0.
	 */
	int validationErrCount=0;
	final int CALL_ERR_COUNT=3;
	boolean autoDropffView=true;
	String driverNotes="";
	/**
	 * Taken from the launching intent. It is forwarded once to the first quick search screen and
	 * then cleared, so later searches do not carry it.
	 */
	boolean showHomeForBack=false;
	/**
	 * True when job.replaces is above 0. It switches the title to edit mode and is passed to
	 * preparePickupTime and the date-time dialog.
	 */
	boolean editBooking=false;
	/**
	 * Last time chosen in the picker, in the job's yyMMddHHmmss form. It seeds the next opening of
	 * the picker. While it is empty, job.pickuptime is used instead.
	 */
	String lastselectedTime="";
	boolean isQuoteInProgress=false;//this will hold whether a quote task is in progress or not
	/**
	 * Holds the handler of the quote in flight so requestQuote can cancel it before sending a new
	 * quote.
	 */
	JsonReqRespHandler jsonQuoteReqHandler=null;
	/**
	 * True when showQuoteButton started the quote rather than a tap on the quote button.
	 * onTaskComplete then shows no error alerts, and requestQuote sends no progress text.
	 */
	boolean isAutoQuote=false;
	/**
	 * Read from the auto_quote string resource in initControls. A value of "0" turns automatic
	 * quoting off.
	 */
	boolean isAutoQuoteAllowed=true;
	/**
	 * Via count that setVias last acted on. Comparing against it lets setVias request a new quote
	 * only when the number of vias changed.
	 */
	int viaCount=0;
	/**
	 * True while initControls fills the screen from the job. showQuoteButton does not auto-quote
	 * while it is set, and together with quickBooking it also stops setPaymentType from quoting.
	 */
	boolean isInitialising=false;
	
	/**
	 * Four fixed rows for account references. setAccRefs fills row i from reference i, and the
	 * confirm handler reads editAccRef[i] back by the same index.
	 */
	TextView[] tvAccRef=new TextView[4];
	EditText[] editAccRef=new EditText[4];
	/**
	 * The same list object as job.references once setAccRefs has run. The confirm handler writes
	 * the typed values into it before validation.
	 */
	List<References> accRefs=null;
	LinearLayout[] linLayoutAccRef=new LinearLayout[4];
	/**
	 * The pickup applied most recently. setPickupDropoff compares a new pickup with it so that the
	 * new address's notes are appended to the driver notes only when the pickup really changes.
	 */
	Address lastPickup;
	
	
	private String[] titles;
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	ActionBarDrawerToggle mDrawerToggle;
	MenuListAdapter mMenuAdapter;
	TextView DrawerTitle;
	LinearLayout mDrawerContainer;
	int requestCode;
	ImageButton fbButton;
	ImageButton twitterButton;
	Animation highlight_anim;
	
	/**
	 * Values for the EDITING_PD extra that tell the quick search screen which end of the trip is
	 * being edited.
	 */
	final int EDITING_PICKUP = 0;
	final int EDITING_DROPOFF = 1;
	SeldalioSharedCardPayProgressDialog seldalioSharedCardPayProgressDialog=null;
	
		
    /**
     * A drawer tap only records the position and asks for confirmation. The move home happens in
     * onAlertDialogDone after the user answers yes.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener 
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
		{
			goToHomeFrag=position;
			warnAndFinish();
		}                       
    }
    
    //gets called when editText given to the user is closed to take notes
    
   	@Override
	public void OnEditDialogDone(int btnPressed,String finalText,String tag,int id1,int id2) 
	{		
		LOG.i("BOOKER", "EDDL NOTES = " + tag);

		// The tag matches the driver notes dialog opened from textViewAdvSettings. Its trimmed
		// text replaces driverNotes and is copied to job.notes. setAdvSettings then highlights the
		// notes row when the text is non-empty.
		if (tag.equals("bookJobDriverNotes"))
		{
			this.driverNotes = finalText.trim();
			LOG.i("BOOKER", "EDDL NOTES = " + this.driverNotes);
			this.setJobDriverNotes();
			this.setAdvSettings();
		}
	}

	@Override
	public void ServerSynched(boolean isOK) 
	{
		// The login is revalidated after any sync, whether or not the sync succeeded. A good
		// login then brings a new quote, never a booking the user did not ask for.
		LOG.i("BOOKER", "SERVER SYNC = " + isOK + ", validating login");
		this.quoteMode = true;
		// validateLogin returns at once while a login dialog is open, so repeated syncs do not
		// stack login requests.
		this.validateLogin();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// contact picked for the buddy

		try
		{

			// The buddy dialog launches a contact picker with REQ_CONTACT_PHONE. The first row's
			// name and number go into the open dialog's fields. The query asks for exactly those
			// two columns, which is why indexes 0 and 1 are used below.
			if (requestCode == REQ_CONTACT_PHONE && resultCode == Activity.RESULT_OK && bDia != null)
			{
				Uri contactData = data.getData();
				Cursor cursor = getContentResolver().query(contactData, new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
				if (cursor != null && cursor.moveToFirst())
				{
					String buddyname = cursor.getString(0);
					String number = cursor.getString(1);
					bDia.buddyName.setText(buddyname);
					bDia.phoneNumberField.setText(number);
				}
				// The cursor is closed whether or not a row was found.
				if (cursor != null)
					cursor.close();
			}

		}
		catch(Exception cnt)
		{

		}

		// cancelled bookings go to home and shows fav/recent fragment if that option is selected from nav drawer
		try
		{

			// A SET_FRAG in a cancelled result means the child screen's drawer was used. gotoHome
			// starts the home screen and calls finish(), but the rest of this method still runs on
			// this call.
			if (resultCode == Activity.RESULT_CANCELED && data != null && data.getIntExtra("SET_FRAG",-1)!=-1 )
			{
				gotoHome( data.getIntExtra("SET_FRAG",-1) );
			}

		}
		catch(Exception ex)
		{

		}

		
		// Every branch below reads or writes job, so a missing job ends the flow on the bookings
		// page.
		if (job == null)
		{
			LOG.i("BOOKER", "JOB NULL");
			gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
			return;
		}
		
		try
		{
			if (resultCode == Activity.RESULT_CANCELED && data != null)
			{
				// SHOW_HOME_FOR_BACK without a fragment choice sends the user home, to the bookings.
				if (data.getBooleanExtra("SHOW_HOME_FOR_BACK", false) && data.getIntExtra("SET_FRAG", -1) < 0)
				{
					gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
					return;
				}

				// Even a cancelled child screen can return a vehicle type chosen there.
				// checkAndSetVehicleType applies it and requests a quote if the type differs.
				String selectedVT = data.getStringExtra("SEL_FREE_VEH_TYPE");
				if (selectedVT != null)
					checkAndSetVehicleType(selectedVT);
			}

			// time
			if (requestCode == REQ_PICKUP_TIME)
			{
				String pickuptime = data.getStringExtra("PICKUP_TIME");

				// An absent or empty PICKUP_TIME leaves the time unchanged. For "now" the job gets
				// an empty pickup time; for "scheduled" the returned string is stored as is.
				if (pickuptime != null && pickuptime.length() > 0)
				{
					// These child screens return their own codes: RESULT_FIRST_USER and 2 here, and
					// RESULT_FIRST_USER elsewhere. Neither is Activity.RESULT_OK.
					if (resultCode == Activity.RESULT_FIRST_USER) //now
					{
						setPickupTime("");
					}
					else if (resultCode == 2) //scheduled
					{
						setPickupTime(pickuptime);
					}
				}
			}
			// pickup address
			else if (requestCode == REQ_PICKUP)
			{
				if (resultCode == Activity.RESULT_FIRST_USER) // search
				{
					// SEL_ADDRESS holds an Address as JSON, decoded by setPickupDropoff. The
					// integer SEL_VT is an index into the vehicle lists, and the type name stays
					// job.vehicleType, so setVehicleType here only refreshes the image and
					// capacities for that index.
					setPickupDropoff(data.getStringExtra("SEL_ADDRESS"), true, true);

					int selVT = data.getIntExtra("SEL_VT", -1);
					if (selVT != -1)
					{
						this.selectedVehType = selVT;
						setVehicleType(this.job.vehicleType);
					}
				}
			}
			// dropoff address
			else if (requestCode == REQ_DROPOFF)
			{
				if (resultCode == Activity.RESULT_FIRST_USER) // search
				{
					// Same handling as the pickup branch, but the decoded address becomes the
					// dropoff.
					setPickupDropoff(data.getStringExtra("SEL_ADDRESS"), true, false);
					int selVT = data.getIntExtra("SEL_VT", -1);
					if (selVT != -1)
					{
						this.selectedVehType = selVT;
						setVehicleType(this.job.vehicleType);
					}
				}
			}
			// payment type
			else if (requestCode == REQ_PAY_TYPES)
			{
				if (resultCode == Activity.RESULT_FIRST_USER)
				{
					// Clearing invokeValidation means the next visit to the pay-type screen does
					// not open in validation mode. A missing PAY_TYPE gives -1, which matches no
					// payment branch in setPaymentType and clears any quote held.
					invokeValidation = false;
					int payType = data.getIntExtra("PAY_TYPE", -1);
					setPaymentType(payType);
				}
			}
			// veh type select
			else if (requestCode == REQ_VEH_TYPE)
			{
				// On this screen SEL_VT is the vehicle type name, not the integer index the search
				// screens return. The comparison runs before setVehicleType overwrites
				// job.vehicleType, so it sees the old type.
				String sel_vt = data.getStringExtra("SEL_VT");
				boolean vehicleTypeChanged = false;

				if (sel_vt.compareToIgnoreCase(this.job.vehicleType) != 0)
					vehicleTypeChanged = true;

				setVehicleType(sel_vt);

				// VT_POSITION indexes the application's luggage and passenger lists directly. The
				// capacities are shown and stored from that index without going through
				// selectedVehType.
				int vt_pos = data.getIntExtra("VT_POSITION", -1);
				if (vt_pos >= 0)
				{
					TextView tv = (TextView) findViewById(R.id.tvLuggageCapacity);
					tv.setText(String.valueOf(SeldalioSharedApplication.getInstance().getVehicleLuggage().get(vt_pos)));
					tv = (TextView) findViewById(R.id.tvPassengerCapacity);
					tv.setText(String.valueOf(SeldalioSharedApplication.getInstance().getVehiclePassengers().get(vt_pos)));
					job.passengerCapacity = SeldalioSharedApplication.getInstance().getVehiclePassengers().get(vt_pos);
					job.luggageCapacity = SeldalioSharedApplication.getInstance().getVehicleLuggage().get(vt_pos);
				}
				// Only a real change of type, ignoring case, calls showQuoteButton and so a
				// possible automatic quote.
				if (vehicleTypeChanged)
					showQuoteButton();
			}
			// advanced settings
			else if (requestCode == REQ_ADV_SET)
			{
				if (resultCode == Activity.RESULT_FIRST_USER)
				{
					// priceSettingChanged records whether any setting that can change the price was altered.
					// The quote path runs only on a real change.
					boolean priceSettingChanged = false;
					// DR_NOTE replaces driverNotes outright rather than appending to it, and
					// job.notes is then set to the same text.
					this.driverNotes = data.getStringExtra("DR_NOTE");
					this.setJobDriverNotes();
					this.setAdvSettings();

					// Buddy values are read only when the application allows contacting a buddy
					// and offers at least one of the two text options.
					if (SeldalioSharedApplication.getInstance().canContactBuddy() == true)
					{
						if (SeldalioSharedApplication.getInstance().buddyArriveText() || SeldalioSharedApplication.getInstance().buddyCompleteText())
						{
							String buddyphone = data.getStringExtra("BUDDY_PHONE");
							if (buddyphone != null)
							{
								// A buddy number set for the first time, or changed when compared
								// ignoring case, counts as a price-affecting change.
								if (this.job.buddy == null)
									priceSettingChanged = true;
								else if (buddyphone.equalsIgnoreCase(this.job.buddy) == false)
									priceSettingChanged = true;

								this.job.buddy = buddyphone;

								// The buddy row's TransitionDrawable is run to highlight it when a
								// number and at least one text flag are present, and reset
								// otherwise.
								if (this.job.buddy.length() > 0 && (this.job.buddyArriveText || this.job.buddyCompleteText))
								{
									((TransitionDrawable) tvBuddy.getBackground()).startTransition(0);
									tvBuddy.setTextColor(this.getResources().getColor(R.color.SeldalioPrimaryColor));
								}
								else
								{
									((TransitionDrawable) tvBuddy.getBackground()).resetTransition();
									tvBuddy.setTextColor(this.getResources().getColor(R.color.SeldalioSecondaryColor));
								}

								// Each text flag is copied only when the application supports it,
								// so an unsupported option keeps the value already on the job.
								boolean buddyArriveText = data.getBooleanExtra("BUDDY_ARR_TEXT", false);

								if (SeldalioSharedApplication.getInstance().buddyArriveText() == true)
								{
									if (buddyArriveText != this.job.buddyArriveText)
										priceSettingChanged = true;

									this.job.buddyArriveText = buddyArriveText;
								}
								boolean buddyCompleteText = data.getBooleanExtra("BUDDY_COMP_TEXT", false);

								if (SeldalioSharedApplication.getInstance().buddyCompleteText() == true)
								{
									if (buddyCompleteText != this.job.buddyCompleteText)
										priceSettingChanged = true;

									this.job.buddyCompleteText = buddyCompleteText;
								}
							}
						}
					}
					// Ring-back and text-back follow the same pattern: copied only when supported,
					// and any difference marks a price-affecting change.
					if (SeldalioSharedApplication.getInstance().isRingBackSupported() == true)
					{
						boolean v = data.getBooleanExtra("RING_BK", false);
						if (v != this.job.ringback)
							priceSettingChanged = true;

						this.job.ringback = v;
					}

					if (SeldalioSharedApplication.getInstance().isTextBackSupported() == true)
					{
						boolean v = data.getBooleanExtra("TEXT_BK", false);
						if (v != this.job.textback)
							priceSettingChanged = true;

						this.job.textback = v;
					}
					// Called again after the buddy fields are updated, so the buddy row reflects
					// the new values.
					this.setAdvSettings();
					if (priceSettingChanged == true)
						showQuoteButton();
				}
			}
			else if (requestCode == REQ_QUICK_BOOK_PICKUP || requestCode == REQ_QUICK_BOOK_DROPOFF )
			{
				// Both quick search codes apply SEL_ADDRESS as the pickup, even for a dropoff
				// request. The destination then comes from the saved home address when
				// HOME_CLICKED is set, or from SEL_ADDRESS2.
				if (resultCode == Activity.RESULT_FIRST_USER) // search
				{					
					String selAddress=data.getStringExtra("SEL_ADDRESS");
					boolean goingHome=data.getBooleanExtra("HOME_CLICKED", false);
					
					setPickupDropoff(selAddress, true,true);
					
					// veh types
					String selFreeVT = data.getStringExtra("SEL_FREE_VEH_TYPE");
					checkAndSetVehicleType(selFreeVT);
					
					int selVT = data.getIntExtra("SEL_VT", -1);
					if (selVT != -1)
					{
						this.selectedVehType = selVT;
						setVehicleType(this.job.vehicleType);
					}
					// use the saved home address as the destination
					if (goingHome == true)
					{
						// A home address id of -1 means none is saved. The saved Address is turned
						// back into JSON because setPickupDropoff takes JSON when isFromJson is
						// true.
						int homeaddress = FavAddress.getInstance().getHomeAddressId();
						if (homeaddress != -1)
						{
							Address savedaddress = FavAddress.getInstance().getFavAddress().get(homeaddress);
							if (savedaddress != null)
							{
								selAddress = new Gson().toJson(savedaddress);
								this.setPickupDropoff(selAddress, true, false);
							}
						}
					}
					// SEL_ADDRESS2 is applied after the home address, so when both are present the
					// dropoff ends as SEL_ADDRESS2.
					if (data.hasExtra("SEL_ADDRESS2"))
						this.setPickupDropoff(data.getStringExtra("SEL_ADDRESS2"), true, false);
				}				
			}
			
			else if(requestCode==REQ_QUICK_BOOK_VIA)
			{
				if(resultCode==Activity.RESULT_FIRST_USER)
				{					
					String selectedAddress=data.getStringExtra("SEL_ADDRESS");
					int index=data.getIntExtra("VIA_INDEX", -1);
					Address via=new Gson().fromJson(selectedAddress, Address.class);
					
					// Same premise rule as setPickupDropoff: when the via's text does not already
					// start with the premise and a space, the premise and a space are put in front
					// of the address. For example, premise "12" becomes "12 " followed by the
					// address.
					if (via != null && via.premise != null && via.premise.length() > 0 && via.toString().startsWith(via.premise + " ") == false)
						via.address = via.premise + " " + via.address;

					String selFreeVT=data.getStringExtra("SEL_FREE_VEH_TYPE");
					checkAndSetVehicleType(selFreeVT);

					if(via!=null)
					{
						 // A VIA_INDEX of 0 or more replaces that via slot, and -1 appends a new
						 // via. Any other negative index leaves the vias unchanged.
						 if (index >= 0)
							 job.vias.setVia(index, via);
						 else if (index == -1)
							 job.vias.addVia(via);				
					}

					
					// With true, manageVia always reopens the via list dialog. Its dismissal calls
					// setVias, which requests a quote when the count changed or a via was edited
					// in place.
					this.manageVia(true);

				}
				else if (resultCode==Activity.RESULT_CANCELED)
				{
					// A cancelled via search also returns to the via list dialog, so the user
					// lands back where they started.
					manageVia(true);
				}
			}
			else if (requestCode == REQ_VOUCHER)
			{
				if (resultCode == Activity.RESULT_FIRST_USER)
				{
					// A voucherID of 0 means no voucher was chosen. voucherVal arrives as text and
					// is parsed to a double. For example, "5" is shown as minus, the currency
					// symbol, then "5.00".
					Bundle bundle_selected_voucher = data.getExtras();
					int vID = bundle_selected_voucher.getInt("voucherID",0);
					voucher_value = Double.parseDouble(bundle_selected_voucher.getString("voucherVal"));
					String voucher_value_string = String.format("%.2f",voucher_value);

					if(vID != 0 )
					{
						tvLoyaltyVoucher.setText("-"+this.getString(R.string.currency_sym)+voucher_value_string);
						job.voucherID = vID;
						job.voucherVal = voucher_value;

						tvLoyaltyVoucher.setTextColor(this.getResources().getColor(R.color.SeldalioPrimaryColor));
						tvLoyaltyVoucher.setBackground(this.getResources().getDrawable(R.drawable.element_border_highlighted));

					}
					else
					{
						if (SeldalioSharedApplication.getInstance().voucherAccepted() == false)
						{
							LOG.i("BOOKER", "VOUCHERS DISABLED");
							tvLoyaltyVoucher.setVisibility(View.GONE);
						}
						else
						{
							boolean vouchers_available = SeldalioSharedApplication.getInstance().isVoucherAvailable();
							tvLoyaltyVoucher.setText(getString(vouchers_available ? R.string.use_voucher: R.string.add_voucher));
						}

						job.voucherID = null;
						job.voucherVal = 0.0;


						tvLoyaltyVoucher.setTextColor(this.getResources().getColor(R.color.SeldalioSecondaryColor));
						tvLoyaltyVoucher.setBackground(this.getResources().getDrawable(R.drawable.element_border));
					}


					// A quote is requested in both cases, so the price shown reflects the voucher
					// being applied or removed.
					requestQuote();
				}
			}
			else if(requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE)
			{
				// Reached when the user comes back from the app settings dialog that
				// onPermissionsDenied opens.
				LOG.d("BOOKER", "returned from settings dialog");
			}
		} 
		catch (Exception e)
		{
			// Any exception while handling a result, including a branch that reads extras from a
			// null data Intent, sends the user to the bookings page.
			LOG.e("Booker", "Book Job Activity " + e.getMessage());
			this.gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passing the result to EasyPermissions lets it call onPermissionsGranted or
		// onPermissionsDenied, and re-run the @AfterPermissionGranted(501) method once CALL_PHONE
		// is granted.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms)
	{
		LOG.d("BOOKER", "onPermissionsDenied:" + requestCode + ":" + perms.size());
		// If the user ticked "never ask again", only the system settings can grant the permission,
		// so the library's settings dialog is shown. Its return comes back to onActivityResult
		// with DEFAULT_SETTINGS_REQ_CODE.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms))
		{
			new AppSettingsDialog.Builder(this).build().show();
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms)
	{
		LOG.d("BOOKER", "onPermissionsGranted:" + requestCode + ":" + perms.size());
	}

    private void checkAndSetVehicleType(String selFreeVT)
    {
        // A null or empty type is ignored. The case-insensitive comparison must run before
        // setVehicleType, because that call overwrites job.vehicleType. selectedVehType is left as
        // it is.
        if (selFreeVT != null && selFreeVT.length()>0)
        {
            if (selFreeVT.compareToIgnoreCase(this.job.vehicleType) != 0)
                showQuoteButton();
            this.setVehicleType(selFreeVT);
        }
	}

	@Override
	public void onAlertDialogDone(int id,int flags,int result)
	{
		// This activity is the listener for the leave confirmation (the only YESNO dialog here
		// without its own listener) and for the validation and error alerts. ALERT_CALL comes from
		// the OKCALL variants and starts a call to the taxi company.
		if (result == SeldalioSharedAlertDialogFragment.ALERT_YES && flags == SeldalioSharedAlertDialogFragment.BUTTON_YESNO)
		{
			Analytics.trackEvent(getString(R.string.aca_booking_wf_cancel));
			gotoHome(goToHomeFrag);
		}
		else if(result==SeldalioSharedAlertDialogFragment.ALERT_CALL)
		{
			contactTaxiCompany();
		}
	}

	/**
	 * After permission request 501 is granted, EasyPermissions calls this method again, so the
	 * call goes ahead without a second tap.
	 */
	@AfterPermissionGranted(501)
	private void contactTaxiCompany()
	{
		String perms[] = { Manifest.permission.CALL_PHONE };
		if (EasyPermissions.hasPermissions(this, perms))
		{
			// Already have permission, do the thing
			SeldalioSharedApplication.getInstance().callTaxiCompany();
		}
		else
		{
			// Do not have permissions, request them now
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_call), 501, perms);
		}
	}



	@Override
	public void onBackPressed()
	{
		// Back first closes an open drawer and restores the home icon. Otherwise it asks before
		// discarding the booking and then goes home at goToHomeFrag.
		if(mDrawerLayout.isDrawerOpen(mDrawerContainer))
		{
			mDrawerLayout.closeDrawer(mDrawerContainer);
			viewSaveCancelBookJob.DisplayBackWithHomeIcon(true);
		}
		else
			warnAndFinish();
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v)
	{
		int id = v.getId();

		if (id == R.id.imageButtonBack)
		{
			// The header's back button toggles the drawer and swaps its icon to match the drawer's
			// new state.
			if(mDrawerLayout.isDrawerOpen(mDrawerContainer))
			{
				mDrawerLayout.closeDrawer(mDrawerContainer);
				viewSaveCancelBookJob.DisplayBackWithHomeIcon(true);
			}
			else
			{
				mDrawerLayout.openDrawer(mDrawerContainer);
				viewSaveCancelBookJob.DisplayBackWithExitIcon();
			}
		}
		else if (id == R.id.textViewPickupTime)
		{
			isNow=false;
			showPickupTimeView();
		}
		else if (id == R.id.textViewNow)
		{
			setTimeToNow();
		}
		else if (id == R.id.textViewPickup)
		{
			// pickup
			this.showQuickBookingPickupDropoff(this.REQ_QUICK_BOOK_PICKUP,true);
		}
		else if (id == R.id.textViewDropoff)
		{
			// destination
			this.showQuickBookingPickupDropoff(this.REQ_QUICK_BOOK_DROPOFF,true);
		}
		else if (id == R.id.textViewPaytype)
		{
			requestCode = REQ_PAY_TYPES;
			Intent intent = new Intent(this, SeldalioSharedPayTypeActivity.class);
			// With card payment and 3D support, no screen opens. With no tag, the saved card list
			// is shown. A tag, which setPaymentType sets only when no cards are saved, together
			// with the "new card" text shows a hint to tap Book instead. Other cases open the
			// pay-type screen.
			if(job.paymentType==SeldalioDefs.PAYMENT_TYPE_CARD)
			{
				if(SeldalioSharedApplication.getInstance().isCard3dSupported()==true)
				{
					if (tvPayType.getTag() == null)
						showCardListDialog();
					else
					{
						if (tvPayType.getText().toString().equalsIgnoreCase(this.getString(R.string.new_card)) == true)
							Toast.makeText(this, R.string.tap_book_enter_card_details,Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					intent = new Intent(this, SeldalioSharedPayTypeActivity.class);
					intent.putExtra("PAY_TYPE", this.job.paymentType);
					intent.putExtra("SAVEBACK", false);
					intent.putExtra("QUICK_SET",true);
					intent.putExtra("INVOKE_VALIDATION", invokeValidation);
					this.startActivityForResult(intent, requestCode);
				}
			}
			else
			{
				intent.putExtra("PAY_TYPE", this.job.paymentType);
				intent.putExtra("SAVEBACK", false);
				intent.putExtra("INVOKE_VALIDATION", invokeValidation);
				this.startActivityForResult(intent, requestCode);
			}
		}
		else if (id == R.id.textViewCash)
		{
			// Cash needs no details, so only the payment type and the confirm button state change.
			this.setPaymentType(SeldalioDefs.PAYMENT_TYPE_CASH);
			setReviewConfirmBtnState(canEnableBookButton());
		}
		else if (id == R.id.textViewCard)
		{
			this.setPaymentType(SeldalioDefs.PAYMENT_TYPE_CARD);
			setReviewConfirmBtnState(canEnableBookButton());

			// Card without 3D support needs card details on the job. When the card is not valid
			// yet, the pay-type screen opens straight away to collect them.
			if(SeldalioSharedApplication.getInstance().isCard3dSupported() == false && this.job.card.isValid() == false)
			{
				requestCode = REQ_PAY_TYPES;
				Intent intent = new Intent(this, SeldalioSharedPayTypeActivity.class);
				intent.putExtra("PAY_TYPE", this.job.paymentType);
				intent.putExtra("SAVEBACK", false);
				intent.putExtra("QUICK_SET",true);
				intent.putExtra("INVOKE_VALIDATION", invokeValidation);
				this.startActivityForResult(intent, requestCode);
			}
		}
		else if (id == R.id.textViewAccount)
		{
			this.setPaymentType(SeldalioDefs.PAYMENT_TYPE_ACCOUNT);
			setReviewConfirmBtnState(canEnableBookButton());

			// Account payment needs valid account credentials. When job.user is not valid, the
			// pay-type screen opens to set them up.
			if (this.job.user.isValid() == false )
			{
				requestCode = REQ_PAY_TYPES;
				Intent intent = new Intent(this, SeldalioSharedPayTypeActivity.class);
				intent.putExtra("PAY_TYPE", this.job.paymentType);
				intent.putExtra("SAVEBACK", false);
				intent.putExtra("QUICK_SET",true);
				intent.putExtra("INVOKE_VALIDATION", invokeValidation);
				this.startActivityForResult(intent, requestCode);

			}
		}
		else if (id == R.id.veh_type_holder)
		{
			// The vehicle type screen gets the current type name and the full type list. Its
			// result is handled in the REQ_VEH_TYPE branch of onActivityResult.
			requestCode = REQ_VEH_TYPE;
			Intent intent = new Intent(this, SeldalioSharedVehTypeActivity.class);
			intent.putExtra("SEL_VT", this.job.vehicleType);
			intent.putStringArrayListExtra("VEH_TYPES", SeldalioSharedApplication.getInstance().getVehicleTypes());
			intent.putExtra("SAVEBACK", false);
			startActivityForResult(intent, requestCode);
		}
		else if (id == R.id.textViewLoyaltyVoucher)
		{
			// The voucher row toggles. When a voucher is applied, a tap removes it, restores the
			// row's prompt or hides it when vouchers are off, and asks for a new quote. Otherwise
			// it opens the voucher screen in payment mode.
			if(this.job.voucherID != null)
			{
				if (SeldalioSharedApplication.getInstance().voucherAccepted() == false)
				{
					LOG.i("BOOKER", "VOUCHERS DISABLED");
					tvLoyaltyVoucher.setVisibility(View.GONE);
				}
				else
				{
					boolean vouchers_available = SeldalioSharedApplication.getInstance().isVoucherAvailable();
					tvLoyaltyVoucher.setText(getString(vouchers_available ? R.string.use_voucher: R.string.add_voucher));
				}
				this.job.voucherID = null ;
				this.job.voucherVal = 0.0;
				voucher_value = 0.0; //resetting it


				tvLoyaltyVoucher.setTextColor(this.getResources().getColor(R.color.SeldalioSecondaryColor));
				tvLoyaltyVoucher.setBackground(this.getResources().getDrawable(R.drawable.element_border));
				requestQuote();

			}
			else
			{
				requestCode = REQ_VOUCHER;
				Intent intent = new Intent(this, SeldalioSharedVoucher.class);
				intent.putExtra("PAYMENT_MODE", true);

				startActivityForResult(intent, requestCode);
			}
		}
		else if (id == R.id.textViewAdvSettings)
		{
			// The dialog's tag "bookJobDriverNotes" is what OnEditDialogDone matches before it
			// takes the text as the new driver notes.
			SeldalioSharedEditDialog edd = new SeldalioSharedEditDialog(this, this.getString(R.string.driver_notes), null, 0, this.job.notes, "bookJobDriverNotes");
			edd.setClickListener(this);
			edd.setHintText("");
			edd.showNotesFields(false);
			edd.showSetHome(false);
			edd.setNegativeButton(true);
			edd.setNotes("bookJobDriverNotes");
			edd.show();
		}
		else if (id == R.id.textViewBuddy)
		{
			// The buddy dialog starts from the job's current buddy values. Its dismissal changes
			// the job only when the dialog reports confirmed.
			bDia = new SeldalioSharedBuddyFragment(this, R.style.SeldalioAppCompat_AlertDialog, this.getSupportFragmentManager());
			bDia.setCanceledOnTouchOutside(true);

			bDia.buddyArriveText = this.job.buddyArriveText;
			bDia.buddyCompleteText = this.job.buddyCompleteText;
			bDia.phoneNumberString = this.job.buddy;
			bDia.buddyNameString = this.buddyName;

			bDia.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(final DialogInterface dialog)
				{
					if(bDia.confirmed==true)
					{
						if (SeldalioSharedApplication.getInstance().canContactBuddy() == true)
						{
							// The number is read from the dialog's phone field rather than from
							// phoneNumberString, so a contact picked through REQ_CONTACT_PHONE is
							// included.
							SeldalioSharedBookJobActivity.this.job.buddy = bDia.phoneNumberField.getText().toString();
							boolean buddyArriveText = bDia.buddyArriveText;
							boolean buddyCompleteText = bDia.buddyCompleteText;

							if (SeldalioSharedBookJobActivity.this.job.buddy.length() > 0 && (buddyArriveText || buddyCompleteText))
							{
								((TransitionDrawable) tvBuddy.getBackground()).startTransition(0);
								tvBuddy.setTextColor(SeldalioSharedBookJobActivity.this.getResources().getColor(R.color.SeldalioPrimaryColor));
							}
							else
							{
								((TransitionDrawable) tvBuddy.getBackground()).resetTransition();
								tvBuddy.setTextColor(SeldalioSharedBookJobActivity.this.getResources().getColor(R.color.SeldalioSecondaryColor));
							}


							// As in onActivityResult, a text flag is stored only when the
							// application supports that option.
							if(SeldalioSharedApplication.getInstance().buddyArriveText()==true)
							{
								SeldalioSharedBookJobActivity.this.job.buddyArriveText=buddyArriveText;
							}
							if(SeldalioSharedApplication.getInstance().buddyCompleteText()==true)
							{
								SeldalioSharedBookJobActivity.this.job.buddyCompleteText=buddyCompleteText;
							}
							buddyName=bDia.buddyName.getText().toString();

						}

						setAdvSettings();
						setReviewConfirmBtnState(canEnableBookButton());
					}
				}
			});

			bDia.show();
		}
		else if (id == R.id.textViewAccRefs)
		{
			Intent intent = new Intent(this, SeldalioSharedAccRefActivity.class);
			this.startActivityForResult(intent, REQ_ACC_REFS);
		}
		else if (id == R.id.buttonBookJob)
		{
			if (job == null)
			{
				this.gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
			}
			else
			{
				try
				{
					// add the account references values to original list
					if (accRefs != null)
					{
						// Typed reference values are copied into accRefs by index before
						// validation. accRefs is the list taken from job.references, so
						// validateCurrentJob checks the edited values.
						int count = accRefs.size();
						LOG.i("BOOKER", "REFERENCE: " + accRefs.size());
						for(int i = 0; i < count; i++)
							accRefs.get(i).refValue = editAccRef[i].getText().toString();
					}
					if (job != null)
						job.references = accRefs;
					if (this.validateCurrentJob() == true)
					{
						// bookedTime is stamped with the current time in the configured zone only
						// after validation passes, just before the request is sent.
						job.bookedTime = job.getFormattedTime(this,this.getFormattedCurrentTime());
						this.bookJob();
					}
				}
				catch(Exception e)
				{
					// Any failure while preparing the booking sends the user to the bookings page
					// rather than leaving the screen half updated.
					this.gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
				}
			}
		}
		else if (id == R.id.buttonBookJobQuote)
		{
			// A tap on the quote button counts as a manual quote, so progress text and error
			// alerts are shown for it.
			this.isAutoQuote = false;
			requestQuote();
		}
		else if (id == R.id.textViewBookJobVia)
		{
			manageVia(false);
		}
	}

	/**
	 * Set by validateCurrentJob when account or card details are what failed. It is sent as
	 * INVOKE_VALIDATION when the pay-type screen is opened.
	 */
	boolean invokeValidation = false;

	/**
	 * Choosing no card means entering a new one. The job gets an empty CreditCard, and
	 * setPaymentType runs with cardReset true so the saved default card is not put back.
	 */
	private void showCardListDialog()
	{
		new SeldalioSharedCardListDialog(new SeldalioSharedCardListDialog.CardListSelectListener()
		{
			@Override
			public void OnCardSelected(CreditCard card)
			{
				SeldalioSharedBookJobActivity.this.job.card = (card==null ? new CreditCard() : card);
				SeldalioSharedBookJobActivity.this.job.paymentType = SeldalioDefs.PAYMENT_TYPE_CARD;
				setPaymentType(SeldalioSharedBookJobActivity.this.job.paymentType, card==null);
			}

		}, false, this.job.card).show(this.getSupportFragmentManager(), "CARD_LIST");
	}

	/**
	 * With no advance time limit, the pickup time becomes empty, which the job treats as now. With
	 * a limit of N minutes, it becomes now plus N+1 minutes in yyMMddHHmmss form; a limit of 30
	 * gives a pickup 31 minutes ahead.
	 */
	public void setTimeToNow()
    {
		isNow=true;		
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
		Calendar cal=getCalender();
		int offtime=SeldalioSharedApplication.getInstance().advanceTimeLimit();
		String pickupTime="";
		if(offtime>0)
		{
			cal.add(Calendar.MINUTE,1+ offtime);
			pickupTime = format.format(cal.getTime());
		}

		setPickupTime(pickupTime);
		// These lines run after setPickupTime, which may have highlighted the time row. They put
		// the "later" label back, highlight the Now pill and reset the time row.
		tvPickupTime.setText(R.string.later);
		tvPickupTimeNow.setTextColor(this.getResources().getColor(R.color.SeldalioPrimaryColor));
		((TransitionDrawable) tvPickupTimeNow.getBackground()).startTransition(100);
		tvPickupTime.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_arrow_right, 0);
		tvPickupTime.setTextColor(this.getResources().getColor(R.color.SeldalioSecondaryColor));
		((TransitionDrawable) tvPickupTime.getBackground()).resetTransition();
	}

	private void bookJob()
	{
		// The confirm button is disabled so a second tap cannot send a duplicate booking while
		// this one is in flight. quoteMode false means a session failure followed by login resumes
		// with the booking, not a quote.
		setReviewConfirmBtnState(false);
		
		Book job_booking_request = new Book();
		job_booking_request.initReq(job,true);

		quoteMode = false;

		BookJobAsyncListener bookjob_listener = new BookJobAsyncListener();

		// Card bookings use the three-argument JsonReqRespHandler constructor. The response always
		// goes to BookJobAsyncListener, not to this activity.
		if(job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD)
			jsonBookReqHandler = new JsonReqRespHandler(bookjob_listener,true,true);
		else
			jsonBookReqHandler = new JsonReqRespHandler(bookjob_listener);
		
		jsonBookReqHandler.sendJSON(this, job_booking_request,getString(R.string.making_booking));
	}

	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Registering on each resume makes the application's sync callback reach this screen, and
		// the confirm button is re-evaluated in case the job changed meanwhile.
		SeldalioSharedApplication.getInstance().setSyncServerListener(this);
		setReviewConfirmBtnState(canEnableBookButton());
	}

	private boolean canEnableBookButton()
	{
		// The confirm button needs a job and, when quoting is supported, a usable quote. With
		// quoting supported and priceAvailable at PRICE_UNAVAILABLE, or with no jwtQuote, the
		// button stays disabled.
		return job == null ? false : hasAValidQuote();
	}


	private boolean hasAValidQuote()
	{
		return !SeldalioSharedApplication.getInstance().isQuoteSupported() || (job.priceAvailable != SeldalioDefs.PRICE_UNAVAILABLE && job.jwtQuote != null);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.drawer_layout_bookjob_updated);

		job = SeldalioSharedApplication.getInstance().currentJob();

		if (job == null)
		{
			this.gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
			return;
		}

		LOG.i("BOOKER", "Job Pay Type = " + job.paymentType);
		// A payment type of -1 means none is set. The first supported of cash, account and card is
		// chosen, in that order. If none is supported it stays -1, and validation later reports
		// the missing payment type.
		if(job.paymentType==-1)						
		{
			boolean cashAvailable=SeldalioSharedApplication.getInstance().isCashSupported();
			boolean accAvailable=SeldalioSharedApplication.getInstance().isAccountSupported();
			boolean cardAvailable=SeldalioSharedApplication.getInstance().isCardSupported();

			if(cashAvailable)
			{
				job.paymentType=SeldalioDefs.PAYMENT_TYPE_CASH;
			}
			else if(accAvailable)
			{
				job.paymentType=SeldalioDefs.PAYMENT_TYPE_ACCOUNT;
			}
			else if(cardAvailable)
			{
				job.paymentType=SeldalioDefs.PAYMENT_TYPE_CARD;
			}
		}
			
		validationErrCount=0;
		// onCreate has already returned when the job is null, so initControls always runs with a
		// job.
		this.initControls();
	}

	@Override
	public void onTaskComplete(String result)
	{
		LOG.i("Booker", "Quote :" + result);
		// Handles quote responses only. The label is reset first so that a failed quote does not
		// leave an old total on the button; setQuotation may set the total again.
		buttonReviewConfirm.setText(getString(R.string.confirm_booking));
		Book quote = new Book();
		Object o = quote.response(result);
		// No parseable response means no usable price. Manual quotes also show a connection alert
		// with a call option.
		if (o == null)
		{
			job.priceAvailable = SeldalioDefs.PRICE_UNAVAILABLE;
			if (this.isAutoQuote == false)
				this.displayAlertWithCallOption(getString(R.string.conn_server_failed),true);
		}
		else if (quote.isErrorObj(o))
		{
			LOG.i("BOOKER", "QUOTE OR BOOKING ERROR");
			Verb.Error e = (Verb.Error) o;
			String message = e.error;
			String guruLink = e.guruLink;
			String guruText = e.guruText;
			// A blank error text shows "not available" and falls back to a generic message naming
			// the company.
			if (message.trim().length() == 0)
			{
				this.tvProQuotation.setText(this.getString(R.string.not_available));
				this.tvQuoteText.setText(getString(R.string.quote));
				message = getString(R.string.unable_to_proceed) + " " + getString(R.string.company_name);
			}
			// When guru text is present, the alert shows the error and that text as HTML, and
			// answering yes opens guruLink.
			if (guruText != null && guruText.trim().length() > 0)
			{
				String guruMessage = e.error + "<br/><br/>" + guruText;
				if (this.isAutoQuote == false)
					this.displayAlertWithCabGuruOption(guruMessage, guruLink);
			}
			else if (this.isAutoQuote == false)
				this.displayAlertWithCallOption(message,false);
			job.priceAvailable = SeldalioDefs.PRICE_UNAVAILABLE;
		}
		else if (quote.isOfflineObj(o))
		{
			String message = ((Verb.Offline) o).getOfflineMessage(getString(R.string.system_offline));

			if (this.isAutoQuote == false)
				this.displayAlertWithCallOption(message,false);
		}
		else
		{
			quote.resp = (Book.BookResponse) o;
			// ACCESS_SESSION_INVALID sets quoteMode and starts a login check, and the quote is
			// retried after a good login. The other two access errors show an alert with a call
			// option.
			if (quote.resp.access != SeldalioDefs.ACCESS_OK)
			{
				String message = "";
				switch(quote.resp.access)
				{
					case SeldalioDefs.ACCESS_BLACKLISTED:
						message = getString(R.string.device_blacklisted) + " " + getString(R.string.company_name);
						this.displayAlertWithCallOption(message,true);
						break;

					case SeldalioDefs.ACCESS_USER_NOT_ACTIVATED:
						message = getString(R.string.user_not_activated);
						this.displayAlertWithCallOption(message,true);
						break;

					case SeldalioDefs.ACCESS_SESSION_INVALID:
						quoteMode = true;
						this.validateLogin();
					break;
				}
				LOG.i("BOOKER", "ACCESS ERROR: " + message);
			}
			else
			{
				// The price fields and jwtQuote are stored before setQuotation runs, because
				// setQuotation calls canEnableBookButton, which needs jwtQuote to be set.
				job.priceAvailable = quote.resp.priceAvailable;
				job.price = quote.resp.price;
				job.basePrice=quote.resp.basePrice;
				job.surcharge=quote.resp.surcharge;
				job.voucherValue= quote.resp.voucherValue;
				job.quoteValue=quote.resp.price;

				job.jwtQuote = quote.resp.jwtQuote;
				Analytics.trackEvent(getString(R.string.aca_quotation_request));
				setQuotation();
				//check if the server has disabled vouchers

				if (SeldalioSharedApplication.getInstance().voucherAccepted() == false)
				{
					LOG.i("BOOKER", "VOUCHERS DISABLED");
					tvLoyaltyVoucher.setVisibility(View.GONE);
				}

			}
		}
	}


	private String getFormattedCurrentTime()
	{
		// Formats the current time as yyMMddHHmmss in the zone named by the timezone string
		// resource. For example, 14:05:09 in that zone ends in "140509".
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
		TimeZone tz = TimeZone.getTimeZone(this.getString(R.string.timezone));
		format.setTimeZone(tz);
		return format.format(Calendar.getInstance(tz).getTime());
	}

	private String getPayTypeString(int pay_type, boolean formatted)
	{
		// With formatted true this returns the translated label for display; otherwise it returns
		// a fixed lower-case word, which setPaymentType stores in job.paymentTypeStr. An unknown
		// type gives an empty string.
		String paymentType = "";
		
		if(pay_type == SeldalioDefs.PAYMENT_TYPE_ACCOUNT)
			paymentType = formatted? getString(R.string.account) : "account" ;
		
		else if(pay_type == SeldalioDefs.PAYMENT_TYPE_CARD)
			paymentType = formatted? getString(R.string.credit_card) : "card" ;
		
		else if(pay_type == SeldalioDefs.PAYMENT_TYPE_CASH)
			paymentType = formatted? getString(R.string.cash) : "cash" ;

		return paymentType;
	}

	private void gotoHome(int... i)
	{
		// The optional argument is the SET_FRAG for the home screen and defaults to 0.
		// FLAG_ACTIVITY_CLEAR_TOP returns to an existing home activity instead of stacking a new
		// one, and this screen then finishes.
		int id=0;
		if(i.length>0)
			id=i[0];
		Intent intent = new Intent(this.getApplicationContext(),SeldalioSharedActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("SET_FRAG", id);
		LOG.i("BOOKER", "ID = " + intent.getIntExtra("SET_FRAG", 17));
		startActivity(intent);
		finish();
	}

	private void initControls()
	{

		// Every view is bound before the setters further down use it. isInitialising stays true
		// while the screen is filled, so those setters start no automatic quotes; it is cleared
		// before the final showQuoteButton, which may then start one.
		returnBooking = false;
		this.invokeValidation = false;
		this.isInitialising = true;

		Bundle extras = this.getIntent().getExtras();
		if (extras != null)
		{
			returnBooking = extras.getBoolean("RETURN_BOOKING", false);
			rebookJob = extras.getBoolean("BOOK_AGAIN", false);
			quickBooking = extras.getBoolean("QUICK_BOOKING", false);
			this.showHomeForBack = extras.getBoolean("SHOW_HOME_FOR_BACK", false);
		}
		//fb/twitter
		fbButton=(ImageButton)findViewById(R.id.fbButton);
		fbButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SeldalioSharedApplication.getInstance().openFaceBook();
			}
		});
		twitterButton=(ImageButton)findViewById(R.id.twitterButton);
		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SeldalioSharedApplication.getInstance().openTwitter();
			}
		});
		String fblink=SeldalioSharedApplication.getInstance().getFaceBookLink();
		// Each social button is shown only when its link is non-null and non-empty.
		fbButton.setVisibility( (fblink!=null && fblink.length()>0) ? View.VISIBLE : View.GONE);

		String twitterlink=SeldalioSharedApplication.getInstance().getTwitterLink();
		twitterButton.setVisibility( (twitterlink!=null && twitterlink.length()>0) ? View.VISIBLE : View.GONE);

		//fb/twitter

		titles = new String[] {this.getString(R.string.home),this.getString(R.string.bookings),this.getString(R.string.fav_address),this.getString(R.string.settings),(this.getString(R.string.about))};

		mDrawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) this.findViewById(R.id.listview_drawer);
		DrawerTitle = (TextView)findViewById(R.id.drawer_title);
		// The drawer title shows the user's name, or a welcome text when the name is empty.
		DrawerTitle.setText( UserInfo.getInstance().getUser().name.length() == 0 ? this.getString(R.string.welcome) : UserInfo.getInstance().getUser().name);
			
		mMenuAdapter = new MenuListAdapter(this, titles);
		mDrawerContainer = (LinearLayout) this.findViewById(R.id.drawer_container);
		mDrawerList.setAdapter(mMenuAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		mDrawerToggle = new ActionBarDrawerToggle(this,mDrawerLayout,R.drawable.side_nav_bar,R.string.drawer_open,R.string.drawer_close)
		{
			@Override
			public void onDrawerClosed(View drawerView) 
			{
				super.onDrawerClosed(drawerView);
			}
			@Override
			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);																			
			}
		};
				
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		highlight_anim = AnimationUtils.loadAnimation(this, R.anim.fadeout);

		if(job!=null)
		{
			viewSaveCancelBookJob = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelBookJob);
			editBooking=false;
			String title=this.getString(R.string.make_a_booking);
			// A job that replaces another (replaces > 0) is an edit. That changes the title and,
			// through editBooking, how preparePickupTime treats the stored time.
			if (job.replaces > 0)
			{
				editBooking = true;
				title = this.getString(R.string.edit_booking);
				LOG.i("BOOKER", "EDIT BOOKING TITLE");
			}
			viewSaveCancelBookJob.SetSubTitle(title);

			viewSaveCancelBookJob.SetClickListener(this);
			viewSaveCancelBookJob.DisplayBackWithHomeIcon(true);


			tvPickupTime = (TextView) findViewById(R.id.textViewPickupTime);
			tvPickupTime.setOnClickListener(this);

			tvPickupTimeNow = (TextView) findViewById(R.id.textViewNow);
			tvPickupTimeNow.setOnClickListener(this);

			tvPickup = (TextView) findViewById(R.id.textViewPickup);	
			tvPickup.setOnClickListener(this);

			tvDropoff = (TextView) findViewById(R.id.textViewDropoff);
			tvDropoff.setOnClickListener(this);

			tvPayType = (TextView) findViewById(R.id.textViewPaytype);
			tvPayType.setOnClickListener(this);

			tvCash = (TextView) findViewById(R.id.textViewCash);
			tvCash.setOnClickListener(this);
			if(	SeldalioSharedApplication.getInstance().isCashSupported()==false)
			{
				tvCash.setVisibility(View.GONE);
			}

			tvCard = (TextView) findViewById(R.id.textViewCard);
			tvCard.setOnClickListener(this);
			// Without card support, the card pill and the payment details row are both hidden.
			if(	SeldalioSharedApplication.getInstance().isCardSupported()==false)
			{
				tvCard.setVisibility(View.GONE);
				tvPayType.setVisibility(View.GONE);
			}


			tvAccount = (TextView) findViewById(R.id.textViewAccount);
			tvAccount.setOnClickListener(this);
			if(	SeldalioSharedApplication.getInstance().isAccountSupported()==false)
			{
				tvAccount.setVisibility(View.GONE);
			}

			tvVehType = (TextView) findViewById(R.id.textViewVehType);
			tvVehType.setOnClickListener(this);

			veh_type_holder = (LinearLayout) findViewById(R.id.veh_type_holder);
			veh_type_holder .setOnClickListener(this);

			tvAdvSettings = (TextView) findViewById(R.id.textViewAdvSettings);
			tvAdvSettings.setOnClickListener(this);


			tvBuddy = (TextView) findViewById(R.id.textViewBuddy);
			tvBuddy.setOnClickListener(this);


			// The buddy row is shown only when contacting a buddy is allowed and at least one of
			// the arrive and complete texts is offered.
			if (SeldalioSharedApplication.getInstance().canContactBuddy() == false || (SeldalioSharedApplication.getInstance().buddyArriveText() == false && SeldalioSharedApplication.getInstance().buddyCompleteText() == false))
				tvBuddy.setVisibility(View.GONE);
			else
				tvBuddy.setVisibility(View.VISIBLE);

			buttonReviewConfirm = (Button) findViewById(R.id.buttonBookJob);
			buttonReviewConfirm.setOnClickListener(this);
			buttonReviewConfirm.setText(R.string.confirm_booking);
			// The confirm button starts disabled. It is enabled by setQuotation after a quote, by
			// onResume, or by the payment and buddy handlers through canEnableBookButton.
			setReviewConfirmBtnState(false);

			buttonQuote = (Button) findViewById(R.id.buttonBookJobQuote);
			buttonQuote.setOnClickListener(this);
			buttonQuote.setVisibility(View.GONE);

			tvProQuotation = (TextView) findViewById(R.id.TextViewProQuotation);
			tvQuoteText = (TextView) findViewById(R.id.textViewQuoteText);

			if(	SeldalioSharedApplication.getInstance().isQuoteSupported()==false)
			{
				tvProQuotation.setVisibility(View.GONE);
				tvQuoteText.setVisibility(View.GONE);
			}

			tvLoyaltyVoucher = (TextView) findViewById(R.id.textViewLoyaltyVoucher);
			tvLoyaltyVoucher.setOnClickListener(this);
			if (SeldalioSharedApplication.getInstance().voucherAccepted() == false)
			{
				LOG.i("BOOKER", "VOUCHERS DISABLED");
				tvLoyaltyVoucher.setVisibility(View.GONE);
			}
			else
			{
				boolean vouchers_available = SeldalioSharedApplication.getInstance().isVoucherAvailable();
				tvLoyaltyVoucher.setText(getString(vouchers_available ? R.string.use_voucher: R.string.add_voucher));
			}


			tvBookJobVia=(TextView) findViewById(R.id.textViewBookJobVia);
			tvBookJobVia.setOnClickListener(this);

			// The time row and Now pill start styled for "now". preparePickupTime then decides the
			// real starting time and restyles them if needed.
			tvPickupTime.setText(R.string.later);
			((TransitionDrawable) tvPickupTimeNow.getBackground()).startTransition(0);
			tvPickupTime.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_arrow_right, 0);
			tvPickupTimeNow.setTextColor(this.getResources().getColor(R.color.SeldalioPrimaryColor));
			preparePickupTime(job.pickuptime,true);
			
			// lastPickup is seeded with the job's pickup, so the first pickup the user picks is
			// compared with it. The two calls below pass plain text, so they only set the labels
			// and leave the job's addresses untouched.
			lastPickup=job.pickup;
			setPickupDropoff(job.pickup.toString(), false, true);
			setPickupDropoff(job.dropoff.toString(), false, false);
			driverNotes=job.notes ;
			setAdvSettings();

			// The reference rows must be bound before setPaymentType, which may call setAccRefs
			// for an account job.
			tvAccRef[0] = (TextView) findViewById(R.id.textViewAccRef1);
			tvAccRef[1] = (TextView) findViewById(R.id.textViewAccRef2);
			tvAccRef[2] = (TextView) findViewById(R.id.textViewAccRef3);
			tvAccRef[3] = (TextView) findViewById(R.id.textViewAccRef4);

			editAccRef[0] = (EditText) findViewById(R.id.editAccRef1);
			editAccRef[1] = (EditText) findViewById(R.id.editAccRef2);
			editAccRef[2] = (EditText) findViewById(R.id.editAccRef3);
			editAccRef[3] = (EditText) findViewById(R.id.editAccRef4);

			linLayoutAccRef[0] = (LinearLayout) findViewById(R.id.linLayoutAccRef1);
			linLayoutAccRef[1] = (LinearLayout) findViewById(R.id.linLayoutAccRef2);
			linLayoutAccRef[2] = (LinearLayout) findViewById(R.id.linLayoutAccRef3);
			linLayoutAccRef[3] = (LinearLayout) findViewById(R.id.linLayoutAccRef4);

			this.setPaymentType(job.paymentType);
			this.setVehicleType(job.vehicleType);
			// isInit true stops this call from triggering a quote, and it only sets the via label
			// from the job's vias.
			this.setVias(true,false);
			
			this.isInitialising = false;

			if (returnBooking == true)
			{
				showPickupTimeView();
			}
		}
		// A quick booking goes straight to the pickup search, without edit mode, once the screen
		// is set up.
		if (quickBooking == true)
		{
			this.showQuickBookingPickupDropoff(this.REQ_QUICK_BOOK_PICKUP);
		}
		// Any value other than "0" allows automatic quoting. The following showQuoteButton can
		// then start the first quote, because isInitialising is already false.
		this.isAutoQuoteAllowed = !this.getString(R.string.auto_quote).equals("0");
		this.showQuoteButton();
	}

	private void showQuickBookingPickupDropoff(int whichRequest,boolean... doNotStack)
	{
		// The search screen gets its map centre from the address being edited when it is valid,
		// plus both addresses for context. SHOW_HOME_FOR_BACK is forwarded only on the first call,
		// and the optional argument, when true, adds EDIT_MODE.
		Intent search_intent = new Intent(this,SeldalioSharedQuickSearchActivity.class);
		search_intent.putExtra("REQ_CODE",whichRequest);
		
		if(whichRequest==REQ_QUICK_BOOK_PICKUP)
		{
			search_intent.putExtra("EDITING_PD", EDITING_PICKUP);
			
			if(this.job.pickup.isValid())
			{
				search_intent.putExtra("CENTER_MAP_LAT", this.job.pickup.latitude);
				search_intent.putExtra("CENTER_MAP_LNG", this.job.pickup.longitude);
				search_intent.putExtra("PICKUP_ADDRESS", this.job.pickup);
			}
			if(this.job.dropoff.isValid())
			{
				search_intent.putExtra("DROPOFF_ADDRESS", this.job.dropoff);
			}
			
			search_intent.putExtra("SELECTED_VEH_TYPE", this.job.vehicleType);
		}
		if(whichRequest==REQ_QUICK_BOOK_DROPOFF)
		{
			search_intent.putExtra("EDITING_PD", EDITING_DROPOFF);
			if(this.job.dropoff.isValid())
			{
				search_intent.putExtra("CENTER_MAP_LAT", this.job.dropoff.latitude);
				search_intent.putExtra("CENTER_MAP_LNG", this.job.dropoff.longitude);
				search_intent.putExtra("DROPOFF_ADDRESS", this.job.dropoff);
			}
			
			if(this.job.pickup.isValid())
			{
				search_intent.putExtra("PICKUP_ADDRESS", this.job.pickup);
			}
		
			search_intent.putExtra("SELECTED_VEH_TYPE", this.job.vehicleType);
		}
		
		if(this.job!=null)
		{
			search_intent.putExtra("SELECTED_VEH_TYPE", this.job.vehicleType);
		}		
		
		search_intent.putExtra("QUICK_BOOKING", this.quickBooking);

		if (this.showHomeForBack == true)
		{
			search_intent.putExtra("SHOW_HOME_FOR_BACK", this.showHomeForBack);
			this.showHomeForBack = false;
		}

		boolean editMode = false;
		if (doNotStack.length > 0)
			editMode = doNotStack[0];

		if (editMode == true)
			search_intent.putExtra("EDIT_MODE", true);


		startActivityForResult(search_intent,whichRequest);	
		
		// Passing 0 for both animations opens the search screen without a transition.
		SeldalioSharedBookJobActivity.this.overridePendingTransition(0,0);

		}

	private void requestQuote()
	{
		// Without quote support this returns at once. Otherwise a quote still in flight is
		// cancelled, so at most one quote request is live and an older response cannot overwrite a
		// newer price.
		if (SeldalioSharedApplication.getInstance().isQuoteSupported() == false)
			return;
		LOG.i("BOOKER", "requesting Quote >>");
		if(this.isQuoteInProgress)
		{
			if(this.jsonQuoteReqHandler!=null)
			{	
				this.isQuoteInProgress=false;
				this.jsonQuoteReqHandler.cancel(true);
			}
		}


		if(job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD)
		{
			// For card payments, a non-empty card information text from the application is shown
			// near the bottom of the screen before the quote goes out.
			String message = SeldalioSharedApplication.getInstance().cardInfoText();
			if (message != null && message.trim().length() > 0)
			{
				Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.BOTTOM, 0, 80);
				toast.show();
			}
		}

		Book quote_request = new Book();
		quote_request.initReq(job,false);

		this.jsonQuoteReqHandler = new JsonReqRespHandler(this); 
		if(job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD )
			jsonQuoteReqHandler = new JsonReqRespHandler(this,false,true);

		// No request is sent while the pickup has no address text. The third argument is true only
		// for manual quotes, and auto quotes pass no progress message.
		if (quote_request.req.pickup.address.length() != 0)
			jsonQuoteReqHandler.sendJSON(this, quote_request,this.isAutoQuote == false,this.isAutoQuote ? null : getString(R.string.getting_quotation));
	}

	private void setAccRefs(int pay_type, boolean isInitialising)
	{
		if (pay_type == SeldalioDefs.PAYMENT_TYPE_ACCOUNT && isInitialising == false)
		{
			this.tvAccRefs.setVisibility(View.VISIBLE);
			String accrefs = this.getString(R.string.acc_refs) + "\n";
			tvAccRefs.setText(accrefs);
		}
	}

	private void setAdvSettings()
	{		
		// The notes row is highlighted when job.notes is non-empty. The buddy row is highlighted
		// only when a number, a chosen text option and application support are all present; it is
		// never reset here, only in the buddy handlers.
		if (this.job.notes.length() > 0)
		{
			((TransitionDrawable) tvAdvSettings.getBackground()).startTransition(0);
			tvAdvSettings.setTextColor(this.getResources().getColor(R.color.SeldalioPrimaryColor));
		}
		else
		{
			((TransitionDrawable) tvAdvSettings.getBackground()).resetTransition();
			tvAdvSettings.setTextColor(this.getResources().getColor(R.color.SeldalioSecondaryColor));
		}

		if (this.job.buddy != null && this.job.buddy.length() > 0 && (this.job.buddyCompleteText || this.job.buddyArriveText) && (SeldalioSharedApplication.getInstance().buddyCompleteText() || SeldalioSharedApplication.getInstance().buddyArriveText()))
		{
			((TransitionDrawable) tvBuddy.getBackground()).startTransition(0);
			tvBuddy.setTextColor(this.getResources().getColor(R.color.SeldalioPrimaryColor));
		}
	}

	private void setPaymentType(int pay_type)
	{
		// Convenience form with cardReset false, which lets a saved default card be applied to a
		// card payment.
		this.setPaymentType(pay_type, false);
	}

	private void setPaymentType(final int pay_type, boolean cardReset)
	{
		LOG.i("BOOKER", "SETTING PAY TO: " + pay_type);
		int previousPayType = job.paymentType;
		job.paymentType = pay_type;
		// paymentTypeStr holds the fixed word from getPayTypeString, not the translated label.
		job.paymentTypeStr=getPayTypeString(pay_type,false);

		this.tvPayType.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_arrow_right, 0);
		// The tag and the arrow are reset on every call. The card branch sets the tag again only
		// when no saved cards exist, and onClick reads that tag to choose between the card list
		// and a hint.
		this.tvPayType.setTag(null);
		
		if(job.paymentType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT)
		{
			this.tvPayType.setVisibility(View.VISIBLE);
			tvAccount.setTextColor(this.getResources().getColor(R.color.SeldalioPrimaryColor));
			((TransitionDrawable) tvAccount.getBackground()).startTransition(100);
			tvCard.setTextColor(this.getResources().getColor(R.color.SeldalioSecondaryColor));
			((TransitionDrawable) tvCash.getBackground()).resetTransition();
			this.tvCash.setTextColor(this.getResources().getColor(R.color.SeldalioSecondaryColor));
			((TransitionDrawable) tvCard.getBackground()).resetTransition();
			if(job.user.isValid() )
				this.tvPayType.setText(job.user.account);
			else
				this.tvPayType.setText(this.getString(R.string.setup_account));

			if (job.user.isValid() == true)
			{
				// Account references are fetched from the server only when none are held yet.
				// Later calls reuse accRefs through setAccRefs.
				if(accRefs == null || accRefs.size() == 0)
				{
					Credentials verifyCredentials=new Credentials();

					verifyCredentials.req.account=job.user.account;
					verifyCredentials.req.username=job.user.username;
					verifyCredentials.req.password=job.user.password;

					JsonReqRespHandler jsonCredentialsVerifyReqHandler = new JsonReqRespHandler(new AsyncTaskCompleteListener()
					{
						@Override
						public void onTaskComplete(String result)
						{
							// An offline reply shows its message in an OK alert. A reply marked
							// valid stores the references on the job and in the application and
							// fills the reference rows. Null, error or invalid replies change
							// nothing.
							Credentials verify = new Credentials();
							Object o = verify.response(result);
							if(o!=null && verify.isErrorObj(o)==false)
							{
								if (verify.isOfflineObj(o) == true)
									SeldalioSharedAlertDialogFragment.instance(0, ((Verb.Offline)o).getOfflineMessage(SeldalioSharedBookJobActivity.this.getString(R.string.system_offline)), null, SeldalioSharedAlertDialogFragment.BUTTON_OK,0).show(SeldalioSharedBookJobActivity.this.getSupportFragmentManager(),null);
								else
								{
									verify.resp = (Credentials.CredentialsResponse)o;
									if (verify.resp.valid == true)
									{
										job.references = verify.resp.references;
										SeldalioSharedApplication.getInstance().setAccRefs(verify.resp.references);
										setAccRefs();
									}
								}
							}
						}
					});

					jsonCredentialsVerifyReqHandler.sendJSON(this,verifyCredentials,getString(R.string.verifying_credentials));
				}
				else
				{
					setAccRefs();
				}
			}
		}
		else if(job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD)
		{
			this.tvPayType.setVisibility(View.VISIBLE);
		    tvCard.setTextColor(this.getResources().getColor(R.color.SeldalioPrimaryColor));
			((TransitionDrawable) tvCard.getBackground()).startTransition(100);
		    tvCash.setTextColor(this.getResources().getColor(R.color.SeldalioSecondaryColor));
			((TransitionDrawable) tvCash.getBackground()).resetTransition();
			tvAccount.setTextColor(this.getResources().getColor(R.color.SeldalioSecondaryColor));
			((TransitionDrawable) tvAccount.getBackground()).resetTransition();

			try
			{			
				// Card and cash payments hide all four reference rows. Entries not yet bound are
				// skipped.
				for(int i = 0; i < linLayoutAccRef.length; i++)
				{
					if(linLayoutAccRef[i] != null)
						linLayoutAccRef[i].setVisibility(View.GONE);
				}
			}
			catch(Exception e)
			{

			}
			
			boolean use_3d=SeldalioSharedApplication.getInstance().isCard3dSupported();
			if(job.card != null && job.card.isValid())
			{
				this.tvPayType.setText(job.card.getDisplayString(use_3d));
			}
			else
			{
				if(use_3d == true)
				{
					Settings settings = DefaultSettings.getInstance().getSettings();
					// With 3D cards and saved cards, and unless cardReset is set, the default
					// saved card is used, or the first card when none is marked default. Otherwise
					// the row shows "new card", and with no saved cards the tag keeps the earlier
					// text and the arrow is removed.
					if(settings.cards != null && settings.cards.size() != 0 && cardReset == false)
					{
						CreditCard card = settings.getDefaultCard();
						if (card == null)
							card = settings.cards.get(0);
						job.card = card;
						this.tvPayType.setText(job.card.getDisplayString(use_3d));			
					}
					else 
					{
						if(settings.cards==null || settings.cards.size()<=0)
						{
							tvPayType.setTag(tvPayType.getText());
							this.tvPayType.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0,0);
						}
						this.tvPayType.setText(R.string.new_card);
					}
				}
				else
					this.tvPayType.setText(R.string.setup_card);
			}
		}
		else if(job.paymentType == SeldalioDefs.PAYMENT_TYPE_CASH)
		{
			this.tvPayType.setVisibility(View.GONE);
			this.tvCash.setTextColor(this.getResources().getColor(R.color.SeldalioPrimaryColor));
			((TransitionDrawable) tvCash.getBackground()).startTransition(100);
			this.tvCard.setTextColor(this.getResources().getColor(R.color.SeldalioSecondaryColor));
			((TransitionDrawable) tvCard.getBackground()).resetTransition();
			this.tvAccount.setTextColor(this.getResources().getColor(R.color.SeldalioSecondaryColor));
			((TransitionDrawable) tvAccount.getBackground()).resetTransition();
			this.tvPayType.setText("");			
			
			try
			{
				// hide linear layouts for account references if visible
				for(int i = 0; i < linLayoutAccRef.length; i++)
				{
					if(linLayoutAccRef[i] != null)
						linLayoutAccRef[i].setVisibility(View.GONE);
				}
			}
			catch(Exception e)
			{

			}
		}

		// A new payment type discards the old quote. The jwtQuote is cleared and the price marked
		// unavailable, so canEnableBookButton fails until a new quote arrives.
		if (previousPayType != pay_type)
		{
			this.showQuoteButton();
			this.job.jwtQuote = null;
			this.job.priceAvailable = SeldalioDefs.PRICE_UNAVAILABLE; 
		}

		// A quote is skipped only when a quick booking is still initialising. Without quote
		// support, the button label is simply reset to plain confirm.
		if ( this.quickBooking == false || this.isInitialising == false)
		{
			if (SeldalioSharedApplication.getInstance().isQuoteSupported() == true)
				requestQuote();
			else
				buttonReviewConfirm.setText(this.getString(R.string.confirm_booking));
		}
	}

	private void setAccRefs()
	{
		// Reference i is shown in row i, with its label, its current value and a "mandatory" hint
		// when required. A null list leaves the rows as they are.
		accRefs = job.references;
		LOG.i("BOOKER", "ACCREF: " + (accRefs != null ? accRefs.size() : 0));
		// for manual account reference
		if(accRefs != null)
		{
			int refCount = accRefs.size();

			for(int i = 0; i < refCount; i++)
			{
				linLayoutAccRef[i].setVisibility(View.VISIBLE);

				References ref = accRefs.get(i);

				if (ref.mandatory == true)
					editAccRef[i].setHint(R.string.mandatory);

				editAccRef[i].setText(ref.refValue);
				tvAccRef[i].setText(ref.reference);
			}
		}
	}

	private void setJobDriverNotes()
	{
		this.job.notes = this.driverNotes;
	}

	private void setPickupDropoff(String add, boolean isFromJson, boolean isPickup)
	{
		// With isFromJson true, the text is decoded into an Address, the premise is put in front
		// when missing, and the Address is stored on the job. A null decode shows the
		// choose-address prompt instead.
		boolean recalcQuotationReqd = false;

		if (isFromJson == true)
		{
			Address address = new Gson().fromJson(add, Address.class);

			if (address != null && address.premise != null && address.premise.length() > 0 && address.toString().startsWith(address.premise + " ") == false)
				address.address = address.premise + " " + address.address;

			LOG.i("BOOKER", address == null ? "null address" : "address =" + address.toString());

			if (address != null)
			{
				add = address.toString();
				if (isPickup == true)
				{
					boolean pickupchanged = false;
					if(lastPickup.isEqualTo(address) == false)
					{
						pickupchanged = true;
						lastPickup = address;
					}
					job.pickup = address;


					// A changed pickup appends its notes to the driver notes on a new line. For
					// example, notes "Gate code" and pickup notes "Ring bell" give "Gate
					// code\nRing bell"; with empty notes only "Ring bell" remains.
					if(pickupchanged == true)
					{
						if(address.notes != null && address.notes.length() > 0)
						{

							this.driverNotes = this.driverNotes + ( driverNotes.length() > 0 ? "\n" + address.notes : address.notes );
							this.setJobDriverNotes();
							this.setAdvSettings();

						}
					}
				}
				else
					job.dropoff = address;
			}
			else
				add = "";
		}
		if (isPickup == true)
		{
			// A quote is needed when the label's text differs from the new text, ignoring case. An
			// empty address shows the choose-address prompt.
			recalcQuotationReqd = tvPickup.getText().toString().compareToIgnoreCase(add) != 0;
			tvPickup.setText( add.length() == 0 ? this.getString(R.string.choose_pickup_address) : add);	
		}
		else
		{
			recalcQuotationReqd = tvDropoff.getText().toString().compareToIgnoreCase(add) != 0;
			tvDropoff.setText( add.length() == 0 ? this.getString(R.string.choose_dropoff_address) : add);
		}
		if (recalcQuotationReqd == true)
			this.showQuoteButton();
	}

	private void setPickupTime(String pickuptime)
	{
		String prev = job.pickuptime;
		job.pickuptime = pickuptime;

		// Any change of the stored time, ignoring case, calls showQuoteButton. The job then
		// formats the time for display, and an empty result shows "later" and leaves the row
		// styles unchanged.
		if (prev.compareToIgnoreCase(pickuptime) != 0)
			this.showQuoteButton();

		boolean pickupExist=true;
		String formattedTime  = job.getFormattedPickupTime(this);

		if(formattedTime==null || formattedTime.length()==0)
		{
			pickupExist=false;
			formattedTime = this.getString(R.string.later);
		}
		tvPickupTime.setText(formattedTime);
		// A real time highlights the time row with a dark arrow and resets the Now pill, so only
		// one of the two appears selected.
		if(pickupExist==true)
		{
			tvPickupTime.setTextColor(this.getResources().getColor(R.color.SeldalioPrimaryColor));
			((TransitionDrawable) tvPickupTime.getBackground()).startTransition(100);
			tvPickupTime.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_arrow_right_dark, 0);
			tvPickupTimeNow.setTextColor(this.getResources().getColor(R.color.SeldalioSecondaryColor));
			((TransitionDrawable) tvPickupTimeNow.getBackground()).resetTransition();

		}
	}

	private void preparePickupTime(String pickuptime,boolean checkNow)
	{
		LOG.i("BOOKER", "PICKUP TIME: " + pickuptime);
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
		TimeZone tz = TimeZone.getTimeZone(getString(R.string.timezone));
		format.setTimeZone(tz);
		// Chooses the starting pickup time. With an advance limit above 0, the Now pill is hidden
		// and the default is now plus the limit. With no limit, the default is now, and the stored
		// pickuptime is kept as the fallback value.
		int offTime=SeldalioSharedApplication.getInstance().advanceTimeLimit();

		boolean setToNow;
		String calendarTime;

		tvPickupTimeNow.setVisibility(View.VISIBLE);
		if(offTime>0)
		{
			tvPickupTimeNow.setVisibility(View.GONE);
			setToNow=false;
			Calendar cal=getCalender();
			cal.add(Calendar.MINUTE, offTime);
			calendarTime = format.format(cal.getTime());
		}
		else
		{
			// without an advance time limit the pickup defaults to now
			setToNow=true;
			calendarTime = pickuptime;
		}

		if(checkNow)
		{
			try
			{
				Calendar cal=getCalender();
				// For a return booking the stored time is compared with now plus the limit. With
				// limit 0, a past time becomes now and a future time is kept. With a limit, an
				// earlier time becomes now plus the limit, and a later time also ends as now plus
				// the limit, the value set above.
				if(returnBooking == true)
				{
					Date compTime = format.parse(pickuptime);
					cal.add(Calendar.MINUTE, offTime);
					boolean compare = compTime.before(cal.getTime());
					setToNow = false;

					if(compare == true )
					{
						if(offTime == 0)
							setToNow = true;
						else
						{
							cal=getCalender();
							cal.add(Calendar.MINUTE, offTime);
							calendarTime = format.format(cal.getTime());
						}
					}
				}
				else if (editBooking == true || rebookJob == true)
				{
					LOG.i("BOOKING", "PREPARING REBOOK TIME 1");
					if (pickuptime.length() > 0)
					{
						LOG.i("BOOKING", "PREPARING REBOOK TIME 2");
						Date compTime = format.parse(pickuptime);
						cal.add(Calendar.MINUTE, offTime);
						if (compTime.before(cal.getTime()))
						{
							if(offTime == 0)
								setToNow = true;
							else
							{
								setToNow = false;
								cal=getCalender();
								cal.add(Calendar.MINUTE, offTime);
								calendarTime = format.format(cal.getTime());
							}
						}
						else
						{
							setToNow = false;
							LOG.i("BOOKING", "REBOOK TIME PREPARED");
						}
					}
				}
			}
			catch(Exception e)
			{
				LOG.i("BOOKER", "Error in preparePickupTime " +  e.getMessage());
			}
		}
		// The choice ends in exactly one of two paths: a concrete time through setPickupTime, or
		// the "now" handling of setTimeToNow.
		if(setToNow == false)
			this.setPickupTime(calendarTime);
		else
			setTimeToNow();
	}

	private Calendar getCalender()
	{
		// Calendars are created in the zone named by the timezone resource, so time arithmetic
		// matches the zone used for formatting elsewhere on this screen.
		return Calendar.getInstance(TimeZone.getTimeZone(getString(R.string.timezone)));
	}
	
	private void setVehicleType(String vehicleType)
    {
		LOG.i("BOOKER", "VEHICLE TYPE: " + vehicleType);
		// An empty or null type falls back to the translated "any vehicle" label, which also
		// forces selectedVehType to index 0.
		if (vehicleType == null || vehicleType.length() == 0)
			vehicleType = getString(R.string.any_vehicle);

		job.vehicleType = vehicleType;   	

		if (job.vehicleType != null)
		{
			if (job.vehicleType.equalsIgnoreCase(getString(R.string.any_vehicle)) == true)
				this.selectedVehType = 0;
		}

		ImageView vi = (ImageView)findViewById(R.id.vehImage);
		// The image is looked up by the lower-cased type name. Capacities are refreshed from
		// selectedVehType only when an index is known; otherwise the job's values are shown
		// unchanged.
		vi.setImageBitmap(SeldalioSharedApplication.getInstance().getVehicleTypeImage(vehicleType.toLowerCase()));

		if (this.selectedVehType != -1)
		{
			this.job.passengerCapacity = SeldalioSharedApplication.getInstance().getVehiclePassengers().get(this.selectedVehType);
			this.job.luggageCapacity = SeldalioSharedApplication.getInstance().getVehicleLuggage().get(this.selectedVehType);
		}

		TextView tv = (TextView) findViewById(R.id.tvLuggageCapacity);
		tv.setText("" + this.job.luggageCapacity);
		tv = (TextView) findViewById(R.id.tvPassengerCapacity);
		tv.setText("" + this.job.passengerCapacity);
		tvVehType.setText(vehicleType);	
	}


	private void showPickupTimeView()
	{
		final SeldalioSharedDateTimeDialog dtDia = new SeldalioSharedDateTimeDialog(this, R.style.SeldalioAppCompat_TimePicker);
		dtDia.setCanceledOnTouchOutside(true);
		// The dialog gets the advance time limit and starts from the last chosen time, or from the
		// job's time while nothing has been chosen yet.
		dtDia.setATLoffset(SeldalioSharedApplication.getInstance().advanceTimeLimit());

		if(lastselectedTime.equals(""))
		{
			Log.i("BOOKER","lastselectedTime: "+lastselectedTime);
			lastselectedTime=job.pickuptime;
		}
		dtDia.dateTimeOutput =lastselectedTime;
		LOG.i("BOOKER","dateTimeOutput: "+dtDia.dateTimeOutput);
		dtDia.editBooking=this.editBooking;
		dtDia.contextFragmentManager=this.getSupportFragmentManager();

		dtDia.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(final DialogInterface dialog)
			{
				// Only a non-empty result is applied. It is then remembered, so reopening the
				// picker shows it.
				if(dtDia.dateTimeOutput!=null && dtDia.dateTimeOutput.length()>0)
				{
					LOG.i("BOOKER","onDismiss CALENDAR dateTimeDialog"+dtDia.dateTimeOutput);
					SeldalioSharedBookJobActivity.this.setPickupTime(dtDia.dateTimeOutput);
					lastselectedTime=dtDia.dateTimeOutput;
				}
			}
		});
		dtDia.show();
	}

	private boolean validateCurrentJob()
	{
		// The checks run in a fixed order and the first failure wins, since each later check needs
		// errorPresent to be false. The order is: pickup, then a dropoff when required generally
		// or for cards, then the same pickup and dropoff without vias, then a payment type, then
		// account details and mandatory references, then card details when 3D is off.
		String validationError = null;
		boolean errorPresent = false;
		this.invokeValidation = false;
		if (this.job.pickup.isValid() == false)
		{
			errorPresent = true;
			validationError = getString(R.string.invalid_pickup);
		}

		if ((this.job.dropoff.isValid() == false) && errorPresent == false && (SeldalioSharedApplication.getInstance().isDestinationRequired() || (this.job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD && SeldalioSharedApplication.getInstance().isDesitnationRequiredForCard())) )
		{
			errorPresent = true;
			validationError = getString(R.string.invalid_dropoff);
		}
		if (this.job.pickup.toString().equals(this.job.dropoff.toString()) && this.job.vias.getCount() == 0 && errorPresent == false)
		{
			errorPresent = true;
			validationError = getString(R.string.pup_doff_add_cannot_same);
		}

		if(this.job.paymentType == -1 && errorPresent == false)
		{
			errorPresent = true;
			validationError = getString(R.string.missing_pay_type);
		}
		if(this.job.paymentType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT && errorPresent == false)
		{
			if (this.job.user.isValid() == false && errorPresent == false)
			{
				// invokeValidation is set only for invalid account or card details, so the
				// pay-type screen opens in validation mode for exactly those cases.
				this.invokeValidation = true;
				errorPresent = true;
				validationError = getString(R.string.invalid_acc_info);
			}
			if (errorPresent == false && this.job.references != null)
			{
				// Check for the mandatory account references, if the account has any
				for(References ref : this.job.references)
				{
					if (ref.isValid() == false)
					{
						validationError = getString(R.string.mandatory_acc_refs_missing);
						errorPresent = true;
						break;
					}
				}
			}
		}
		if(SeldalioSharedApplication.getInstance().isCard3dSupported()==false && 
			this.job.paymentType==SeldalioDefs.PAYMENT_TYPE_CARD && errorPresent == false)
		{
				if(!this.job.card.isValid() && errorPresent == false)
				{
					this.invokeValidation = true;
					validationError = getString(R.string.invalid_card_details);
					errorPresent = true;
				}				
		}

		if (errorPresent == true)
		{
			SeldalioSharedAlertDialogFragment alertDialogFragment = null;
			
			// The count is cumulative since the last reset, not consecutive. Failures one and two
			// show a plain OK alert; the third shows OK and call and sets the count back to 0.
			validationErrCount++;
			if(validationErrCount >= this.CALL_ERR_COUNT)
			{
				validationErrCount=0;
				alertDialogFragment = SeldalioSharedAlertDialogFragment.instance(0, validationError, null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL,0);
				alertDialogFragment.setClickListener(this);
			}
			else
				alertDialogFragment = SeldalioSharedAlertDialogFragment.instance(0, validationError, null, SeldalioSharedAlertDialogFragment.BUTTON_OK,0);
			
			FragmentManager fragment_manager = this.getSupportFragmentManager();

			alertDialogFragment.show(fragment_manager,null);
			
		}
		return !errorPresent;
	}

	private void warnAndFinish()
	{
		// The answer goes to onAlertDialogDone, where yes goes home at goToHomeFrag and discards
		// the booking in progress.
		SeldalioSharedAlertDialogFragment alertDialogFragment = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.job_details_will_be_lost_continue), null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO,0);
		alertDialogFragment.setClickListener(this);
		
		FragmentManager fragment_manager = this.getSupportFragmentManager();

		alertDialogFragment.show(fragment_manager,null);
	}
	
	private void showQuoteButton()
	{
		// Despite its name, this never makes the quote button visible. It shows or hides the price
		// views and starts an automatic quote when the job is complete enough.
		if (SeldalioSharedApplication.getInstance().isQuoteSupported() == false)
		{
			buttonQuote.setVisibility(View.GONE);
			this.tvProQuotation.setVisibility(View.INVISIBLE);
			tvQuoteText.setVisibility(View.INVISIBLE);
			LOG.i("BOOKER", "INVALID: " + SeldalioSharedApplication.getInstance().isQuoteSupported());
		}
		else
		{
			this.tvProQuotation.setVisibility(View.VISIBLE);
			tvQuoteText.setVisibility(View.VISIBLE);
			
			boolean timeValid = true;

			// A job counts as incomplete when the pickup is invalid, a required dropoff is
			// missing, no payment type is set, or an advance limit exists while the pickup time is
			// empty. For example, a limit of 30 with an empty time gives no quote.
			if (SeldalioSharedApplication.getInstance().advanceTimeLimit() > 0 && job.pickuptime.length() == 0)
				timeValid = false;

			boolean dropoff = true;
			if (SeldalioSharedApplication.getInstance().isDestinationRequired() == true && this.job.dropoff.isValid() == false)
				dropoff = false;

			if (!this.job.pickup.isValid() || (dropoff == false) || job.paymentType == -1 || timeValid == false)
			{
				LOG.i("BOOKER", "INVALID: " + this.job.pickup.isValid() + " " + dropoff + " " + (job.paymentType != -1) + " " + timeValid);
				buttonQuote.setVisibility(View.GONE);
			}
			else
			{
				// Auto quotes need the auto_quote resource allowing them and the screen not to be
				// initialising. isAutoQuote keeps this quote's errors silent in onTaskComplete.
				if(this.isAutoQuoteAllowed && this.isInitialising == false && SeldalioSharedApplication.getInstance().isQuoteSupported() == true)
				{
					this.isAutoQuote = true;
					requestQuote();
				}
			}
		}
	}

	private void setQuotation()
	{
		// Runs only with quote support and a priceAvailable above PRICE_UNAVAILABLE. The price
		// label shows the price minus the voucher value to two decimals; for example, 20.00 with a
		// 5.00 voucher shows 15.00.
		if(SeldalioSharedApplication.getInstance().isQuoteSupported() == true && job.priceAvailable > SeldalioDefs.PRICE_UNAVAILABLE)
		{
			tvProQuotation.setClickable(false);
			boolean enableButton = canEnableBookButton();
			setReviewConfirmBtnState(enableButton);
			
			String formattedPrice = job.getFormattedPrice(this);

			double totalPrice;
			double quoteVal = job.price - job.voucherValue;
			String quoteValue = String.format("%.2f",quoteVal);

			String quoteAs;
			// The label reads fixed price for PRICE_EXACT, estimated price for at-least or
			// estimated prices, and "quote" otherwise. A surcharge adds an asterisk and makes the
			// label show the surcharge note when tapped.
			if(job.priceAvailable == SeldalioDefs.PRICE_EXACT)
				quoteAs = getString(R.string.fixed_price);
			else if(job.priceAvailable != SeldalioDefs.PRICE_ATLEAST && job.priceAvailable != SeldalioDefs.PRICE_ESTIMATED)
				quoteAs = getString(R.string.quote);
			else
				quoteAs = getString(R.string.estimated_price);
			
			if(job.priceAvailable != SeldalioDefs.PRICE_UNKNOWN)
			{
				this.tvProQuotation.setText(quoteValue);
				if (job.surcharge > 0.00)
				{
					quoteAs += "*";
					this.tvQuoteText.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							showSurchargeInfo();
						}
					});
				}
			}
			else
				this.tvProQuotation.setText(this.getString(R.string.not_available));
			
			this.tvQuoteText.setText(quoteAs);
			totalPrice = job.price;
			
			// At-least, estimated and unknown prices keep the plain confirm label. Other kinds
			// show the total from job.price, with negatives clamped to 0.00. For example, a price
			// of 20.00 reads as the book-with-total text plus the currency symbol and 20.00.
			if(job.priceAvailable == SeldalioDefs.PRICE_ATLEAST || job.priceAvailable == SeldalioDefs.PRICE_ESTIMATED || job.priceAvailable == SeldalioDefs.PRICE_UNKNOWN)
					buttonReviewConfirm.setText(this.getString(R.string.confirm_booking));							
			else
			{
				if (totalPrice <= 0.00)
					totalPrice = 0.00;

				buttonReviewConfirm.setText(getString(R.string.book_with_total) + ": " + getString(R.string.currency_sym) + String.format("%.2f",totalPrice));
			}					
		}
	}	
	
	private void showSurchargeInfo()
	{
		try
		{
			// When the resource text contains a %1 placeholder, it is formatted again with the
			// surcharge to two decimals. Any formatting failure is swallowed, and no toast
			// appears.
			String message = this.getString(R.string.surcharge_inc_in_price);
			if (message.contains("%1"))
				message = this.getString(R.string.surcharge_inc_in_price, String.format("%.2f",job.surcharge));
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP, 0, 100);
			toast.show();
		}
		catch(Exception e)
		{
		}
	}
	
	private void showBookedView()
	{
		// Pickup, a valid dropoff and every via are added to recents. Home then opens on the bookings
		// with the new job ID, so it can show the finished booking.
		int jid = job.jobid;
		Recents.getInstance().add(job.pickup);
		if(job.dropoff.isValid())
			Recents.getInstance().add(job.dropoff);
		
		
		// Vias are added to recents in index order, after the pickup and dropoff.
		int v_count = job.vias.getCount();
		if(v_count > 0)
		{
			for (int i = 0; i < v_count; i++)
				Recents.getInstance().add(job.vias.getAddress(i));
		}

		Intent intent = new Intent(this.getApplicationContext(),SeldalioSharedActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
		intent.putExtra("VIEW_JOB_DONE", jid);
		startActivity(intent);
		finish();
	}
	
	private void displayAlertWithCallOption(String strAlert,boolean hideNeedHelp)
	{

		// The alert offers OK and call, and this activity receives the answer, so a call tap
		// reaches contactTaxiCompany. hideNeedHelp hides the alert's need-help note.
		SeldalioSharedAlertDialogFragment alertDialogFragment = SeldalioSharedAlertDialogFragment.instance(0, strAlert, this.getString(R.string.error), SeldalioSharedAlertDialogFragment.BUTTON_OKCALL,0);
		if(hideNeedHelp)
			alertDialogFragment.SetHideNeedHelpMsg();
		alertDialogFragment.setClickListener(this);
		FragmentManager fragment_manager = this.getSupportFragmentManager();

		alertDialogFragment.show(fragment_manager,null);

	}
	
	private void displayAlertWithCabGuruOption(String strAlert,final String cabGuruLink)
	{

		// The message is shown as HTML, so the error and guru text appear as separate paragraphs.
		// Yes opens the link, and no just closes the dialog.
		SeldalioSharedAlertDialogFragment alertDialogFragment = SeldalioSharedAlertDialogFragment.instance(0, strAlert, null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO,0);
		alertDialogFragment.ShowHtmlText();
		alertDialogFragment.setClickListener(new AlertDialogListener()
		{
			
			@Override
			public void onAlertDialogDone(int id,int flags,int result)
			{
				if(result == SeldalioSharedAlertDialogFragment.ALERT_YES)
				{
					openCabguruLink(cabGuruLink);
				}
			}
		});
		FragmentManager fragment_manager = this.getSupportFragmentManager();

		alertDialogFragment.show(fragment_manager,null);
		
	}

	private void openCabguruLink(String link)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// The link opens in a separate task, so a viewer such as a browser does not sit on this
		// screen's back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		startActivity(intent);
	}
	
	private void manageVia(final boolean cameFromQuickSearch)
	{
		// With no vias yet, and not coming back from a search, the user goes straight to the
		// search to add the first via at index -1. Otherwise the full-screen via list dialog
		// opens, and its dismissal refreshes the via label and may request a quote.
		if(this.job.vias.getCount()==0 && !cameFromQuickSearch)
		{
			Intent search_intent = new Intent(this,SeldalioSharedQuickSearchActivity.class);
			search_intent.putExtra("REQ_CODE",this.REQ_QUICK_BOOK_VIA);
			search_intent.putExtra("VIA_INDEX", -1);
			search_intent.putExtra("VIA_TOTAL_COUNT", this.job.vias.getCount());
			
			search_intent.putExtra("SELECTED_VEH_TYPE", this.job.vehicleType);
			search_intent.putExtra("QUICK_BOOKING", true);

			startActivityForResult(search_intent,REQ_QUICK_BOOK_VIA);	
		}
		else
		{
			SeldalioSharedViaDialog viaDialog = new SeldalioSharedViaDialog(this, R.style.ViaDialogSlide,job,this.REQ_QUICK_BOOK_VIA);
			viaDialog.setCanceledOnTouchOutside(true);
			viaDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			LOG.i("BOOKER", "VIAS: " + this.job.vias.getCount() + " , PICKUP: " + this.job.vias.getPickup());
			viaDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(final DialogInterface dialog)
				{
					LOG.i("BOOKER", "onDismiss manageVia");
					setVias(false,cameFromQuickSearch);
				}
			});
			viaDialog.show();
		}
	}
	
	private void setVias(boolean isInit,boolean cameFromQuickSearch)
	{
		if(job != null && job.vias != null)
		{
			// The label shows the count followed by "via(s)" and is highlighted whenever any via
			// exists.
			int vCount = job.vias.getCount();
			String viaString =  getString(R.string.via);
			if(vCount > 0)
			{
				String viaText = "";
				if(vCount == 1)
					viaText = viaString + " " + job.vias.getAddress(0).toString();
				else
					viaText = getString(R.string.via_addresses);
				
				tvBookJobVia.setText(vCount + " via(s)");
				((TransitionDrawable) tvBookJobVia.getBackground()).startTransition(100);
				tvBookJobVia.setTextColor(this.getResources().getColor(R.color.SeldalioPrimaryColor));
			}
			else
			{
				tvBookJobVia.setText(R.string.add_via);
				((TransitionDrawable) tvBookJobVia.getBackground()).resetTransition();
				tvBookJobVia.setTextColor(this.getResources().getColor(R.color.SeldalioSecondaryColor));
			}
			
			// A quote is requested when the count changed outside initialisation, or after a
			// search that left the count unchanged, which means a via was edited in place. For
			// example, with viaCount 1 and via 0 replaced, the count stays 1 and the quote still
			// runs.
			if(((!isInit && vCount != viaCount) || (cameFromQuickSearch && vCount == viaCount)))
			{
				viaCount = vCount;
				showQuoteButton();
			}
		}
	}

	private void setReviewConfirmBtnState(boolean status)
	{
		buttonReviewConfirm.setEnabled(status);
		buttonReviewConfirm.setAlpha(status ? ALPHA_ENABLED_STATE : ALPHA_DISABLED_STATE);
	}


	private void resolveCardBookingStatus(boolean createdUrl, final boolean initialUrlLoaded, final long jobDatabaseId)
	{
		// Asks the server for the booking's payment status by uuid, plus the job id when one is
		// known. Any null, error or offline reply falls back to the card progress dialog.
		ResolveStatus resolveStatus = new ResolveStatus();

		resolveStatus.req.uuid = this.job.jobuuid;
		if (this.job.jobid > 0)
			resolveStatus.req.job = this.job.jobid;
		new JsonReqRespHandler(new AsyncTaskCompleteListener() {
			@Override
			public void onTaskComplete(String result) {
				LOG.i("BOOKER", "resolveCardBookingStatus result: " + result);

				ResolveStatus resolveStatus = new ResolveStatus();

				Object obj = resolveStatus.response(result);

				if (obj == null || resolveStatus.isErrorObj(obj) || resolveStatus.isOfflineObj(obj))
				{
					showCardProgressDialog(jobDatabaseId);
					return;
				}
				resolveStatus.resp = (ResolveStatus.ResolveStatusResponse) obj;

				try
				{
					// cancel reason 4: payment not authorised
					boolean isCardAuthorised = (resolveStatus.resp.status != null && resolveStatus.resp.status.get(0).cancelReason != SeldalioSharedCardPayProgressDialog.PUSH_NOTIF_CANCEL_REASON_CARD_DECLINED && resolveStatus.resp.resolve != null) ? resolveStatus.resp.resolve.get(0).isAuthorised() : false;

					// When the payment is authorised, the job is replaced by the one built from
					// the resolve reply. If a prompt was flagged, the user is offered to make the
					// card default; either way the bookings page follows.
					if (isCardAuthorised == true)
					{
						LOG.i("BOOKER", "resolveCardBookingStatus authorised");
						SeldalioSharedBookJobActivity.this.job = SeldalioSharedCardPayProgressDialog.updateResolveStatus(resolveStatus.resp);
						if (SeldalioSharedCardPayProgressDialog.promptCardDefault() == true)
						{
							SeldalioSharedCardPayProgressDialog.resetPromotCardFlag();
							promptMakeCardDefaultAndShowBookedView();
						}
						else
							showBookedView();
					}
					else
					{
						// When the payment is not authorised, a loaded payment page means the
						// result may still come, so the progress dialog waits for it. A page that
						// never loaded deletes the local booking row. Exceptions, such as empty
						// lists, are only logged.
						if (initialUrlLoaded == true)
							showCardProgressDialog(jobDatabaseId);
						else
							JobBookings.getInstance().delete((int)jobDatabaseId, true);
					}
				}
				catch(Exception e)
				{
					LOG.i("BOOKER", "Error in resolveCardBookingStatus on task complete " + e.getMessage());
				}


			}
		}).sendJSON(this, resolveStatus, true, null);
	}

	private void promptMakeCardDefaultAndShowBookedView()
	{
		final List<CreditCard> cards = DefaultSettings.getInstance().getSettings().cards;
		// The user is asked only when exactly one card is saved. Yes marks that card default and
		// saves the settings, and both answers go on to the bookings page.
		if (cards == null || cards.size() != 1)
		{
			this.showBookedView();
			return;
		}

		SeldalioSharedAlertDialogFragment alertDialogFragment = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.set_as_def_payment_type), null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO,0);
		alertDialogFragment.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener()
		{

			@Override
			public void onAlertDialogDone(int id,int flags,int result)
			{
				if(result == SeldalioSharedAlertDialogFragment.ALERT_YES)
				{
					cards.get(0).isDefault = true;
					DefaultSettings.getInstance().update();
				}
				SeldalioSharedBookJobActivity.this.showBookedView();
			}
		});
		alertDialogFragment.show(this.getSupportFragmentManager(),null);
	}

	private void showCardProgressDialog(long jobDatabaseId)
	{
		// Cancelled jobs and progress errors go on to the bookings page, the latter after a toast.
		// A declined card, or a status update to cancelled without authorisation, shows the
		// decline alert first, which then leads to the bookings page.
		seldalioSharedCardPayProgressDialog = new SeldalioSharedCardPayProgressDialog(this.job, new SeldalioSharedCardPayProgressDialog.ICardProgressDismissListener() {
			@Override
			public void OnProgressDismissed(SeldalioSharedCardPayProgressDialog.DISMISS_STATUS dismissStatus)
			{
				switch (dismissStatus)
				{
					case JOB_CANCELLED_OK:
					case JOB_CANCELLED_ERROR: showBookedView(); break;
					case PROGRESS_ERROR:
					{
						Toast.makeText(SeldalioSharedBookJobActivity.this, getString(R.string.error_in_connection), Toast.LENGTH_SHORT).show();
						showBookedView();
						break;
					}
					case JOB_STATUS_CARD_DECLINED:
					{
						displayAlert(SeldalioSharedBookJobActivity.this.getString(R.string.card_pay_declined), true);
						break;
					}
					case JOB_STATUS_UPDATED:
					{
						// cancelled: payment failed
						if (SeldalioSharedBookJobActivity.this.job.jobStatus.status == SeldalioDefs.STATUS_CANCELLED && SeldalioSharedBookJobActivity.this.job.authorised == false)
							displayAlert(SeldalioSharedBookJobActivity.this.getString(R.string.card_pay_declined), true);
						else
							showBookedView();
						break;
					}
				}
			}
		});
		seldalioSharedCardPayProgressDialog.show(getSupportFragmentManager(), "CARDPROGRESS");
	}

	private void displayAlert(String strAlert, final boolean showBookedDialog)
	{
		// The alert has a single OK button. When showBookedDialog is true, pressing OK goes on to
		// the bookings page; otherwise it only closes.
		SeldalioSharedAlertDialogFragment alertDialogFragment = SeldalioSharedAlertDialogFragment.instance(0, strAlert, null, SeldalioSharedAlertDialogFragment.BUTTON_OK,0);
		alertDialogFragment.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener()
		{
			@Override
			public void onAlertDialogDone(int id,int flags,int result) {
				if (showBookedDialog == true)
					showBookedView();
			}

		});
		FragmentManager fragment_manager = this.getSupportFragmentManager();

		alertDialogFragment.show(fragment_manager,null);
	}
	
/****************************** SERVER SYNC / VALIDATE LOGIN ******************/ 

	JsonReqRespHandler jsonRegistrationReqHandler;

	public void validateSession()
    {
		// Sends a Register request in the authenticate phase. The reply goes to
		// sessionVerificationListener, the same listener used by the login check.
		Register registrationRequest = new Register();
		registrationRequest.req.phase = SeldalioDefs.REG_PHASE_AUTHENTICATE;
		sessionVerificationListener registerVerificationListener = new sessionVerificationListener();
		jsonRegistrationReqHandler = new JsonReqRespHandler(registerVerificationListener);
		jsonRegistrationReqHandler.sendJSON(this,registrationRequest,getString(R.string.please_wait_message));
		registrationRequest.req.updatewithCurrent();

    }

	public void validateLogin()
	{
		// No new login check is sent while the login dialog is open. loginDialog is cleared only after
		// a successful login.
		if(loginDialog != null)
			return;
		Register registrationRequest = new Register();
		// Uses the login phase. On success, sessionVerificationListener resumes through
		// quoteOrBookeAfterLogin.
		registrationRequest.req.phase = SeldalioDefs.REG_PHASE_LOGIN;
		sessionVerificationListener registerVerificationListener = new sessionVerificationListener();
		jsonRegistrationReqHandler = new JsonReqRespHandler(registerVerificationListener);
		jsonRegistrationReqHandler.sendJSON(this,registrationRequest,getString(R.string.please_wait_message));
		registrationRequest.req.updatewithCurrent();
	}

	private void quoteOrBookeAfterLogin()
	{
		// quoteMode decides what to resume after login: false sends the booking again, true
		// re-runs the quote.
		if (quoteMode == false)
			bookJob();
		else
			requestQuote();
	}

	private void gotoRegistration()
	{
		// Registration opens with CLEAR_TOP and NEW_TASK. This activity does not call finish here.
		Intent registration_intent = new Intent(this.getApplicationContext(),SeldalioSharedRegistrationActivity.class);
		registration_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(registration_intent);
	}

	/**
	 * Null and error replies show a connection toast, and offline replies show an offline toast. A
	 * registration error above OK picks the blacklist, unknown-user, locked or failed-session
	 * handling. OK with an active user stores the reply and resumes; anything else goes to
	 * registration.
	 */
	private class sessionVerificationListener implements AsyncTaskCompleteListener
	{
		@Override
		public void onTaskComplete(String result)
		{
			Log.i("BOOKER","Session: "+result);
			Register validateSession = new Register();
			Object obj = validateSession.response(result);

			if (obj == null)
				Toast.makeText(SeldalioSharedBookJobActivity.this, getString(R.string.error_in_connection), Toast.LENGTH_LONG).show();
			else if (validateSession.isOfflineObj(obj) == true)
			{
				LOG.i("BOOKER", "SYSTEM OFFLINE");
				Toast.makeText(SeldalioSharedBookJobActivity.this, getString(R.string.system_offline), Toast.LENGTH_LONG).show();
			}
			else if (validateSession.isErrorObj(obj) == true)
			{
				Toast.makeText(SeldalioSharedBookJobActivity.this, getString(R.string.error_in_connection), Toast.LENGTH_LONG).show();
			}
			else
			{
				validateSession.resp = (Register.RegisterResponse)obj;
				if (validateSession.resp.registerError > SeldalioDefs.REG_ERROR_REGISTRATION_OK)
				{
					switch(validateSession.resp.registerError)
					{
						case SeldalioDefs.REG_ERROR_FAILED_USER_HAS_BEEN_BLACKLISTED:
							Toast.makeText(SeldalioSharedBookJobActivity.this, R.string.user_blacklisted, Toast.LENGTH_LONG).show();
							gotoRegistration();
							break;
						case SeldalioDefs.REG_ERROR_FAILED_USER_IS_UNKNOWN:
							gotoRegistration();
							break;
						case SeldalioDefs.REG_ERROR_FAILED_USER_LOCKED_PWD_TRIES_EXCEEDED:
							Toast.makeText(SeldalioSharedBookJobActivity.this, R.string.too_many_login_attempts, Toast.LENGTH_LONG).show();
							showLoginDialog();
							break;
						case SeldalioDefs.REG_ERROR_FAILED_USER_LOGIN_SESSION_FAILED:
							showLoginDialog();
							break;
						case SeldalioDefs.REG_ERROR_FAILED_USER_LOCKED:
							// A lock with a positive minute count shows that count in the toast
							// before the login dialog opens.
							if (validateSession.resp.lockedMins > 0)
								Toast.makeText(SeldalioSharedBookJobActivity.this, getString(R.string.user_locked, validateSession.resp.lockedMins), Toast.LENGTH_LONG).show();
							showLoginDialog();
							break;
					}
				}
				else if (validateSession.resp.registerError == SeldalioDefs.REG_ERROR_REGISTRATION_OK)
				{
					if (validateSession.resp.userStatus == SeldalioDefs.REG_USER_STATUS_ACTIVE)
					{
						validateSession.resp.updatewithCurrent();
						quoteOrBookeAfterLogin();
					}
					else
						gotoRegistration();
				}
				else
				{
					gotoRegistration();
				}
			}
		}
	}

	/**
	 * Non-null while the login dialog is showing. validateLogin and showLoginDialog both return at
	 * once while it is set, so only one login flow runs at a time.
	 */
	SeldalioSharedLoginDialog loginDialog = null;
	public void showLoginDialog()
	{
		if (loginDialog != null)
			return;
		LOG.i("BOOKER", "user session/login failed, showing login dialog");
		loginDialog= new SeldalioSharedLoginDialog(this, R.style.SeldalioAppCompat_AlertDialog, new SeldalioSharedLoginDialog.LoginDialogResponseListener()
		{
			public void OnLoginOk()
			{
				// The quote or booking resumes before the field is cleared. A session failure
				// during that request therefore cannot open a second dialog until this one is
				// gone.
				quoteOrBookeAfterLogin();
				loginDialog = null;
			}
		});
		loginDialog.show();

	}

	/********************************* Book Job *******************/
	
	private class BookJobAsyncListener implements AsyncTaskCompleteListener
    {
       	/**
       	 * Handles the booking reply. Failures set errorOccured and end with an alert. An access
       	 * error sets status -1 and ends silently after its own handling. Success stores the job
       	 * and goes on to payment or the bookings page.
       	 */
       	@Override
    	public void onTaskComplete(String result)
    	{
           	LOG.i("Booker", "Book :" + result);
           	boolean showSupportOption=false;
           	String message = "";
           	boolean errorOccured = false;
           	String cabguruLink=null;
           	String errorMessage=null;
           	boolean payNow = false;
           	int errorCode = 0;

           	SeldalioSharedBookJobActivity.this.setReviewConfirmBtnState(false);

           	Book book = new Book();
           	Object bookingObject = book.response(result);
           	
           	if (bookingObject == null)
           	{
           		LOG.i("Booker", "Book job NULL  object");
           		job.priceAvailable = SeldalioDefs.PRICE_UNAVAILABLE;
           		job.jobStatus.status=0;

	            // The handler records why the request failed. SSL and protocol failures set a
	            // message, while a connection timeout only shows a toast, so the generic
	            // unable-to-proceed message is used later.
	            if(jsonBookReqHandler.getExceptionId()==JsonReqRespHandler.EXCEPTION_SSL_CERT)
               	{
          			message=(getString(R.string.conn_server_failed)+"\n"+getString(R.string.ssl_problem));
               	}
	            else if(jsonBookReqHandler.getExceptionId()==JsonReqRespHandler.EXCEPTION_PROTOCOL)
               	{
               		message=(getString(R.string.conn_server_failed));

               	}
	            else if(jsonBookReqHandler.getExceptionId()==JsonReqRespHandler.EXCEPTION_CONNECTION)
	            {
	            	Toast.makeText(getApplicationContext(), R.string.timeout_check_booking, Toast.LENGTH_LONG).show();
	            }

           		errorOccured=true;

           	}
           	else if (book.isErrorObj(bookingObject) == true)
           	{
           		job.priceAvailable = SeldalioDefs.PRICE_UNAVAILABLE;
           		job.jobStatus.status=-1;
           		Verb.Error e = (Verb.Error) bookingObject;
           		// A plain error keeps its text on the job and takes the guru link and text for the
           		// alert.
           		job.error = e.error;
           		message = e.error;
           		cabguruLink = e.guruLink;
				errorMessage = e.guruText;
           		LOG.i("BOOKER", "BOOKING ERROR: " + message);
           		errorOccured=true;
           	}
			else if (book.isErrorCodeObj(bookingObject) == true)
			{
				errorOccured=true;
				job.priceAvailable = SeldalioDefs.PRICE_UNAVAILABLE;
				job.jobStatus.status=-1;
				Verb.ErrorCode ec = (Verb.ErrorCode)bookingObject;
				// An error code carries no message. Its code is checked later, so an invalid quote
				// token can lead to a new quote.
				errorCode = ec.errorCode;
				LOG.i("BOOKER", "BOOKING ERROR: ");
			}
           	else if (book.isOfflineObj(bookingObject) == true)
           	{
           		LOG.i("Booker", "Book Job - system is offline now");
           		job.priceAvailable = SeldalioDefs.PRICE_UNAVAILABLE;
           		job.jobStatus.status=-1;
           		Verb.Offline o = (Verb.Offline) bookingObject;
           		message = o.getOfflineMessage(SeldalioSharedBookJobActivity.this.getString(R.string.system_offline));
           		errorOccured=true;
           	}
           	else
           	{
           		book.resp = (Book.BookResponse) bookingObject;
           		// errorOccured is not set here, but status is -1, so the method ends without
           		// storing anything. ACCESS_SESSION_INVALID starts a login check, and since
           		// quoteMode is false a good login sends the booking again.
           		if (book.resp.access != SeldalioDefs.ACCESS_OK)
        		{
        			job.jobStatus.status=-1;
        			switch(book.resp.access)
        			{
        				case SeldalioDefs.ACCESS_BLACKLISTED:
        					message = SeldalioSharedBookJobActivity.this.getString(R.string.device_blacklisted) + " " + SeldalioSharedBookJobActivity.this.getString(R.string.company_name);
        					displayAlertWithCallOption(message,true);
        					break;

        				case SeldalioDefs.ACCESS_USER_NOT_ACTIVATED:
        					message = SeldalioSharedBookJobActivity.this.getString(R.string.user_not_activated);
        					displayAlertWithCallOption(message,true);
        					break;
        					
        				case SeldalioDefs.ACCESS_SESSION_INVALID:
        					SeldalioSharedBookJobActivity.this.validateLogin();
        					break;
        			}
				}
           		else
           		{

           			// On success, the job takes the server's price and job id, and the server's
           			// pickup, dropoff and vias when they are valid.
           			job.priceAvailable = book.resp.priceAvailable;
           			job.price = book.resp.price;
           			job.jobid = book.resp.jobID;
           			
           			if(book.resp != null && book.resp.pickup != null && book.resp.pickup.isValid())
           			{
           				job.pickup=book.resp.pickup;
           			}
           			if(book.resp != null && book.resp.dropoff != null && book.resp.dropoff.isValid())
           			{
           				job.dropoff=book.resp.dropoff;
           			}
           			if(book.resp != null && book.resp.via != null && book.resp.via.size() > 0 )
           			{
           				// The n-th via returned by the server is stored at via slot n.
           				for(int v=0; v < book.resp.via.size(); v++)
           				{
           					Address a=book.resp.via.get(v);
           					if(a!=null)
           						job.vias.setVia(v,a);
           				}
           			}
           			
           			// Status 1 marks the job booked. A card booking with 3D support and a payment
           			// URL instead gets status 0 and payNow, so it goes through the 3D payment
           			// dialog before the bookings page.
           			job.jobStatus.status=1;
           			
           			if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD)
           			{
						job.authorised = book.resp.authorised;
           				if(SeldalioSharedApplication.getInstance().isCard3dSupported() == true)
						{
							job.payID = book.resp.payID;
							if (book.resp.payUrl != null && book.resp.payUrl.length() > 0)
							{
								job.payUrl = book.resp.payUrl;
								payNow = true;
								job.jobStatus.status = 0;
							}
						}
           			}
           			if(book.resp.review != null)
           				job.review = book.resp.review;
           			Analytics.trackEvent(getString(R.string.aca_booking_wf_complete));
           		}
        	}


           	// Error display order: guru text first, shown as HTML with a link; then the
           	// invalid-quote code, which shows an expiry alert and requests a new quote; then the
           	// message with a call option. An empty message becomes the generic text with the
           	// need-help note hidden.
           	if(errorOccured==true)
           	{
           		if(book.resp.guruText != null && book.resp.guruText.trim().length() > 0)
           		{
           			cabguruLink = book.resp.guruLink;
					errorMessage = book.resp.guruText;
           		}

           		if(errorMessage != null && errorMessage.trim().length() > 0)
				{
					errorMessage = message + "<br/><br/>" + errorMessage;
					displayAlertWithCabGuruOption(errorMessage, cabguruLink);
				}
           		else if (errorCode == SeldalioDefs.QUOTE_JWT_INVALID) // stale quote
				{
					displayAlert(getString(R.string.quotation_expired), false);
					requestQuote();
				}
           		else
           		{
           			if(message.length() == 0)
           			{
           				message=(SeldalioSharedBookJobActivity.this.getString(R.string.unable_to_proceed)+ " "+ SeldalioSharedBookJobActivity.this.getString(R.string.company_name));
           				showSupportOption=true;
           			}

           			displayAlertWithCallOption(message,showSupportOption);
           		}
           		return;
           	}

           	// Only a status of 0 or 1 reaches this point. Status 0 is a card booking waiting for
           	// 3D payment, and status 1 is a confirmed booking.
           	if(job.jobStatus.status>-1)
           	{           
           		LOG.i("Booker", "Booked Time :" + job.bookedTime);
           		JobBookings jobBookings = JobBookings.getInstance();
				// The booking is stored, without the CVV that went with it, before the replaced job
				// is updated and before any payment step. The row ID returned is what the 3D dialog
				// and status check work with.
				job.card.cvv = "";
				int dbRowId = jobBookings.insert(job);

            	try
            	{
            		if(job.replaces > 0)
					{
						Job srcJob = null;
						int srcJobSourceIndex = -1;

						// Looks for the local row of the job being replaced by matching jobid
						// against job.replaces among the active jobs. srcJob keeps the last entry
						// examined even without a match, so srcJobSourceIndex above -1 is what
						// confirms a match.
						Map<Integer, Job> activeJobs =  jobBookings.getActiveJobs();
						for(Map.Entry<Integer, Job> jobs:activeJobs.entrySet())
						{
							srcJob = jobs.getValue();

							int sourceJobId = jobs.getKey();
							if(srcJob.jobid==job.replaces )
							{
								srcJobSourceIndex=sourceJobId;
								break;
							}
						}

						if(srcJob!=null && srcJobSourceIndex>-1)
						{
							// mark the replaced booking as cancelled
							srcJob.jobStatus.status=SeldalioDefs.STATUS_CANCELLED;
							jobBookings.update(srcJob,srcJobSourceIndex);
							
						}
					}
            	}
            	catch (Exception e)
            	{
            	    LOG.i("BOOKER", e.toString());
            	}

				// The 3D dialog gets the local row id. When it closes, resolveCardBookingStatus
				// asks the server whether the payment went through.
				if (payNow == true)
				{
					Analytics.trackEvent(getString(R.string.aca_booking_wf_cc_payment_init));
					final SeldalioShared3DSecureDialog seldalioShared3DSecureDialog = new SeldalioShared3DSecureDialog(job, dbRowId, new SeldalioShared3DSecureDialog.I3DPayment() {
						@Override
						public void On3DDialogClosed(boolean createdUrl, boolean pageLoaded, long jobDatabaseId)
						{
							resolveCardBookingStatus(createdUrl, pageLoaded, jobDatabaseId);
						}
					}, getString(R.string.card_3d_title));
					seldalioShared3DSecureDialog.show(SeldalioSharedBookJobActivity.this.getSupportFragmentManager(), "CARD3D");
				}
				else
					showBookedView();
           	}
    	}
    }

}
