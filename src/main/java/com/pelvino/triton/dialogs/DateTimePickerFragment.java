/*
 * Shows either a time picker or a date picker as a dialog fragment and passes the chosen values to
 * one OnDateTimeSetListener, together with the caller's picker id. configure must run before show,
 * because onCreateDialog reads the mode and the starting time from the fields it sets. A date
 * result carries -1 for hour and minute, and a time result carries -1 for year, month and day, so
 * a listener can tell which kind arrived. The showing flag follows show and dismiss, so onDateSet
 * closes the fragment only while it is shown.
 */
package com.pelvino.triton.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Gets both kinds of result through one method; the id is the pickerId given to configure, so
     * one listener can serve several pickers.
     */
    public static abstract class OnDateTimeSetListener {

        public abstract void onValuesSet(int id, int year, int monthOfYear, int dayOfMonth,
                                          int hourOfDay, int minuteOfHour);
    };

    private OnDateTimeSetListener listener;
    private int pickerId = -1;
    private boolean timeMode = false;
    /**
     * -1 keeps the calendar at the current time; any other value becomes the picker's starting
     * date and time.
     */
    private long initialMillis = -1;
    private boolean showing = false;

    /**
     * Index 0 to 11 matches Calendar.MONTH and returns the locale's full month name, such as index
     * 0 for the first month; 12 or -1 returns "invalid".
     */
    public static String monthName(int i) {
        String[] months = new DateFormatSymbols().getMonths();
        String result = "invalid";
        if (i >= 0 && i <= 11 ) {
            result = months[i];
        }

        return result;
    }

    /**
     * Turns 24-hour "HH:mm" text into 12-hour text with a marker, such as "14:05" to "02:05 PM" in
     * an English locale; text that does not parse prints the stack trace and returns null.
     */
    public static String formatTime(String time) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            Date date = df.parse(time);
            SimpleDateFormat output = new SimpleDateFormat("hh:mm a");
            return output.format(date);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only stores the values; they take effect when the dialog is built, so a call after the
     * dialog exists does not change it.
     */
    public void configure(int pickerId, OnDateTimeSetListener listener, boolean timeMode, long initialDateMillis) {
        this.listener = listener;
        this.pickerId = pickerId;
        this.timeMode = timeMode;
        this.initialMillis = initialDateMillis;
    }

    public boolean isShowing() {
        return this.showing;
    }

    @Override
    public void dismiss() {
        this.showing = false;
        super.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar calendar = Calendar.getInstance();
        if (this.initialMillis != -1) {
            calendar.setTimeInMillis(this.initialMillis);
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Time picker in time mode, otherwise a date picker that does not allow past dates
        if (this.timeMode) {
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    android.text.format.DateFormat.is24HourFormat(getActivity()));
        }
        else {
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
            DatePicker dp = dialog.getDatePicker();
            // The minimum is one second before now, so earlier days cannot be picked and today
            // stays selectable.
            dp.setMinDate(System.currentTimeMillis() - 1000);
            return dialog;
        }
    }

    /**
     * month is zero-based, as in Calendar.MONTH, and is passed on unchanged.
     */
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (listener != null) {
            listener.onValuesSet(pickerId, year, month, day, -1, -1);
        }

        if (this.isShowing()) {
            dismiss();
        }
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int i, int i1) {
        if (listener != null) {
            listener.onValuesSet(pickerId, -1, -1, -1, i, i1);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        this.showing = true;
    }
}
