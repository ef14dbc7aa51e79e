/*
 * Shows all stored conditions as a checkable list inside an alert dialog, pre-checking those whose
 * immutable name id appears in the given selection. Building the dialog starts a background loader
 * that reads the conditions under the preferences lock and fills the adapter; dismissing the
 * dialog cancels it. getSelected re-reads each checked condition from the preferences by id, so
 * callers receive the stored data as of that call.
 */
package com.briravex.accountssyncprofiler.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences.ConditionPreferences;
import com.briravex.accountssyncprofiler.ui.tasks.ConditionsTabLoader;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.TwoLinesListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConditionsSelectionDialog extends AlertDialog {
    /**
     * Static, so all dialogs share it; dismiss cancels whichever loader it holds.
     */
    private static ConditionsLoader iConditionsLoader = null;
    private final EnhancedArrayAdapter iAdapter;
    /**
     * Conditions to pre-check, matched by immutable name id; may be null, in which case nothing is
     * pre-checked.
     */
    private List<HashMap<String, Object>> iSelection;

    private class ConditionsLoader extends AsyncTask<Void, Void, Void> {
        private List<EnhancedListItem> iItems;
        
        public ConditionsLoader() {
            super();
            iItems = new ArrayList<EnhancedListItem>();
        }

        /**
         * Reads the whole list once under the lock and builds the rows after releasing it.
         */
        @Override protected Void doInBackground(Void... params) {
            ConditionPreferences.lock();
            List<HashMap<String,Object>> conditions_data = ConditionPreferences.get();
            ConditionPreferences.unlock();
            if (!conditions_data.isEmpty()) {
                for (HashMap<String, Object> condition_data : conditions_data) {
                    // A row is checked when any selected map has the same id; for example, a
                    // selection holding id 7 checks only the row whose stored id is 7.
                    boolean is_checked = false;
                    if (iSelection != null) {
                        for (HashMap<String, Object> selected_condition : iSelection) {
                        	Long selected_id = (Long) selected_condition.get(ConditionPreferences.IMMUTABLE_NAME_KEY);
                        	if ((selected_id != null) && selected_id.equals(condition_data.get(ConditionPreferences.IMMUTABLE_NAME_KEY))) {
                        		is_checked = true;
                            	break;
                            }
                        }
                    }
                    iItems.add(new SelecteableConditionListItem(
                           	iAdapter, ((Long) condition_data.get(ConditionPreferences.IMMUTABLE_NAME_KEY)),
                           	ConditionsTabLoader.getConditionName(getContext(), condition_data),
                            ConditionsTabLoader.getConditionDescription(getContext(), condition_data), is_checked,
                            null));
            	}
            } else {
                // With no stored conditions, a single plain placeholder row is shown; getSelected
                // skips it because it is not a selectable item.
                TwoLinesListItem item = new TwoLinesListItem(iAdapter, R.string.no_conditions_found, 0, true);
                item.setLayout(R.layout.two_lines_list_item_plain);
                iItems.add(item);
            }
            return null;
        }

        @Override protected void onPostExecute(Void result) {
            // The rows replace the adapter contents only if the loader was not cancelled.
            if (! isCancelled ()) iAdapter.reload(iItems);
            // Clears the shared static only if no newer loader has replaced it.
            if (iConditionsLoader == this) iConditionsLoader = null;
        }

        @Override protected void onCancelled() {
            if (iConditionsLoader == this) iConditionsLoader = null;
            super.onCancelled();
        }
    }
    
    ConditionsSelectionDialog(Context context, String title, List<HashMap<String, Object>> selection) {
        super(context);
        // Two layouts: checkable condition rows and the plain placeholder row.
        iAdapter = new EnhancedArrayAdapter(context, new int[] { R.layout.selecteable_condition_list_item, R.layout.two_lines_list_item_plain });
        if (title != null) setTitle(title);
        iSelection = selection;
        initialize();
    }
    
    ConditionsSelectionDialog(Context context, int title, List<HashMap<String, Object>> selection) {
        // A title resource of 0 means no title.
        this(context, (title == 0)?(String) null:context.getString(title), selection);
    }
    
    ConditionsSelectionDialog(Context context, List<HashMap<String, Object>> selection) {
        this(context, (String) null, selection);
    }
    
    @Override public void dismiss() {
        // Cancels a load that is still running, so it does not fill the adapter after dismissal.
        if (iConditionsLoader != null) iConditionsLoader.cancel(true);
        super.dismiss();
    }
    
    @SuppressLint("InflateParams")
	private void initialize() {
        View layout = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list, null);
        ((ListView) layout.findViewById(R.id.list)).setAdapter(iAdapter);
        setView(layout);
        // Loading starts at construction, so the list may be empty until the loader finishes.
        iConditionsLoader = new ConditionsLoader();
        iConditionsLoader.execute();
    }
    
    /**
     * Collects the checked rows in list order and fetches each one's stored data by id under the
     * lock. A row whose condition was deleted since loading is skipped, and with nothing checked
     * the result is an empty list.
     */
    public List<HashMap<String, Object>> getSelected() {
        List<HashMap<String, Object>> conditions = new ArrayList<HashMap<String,Object>>();
        if (! iAdapter.isEmpty()) {
            for (int i=0, count=iAdapter.getCount(); i < count; i++) {
                EnhancedListItem item = iAdapter.getItem(i);
                if ((item instanceof SelecteableConditionListItem) && ((SelecteableConditionListItem) item).isChecked()) {
                    ConditionPreferences.lock();
                    HashMap<String, Object> condition_data = ConditionPreferences.get(((SelecteableConditionListItem) item).getConditionId());
                    ConditionPreferences.unlock();
                    if (condition_data != null) conditions.add(condition_data);
                }
            }
        }
        return conditions;
    }
}
