/*
 * Hosts a settings screen whose fragment is inflated from an XML preferences resource, with an ad
 * banner driven by the activity lifecycle. The nested fragment registers itself as click listener
 * on several entries and dispatches each click by preference key. Two entries open bounded integer
 * pickers that persist minutes through ApplicationPreferences and refresh their summaries, two
 * open HTML viewer dialogs, one launches a store listing, and the version entry counts taps to
 * offer a registration dialog. The activity keeps its ad listener in a field so the fragment can
 * reuse it after a successful registration.
 */
package com.briravex.accountssyncprofiler.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.briravex.accountssyncprofiler.AdLoadedListener;
import com.briravex.accountssyncprofiler.AdsUtilities;
import com.briravex.accountssyncprofiler.ApplicationPreferences;
import com.briravex.accountssyncprofiler.Main;
import com.briravex.accountssyncprofiler.R;
import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class PreferencesActivity extends AppCompatActivity {
    /**
     * These keys must match keys declared in the preferences XML, since every lookup goes through
     * findPreference with them.
     */
    private static final String APP_VERSION_KEY = "app-version";
	private static final String USER_DATA_POLICY_KEY = "user-data-policy";
    private static final String FREEWARE_SOFTWARE_LICENSES_KEY = "freeware-software-licenses";
    private static final String MORE_BY_THIS_DEVELOPER_KEY = "more-by-this-developer";
    /**
     * Inclusive bounds in minutes handed to the picker dialogs: the ping picker spans 5 to 30 and
     * the manual rules picker 3 to 15.
     */
    private static final int MIN_PING_LIVE_TEST_PERIOD = 5, MAX_PING_LIVE_TEST_PERIOD = 30;
    private static final int MIN_MANUAL_RULES_TEST_PERIOD = 3, MAX_MANUAL_RULES_TEST_PERIOD = 15;
    /**
     * Taps needed per registration prompt, so prompts come at tap counts 7, 14, 21 and so on.
     */
    private static final int REQUIRED_APP_VERSION_KEY_CLICKS = 7;

    /**
     * Kept so the fragment can pass the same listener to AdsUtilities.setAdsVisibility again once
     * registration succeeds.
     */
    private AdLoadedListener iAdLoadedListener;

    @Override
	protected void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
        // The layout must contain a container with id android.R.id.list, because the fragment is
        // placed there.
        setContentView(R.layout.preferences);

    	// replace drops any fragment already in the container, so a fragment restored from a
    	// previous instance is not stacked under the new one.
    	getFragmentManager().beginTransaction().replace(android.R.id.list, new PreferencesFragment()).commit();

        // Shows the up arrow; any menu selection then ends the screen in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
        LogUtilities.show(this, "Class created");
        // Set once at creation, before any setting is touched.
        setResult(RESULT_OK);
        // Assigns the field and hands the listener to ad setup in one expression.
        AdsUtilities.setAdsVisibility(this, iAdLoadedListener = new AdLoadedListener(this));
    }
    
    @Override
    protected void onDestroy() {
    	// Ads are torn down before super.onDestroy, while the activity is still fully alive.
    	AdsUtilities.destroyAds(this);
    	super.onDestroy();
        LogUtilities.show(this, "Class destroyed");
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	AdsUtilities.resumeAds(this);
	}

	@Override
	protected void onPause() {
		// Mirrors onResume: ads pause before the framework pause, and resume only after the
		// framework resume.
		AdsUtilities.pauseAds(this);
		super.onPause();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including home/up, closes the screen and returns true so nothing else
        // handles it.
        finish();
        return true;
    }

    /**
     * The warning suppression covers the deprecated PreferenceFragment and
     * addPreferencesFromResource APIs.
     */
    @SuppressWarnings("deprecation")
    public static class PreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
        /**
         * Counts version taps for this fragment instance only; it is not saved, so recreating the
         * fragment resets it to zero.
         */
        private int iAppVersionKeyClicks = 0;

        @Override
        public void onCreate(Bundle saved_instance_state) {
            super.onCreate(saved_instance_state);
            // Inflation must come before initializePreferences, since every findPreference lookup
            // there needs the inflated entries.
            addPreferencesFromResource(R.xml.preferences);
            initializePreferences();
        }

        private void initializePreferences() {
        	// On API 23 and later the foreground service entry is taken off the screen.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        		getPreferenceScreen().removePreference(findPreference("set-foreground-service"));
            findPreference("manual-test-rules-period").setOnPreferenceClickListener(this);
            // The summary shows the stored value, or the default when nothing is stored; a stored
            // 10 fills the format string with 10.
            findPreference("manual-test-rules-period").setSummary(
                    getString(R.string.manual_rules_test_period_summary_format, ApplicationPreferences.getInteger(getActivity(),
                            "manual-test-rules-period", ApplicationPreferences.MANUAL_TEST_RULES_PERIOD_DEFAULT)));
            findPreference("ping-live-period").setOnPreferenceClickListener(this);
            findPreference("ping-live-period").setSummary(
                    getString(R.string.ping_live_period_summary_format, ApplicationPreferences.getInteger(getActivity(),
                            "ping-live-period", ApplicationPreferences.PING_LIVE_PERIOD_DEFAULT)));
            findPreference(FREEWARE_SOFTWARE_LICENSES_KEY).setOnPreferenceClickListener(this);
            findPreference(MORE_BY_THIS_DEVELOPER_KEY).setOnPreferenceClickListener(this);
            findPreference(USER_DATA_POLICY_KEY).setOnPreferenceClickListener(this);

            // Appends the pro label at creation when hasPayedFor is true; the registration handler
            // later checks this suffix before appending.
            if (Main.getInstance().hasPayedFor())
                findPreference(APP_VERSION_KEY).setSummary(findPreference(APP_VERSION_KEY).getSummary() + " " + getString(R.string.pro));
            findPreference(APP_VERSION_KEY).setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // Stays false for keys not matched below, leaving the click to the framework.
            boolean consumed = false;

            if (preference.getKey().equals("manual-test-rules-period")) {
                // The picker opens at the stored value, bounded by 3 and 15 minutes.
                RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(getActivity(),
                        getString(R.string.manual_rules_test_period), getString(R.string.time_in_minutes), MIN_MANUAL_RULES_TEST_PERIOD,
                        ApplicationPreferences.getInteger(getActivity(), "manual-test-rules-period", ApplicationPreferences.MANUAL_TEST_RULES_PERIOD_DEFAULT),
                        MAX_MANUAL_RULES_TEST_PERIOD);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reads the chosen value, stores it under the same key, then
                                // refreshes this entry's summary so the screen shows it without
                                // reloading.
                                int value = ((RangedIntegerSelectionDialog) dialog).getProgress();
                                ApplicationPreferences.putInteger(getActivity(), "manual-test-rules-period", value);
                                preference.setSummary(getString(R.string.manual_rules_test_period_summary_format, value));
                            }
                        });
                // Cancel has no listener, so nothing is written.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
                dialog.show();
                consumed = true;

            } else if (preference.getKey().equals("ping-live-period")) {
                RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(getActivity(),
                        getString(R.string.ping_live_period), getString(R.string.time_in_minutes), MIN_PING_LIVE_TEST_PERIOD,
                        ApplicationPreferences.getInteger(getActivity(), "ping-live-period", ApplicationPreferences.PING_LIVE_PERIOD_DEFAULT),
                        MAX_PING_LIVE_TEST_PERIOD);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
                        new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								int value = ((RangedIntegerSelectionDialog) dialog).getProgress();
								ApplicationPreferences.putInteger(getActivity(), "ping-live-period", value);
								preference.setSummary(getString(R.string.ping_live_period_summary_format, value));
							}
						});
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
                dialog.show();
                consumed = true;

            } else if (preference.getKey().equals(FREEWARE_SOFTWARE_LICENSES_KEY)) {
                // Loads the licenses page bundled in the app's assets.
                HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "file:///android_asset/licenses/licenses.html");
                dialog.setTitle(R.string.freeware_software_licenses);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
                dialog.show();
                consumed = true;
            } else if (preference.getKey().equals(MORE_BY_THIS_DEVELOPER_KEY)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
                // The store listing is started as a new task rather than inside this activity's
                // task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                consumed = true;
            } else if (USER_DATA_POLICY_KEY.equals(preference.getKey())) {
				HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "http://apps.example/android-apps-privacy.html#user-data-policy");
				dialog.setTitle(preference.getTitle());
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
				dialog.show();
            } else if (preference.getKey().equals(APP_VERSION_KEY)) {
                // Repeated taps on the version entry open the registration dialog
                iAppVersionKeyClicks++;
                // Because of the modulo, the prompt recurs at every seventh tap, not just once; it
                // is skipped whenever isRegistrationKeyValid is already true.
                if ((iAppVersionKeyClicks % REQUIRED_APP_VERSION_KEY_CLICKS) == 0 &&
                        !Main.getInstance().isRegistrationKeyValid()) {
                    RegistrationDialog dialog = new RegistrationDialog(getActivity());
                    dialog.setTitle(R.string.registration);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Account and key are written before the validity check and remain
                            // stored when the check fails.
                            ApplicationPreferences.putString(getActivity(), "pro-account", ((RegistrationDialog) dialog).getAccount());
                            ApplicationPreferences.putString(getActivity(), "pro-key", ((RegistrationDialog) dialog).getKey());
                            if (Main.getInstance().isRegistrationKeyValid()) {
                                Toast.makeText(getActivity(), R.string.registration_key_is_valid, Toast.LENGTH_LONG).show();
                                // Ad visibility is re-evaluated with the activity's listener; the
                                // cast assumes the host activity is PreferencesActivity.
                                AdsUtilities.setAdsVisibility(getActivity(), ((PreferencesActivity)getActivity()).iAdLoadedListener);
                                // The suffix check keeps the pro label from being appended a
                                // second time when it was already added at creation.
                                if (!preference.getSummary().toString().endsWith(getString(R.string.pro)))
                                    preference.setSummary(preference.getSummary() + " " + getString(R.string.pro));
                                // dismiss is called only for a valid key; on failure the code
                                // shows only a toast.
                                dialog.dismiss();
                            } else {
                                Toast.makeText(getActivity(), R.string.registration_key_isnt_valid, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
                    dialog.show();
                }
            }

            // consumed is set to true in the two picker branches, the licenses branch and the
            // store branch.
            return consumed;
        }
    }
}
