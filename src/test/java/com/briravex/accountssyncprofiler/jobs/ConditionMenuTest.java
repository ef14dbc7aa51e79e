/*
 * Checks, through helpers inherited from AppTest, that the condition row menu in the main screen's
 * tab at index 2 renames a stored condition. It also checks that, after a warning that the
 * condition is in use, the menu deletes it, and that the rule built over both conditions then
 * keeps only the surviving one.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;
import android.widget.TextView;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences.ConditionPreferences;
import com.briravex.accountssyncprofiler.UserDataPreferences.RulePreferences;
import com.briravex.accountssyncprofiler.ui.MainActivity;

import org.junit.Test;

/** Job 12: a condition row's menu renames and deletes; a rule keeps its other conditions. */
public class ConditionMenuTest extends AppTest {
	// MainActivity's condition menu items
	private static final int RENAME = 2002, DELETE = 2003;

	@Test
	public void renameAndDeleteAConditionThatARuleUsesReversed() {
		long battery = addCondition("Low battery", "battery", "-,20");
		long wifi = addCondition("Office", "wifi", "Office");
		// Conditions are stored newline-separated, and the wifi one carries a leading minus: with
		// ids 3 and 4 the string would read "3\n-4".
		long rule = addRule("Away", "or", battery + "\n-" + wifi, null);
		MainActivity activity = startMain();
		ListView list = tab(activity, 2);

		rename(activity, list, 0, RENAME, "Battery saver");
		assertEquals("Battery saver", ConditionPreferences.get(battery).get("name"));

		// Row 0 was the battery condition and row 1 turns out to be the wifi one, so rows follow
		// the order the conditions were added in.
		rowMenu(activity, list, 1, DELETE);
		assertEquals(app.getString(R.string.delete_confirmation_condition_in_use), ((TextView) dialog().findViewById(R.id.description)).getText().toString());
		accept();
		assertNull(ConditionPreferences.get(wifi));
		// The deleted condition's whole "-id" line leaves the rule, leaving only the battery id
		// with no separator or sign.
		assertEquals(String.valueOf(battery), RulePreferences.get(rule).get("conditions"));
	}
}
