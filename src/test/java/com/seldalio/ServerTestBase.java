package com.seldalio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.stubs.BookingServer;
import com.seldalio.verbs.Verb;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Tests that talk to the booking-server stand-in, started before the app so that the app's own
 * start-up sync reaches it.
 */
public abstract class ServerTestBase extends AppTestBase {
	@BeforeClass
	public static void startServer() throws Exception {
		BookingServer.start();
	}

	@AfterClass
	public static void stopServer() {
		BookingServer.stop();
	}

	/**
	 * A fresh server for the next test: its data as the files give it, no jobs, no sessions.
	 */
	@After
	public void restartServer() throws Exception {
		BookingServer.stop();
		BookingServer.start();
	}

	@Before
	public void waitForStartSync() {
		waitFor(() -> SeldalioSharedApplication.getInstance().isSynched());
	}

	/**
	 * Runs the main looper until the condition holds, for the replies of background requests.
	 */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Sends the verb as the app does and returns the reply that reaches the listener.
	 */
	protected static String send(Verb verb) throws Exception {
		final String[] reply = {null};
		final boolean[] done = {false};
		JsonReqRespHandler handler = new JsonReqRespHandler(result -> {
			reply[0] = result;
			done[0] = true;
		});
		handler.sendJSON(SeldalioSharedApplication.getInstance(), verb, false, null);
		handler.get(15, TimeUnit.SECONDS);
		waitFor(() -> done[0]);
		return reply[0];
	}
}
