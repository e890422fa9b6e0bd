package com.seldalio.verbs;

import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;

/**
 * Registration and login (SeldalioDefs.REG_PHASE_*). The request starts with the current user's
 * details; the reply carries registerError, the user's status and a new session.
 */
public class Register extends Verb
{
	public class RegisterRequest
	{
		public int phase;
		public int userID;
		public String session;
		public String name;
		public String email;
		public String phone;
		public String password;

		RegisterRequest()
		{
			updatewithCurrent();
		}

		/**
		 * Copies the current user's details into this request.
		 */
		public void updatewithCurrent()
		{
			User user = UserInfo.getInstance().getUser();
			userID = user.userID;
			session = user.session;
			name = user.name;
			email = user.email;
			phone = user.phone;
			password = user.password;
		}
	}
	public RegisterRequest req = new RegisterRequest();

	public class RegisterResponse
	{
		public int registerError;
		public int userStatus;
		public int lockedMins;
		public int userID;
		public String session;

		/**
		 * Stores the user's id and session from this reply in UserInfo and saves them.
		 */
		public void updatewithCurrent()
		{
			User user = UserInfo.getInstance().getUser();
			user.userID = userID;
			user.session = session;
			UserInfo.getInstance().update();
		}
	}
	public RegisterResponse resp = new RegisterResponse();

	public Register()
	{
		super("register");
	}

	public Object response(String value)
	{
		return GetObject(value,RegisterResponse.class);
	}

	@Override
	public String request()
	{
		return JSONString(req);
	}
}
