/*
 * Tests the account and card entry screens and the CardValidator rules they use. account fills the
 * three account fields and presses OK. With LOAD_DEF_SET true a verified account is saved to the
 * default settings as payment type 2; with false it goes onto the current job only. The card
 * screen marks each bad field with an error and shows an alert, then puts a valid card on the job
 * and offers to save it as the default. cardRules calls the validator directly and builds this,
 * last and next month as MM/YY, so the date checks pass whenever they run.
 */
package com.seldalio.seldalioShared;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;
import com.seldalio.job.Job;
import com.seldalio.utils.CardValidator;

import org.junit.Test;

import java.util.Calendar;

public class PaymentDetailsTest extends ScreenTestBase {
	/**
	 * Starts the account screen in the given mode, types all three fields and presses OK; the
	 * caller then checks errors, alerts or the finished result.
	 */
	private static SeldalioSharedPaymentAccount account(boolean defaults, String acc, String user, String pwd) {
		SeldalioSharedPaymentAccount screen = start(SeldalioSharedPaymentAccount.class, "LOAD_DEF_SET", defaults);
		type(screen, R.id.editTextAccNumber, acc);
		type(screen, R.id.editTextAccUserName, user);
		type(screen, R.id.editTextAccPassword, pwd);
		click(screen, R.id.okButton);
		return screen;
	}

	@Test
	public void accountScreenVerifiesAndSavesOrPutsOnTheJob() throws Exception {
		// A blank user name and a password of only a space each get their own error, while the
		// account number gets none.
		SeldalioSharedPaymentAccount screen = account(true, "ACME", "", " ");
		assertNull(error(screen, R.id.editTextAccNumber));
		assertEquals(text(R.string.invalid_acc_user_name), error(screen, R.id.editTextAccUserName));
		assertEquals(text(R.string.invalid_acc_pwd), error(screen, R.id.editTextAccPassword));
		type(screen, R.id.editTextAccUserName, "a");
		assertNull("typing clears the error", error(screen, R.id.editTextAccUserName));
		assertFalse(screen.isFinishing());

		// Valid credentials are checked with the server before the screen finishes, so the test
		// waits for it and then expects result code 1.
		Activity done = account(true, "ACME", "ann", "secret");
		waitFor(done::isFinishing);
		assertEquals(1, shadowOf(done).getResultCode());
		// Reloads the settings so the asserts check what was saved: type 2, the three credentials,
		// and the server's references held by the application.
		forget("com.seldalio.conf.DefaultSettings");
		Settings s = DefaultSettings.getInstance().getSettings();
		assertEquals(2, s.def_payment_type);
		assertEquals("ACME", s.acc_name);
		assertEquals("ann", s.acc_user_name);
		assertEquals("secret", s.acc_user_pwd);
		assertEquals("Order number", SeldalioSharedApplication.getInstance().getAccRefs().get(0).reference);

		// The stored account name is blanked first, so the last assert can show that job mode did
		// not write to the settings.
		Job job = new Job();
		SeldalioSharedApplication.getInstance().setCurrentJob(job);
		s.acc_name = "";
		DefaultSettings.getInstance().update();
		Activity onJob = account(false, "ACME", "ann", "secret");
		waitFor(onJob::isFinishing);
		assertEquals("ACME", job.user.account);
		assertEquals("secret", job.user.password);
		assertEquals("Department", job.references.get(1).reference);
		forget("com.seldalio.conf.DefaultSettings");
		assertEquals("job mode leaves the settings", "", DefaultSettings.getInstance().getSettings().acc_name);
	}

