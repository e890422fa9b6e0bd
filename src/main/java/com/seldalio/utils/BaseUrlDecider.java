/*
 * Lazy singleton holding the URLs split from one string resource and an index into them. Each call
 * to moveNext steps the index forward with wraparound.
 */
package com.seldalio.utils;

import com.seldalio.seldalioShared.R;
import com.seldalio.seldalioShared.SeldalioSharedApplication;

/**
 * Steps through the server's base URLs (R.string.server_url, comma-separated) after a failed
 * connection.
 */
public class BaseUrlDecider {
	private static BaseUrlDecider instance;

	private final String[] urls;
	private int current = 0;

	public static BaseUrlDecider getInstance() {
		if (instance == null)
			instance = new BaseUrlDecider();
		return instance;
	}

	private BaseUrlDecider() {
		// The split does not trim, so spaces around commas stay part of the URLs.
		urls = SeldalioSharedApplication.getInstance().getString(R.string.server_url).split(",");
	}

	public void moveNext() {
		// With three URLs, an index of 2 becomes (2 + 1) % 3 = 0, back to the first.
		current = (current + 1) % urls.length;
		LOG.i("BOOKER", "base url now " + urls[current]);
	}
}
