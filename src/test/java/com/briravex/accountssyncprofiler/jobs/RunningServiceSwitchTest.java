/*
 * Checks the running switch in the options menu of the tab at index 1 against the MainService
 * starts the app records. lastStartInDemoMode scans every started service intent, keeps the last
 * one aimed at MainService and reads its RUN_IN_DEMO_MODE extra. With the switch off, the service
 * starts in demo mode. Clicking the switch stores running-service and starts it without demo mode,
 * and a pause and resume does not bring demo mode back.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.Switch;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.ApplicationPreferences;
import com.briravex.accountssyncprofiler.MainService;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 14: the Rules tab switch runs the service for real; opening the app keeps that mode. */
public class RunningServiceSwitchTest extends AppTest {
	/** Whether the app last started the service in demo mode. */
	private boolean lastStartInDemoMode() {
		// If no started intent targets MainService, last stays null and reading the extra throws,
		// failing the test.
		Intent last = null;
		for (Intent service : shadowOf(app).getAllStartedServices())
			if (new ComponentName(app, MainService.class).equals(service.getComponent())) last = service;
		// A start without the extra counts as not demo mode.
		return last.getBooleanExtra(MainService.RUN_IN_DEMO_MODE, false);
	}

	@Test
	public void theSwitchStartsTheServiceForRealAndReopeningKeepsIt() {
		// The check is passed before the activity is built; SignatureCheckTest shows an unsigned
		// start stops before the service starts.
		passSignatureCheck();
		// The activity is built with setup() instead of startMain so the controller stays at hand
		// for the pause and resume below.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		assertTrue("off, the app runs the service in demo mode", lastStartInDemoMode());

		tab(main.get(), 1);
		Switch running = (Switch) shadowOf(main.get()).getOptionsMenu().findItem(R.id.switch_button).getActionView();
		running.performClick();
		idle();
		assertTrue(ApplicationPreferences.getBoolean(app, "running-service", false));
		assertFalse(lastStartInDemoMode());

		tab(main.get(), 0);
		main.pause().resume();
		settle();
		assertFalse("reopening the app keeps the service running for real", lastStartInDemoMode());
	}
}
