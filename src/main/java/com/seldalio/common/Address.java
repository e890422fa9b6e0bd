package com.seldalio.common;

import java.io.Serializable;

/**
 * One address as the server sends it. address is the text as stored; premise is the house number
 * or name that toString puts in front of it.
 */
public class Address implements Serializable {
	private static final long serialVersionUID = -3034768398116328725L;

	public String address = "";
	public String premise = "";
	public double latitude;
	public double longitude;
	public String notes = "";
	public boolean isHome = false;
	public boolean numbered = false;

	public Address() {
	}

	public Address(Address other) {
		this(other, true);
	}

	/**
	 * A copy of other; its notes are copied only when withNotes is true.
	 */
	public Address(Address other, boolean withNotes) {
		this.address = other.address;
		this.premise = other.premise;
		this.latitude = other.latitude;
		this.longitude = other.longitude;
		this.notes = withNotes ? other.notes : "";
		this.isHome = other.isHome;
		this.numbered = other.numbered;
	}

	public boolean isValid() {
		return address != null && address.trim().length() > 0;
	}

	public boolean isNumbered() {
		return numbered;
	}

	/**
	 * Same text (premise included, ignoring case) at the same point.
	 */
	public boolean isEqualTo(Address other) {
		return other != null && toString().equalsIgnoreCase(other.toString())
				&& latitude == other.latitude && longitude == other.longitude;
	}

	/**
	 * The address text as stored.
	 */
	public String toStringNoPremise() {
		return address == null ? "" : address;
	}

	/**
	 * The address text with its premise in front, unless the text already starts with it.
	 */
	@Override
	public String toString() {
		String text = toStringNoPremise();
		if (premise == null || premise.length() == 0 || text.startsWith(premise + " "))
			return text;
		return premise + " " + text;
	}
}
