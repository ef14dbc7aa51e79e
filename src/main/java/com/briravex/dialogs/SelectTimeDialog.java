/*
 * Wraps a TimePicker in an AlertDialog for choosing an hour and minute, and offers static helpers
 * that treat times as "H:M" strings. The picker is seeded from such a string, or from 00:00 when
 * the string does not split into two parts, and getTime returns the chosen value zero-padded.
 * inRange parses three such strings and tests whether one lies between the other two, including
 * ranges that run past midnight.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.briravex.accountssyncprofiler.R;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NumberUtilities;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SelectTimeDialog extends AlertDialog {
	private final Context iContext;
	private TimePicker iTimePicker;
	
	public SelectTimeDialog(final Activity owner, final String title, final String time) {
		super(owner);
		iContext = owner;
		initialize(title, time);
		LogUtilities.show(SelectTimeDialog.this, "Class created");
	}

	SelectTimeDialog(final Activity owner, final String title) {
		this(owner, title, null);
	}
	
	/**
	 * Follows the device's 12/24-hour setting.
	 */
	private boolean is24HourView() { return DateFormat.is24HourFormat(iContext); }
	
	private void initialize(final String title, final String time) {
		setTitle(title);
		View layout = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.select_time_dialog, null, false);
		int[] time_parts = getTimeParts(time);
		iTimePicker = (TimePicker)layout.findViewById(R.id.time);
		iTimePicker.setIs24HourView(is24HourView());
        iTimePicker.setCurrentHour(time_parts == null ? 0 : time_parts[0]);
        iTimePicker.setCurrentMinute(time_parts == null ? 0 : time_parts[1]);
		setView(layout);
	}
	
	public String getTime() {
		// Hour 7 and minute 5 give "07:05".
		return String.format("%02d:%02d", iTimePicker.getCurrentHour(), iTimePicker.getCurrentMinute());
	}
	
	public static String getTimeFromNow() {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
		// The hour is not padded, so five past nine in the morning gives "9:05".
		return(String.format("%d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
	}
	
	/**
	 * Returns null for null input or when splitting on ':' does not give exactly two parts, such
	 * as "12" or "1:2:3".
	 */
	private static int[] getTimeParts(final String string) {
		if (string != null) {
			String[] string_parts = string.split(":");
			if (string_parts.length == 2) {
				return new int[]{NumberUtilities.parseInt(string_parts[0]), NumberUtilities.parseInt(string_parts[1])};
			}
		}
		return null;
	}
	
	/**
	 * Orders by hour, then minute, returning only -1, 0 or 1, which inRange tests against.
	 */
	private static int compare(int[] left_parts, int[] right_parts) {
		if (left_parts[0] < right_parts[0]) return -1;
		if (left_parts[0] > right_parts[0]) return 1;
		if (left_parts[1] < right_parts[1]) return -1;
		if (left_parts[1] > right_parts[1]) return 1;
		return 0;
	}
	
	/**
	 * Both ends are inclusive, and any unparsable string gives false. With begin 22:00 and end
	 * 06:00, 23:30 is in range because it is not before begin, while 12:00 is out because it is
	 * both before begin and after end.
	 */
	public static boolean inRange(final String begin, final String end, final String hour) {
		boolean return_value;
		int[] begin_parts = getTimeParts(begin);
		int[] end_parts = getTimeParts(end);
		int[] hour_parts = getTimeParts(hour);
		if ((begin_parts != null) && (end_parts != null) && (hour_parts != null)) {
			return_value = true;
			int compare = compare(begin_parts, end_parts);
			if (compare == -1) {
				if ((compare(begin_parts, hour_parts) > 0) || (compare(hour_parts, end_parts) > 0)) return_value = false;
			} else if (compare == 1) {
				// Range wraps past midnight
				if ((compare(begin_parts, hour_parts) > 0) && (compare(hour_parts, end_parts) > 0)) return_value = false;
			} else {
				// When begin equals end, only that exact minute counts as in range.
				if ((compare(begin_parts, hour_parts) != 0)) return_value = false;
			}
		} else {
			return_value = false;
		}
		return return_value;
	}
}
