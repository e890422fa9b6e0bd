/*
 * Tests the payment-type screen in two modes. In job mode the choice goes back to the caller, and
 * an account is checked with the server before it is put on the current job. With LOAD_DEF_SET
 * true the choice is written to the stored default settings instead. Each test first sets up
 * state, either a current job from newJob or settings saved through DefaultSettings.update, then
 * starts the screen with a PAY_TYPE extra, clicks, answers dialogs and checks result codes, extras
 * and saved fields. reloaded reads the settings back after forget, so the checks see saved values
 * rather than the object the test edited.
 */
package com.seldalio.seldalioShared;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.seldalio.common.CreditCard;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;
import com.seldalio.job.Job;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PayTypeTest extends ScreenTestBase {
	/**
	 * Makes a job holding these account credentials the application's current job, which is the
	 * job the screen reads and writes; the returned reference lets the test read references added
	 * to it later.
	 */
	private static Job newJob(String account, String user, String password) {
		Job job = new Job();
		job.user.account = account;
		job.user.username = user;
		job.user.password = password;
		SeldalioSharedApplication.getInstance().setCurrentJob(job);
		return job;
	}

	/**
	 * forget is called on the DefaultSettings class name before the settings are fetched, so each
	 * call reads them back anew.
	 */
	private static Settings reloaded() throws Exception {
		forget("com.seldalio.conf.DefaultSettings");
		return DefaultSettings.getInstance().getSettings();
	}

	@Test
	public void jobModeReturnsCashAndVerifiesTheAccount() {
		// Blank credentials are enough for cash, which the screen returns as result code 1 with
		// PAY_TYPE 0.
		newJob("", "", "");
		SeldalioSharedPayTypeActivity screen = start(SeldalioSharedPayTypeActivity.class, "PAY_TYPE", 2);
		click(screen, R.id.buttonPayTypeCash);
		assertEquals(1, shadowOf(screen).getResultCode());
		assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("PAY_TYPE", -1));

		// Full credentials make the account button verify them before finishing, so the test waits
		// for the screen to finish instead of asserting right after the click.
		Job job = newJob("ACME", "ann", "secret");
		screen = start(SeldalioSharedPayTypeActivity.class, "PAY_TYPE", 0);
		click(screen, R.id.buttonPayTypeAccount);
		SeldalioSharedPayTypeActivity verifying = screen;
		waitFor(verifying::isFinishing);
		// PAY_TYPE 2 means account, and the references the server sent are copied onto the job in
		// order, the first one mandatory.
		assertEquals(2, shadowOf(screen).getResultIntent().getIntExtra("PAY_TYPE", -1));
		assertEquals("Order number", job.references.get(0).reference);
		assertTrue(job.references.get(0).mandatory);
		assertEquals("Department", job.references.get(1).reference);
	}

	@Test
	public void jobModeOpensTheAccountScreenForAnInvalidAccount() {
		// An empty password sends the user straight to the account screen in job mode
		// (LOAD_DEF_SET false) while this screen stays open.
		newJob("ACME", "ann", "");
		SeldalioSharedPayTypeActivity screen = start(SeldalioSharedPayTypeActivity.class, "PAY_TYPE", 0);
		click(screen, R.id.buttonPayTypeAccount);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(SeldalioSharedPaymentAccount.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getBooleanExtra("LOAD_DEF_SET", true));
		assertFalse(screen.isFinishing());

		// Refused by the server: told so, then the account screen.
		newJob("ACME", "ann", "wrong");
		screen = start(SeldalioSharedPayTypeActivity.class, "PAY_TYPE", 0);
		click(screen, R.id.buttonPayTypeAccount);
		// The invalid_acc_info alert has to be confirmed before the account screen is started.
		press(alert(text(R.string.invalid_acc_info)), BUTTON_POSITIVE);
		assertEquals(SeldalioSharedPaymentAccount.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void defaultSettingsModeSavesTheTypeAndClearsTheAccount() throws Exception {
		// Stores an account and a default card first, so the test can show that clearing and
		// choosing cash each remove one of them.
		Settings settings = DefaultSettings.getInstance().getSettings();
		settings.acc_name = "ACME";
		settings.acc_user_name = "ann";
		settings.acc_user_pwd = "secret";
		settings.cards.add(new CreditCard());
		settings.cards.get(0).isDefault = true;
		DefaultSettings.getInstance().update();

		SeldalioSharedPayTypeActivity screen = start(SeldalioSharedPayTypeActivity.class, "PAY_TYPE", 1, "LOAD_DEF_SET", true);
		click(screen, R.id.buttonPaytypeAccClear);
		// The negative answer to the clear prompt leaves the stored account as it was.
		press(alert(text(R.string.r_u_sure_clear_payment_type)), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("ACME", reloaded().acc_name);
		screen = start(SeldalioSharedPayTypeActivity.class, "PAY_TYPE", 1, "LOAD_DEF_SET", true);
		click(screen, R.id.buttonPaytypeAccClear);
		// The positive answer wipes the stored name and password but keeps the screen open for a
		// new choice.
		press(alert(text(R.string.r_u_sure_clear_payment_type)), BUTTON_POSITIVE);
		assertEquals("", reloaded().acc_name);
		assertEquals("", reloaded().acc_user_pwd);
		assertFalse(screen.isFinishing());

		// Choosing cash here saves 0 as the default payment type and also takes the default flag
		// off the stored card.
		click(screen, R.id.buttonPayTypeCash);
		assertEquals(1, shadowOf(screen).getResultCode());
		assertEquals(0, reloaded().def_payment_type);
		assertFalse("cash as default drops the default card", reloaded().cards.get(0).isDefault);
	}

	@Test
	public void storedCardsIn3dModeArePickedAsTheDefault() throws Exception {
		Settings settings = DefaultSettings.getInstance().getSettings();
		// Each stored pan is a masked number, a '¦' separator and a token; the list rows at 117
		// show only the part before the separator.
		for (String pan : new String[] {"xxxxxxxxxxxx1111¦Ttok1", "xxxxxxxxxxxx4444¦Ttok2"}) {
			CreditCard card = new CreditCard();
			card.pan = pan;
			card.expiry = "12/30";
			settings.cards.add(card);
		}
		settings.cards.get(0).isDefault = true;
		DefaultSettings.getInstance().update();

		SeldalioSharedPayTypeActivity screen = start(SeldalioSharedPayTypeActivity.class, "PAY_TYPE", 0, "LOAD_DEF_SET", true);
		click(screen, R.id.buttonPayTypeCard);
		ShadowAlertDialog list = shadowOf(alert());
		assertEquals(2, list.getItems().length);
		// A row is the masked number, two tabs and the expiry, plus two spaces and the
		// default_card label on the default card only.
		assertEquals("xxxxxxxxxxxx1111\t\t12/30  " + text(R.string.default_card), list.getItems()[0].toString());
		assertEquals("xxxxxxxxxxxx4444\t\t12/30", list.getItems()[1].toString());
		// The default card picked again: card is chosen without asking.
		list.clickOnItem(0);
		// Back shows the card-info text, and confirming it returns PAY_TYPE 1 with card 0 still
		// the default.
		screen.onBackPressed();
		press(alert(SeldalioSharedApplication.getInstance().cardInfoText()), BUTTON_POSITIVE);
		assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("PAY_TYPE", -1));
		assertTrue(reloaded().cards.get(0).isDefault);

		screen = start(SeldalioSharedPayTypeActivity.class, "PAY_TYPE", 0, "LOAD_DEF_SET", true);
		click(screen, R.id.buttonPayTypeCard);
		list = shadowOf(alert());
		// Picking a card that is not the default asks set_as_def_payment_type; yes moves the
		// default flag from card 0 to card 1.
		list.clickOnItem(1);
		press(alert(text(R.string.set_as_def_payment_type)), BUTTON_POSITIVE);
		assertFalse(reloaded().cards.get(0).isDefault);
		assertTrue(reloaded().cards.get(1).isDefault);

		// Back returns card, after the card charges are shown.
		screen.onBackPressed();
		press(alert(SeldalioSharedApplication.getInstance().cardInfoText()), BUTTON_POSITIVE);
		assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("PAY_TYPE", -1));
		// The card choice is also saved as default payment type 1.
		assertEquals(1, reloaded().def_payment_type);
		assertTrue(reloaded().cards.get(1).isDefault);
	}
}
