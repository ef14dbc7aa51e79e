/*
 * Opens the settings screen through SettingsTest's helpers and taps the app-version entry seven
 * times to raise the registration key dialog. It checks that the account spinner lists only the
 * account of type com.google among the two added. Entering a non-key gives the invalid-key toast,
 * yet the chosen account is stored under pro-account while Main reports nothing paid.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.Spinner;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.ApplicationPreferences;
import com.briravex.accountssyncprofiler.Main;
import com.briravex.accountssyncprofiler.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 22: the registration key dialog lists the Google accounts; the key check refuses. */
@SuppressWarnings("deprecation")
public class RegistrationTest extends AppTest {
	@Test
	public void sevenTapsOnTheVersionOpenTheDialogAndAKeyIsRefused() {
		shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("other", "com.example"));
		PreferenceFragment settings = SettingsTest.settings(startMain());
		Preference version = settings.findPreference("app-version");
		// Each tap goes through SettingsTest.click, which calls the entry's click listener and
		// idles, so the dialog is up after the seventh.
		for (int i = 0; i < 7; i++) SettingsTest.click(version);

		Spinner accounts = (Spinner) dialog().findViewById(R.id.spinner);
		assertEquals(1, accounts.getAdapter().getCount());
		((EditText) dialog().findViewById(R.id.text)).setText("not-a-key");
		accept();
		assertEquals(app.getString(R.string.registration_key_isnt_valid), ShadowToast.getTextOfLatestToast());
		// The account is saved even though the key was refused, so this value alone never implies
		// a paid app.
		assertEquals("user@example.com", ApplicationPreferences.getString(app, "pro-account", ""));
		assertFalse(Main.getInstance().hasPayedFor());
	}
}
