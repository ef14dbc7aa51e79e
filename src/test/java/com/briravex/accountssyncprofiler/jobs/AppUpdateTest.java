/*
 * Simulates an app update by broadcasting ACTION_MY_PACKAGE_REPLACED with old package lists and
 * start-on-boot in the app preferences. After the main looper idles, the lists must be in the
 * add-on's Receiver and gone from the app preferences. The running-service flag must also be set,
 * MainService must be among the started services, and an alarm must be scheduled.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.ApplicationPreferences;
import com.briravex.accountssyncprofiler.MainService;
import com.briravex.accountssyncprofiler.notificationsaddon.Receiver;

import org.junit.Test;

/** Job 24: after an update the app hands its app lists to the add-on and starts its service. */
public class AppUpdateTest extends AppTest {
	@Test
	public void anUpdateMigratesTheListsAndStartsTheServiceAndItsAlarm() {
		ApplicationPreferences.putString(app, "enabled-packages", "com.example.mail");
		ApplicationPreferences.putString(app, "disabled-packages", "com.example.chat");
		ApplicationPreferences.putBoolean(app, "start-on-boot", true);
		// The broadcast is only delivered when the main looper runs, so idle must come before any
		// assertion.
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		idle();

		assertTrue(Receiver.getEnabledPackages().contains("com.example.mail"));
		assertTrue(Receiver.getDisabledPackages().contains("com.example.chat"));
		assertFalse(ApplicationPreferences.getPreferences(app).contains("enabled-packages"));
		assertTrue(ApplicationPreferences.getBoolean(app, "running-service", false));
		boolean started = false;
		// Each started service intent is compared by component, and the results are ORed, so other
		// services and their order do not matter.
		for (Intent service : shadowOf(app).getAllStartedServices())
			started |= new ComponentName(app, MainService.class).equals(service.getComponent());
		assertTrue(started);
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}
}
