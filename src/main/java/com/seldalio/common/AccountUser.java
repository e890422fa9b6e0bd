package com.seldalio.common;

import java.io.Serializable;

/**
 * The account a job is charged to, with the credentials that the server verifies.
 */
public class AccountUser implements Serializable {
	private static final long serialVersionUID = 6201338874312716547L;

	public String account = "";
	public String username = "";
	public String password = "";

	public boolean isValid() {
		return account != null && account.length() > 0 && username != null && username.length() > 0
				&& password != null && password.length() > 0;
	}
}
