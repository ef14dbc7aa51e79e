package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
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

		row(list, 0).findViewById(R.id.dropbox).performClick();
		contextItem(activity, RENAME);
		((EditText) dialog().findViewById(R.id.name)).setText("Office");
		accept();
		assertEquals("Office", ProfilePreferences.get(work).get("name"));

		row(list, 0).findViewById(R.id.dropbox).performClick();
		contextItem(activity, SET_AS_DEFAULT);
		row(list, 1).findViewById(R.id.dropbox).performClick();
		contextItem(activity, SET_AS_DEFAULT);
		assertTrue(isDefault(home));
		assertFalse("only one default", isDefault(work));

		settle();
		row(tab(activity, 0), 1).findViewById(R.id.dropbox).performClick();
		contextItem(activity, DELETE);
		assertEquals(app.getString(R.string.delete_confirmation_profile_in_use), ((TextView) dialog().findViewById(R.id.description)).getText().toString());
		accept();
		assertNull(ProfilePreferences.get(home));
		assertFalse("the rule loses its action", RulePreferences.get(rule).containsKey("action"));
	}
}
