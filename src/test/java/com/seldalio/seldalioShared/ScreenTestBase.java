/*
 * Static helpers that drive screens under Robolectric: they build an activity from an intent with
 * extras, set a field's text, click a view, read a field's error, and find, wait for and press the
 * latest alert dialog. Clicks, presses and alert lookups run the main looper until it is idle
 * first, so posted work and the dialogs it raises are in place before a test checks them.
 */
package com.seldalio.seldalioShared;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.seldalio.ServerTestBase;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Helpers for the tests of the payment, voucher and pickup-time screens: start a screen, type,
 * click, and read and answer the latest alert.
 */
public abstract class ScreenTestBase extends ServerTestBase {
	protected static <T extends Activity> T start(Class<T> screen, Object... extras) {
		Intent intent = new Intent(SeldalioSharedApplication.getInstance(), screen);
		// Extras come as name, value pairs: ("PAY_TYPE", 0, "LOAD_DEF_SET", true) puts an int and
		// a boolean extra. Any value that is neither Boolean nor Integer is cast to String.
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Boolean)
				intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
			else if (extras[i + 1] instanceof Integer)
				intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
			else
				intent.putExtra((String) extras[i], (String) extras[i + 1]);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static CharSequence error(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getError();
	}

	protected static AlertDialog alert() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Waits for the alert that shows the message (replies of background requests come later).
	 */
	protected static AlertDialog alert(String message) {
		// alert() is read afresh on each check, so a dialog shown later replaces an earlier one,
		// and the message is compared as plain text. waitFor comes from the base class.
		waitFor(() -> alert() != null && alert().isShowing() && message.equals(shadowOf(alert()).getMessage().toString()));
		return alert();
	}

	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(int res, Object... args) {
		return SeldalioSharedApplication.getInstance().getString(res, args);
	}
}
