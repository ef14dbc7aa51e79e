/*
 * Edits a battery condition: whether the level must be below ("-") or above ("+") a percentage. An
 * AsyncTask reads the stored condition for the intent's identifier, builds a spinner and a seekbar
 * off the UI thread, and hands them to the adapter afterwards. The widget callbacks keep two
 * string fields current, and finish() stores them as "type,level" under the condition preferences
 * lock. When no identifier was passed, a new condition with a generated key and a name is created.
 * The static loader field also serves as the flag that loading is still under way.
 */
package com.briravex.accountssyncprofiler.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.briravex.accountssyncprofiler.AdLoadedListener;
import com.briravex.accountssyncprofiler.AdsUtilities;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.ListItemWithSeekbar;
import com.briravex.utilities.ListItemWithSpinner;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.StatusBarUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BatteryConditionActivity extends AppCompatActivity
											implements ListItemWithSpinner.OnSpinnerItemSelected, ListItemWithSeekbar.OnSeekBarProgressChangedListener {
	/**
	 * An identifier of 0 in the intent means a new condition is created instead of an existing one
	 * being edited.
	 */
	private static final long NO_CONDITION_IDENTIFIER = 0L;

	public static final String CONDITION_IMMUTABLE_NAME = "immutable-name";

	private EnhancedArrayAdapter iAdapter;
	private long iConditionIdentifier;
	private String iBatteryConditionType;
	private String iBatteryConditionLevel;
    /**
     * Static, so it is shared by every instance. A loader clears it only while the field still
     * points at that loader.
     */
    private static ConditionLoader iConditionLoader = null;

	@Override
	protected void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		setContentView(R.layout.list_container);
		iAdapter = new EnhancedArrayAdapter(this, new int[] { R.layout.separator_list_item, R.layout.list_item_with_spinner, R.layout.list_item_with_seekbar });
		((ListView) findViewById(R.id.list)).setAdapter(iAdapter);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		iConditionIdentifier = getIntent().getLongExtra(CONDITION_IMMUTABLE_NAME, NO_CONDITION_IDENTIFIER);
		(iConditionLoader = new ConditionLoader()).execute();
		LogUtilities.show(this, "Class created");
		AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
	}
	
	@Override
    protected void onDestroy() {
		AdsUtilities.destroyAds(this);
        // After cancellation onPostExecute skips the reload, and onCancelled dismisses the
        // progress dialog and clears the field.
        if (iConditionLoader != null) iConditionLoader.cancel(true);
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
		AdsUtilities.pauseAds(this);
        super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		finish();
		return true;
	}

	private void synchronizeBatteryCondition() {
		HashMap<String, Object> condition = null;
		UserDataPreferences.ConditionPreferences.lock();
		try {
			// An identifier whose condition no longer exists throws with a message. The message is
			// shown as a toast and nothing is saved.
			if (iConditionIdentifier != NO_CONDITION_IDENTIFIER) {
				condition = UserDataPreferences.ConditionPreferences.get(iConditionIdentifier);
				if (condition == null) throw new Exception(getString(R.string.condition_dont_exists));
			}
			if (condition == null) {
				condition = new HashMap<>();
				condition.put(UserDataPreferences.ConditionPreferences.IMMUTABLE_NAME_KEY, UserDataPreferences.ConditionPreferences.getNewKey());
			}
			condition.put("type", "battery");
			// For example, type "-" and level "30" are stored as "-,30".
			condition.put("values", String.format("%s%s%s", iBatteryConditionType, ",", iBatteryConditionLevel));
			// Only new conditions get a generated name such as the "less than" text with the
			// level. Existing conditions keep their name.
			if (iConditionIdentifier == NO_CONDITION_IDENTIFIER) condition.put(UserDataPreferences.ConditionPreferences.CONDITION_NAME_KEY,
					getString("-".equals(iBatteryConditionType) ? R.string.battery_less_to_condition : R.string.battery_higher_to_condition, NumberUtilities.parseInt(iBatteryConditionLevel)));
			UserDataPreferences.ConditionPreferences.replace(condition);
		} catch (Exception e) {
			// An exception with a null or empty message is dropped without a toast or log.
			if ((e.getMessage() != null) && (e.getMessage().length() > 0)) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				LogUtilities.show(this, e);
			}
		}
		// Placed after the catch so the lock is released whether replace succeeded or an exception
		// was caught.
		UserDataPreferences.ConditionPreferences.unlock();
	}

	@Override
	public void finish() {
		// Saving happens on every exit through finish(), so the screen has no separate save
		// action. A condition still loading holds no edits yet, so nothing is saved over it.
		if (iConditionLoader == null) synchronizeBatteryCondition();
		super.finish();
	}

	@Override
	public void onSeekBarProgressChangedListener(ListItemWithSeekbar item) {
		// Kept as a string so it joins the type directly in the stored "type,level" value.
		iBatteryConditionLevel = Integer.toString(item.getProgress());
	}

	@Override
	public void onSpinnerItemSelected(ListItemWithSpinner item) {
		iBatteryConditionType = item.getSelected();
	}

    private class ConditionLoader extends AsyncTask<Void, Void, Void> {
        private List<EnhancedListItem> iItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogViewer.show(BatteryConditionActivity.this, R.string.loading_data);
        }

        private HashMap<String, Object> loadConditionData() {
            HashMap<String, Object> condition_data = null;

            // A new condition skips the lookup, so the defaults below are used.
            if (iConditionIdentifier != NO_CONDITION_IDENTIFIER) {
                UserDataPreferences.ConditionPreferences.lock();
                condition_data = UserDataPreferences.ConditionPreferences.get(iConditionIdentifier);
                UserDataPreferences.ConditionPreferences.unlock();
            }
            return condition_data;
        }

        private void parseConditionData() {
			HashMap<String, Object> condition_data = loadConditionData();
			HashMap<String, String> battery_condition_types = new HashMap<>();
			// Defaults to below 50. They stay in place when there is no condition, no "values"
			// entry, or not exactly two comma parts. For example, "+,80" gives type "+" and level
			// "80", while "+" alone keeps "-" and "50".
			iBatteryConditionType = "-";
			iBatteryConditionLevel = "50";
			if (condition_data != null) {
				if (condition_data.containsKey("values")) {
					String[] condition_values = ((String) condition_data.get("values")).split(",");
					if (condition_values.length == 2) {
						iBatteryConditionType = condition_values[0];
						iBatteryConditionLevel = condition_values[1];
					}
				}
			}
			battery_condition_types.put("-", getString(R.string.battery_less_to));
			battery_condition_types.put("+", getString(R.string.battery_higher_to));

			iItems.add(new SeparatorListItem(iAdapter, R.string.battery_condition_type));
			iItems.add(new ListItemWithSpinner(iAdapter, 0, battery_condition_types, iBatteryConditionType, BatteryConditionActivity.this));

			iItems.add(new SeparatorListItem(iAdapter, R.string.battery_condition_level));
			// The level string is turned back into an int for the seekbar's starting value.
			iItems.add(new ListItemWithSeekbar(iAdapter, 0, 0, NumberUtilities.parseInt(iBatteryConditionLevel), 100, 1, getString(R.string.percent), BatteryConditionActivity.this));
        }

        @Override
        protected Void doInBackground(Void... params) {
            LogUtilities.show(this, "Starting async task");
            // Runs off the UI thread. It fills iItems and the two condition fields, but the
            // adapter is touched only in onPostExecute.
            parseConditionData();
            LogUtilities.show(this, "Async task ended");
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (! isCancelled()) {
                // Replaces the adapter's content with the items built in the background.
                iAdapter.reload(iItems);
                ProgressDialogViewer.dismiss();
            }
            // Clearing the field lets finish() save. The identity check leaves alone a field that
            // already points at another loader.
            if (iConditionLoader == this) iConditionLoader = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (iConditionLoader == this) iConditionLoader = null;
            ProgressDialogViewer.dismiss();
        }
    }
}
