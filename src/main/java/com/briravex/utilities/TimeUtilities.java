/*
 * Formats instants as text and durations as localized phrases. Duration text comes from string
 * resources for the units and separators, joined by StringUtilities.join.
 */
package com.briravex.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import com.briravex.accountssyncprofiler.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class TimeUtilities {

	public static String getTimeString(long time) {
		GregorianCalendar date = new GregorianCalendar();
		date.setTimeInMillis(time);
		// The calendar uses the device's default time zone.
		return DateFormat.format("dd/MM/yy kk:mm:ss", date.getTime()).toString();
	}

	public static String getNowString() {
		return getTimeString(System.currentTimeMillis());
	}
	

	/**
	 * Splits a duration into days, hours, minutes and seconds, dropping sub-second remainders and
	 * any zero unit. 90061000 ms is 25 h, 1 min, 1 s, which becomes 1 day, 1 hour, 1 minute, 1
	 * second. The joined text and percent are passed to the stringID format.
	 */
	public static String getTimeString(Context context, int stringID, long time, float percent) {
		final String MIDDLE_SEPARATOR = String.format("%s ", context.getString(R.string.strings_middle_separator));
		final String LAST_SEPARATOR = String.format(" %s ", context.getString(R.string.strings_last_separator));
		final int MILLISECONDS_HOUR = 60 * 60 * 1000;
        final int MILLISECONDS_MINUTE = 60 * 1000;
        final int MILLISECONDS_SECOND = 1000;

        List<String> times = new ArrayList<String>();
        int hours = (int) (time / MILLISECONDS_HOUR);
        time = time % MILLISECONDS_HOUR;
        int minutes = (int) (time / MILLISECONDS_MINUTE);
        time = time % MILLISECONDS_MINUTE;
        int seconds = (int) (time / MILLISECONDS_SECOND);
        if (hours > 23) {
        	times.add(context.getString(R.string.days, hours / 24));
            hours = hours % 24;
        }
        if (hours > 0) times.add(context.getString(R.string.hours, hours));
        if (minutes > 0) times.add(context.getString(R.string.minutes, minutes));
        // Seconds are added when no other unit was, so 500 ms still gives a zero-seconds phrase
        // and never an empty one.
        if ((seconds > 0) || times.isEmpty()) times.add(context.getString(R.string.seconds, seconds));
        return context.getString(stringID, StringUtilities.join(times, MIDDLE_SEPARATOR, LAST_SEPARATOR), percent);
    }

	public static String getDateTime (final Context context, final long time) {
    	final Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(time);
    	final Date date = calendar.getTime();
		// Uses the user's locale date and time formats.
		return String.format ("%s %s", android.text.format.DateFormat.getDateFormat(context).format(date), android.text.format.DateFormat.getTimeFormat(context).format(date));
    }
}
