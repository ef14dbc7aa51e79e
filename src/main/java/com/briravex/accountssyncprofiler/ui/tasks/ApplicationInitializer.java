/*
 * Runs a one-time background initialization that loads the user data preferences and, on the first
 * run after boot or when no device state is stored yet, captures the device's current sync
 * settings as a profile-shaped map and saves it as the device state. A static state of unknown,
 * running or ended makes start launch a new task only from unknown. Each state change is broadcast
 * with the state as an int extra. A task that finishes without being cancelled moves the state to
 * ended and refreshes the widgets; a cancelled one resets it to unknown, so a later start runs
 * again.
 */
package com.briravex.accountssyncprofiler.ui.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.AsyncTask;

import com.briravex.accountssyncprofiler.ApplicationPreferences;
import com.briravex.accountssyncprofiler.UserDataPreferences;
import com.briravex.accountssyncprofiler.UserDataPreferences.ProfilePreferences.AccountPreferences;
import com.briravex.accountssyncprofiler.WidgetService;
import com.briravex.utilities.HashMapUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ApplicationInitializer extends AsyncTask<Void, Void, Void> {
	/**
	 * Built from the fully qualified class name; receivers match this action and read the int
	 * state from the extra keyed by APPLICATION_INITIALIZATION_STATE.
	 */
	public static final String APPLICATION_INITIALIZATION_STATE_CHANGED_ACTION = ApplicationInitializer.class.getName() + ".APPLICATION_INITIALIZATION_STATE_CHANGED";
	
	public static final String APPLICATION_INITIALIZATION_STATE = "state";
	
	public static final int APPLICATION_INITIALIZER_STATE_UNKNOWN = 0;
	public static final int APPLICATION_INITIALIZER_STATE_RUNNING = 1;
	public static final int APPLICATION_INITIALIZER_STATE_ENDED = 2;
	
	/**
	 * Static, so it outlives each task instance; start, setState and getState all share it.
	 */
	private static int iState = APPLICATION_INITIALIZER_STATE_UNKNOWN;

    private final Context iContext;
    
    public ApplicationInitializer(Context context) { super(); iContext = context; }
    
    // Builds a profile from the current master sync flag and the user visible, syncable authorities of every account
    private HashMap<String, Object> getDeviceState() {
    	AccountManager accounts_manager = AccountManager.get(iContext);
    	Account[] accounts = accounts_manager.getAccounts();
    	HashMap<String, Object> profile_data = new HashMap<String, Object>();
    	profile_data.put("master-sync", ContentResolver.getMasterSyncAutomatically());
    	// With no accounts the map holds only the master-sync flag, and AccountPreferences.set is
    	// never called for it.
    	if ((accounts != null) && (accounts.length > 0)) {
	    	List<HashMap<String, Object>> accounts_data = new ArrayList<HashMap<String, Object>>();
	    	SyncAdapterType[] sync_adapters = ContentResolver.getSyncAdapterTypes();
	    	AuthenticatorDescription[] authenticators = accounts_manager.getAuthenticatorTypes();
	    	for (Account account : accounts) {
	    		AuthenticatorDescription authenticator = null;
	    		// Linear search for the authenticator of this account's type; an account whose
	    		// type has no registered authenticator is skipped entirely.
	    		for (int i = 0, l = authenticators.length; i < l; i ++) {
	    			if (authenticators[i].type.equals(account.type)) {
	    				authenticator = authenticators[i];
	    				break;
	    			}
	    		}
	    		if (authenticator != null) {
	        		HashMap<String, Object> account_data = null;
	        		HashMap<String, Boolean> authorities_availability = null;
	        		for (int i = 0, l = sync_adapters.length; i < l; i ++) {
	        			// An adapter counts only if it serves this account type, is user visible,
	        			// and getIsSyncable is not 0; a negative result means unknown and is
	        			// treated as syncable.
	        			if (sync_adapters[i].accountType.equals(account.type) && sync_adapters[i].isUserVisible() && (ContentResolver.getIsSyncable(account, sync_adapters[i].authority) != 0)) {
	        				// The account entry is created lazily, so an account with no
	        				// qualifying adapter is left out of the list; for example, an account
	        				// with two adapters where one is hidden ends up with one authority.
	        				if (account_data == null) {
	        					account_data = new HashMap<String, Object>();
	        					account_data.put("name", account.name);
	        					account_data.put("type", account.type);
	        					authorities_availability = new HashMap<String, Boolean>();
	        				}
	        				authorities_availability.put(sync_adapters[i].authority, ContentResolver.getSyncAutomatically(account, sync_adapters[i].authority));
	        			}
	        		}
	        		if (account_data != null) {
	        			// Each authority maps to its automatic-sync flag, and the map is stored in
	        			// its HashMapUtilities string form.
	        			account_data.put("authorities", HashMapUtilities.toString(authorities_availability));
	        			accounts_data.add(account_data);
	        		}
	    		}
	    	}
	    	// Runs whenever at least one account exists, even if every account was filtered out
	    	// and the list is empty.
	    	AccountPreferences.set(profile_data, accounts_data);
    	}
		return profile_data;
    }
    
    @Override
    protected Void doInBackground(Void... params) {
		UserDataPreferences.initialize(iContext);
    	// The boot flag defaults to false, so outside the first run after boot the snapshot is
    	// taken only when no device state has been stored.
    	if (ApplicationPreferences.getBoolean(iContext, "first-execution-after-bootup", false) || !UserDataPreferences.OtherPreferences.deviceStateExists()) {
    		HashMap<String, Object> profile_data = getDeviceState();
    		if (profile_data != null) UserDataPreferences.OtherPreferences.setDeviceState(profile_data);
    	}
    	// Cleared on every run, so later starts within the same boot keep the stored device state.
    	ApplicationPreferences.removeKey(iContext, "first-execution-after-bootup");
        return null;
    }
    
    @Override
    protected synchronized void onPostExecute(Void param) {
    	// Runs on the UI thread; a cancelled task leaves the state and the widgets alone here.
    	if (! isCancelled()) {
    		setState(iContext, APPLICATION_INITIALIZER_STATE_ENDED);
    		WidgetService.updateWidgets(iContext, null);
    	}
    }
    
    @Override
    protected synchronized void onCancelled() {
    	super.onCancelled();
    	// Going back to unknown lets the next start launch a fresh task.
    	setState(iContext, APPLICATION_INITIALIZER_STATE_UNKNOWN);
    }
    
    private static void notifyState(Context context) {
    	context.sendBroadcast(new Intent(APPLICATION_INITIALIZATION_STATE_CHANGED_ACTION).putExtra(APPLICATION_INITIALIZATION_STATE, iState));
    }
    
    private static void setState(Context context, int state) { iState = state; notifyState(context); }

    public static synchronized void start(Context context) {
		// Ended only rebroadcasts the current state, so late listeners still learn it; running
		// does nothing, and such a caller waits for the broadcast sent when the task ends.
		if (ApplicationInitializer.iState == APPLICATION_INITIALIZER_STATE_ENDED) notifyState(context);
		else if (ApplicationInitializer.iState == APPLICATION_INITIALIZER_STATE_UNKNOWN) {
			setState(context, APPLICATION_INITIALIZER_STATE_RUNNING);
        	new ApplicationInitializer(context).execute();
		}
    }
    
    public static int getState() { return ApplicationInitializer.iState; }
}
