/*
 * Checks that backup and restore from the main menu need the pro version. Before any purchase,
 * both menu items open a dialog with the premium text and a buy button. After
 * PaidStore.install(true) reports the pro item as bought, backup writes profile_settings.xml into
 * the AccountsSyncSetter folder on external storage. Restore, once confirmed, then brings back a
 * removed profile and reloads the profiles tab.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.TextView;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.PaidStore;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences.ProfilePreferences;
import com.briravex.accountssyncprofiler.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 20: backup and restore are for the pro version. */
public class BackupTest extends AppTest {
	/**
	 * Reads the latest dialog's description and positive button; both menu items must show this
	 * same dialog.
	 */
	private void assertPremiumDialog() {
		assertEquals(app.getString(R.string.premium_option), ((TextView) dialog().findViewById(R.id.description)).getText().toString());
		assertEquals(app.getString(R.string.buy_pro_version), dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void unpaidUsersGetThePremiumDialogPaidOnesBackUpAndRestore() {
		long work = addProfile("Work", true);
		MainActivity activity = startMain();
		menuItem(activity, R.id.backup_user_data);
		assertPremiumDialog();
		menuItem(activity, R.id.restore_previous_backup);
		assertPremiumDialog();

		PaidStore.install(true);
		// The folder the toasts name; the backup file is looked for inside it.
		String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AccountsSyncSetter";
		menuItem(activity, R.id.backup_user_data);
		assertEquals(app.getString(R.string.profiles_backup_ended, folder), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(folder, "profile_settings.xml").isFile());

		ProfilePreferences.remove(work);
		settle();
		menuItem(activity, R.id.restore_previous_backup);
		// Restore waits for confirmation in a dialog, while backup finishes with its toast and no
		// confirmation.
		accept();
		settle();
		assertEquals(app.getString(R.string.profiles_restore_ended, folder), ShadowToast.getTextOfLatestToast());
		assertEquals("Work", ProfilePreferences.get(work).get("name"));
		// A count of 1 shows that the profiles tab reloaded with the restored profile.
		assertEquals(1, tab(activity, 0).getAdapter().getCount());
	}
}
