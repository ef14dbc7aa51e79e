/*
 * Activates a profile by hand through its row menu and checks each effect. Master sync follows the
 * profile, a toast names it, its id is stored as last-active-profile, and the row's mark shows.
 * Activating the same profile a second time must show no further toast.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.view.View;
import android.widget.ListView;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.ApplicationPreferences;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 4: a profile is activated by hand from its row's menu. */
public class ActivateProfileTest extends AppTest {
	/**
	 * Menu item id that rowMenu is given to pick the activate entry.
	 */
	private static final int ACTIVATE = 1003;

	@Test
	public void activatingSetsMasterSyncStoresItAndMarksTheRowOnce() {
		// Master sync starts on and the profile is added with false, so the check below passes
		// only if activation changed the setting.
		ContentResolver.setMasterSyncAutomatically(true);
		long id = addProfile("Quiet", false);
		MainActivity activity = startMain();
		ListView list = tab(activity, 0);
		rowMenu(activity, list, 0, ACTIVATE);
		settle();
		assertFalse(ContentResolver.getMasterSyncAutomatically());
		assertEquals(app.getString(R.string.profile_activated_due_to_user_selection, "Quiet"), ShadowToast.getTextOfLatestToast());
		assertEquals(id, ApplicationPreferences.getLong(app, "last-active-profile", 0));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.mark).getVisibility());

		// The active profile is not applied again: no second message.
		int toasts = ShadowToast.shownToastCount();
		rowMenu(activity, list, 0, ACTIVATE);
		settle();
		assertEquals(toasts, ShadowToast.shownToastCount());
	}
}
