/*
 * Lets the user edit one sync profile and saves it when the screen closes. onCreate sets up a list
 * adapter and starts a background loader. The loader reads device accounts that have user-visible,
 * syncable adapters, merges in any stored profile found by the identifier in the intent, then
 * fills the list. Opening an account row starts AccountEditionActivity with its authority flags
 * written as strings, and the result updates those flags and the row. The checkbox, the name field
 * and the app picker write into fields, and finish() saves all of them to the profile preferences,
 * except while the static loader reference is still set.
 */
package com.briravex.accountssyncprofiler.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.briravex.accountssyncprofiler.AdLoadedListener;
import com.briravex.accountssyncprofiler.AdsUtilities;
import com.briravex.accountssyncprofiler.NotificationsAddOnInterface;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences;
import com.briravex.accountssyncprofiler.ui.tasks.ProfilesTabLoader;
import com.briravex.dialogs.ApplicationsSelectionDialog;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.HashMapUtilities;
import com.briravex.utilities.ListItemWithEditText;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ProfileEditionActivity extends AppCompatActivity implements AccountListItem.OnAccountListItemClickListener, ApplicationListItem.OnApplicationListItemClickListener, ListItemWithCheckBox.OnListItemCheckedChanged, AbsListView.OnScrollListener, ListItemWithEditText.OnEditTextChanged {
	/**
	 * A zero identifier marks a new profile; the intent extra falls back to it, and
	 * synchronizeProfile then asks for a new key instead of reading a stored profile.
	 */
	private static final long NO_PROFILE_IDENTIFIER = 0;
	
	/**
	 * Used both as the intent extra name for the profile identifier and as the key under which a
	 * new profile map stores its generated key.
	 */
	public static final String PROFILE_IMMUTABLE_NAME = "immutable-name";
	/**
	 * Request code for the account editor; onActivityResult only handles results carrying this
	 * code.
	 */
	private static final int ACCOUNT_SYNC_SETTINGS_ACTIVITY = 101;
	
	/**
	 * Set while a load is running and cleared by the loader when it ends or is cancelled. finish()
	 * saves only when it is null. Being static, it is shared by every instance of this activity.
	 */
	private static ProfileDataLoader iProfileDataLoader = null;
	
	private long iProfileIdentifier;
	private String iProfileName;
	private boolean iAutomaticSyncronizationEnabled;
	private boolean iAospAddOnAvailable;
	/**
	 * Adapter positions of the first account row and the first application row. Account rows
	 * follow iAccounts in order, so row position minus iFirstAccountListItemPosition gives the
	 * account index.
	 */
	private int iFirstAccountListItemPosition, iFirstApplicationListItemPosition;
	private List<SynchronizableAccount> iAccounts;
	/**
	 * Index into iAccounts of the account last opened for editing; onActivityResult applies the
	 * returned flags to this entry.
	 */
	private int iActiveAccount;
	/**
	 * Maps package name to the label shown in the list; its keys are what gets saved.
	 */
	private HashMap<String, String> iApplications;
	private PackageManager iPackageManager;
    private EnhancedArrayAdapter iAdapter;
     
    @Override
	protected void onCreate(Bundle saved_instance_state) {
    	super.onCreate(saved_instance_state);
    	setContentView(R.layout.list_container);
		
		iPackageManager = getPackageManager();
		iAccounts = new ArrayList<SynchronizableAccount>();
		iApplications = new HashMap<String, String>();
		// One layout per kind of row the list can hold: edit text, separator, two-line text,
		// checkbox, account and application rows.
		iAdapter = new EnhancedArrayAdapter(this, new int[] {
        		R.layout.list_item_with_edittext,
        		R.layout.separator_list_item,
    			R.layout.two_lines_list_item,
    			R.layout.two_lines_list_item_with_checkbox,
    			R.layout.account_list_item,
    			R.layout.application_list_item
	        });
		((ListView) findViewById(R.id.list)).setAdapter(iAdapter);
		((ListView) findViewById(R.id.list)).setOnScrollListener(this);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		
		iProfileIdentifier = getIntent().getLongExtra(PROFILE_IMMUTABLE_NAME, NO_PROFILE_IDENTIFIER);
		iProfileDataLoader = new ProfileDataLoader();
		// Loading runs off the main thread; rows appear only in onPostExecute, and until then
		// finish() skips saving.
		iProfileDataLoader.execute();
		LogUtilities.show(this, "Class created");
		AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
    }
	
	@Override
	protected void onDestroy() {
		AdsUtilities.destroyAds(this);
		// Cancelling leads to onCancelled, which clears the static reference and dismisses the
		// progress dialog.
		if (iProfileDataLoader != null) iProfileDataLoader.cancel(true);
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
    	// The progress dialog is dismissed on pause, so it is not left showing after the activity
    	// leaves the screen.
    	ProgressDialogViewer.dismiss();
		AdsUtilities.pauseAds(this);
		super.onPause();
    }
    
	@Override
	public void onScroll(AbsListView view, int first_visible_item, int visible_item_count, int total_item_count) {}
    
	@Override
	public void onScrollStateChanged(AbsListView view, int scroll_state) {
		// When a scroll starts while a child of the list holds focus, focus is cleared from the
		// list and the soft keyboard is hidden using the focused view's window token.
		if ((scroll_state != SCROLL_STATE_IDLE) && view.hasFocus()) {
			View focused_child = getWindow().getCurrentFocus();
	        view.clearFocus();
	        if (focused_child != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused_child.getWindowToken(), 0);
		}
	}

	@Override
    public synchronized boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.profile_edition, menu);
		// The add-on flag is set only by the loader, so this item is hidden until onPostExecute
		// calls invalidateOptionsMenu and the menu is built again.
		menu.findItem(R.id.select_apps).setVisible(iAospAddOnAvailable);
		return super.onCreateOptionsMenu(menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuitem) {
    	// Any other item, including Up, calls finish(), which saves the profile.
    	if (menuitem.getItemId() == R.id.select_apps) doSelectApps();
    	else finish();
    	return true;
    }
    
	/**
	 * Opens the app picker with the current packages preselected. On accept, it rebuilds the
	 * application rows, which are always the last rows of the list.
	 */
	private void doSelectApps() {
		List<String> selected_apps = new ArrayList<String>();
		selected_apps.addAll(iApplications.keySet());
		ApplicationsSelectionDialog dialog = new ApplicationsSelectionDialog(this, selected_apps, true);
		dialog.setTitle(R.string.select_apps);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				List<String> selection = ((ApplicationsSelectionDialog) dialog).getSelection();
				// Removes every row from the first application position to the end. It goes
				// backwards so earlier indices stay valid while rows are removed; with no such
				// rows the guard skips the loop.
				if (iFirstApplicationListItemPosition < iAdapter.getCount()) for (int i = iAdapter.getCount() - 1;i >= iFirstApplicationListItemPosition;i--) {
					iAdapter.remove(iAdapter.getItem(i));
				}
				// Selected packages without a label are skipped. An empty or null selection shows
				// the placeholder row instead and leaves no application selected.
				iApplications.clear();
				if ((selection != null) && (! selection.isEmpty())) {
					for (String package_name : selection) {
						String app_name = ApplicationsSelectionDialog.getApplicationLabel(getBaseContext(), package_name);
						if (app_name != null) {
							iApplications.put(package_name, app_name);
							iAdapter.add(new ApplicationListItem(iAdapter, app_name, package_name, ProfileEditionActivity.this));
						}
					}
				} else {
					iAdapter.add(new NotFoundValuesListItem(iAdapter, R.string.no_apps_found, 0, true));
				}
			}
		});
		dialog.show();
	}

	@Override
	public void onListItemCheckedChanged(boolean checked, int position) {
		// The master-sync row is the only checkbox row, so the position is not needed.
		iAutomaticSyncronizationEnabled = checked;
	}
    
	@Override
	public void onEditTextChanged(ListItemWithEditText item) {
		// The name row exists only below KitKat; elsewhere iProfileName keeps the loaded value.
		iProfileName = item.getText();
	}
    
    @Override
    public void onAccountListItemClick(int position) {
    	// Stores the active index for onActivityResult: with the first account row at position 5,
    	// a click on position 7 opens iAccounts[2].
    	SynchronizableAccount device_account = iAccounts.get(iActiveAccount = position - iFirstAccountListItemPosition);
    	Intent intent = new Intent(this, AccountEditionActivity.class);
    	intent.putExtra("account-name", device_account.account.name);
    	// The authenticator label is what goes in the "account-type" extra.
    	intent.putExtra("account-type", device_account.label);
    	intent.putExtra("account-icon-package", device_account.icon_package);
    	intent.putExtra("account-icon-resource", device_account.icon_resource);
    	HashMap<String, String> authorities_labels = new HashMap<String, String>();
    	HashMap<String, Boolean> authorities_availability = new HashMap<String, Boolean>();
    	// Both maps are keyed by authority string, so two authorities with the same string keep
    	// only the last one's label and flag.
    	for (int i = 0, j = device_account.authorities.size();i < j;i++) {
    		authorities_labels.put(device_account.authorities.get(i).authority, device_account.authorities.get(i).label);
    		authorities_availability.put(device_account.authorities.get(i).authority, device_account.authorities.get(i).enabled);
    	}
    	// The maps travel as strings made by HashMapUtilities; onActivityResult reads the flags
    	// back with toBooleanHash.
    	intent.putExtra("account-authorities-labels", HashMapUtilities.toString(authorities_labels));
    	intent.putExtra("account-authorities-availability", HashMapUtilities.toString(authorities_availability));
    	startActivityForResult(intent, ACCOUNT_SYNC_SETTINGS_ACTIVITY);
    }

    @Override
    public void onApplicationListItemClick(int position) {}

    @Override
	protected void onActivityResult(int request_code, int result_code, Intent intent) {
		// Only RESULT_OK results are applied; any other result leaves the account's flags as they
		// were.
		if (result_code == RESULT_OK) {
			switch (request_code) {
				case ACCOUNT_SYNC_SETTINGS_ACTIVITY:
					// The stored index is checked against the current list size before use.
					if (iActiveAccount < iAccounts.size()) {
						HashMap<String, Boolean> authorities_availability = HashMapUtilities.toBooleanHash(intent.getStringExtra("account-authorities-availability"));
						SynchronizableAccount account = iAccounts.get(iActiveAccount);
				    	boolean enabled = false;
				    	for (int i = 0, j = account.authorities.size();i < j;i++) {
				    		// Authorities missing from the returned map keep their flag. The
				    		// account counts as enabled if any flag is true: flags false and true
				    		// give true.
				    		if (authorities_availability.containsKey(account.authorities.get(i).authority)) {
				    			account.authorities.get(i).enabled = authorities_availability.get(account.authorities.get(i).authority);
				    		}
				    		enabled |= account.authorities.get(i).enabled;
				    	}
						// The row for the account sits at iFirstAccountListItemPosition plus its
						// index; the row's enabled state is refreshed only if that row exists.
						if (iActiveAccount + iFirstAccountListItemPosition < iAdapter.getCount()) {
							((AccountListItem) iAdapter.getItem(iActiveAccount + iFirstAccountListItemPosition)).setEnabled(enabled);
						}
					}
			}
		}
	}
	
	/**
	 * Looks up the label of the content provider that owns the adapter's authority. It returns
	 * null when the provider cannot be resolved or its label is empty, and the loader skips such
	 * adapters.
	 */
	private String getLabelForSyncAdapter(SyncAdapterType sync_adapter) {
		ProviderInfo provider_info = iPackageManager.resolveContentProvider(sync_adapter.authority, 0);
		if (provider_info != null) {
			CharSequence provider_label = provider_info.loadLabel(iPackageManager);
			if ((provider_label != null) && (provider_label.length() != 0)) return provider_label.toString(); 
		}
		return null;
	}
	
	/**
	 * Turns the in-memory accounts and apps into map lists, then stores them into the new or
	 * existing profile map. All of the preference access happens while holding the profile lock.
	 */
	private void synchronizeProfile() {
		List<HashMap<String, Object>> storeable_accounts = new ArrayList<HashMap<String, Object>>();
		List<HashMap<String, Object>> storeable_applications = new ArrayList<HashMap<String, Object>>();
		
		// Builds the storeable lists of accounts (with their authorities state) and applications
		if (iAccounts != null) if (! iAccounts.isEmpty()) {
			for (SynchronizableAccount device_account : iAccounts) {
				HashMap<String, Object> storeable_account = new HashMap<String, Object>();
				storeable_account.put("name", device_account.account.name);
				storeable_account.put("type", device_account.account.type);
				HashMap<String, Boolean> storeable_account_authorities = new HashMap<String, Boolean>();
				for (int i = 0, j = device_account.authorities.size();i < j;i++)
					storeable_account_authorities.put(device_account.authorities.get(i).authority, device_account.authorities.get(i).enabled);
				// Each account's authority flags are written as a single string, the same format
				// that mergeUserStoredSettings reads back.
				storeable_account.put("authorities", HashMapUtilities.toString(storeable_account_authorities));
				storeable_accounts.add(storeable_account);
			}
		}
		if (iApplications != null) if (! iApplications.isEmpty()) {
			Iterator<String> applications_iterator = iApplications.keySet().iterator();
			while (applications_iterator.hasNext()) {
				HashMap<String, Object> storeable_application = new HashMap<String, Object>();
				storeable_application.put("package", applications_iterator.next());
				// Every selected application is saved with state false.
				storeable_application.put("state", false);
				storeable_applications.add(storeable_application);
			}
		}
		
		// The lock covers the whole read-modify-write. unlock sits after the catch, so it also
		// runs when a step throws an Exception.
		UserDataPreferences.ProfilePreferences.lock();
		try {
			HashMap<String, Object> profile;
			if (iProfileIdentifier == NO_PROFILE_IDENTIFIER) {				// New profile
				profile = new HashMap<String, Object>();
				profile.put(PROFILE_IMMUTABLE_NAME, UserDataPreferences.ProfilePreferences.getNewKey());
			} else {														// Profile edition
				profile = UserDataPreferences.ProfilePreferences.get(iProfileIdentifier);
				// When the edited profile no longer exists, its message is shown as a toast and
				// nothing is stored.
				if (profile == null) throw new Exception(getString(R.string.profile_dont_exists));
			}
			profile.put("master-sync", iAutomaticSyncronizationEnabled);
			// A null or empty name is saved as the unnamed-profile string.
			profile.put("name", ((iProfileName == null) || (iProfileName.length() == 0))?getString(R.string.unnamed_profile):iProfileName);
			UserDataPreferences.ProfilePreferences.AccountPreferences.set(profile, storeable_accounts);
			UserDataPreferences.ProfilePreferences.ApplicationPreferences.set(profile, storeable_applications);
			UserDataPreferences.ProfilePreferences.replace(profile);
		} catch (Exception e) {
			String message = e.getMessage();
			if ((message != null) && (! message.isEmpty())) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			LogUtilities.show(this, e);
		}
		UserDataPreferences.ProfilePreferences.unlock();
	}
	
	@Override
	public void finish() {
		// Every exit, including Up and Back, saves the profile. A profile still loading holds no
		// edits yet, so nothing is saved over the stored one.
		if (iProfileDataLoader == null) synchronizeProfile();
		super.finish();
	}
	
	/**
	 * Loads an icon from another package's resources; when PackageManager returns null, it falls
	 * back to the default activity icon.
	 */
	public static Drawable getIconFromExternalPackage(Context context, String icon_package, int icon_resource) {
		PackageManager package_manager = context.getPackageManager();
    	Drawable drawable = package_manager.getDrawable(icon_package, icon_resource, null);
    	return (drawable == null)?package_manager.getDefaultActivityIcon():drawable;
    }
	
	/**
	 * A device account with its authenticator label and icon, plus the authorities added by the
	 * loader through addAuthority.
	 */
	private class SynchronizableAccount {
		public final Account account;
		public final String label;
		public final Drawable icon;
		public final String icon_package;
		public final int icon_resource;
		public final List<SynchronizationAuthority> authorities;
		
		@SuppressWarnings("deprecation")
		SynchronizableAccount(Account device_account, AuthenticatorDescription authenticator, String account_label) {
			account = device_account;
			label = account_label;
			Context context = ProfileEditionActivity.this.getBaseContext();
			// The icon package and resource id are kept so they can be passed as extras to
			// AccountEditionActivity.
			icon = getIconFromExternalPackage(context, icon_package = authenticator.packageName, icon_resource = authenticator.iconId);
			authorities = new ArrayList<SynchronizationAuthority>();
		}
		
		/**
		 * True when at least one authority has automatic sync on; an account with no authorities
		 * is false.
		 */
		public boolean isEnabled() {
			for (SynchronizationAuthority authority : authorities) {
				if (authority.enabled) return true;
			}
			return false;
		}
		
		public void addAuthority(SyncAdapterType sync_adapter) {
			authorities.add(new SynchronizationAuthority(account, sync_adapter));
		}
		
		private class SynchronizationAuthority {
			public final String authority;
			public final String label;
			public boolean enabled;
			
			@TargetApi(Build.VERSION_CODES.ECLAIR)
			SynchronizationAuthority(Account account, SyncAdapterType sync_adapter) {
				authority = sync_adapter.authority;
				String label_for_sync_adapter = getLabelForSyncAdapter(sync_adapter);
				label = (label_for_sync_adapter == null)?sync_adapter.authority:label_for_sync_adapter;
				enabled = ContentResolver.getSyncAutomatically(account, authority);
			}
		}
	}
	
	/**
	 * Runs in order: onPreExecute shows the progress dialog, doInBackground fills iAccounts and
	 * the stored values, and onPostExecute builds the rows. onCancelled replaces onPostExecute
	 * when the task is cancelled.
	 */
	private class ProfileDataLoader extends AsyncTask<Void, Void, Void> {
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialogViewer.show(ProfileEditionActivity.this, R.string.loading_data);
		}
    	
		@TargetApi(Build.VERSION_CODES.ECLAIR)
		private void loadDeviceSynchronizableAccounts() {
			// Accounts are read only below Android M. On M and later iAccounts stays empty, and
			// the list shows the not-supported message instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				AccountManager accounts_manager = AccountManager.get(getBaseContext());
				Account[] accounts = accounts_manager.getAccounts();
				SyncAdapterType[] sync_adapters = ContentResolver.getSyncAdapterTypes();
				AuthenticatorDescription[] authenticators = accounts_manager.getAuthenticatorTypes();
				for (Account account : accounts) {
					AuthenticatorDescription authenticator = null;
					// The first authenticator whose type matches the account is used; an account
					// with no matching authenticator is skipped.
					for (int i = 0, j = authenticators.length;i < j;i++)
						if (authenticators[i].type.equals(account.type)) {
							authenticator = authenticators[i];
							break;
						}
					if (authenticator != null) {
						boolean account_added = false;
						SynchronizableAccount synchronizable_account = null;
						for (int i = 0, j = sync_adapters.length;i < j;i++) {
							// An adapter counts only if it is for this account type, is
							// user-visible, is not marked unsyncable (getIsSyncable returns 0),
							// and has a provider label.
							if (sync_adapters[i].accountType.equals(account.type) && sync_adapters[i].isUserVisible() && (ContentResolver.getIsSyncable(account, sync_adapters[i].authority) != 0) && (getLabelForSyncAdapter(sync_adapters[i]) != null)) {
								// The account is created at its first qualifying adapter, so
								// accounts with none are never listed, and the authenticator label
								// is looked up only once per account.
								if (! account_added) {
									account_added = true;
									String label = getLabelForAuthenticator(authenticator);
									if (label != null) iAccounts.add(synchronizable_account = new SynchronizableAccount(account, authenticator, label));
								}
								// Accounts without an authenticator label aren't listed, so their authorities are skipped
								if (synchronizable_account != null) synchronizable_account.addAuthority(sync_adapters[i]);
							}
						}
					}
				}
			}
		}
	    
	    /**
	     * Any exception while reading the label, including a null text from getText, is logged and
	     * null is returned, which keeps the account out of the list.
	     */
	    private String getLabelForAuthenticator(AuthenticatorDescription authenticator) {
	    	String label = null;
	    	try {
	    		label = iPackageManager.getText(authenticator.packageName, authenticator.labelId, null).toString();
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
			return label;
		}
	
		private void mergeUserStoredSettings() {
			// Runs only when editing an existing profile; stored values override the device
			// defaults loaded before it.
			if (iProfileIdentifier != NO_PROFILE_IDENTIFIER) {
				LogUtilities.show(this, "Loading user profile settings");
				
				UserDataPreferences.ProfilePreferences.lock();
				HashMap<String, Object> map = UserDataPreferences.ProfilePreferences.get(iProfileIdentifier);
				UserDataPreferences.ProfilePreferences.unlock();
				
				if (map != null) {
					// A stored profile without a master-sync entry loads as disabled, not as the
					// device's own setting.
					iAutomaticSyncronizationEnabled = false;
					if (map.containsKey("master-sync")) iAutomaticSyncronizationEnabled = (Boolean) map.get("master-sync"); 
					
					iProfileName = ProfilesTabLoader.getProfileName(getBaseContext(), map);
					
					List<HashMap<String, Object>> stored_accounts = UserDataPreferences.ProfilePreferences.AccountPreferences.get(map);
					// Accounts are matched by both name and type. Stored flags override the device
					// state only for authorities present in both, and stored accounts missing from
					// the device are ignored.
					for (SynchronizableAccount device_account : iAccounts) {
						for (HashMap<String, Object> stored_account : stored_accounts) {
							if (device_account.account.name.equals(stored_account.get("name"))  && device_account.account.type.equals(stored_account.get("type"))) {
								HashMap<String, Boolean> authorities_availability = HashMapUtilities.toBooleanHash((String) stored_account.get("authorities"));
						    	for (int i = 0, j = device_account.authorities.size();i < j;i++) {
						    		if (authorities_availability.containsKey(device_account.authorities.get(i).authority)) device_account.authorities.get(i).enabled = authorities_availability.get(device_account.authorities.get(i).authority);
						    	}
							}
						}
					}
					
					List<HashMap<String, Object>> stored_apps = UserDataPreferences.ProfilePreferences.ApplicationPreferences.get(map);
		    		// Stored packages for which no label is returned are dropped, so they are
		    		// neither shown nor saved again.
		    		if (stored_apps != null) {
		   	 			for (HashMap<String, Object> app_map : stored_apps) {
	    					String package_name = (String) app_map.get("package");
	    					String app_name = ApplicationsSelectionDialog.getApplicationLabel(getBaseContext(), package_name);
	    					if (app_name != null) iApplications.put(package_name, app_name);
		    			}
		    		}
				}
			}
		}
    		
		@Override
		protected Void doInBackground(Void... params) {
			LogUtilities.show(this, "Starting async task");
			
			// The device's master-sync setting is the default for a new profile;
			// mergeUserStoredSettings may replace it.
			iAutomaticSyncronizationEnabled = ContentResolver.getMasterSyncAutomatically();
			
			iAccounts.clear();
			// Cancellation is checked between steps so an abandoned load stops early.
			if (! isCancelled()) loadDeviceSynchronizableAccounts();
			if (! isCancelled()) mergeUserStoredSettings();
			
			LogUtilities.show(this, "Async task ended");
			return null;
		}
    	
    	@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			// A task that has been cancelled leaves the adapter untouched.
			if (! isCancelled()) {
				iAdapter.clear();
				
				// The name field is added only below KitKat.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					iAdapter.add(new SeparatorListItem(iAdapter, R.string.profile_name_title));
					iAdapter.add(new ListItemWithEditText(iAdapter, 0, iProfileName, ProfileEditionActivity.this));
				}
				
				iAdapter.add(new SeparatorListItem(iAdapter, R.string.global_settings_separator));
				iAdapter.add(new ListItemWithCheckBox(iAdapter, R.string.authomatic_synchronization, (iAutomaticSyncronizationEnabled)?R.string.authomatic_synchronization_is_activated:R.string.authomatic_synchronization_is_deactivated, iAutomaticSyncronizationEnabled, ProfileEditionActivity.this));
				
				iAdapter.add(new SeparatorListItem(iAdapter, R.string.accounts_separator));
				if (! iAccounts.isEmpty()) {
					// Recorded before the first account row is added, so it equals that row's
					// position.
					iFirstAccountListItemPosition = iAdapter.getCount();
					for (SynchronizableAccount device_account : iAccounts) {
						iAdapter.add(new AccountListItem(iAdapter, device_account.account.name, device_account.icon, device_account.isEnabled(), ProfileEditionActivity.this));
					}
				} else {
					// The empty-state text tells "no accounts" apart from "not supported on this
					// version", using the same version check as the loader.
					iAdapter.add(new NotFoundValuesListItem(iAdapter, (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)?R.string.no_accounts_found:R.string.no_supported_in_this_android_version, 0, true));
				}
				
				iAospAddOnAvailable = NotificationsAddOnInterface.isAvailable();
				if (iAospAddOnAvailable) {
					iAdapter.add(new SeparatorListItem(iAdapter, R.string.apps_without_notifications_separator));
					// Recorded even when only the placeholder row follows, so doSelectApps can
					// strip every row from here to the end.
					iFirstApplicationListItemPosition = iAdapter.getCount();
					if (! iApplications.isEmpty()) {
						Iterator<String> applications_iterator = iApplications.keySet().iterator();
						while (applications_iterator.hasNext()) {
							String package_name = applications_iterator.next();
							iAdapter.add(new ApplicationListItem(iAdapter, iApplications.get(package_name), package_name, ProfileEditionActivity.this));
						}
					} else {
						iAdapter.add(new NotFoundValuesListItem(iAdapter, R.string.no_apps_found, 0, true));
					}
				}
				
				// Rebuilds the menu now that the add-on flag is known.
				invalidateOptionsMenu();
				ProgressDialogViewer.dismiss();
			}
			// The reference is cleared only if it still points to this task. After that, finish()
			// saves.
			if (iProfileDataLoader == this) iProfileDataLoader = null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Same check as in onPostExecute, so a newer load is never marked finished by an older
			// one.
			if (iProfileDataLoader == this) iProfileDataLoader = null;
			ProgressDialogViewer.dismiss();
		}
    }
}
