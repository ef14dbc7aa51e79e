/*
 * Runs the service once with the battery at 15, where the low condition (-,20) is active and the
 * high one (+,80) is not, and checks each rule operator's result. Rules with no profile are only
 * evaluated; the two rules that have profiles share the same active condition and differ only in
 * priority, and master sync shows which profile won.
 */
package com.briravex.accountssyncprofiler.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.ApplicationPreferences;
import com.briravex.accountssyncprofiler.MainService;
import com.briravex.accountssyncprofiler.UserDataPreferences.RulePreferences;

import org.junit.Test;

import java.util.HashMap;

/** The rules the service rests on: operators, reversed conditions and priorities. */
public class RuleEvaluationTest extends AppTest {
	/**
	 * Reads the whole rule record, changes only its priority and writes it back, so its other
	 * fields are kept.
	 */
	private static void setPriority(long rule, int priority) {
		HashMap<String, Object> data = RulePreferences.get(rule);
		data.put("priority", priority);
		RulePreferences.replace(data);
	}

	@Test
	public void operatorsReversedConditionsAndPrioritiesDecideTheAppliedProfile() {
		ApplicationPreferences.putBoolean(app, "running-service", true);
		long low = addCondition("Low", "battery", "-,20");
		long high = addCondition("High", "battery", "+,80");
		// Condition ids are joined with newlines; a minus before an id, as in the all reversed
		// rule, reverses that condition.
		String both = low + "\n" + high;
		long or = addRule("or", "or", both, null);
		long all = addRule("all", "all", both, null);
		long all_reversed = addRule("all reversed", "all", low + "\n-" + high, null);
		long nor = addRule("nor", "nor", both, null);
		long nor_active = addRule("nor of active", "nor", String.valueOf(low), null);
		long none = addRule("none", "none", both, null);
		long none_inactive = addRule("none of inactive", "none", String.valueOf(high), null);
		long off = addProfile("Off", false);
		long on = addProfile("On", true);
		long minor = addRule("minor", "or", String.valueOf(low), off);
		long major = addRule("major", "or", String.valueOf(low), on);
		setPriority(minor, 1);
		setPriority(major, 5);
		ContentResolver.setMasterSyncAutomatically(false);
		battery(15);
		runService(false);

		// With low active and high inactive the expected results are: or active; all not; all over
		// low and reversed high active; nor over both active, but nor over the active low alone
		// not; none over both not, and none over the inactive high alone active.
		assertTrue(MainService.isRuleActive(app, or));
		assertFalse(MainService.isRuleActive(app, all));
		assertTrue(MainService.isRuleActive(app, all_reversed));
		assertTrue(MainService.isRuleActive(app, nor));
		assertFalse(MainService.isRuleActive(app, nor_active));
		assertFalse(MainService.isRuleActive(app, none));
		assertTrue(MainService.isRuleActive(app, none_inactive));
		// Both profile rules are active; major at priority 5 applies On, turning master sync on
		// from off, over minor at priority 1.
		assertTrue("the higher priority rule wins", ContentResolver.getMasterSyncAutomatically());
		assertEquals(on, ApplicationPreferences.getLong(app, "last-active-profile", 0));
	}
}
