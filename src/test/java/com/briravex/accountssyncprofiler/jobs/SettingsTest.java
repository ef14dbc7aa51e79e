/*
 * Opens PreferencesActivity from the main screen's settings menu item and exercises its entries:
 * the rules test period seek bar, the toast messages box, the licenses and user data policy
 * dialogs, and the entry that opens a store page. click and settings are package-level helpers
 * that RegistrationTest reuses.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.ApplicationPreferences;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.ui.MainActivity;
import com.briravex.accountssyncprofiler.ui.PreferencesActivity;

import org.junit.Test;

/** Job 17: the settings screen. */
@SuppressWarnings("deprecation")
public class SettingsTest extends AppTest {
	/**
	 * Calls the entry's click listener directly rather than clicking a view, then idles so a
	 * dialog it opens is shown; an entry without a click listener makes this throw a
	 * NullPointerException.
	 */
	static void click(Preference preference) {
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		idle();
	}

	/**
	 * menuItem runs first, so the next started activity is the one the settings item opened; the
	 * returned fragment is the one it placed in android.R.id.list.
	 */
	static PreferenceFragment settings(MainActivity activity) {
		menuItem(activity, R.id.settings);
		PreferencesActivity screen = next(activity, PreferencesActivity.class).get();
		return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.list);
	}

	@Test
	public void periodsTogglesAndPagesOfTheSettings() {
		MainActivity activity = startMain();
		PreferenceFragment settings = settings(activity);

		Preference period = settings.findPreference("manual-test-rules-period");
		click(period);
		((SeekBar) dialog().findViewById(R.id.seekbar)).setProgress(7);
		accept();
		assertEquals(10, ApplicationPreferences.getInteger(app, "manual-test-rules-period", 0));
		assertEquals(app.getString(R.string.manual_rules_test_period_summary_format, 10), period.getSummary().toString());

		CheckBoxPreference toasts = (CheckBoxPreference) settings.findPreference("show-toast-messages");
		// setChecked alone, with no click, changes the stored value, as the assert below expects.
		toasts.setChecked(false);
		assertFalse(ApplicationPreferences.getBoolean(app, "show-toast-messages", true));

		click(settings.findPreference("freeware-software-licenses"));
		// The licenses entry loads the same asset page that ConsentTest opens in HtmlActivity,
		// here inside the dialog's WebView.
		assertEquals("file:///android_asset/licenses/licenses.html", shadowOf((WebView) dialog().findViewById(R.id.web_view)).getLastLoadedUrl());
		click(settings.findPreference("user-data-policy"));
		assertEquals(app.getString(R.string.user_data_policy), shadowOf(dialog()).getTitle().toString());
		click(settings.findPreference("more-by-this-developer"));
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Only the host of the started view intent is checked, not the rest of its address.
		assertEquals("play.google.com", Uri.parse(store.getDataString()).getHost());
	}
}
