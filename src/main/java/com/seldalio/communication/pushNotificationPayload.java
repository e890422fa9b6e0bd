package com.seldalio.communication;

/**
 * The JSON of a push message's "body": what the notification says and what a tap does
 * (seldalioAction 1 book the job again, 2 track it, 3 view it, 4 open the bookings, 0 nothing).
 */
public class pushNotificationPayload {
	public String title;
	public String text;
	public int seldalioAction;
	public int seldalioJob;
	public String seldalioUuid;

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public int getSeldalioAction() {
		return seldalioAction;
	}

	public String getSeldalioUuid() {
		return seldalioUuid;
	}
}
