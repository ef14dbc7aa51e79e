/*
 * Opens a rule editor and a battery condition editor on stored items, deletes the item each
 * depends on, and then finishes the editor. It checks the toast shown on leaving. Afterwards the
 * rule still names the removed profile and the removed condition stays absent, so neither editor
 * writes anything back.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences.ConditionPreferences;
import com.briravex.accountssyncprofiler.UserDataPreferences.ProfilePreferences;
import com.briravex.accountssyncprofiler.UserDataPreferences.RulePreferences;
import com.briravex.accountssyncprofiler.ui.BatteryConditionActivity;
import com.briravex.accountssyncprofiler.ui.RuleEditionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Editors that find their profile or condition deleted meanwhile save nothing and say so. */
public class MissingItemsTest extends AppTest {
	@Test
	public void savingAgainstDeletedItemsIsRefusedWithItsMessage() {
		long quiet = addProfile("Quiet", false);
		long rule = addRule("Save", "or", "", quiet);
		// The editor gets the rule id through RULE_IMMUTABLE_NAME and is idled, unlike the
		// openUnloaded cases elsewhere, before the profile is removed underneath it.
		RuleEditionActivity editor = Robolectric.buildActivity(RuleEditionActivity.class,
				new Intent(app, RuleEditionActivity.class).putExtra(RuleEditionActivity.RULE_IMMUTABLE_NAME, rule)).setup().get();
		idle();
		ProfilePreferences.remove(quiet);
		editor.finish();
		assertEquals(app.getString(R.string.selected_profile_dont_exists), ShadowToast.getTextOfLatestToast());
		// The rule still names the deleted profile, so the refused save left the stored rule
		// exactly as it was.
		assertEquals(quiet, RulePreferences.get(rule).get("action"));

		long low = addCondition("Low", "battery", "-,20");
		// This editor takes its condition id under the literal "immutable-name" extra key rather
		// than a constant.
		BatteryConditionActivity battery = Robolectric.buildActivity(BatteryConditionActivity.class,
				new Intent(app, BatteryConditionActivity.class).putExtra("immutable-name", low)).setup().get();
		idle();
		ConditionPreferences.remove(low);
		battery.finish();
		assertEquals(app.getString(R.string.condition_dont_exists), ShadowToast.getTextOfLatestToast());
		// The condition stays absent after leaving, so finishing the editor did not store it
		// again.
		assertNull(ConditionPreferences.get(low));
	}
}
