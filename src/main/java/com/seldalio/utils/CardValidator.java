package com.seldalio.utils;

import java.util.Calendar;

/**
 * Checks of the card details the passenger types: number (Luhn), expiry and issue dates as
 * MM/YY, security code, issue number and billing address and postcode.
 */
public class CardValidator {

	/**
	 * 13 to 19 digits passing the Luhn check.
	 */
	public static boolean validateCardNum(String pan) {
		if (pan == null || !pan.matches("\\d{13,19}"))
			return false;
		int sum = 0;
		boolean twice = false;
		for (int i = pan.length() - 1; i >= 0; i--) {
			int d = pan.charAt(i) - '0';
			if (twice) {
				d *= 2;
				if (d > 9)
					d -= 9;
			}
			sum += d;
			twice = !twice;
		}
		return sum % 10 == 0;
	}

	public static boolean isValidMMYYFormat(String date) {
		return date != null && date.matches("(0[1-9]|1[0-2])/\\d\\d");
	}

	/**
	 * An MM/YY expiry is good through its whole month.
	 */
	public static boolean validateCardExpDate(String date) {
		return isValidMMYYFormat(date) && months(date) >= thisMonth();
	}

	public static boolean validateCardCVV(String cvv) {
		return cvv != null && cvv.matches("\\d{3,4}");
	}

	public static boolean validateIssueNum(String issueNum) {
		return issueNum != null && issueNum.matches("\\d{1,2}");
	}

	/**
	 * An MM/YY issue date not later than this month.
	 */
	public static boolean validateCardIssueDate(String date) {
		return isValidMMYYFormat(date) && months(date) <= thisMonth();
	}

	public static boolean validateBillingAddress(String address) {
		return address != null && address.trim().length() > 0;
	}

	public static boolean validateBillingPostCode(String postcode) {
		return postcode != null && postcode.trim().length() > 0;
	}

	private static int months(String mmyy) {
		return (2000 + Integer.parseInt(mmyy.substring(3))) * 12 + Integer.parseInt(mmyy.substring(0, 2)) - 1;
	}

	private static int thisMonth() {
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH);
	}
}
