/*
 * Runs the card-payment flow against the booking server that ServerTestBase's send reaches. A test
 * logs in, books a card job that is kept in JobBookings at status 0, and shows
 * SeldalioSharedCardPayProgressDialog on a host activity. It then answers the pay page over plain
 * HTTP by following its authorise or decline link. Next it advances the paused main looper in
 * steps so the dialog's poll timer sees the answer. Every dismiss status the dialog reports goes
 * into the shared heard list, and each test compares that whole list with its expected value.
 * HomeTest calls login, and LoginRegistrationTest imports waitForAlert.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.TextView;

import com.seldalio.ServerTestBase;
import com.seldalio.common.Address;
import com.seldalio.common.CreditCard;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.stubs.BookingServer;
import com.seldalio.verbs.Book;
import com.seldalio.verbs.Register;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The card booking held at status 0 after book: the progress dialog's polling until the pay page
 * is answered, cancel from the dialog, and the 3-D Secure dialog.
 */
public class CardPaymentTest extends ServerTestBase {
	/**
	 * Rebuilt by setUpHost before each test. Both dialogs are shown on its support fragment
	 * manager, and its getString resolves the alert texts the tests expect.
	 */
	FragmentActivity host;
	/**
	 * Holds every status the progress dialog's listener receives, in order. Assertions compare the
	 * whole list, so a second report of the same outcome fails a test. Only cancelFromDialog
	 * clears it.
	 */
	final List<SeldalioSharedCardPayProgressDialog.DISMISS_STATUS> heard = new ArrayList<>();

	@Before
	public void setUpHost() {
		// setup drives the activity through create, start and resume, so dialog fragments can be
		// committed on it straight away.
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	/**
	 * Writes the credentials onto the singleton user and sends a login-phase Register.
	 * updatewithCurrent then applies the reply to the current user, so later verbs in the test are
	 * sent with the session it returned.
	 */
	static Register.RegisterResponse login(String email, String password) throws Exception {
		User user = UserInfo.getInstance().getUser();
		user.email = email;
		user.password = password;
		Register register = new Register();
		register.req.phase = SeldalioDefs.REG_PHASE_LOGIN;
		Register.RegisterResponse resp = (Register.RegisterResponse) register.response(send(register));
		resp.updatewithCurrent();
		return resp;
	}

	/**
	 * The showing alert with this message, or null.
	 */
	static AlertDialog alertSaying(String message) {
		// Only the most recent alert is looked at, so an older alert still showing under a newer
		// one is not found. String.valueOf turns a null message into the text "null" instead of
		// throwing.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage())) ? d : null;
	}

	static AlertDialog waitForAlert(String message) {
		// The condition given to waitFor only yields a boolean, so the alert is looked up again to
		// return it.
		waitFor(() -> alertSaying(message) != null);
		return alertSaying(message);
	}

	/**
	 * A card job booked through the Book verb and kept as BookJob keeps it: status 0 with its payUrl.
	 */
	Job bookCardJob() throws Exception {
		Job job = new Job();
		job.pickup = address("12 Mill Lane, Ashford", 51.5010, -0.1240);
		job.dropoff = address("Central Station, Station Road, Ashford", 51.5050, -0.1190);
		job.paymentType = SeldalioDefs.PAYMENT_TYPE_CARD;
		job.paymentTypeStr = "card";
		Book book = new Book();
		// The request is built from the job as filled in above, so pickup, dropoff and payment
		// type must be set first.
		book.initReq(job, true);
		Book.BookResponse resp = (Book.BookResponse) book.response(send(book));
		job.jobid = resp.jobID;
		job.payUrl = resp.payUrl;
		job.payID = resp.payID;
		// Status 0 is the unpaid state the progress dialog polls on; the authorised test later
		// sees it move to 1.
		job.jobStatus.status = 0;
		JobBookings.getInstance().insert(job);
		// Checks that the server's pay link names this job, for example jobid 1001 gives a URL
		// ending in "pay?job=1001".
		assertTrue(job.payUrl.endsWith("pay?job=" + job.jobid));
		return job;
	}

	static Address address(String text, double lat, double lng) {
		Address a = new Address();
		a.address = text;
		a.latitude = lat;
		a.longitude = lng;
		return a;
	}

	/**
	 * Follows the pay page's link as the WebView would.
	 */
	static void answerPayPage(String payUrl, String answer) throws Exception {
		// The answer goes into the regex unescaped, so only plain words such as authorise or
		// decline fit. Group 1 is the whole href value ending in answer=<answer>. It must be an
		// absolute URL, because get opens it with new URL.
		Matcher m = Pattern.compile("href=\"([^\"]*answer=" + answer + ")\"").matcher(get(payUrl));
		// Fails the test if the page offers no link for this answer.
		assertTrue(m.find());
		get(m.group(1));
	}

	static String get(String url) throws Exception {
		// The stream is closed by try-with-resources even when reading throws.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	SeldalioSharedCardPayProgressDialog showProgress(Job job) {
		SeldalioSharedCardPayProgressDialog dialog = new SeldalioSharedCardPayProgressDialog(job, heard::add);
		dialog.show(host.getSupportFragmentManager(), "CARDPROGRESS");
		// Running the pending main-looper work attaches the fragment, so getDialog is non-null
		// before callers use it.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/**
	 * Lets the poll timer run until the listener hears something or an alert with the message shows.
	 */
	static void pollUntil(java.util.function.BooleanSupplier done) {
		// Each check first moves the paused main looper's clock on by 100 ms, so timers the dialog
		// posted fire in simulated time while waitFor keeps repeating.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return done.getAsBoolean();
		});
	}

