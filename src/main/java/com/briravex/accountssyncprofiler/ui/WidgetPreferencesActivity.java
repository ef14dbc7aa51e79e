/*
 * Configures a home-screen widget: the activity hosts a preference fragment where the user sets a
 * shortcut checkbox and picks a profile, and its create button stores the settings and refreshes
 * the widget. The fragment holds the chosen profile id and enables the create button only when the
 * checkbox is off or a nonzero profile id has been picked. createWidget reads the widget id from
 * the launching intent, and only a valid id leads to storing settings, updating the widget and
 * setting RESULT_OK before the activity finishes.
 */
package com.briravex.accountssyncprofiler.ui;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.briravex.accountssyncprofiler.AdLoadedListener;
import com.briravex.accountssyncprofiler.AdsUtilities;
import com.briravex.accountssyncprofiler.ApplicationPreferences;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.WidgetService;
import com.briravex.accountssyncprofiler.ui.tasks.ProfilesTabLoader;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;

import java.util.HashMap;

public class WidgetPreferencesActivity extends AppCompatActivity implements View.OnClickListener {
	private WidgetPreferencesFragment iWidgetPreferencesFragment;
	
	@Override
	public void onCreate (Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		setContentView(R.layout.widget_preferences);
		findViewById(R.id.create).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		// The fragment reference is kept so createWidget can later ask it for the selected profile
		// id.
		getFragmentManager().beginTransaction().replace(R.id.fragment, this.iWidgetPreferencesFragment = new WidgetPreferencesFragment(), null).commit();
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
	}
	
	@Override
	protected void onDestroy() {
		AdsUtilities.destroyAds(this);
		super.onDestroy();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
	}
	
	@Override
	protected void onPause() {
		AdsUtilities.pauseAds(this);
		super.onPause();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case android.R.id.home:
        		finish();
        		break;
        }
        return true;
    }
	
	private void createWidget() {
		Intent intent = new Intent();
		// Defaulting to INVALID_APPWIDGET_ID means a launch without the extra skips saving and
		// updating entirely.
		int widget_id = this.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (widget_id != AppWidgetManager.INVALID_APPWIDGET_ID) {
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
			// Receives 0 when the shortcut checkbox is unchecked, even if a profile was picked
			// earlier, because getSelectedProfileId masks it.
			ApplicationPreferences.WidgetSettings.create(this, widget_id, this.iWidgetPreferencesFragment.getSelectedProfileId());
			WidgetService.updateWidget(this, widget_id);
			setResult(RESULT_OK, intent);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        	case R.id.cancel:
        		finish();
        		break;
        	case R.id.create:
        		createWidget();
        		// finish runs whatever createWidget did, so with an invalid widget id the activity
        		// closes without setResult having been called.
        		finish();
        		break;
		}
	}
	
	public static class WidgetPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
		private static final String WIDGET_IS_A_SHORTCUT_KEY = "widget-shortcut";
		private static final String WIDGET_POFILE_ID_KEY = "profile-id";
		/**
		 * Last profile data confirmed in the dialog; it is handed to the next dialog that opens
		 * and is only replaced when a nonzero id is accepted.
		 */
		private HashMap<String, Object> iSelectedProfileData = null;
		/**
		 * Zero means no profile chosen; both the button state and getSelectedProfileId test
		 * against it.
		 */
		private long iProfileId = 0;
		
		@Override
		public void onCreate (Bundle saved_instance_state) {
			super.onCreate(saved_instance_state);
			addPreferencesFromResource(R.xml.widget_preferences);
			initializePreferences();
		}
		
		private void initializePreferences() {
			findPreference(WIDGET_IS_A_SHORTCUT_KEY).setOnPreferenceChangeListener(this);
			findPreference(WIDGET_POFILE_ID_KEY).setOnPreferenceClickListener(this);
			// Runs from the fragment's onCreate and looks up the activity's create button, which
			// exists because the activity set its content view before committing this fragment.
			setAcceptButtonState();
		}
	
		@Override
		public boolean onPreferenceChange(Preference preference, Object new_value) {
			if (WIDGET_IS_A_SHORTCUT_KEY.equals(preference.getKey())) {
				// The listener runs before the checkbox stores new_value, so the pending value is
				// passed explicitly instead of reading isChecked.
				setAcceptButtonState(((Boolean) new_value).booleanValue());
			}
			return true;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (WIDGET_POFILE_ID_KEY.equals(preference.getKey())) {
				ProfileSelectionDialog dialog = new ProfileSelectionDialog(getActivity(), R.string.select_profile, this.iSelectedProfileData);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// An accepted id of 0 restores the prompt summary and leaves
								// iSelectedProfileData unchanged; any other id stores the dialog's
								// selection and shows its profile name.
								iProfileId = ((ProfileSelectionDialog) dialog).getSelectedId();
								if (iProfileId != 0) {
									preference.setSummary(ProfilesTabLoader.getProfileName(getActivity(), iSelectedProfileData =
											((ProfileSelectionDialog) dialog).getSelected()));
								} else {
									preference.setSummary(R.string.click_to_select_a_profile);
								}
								setAcceptButtonState();
							}
						});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
            }
			return false;
		}
		
		/**
		 * For example, checked with iProfileId 0 disables create, checked with iProfileId 5
		 * enables it, and unchecked enables it regardless of the id.
		 */
		private void setAcceptButtonState(boolean is_checked) {
			if (is_checked) {
				((WidgetPreferencesActivity) getActivity()).findViewById(R.id.create).setEnabled(this.iProfileId != 0);
			} else {
				((WidgetPreferencesActivity) getActivity()).findViewById(R.id.create).setEnabled(true);
			}
		}
		
		private void setAcceptButtonState() {
			setAcceptButtonState(((CheckBoxPreference) findPreference(WIDGET_IS_A_SHORTCUT_KEY)).isChecked());
		}
		
		public long getSelectedProfileId() {
			return ((CheckBoxPreference) findPreference(WIDGET_IS_A_SHORTCUT_KEY)).isChecked() ? this.iProfileId : 0;
		}
	}
}
