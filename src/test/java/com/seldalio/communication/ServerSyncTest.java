/*
 * Tests the app's exchanges with the booking server through the same send path the screens use:
 * what the start-up sync fills in, login and the stored session, lockout after repeated bad
 * passwords, account credential checks, and the empty reply when the server is down.
 */
package com.seldalio.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seldalio.ServerTestBase;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.stubs.BookingServer;
import com.seldalio.verbs.Credentials;
import com.seldalio.verbs.Register;

import org.junit.Test;

public class ServerSyncTest extends ServerTestBase {
	@Test
	public void startSyncFillsTheCapabilitiesAndTheActiveJobLimit() {
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		assertTrue(app.isSynched());
		assertTrue(app.isCard3dSupported());
		assertEquals(3, app.activeJobLimit());

		JobBookings bookings = JobBookings.getInstance();
		// Inserting the jobs one at a time shows that the limit trips only when the count reaches
		// activeJobLimit: it is false after the first and second insert and true after the third.
		for (int i = 0; i < 3; i++) {
			bookings.insert(new Job());
			assertEquals(i == 2, bookings.isActiveJobLimitReached());
		}
	}

	/**
	 * The user's email and password are set before Register is built because the request's
	 * constructor copies the current user at that moment, so later changes to the user would not
	 * reach req.
	 */
	private static Register.RegisterResponse login(String email, String password) throws Exception {
		User user = UserInfo.getInstance().getUser();
		user.email = email;
		user.password = password;
		Register register = new Register();
		register.req.phase = SeldalioDefs.REG_PHASE_LOGIN;
		return (Register.RegisterResponse) register.response(send(register));
	}

	@Test
	public void loginStoresTheNewSession() throws Exception {
		Register.RegisterResponse resp = login("ann@example.com", "taxi123");
		assertEquals(SeldalioDefs.REG_ERROR_REGISTRATION_OK, resp.registerError);
		assertEquals(SeldalioDefs.REG_USER_STATUS_ACTIVE, resp.userStatus);
		// Writes the reply's userID and session into UserInfo and saves them; the forget and load
		// below prove they were stored, not only held in memory.
		resp.updatewithCurrent();

		forget("com.seldalio.conf.UserInfo");
		UserInfo.getInstance().load();
		assertEquals(101, UserInfo.getInstance().getUser().userID);
		assertEquals(resp.session, UserInfo.getInstance().getUser().session);

		Register check = new Register();
		check.req.phase = SeldalioDefs.REG_PHASE_AUTHENTICATE;
		assertEquals(1, ((Register.RegisterResponse) check.response(send(check))).registerError);
	}

	@Test
	public void wrongPasswordsFailThenLock() throws Exception {
		// Order matters: the unknown user and the first bad password fail plainly, and the third
		// bad password in a row locks the account with a positive lock time. After that even the
		// right password is refused as locked.
		assertEquals(SeldalioDefs.REG_ERROR_FAILED_USER_IS_UNKNOWN, login("nobody@example.com", "x").registerError);
		assertEquals(SeldalioDefs.REG_ERROR_FAILED_USER_LOGIN_SESSION_FAILED, login("ann@example.com", "bad").registerError);
		login("ann@example.com", "bad");
		Register.RegisterResponse locked = login("ann@example.com", "bad");
		assertEquals(SeldalioDefs.REG_ERROR_FAILED_USER_LOCKED_PWD_TRIES_EXCEEDED, locked.registerError);
		assertTrue(locked.lockedMins > 0);
		assertEquals(SeldalioDefs.REG_ERROR_FAILED_USER_LOCKED, login("ann@example.com", "taxi123").registerError);
	}

	@Test
	public void credentialsAreVerified() throws Exception {
		Credentials cred = new Credentials();
		cred.req.account = "ACME";
		cred.req.username = "ann";
		cred.req.password = "secret";
		Credentials.CredentialsResponse ok = (Credentials.CredentialsResponse) cred.response(send(cred));
		assertTrue(ok.valid);
		assertEquals("Order number", ok.references.get(0).reference);
		assertTrue(ok.references.get(0).mandatory);

		cred.req.password = "wrong";
		assertFalse(((Credentials.CredentialsResponse) cred.response(send(cred))).valid);
	}

	@Test
	public void noReplyTakesTheNullPath() throws Exception {
		// With the server stopped the listener still gets a reply, an empty string. The finally
		// block starts the server again even when an assertion fails.
		BookingServer.stop();
		try {
			Credentials cred = new Credentials();
			String reply = send(cred);
			assertEquals("", reply);
			assertNull(cred.response(reply));
		} finally {
			BookingServer.start();
		}
	}
}
