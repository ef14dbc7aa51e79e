/*
 * Schedules one-shot wake-up alarms through AlarmManager under a string identifier and routes each
 * fired alarm back to an in-memory observer stored under that identifier. scheduleAtTime stores
 * the observer in a static map, then sets an RTC_WAKEUP alarm whose broadcast intent carries the
 * identifier. onReceive takes the observer out of the map and calls it. If the map has no entry,
 * as in a new process where the static map starts empty, it passes the identifier to
 * Main.OnUnknownAlarm. cancel clears both the system alarm and the map entry.
 */
package com.briravex.utilities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.briravex.accountssyncprofiler.Main;

import java.util.HashMap;

public class AlarmsReceiver extends BroadcastReceiver {
    /**
     * Prefixed with the class name so the action belongs to this receiver; getPendingIntent sets
     * it on every alarm intent.
     */
    private static final String ACTION_ALARM_SCHEDULED =
    		AlarmsReceiver.class.getName() + "." +
    					"ALARM_SCHEDULED";
    /**
     * Extra key under which the alarm intent carries the observer's identifier back to onReceive.
     */
    public static final String ALARM_SCHEDULED_RECEIVER = "receiver";

    public interface AlarmReceiverObserver { void onAlarm(); }

    /**
     * One observer per identifier: scheduling again under the same identifier replaces the stored
     * observer. The map lives only as long as the process.
     */
    private static HashMap<String,AlarmReceiverObserver> iObservers = new HashMap<String,AlarmReceiverObserver>();
    
    /**
     * The counter starts again at 0 in each process, so generated identifiers are unique only
     * within one process.
     */
    private static int iInstancesIdentifier = 0;
   /**
    * Appends the next counter value, e.g. "sync" gives "sync-1", then a later call with "sync"
    * gives "sync-2".
    */
   public static synchronized String getInstanceIdentifier(String iIdentifier) {
    	return String.format("%s-%d", iIdentifier, ++iInstancesIdentifier);
    }

	private static synchronized void addObserver(String identifier, AlarmReceiverObserver observer) {
    	iObservers.put(identifier, observer);
    }

	/**
	 * Returns the observer that was stored, or null if none was.
	 */
	private static synchronized AlarmReceiverObserver removeObserver(String identifier) {
    	return iObservers.remove(identifier);
    }

	// The identifier's hash is used as request code, so each identifier gets its own PendingIntent, in this process and the next
	private static PendingIntent getPendingIntent(Context context, String identifier) {
		Intent intent = new Intent(context, AlarmsReceiver.class);
		intent.setAction(ACTION_ALARM_SCHEDULED);
		intent.putExtra(ALARM_SCHEDULED_RECEIVER,identifier);
		// FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this intent's extras
		// instead of a new one being created.
		return PendingIntent.getBroadcast(context,identifier.hashCode(),intent,PendingIntent.FLAG_UPDATE_CURRENT);
	}
    
    @SuppressLint("Wakelock")
	public void onReceive(Context context, Intent launchingIntent) {
    	// Removing before calling makes each observer fire at most once, and hasPendingAlarms
    	// returns false from this point on.
    	String identifier = launchingIntent.getStringExtra(ALARM_SCHEDULED_RECEIVER);
    	AlarmReceiverObserver observer = removeObserver(identifier);

		LogUtilities.show(this, "Received a alarm for observer identified by " + identifier);
    	if (observer != null) {
    		LogUtilities.show(this, "Notifing to observer");
    		observer.onAlarm();
    	}else {
    		LogUtilities.show(this, "Observer not found, sending notification to application");
    		// Reached for identifiers with no stored observer, e.g. alarms set before the process
    		// was restarted.
    		Main.OnUnknownAlarm(context, identifier);
    	}
    }
    
	@SuppressLint("NewApi")
	public static void scheduleAtTime(Context context, AlarmReceiverObserver observer, String identifier, long time) {
		// The observer is kept for onReceive before the alarm is set.
		addObserver(identifier,observer);
		// From KitKat, set may be batched and delivered late, so setExact is used there. time is
		// wall-clock milliseconds, and RTC_WAKEUP wakes the device.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.RTC_WAKEUP,time,getPendingIntent(context, identifier));
		else ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,time,getPendingIntent(context, identifier));
		LogUtilities.show(AlarmsReceiver.class,String.format("Added alarm for observer '%s' at %s (now is %s)", identifier, TimeUtilities.getTimeString(time), TimeUtilities.getNowString()));
	}
	
    /**
     * time is a delay in milliseconds, e.g. 60000 fires one minute from now.
     */
    public static void schedule(Context context, AlarmReceiverObserver observer, String identifier, long time) {
    	scheduleAtTime(context,observer,identifier,System.currentTimeMillis() + time);
    }

    /**
     * AlarmManager cancels by an equal PendingIntent (same action, component and request code), so
     * rebuilding it from the identifier matches the scheduled one.
     */
    public static void cancel(Context context, String identifier) {
    	((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(getPendingIntent(context, identifier));
    	// Logs only if an observer was still stored, i.e. the alarm had not fired or been
    	// cancelled in this process.
    	if (removeObserver(identifier) != null) LogUtilities.show(AlarmsReceiver.class,"Removed alarms for observer identified by " + identifier);
    };
    
    /**
     * True while an observer is stored: scheduled in this process and not yet fired or cancelled.
     */
    public static boolean hasPendingAlarms(String identifier) { return (iObservers.get(identifier) != null); }
}
