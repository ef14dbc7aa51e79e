/*
 * Runs the service over a battery condition and checks that the rule's profile is applied while
 * the battery is low, and that after a package-replaced broadcast the default profile takes over
 * once the battery is high again. Each application is observed through master sync, the latest
 * toast and the stored last active profile, plus the active-profiles-changed broadcast for the
 * first. Quiet leaves master sync off and Home, marked as default, turns it on.
 */
package com.briravex.accountssyncprofiler.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.ApplicationPreferences;
import com.briravex.accountssyncprofiler.MainService;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences.OtherPreferences;
import com.briravex.accountssyncprofiler.UserDataPreferences.ProfilePreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** Job 14: the service applies a rule's profile, then falls back to the default profile. */
public class AutomaticSwitchingTest extends AppTest {
	@Test
	public void aLowBatteryAppliesTheRuleProfileAndAFullOneTheDefault() {
		ApplicationPreferences.putBoolean(app, "running-service", true);
		HashMap<String, Object> device_state = new HashMap<String, Object>();
		device_state.put("master-sync", false);
		OtherPreferences.setDeviceState(device_state);
		long quiet = addProfile("Quiet", false);
		long home = addProfile("Home", true);
		HashMap<String, Object> profile = ProfilePreferences.get(home);
		profile.put("is-default-profile", true);
		ProfilePreferences.replace(profile);
		// With values -,20 the condition is active at a battery of 15, as the assertion after
		// runService shows, and inactive at 50.
		long low = addCondition("Low", "battery", "-,20");
		addRule("Save", "or", String.valueOf(low), quiet);
		// Master sync starts on, so finding it off afterwards can only come from applying Quiet.
		ContentResolver.setMasterSyncAutomatically(true);
		battery(15);
		runService(false);

		assertTrue(MainService.isConditionActive(app, low));
		assertFalse(ContentResolver.getMasterSyncAutomatically());
		assertEquals(app.getString(R.string.profile_activated_due_to_rule_activation, "Quiet"), ShadowToast.getTextOfLatestToast());
		assertTrue(broadcast(MainService.ACTIVE_PROFILES_HAS_CHANGED));
		assertEquals(quiet, ApplicationPreferences.getLong(app, "last-active-profile", 0));

		// After an update the last active profile is forgotten; the default profile still holds.
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		// The app settles after the package-replaced broadcast before the battery changes, so its
		// restart work is done first.
		settle();
		// At 50 the low condition is no longer active, so no rule holds and the default Home
		// profile is applied, turning master sync back on.
		battery(50);
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		assertEquals(app.getString(R.string.profile_activated_due_to_user_defined_has_default, "Home"), ShadowToast.getTextOfLatestToast());
		assertEquals(home, ApplicationPreferences.getLong(app, "last-active-profile", 0));
	}
}
