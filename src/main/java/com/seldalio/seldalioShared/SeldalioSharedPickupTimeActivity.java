/*
 * Lets the user choose a pickup time and hands it back to the calling activity as the result.
 * onCreate reads the "PICKUP_TIME", "RETURN_BOOKING" and "EDIT_BOKKING" extras and seeds
 * pickupDateTime with one of three values: a parsed yyMMddHHmmss string, now plus the advance
 * limit, or a live clock that timerRunnable refreshes every second. The date and time picker
 * dialogs edit pickupDateTime and stop the clock. onClick checks the choice and finishes with one
 * of three results: canceled with an empty string, RESULT_FIRST_USER with "ASAP", or 2 with the
 * formatted time. Failed checks show an alert, and every third failure also offers to call the
 * taxi company once the CALL_PHONE permission is granted.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seldalio.utils.LOG;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedPickupTimeActivity extends FragmentActivity
        implements View.OnClickListener, SeldalioSharedAlertDialogFragment.AlertDialogListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, EasyPermissions.PermissionCallbacks
{
    /**
     * Header view; its clicks go to onClick, which treats imageButtonBack as a cancel.
     */
    SeldalioSharedSaveCancelView viewSaveCancelPickupTime;
    LinearLayout linDateTimeHolder;
    ScrollView svPickupTime;
    /**
     * The selected time; while the clock runs, updateTime replaces it every second, and the
     * pickers edit it in place.
     */
    Calendar pickupDateTime;
    /**
     * Built from R.string.timezone, the same zone getCalender uses, so parsed, compared and
     * formatted values all agree.
     */
    TimeZone timeZone;
    /**
     * Display format for the chosen time: 24-hour time, then the short day name, the day, the
     * short month and the year, using the configured locale.
     */
    SimpleDateFormat serverTimeFormatter;
    Locale locale;

    Button buttonAsap, buttonSetTime;
    /**
     * Counts failed validations; when it reaches CALL_ERR_MAX (3), the alert offers a call and the
     * count goes back to 0.
     */
    int userErrCount = 0;
    final int CALL_ERR_MAX = 3;

    TimePickerDialog tpDialog = null;
    DatePickerDialog dpDialog = null;

    /**
     * True while pickupDateTime follows the current time; timerRunnable is posted then, except
     * while the activity is paused.
     */
    boolean runningClock  = false;
    /**
     * Flips on each render while the clock runs, so the colon alternates between grey and white
     * and blinks once per second.
     */
    boolean secs = false;
    /**
     * From the "EDIT_BOKKING" extra; when set, the advance-limit check is skipped and a past
     * incoming time is replaced by now.
     */
    boolean editBooking = false;

    private static final int RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_PICKUP_TIME = 801;


    /**
     * Returns the same result as the back button in onClick: canceled, with an empty PICKUP_TIME.
     */
    @Override
    public void onBackPressed() {
        Intent iData = new Intent();
        iData.putExtra("PICKUP_TIME", "");
        setResult(Activity.RESULT_CANCELED, iData);
        finish();
    }

    @Override
    protected void onPause() {
        // Stops the per-second callbacks while the activity is paused; onResume starts a running
        // clock again.
        timerHandler.removeCallbacks(timerRunnable);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(runningClock)
        {
            // onCreate has already posted the runnable, so removing it first keeps a single
            // one-second chain rather than two.
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler.post(timerRunnable);
        }
    }

    /**
     * Freezes the shown time at the last tick once the user picks a date or time by hand.
     */
    private void stopRunningClock()
    {
        if(runningClock)
        {
            timerHandler.removeCallbacks(timerRunnable);
            runningClock = false;
        }
    }

    @Override
    public void onClick(View view)
    {
        // Only the three ids below change the result; any other view finishes as canceled with no
        // PICKUP_TIME extra.
        int id = view.getId();
        Intent iData = new Intent();
        boolean result = true;
        int resultCode = Activity.RESULT_CANCELED;
        String errMsg = "";
        if(id == R.id.imageButtonBack)
        {
            resultCode = Activity.RESULT_CANCELED;
            iData.putExtra("PICKUP_TIME", "");
        }
        else if(id == R.id.buttonPickupTimeAsap)
        {
            resultCode = Activity.RESULT_FIRST_USER;
            iData.putExtra("PICKUP_TIME", "ASAP");
        }
        else if(id == R.id.buttonPickupTimeSetTime)
        {
            // result code for an explicitly chosen pickup time
            resultCode = 2;
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyMMddHHmmss");
            dateFormatter.setTimeZone(timeZone);

            // Truncates now to the start of the minute, so a pickup in the current minute is not
            // treated as passed; for example, 10:15 picked at 10:15:42 is accepted.
            Calendar now = getCalender();
            now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 0);
            now.set(Calendar.MILLISECOND, 0);
            // Minutes a new booking must lie ahead of now; zero or less turns the check off.
            int rangeInMins = SeldalioSharedApplication.getInstance().advanceTimeLimit();
            if(pickupDateTime.before(now))
            {
                result = false;
                errMsg = getString(R.string.pickup_time_passed);
            }
            else if(rangeInMins > 0 && !editBooking)
            {
                try {
                    // With a limit of 30 and now at 10:00, a pickup at 10:20 falls before 10:30
                    // and fails with book_in_advance(30); otherwise the limit is subtracted again
                    // so the year check starts from the current minute.
                    now.add(Calendar.MINUTE, rangeInMins);
                    if (pickupDateTime.before(now)) {
                        result = false;
                        errMsg = getString(R.string.book_in_advance, rangeInMins);
                    }
                    else {
                        now.add(Calendar.MINUTE, -rangeInMins);
                    }
                }
                catch (Exception ex)
                {}
            }

            if(result) {
                // Upper bound: a pickup more than one year after the current minute is rejected.
                now.add(Calendar.YEAR, 1);
                if (pickupDateTime.after(now)) {
                    result = false;
                    errMsg = getString(R.string.pickup_time_over_year_old);
                } else {
                    // Seconds are zeroed, so the returned yyMMddHHmmss string always ends in "00".
                    pickupDateTime.set(Calendar.SECOND, 0);
                    iData.putExtra("PICKUP_TIME", dateFormatter.format(pickupDateTime.getTime()));
                }
            }
        }
        if(result)
        {
            // The clock is stopped before finishing, so no callback stays posted after the
            // activity closes.
            if(runningClock)
            {
                timerHandler.removeCallbacks(timerRunnable);
                runningClock = false;
            }
            setResult(resultCode, iData);
            finish();
        }
        else
        {
            userErrCount++;
            SeldalioSharedAlertDialogFragment df;
            // The third failure brings up an OK/Call dialog and registers this activity as its
            // listener; earlier failures get a plain OK dialog with no listener.
            if(userErrCount >= CALL_ERR_MAX)
            {
                userErrCount = 0;
                df = SeldalioSharedAlertDialogFragment.instance(0, errMsg, null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
                df.setClickListener(this);
            }
            else
                df = SeldalioSharedAlertDialogFragment.instance(0, errMsg, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
            df.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Returns a new Calendar at the current instant in the configured zone; callers get their own
     * object and may change it.
     */
    private Calendar getCalender()
    {
        return Calendar.getInstance(TimeZone.getTimeZone(getString(R.string.timezone)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pickuptime);

        // The language setting controls the day and month names in the displayed time.
        locale = new Locale(getString(R.string.language));
        LOG.i("BOOKER", "locale = " + locale);
        timeZone = TimeZone.getTimeZone(getString(R.string.timezone));
        serverTimeFormatter = new SimpleDateFormat("HH:mm, EEE, dd MMM yyyy", locale);
        serverTimeFormatter.setTimeZone(timeZone);

        String pickupTime =  getIntent().getStringExtra("PICKUP_TIME");
        boolean booking = getIntent().getBooleanExtra("RETURN_BOOKING", false);
        this.editBooking = getIntent().getBooleanExtra("EDIT_BOKKING", false);

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyMMddHHmmss");
        dateFormatter.setTimeZone(timeZone);

        int rangeInMins = SeldalioSharedApplication.getInstance().advanceTimeLimit();

        // Starts at now; if parsing throws, it keeps this value, and the clock is not started.
        pickupDateTime = getCalender();
        try {
            Calendar cal = getCalender();
            if (pickupTime.length() > 0) {
                Date pickup = dateFormatter.parse(pickupTime);
                // When editing, a stored time that is already past is moved forward to now; a new
                // booking keeps the parsed value, even a past one, which onClick then rejects.
                if(this.editBooking) {
                    if (pickup.before(cal.getTime())) {
                        pickupDateTime.setTime(cal.getTime());
                    } else {
                        pickupDateTime.setTime(pickup);
                    }
                }
                else {
                    pickupDateTime.setTime(pickup);
                }
            }
            else if (!this.editBooking && rangeInMins > 0) {
                cal.add(Calendar.MINUTE, rangeInMins);
                pickupDateTime.setTime(cal.getTime());
            } else {
                // With a delay of 0, the first tick runs on the main thread soon after onCreate
                // returns.
                timerHandler.postDelayed(timerRunnable, 0);
                runningClock = true;
            }
        }
        catch(ParseException ex)
        {
            LOG.i("BOOKER", "Error in parsing pickup time set :" + pickupTime) ;
        }
        viewSaveCancelPickupTime = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelPickupTime);
        viewSaveCancelPickupTime.SetClickListener(this);
        viewSaveCancelPickupTime.SetSubTitle(booking ? getString(R.string.return_time) : getString(R.string.pickup_time));

        buttonAsap = (Button) findViewById(R.id.buttonPickupTimeAsap);
        buttonAsap.setOnClickListener(this);

        // ASAP is hidden whenever an advance limit is set.
        if(rangeInMins > 0)
            buttonAsap.setVisibility(View.GONE);

        buttonSetTime = (Button)findViewById(R.id.buttonPickupTimeSetTime);
        buttonSetTime.setOnClickListener(this);

        showFormattedTime();

        Button chooseTime = (Button)findViewById(R.id.buttonPickupTimeChooseTime);
        chooseTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                showTimeDialog();
            }
        });

        Button chooseDate = (Button)findViewById(R.id.buttonPickupTimeChooseDate);
        chooseDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                showDateDialog();
            }
        });
    }
    /**
     * Opens a 24-hour picker set to the current pickup hour and minute; the choice arrives in
     * onTimeSet.
     */
    private void showTimeDialog()
    {
        tpDialog = new TimePickerDialog(this, this, pickupDateTime.get(Calendar.HOUR_OF_DAY), pickupDateTime.get(Calendar.MINUTE), true);
        tpDialog.show();
    }

    private void showDateDialog()
    {
        // Calendar months are zero-based, as DatePickerDialog expects, so the value needs no
        // conversion; the choice arrives in onDateSet.
        dpDialog = new DatePickerDialog(this, this, pickupDateTime.get(Calendar.YEAR), pickupDateTime.get(Calendar.MONTH), pickupDateTime.get(Calendar.DAY_OF_MONTH));
        dpDialog.show();
    }

    private void showFormattedTime()
    {
        try {
            TextView textViewPickupTimeSelectedTime = (TextView) findViewById(R.id.textViewPickupTimeSelectedTime);
            String formattedTime = serverTimeFormatter.format(pickupDateTime.getTime());

            if (runningClock) {
                // Splits at the first colon, the one between HH and mm, so "10:15, …" becomes
                // "10<font color=grey>:</font>15, …" for Html.fromHtml.
                int colonIndex = formattedTime.indexOf(':');
                String h = formattedTime.substring(0, colonIndex);
                String m = formattedTime.substring(colonIndex + 1);
                formattedTime = h + "<font color=" + (secs ? "grey" : "white") +">:</font>" + m;
                secs = !secs;
            }

            textViewPickupTimeSelectedTime.setText(Html.fromHtml(formattedTime));
        }
        catch(Exception ex)
        {
            LOG.i("BOOKER", "formattedTime " + ex.getMessage());
        }
    }

    /**
     * Created when the activity is constructed on the main thread, so timerRunnable runs on the UI
     * thread.
     */
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTime();
            // Reposts itself every 1000 ms until removed by stopRunningClock, onPause or onClick.
            timerHandler.postDelayed(this, 1000);
        }
    };

    private void updateTime()
    {
        // Replaces the Calendar instead of changing it, then redraws.
        pickupDateTime = getCalender();
        showFormattedTime();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the return from the app settings screen opened by onPermissionsDenied.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            LOG.d("BOOKER","returned from settings dialog");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAlertDialogDone(int request, int buttons, int result) {
        // A call is placed only when Call is pressed in an OK/Call dialog.
        if(buttons == SeldalioSharedAlertDialogFragment.BUTTON_OKCALL)
            if(result == SeldalioSharedAlertDialogFragment.ALERT_CALL)
                contactTaxiCompany();
    }

    @AfterPermissionGranted(RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_PICKUP_TIME)
    private void contactTaxiCompany()  {
        String[] perms = {Manifest.permission.CALL_PHONE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            SeldalioSharedApplication.getInstance().callTaxiCompany();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_call), RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_PICKUP_TIME, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passes results to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and the annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        LOG.d("BOOKER","onPermissionsDenied:" + requestCode + ":" + perms.size());
        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        LOG.d("BOOKER","onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Replaces year, month and day and keeps hour and minute; stopping the clock keeps the
        // next tick from overwriting the choice.
        pickupDateTime.set(year,month,dayOfMonth);
        showFormattedTime();
        stopRunningClock();
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // Seconds are left as they were; onClick zeroes them when the time is confirmed.
        pickupDateTime.set(Calendar.HOUR_OF_DAY, hour);
        pickupDateTime.set(Calendar.MINUTE,minute);
        showFormattedTime();
        stopRunningClock();
    }
}
