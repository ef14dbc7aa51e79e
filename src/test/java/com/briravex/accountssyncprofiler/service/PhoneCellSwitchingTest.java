/*
 * Sets up a rule over a phone-cell condition for cell 1234.56, starts the service outside demo
 * mode and moves the device into that cell, after which the rule's profile must be applied.
 */
package com.briravex.accountssyncprofiler.service;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.jobs.PhoneCellConditionTest;

import org.junit.Test;

/** Job 14 through a cell change. */
public class PhoneCellSwitchingTest extends AppTest {
	@Test
	public void movingIntoTheCellAppliesTheRule() {
		long quiet = ruleOver("phone", "1234.56");
		runService(false);
		PhoneCellConditionTest.moveToCell(app, 1234, 56);
		assertApplied(quiet);
	}
}
