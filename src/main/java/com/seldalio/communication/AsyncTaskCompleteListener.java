package com.seldalio.communication;

public interface AsyncTaskCompleteListener {
	/**
	 * The server's reply text: "" when the request failed, null when nothing was sent.
	 */
	void onTaskComplete(String result);
}
