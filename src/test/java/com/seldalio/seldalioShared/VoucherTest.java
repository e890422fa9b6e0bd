/*
 * Tests the voucher list screen in both of its modes. Opened from the pay type screen, it checks
 * the field errors, adds two vouchers and removes one through the confirm alert. Opened with
 * PAYMENT_MODE, it checks that picking a row or pressing none finishes the screen with result code
 * 1 and the voucherID and voucherVal extras.
 */
package com.seldalio.seldalioShared;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

public class VoucherTest extends ScreenTestBase {
	/**
	 * Fills both fields and presses add. The screen's own checks decide whether the voucher is
	 * kept.
	 */
	private static void add(SeldalioSharedVoucher screen, String number, String value) {
		type(screen, R.id.editTextVoucherNumber, number);
		type(screen, R.id.editTextVoucherValue, value);
		click(screen, R.id.buttonVoucherAdd);
	}

	private static void pick(SeldalioSharedVoucher screen, int row) {
		ListView list = (ListView) screen.findViewById(R.id.listViewVouchers);
		// populateItems lays out the rows, so that getChildAt(row) gives a view that
		// performItemClick can use.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(row), row, row);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void addedVoucherIsPickedForThePayment() {
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		assertFalse(app.isVoucherAvailable());
		// From the pay type screen: the list to add and remove.
		SeldalioSharedPayTypeActivity payType = start(SeldalioSharedPayTypeActivity.class, "PAY_TYPE", 0, "LOAD_DEF_SET", true);
		click(payType, R.id.voucher_button);
		Intent intent = shadowOf(payType).getNextStartedActivity();
		SeldalioSharedVoucher screen = org.robolectric.Robolectric.buildActivity(SeldalioSharedVoucher.class, intent).setup().get();
		// An empty number and a non-numeric value should each set an error on their own field.
		add(screen, "", "abc");
		assertEquals(text(R.string.invalid_voucher_number), error(screen, R.id.editTextVoucherNumber));
		assertEquals(text(R.string.invalid_voucher_value), error(screen, R.id.editTextVoucherValue));
		add(screen, "5002", "5.00");
		add(screen, "5001", "2.50");
		assertTrue(app.isVoucherAvailable());
		// The voucher that stays is 5001 at £2.50, as the PAYMENT_MODE list below shows, so the
		// row removed here is 5002.
		pick(screen, 0);
		press(alert(text(R.string.remove_voucher)), BUTTON_POSITIVE);
		// Outside PAYMENT_MODE, removing a voucher leaves the screen open.
		assertFalse(screen.isFinishing());
		assertEquals(1, ((ListView) screen.findViewById(R.id.listViewVouchers)).getCount());

		// From the booking: PAYMENT_MODE picks one.
		screen = start(SeldalioSharedVoucher.class, "PAYMENT_MODE", true);
		assertEquals("£2.50, voucher 5001", ((ListView) screen.findViewById(R.id.listViewVouchers)).getItemAtPosition(0));
		pick(screen, 0);
		assertEquals(1, shadowOf(screen).getResultCode());
		assertEquals(5001, shadowOf(screen).getResultIntent().getIntExtra("voucherID", 0));
		// voucherVal travels as text, so it is parsed before comparing, and delta 0 asks for an
		// exact match.
		assertEquals(2.5, Double.parseDouble(shadowOf(screen).getResultIntent().getStringExtra("voucherVal")), 0);

		screen = start(SeldalioSharedVoucher.class, "PAYMENT_MODE", true);
		click(screen, R.id.buttonVoucherNone);
		assertEquals(1, shadowOf(screen).getResultCode());
		// The default of -1 shows that a voucherID of 0 was really put in the result rather than
		// left out.
		assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("voucherID", -1));
		assertEquals(0, Double.parseDouble(shadowOf(screen).getResultIntent().getStringExtra("voucherVal")), 0);
	}
}
