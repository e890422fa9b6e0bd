/*
 * Serializable user record holding session, contact details, password, id and the marketing-email
 * preference. The constructor sets the strings to empty and userID to 0. IsUserValid gives a
 * yes/no check, while isUserInfoMissing returns bit flags naming each missing piece.
 */
package com.seldalio.conf;

import java.io.Serializable;

public class User implements Serializable
{
	public static final int MISSING_NAME = 1;
	/**
	 * The flags are the distinct bits 1, 2, 4 and 8, so they can be summed and tested with &.
	 */
	public static final int MISSING_PHONE = MISSING_NAME << 1;
	public static final int MISSING_EMAIL = MISSING_NAME << 2;
	public static final int MISSING_USER_ID = MISSING_NAME << 3;
	

	private static final long serialVersionUID = 5573980614673219536L;
		
	public String session;
	public String email;
	public String phone;
	public String name;
	public String password;
	public int userID;	
	private boolean allowMarketingEmail;
	
	public User()
	{
		userID = 0;
		allowMarketingEmail = false;
		email = "";
		phone = "";
		name = "";
		password = "";
	}
	/**
	 * Unlike isUserInfoMissing, this also requires a password and ignores userID; it expects
	 * non-null fields, and a null one throws NullPointerException.
	 */
	public boolean IsUserValid()
	{
		return (name.length() > 0 && phone.length() > 0 && email.length() > 0  && password.length() > 0 );
	}
	/**
	 * Example: an empty email and a userID of 0 give 4 + 8 = 12, while a complete user gives 0;
	 * null strings count as missing.
	 */
	public int isUserInfoMissing()
	{
		int resultVal = 0;
		
		if(name == null || name.length() == 0)
			resultVal += MISSING_NAME;
		if(phone == null || phone.length() == 0)
			resultVal += MISSING_PHONE;
		if(email == null || email.length() == 0)
			resultVal += MISSING_EMAIL;
		if(userID <= 0)
			resultVal += MISSING_USER_ID;
		return resultVal;
	}
	public boolean getAllowMarketingEmails()
	{
		return allowMarketingEmail;			
	}
	public void setAllowMarketingEmails(final boolean value)
	{
		allowMarketingEmail = value;		
	}
}
