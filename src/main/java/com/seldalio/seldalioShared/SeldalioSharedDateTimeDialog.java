package com.seldalio.seldalioShared;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Picks a later pickup time. dateTimeOutput holds the current pickup time ("" for now) when shown
 * and the chosen yyMMddHHmmss time of the company's time zone after OK, or null after Cancel. The
 * time must not have passed, must respect the advance limit unless a booking is edited, and must
 * be within a year; otherwise an alert says why and the dialog stays.
 */
public class SeldalioSharedDateTimeDialog extends Dialog implements View.OnClickListener
{
	public String dateTimeOutput = "";
	public boolean editBooking = false;
	public FragmentManager contextFragmentManager;

	private int atlOffset = 0;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private final TimeZone timeZone;
	private final SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");

	public SeldalioSharedDateTimeDialog(Context context, int style)
	{
		super(context, style);
		timeZone = TimeZone.getTimeZone(context.getString(R.string.timezone));
		format.setTimeZone(timeZone);
	}

	/**
	 * The advance limit in minutes: the earliest pickup is now plus this.
	 */
	public void setATLoffset(int minutes)
	{
		atlOffset = minutes;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datetime_dialog);
		datePicker = (DatePicker) findViewById(R.id.datePickerPickup);
		timePicker = (TimePicker) findViewById(R.id.timePickerPickup);
		timePicker.setIs24HourView(true);
		Calendar start = Calendar.getInstance(timeZone);
		start.add(Calendar.MINUTE, editBooking ? 0 : atlOffset);
		try
		{
			if (dateTimeOutput != null && dateTimeOutput.length() > 0)
				start.setTime(format.parse(dateTimeOutput));
		}
		catch (ParseException e)
		{
		}
		datePicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(start.get(Calendar.MINUTE));
		findViewById(R.id.buttonDateTimeOk).setOnClickListener(this);
		findViewById(R.id.buttonDateTimeCancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.buttonDateTimeCancel)
		{
			dateTimeOutput = null;
			dismiss();
			return;
		}
		Calendar pickup = Calendar.getInstance(timeZone);
		pickup.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
		Calendar now = Calendar.getInstance(timeZone);
		now.set(Calendar.SECOND, 0);
		Calendar earliest = (Calendar) now.clone();
		if (!editBooking)
			earliest.add(Calendar.MINUTE, atlOffset);
		Calendar latest = (Calendar) now.clone();
		latest.add(Calendar.YEAR, 1);

		String error = null;
		if (pickup.before(now))
			error = getContext().getString(R.string.pickup_time_passed);
		else if (pickup.before(earliest))
			error = getContext().getString(R.string.book_in_advance, atlOffset);
		else if (pickup.after(latest))
			error = getContext().getString(R.string.pickup_time_over_year_old);
		if (error != null)
		{
			SeldalioSharedAlertDialogFragment.instance(0, error, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0).show(contextFragmentManager, null);
			return;
		}
		dateTimeOutput = format.format(pickup.getTime());
		dismiss();
	}
}
