/*
 * Fills in and clicks SeldalioSharedLoginDialog and SeldalioSharedRegistrationActivity against the
 * booking server that ServerTestBase uses. A success is shown by reloading UserInfo after forget
 * and by asking the server whether the stored session authenticates. A refusal is shown by the
 * alert text the screen displays and by the user id staying 0. loginOk counts calls of the login
 * dialog's success callback.
 */
package com.seldalio.seldalioShared;

import static com.seldalio.seldalioShared.CardPaymentTest.waitForAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.seldalio.ServerTestBase;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.verbs.Register;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The login dialog (register phase 4) and the registration screen (phase 0) against the stand-in.
 */
public class LoginRegistrationTest extends ServerTestBase {
	/**
	 * JUnit builds a new instance for each test, so the count starts at 0 in every test.
	 */
	int loginOk = 0;

	SeldalioSharedLoginDialog showLogin(FragmentActivity host) {
		SeldalioSharedLoginDialog dialog = new SeldalioSharedLoginDialog(host, R.style.SeldalioAppCompat_AlertDialog, () -> loginOk++);
		dialog.show();
		return dialog;
	}

	static void login(SeldalioSharedLoginDialog dialog, String email, String password) {
		((TextView) dialog.findViewById(R.id.editTextLoginEmail)).setText(email);
		((TextView) dialog.findViewById(R.id.editTextLoginPassword)).setText(password);
		// Both fields are filled before the click, because the login reads them when the button is
		// pressed.
		dialog.findViewById(R.id.buttonLogin).performClick();
	}

	static void sessionIsValid() throws Exception {
		Register check = new Register();
		check.req.phase = SeldalioDefs.REG_PHASE_AUTHENTICATE;
		// registerError 1 from an authenticate-phase request means the stored session is accepted.
		assertEquals(1, ((Register.RegisterResponse) check.response(send(check))).registerError);
	}

	@Test
	public void loginStoresTheNewSession() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		SeldalioSharedLoginDialog dialog = showLogin(host);
		login(dialog, "ann@example.com", "taxi123");
		// The login reply arrives asynchronously, so the test waits for the callback.
		waitFor(() -> loginOk == 1);
		assertFalse(dialog.isShowing());
		// Forgetting the singleton and loading it again makes the checks below read the saved
		// values, not the object the login updated.
		forget("com.seldalio.conf.UserInfo");
		UserInfo.getInstance().load();
		// 101 is the id the server returns for this account.
		assertEquals(101, UserInfo.getInstance().getUser().userID);
		assertEquals("ann@example.com", UserInfo.getInstance().getUser().email);
		sessionIsValid();
	}

	@Test
	public void failedLoginsShowTheirMessagesAndTheLock() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		SeldalioSharedLoginDialog dialog = showLogin(host);
		String failed = host.getString(R.string.user_login_session_failed);
		login(dialog, "ann@example.com", "wrong");
		waitForAlert(failed).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		login(dialog, "nobody@example.com", "taxi123");
		waitForAlert(failed).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		login(dialog, "ann@example.com", "wrong");
		waitForAlert(failed).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		login(dialog, "ann@example.com", "wrong");
		// After wrong, unknown-email, wrong, wrong, the fourth failure adds the too-many-attempts
		// text and the locked message with 15.
		waitForAlert(host.getString(R.string.too_many_login_attempts) + " " + host.getString(R.string.user_locked, 15))
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		login(dialog, "ann@example.com", "taxi123");
		// Once locked, even the right password is refused with the locked message.
		waitForAlert(host.getString(R.string.user_locked, 15));
		assertTrue(dialog.isShowing());
		assertEquals(0, loginOk);
		assertEquals(0, UserInfo.getInstance().getUser().userID);
	}

	static SeldalioSharedRegistrationActivity register(String name, String phone, String email) {
		SeldalioSharedRegistrationActivity screen = Robolectric.buildActivity(SeldalioSharedRegistrationActivity.class).setup().get();
		((TextView) screen.findViewById(R.id.editTextRegName)).setText(name);
		((TextView) screen.findViewById(R.id.editTextRegPhone)).setText(phone);
		((TextView) screen.findViewById(R.id.editTextRegEmail)).setText(email);
		((TextView) screen.findViewById(R.id.editTextRegPassword)).setText("secret1");
		screen.findViewById(R.id.buttonRegister).performClick();
		return screen;
	}

	@Test
	public void registrationStoresTheNewUser() throws Exception {
		SeldalioSharedRegistrationActivity screen = register("Bob Rider", "07700900002", "bob@example.com");
		// The screen finishes itself only when the registration succeeds.
		waitFor(screen::isFinishing);
		forget("com.seldalio.conf.UserInfo");
		UserInfo.getInstance().load();
		User user = UserInfo.getInstance().getUser();
		assertEquals("Bob Rider", user.name);
		assertEquals("bob@example.com", user.email);
		assertEquals("secret1", user.password);
		assertTrue(user.userID > 0);
		sessionIsValid();
	}

	@Test
	public void registrationRefusalsShowTheirOwnMessages() {
		SeldalioSharedRegistrationActivity screen = register("Ann Again", "07700900009", "ann@example.com");
		// An email already registered is refused with its own message.
		waitForAlert(screen.getString(R.string.reg_email_exists));
		screen = register("Ann Again", "07700900001", "ann2@example.com");
		// A phone number already registered is refused with its own message, and the screen stays
		// open with no user stored.
		waitForAlert(screen.getString(R.string.reg_phone_exists));
		assertFalse(screen.isFinishing());
		assertEquals(0, UserInfo.getInstance().getUser().userID);
	}
}
