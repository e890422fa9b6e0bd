package com.seldalio.job;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.utils.DatabaseHelper;
import com.seldalio.utils.LOG;
import com.seldalio.utils.Serializer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Singleton of the bookings kept in the JobBookings table, keyed by row id, newest first.
 */
public class JobBookings {
	private static JobBookings instance;

	private final DatabaseHelper dbHelper;
	private Map<Integer, Job> jobs = new LinkedHashMap<Integer, Job>();

	public static JobBookings getInstance() {
		if (instance == null) {
			instance = new JobBookings();
			instance.load();
		}
		return instance;
	}

	private JobBookings() {
		dbHelper = DatabaseHelper.getInstance();
	}

	private void load() {
		for (Map.Entry<Integer, String> entry : dbHelper.getValues(SeldalioDefs.TABLE_JOB_BOOKINGS).entrySet()) {
			try {
				jobs.put(entry.getKey(), (Job) Serializer.deserialize(entry.getValue()));
			} catch (Exception e) {
				LOG.e("Booker", "Error in JobBookings load: " + e.getMessage());
			}
		}
	}

	/**
	 * Returns the new row id, or -1 when the job could not be stored.
	 */
	public int insert(Job job) {
		String raw = Serializer.serialize(job);
		if (raw == null)
			return -1;
		int id = dbHelper.insert(SeldalioDefs.TABLE_JOB_BOOKINGS, SeldalioDefs.COLUMN_JOB_BOOKINGS, raw);
		if (id != -1) {
			LinkedHashMap<Integer, Job> temp = new LinkedHashMap<Integer, Job>();
			temp.put(id, job);
			temp.putAll(jobs);
			jobs = temp;
		}
		return id;
	}

	public void update(Job job, int id) {
		String raw = Serializer.serialize(job);
		if (raw != null && dbHelper.updateRow(SeldalioDefs.TABLE_JOB_BOOKINGS, id, SeldalioDefs.COLUMN_JOB_BOOKINGS, raw) > 0)
			jobs.put(id, job);
	}

	/**
	 * Forgets the booking; fromDatabase also removes its row.
	 */
	public void delete(int id, boolean fromDatabase) {
		jobs.remove(id);
		if (fromDatabase)
			dbHelper.delete(SeldalioDefs.TABLE_JOB_BOOKINGS, id);
	}

	/**
	 * Every kept booking, newest first.
	 */
	public Map<Integer, Job> getBookings() {
		return jobs;
	}

	/**
	 * The bookings neither complete nor cancelled.
	 */
	public Map<Integer, Job> getActiveJobs() {
		Map<Integer, Job> active = new LinkedHashMap<Integer, Job>();
		for (Map.Entry<Integer, Job> entry : jobs.entrySet()) {
			int status = entry.getValue().jobStatus.status;
			if (status != SeldalioDefs.STATUS_COMPLETE && status != SeldalioDefs.STATUS_CANCELLED)
				active.put(entry.getKey(), entry.getValue());
		}
		return active;
	}

	/**
	 * The booking whose card payment is not resolved yet (status 0), or null.
	 */
	public Map.Entry<Integer, Job> getUnresolvedJob() {
		for (Map.Entry<Integer, Job> entry : jobs.entrySet())
			if (entry.getValue().jobStatus.status == SeldalioDefs.STATUS_UNKNOWN)
				return entry;
		return null;
	}

	public boolean isActiveJobLimitReached() {
		int limit = SeldalioSharedApplication.getInstance().activeJobLimit();
		return limit > 0 && getActiveJobs().size() >= limit;
	}
}
