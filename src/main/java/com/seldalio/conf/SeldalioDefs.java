/*
 * Holds the constants shared across the app: tab tags, fragment positions, job status and payment
 * codes, database table and column names, registration phases, error codes and access codes, price
 * types, and timing and size limits. Many fields are public static but not final, so other code
 * can change them at runtime. FavAddress.isMaxLimitReached reads FAV_ADDRESS_MAX_LIMIT, and the
 * two location intervals start at 0 because they have no initializer. Each database store uses the
 * same string for its table name and its column name.
 */
package com.seldalio.conf;

public class SeldalioDefs 
{
	public static final String SETTINGS_TAB_TAG = "SETTINGS";
	public static final String BOOKINGS_TAB_TAG = "BOOKINGS";
	public static final String FAVS_TAB_TAG = "FAVS";
	public static final String WELCOME_TAB_TAG = "WELCOME";
	public static final String ABOUT_TAB_TAG = "ABOUT";
	
	/**
	 * Fragment positions run from 0 to 4 and must stay distinct and below TOTAL_NO_OF_FRAGS of 5.
	 */
	public static int FRAG_POS_HOME = 0;
	public static int FRAG_POS_PREV_BOOKINGS = 1;
	public static int FRAG_POS_FAV_ADD = 2;
	public static int FRAG_POS_SETTINGS = 3;
	public static int FRAG_POS_ABOUT = 4;
	public static final int TOTAL_NO_OF_FRAGS = 5;
	/**
	 * Read by FavAddress.isMaxLimitReached; being non-final, it can be changed at runtime.
	 */
	public static int FAV_ADDRESS_MAX_LIMIT = 50;
	
	public static final int QUOTE_JWT_INVALID = 72;
		
	/**
	 * Job status codes run in sequence from 0 to 7.
	 */
	public static final int STATUS_UNKNOWN		= 0;
	public static final int STATUS_WAITING		= 1;
	public static final int STATUS_ONHOLD		= 2;
	public static final int STATUS_ACCEPTED		= 3;
	public static final int STATUS_ARRIVED		= 4;
	public static final int STATUS_POB			= 5;
	public static final int STATUS_COMPLETE		= 6;
	public static final int STATUS_CANCELLED	= 7;
	/**
	 * Payment types start at 0 because Settings.def_payment_type uses -1 to mean no default
	 * chosen.
	 */
	public final static int PAYMENT_TYPE_CASH = 0;
	public final static int PAYMENT_TYPE_CARD = 1;
	public final static int PAYMENT_TYPE_ACCOUNT = 2;
	
	/**
	 * Each column name equals its table name; FavAddress and UserInfo pass these pairs to
	 * DatabaseHelper.
	 */
	public final static String COLUMN_JOB_BOOKINGS = "JobBookings";
	public final static String COLUMN_FAV_ADDRESS = "FavAddress";
	public final static String COLUMN_USER_INFO = "UserInfo";
	public final static String COLUMN_DEF_SETTINGS = "DefSettings";
	
	public final static String TABLE_JOB_BOOKINGS = "JobBookings";
	public final static String TABLE_FAV_ADDRESS = "FavAddress";
	public final static String TABLE_USER_INFO = "UserInfo";
	public final static String TABLE_DEF_SETTINGS = "DefSettings";
	
	/**
	 * Name of a shared-preferences file, separate from the one Recents uses.
	 */
	public static final String GLOBAL_PREF_FILE = "gprefs";
	public static final String INTENT_ID_HOME_ADD_UPDATE_FAVS = "HomeAddUpdateFavsIntent";
	public static final String INTENT_ID_HOME_ADD_UPDATE_SETTINGS = "HomeAddUpdateSettingsIntent";
		
	public static final String LIBRARY_VERSION = "24.0 17-10-2017 (Release Build 3.2)";
	public static final String DEVICE_TYPE = "AndroidPhone";
	public static final String BOOK_JOB_VERSION = "1.0";
	public static final String LOCATION_VERSION = "1.0";
	
	public static final boolean USE_LEGACY_URL = false;

	public static final boolean USE_HASH_PROTOCOL = true;
	public static final String SMART_SERVER_ISAPI_DLL = "SmartSrvISAPI.dll";
	
	/*======== Registration Routines====**/
	public final static int REG_USER_STATUS_UNKNOWN = 0;
	/**
	 * Account status codes follow unknown at 0 and run to 5.
	 */
	public final static int REG_USER_STATUS_REFFERED = 1;
	public final static int REG_USER_STATUS_REGISTERED = 2;
	public final static int REG_USER_STATUS_ACTIVE = 3;
	public final static int REG_USER_STATUS_LOCKED = 4;
	public final static int REG_USER_STATUS_BLACKLISTED = 5;
	
