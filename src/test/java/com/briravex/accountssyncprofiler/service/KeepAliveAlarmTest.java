/*
 * Checks the keep-alive alarm and the alarm bookkeeping behind it. The first test marks the
 * service as one that should run, schedules the keep-alive alarm and fires it by broadcasting the
 * intent its PendingIntent holds, then expects a start of MainService that does not ask for demo
 * mode. The second schedules two alarms under different identifiers and checks that each adds an
 * alarm and that cancelling one leaves the other.
 */
package com.briravex.accountssyncprofiler.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.ApplicationPreferences;
import com.briravex.accountssyncprofiler.Main;
import com.briravex.accountssyncprofiler.MainService;
import com.briravex.utilities.AlarmsReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 16: the keep-alive alarm restarts the service after the process lost its observers. */
public class KeepAliveAlarmTest extends AppTest {
	@Test
	public void theAlarmRestartsTheServiceWhileItShouldRun() {
		ApplicationPreferences.putBoolean(app, "running-service", true);
		Main.initializePingLivePeriod(app);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		// The alarm comes back from the system as a broadcast, so its identifier is a string of its own.
		Intent fired = new Intent(shadowOf(alarm.operation).getSavedIntent());
		// The identifier extra is swapped for an equal but distinct String object, so the receiver
		// has to match identifiers by equality rather than by reference.
		fired.putExtra(AlarmsReceiver.ALARM_SCHEDULED_RECEIVER, new String(fired.getStringExtra(AlarmsReceiver.ALARM_SCHEDULED_RECEIVER)));
		app.sendBroadcast(fired);
		idle();
		Intent started = null;
		// Keeps the last started service aimed at MainService; starts of other services are
		// ignored.
		for (Intent service : shadowOf(app).getAllStartedServices())
			if (new ComponentName(app, MainService.class).equals(service.getComponent())) started = service;
		assertNotNull("the service is started", started);
		// The default of true means a missing extra also fails, so the extra must be present and
		// false.
		assertFalse(started.getBooleanExtra(MainService.RUN_IN_DEMO_MODE, true));
	}

	@Test
	public void eachIdentifierKeepsAnAlarmOfItsOwn() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Counts are taken relative to the alarms already scheduled, so only the two added here
		// are measured.
		int before = alarms.getScheduledAlarms().size();
		AlarmsReceiver.schedule(app, () -> {}, "first", 60000);
		AlarmsReceiver.schedule(app, () -> {}, "second", 60000);
		assertEquals(before + 2, alarms.getScheduledAlarms().size());
		// Cancelling by identifier removes just that alarm; the one under second stays.
		AlarmsReceiver.cancel(app, "first");
		assertEquals(before + 1, alarms.getScheduledAlarms().size());
	}
}
