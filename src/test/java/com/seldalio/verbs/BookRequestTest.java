/*
 * Tests the request verbs without any screen. Cancel.response sorts reply JSON into error,
 * offline, error-code or normal objects by the keys it finds, and gives null for a null reply.
 * Book.initReq copies a Job into the request: card details go only with payment type 1, user and
 * references only when the job's user has account details, the premise goes in front of the
 * address once, and replaces and jwtQuote go only when its second argument is true.
 */
package com.seldalio.verbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seldalio.AppTestBase;
import com.seldalio.common.Address;
import com.seldalio.common.References;
import com.seldalio.job.Job;

import org.junit.Test;

public class BookRequestTest extends AppTestBase {
	private static Address address(String premise, String text) {
		Address a = new Address();
		a.premise = premise;
		a.address = text;
		return a;
	}

	@Test
	public void replyKindsAreToldApart() {
		Cancel cancel = new Cancel();
		Object error = cancel.response("{\"error\":\"No such job\",\"guruLink\":\"http://help\"}");
		assertTrue(cancel.isErrorObj(error));
		assertEquals("No such job", ((Verb.Error) error).error);

		Object offline = cancel.response("{\"access\":1,\"offlineMessage\":\"\"}");
		assertTrue(cancel.isOfflineObj(offline));
		// An empty offlineMessage gives back the default passed in, here "closed".
		assertEquals("closed", ((Verb.Offline) offline).getOfflineMessage("closed"));

		Object code = cancel.response("{\"errorCode\":72}");
		assertTrue(cancel.isErrorCodeObj(code));
		assertEquals(72, ((Verb.ErrorCode) code).errorCode);

		Object normal = cancel.response("{\"access\":0,\"status\":7,\"needsRefund\":true}");
		assertTrue(normal instanceof Cancel.CancelResponse);
		assertEquals(7, ((Cancel.CancelResponse) normal).status);

		assertNull(cancel.response(null));
	}

	@Test
	public void cardGoesOnlyWithPaymentTypeOne() {
		Job job = new Job();
		job.pickup = address("", "1 High St");
		job.card.pan = "4111111111111111";
		job.card.expiry = "12/30";
		job.paymentType = 1;
		Book book = new Book();
		book.initReq(job, false);
		assertEquals("4111111111111111", book.req.card.pan);
		assertNull(book.req.user);

		job.paymentType = 0;
		book = new Book();
		book.initReq(job, false);
		assertNull(book.req.card);
	}

	@Test
	public void accountUserAndReferencesOnlyForAValidAccount() {
		Job job = new Job();
		job.pickup = address("", "1 High St");
		job.paymentType = 2;
		References ref = new References();
		ref.reference = "PO";
		ref.refValue = "123";
		job.references.add(ref);
		Book book = new Book();
		book.initReq(job, false);
		// While the job's user is still empty, payment type 2 sends neither the user nor the
		// references.
		assertNull(book.req.user);
		assertNull(book.req.references);

		job.user.account = "ACME";
		job.user.username = "ann";
		job.user.password = "pw";
		book = new Book();
		book.initReq(job, false);
		assertEquals("ACME", book.req.user.account);
		assertEquals(1, book.req.references.size());
		// The request JSON uses the keys name and value for a reference, not reference and
		// refValue.
		assertTrue(book.request().contains("\"name\":\"PO\",\"value\":\"123\""));
	}

	@Test
	public void premiseGoesInFrontOnceAndViasAreSent() {
		Job job = new Job();
		job.pickup = address("12", "High St");
		// This dropoff text already starts with its premise "3", so "3 Low Rd" is sent unchanged
		// rather than as "3 3 Low Rd".
		job.dropoff = address("3", "3 Low Rd");
		job.vias.addVia(address("7", "Mid Way"));
		job.replaces = 55;
		job.jwtQuote = "q";
		Book book = new Book();
		book.initReq(job, false);
		assertEquals("12 High St", book.req.pickup.address);
		assertEquals("3 Low Rd", book.req.dropoff.address);
		// The premise is added only to the request's copy, so the job's own address stays "High
		// St".
		assertEquals("High St", job.pickup.address);
		assertEquals(1, book.req.via.size());
		assertEquals("7 Mid Way", book.req.via.get(0).address);
		assertNull(book.req.replaces);
		// With false, replaces is left out and jwtQuote is blank, even though the job holds 55 and
		// "q".
		assertEquals("", book.req.jwtQuote);

		book = new Book();
		book.initReq(job, true);
		assertEquals(55, (int) book.req.replaces);
		assertEquals("q", book.req.jwtQuote);
		assertNotNull(book.req.uuid);
	}
}