	@Test
	public void authorisedPageUpdatesTheJobAndOffersTheCardAsDefault() throws Exception {
		login("ann@example.com", "taxi123");
		Job job = bookCardJob();
		SeldalioSharedCardPayProgressDialog dialog = showProgress(job);

		// Unresolved: the first poll answers status 0 and the dialog waits on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// The poll's server reply does not arrive through the main looper's clock, so real time is
		// given for it before idle delivers the result.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing heard and the dialog still showing proves that a status-0 reply keeps the dialog
		// polling.
		assertTrue(heard.isEmpty());
		assertTrue(dialog.getDialog().isShowing());

		answerPayPage(job.payUrl, "authorise");
		// After authorisation the dialog first asks whether to make the card the default payment
		// type; polling stops when that question shows.
		pollUntil(() -> alertSaying(host.getString(R.string.set_as_def_payment_type)) != null);
		// Only one job was booked in this test, so the first active job is that one.
		Job stored = JobBookings.getInstance().getActiveJobs().values().iterator().next();
		assertTrue(stored.authorised);
		assertEquals(1, stored.jobStatus.status);
		assertTrue(stored.card.pan.startsWith("xxxxxxxxxxxx1111¦T"));
		List<CreditCard> cards = DefaultSettings.getInstance().getSettings().cards;
		// The authorised card has been saved once into the default settings' card list.
		assertEquals(1, cards.size());
		// Nothing is reported to the listener while the default-card question is still open.
		assertTrue(heard.isEmpty());

		alertSaying(host.getString(R.string.set_as_def_payment_type)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only answering Yes makes the dialog report JOB_STATUS_UPDATED, and it reports it once.
		assertEquals(List.of(SeldalioSharedCardPayProgressDialog.DISMISS_STATUS.JOB_STATUS_UPDATED), heard);
		// getDialog can be null once the fragment is dismissed, hence the null check before
		// isShowing.
		assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
		assertTrue(cards.get(0).isDefault);
		assertEquals(SeldalioDefs.PAYMENT_TYPE_CARD, DefaultSettings.getInstance().getSettings().def_payment_type);
	}

	@Test
	public void declinedPageReportsCardDeclined() throws Exception {
		login("ann@example.com", "taxi123");
		Job job = bookCardJob();
		SeldalioSharedCardPayProgressDialog dialog = showProgress(job);
		answerPayPage(job.payUrl, "decline");
		pollUntil(() -> !heard.isEmpty());
		assertEquals(List.of(SeldalioSharedCardPayProgressDialog.DISMISS_STATUS.JOB_STATUS_CARD_DECLINED), heard);
		assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
		// A declined job leaves the active bookings, and no card is stored.
		assertTrue(JobBookings.getInstance().getActiveJobs().isEmpty());
		assertTrue(DefaultSettings.getInstance().getSettings().cards.isEmpty());
	}

	@Test
	public void slowRepliesEndThePollingOnce() throws Exception {
		login("ann@example.com", "taxi123");
		Job job = bookCardJob();
		// The page is answered before the dialog shows, so every poll the dialog sends meets a
		// declined job.
		answerPayPage(job.payUrl, "decline");
		// Requests wait until the test sends them, as replies slower than the poll interval would.
		List<Runnable> waiting = new ArrayList<>();
		// AsyncTask work now lands in the waiting list instead of running, so requests pile up as
		// if their replies were slow.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		SeldalioSharedCardPayProgressDialog dialog = showProgress(job);
		// Eleven simulated seconds let the poll timer fire repeatedly while none of its requests
		// has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		// A copy is iterated, so tasks that queue new work while running do not disturb the loop.
		new ArrayList<>(waiting).forEach(Runnable::run);
		pollUntil(() -> !heard.isEmpty());
		// A further simulated second lets any later replies and timer ticks through; heard still
		// holding one entry shows that several declined replies end the dialog once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(List.of(SeldalioSharedCardPayProgressDialog.DISMISS_STATUS.JOB_STATUS_CARD_DECLINED), heard);
		assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
	}

	@Test
	public void failedCancelIsReportedAsAnError() throws Exception {
		login("ann@example.com", "taxi123");
		SeldalioSharedCardPayProgressDialog dialog = showProgress(bookCardJob());
		// With the server stopped, the cancel request cannot connect.
		BookingServer.stop();
		dialog.getDialog().findViewById(R.id.buttonCardProgressCancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitForAlert(host.getString(R.string.r_u_sure_cancel_job)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The expected text is the cancel failure line followed by the connection error in
		// parentheses on a new line.
		String failed = host.getString(R.string.cancel_booking_failed) + "\n(" + host.getString(R.string.conn_server_failed) + ")";
		waitForAlert(failed).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The failed cancel is reported as JOB_CANCELLED_ERROR instead of a success status.
		assertEquals(List.of(SeldalioSharedCardPayProgressDialog.DISMISS_STATUS.JOB_CANCELLED_ERROR), heard);
		assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
	}

	/**
	 * Cancel, Yes, the success message, OK: the listener hears JOB_CANCELLED_OK.
	 */
	void cancelFromDialog(SeldalioSharedCardPayProgressDialog dialog, Runnable beforeSuccess) {
		dialog.getDialog().findViewById(R.id.buttonCardProgressCancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitForAlert(host.getString(R.string.r_u_sure_cancel_job)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		beforeSuccess.run();
		waitForAlert(host.getString(R.string.cancel_booking_success)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(SeldalioSharedCardPayProgressDialog.DISMISS_STATUS.JOB_CANCELLED_OK), heard);
		assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
		// Cleared so that a second cancel in the same test starts from an empty list.
		heard.clear();
	}

	@Test
	public void cancelFromTheProgressDialog() throws Exception {
		login("ann@example.com", "taxi123");
		cancelFromDialog(showProgress(bookCardJob()), () -> {});
	}

	@Test
	public void badSessionLogsInAgainAndRetriesTheCancel() throws Exception {
		login("ann@example.com", "taxi123");
		SeldalioSharedCardPayProgressDialog dialog = showProgress(bookCardJob());
		// The stored email and password still work: the dialog logs in by itself.
		UserInfo.getInstance().getUser().session = "expired";
		// With an expired session the cancel still ends in success, because the stored credentials
		// let the dialog log in again.
		cancelFromDialog(dialog, () -> {});
		Register check = new Register();
		check.req.phase = SeldalioDefs.REG_PHASE_AUTHENTICATE;
		// The same session check that LoginRegistrationTest.sessionIsValid makes: registerError 1
		// shows the re-login stored a working session.
		assertEquals(1, ((Register.RegisterResponse) check.response(send(check))).registerError);

		// They no longer work: the login dialog asks, and its login retries the cancel.
		dialog = showProgress(bookCardJob());
		UserInfo.getInstance().getUser().session = "expired";
		// A wrong stored password makes the automatic re-login fail, so the user has to be asked.
		UserInfo.getInstance().getUser().password = "old";
		cancelFromDialog(dialog, () -> {
			waitForAlert(host.getString(R.string.user_login_session_failed)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Of all dialogs shown so far, only the login dialog that is still showing is picked.
			SeldalioSharedLoginDialog loginDialog = (SeldalioSharedLoginDialog) ShadowDialog.getShownDialogs().stream()
					.filter(d -> d instanceof SeldalioSharedLoginDialog && d.isShowing()).findFirst().get();
			((TextView) loginDialog.findViewById(R.id.editTextLoginPassword)).setText("taxi123");
			loginDialog.findViewById(R.id.buttonLogin).performClick();
		});
		// The password typed into the login dialog has replaced the wrong one on the stored user.
		assertEquals("taxi123", UserInfo.getInstance().getUser().password);
	}

	@Test
	public void secureDialogOpensThePayUrlAndReportsTheLoadedPage() {
		final List<String> closed = new ArrayList<>();
		// The three values the dialog reports on close are joined by spaces, for example "true
		// true 7" for id 7.
		SeldalioShared3DSecureDialog.I3DPayment listener = (createdUrl, pageLoaded, id) -> closed.add(createdUrl + " " + pageLoaded + " " + id);
		Job job = new Job();
		// Nothing is fetched from this URL; the test only checks that the WebView was asked to
		// load it.
		job.payUrl = host.getString(R.string.server_url) + "pay?job=1001";

		SeldalioShared3DSecureDialog dialog = new SeldalioShared3DSecureDialog(job, 7, listener, host.getString(R.string.card_3d_title));
		dialog.show(host.getSupportFragmentManager(), "CARD3D");
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = (WebView) dialog.getDialog().findViewById(R.id.webViewCard3d);
		assertEquals(job.payUrl, shadowOf(web).getLastLoadedUrl());
		assertEquals(host.getString(R.string.card_3d_title), ((TextView) dialog.getDialog().findViewById(R.id.textViewCard3dTitle)).getText().toString());
		// The WebView loads nothing here, so the page-finished callback is called by hand to mark
		// the page as loaded.
		shadowOf(web).getWebViewClient().onPageFinished(web, job.payUrl);
		dialog.getDialog().findViewById(R.id.buttonCard3dClose).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("true true 7"), closed);

		// Closed before the page loaded, and with no payUrl at all.
		dialog = new SeldalioShared3DSecureDialog(job, 8, listener, "");
		dialog.show(host.getSupportFragmentManager(), "CARD3D");
		shadowOf(Looper.getMainLooper()).idle();
		dialog.getDialog().findViewById(R.id.buttonCard3dClose).performClick();
		job.payUrl = null;
		dialog = new SeldalioShared3DSecureDialog(job, 9, listener, "");
		dialog.show(host.getSupportFragmentManager(), "CARD3D");
		shadowOf(Looper.getMainLooper()).idle();
		dialog.getDialog().findViewById(R.id.buttonCard3dClose).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("true true 7", "true false 8", "false false 9"), closed);
	}
}