	@Test
	public void refusedAccountOffersToTryAgain() {
		// A refused account brings up a try-again alert: yes leaves the screen open for edits, no
		// closes it with RESULT_CANCELED.
		SeldalioSharedPaymentAccount screen = account(false, "ACME", "ann", "wrong");
		press(alert(text(R.string.invalid_acc_details_try_again)), BUTTON_POSITIVE);
		assertFalse(screen.isFinishing());
		click(screen, R.id.okButton);
		press(alert(text(R.string.invalid_acc_details_try_again)), BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void cardScreenShowsErrorsThenPutsTheCardOnTheJob() throws Exception {
		Job job = new Job();
		SeldalioSharedApplication.getInstance().setCurrentJob(job);
		SeldalioSharedPaymentCard screen = start(SeldalioSharedPaymentCard.class, "LOAD_DEF_SET", false);
		// Three fields are bad here (the number fails the validator, 01/20 is a past expiry, the
		// CVV has two digits), while address and postcode are valid and get no error.
		type(screen, R.id.editTextCardNum, "4111111111111112");
		type(screen, R.id.editTextCardExpDate, "01/20");
		type(screen, R.id.editTextCardCvv, "12");
		type(screen, R.id.editTextCardBillAdd, "12 Mill Lane");
		type(screen, R.id.editTextCardBillPostCode, "AS1 2MB");
		click(screen, R.id.okButton);
		assertEquals(text(R.string.invalid_card_num), error(screen, R.id.editTextCardNum));
		assertEquals(text(R.string.invalid_exp_date), error(screen, R.id.editTextCardExpDate));
		assertEquals(text(R.string.invalid_card_cvv), error(screen, R.id.editTextCardCvv));
		assertNull(error(screen, R.id.editTextCardBillAdd));
		// The try-again alert comes after the field errors; yes keeps the screen open with its
		// fields as typed.
		press(alert(text(R.string.invalid_card_details_try_again)), BUTTON_POSITIVE);
		assertFalse(screen.isFinishing());

		// Only the three bad fields are typed again; the address and postcode from before are
		// kept, as the postcode on the job shows.
		type(screen, R.id.editTextCardNum, "4111111111111111");
		type(screen, R.id.editTextCardExpDate, "12/99");
		type(screen, R.id.editTextCardCvv, "123");
		click(screen, R.id.okButton);
		assertEquals("4111111111111111", job.card.pan);
		assertEquals("12/99", job.card.expiry);
		assertEquals("AS1 2MB", job.card.postcode);
		// Yes to save_card_as_default stores the card as default payment type 1 without its CVV,
		// as the checks below show.
		press(alert(text(R.string.save_card_as_default)), BUTTON_POSITIVE);
		assertEquals(1, shadowOf(screen).getResultCode());
		forget("com.seldalio.conf.DefaultSettings");
		Settings s = DefaultSettings.getInstance().getSettings();
		assertEquals(1, s.def_payment_type);
		assertEquals("4111111111111111", s.card.pan);
		assertEquals("the CVV is not stored", "", s.card.cvv);

		// The next booking's job takes that card; the stored card comes back masked, OK keeps its
		// real number, and the CVV is asked for again.
		SeldalioSharedApplication.getInstance().setCurrentJob(job = new Job());
		// Setting a new current job copies the stored default card onto it.
		assertEquals("4111111111111111", job.card.pan);
		screen = start(SeldalioSharedPaymentCard.class, "LOAD_DEF_SET", true);
		// The stored card comes back as twelve x followed by the last four digits.
		assertEquals("xxxxxxxxxxxx1111", ((android.widget.TextView) screen.findViewById(R.id.editTextCardNum)).getText().toString());
		type(screen, R.id.editTextCardExpDate, "11/98");
		type(screen, R.id.editTextCardCvv, "456");
		click(screen, R.id.okButton);
		assertEquals(1, shadowOf(screen).getResultCode());
		forget("com.seldalio.conf.DefaultSettings");
		// Pressing OK with the masked number saves the full stored number, the new expiry and an
		// empty CVV.
		assertEquals("4111111111111111", DefaultSettings.getInstance().getSettings().card.pan);
		assertEquals("", DefaultSettings.getInstance().getSettings().card.cvv);
		assertEquals("11/98", DefaultSettings.getInstance().getSettings().card.expiry);
	}

	@Test
	public void cardRules() {
		// Rules shown here: 13 digits can pass, while spaces, twelve or twenty zeros and this
		// 16-digit number are rejected.
		assertTrue(CardValidator.validateCardNum("4222222222222"));
		assertFalse(CardValidator.validateCardNum("4111 1111 1111 1111"));
		assertFalse(CardValidator.validateCardNum("000000000000"));
		assertFalse(CardValidator.validateCardNum("00000000000000000000"));
		assertFalse(CardValidator.validateCardNum("5555555555554445"));

		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from zero, hence the +1, and % 100 keeps two year digits; for
		// January, moving back one month at 278 also moves the year back, so the result is "12"
		// with last year's two digits.
		String thisMonth = String.format("%02d/%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100);
		now.add(Calendar.MONTH, -1);
		String lastMonth = String.format("%02d/%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100);
		// Adding two months from last month gives next month.
		now.add(Calendar.MONTH, 2);
		String nextMonth = String.format("%02d/%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100);
		assertTrue(CardValidator.validateCardExpDate(thisMonth));
		assertFalse(CardValidator.validateCardExpDate(lastMonth));
		// An issue date may be this month but not a later one, while an expiry may be this month
		// but not an earlier one.
		assertTrue(CardValidator.validateCardIssueDate(thisMonth));
		assertFalse(CardValidator.validateCardIssueDate(nextMonth));
		// The format needs a month from 01 to 12 written with two digits.
		assertFalse(CardValidator.isValidMMYYFormat("13/30"));
		assertFalse(CardValidator.isValidMMYYFormat("1/30"));

		// The CVV takes four digits but not letters, the issue number takes one digit but not
		// three, and a postcode of only spaces fails.
		assertTrue(CardValidator.validateCardCVV("1234"));
		assertFalse(CardValidator.validateCardCVV("12a"));
		assertTrue(CardValidator.validateIssueNum("7"));
		assertFalse(CardValidator.validateIssueNum("123"));
		assertFalse(CardValidator.validateBillingPostCode("  "));
	}
}
