/*
 * Tests the pickup-time screen: the ASAP button returns result 1 with "ASAP", and a chosen date
 * and time returns result 2 as a yyMMddHHmmss string. daysAhead builds the target moment in the
 * Europe/London zone, and choose fills the date and time pickers with it before pressing set. The
 * second test counts failed set presses, expecting the third to offer a call, and checks that a
 * time more than a year ahead is refused with no result.
 */
package com.seldalio.seldalioShared;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class PickupTimeTest extends ScreenTestBase {
	/**
	 * Seconds are zeroed because the pickers set only hour and minute while the returned string
	 * also has seconds; the expected string is formatted in this same zone.
	 */
	private static Calendar daysAhead(int days) {
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
		day.add(Calendar.DAY_OF_MONTH, days);
		day.set(Calendar.HOUR_OF_DAY, 10);
		day.set(Calendar.MINUTE, 30);
		day.set(Calendar.SECOND, 0);
		return day;
	}

	private static void choose(SeldalioSharedPickupTimeActivity screen, Calendar day) {
		click(screen, R.id.buttonPickupTimeChooseDate);
		// Each button opens a new dialog, so the latest dialog is the one that button just showed.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getButton(BUTTON_POSITIVE).performClick();
		click(screen, R.id.buttonPickupTimeChooseTime);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(day.get(Calendar.HOUR_OF_DAY), day.get(Calendar.MINUTE));
		time.getButton(BUTTON_POSITIVE).performClick();
		click(screen, R.id.buttonPickupTimeSetTime);
	}

	@Test
	public void asapAndAChosenTimeAreReturned() {
		SeldalioSharedPickupTimeActivity screen = start(SeldalioSharedPickupTimeActivity.class, "PICKUP_TIME", "");
		click(screen, R.id.buttonPickupTimeAsap);
		assertEquals(1, shadowOf(screen).getResultCode());
		assertEquals("ASAP", shadowOf(screen).getResultIntent().getStringExtra("PICKUP_TIME"));

		screen = start(SeldalioSharedPickupTimeActivity.class, "PICKUP_TIME", "");
		Calendar tomorrow = daysAhead(1);
		choose(screen, tomorrow);
		assertEquals(2, shadowOf(screen).getResultCode());
		// The expected value is two digits each of year, month, day, hour, minute and second.
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
		format.setTimeZone(tomorrow.getTimeZone());
		assertEquals(format.format(tomorrow.getTime()), shadowOf(screen).getResultIntent().getStringExtra("PICKUP_TIME"));
	}

	@Test
	public void pastTimesFailAndTheThirdFailureOffersACall() {
		shadowOf(SeldalioSharedApplication.getInstance()).grantPermissions(Manifest.permission.CALL_PHONE);
		// Set is pressed three times with this starting value and no new choice, and each press is
		// rejected as passed.
		SeldalioSharedPickupTimeActivity screen = start(SeldalioSharedPickupTimeActivity.class, "PICKUP_TIME", "200101120000");
		// The first two alerts show only the message and a hidden negative button; the third adds
		// need_help_call and shows the negative button, which starts a call.
		for (int i = 1; i <= 3; i++) {
			click(screen, R.id.buttonPickupTimeSetTime);
			AlertDialog error = alert();
			String passed = text(R.string.pickup_time_passed);
			assertEquals(i == 3 ? passed + "\n\n" + text(R.string.need_help_call) : passed, shadowOf(error).getMessage().toString());
			assertEquals(i == 3, error.getButton(BUTTON_NEGATIVE).getVisibility() == android.view.View.VISIBLE);
			press(error, i == 3 ? BUTTON_NEGATIVE : BUTTON_POSITIVE);
		}
		assertFalse(screen.isFinishing());
		// The call intent is read from the application's shadow, and the screen itself stays open.
		Intent call = shadowOf(SeldalioSharedApplication.getInstance()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:01632960123", call.getDataString());

		screen = start(SeldalioSharedPickupTimeActivity.class, "PICKUP_TIME", "");
		// A time 400 days ahead brings up the over-a-year message and sets no result.
		choose(screen, daysAhead(400));
		assertEquals(text(R.string.pickup_time_over_year_old), shadowOf(alert()).getMessage().toString());
		assertFalse(screen.isFinishing());
		assertNull(shadowOf(screen).getResultIntent());
	}
}
