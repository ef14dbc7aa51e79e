/*
 * Shows a dialog that lists the stored profiles as single-choice rows and reports which one was
 * checked. Construction inflates a list bound to the adapter and starts an ActionsLoader. The
 * loader reads the profile preferences off the UI thread and fills the adapter on the UI thread,
 * and dismissing the dialog cancels it. Checking a row unchecks every other row, so getSelectedId
 * and getSelected see at most one profile, with 0 or null meaning none.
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
import com.briravex.accountssyncprofiler.UserDataPreferences;
import com.briravex.accountssyncprofiler.ui.tasks.ProfilesTabLoader;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.TwoLinesListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileSelectionDialog extends AlertDialog implements SelecteableProfileListItem.OnProfileListItemChecked {
	/**
	 * The loader this dialog started, so dismissing one dialog never cancels another's load.
	 */
	private ActionsLoader iActionsLoader = null;
	
	/**
	 * Profile map to pre-check, matched on its "immutable-name" entry; null leaves every row
	 * unchecked.
	 */
	private HashMap<String, Object> iSelection;
	private final EnhancedArrayAdapter iAdapter;
	
	ProfileSelectionDialog(Context context, String title, HashMap<String, Object> selection) {
    super(context);
    // One layout is for profile rows and one is for the plain row shown when no profiles exist.
    iAdapter = new EnhancedArrayAdapter(context, new int[]{R.layout.selecteable_profile_list_item, R.layout.two_lines_list_item_plain});
    if (title != null) setTitle(title);
    iSelection = selection;
    initialize();
	}

	ProfileSelectionDialog(Context context, int title, HashMap<String, Object> selection) {
    // A title resource of 0 becomes null, so the main constructor skips setTitle.
    this(context, (title == 0) ? null : context.getString(title), selection);
	 }

	ProfileSelectionDialog(Context context, HashMap<String, Object> selection) {
	  	this(context, null, selection);
	}
	
	@Override
	 public void dismiss() {
		 if (iActionsLoader != null) iActionsLoader.cancel(true);
		 super.dismiss();
	}
	
	@SuppressLint("InflateParams")
	private void initialize() {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list, null);
		((ListView) view.findViewById(R.id.list)).setAdapter(iAdapter);
		setView(view);
		iActionsLoader = new ActionsLoader();
		iActionsLoader.execute();
	}
	
	@Override
	public void onProfileListItemChecked(SelecteableProfileListItem item) {
		long selected_item_id = item.getProfileId();
		if (!iAdapter.isEmpty()) {
			int items = iAdapter.getCount();
			// Unchecks every row whose profile id differs from the one just checked.
			for (int i=0; i<items; i++) {
				SelecteableProfileListItem item1 = (SelecteableProfileListItem) iAdapter.getItem(i);
				if (item1.getProfileId() != selected_item_id) item1.setChecked(false);
			}
		}
	}
	
	/**
	 * Returns the id of the first checked profile row and skips the placeholder row; returns 0
	 * when nothing is checked or when the list is still empty because loading has not finished.
	 */
	public long getSelectedId() {
		if (!iAdapter.isEmpty()) {
			int items = iAdapter.getCount();
			for (int i=0; i<items; i++) {
				EnhancedListItem item = iAdapter.getItem(i);
				if ((item instanceof SelecteableProfileListItem) && (((SelecteableProfileListItem) item).isChecked())) return(((SelecteableProfileListItem) item).getProfileId());
			}
		}
		return(0L);
	}
	
	public HashMap<String, Object> getSelected() {
		long id = getSelectedId();
		HashMap<String, Object> profile = null;
		if (id != 0) {
			// The preference read is wrapped in lock and unlock, the same pairing the loader uses
			// around its read.
			UserDataPreferences.ProfilePreferences.lock();
			profile = UserDataPreferences.ProfilePreferences.get(id);
			UserDataPreferences.ProfilePreferences.unlock();
		}
		return(profile);
	}
		
	private class ActionsLoader extends AsyncTask<Void, Void, Void> {
		/**
		 * Filled on the background thread and handed to the adapter only in onPostExecute, so the
		 * adapter is touched only from the UI thread.
		 */
		private List<EnhancedListItem> iItems = new ArrayList<EnhancedListItem>();
	  			  
		@Override
		protected Void doInBackground(Void... data) {
			UserDataPreferences.ProfilePreferences.lock();
		  	List <HashMap <String, Object>> profiles_data = UserDataPreferences.ProfilePreferences.get();
		  	UserDataPreferences.ProfilePreferences.unlock();
		  	if (!profiles_data.isEmpty()) {
		    	for (HashMap <String, Object> profile_data : profiles_data) {
		    		boolean is_checked = false;
		    		// Compare profile identifiers by value, not by Long object identity
		    		if ((iSelection != null) && ((Long) profile_data.get("immutable-name")).equals(iSelection.get("immutable-name"))) is_checked = true;
		    		// Each row takes its id from the profile's "immutable-name" entry and reports
		    		// checks back to this dialog.
		    		iItems.add(new SelecteableProfileListItem(iAdapter, (long) (Long) profile_data.get("immutable-name"), ProfilesTabLoader.getProfileName(getContext(), profile_data), null, is_checked, ProfileSelectionDialog.this));
		        }
		    }else{
		    	// With no profiles, a single placeholder row with the no-profiles message is shown
		    	// instead.
		    	TwoLinesListItem item = new TwoLinesListItem(iAdapter, R.string.no_profiles_found, 0, true);
		      	item.setLayout(R.layout.two_lines_list_item_plain);
		      	iItems.add(item);
		    }
		   	return(null);
		}
		  
		@Override
		protected void onPostExecute(Void result) {
		   	// A cancelled load leaves the adapter as it was.
		   	if (!isCancelled()) iAdapter.reload(iItems);
		   	// Clear the reference only if it is still this loader, so a newer one stays tracked.
		   	if (iActionsLoader == this) iActionsLoader = null;
		}

		@Override
		protected void onCancelled() {
			 if (iActionsLoader == this) iActionsLoader = null;
			 super.onCancelled();
		}
	}
}