	/**
	 * Registration phases run from 0 to 7.
	 */
	public final static int REG_PHASE_NEW_REGISTRATION = 0;
	public final static int REG_PHASE_RE_REGISTRATION = 1;
	public final static int REG_PHASE_VER_CODE_RECEIVED = 2;
	public final static int REG_PHASE_MODIFY_DETAILS = 3;
	public final static int REG_PHASE_LOGIN = 4;
	public final static int REG_PHASE_FORGOTTEN_PWD = 5;
	public final static int REG_PHASE_CHANGE_PWD = 6;
	public final static int REG_PHASE_AUTHENTICATE = 7;
	
	/**
	 * Here 0 is an unknown failure and 1 is success, so a zero result must not be read as success.
	 */
	public final static int REG_ERROR_UNKNOWN_FAILURE = 0;
	public final static int REG_ERROR_REGISTRATION_OK = 1;
	public final static int REG_ERROR_FAILED_CODE_INCORRECT = 2;
	public final static int REG_ERROR_FAILED_PHONE_EXISTS = 3;
	public final static int REG_ERROR_FAILED_EMAIL_EXISTS = 4;
	public final static int REG_ERROR_FAILED_REG_COUNT_EXCEEDED = 5;
	public final static int REG_ERROR_FAILED_PHONE_NUM_NOT_VALID = 6;
	public final static int REG_ERROR_FAILED_EMAIL_ADD_NOT_VALID = 7;	
	public final static int REG_ERROR_FAILED_USER_HAS_BEEN_BLACKLISTED = 8;
	public final static int REG_ERROR_FAILED_USER_IS_UNKNOWN = 9;
	public final static int REG_ERROR_FAILED_USER_LOCKED_PWD_TRIES_EXCEEDED = 10;
	public final static int REG_ERROR_FAILED_USER_LOGIN_SESSION_FAILED = 11;
	public final static int REG_ERROR_FAILED_TOO_MANY_VERIFICATION = 12;
	public final static int REG_ERROR_FAILED_USER_LOCKED = 13;	
	
	//===========ACCESS CODES===========
	public static final int ACCESS_OK = 0;
	/**
	 * Access results follow ACCESS_OK at 0; every non-zero value names a reason for refusal.
	 */
	public static final int ACCESS_OFFLINE = 1;
	public static final int ACCESS_ACC_INVALID = 2;
	public static final int ACCESS_BLACKLISTED = 3;
	public static final int ACCESS_USER_NOT_ACTIVATED = 4;
	public static final int ACCESS_SESSION_INVALID = 5;
	
	//==============Fav Destinations======================================================================
	public static int ADDRESS_TEXT_MATCH_LIMIT = 25;
	
	//=================================PRICE TYPES===============================================
	public final static int 	PRICE_UNAVAILABLE = -1;
	/**
	 * Price type codes follow PRICE_UNAVAILABLE at -1 and run from 0 to 4.
	 */
	public final static int 	PRICE_UNKNOWN = 0;
	public final static int 	PRICE_EXACT = 1;
	public final static int 	PRICE_ATLEAST = 2;
	public final static int 	PRICE_ERROR = 3;
	public final static int 	PRICE_ESTIMATED = 4;
	
	//=================================GPS CONSTANTS===============================================
	public static int LOCATION_UPDATE_DISTANCE_INTERVAL_METERS; 
	/**
	 * Both location intervals have no initializer, so they stay 0 until something else assigns
	 * them.
	 */
	public static int LOCATION_UPDATE_TIME_INTERVAL_MILLISECS;
	
	/**
	 * Interval in minutes, not milliseconds like the timeouts below.
	 */
	public static int SERVER_SYNC_INTERVAL_MINS = 60;
	
	public static double GPS_SEARCH_ACCURACY_PRECISION_METERS = 200;	//find a location within metres
	public static int GPS_SEARCH_TIMEOUT_INTERVAL_MILLISECS = 12000;	//gps should fail after millisecs

	//==================================Communication Reqlated =================================================
	public static int CONN_TIMEOUT_MILLISECS = 45000;
	/**
	 * Socket timeouts in milliseconds: the short one matches the 45000 ms connection timeout, and
	 * the long one of 360000 is six minutes.
	 */
	public static int SHORT_SO_TIMEOUT_MILLISECS = 45000;
	public static int LONG_SO_TIMEOUT_MILLISECS = 360000;
	
	//*****************Favorites Constants**************
	public static int FAV_ADD_LABEL_LENGTH = 30;
}
