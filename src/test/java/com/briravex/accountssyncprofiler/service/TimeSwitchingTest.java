package com.briravex.accountssyncprofiler.service;

import static org.junit.Assert.assertFalse;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.MainService;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Job 14 through a time range; ranges that run across the week's end. */
public class TimeSwitchingTest extends AppTest {
	@Test
	public void aRangeRoundTheWeekEndAppliesTheRuleAndOneStartingTomorrowDoesNot() {
		// Days count from 0 = Monday, as the editor stores them.
		int today = (new GregorianCalendar().get(Calendar.DAY_OF_WEEK) + 5) % 7;
		int tomorrow = (today + 1) % 7;
		long quiet = ruleOver("time", tomorrow + "\n00:00\n" + today + "\n23:59");
		long later = addCondition("later", "time", tomorrow + "\n00:00\n" + ((today + 2) % 7) + "\n00:00");
		runService(false);
		assertApplied(quiet);
		assertFalse(MainService.isConditionActive(app, later));
	}
}
