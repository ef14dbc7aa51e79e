/*
 * Loads the stored profiles in the background and turns each one into a ProfileListItem with its
 * name, a description of its master-sync setting and a default-profile flag. The items are then
 * passed to the adapter on the UI thread. Whether the task finishes or is cancelled, the handler
 * gets a single end message.
 */
package com.briravex.accountssyncprofiler.ui.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences.ProfilePreferences;
import com.briravex.accountssyncprofiler.ui.ProfileListItem;
import com.briravex.accountssyncprofiler.ui.ProfileListItem.OnProfileListItemEventsListener;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.EnhancedListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfilesTabLoader extends AsyncTask<Void, Void, Void> {
    private final Context iContext;
    private final EnhancedArrayAdapter iAdapter;
    private final OnProfileListItemEventsListener iListener;
    private final EnhancedHandler iHandler;
    private final int iEndMessageWhat;
    private final List<EnhancedListItem> iProfiles;
    private boolean iEndTaskNotified;
    
    public ProfilesTabLoader(Context context, View rootView, EnhancedArrayAdapter adapter, OnProfileListItemEventsListener listener, EnhancedHandler handler, int end_message_what) {
    	super();
        iContext = context;
        iAdapter = adapter;
        iListener = listener;
        iHandler = handler;
        iEndMessageWhat = end_message_what;
        iProfiles = new ArrayList<EnhancedListItem>();
        iEndTaskNotified = false;
    }
    
    /**
     * Returns the stored name as is, with no fallback when the key is absent.
     */
    public static String getProfileName(Context context, HashMap<String, Object> profile_data) { return (String) profile_data.get("name"); }
    
    /**
     * Unboxes the stored master-sync Boolean and picks the "enables" or "disables" text.
     */
    public static String getProfileDescription(Context context, HashMap<String, Object> profile_data) { return context.getString((Boolean) profile_data.get("master-sync") ? R.string.profile_enables_master_sync : R.string.profile_disables_master_sync); }
    
    @Override
    protected Void doInBackground(Void... params) {
    	ProfilePreferences.lock();
    	// Only the read happens under the lock; building the items runs after unlock.
    	List<HashMap<String, Object>> profiles_data = ProfilePreferences.get();
    	ProfilePreferences.unlock();
    	if (profiles_data != null) {
	    	for (HashMap<String, Object> profile_data : profiles_data) {
				// The default flag is true only when the key is present and holds true; a missing
				// key counts as not default.
				iProfiles.add(new ProfileListItem(iAdapter, (Long) profile_data.get("immutable-name"), getProfileName(iContext, profile_data), getProfileDescription(iContext, profile_data), ((profile_data.containsKey("is-default-profile")) && ((Boolean) profile_data.get("is-default-profile"))), iListener));
			}
    	}
        return null;
    }
    
    @Override
    protected void onPostExecute(Void param) {
    	if (! isCancelled()) iAdapter.reload(iProfiles);
    	// Emptied after the adapter reload, whether or not the task was cancelled.
    	iProfiles.clear();
    	notifyEndTask();
    }
    
    @Override
    protected void onCancelled() { super.onCancelled(); notifyEndTask(); }
    
    /**
     * The flag keeps the end message to one send even if both end callbacks run.
     */
    private synchronized void notifyEndTask() {
    	if (! iEndTaskNotified) {
    		iEndTaskNotified = true;
    		iHandler.sendEmptyMessage(iEndMessageWhat);
    	}
    }
}
