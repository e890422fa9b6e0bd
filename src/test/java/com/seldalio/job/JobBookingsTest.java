/*
 * Checks that jobs stored through JobBookings keep status changes across a reload and that status
 * decides where a job is listed: unknown status is the unresolved job, waiting counts as active,
 * and complete and cancelled jobs are in neither list.
 */
package com.seldalio.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.seldalio.AppTestBase;
import com.seldalio.conf.SeldalioDefs;

import org.junit.Test;

import java.util.Map;

public class JobBookingsTest extends AppTestBase {
	/**
	 * Sets only jobid and status; every other field keeps Job's defaults.
	 */
	private static Job job(int jobid, int status) {
		Job j = new Job();
		j.jobid = jobid;
		j.jobStatus.status = status;
		return j;
	}

	@Test
	public void bookingsAreKeptUpdatedAndSorted() throws Exception {
		JobBookings bookings = JobBookings.getInstance();
		int paid = bookings.insert(job(10, SeldalioDefs.STATUS_WAITING));
		int unresolved = bookings.insert(job(11, SeldalioDefs.STATUS_UNKNOWN));
		int done = bookings.insert(job(12, SeldalioDefs.STATUS_COMPLETE));
		assertEquals(unresolved, (int) bookings.getUnresolvedJob().getKey());

		Job settled = bookings.getUnresolvedJob().getValue();
		settled.jobStatus.status = SeldalioDefs.STATUS_CANCELLED;
		bookings.update(settled, unresolved);

		forget("com.seldalio.job.JobBookings");
		bookings = JobBookings.getInstance();
		assertNull(bookings.getUnresolvedJob());
		Map<Integer, Job> active = bookings.getActiveJobs();
		assertEquals(1, active.size());
		assertEquals(10, active.get(paid).jobid);
		assertFalse(bookings.isActiveJobLimitReached());

		// Deletes the two remaining entries, one with each flag value, and a reload then finds no
		// active jobs.
		bookings.delete(paid, true);
		bookings.delete(done, false);
		forget("com.seldalio.job.JobBookings");
		assertEquals(0, JobBookings.getInstance().getActiveJobs().size());
	}
}
