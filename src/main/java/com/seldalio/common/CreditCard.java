/*
 * Holds a payment card's fields as strings and derives display forms from them. The pan field can
 * carry two parts joined by '¦': getPan returns the part before it and getToken returns the part
 * after it minus its first character, so the token field is refreshed from pan only by updateToken
 * or the copy constructor. Masking works on the raw pan field, while getLastFourDigits chooses the
 * raw or the split form.
 */
package com.seldalio.common;

import com.seldalio.conf.SeldalioDefs;

import java.io.Serializable;

public class CreditCard implements Serializable {
	private static final long serialVersionUID = 3390693113945984059L;

	public String pan;
	public String expiry;
	public String cvv;
	public String address;
	public String postcode;
	public String issueDate;
	public String issueNumber;
	public String token;
	public boolean isDefault = false;

	public CreditCard() {
		this.reset();
	}
	public CreditCard(CreditCard other) {
		this.pan = other.pan;
		this.expiry = other.expiry;
		this.cvv = other.cvv;
		this.address = other.address;
		this.postcode = other.postcode;		
		this.issueDate = other.issueDate;
		this.issueNumber = other.issueNumber;
		// The token is rebuilt from the other card's pan rather than copied from its token field,
		// so a token set directly on other is not carried over.
		this.token = other.getToken();
		this.isDefault = other.isDefault;
	}
	public void reset() {
		this.token = "";
		this.issueNumber = "";
		this.issueDate = "";
		this.postcode = "";
		this.address = "";
		this.expiry = "";
		this.cvv = "";
		this.pan = "";
		this.isDefault = false;
	}

	public String getPan() {
		// For the returned pan, take only the part before '¦'.
		if (pan.contains("¦"))
			return pan.split("¦")[0];
		else
			return "";
	}

	public boolean isPanEquals(String p) {
		return pan.equalsIgnoreCase(p);
	}

	public String getToken() {
		// For the returned token, take the part after '¦' without its first character.
		if (pan.contains("¦"))
			return pan.split("¦")[1].substring(1);
		else
			return "";
	}

	public String getDisplayString(boolean showFullPan) {
		String p;
		if (showFullPan)
			p = getPan();
		else
			p = getMaskedPan();
		if (expiry != null && expiry.length() > 0) 
			return (p + "\t\t" + expiry);
		else
			return p;
	}

	/**
	 * Shows the last eight characters of the split pan plus the expiry; with no '¦' it falls back
	 * to the masked raw pan, and eight characters or fewer give an empty string.
	 */
	public String getDisplyString() {
		String p = getPan();
		if (p.length() <= 0) p = getMaskedPan();
		if (p.length() > 8) 
			return (p.substring(p.length() - 8) + " " + expiry);
		else
			return "";
	}

	public String getMaskedCVV() {
		if (cvv == null)
			return "";
		return cvv.replaceAll(".", "x");
	}

	public String getMaskedPan() {
		if (pan == null || pan.length() <= 4)
			return "";
		// For pan "12345678", offset is 4 and the result is "xxxx5678".
		int offset = pan.length() - 4;
		String mask =  new String(new char[offset]).replace("\0", "x");
		return (mask + pan.substring(offset));
	}

	public String getLastFourDigits() {
		boolean version5 = false;
		try {
			// Only the existence of this public field matters; its value is never read.
			if (SeldalioDefs.class.getField("BOOK_JOB_VERSION") != null) version5 = true;
		}
		catch (java.lang.NoSuchFieldException e) {}
		String p;
		if (version5)
			p = getPan();
		else
			p = pan;
		if (p == null || p.length() <= 4)
			return "";
		int offset = p.length() - 4;
		return p.substring(offset);
	}

	public void updateToken() {
		token = getToken();
	}

	public boolean isValid() {
		return (pan.length() != 0 && expiry.length() != 0);
	}
}
