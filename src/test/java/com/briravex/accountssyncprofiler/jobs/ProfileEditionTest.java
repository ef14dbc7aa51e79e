/*
 * Walks the profile editor end to end. With master sync on, a new editor's sync row starts checked
 * and a click clears it. Finishing stores an unnamed profile whose master-sync is false, listed in
 * the first tab with the text for a profile that disables master sync. Reopening it shows the
 * stored value rather than the system setting, and a profile opened and left before loading keeps
 * its stored name and flag.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences.ProfilePreferences;
import com.briravex.accountssyncprofiler.ui.MainActivity;
import com.briravex.accountssyncprofiler.ui.ProfileEditionActivity;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;

/** Job 2: a profile is created and edited in its editor and listed in the Profiles tab. */
public class ProfileEditionTest extends AppTest {
	@Test
	public void aNewProfileIsSavedOnLeavingAndListedWithItsMasterSyncDescription() {
		// Master sync is turned on first, so the checked starting state and the false value saved
		// later both differ from what was stored.
		ContentResolver.setMasterSyncAutomatically(true);
		MainActivity activity = startMain();
		activity.findViewById(R.id.add_item).performClick();
		idle();
		ProfileEditionActivity editor = next(activity, ProfileEditionActivity.class).get();
		ListView list = (ListView) editor.findViewById(R.id.list);
		View sync_row = row(list, 1);
		assertTrue(((CheckBox) sync_row.findViewById(R.id.checkbox)).isChecked());
		sync_row.performClick();
		// The row is fetched again after the click instead of reusing sync_row, so the assert
		// reads the view the list shows now.
		assertFalse(((CheckBox) row(list, 1).findViewById(R.id.checkbox)).isChecked());
		editor.finish();
		settle();

		List<HashMap<String, Object>> profiles = ProfilePreferences.get();
		// Exactly one profile exists because the editor created it and the test added none before
		// this point.
		assertEquals(1, profiles.size());
		assertEquals(app.getString(R.string.unnamed_profile), profiles.get(0).get("name"));
		assertEquals(false, profiles.get(0).get("master-sync"));
		ListView tab = tab(activity, 0);
		assertEquals(1, tab.getAdapter().getCount());
		View listed = row(tab, 0);
		assertEquals(app.getString(R.string.unnamed_profile), ((TextView) listed.findViewById(R.id.line1)).getText().toString());
		assertEquals(app.getString(R.string.profile_disables_master_sync), ((TextView) listed.findViewById(R.id.line2)).getText().toString());

		listed.performClick();
		idle();
		ProfileEditionActivity edition = next(activity, ProfileEditionActivity.class).get();
		// The system setting was turned on at the start and this test does not change it, so an
		// unchecked box can only come from the stored profile.
		assertFalse("the stored setting is edited", ((CheckBox) row((ListView) edition.findViewById(R.id.list), 1).findViewById(R.id.checkbox)).isChecked());

		// Leaving before the stored profile has loaded changes nothing of it.
		long work = addProfile("Work", true);
		// The editor is finished straight away; the asserts then confirm that the name and flag
		// written by addProfile survive.
		openUnloaded(ProfileEditionActivity.class, work).finish();
		assertEquals("Work", ProfilePreferences.get(work).get("name"));
		assertEquals(true, ProfilePreferences.get(work).get("master-sync"));
	}
}
