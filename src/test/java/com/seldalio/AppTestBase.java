package com.seldalio;

import com.seldalio.utils.DatabaseHelper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new Application but keeps static fields, so the app's singletons
 * are dropped after each test; the next test's Application creates them anew, as a new process
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static final String[] SINGLETONS = {"com.seldalio.conf.FavAddress", "com.seldalio.conf.UserInfo",
			"com.seldalio.conf.Recents", "com.seldalio.conf.DefaultSettings", "com.seldalio.job.JobBookings",
			"com.seldalio.utils.BaseUrlDecider", "com.seldalio.utils.DatabaseHelper"};

	@After
	public void resetSingletons() throws Exception {
		DatabaseHelper.getInstance().close();
		for (String name : SINGLETONS)
			forget(name);
	}

	/**
	 * Drops one singleton, so that its next getInstance loads it again from storage.
	 */
	protected static void forget(String className) throws Exception {
		Field f = Class.forName(className).getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}
}
