/*
 * Turns on the add-status-bar-shortcut preference and stores one profile, then starts the main
 * screen, which must post a notification whose content intent opens ProfileSelectorActivity. The
 * selector is built from that saved intent and must keep a single dialog across a pause and
 * resume. Choosing its first row activates the profile, so master sync goes off and
 * last-active-profile holds the profile's id.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.ApplicationPreferences;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.ui.ProfileSelectorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 18: the status-bar shortcut opens the selector, which activates the chosen profile. */
public class StatusBarShortcutTest extends AppTest {
	@Test
	public void theShortcutIsPostedAndItsSelectorActivatesTheChosenProfile() {
		ApplicationPreferences.putBoolean(app, "add-status-bar-shortcut", true);
		long quiet = addProfile("Quiet", false);
		// Master sync is turned on so that activating Quiet, stored with master sync false, shows
		// up as a change.
		ContentResolver.setMasterSyncAutomatically(true);
		startMain();
		Notification shortcut = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
		assertEquals(app.getString(R.string.click_to_manually_set_profile), shortcut.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		Intent selector = shadowOf(shortcut.contentIntent).getSavedIntent();
		assertEquals(ProfileSelectorActivity.class.getName(), selector.getComponent().getClassName());
		ActivityController<ProfileSelectorActivity> selector_screen = Robolectric.buildActivity(ProfileSelectorActivity.class, selector).setup();
		idle();
		// The count is taken after setup and idling, so any dialog added by the pause and resume
		// would raise it.
		int shown = ShadowDialog.getShownDialogs().size();
		selector_screen.pause().resume();
		assertEquals("a return to the selector keeps its one dialog", shown, ShadowDialog.getShownDialogs().size());
		ListView profiles = (ListView) dialog().findViewById(R.id.list);
		row(profiles, 0).performClick();
		accept();
		settle();
		assertFalse(ContentResolver.getMasterSyncAutomatically());
		// The 0 fallback is only returned if no last active profile was stored.
		assertEquals(quiet, ApplicationPreferences.getLong(app, "last-active-profile", 0));
	}
}
