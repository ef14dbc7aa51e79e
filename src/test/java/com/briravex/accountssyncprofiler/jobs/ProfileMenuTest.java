/*
 * Drives the profile row menu in the main screen's first tab, using the item ids declared below.
 * Renaming stores the new name, and marking a second profile as default clears the flag on the
 * first. Deleting a profile that a rule uses shows the in-use warning and removes the action from
 * that rule. isDefault reads the flag straight from the stored profile.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences.ProfilePreferences;
import com.briravex.accountssyncprofiler.UserDataPreferences.RulePreferences;
import com.briravex.accountssyncprofiler.ui.MainActivity;

import org.junit.Test;

import java.util.HashMap;

/** Job 3: a profile row's menu renames, sets as default and deletes. */
public class ProfileMenuTest extends AppTest {
	// MainActivity's profile menu items
	private static final int SET_AS_DEFAULT = 1001, DELETE = 1004, RENAME = 1005;

	/**
	 * A missing key counts as not default; the cast expects any stored value to be a Boolean.
	 */
	private static boolean isDefault(long id) {
		HashMap<String, Object> profile = ProfilePreferences.get(id);
		return profile.containsKey("is-default-profile") && (Boolean) profile.get("is-default-profile");
	}

	@Test
	public void renameSetAsDefaultAndDeleteAProfileInUse() {
		long work = addProfile("Work", true);
		long home = addProfile("Home", false);
		long rule = addRule("At home", "or", "", home);
		MainActivity activity = startMain();
		ListView list = tab(activity, 0);

		rename(activity, list, 0, RENAME, "Office");
		assertEquals("Office", ProfilePreferences.get(work).get("name"));

		// Row 0 is marked and then row 1, so only the last profile chosen stays default, as the
		// two asserts check.
		rowMenu(activity, list, 0, SET_AS_DEFAULT);
		rowMenu(activity, list, 1, SET_AS_DEFAULT);
		assertTrue(isDefault(home));
		assertFalse("only one default", isDefault(work));

		// The list is looked up again after settle() instead of reusing list, so the delete works
		// on the tab as it now stands.
		settle();
		rowMenu(activity, tab(activity, 0), 1, DELETE);
		assertEquals(app.getString(R.string.delete_confirmation_profile_in_use), ((TextView) dialog().findViewById(R.id.description)).getText().toString());
		accept();
		assertNull(ProfilePreferences.get(home));
		// The rule itself survives; only its action key is removed, not pointed at another
		// profile.
		assertFalse("the rule loses its action", RulePreferences.get(rule).containsKey("action"));
	}
}
