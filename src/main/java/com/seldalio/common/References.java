package com.seldalio.common;

import java.io.Serializable;

/**
 * One account reference: its name, the value entered for it and whether a value is required.
 */
public class References implements Serializable {
	private static final long serialVersionUID = -1186398306367542718L;

	public String reference = "";
	public String refValue = "";
	public boolean mandatory = false;

	public boolean isValid() {
		return !mandatory || (refValue != null && refValue.trim().length() > 0);
	}
}
