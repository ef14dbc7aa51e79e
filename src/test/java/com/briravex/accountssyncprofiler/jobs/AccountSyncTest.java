/*
 * Covers per-account sync on two screens. The profile editor is reached from the main screen's add
 * button. AccountEditionActivity is started directly with its account extras. The editor test
 * reads the fourth row of the editor's list. The account test clicks the single authority row and
 * reads the result the activity holds once it is finished.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.ui.AccountEditionActivity;
import com.briravex.accountssyncprofiler.ui.MainActivity;
import com.briravex.accountssyncprofiler.ui.ProfileEditionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Job 5: per-account sync of a profile. */
public class AccountSyncTest extends AppTest {
	@Test
	public void fromAndroidMOnTheEditorSaysItIsNotSupported() {
		MainActivity activity = startMain();
		activity.findViewById(R.id.add_item).performClick();
		idle();
		ProfileEditionActivity editor = next(activity, ProfileEditionActivity.class).get();
		// Counting from 0, row 3 is the accounts row, as the comment below lists; on this runner
		// that row must show the not-supported text instead of accounts.
		ListView list = (ListView) editor.findViewById(R.id.list);
		// global settings separator, automatic sync, accounts separator, then the accounts row
		assertEquals(app.getString(R.string.no_supported_in_this_android_version), ((TextView) row(list, 3).findViewById(R.id.line1)).getText().toString());
	}

	@Test
	public void theAccountScreenListsItsAuthoritiesAndReturnsThemToggled() {
		// The two authority extras are authority=value strings: a label of Mail and availability
		// true for one authority give one row, whose first line is Mail.
		Intent intent = new Intent(app, AccountEditionActivity.class)
				.putExtra(AccountEditionActivity.ACCOUNT_NAME, "user@example.com")
				.putExtra(AccountEditionActivity.ACCOUNT_TYPE, "Mail")
				.putExtra(AccountEditionActivity.ACCOUNT_ICON_PACKAGE, app.getPackageName())
				.putExtra(AccountEditionActivity.ACCOUNT_ICON_RESOURCE, R.drawable.ic_launcher)
				.putExtra(AccountEditionActivity.ACCOUNT_SYNC_AUTHORITIES_LABELS, "com.example.mail=Mail")
				.putExtra(AccountEditionActivity.ACCOUNT_SYNC_AUTHORITIES_AVAILABILITY, "com.example.mail=true");
		AccountEditionActivity screen = Robolectric.buildActivity(AccountEditionActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.list);
		assertEquals("Mail", ((TextView) row(list, 0).findViewById(R.id.line1)).getText().toString());
		// The click flips the availability from true to false, so after finish the activity's
		// result is RESULT_OK with the string rebuilt as com.example.mail=false.
		row(list, 0).performClick();
		screen.finish();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
		assertEquals("com.example.mail=false", Shadows.shadowOf(screen).getResultIntent().getStringExtra(AccountEditionActivity.ACCOUNT_SYNC_AUTHORITIES_AVAILABILITY));
	}
}
