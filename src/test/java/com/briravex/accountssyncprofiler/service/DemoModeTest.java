/*
 * Runs the service in demo mode, the true argument to runService, over a rule whose battery
 * condition is active at 15, and checks that the rule is found active while its profile is not
 * applied. Master sync, switched on beforehand, stays on although Quiet would turn it off, and no
 * last active profile is stored.
 */
package com.briravex.accountssyncprofiler.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.ApplicationPreferences;
import com.briravex.accountssyncprofiler.MainService;

import org.junit.Test;

/** Job 14: demo mode evaluates the rules but applies none. */
public class DemoModeTest extends AppTest {
	@Test
	public void demoModeEvaluatesButAppliesNoRule() {
		long quiet = addProfile("Quiet", false);
		long low = addCondition("Low", "battery", "-,20");
		long rule = addRule("Save", "or", String.valueOf(low), quiet);
		ContentResolver.setMasterSyncAutomatically(true);
		battery(15);
		runService(true);
		assertTrue(MainService.isRuleActive(app, rule));
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		assertEquals(0, ApplicationPreferences.getLong(app, "last-active-profile", 0));
	}
}
