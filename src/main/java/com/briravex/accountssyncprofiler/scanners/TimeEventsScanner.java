/*
 * Keeps a shared, static set of weekly time ranges and a set of listeners, and keeps one alarm
 * scheduled for the next moment any range starts or ends. Each range is stored as enter and exit
 * points in milliseconds from Monday 00:00, the scale getWeekCompareableTime produces, so all
 * comparisons happen within one repeating week. Every change to ranges or listeners reschedules
 * through TimeEventsScannerAlarmReceiver.setAlarm, which cancels the previous alarm first. When
 * the alarm fires, receiveAlarm calls the listeners and then schedules the next alarm. The first
 * addListener or addTimeRange call sets up all state; before that the remove methods do nothing
 * and getState returns null.
 */
package com.briravex.accountssyncprofiler.scanners;

import android.app.AlarmManager;
import android.content.Context;

import com.briravex.utilities.AlarmsReceiver;
import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class TimeEventsScanner {
	/**
	 * Doubles as the initialized flag: it stays null until initialize runs, and the remove methods
	 * and getState test it before touching the lists.
	 */
	private static Context iContext = null;
	/**
	 * True only while receiveAlarm runs the listeners, so setAlarm calls made from inside a
	 * listener are skipped and one reschedule is done afterwards.
	 */
	private static boolean iDisableAlarmInitialization;
	private static List<TimeEvent> iEvents;
	private static List<OnTimeEvent> iListeners;
	private static TimeEventsScannerAlarmReceiver iAlarmsObserver;
	
	/**
	 * Runs once; later calls keep the first application context and the existing lists.
	 */
	private static void initialize(Context context) {
		if (iContext == null) {
			iContext = context.getApplicationContext();
			iAlarmsObserver = new TimeEventsScannerAlarmReceiver();
			iEvents = new ArrayList<TimeEvent>();
			iListeners = new ArrayList<OnTimeEvent>();
			iDisableAlarmInitialization = false;
		}
	}
	
	// Milliseconds elapsed since Monday 00:00 of the week containing the given time
	private static long getWeekCompareableTime(long time) {
		long compareable_time;
		Calendar calendar;
		int week_day;
		calendar = new GregorianCalendar();
		calendar.setTimeInMillis(time);
		week_day = calendar.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK counts Sunday as 1 and Monday as 2, so this maps Monday to 0, Saturday to 5
		// and Sunday to 6.
		if (week_day == Calendar.SUNDAY) week_day = 6; else week_day -= 2;
		compareable_time = week_day * AlarmManager.INTERVAL_DAY + calendar.get(Calendar.HOUR_OF_DAY) * AlarmManager.INTERVAL_HOUR;
		// Seconds and milliseconds are dropped, so the result moves in whole minutes: Tuesday
		// 14:30:45 gives 1*86400000 + 14*3600000 + 30*60000 = 138600000.
		compareable_time += calendar.get(Calendar.MINUTE) * AlarmManager.INTERVAL_HOUR / 60;
		return compareable_time;
	}
	
	private static void callListeners() {
		// Walks from the end so a listener removing itself does not shift the ones still to be
		// called; an exception is logged and ends the pass.
		try { for (int i = iListeners.size()-1; i >= 0; i--) iListeners.get(i).onAlarm(); } catch (Exception e) { LogUtilities.show(TimeEventsScanner.class, e); }
	}
	
	/**
	 * The flag makes setAlarm calls made by listeners return at once, and it is cleared before the
	 * final setAlarm so that call really schedules the next alarm.
	 */
	private static synchronized void receiveAlarm() {
		iDisableAlarmInitialization = true;
		callListeners();
		iDisableAlarmInitialization = false;
		iAlarmsObserver.setAlarm();
	}
	
	/**
	 * Returns false for a null or already registered listener; otherwise registers it and
	 * reschedules, since an alarm is only kept while a listener exists.
	 */
	public static synchronized boolean addListener(Context context, OnTimeEvent listener) {
		boolean return_value = false;
		if (listener != null) {
			initialize(context);
			if (iListeners.contains(listener) == false) {
				iListeners.add(listener);
				iAlarmsObserver.setAlarm();
				return_value = true;
			}
		}
		return return_value;
	}
	
	public static synchronized void removeListener(OnTimeEvent listener) {
		if (iContext != null) if (iListeners.remove(listener) == true) iAlarmsObserver.setAlarm();
	}
	
	/**
	 * Returns false without any change when a range with the same identifier exists. Days are
	 * comma-separated numbers and the hour is hours:minutes, both parsed by TimeEvent.
	 */
	public static synchronized boolean addTimeRange(Context context, long identifier, String enter_days, String enter_hour, String exit_days, String exit_hour) {
		boolean return_value;
		int i, size;
		initialize(context);
		return_value = true;
		for (i = 0, size = iEvents.size(); i < size && return_value == true; i++) if (iEvents.get(i).id == identifier) return_value = false;
		if (return_value == true) {
			iEvents.add(new TimeEvent(identifier, enter_days, enter_hour, exit_days, exit_hour));
			iAlarmsObserver.setAlarm();
		}
		return return_value;
	}
	
	public static synchronized void removeTimeRange(long identifier) {
		int i, size;
		if (iContext != null) {
			// addTimeRange rejects duplicate identifiers, so the first match is the only one and
			// the loop returns after removing it.
			for (i = 0, size = iEvents.size(); i < size; i++) {
				if (iEvents.get(i).id == identifier) {
					iEvents.remove(i);
					iAlarmsObserver.setAlarm();
					return;
				}
			}
		}
	}
	
	public static synchronized void removeAllTimeRanges() {
		if (iContext != null) {
			iEvents.clear();
			iAlarmsObserver.setAlarm();
		}
	}
	
	/**
	 * Maps each range identifier to whether the current week time lies inside that range.
	 */
	public static synchronized HashMap<Long, Boolean> getState() {
		HashMap<Long, Boolean> return_value = null;
		if (iContext != null) {
			return_value = new HashMap<Long, Boolean>();
			long compareable_now = getWeekCompareableTime(System.currentTimeMillis());
			for (int i = 0, size = iEvents.size(); i < size; i++) return_value.put(Long.valueOf(iEvents.get(i).id), Boolean.valueOf(iEvents.get(i).inRange(compareable_now)));
		}
		return return_value;
	}
	
	private static class TimeEvent {
		private final long id;
		private final List<Long> enterEvents;
		private final List<Long> exitEvents;
		
		TimeEvent(long identifier, String enter_days, String enter_hour, String exit_days, String exit_hour) {
			id = identifier;
			enterEvents = initializeList(enter_days, enter_hour);
			exitEvents = initializeList(exit_days, exit_hour);
		}

		/**
		 * Builds one sorted list with a point per day at the same hour and minute; day 0 is Monday
		 * because points are compared with getWeekCompareableTime, and hour_string must yield at
		 * least two numbers. For days "0,4" at "9:00" the points are 32400000 and 378000000, plus
		 * 637200000 (first point next week) and -226800000 (last point of the previous week).
		 */
		private List<Long> initializeList(String days_string, String hour_string) {
			List<Long> list;
			List<Integer> days, hours;
			long value, min, max;
			int i, size;
			list = new ArrayList<Long>();
			days = ListUtilities.<Integer>getIntegers(days_string, ",");
			hours = ListUtilities.<Integer>getIntegers(hour_string, ":");
			min = Long.MAX_VALUE;
			max = Long.MIN_VALUE;
			for (i = 0, size = days.size(); i < size; i++) {
				value = days.get(i).intValue() * AlarmManager.INTERVAL_DAY + hours.get(0).intValue() * AlarmManager.INTERVAL_HOUR + hours.get(1).intValue() * (AlarmManager.INTERVAL_HOUR / 60);
				min = Math.min(min, value);
				max = Math.max(max, value);
				list.add(Long.valueOf(value));
			}
			// Copies shifted one week forward and backward so ranges wrapping around the week boundary are found
			list.add(Long.valueOf(min + AlarmManager.INTERVAL_DAY * 7));
			list.add(Long.valueOf(max - AlarmManager.INTERVAL_DAY * 7));
			Collections.sort(list);
			return list;
		}

		/**
		 * Latest enter point at or before now, or Long.MIN_VALUE when there is none.
		 */
		private long getLastEnterEvent(long now) {
			long event, value;
			int i, size;
			event = Long.MIN_VALUE;
			for (i = 0, size = enterEvents.size(); i < size; i++) {
				value = enterEvents.get(i).longValue();
				if (value <= now && value > event) event = value;
			}
			return event;
		}

		/**
		 * Earliest enter point strictly after now, or Long.MAX_VALUE when there is none.
		 */
		private long getNextEnterEvent(long now) {
			long event, value;
			int i, size;
			event = Long.MAX_VALUE;
			for (i = 0, size = enterEvents.size(); i < size; i++) {
				value = enterEvents.get(i).longValue();
				if (value > now && value < event) event = value;
			}
			return event;
		}

		/**
		 * Uses at-or-after, so an exit equal to the enter point ends the range at that same
		 * moment.
		 */
		private long getNextExitEvent(long start) {
			long event, value;
			int i, size;
			event = Long.MAX_VALUE;
			for (i = 0, size = exitEvents.size(); i < size; i++) {
				value = exitEvents.get(i).longValue();
				if (value >= start && value < event) event = value;
			}
			return event;
		}
		
		/**
		 * Inside when the first exit after the latest enter is still ahead. With enter Friday
		 * 18:00 (114 h) and exit Monday 08:00, at Sunday 12:00 (156 h) the latest enter is 114 h
		 * and the first exit from there is the next-week copy at 176 h, which is after 156 h, so
		 * the range is active.
		 */
		public boolean inRange(long now) {
			boolean return_value;
			long last_start, exit;
			return_value = false;
			last_start = getLastEnterEvent(now);
			if (last_start != Long.MIN_VALUE) {
				exit = getNextExitEvent(last_start);
				if (exit != Long.MAX_VALUE && exit > now) return_value = true;
			}
			return return_value;
		}
		
		/**
		 * Next moment this range changes state: the next enter, or the pending exit when currently
		 * inside, whichever is earlier; Long.MAX_VALUE when neither exists.
		 */
		private long getNextEvent(long now) {
			long event, last_start, exit;
			last_start = getLastEnterEvent(now);
			event = getNextEnterEvent(now);
			if (last_start != Long.MIN_VALUE) {
				exit = getNextExitEvent(last_start);
				if (exit != Long.MAX_VALUE && exit > now) event = Math.min(event, exit);
			}
			return event;
		}
	}
	
	private static class TimeEventsScannerAlarmReceiver implements AlarmsReceiver.AlarmReceiverObserver {
		@Override
		public void onAlarm() {
			receiveAlarm();
		}
		
		/**
		 * Cancels the previous alarm first, then schedules a new one only when both ranges and
		 * listeners exist.
		 */
		public void setAlarm() {
			long first_event, event, now;
			int iterator, size;
			if (iDisableAlarmInitialization == false) {
				AlarmsReceiver.cancel(iContext, TimeEventsScanner.class.getName());
				if (iEvents.isEmpty() == false && iListeners.isEmpty() == false) {
					first_event = Long.MAX_VALUE;
					now = System.currentTimeMillis();
					long compareable_now = getWeekCompareableTime(now);
					for (iterator = 0, size = iEvents.size(); iterator < size; iterator++) {
						event = iEvents.get(iterator).getNextEvent(compareable_now);
						if (event > compareable_now && event < first_event) first_event = event;
					}
					if (first_event != Long.MAX_VALUE) {
						// Turns the week time of the event into a delay from now in milliseconds.
						first_event -= compareable_now; 
						// At 10:15:40.500 with an event at 10:20 the delay is 300000 ms; the next
						// step subtracts the 40500 ms already gone in this minute, giving 259500,
						// and only when the delay is larger than that amount, so it stays
						// positive.
						now = System.currentTimeMillis();
						// Align the alarm with the start of the minute
						if (first_event > now % (AlarmManager.INTERVAL_HOUR / 60)) first_event -= (now % (AlarmManager.INTERVAL_HOUR / 60));
						AlarmsReceiver.schedule(iContext, this, TimeEventsScanner.class.getName(), first_event);
					}
				}
			}
		}
	}
	
	/**
	 * Called each time a range starts or ends while the listener is registered.
	 */
	public interface OnTimeEvent {
		public void onAlarm();
	}
}
