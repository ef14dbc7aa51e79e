/*
 * Loads the stored rules in the background and builds a RuleListItem for each one. Each item's
 * description names the profile that the rule's action points to. The finished list goes to the
 * adapter on the UI thread, and the handler gets exactly one end message whether the task
 * completes or is cancelled.
 */
package com.briravex.accountssyncprofiler.ui.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences.ProfilePreferences;
import com.briravex.accountssyncprofiler.UserDataPreferences.RulePreferences;
import com.briravex.accountssyncprofiler.ui.RuleListItem;
import com.briravex.accountssyncprofiler.ui.RuleListItem.OnRuleListItemEventsListener;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.EnhancedListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RulesTabLoader extends AsyncTask<Void, Void, Void> {
    private final Context iContext;
    private final EnhancedArrayAdapter iAdapter;
    private final OnRuleListItemEventsListener iListener;
    private final EnhancedHandler iHandler;
    private final int iEndMessageWhat;
    private final List<EnhancedListItem> iRules;
    private boolean iEndTaskNotified;
    
    public RulesTabLoader(Context context, View rootView, EnhancedArrayAdapter adapter, OnRuleListItemEventsListener listener, EnhancedHandler handler, int end_message_what) {
    	super();
        iContext = context;
        iAdapter = adapter;
        iListener = listener;
        iHandler = handler;
        iEndMessageWhat = end_message_what;
        iRules = new ArrayList<EnhancedListItem>();
        iEndTaskNotified = false;
    }
    
    /**
     * A rule without a name gets an empty string.
     */
    public static String getRuleName(Context context, HashMap<String, Object> rule_data) { return rule_data.containsKey("name") ? (String) rule_data.get("name") : ""; }

    /**
     * The action holds a profile id. For example, an action pointing to a profile named Work gives
     * activates_profile formatted with "Work". A missing action, or an id with no stored profile,
     * gives an empty description.
     */
    public static String getRuleDescription(Context context, HashMap<String, Object> rule_data) {
    	if (rule_data.containsKey("action")) {
    		// Takes the profile lock just for this lookup; doInBackground has already released the
    		// rule lock by then, so the two locks are never held together.
    		ProfilePreferences.lock();
    		HashMap<String, Object> profile_data = ProfilePreferences.get(((Long) rule_data.get("action")).longValue());
    		ProfilePreferences.unlock();
    		if (profile_data != null) return context.getString(R.string.activates_profile, ProfilesTabLoader.getProfileName(context, profile_data));
        }
        return "";
    }
    
    @Override
    protected Void doInBackground(Void... params) {
    	RulePreferences.lock();
    	// A null result leaves iRules empty, and the adapter is reloaded with nothing.
    	List<HashMap<String, Object>> rules_data = RulePreferences.get();
    	RulePreferences.unlock();
    	if (rules_data != null) {
	    	for (HashMap<String, Object> rule_data : rules_data) {
				// Each description does its own locked profile lookup, so loading costs one
				// profile read per rule.
				iRules.add(new RuleListItem(iAdapter, (Long) rule_data.get("immutable-name"), getRuleName(iContext, rule_data), getRuleDescription(iContext, rule_data), iListener));
			}
    	}
        return null;
    }
    
    @Override
    protected void onPostExecute(Void param) {
    	// Runs on the UI thread; a cancelled task leaves the adapter unchanged but still sends the
    	// end message.
    	if (! isCancelled()) iAdapter.reload(iRules);
    	notifyEndTask();
    }
    
    @Override
    protected void onCancelled() { super.onCancelled(); notifyEndTask(); }
    
    /**
     * Synchronized check-and-set of iEndTaskNotified so the handler sees iEndMessageWhat only
     * once.
     */
    private synchronized void notifyEndTask() {
    	if (! iEndTaskNotified) {
    		iEndTaskNotified = true;
    		iHandler.sendEmptyMessage(iEndMessageWhat);
    	}
    }
}
