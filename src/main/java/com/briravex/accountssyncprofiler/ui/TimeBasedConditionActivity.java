/*
 * Edits a time-based condition made of a start and an end, each a set of weekdays plus an hour.
 * The four values live in iValues as strings: index 0 holds the start days such as "0,1,2", 1 the
 * start time "HH:MM", 2 the end days and 3 the end time. A background loader reads them from
 * ConditionPreferences, or uses defaults, and builds six rows. Tapping a row opens a day or time
 * dialog that updates both iValues and that row's second line. Leaving through finish writes the
 * values back under the preferences lock, but only once loading has ended.
 */
package com.briravex.accountssyncprofiler.ui;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.briravex.accountssyncprofiler.AdLoadedListener;
import com.briravex.accountssyncprofiler.AdsUtilities;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences.ConditionPreferences;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.SelectTimeDialog;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.TwoLinesListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TimeBasedConditionActivity extends AppCompatActivity implements TwoLinesListItem.OnTwoLinesListItemClicked {
	/**
	 * Intent extra carrying the condition's long identifier; without it the screen works on a new
	 * condition.
	 */
	public static final String CONDITION_IMMUTABLE_NAME = "immutable-name";
	
	/**
	 * Zero marks a new condition: nothing is read from storage, and saving creates a record with a
	 * new key and the default name.
	 */
	private static final long NO_CONDITION_IDENTIFIER = 0;
	/**
	 * Stored day indexes 0 to 6 map to these entries, so 0 is Monday and 6 is Sunday.
	 */
	private static final int[] DAYS_DESCRIPTIONS = { R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday, R.string.sunday };
	
	private EnhancedArrayAdapter iAdapter;
    private long iConditionIdentifier;
    private List<String> iValues;
    
    /**
     * Static, so it is shared by every instance of this screen; non-null while a load is in
     * progress.
     */
    private static TimePeriodConditionLoader iTimePeriodConditionLoader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_container);
        iAdapter = new EnhancedArrayAdapter(this, new int[] {R.layout.separator_list_item, R.layout.two_lines_list_item });
        ((ListView) findViewById(R.id.list)).setAdapter(iAdapter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
        iConditionIdentifier = getIntent().getLongExtra(CONDITION_IMMUTABLE_NAME, NO_CONDITION_IDENTIFIER);
        // The task is kept so onDestroy can cancel it and finish can tell whether loading is done.
        iTimePeriodConditionLoader = (TimePeriodConditionLoader) new TimePeriodConditionLoader().execute();
        LogUtilities.show(this, "Class created");
        AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
    }
    
    @Override
    protected void onDestroy() {
    	AdsUtilities.destroyAds(this);
    	// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the rows are never
    	// handed to this screen's adapter.
    	if (iTimePeriodConditionLoader != null) iTimePeriodConditionLoader.cancel(true);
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including the up arrow enabled in onCreate, ends the screen through
		// finish, which saves the values.
		finish();
		return true;
	}
	
	private String getHourString(String value) {
		String string = value;
		// In 12-hour mode "13:30" gives hour 13, formatted as "01:30" in the pm string, "12:05"
		// stays 12 in the pm string, and "00:15" becomes "12:15"; in 24-hour mode the stored value
		// is returned unchanged.
		if (! DateFormat.is24HourFormat(this)) {
			String[] values = value.split(":");
			int hour = NumberUtilities.parseInt(values[0]);
			if (hour < 12) string = getString((hour == 0) ? R.string.hour_12_am :R.string.hour_12_am, String.format("%02d:%s", (hour == 0) ? 12 : hour, values[1]));
			else string = getString(R.string.hour_12_pm, String.format("%02d:%s", (hour == 12) ? 12 : hour - 12, values[1]));
		}
		return string;
	}
    
    @SuppressWarnings("unchecked")
    private void synchronizeTimePeriodCondition() {
    	HashMap<String,Object> condition = null;
		// The lock is taken before the try and released after the catch, so it is freed whether
		// the save succeeds or throws an Exception.
		ConditionPreferences.lock();
		try {
	    	if (iConditionIdentifier != NO_CONDITION_IDENTIFIER) {
				condition = ConditionPreferences.get(iConditionIdentifier);
				// An identifier that no longer exists is reported as a toast through the catch
				// below instead of creating a record.
				if (condition == null) throw new Exception(getString(R.string.condition_dont_exists));
	    	}
    		if (condition == null) {
    			condition = new HashMap<String,Object>();
    			// Only a new record gets a fresh key; an existing one keeps its own.
    			condition.put(ConditionPreferences.IMMUTABLE_NAME_KEY, ConditionPreferences.getNewKey());
    		}
    		condition.put("type", "time");
   			condition.put("values", ListUtilities.getString(iValues));
   			// Only new conditions get the default name, so saving an existing one leaves its name
   			// alone.
   			if (iConditionIdentifier == NO_CONDITION_IDENTIFIER) condition.put(ConditionPreferences.CONDITION_NAME_KEY, getString(R.string.unnamed_condition));
   			ConditionPreferences.replace(condition);
    	} catch (Exception exception) {
    		// Exceptions with a null or empty message are dropped without a toast or log entry.
    		if ((exception.getMessage() != null) && (exception.getMessage().length() > 0)) {
    			Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
    			LogUtilities.show(this, exception);
    		}
    	}
		ConditionPreferences.unlock();
    }
    
    @Override
    public void finish() {
    	// Saving happens before super.finish, so every way of leaving the screen that goes through
    	// finish() stores the values, once they have loaded.
    	if (iTimePeriodConditionLoader == null) synchronizeTimePeriodCondition();
    	super.finish();
    }
    
    private void showDaysSelectionDialog(final int position) {
		List<String> descriptions = new ArrayList<String>();
		List<Integer> values = new ArrayList<Integer>();
		for (int i = 0, count = DAYS_DESCRIPTIONS.length; i < count; i++) {
			descriptions.add(getString(DAYS_DESCRIPTIONS[i]));
			values.add(Integer.valueOf(i));
		}
		// The current day list is parsed into indexes to preselect those days; the dialog's choice
		// values are the same indexes 0 to 6.
		ListSelectionDialog dialog = new ListSelectionDialog(this, getString(R.string.week_day_selection), descriptions, values, ListUtilities.getIntegers(iValues.get(position), ","));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String days_description = ListUtilities.getString(((ListSelectionDialog) dialog).getSelection(), ",");
				iValues.set(position, days_description);
				// Value index 0 is shown in row 1 and index 2 in row 4, because rows 0 and 3 are
				// separators.
				if (position == 0) ((TwoLinesListItem) iAdapter.getItem(1)).setLine2(getDaysDescription(days_description));
				else if (position == 2) ((TwoLinesListItem) iAdapter.getItem(4)).setLine2(getDaysDescription(days_description));
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
    }
    
    private void showTimeSelectionDialog(final int position) {
		SelectTimeDialog dialog = new SelectTimeDialog(this, getString(R.string.hour_selection), iValues.get(position));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String time = ((SelectTimeDialog) dialog).getTime();
				iValues.set(position, time);
				if (position == 1) ((TwoLinesListItem) iAdapter.getItem(2)).setLine2(getHourString(time));
				else if (position == 3) ((TwoLinesListItem) iAdapter.getItem(5)).setLine2(getHourString(time));
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
    }
    
	@Override
	public void onTwoLinesListItemClicked(TwoLinesListItem item) {
		// Row positions map back to value indexes: row 1 to 0, 2 to 1, 4 to 2 and 5 to 3; the
		// separator rows 0 and 3 have no case.
		switch (item.getPosition()) {
			case 1:
				showDaysSelectionDialog(0);
				break;
			case 2:
				showTimeSelectionDialog(1);
				break;
			case 4:
				showDaysSelectionDialog(2);
				break;
			case 5:
				showTimeSelectionDialog(3);
				break;
		}
	}
    
    private String getDaysDescription(String value) {
    	String result;
    	List<Integer> days = ListUtilities.getIntegers(value, ",");
    	List<String> days_descriptions = new ArrayList<String>();
    	// An empty selection and a full week both read as every day. Otherwise, for "0,4", the
    	// names from DAYS_DESCRIPTIONS at 0 and 4 go to StringUtilities.join with the middle and
    	// last separator strings, each padded with spaces.
    	if ((days.size() == 0) || (days.size() == 7)) result = getString(R.string.all_week_days);
    	else {
        	for (int i = 0, count = days.size(); i < count; i++) days_descriptions.add(i, getString(DAYS_DESCRIPTIONS[days.get(i)]));
    		result = StringUtilities.join(days_descriptions, String.format(" %s ", getString(R.string.strings_middle_separator)), String.format(" %s ", getString(R.string.strings_last_separator)));
    	}
    	return result;
    }
    
    private class TimePeriodConditionLoader extends AsyncTask<Void,Void,Void> {
        private List<EnhancedListItem> iItems = new ArrayList<EnhancedListItem>();
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialogViewer.show(TimeBasedConditionActivity.this, R.string.loading_data);
		}
		
	    @SuppressWarnings("unchecked")
		private HashMap<String,Object> getStoredConditionSettings() {
	    	ConditionPreferences.lock();
	    	// Returns null for a missing identifier, and loadConditionSettings then falls back to
	    	// the defaults.
	    	HashMap<String,Object> condition = ConditionPreferences.get(iConditionIdentifier);
	    	ConditionPreferences.unlock();
	    	return condition;
	    }
	    
	    private HashMap<String,Object> getDefaultConditionValues() {
	    	List<String> values = new ArrayList<String>();
	    	values.add(ListUtilities.getString(new String[] {"0", "1", "2", "3", "4", "5", "6"}, ","));
	    	values.add("23:00");
	    	values.add(ListUtilities.getString(new String[] {"0", "1", "2", "3", "4", "5", "6"}, ","));
	    	values.add("08:00");
	    	HashMap<String,Object> condition = new HashMap<String,Object>();
	    	condition.put("values", ListUtilities.getString(values));
	    	return condition;
	    }

	    @SuppressWarnings("unchecked")
		private void loadConditionSettings() {
	    	HashMap<String,Object> condition = null;
	    	if (iConditionIdentifier != NO_CONDITION_IDENTIFIER) condition = getStoredConditionSettings();
	    	if (condition == null) condition = getDefaultConditionValues();
	    	// The stored "values" string is turned back into the four-entry list; the rows below
	    	// read indexes 0 to 3.
	    	iValues = ListUtilities.getStrings((String) condition.get("values"));
	    	
	        // This row order sets the positions that onTwoLinesListItemClicked and the dialogs
	        // rely on: separator, days, hour, separator, days, hour.
	        iItems.add(new SeparatorListItem(iAdapter, R.string.period_begin));
	        iItems.add(new TwoLinesListItem(iAdapter, getString(R.string.weekday), getDaysDescription(iValues.get(0)), TimeBasedConditionActivity.this));
	        iItems.add(new TwoLinesListItem(iAdapter, getString(R.string.hour), getHourString(iValues.get(1)), TimeBasedConditionActivity.this));
	        iItems.add(new SeparatorListItem(iAdapter, R.string.period_end));
	        iItems.add(new TwoLinesListItem(iAdapter, getString(R.string.weekday), getDaysDescription(iValues.get(2)), TimeBasedConditionActivity.this));
	        iItems.add(new TwoLinesListItem(iAdapter, getString(R.string.hour), getHourString(iValues.get(3)), TimeBasedConditionActivity.this));
	    }
    
		@Override
		protected Void doInBackground(Void... params) {
			LogUtilities.show(this, "Starting async task");
			loadConditionSettings();
			LogUtilities.show(this, "Async task ended");
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (! isCancelled()) {
				iAdapter.reload(iItems);
				ProgressDialogViewer.dismiss();
			}
			// Clearing the reference marks loading as done, which lets finish save; the identity
			// check keeps a task from another instance from clearing a newer one.
			if (iTimePeriodConditionLoader == this) iTimePeriodConditionLoader = null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (iTimePeriodConditionLoader == this) iTimePeriodConditionLoader = null;
			ProgressDialogViewer.dismiss();
		}
    }
}
