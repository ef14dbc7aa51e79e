/*
 * Reads the stored conditions off the UI thread and builds a ConditionListItem for each one, with
 * a display name and a description. The list is then handed to the adapter on the UI thread. The
 * static name and description helpers are public, so they can be used outside this task. Whether
 * the task completes or is cancelled, the handler receives the end message exactly once.
 */
package com.briravex.accountssyncprofiler.ui.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences.ConditionPreferences;
import com.briravex.accountssyncprofiler.ui.ConditionListItem;
import com.briravex.accountssyncprofiler.ui.ConditionListItem.OnConditionListItemEventsListener;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.NumberUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConditionsTabLoader extends AsyncTask<Void, Void, Void> {
    private final Activity iActivity;
    private final EnhancedArrayAdapter iAdapter;
    private final OnConditionListItemEventsListener iListener;
    private final EnhancedHandler iHandler;
    /**
     * Sent as the what of an empty message to iHandler when the task ends.
     */
    private final int iEndMessageWhat;
    private final List<EnhancedListItem> iConditions;
    /**
     * Guarded by notifyEndTask so the end message goes out only once.
     */
    private boolean iEndTaskNotified;
    
    public ConditionsTabLoader(Activity activity, View rootView, EnhancedArrayAdapter adapter, OnConditionListItemEventsListener listener, EnhancedHandler handler, int end_message_what) {
    	super();
    	iActivity = activity;
        iAdapter = adapter;
        iListener = listener;
        iHandler = handler;
        iEndMessageWhat = end_message_what;
        iConditions = new ArrayList<EnhancedListItem>();
        iEndTaskNotified = false;
    }
    
    /**
     * A stored name wins; otherwise bluetooth conditions get a default localized name and every
     * other type gets an empty string.
     */
    public static String getConditionName(Context context, HashMap<String, Object> condition_data) {
        String condition_type = (String) condition_data.get("type");
        if (condition_data.containsKey(ConditionPreferences.CONDITION_NAME_KEY)) return (String) condition_data.get(ConditionPreferences.CONDITION_NAME_KEY);
        else if (condition_type.equals("bluetooth")) return context.getString(R.string.bluetooth_condition_default_name);
        else return "";
    }
    
    /**
     * A battery condition stores its values as two comma-separated parts, a sign and a level. For
     * example, "-,20" gives battery_less_to_condition formatted with 20, and any other first part
     * gives the "higher" text. If the values don't split into exactly two parts, the generic
     * battery text is used.
     */
    public static String getConditionDescription(Context context, HashMap<String, Object> condition_data) {
        String condition_type = (String) condition_data.get("type");
        if (condition_type.equals("battery")) {
        	if (condition_data.containsKey("values")) {
        		String[] values = ((String) condition_data.get("values")).split(",");
        		if (values.length == 2) return context.getString("-".equals(values[0]) ? R.string.battery_less_to_condition : R.string.battery_higher_to_condition, NumberUtilities.parseInt(values[1]));
        	}
        	return context.getString(R.string.battery_based_condition);
        } else if (condition_type.equals("bluetooth")) return context.getString(R.string.near_to_bluetooth_condition);
        else if (condition_type.equals("phone")) return context.getString(R.string.connected_to_phone_cell_condition);
        else if (condition_type.equals("wifi")) return context.getString(R.string.near_to_wireless_condition);
        else if (condition_type.equals("time")) return context.getString(R.string.time_based_condition);
        else return "";
    }
    
    /**
     * With reverse logic the wording is inverted: "-,20" gives
     * battery_higher_or_equal_to_condition with 20, and any other sign gives less-or-equal. The
     * other types use their "no_" strings, and unknown types still return an empty string.
     */
    public static String getConditionDescription(Context context, HashMap<String, Object> condition_data, boolean reverse_logic_condition) {
        if (! reverse_logic_condition) return getConditionDescription(context, condition_data);
        else {
	        String condition_type = (String) condition_data.get("type");
	        if (condition_type.equals("battery")) {
	        	if (condition_data.containsKey("values")) {
	        		String[] values = ((String) condition_data.get("values")).split(",");
	        		if (values.length == 2) return context.getString("-".equals(values[0]) ? R.string.battery_higher_or_equal_to_condition : R.string.battery_less_or_equal_to_condition, NumberUtilities.parseInt(values[1]));
	        	}
	        	return context.getString(R.string.battery_based_condition);
	        } else if (condition_type.equals("bluetooth")) return context.getString(R.string.no_near_to_bluetooth_condition);
	        else if (condition_type.equals("phone")) return context.getString(R.string.no_connected_to_phone_cell_condition);
	        else if (condition_type.equals("wifi")) return context.getString(R.string.no_near_to_wireless_condition);
	        else if (condition_type.equals("time")) return context.getString(R.string.no_time_based_condition);
	        else return "";
        }
    }
    
    @Override
    protected Void doInBackground(Void... params) {
    	// The lock is held only while the list is read; building the items happens after it is
    	// released.
    	ConditionPreferences.lock();
    	List<HashMap<String, Object>> conditions_data = ConditionPreferences.get();
    	ConditionPreferences.unlock();
    	// A null list leaves iConditions empty, so the adapter is reloaded with no items.
    	if (conditions_data != null) {
	    	for (HashMap<String, Object> condition_data : conditions_data) {
				// The immutable name is cast to Long, and the name and description are resolved
				// here on the background thread, using the Activity as the context.
				iConditions.add(new ConditionListItem(iAdapter, (Long) condition_data.get(ConditionPreferences.IMMUTABLE_NAME_KEY), (String) condition_data.get("type"), getConditionName(iActivity, condition_data), getConditionDescription(iActivity, condition_data), iListener));
			}
    	}
        return null;
    }
    
    @Override
    protected void onPostExecute(Void param) {
    	// The adapter is touched only here on the UI thread; a cancelled task keeps the old
    	// contents but still sends the end message.
    	if (! isCancelled()) iAdapter.reload(iConditions);
    	notifyEndTask();
    }
    
    @Override
    protected void onCancelled() { super.onCancelled(); notifyEndTask(); }
    
    /**
     * Synchronized so that the flag check and set are atomic, whichever callback reaches it first.
     */
    private synchronized void notifyEndTask() {
    	if (! iEndTaskNotified) {
    		iEndTaskNotified = true;
    		iHandler.sendEmptyMessage(iEndMessageWhat);
    	}
    }
}
