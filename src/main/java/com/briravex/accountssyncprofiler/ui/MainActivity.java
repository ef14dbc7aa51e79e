/*
 * Runs the main screen: a three-page pager listing profiles, rules and conditions, with an add
 * button, per-item context menus, options for settings, backup, restore and the pro purchase, and
 * a switch that starts the background service in normal or demo mode. Loading is indirect:
 * onResume enables the broadcast receiver, which starts ApplicationInitializer, and only its ended
 * broadcast attaches the shared static handler to this activity. The handler then posts messages
 * that run at most one loader per tab, and only once that tab's fragment and view exist. Edits
 * read and write UserDataPreferences between lock and unlock calls and then ask the handler to
 * reload the affected tab. Every screen opened for a result waits for an interstitial ad to close
 * first.
 */
package com.briravex.accountssyncprofiler.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.briravex.accountssyncprofiler.AdLoadedListener;
import com.briravex.accountssyncprofiler.AdsUtilities;
import com.briravex.accountssyncprofiler.ApplicationPreferences;
import com.briravex.accountssyncprofiler.InAppPurchaseObserver;
import com.briravex.accountssyncprofiler.Main;
import com.briravex.accountssyncprofiler.MainService;
import com.briravex.accountssyncprofiler.NotificationsAddOnInterface;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences;
import com.briravex.accountssyncprofiler.ui.tasks.ApplicationInitializer;
import com.briravex.accountssyncprofiler.ui.tasks.ConditionsTabLoader;
import com.briravex.accountssyncprofiler.ui.tasks.ProfilesTabLoader;
import com.briravex.accountssyncprofiler.ui.tasks.RulesTabLoader;
import com.briravex.dialogs.EditTextDialog;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;

import java.util.HashMap;
import java.util.List;

/**
 * Pager positions 0..2 double as indexes into iTabViews, iFragments and iAdapters, and as the
 * values compared against getActiveTabIndex across every menu and handler switch.
 */
public class MainActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, ViewPager.OnPageChangeListener, View.OnClickListener {
	private static final int PROFILES_TAB_INDEX = 0;
	private static final int RULES_TAB_INDEX = 1;
	private static final int CONDITIONS_TAB_INDEX = 2;
	private static final int VIEWS_COUNT = 3;
	
	/**
	 * Extra and saved-state key for the tab to open; onCreate reads it from both the launching
	 * intent and the saved bundle.
	 */
	private static final String PREFERRED_TAB_INDEX = "tab-index";
	
	/**
	 * Request codes for startActivityForResult; onActivityResult only acts on PREFERENCES_ACTIVITY
	 * itself, after Main has had its chance to consume the result.
	 */
	private static final int PROFILE_EDITION_ACTIVITY = 101;
	private static final int RULE_EDITION_ACTIVITY = 102;
	private static final int CONDITION_EDITION_ACTIVITY = 103;
	private static final int PREFERENCES_ACTIVITY = 104;
	
	/**
	 * Context menu item ids; each group uses its own thousand-range, so an id alone tells which
	 * menu it came from.
	 */
	private static final int SET_AS_DEFAULT_MENU_ITEM = 1001;
	private static final int EDIT_PROFILE_MENU_ITEM = 1002;
	private static final int ACTIVATE_PROFILE_MENU_ITEM = 1003;
	private static final int DELETE_PROFILE_MENU_ITEM = 1004;
	private static final int RENAME_PROFILE_MENU_ITEM = 1005;
	
	private static final int EDIT_RULE_MENU_ITEM = 3001;
	private static final int RENAME_RULE_MENU_ITEM = 3002;
	private static final int DELETE_RULE_MENU_ITEM = 3003;
	
	private static final int EDIT_CONDITION_MENU_ITEM = 2001;
	private static final int RENAME_CONDITION_MENU_ITEM = 2002;
	private static final int DELETE_CONDITION_MENU_ITEM = 2003;
	
	/**
	 * Items of the condition-type chooser, shown only when iShowNewConditionTypeContextMenu is
	 * true.
	 */
	private static final int ADD_BATTERY_CONDITION_MENU_ITEM = 4001;
	private static final int ADD_BLUETOOTH_CONDITION_MENU_ITEM = 4002;
	private static final int ADD_PHONE_CELL_CONDITION_MENU_ITEM = 4003;
	private static final int ADD_WIRELESS_CONDITION_MENU_ITEM = 4004;
	private static final int ADD_TIME_BASED_CONDITION_MENU_ITEM = 4005;
	
	/**
	 * Computed once when the class loads, as a folder directly under the external storage root;
	 * backup and restore both use this path and show it in their toasts.
	 */
	private static final String BACKUP_PROFILES_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath()+"/AccountsSyncSetter";
	
	/**
	 * Static, so one handler outlives each activity instance, such as across a rotation; it points
	 * at the current instance only between setActivity and unsetActivity.
	 */
	private static final MainActivityHandler iHandler = new MainActivityHandler();
	
	/**
	 * Enabled from initialize on every resume and disabled in onPause, so broadcasts only reach a
	 * visible activity.
	 */
	private MainActivityBroadcastReceiver iBroadcastReceiver = new MainActivityBroadcastReceiver(this);
	/**
	 * Slots are filled by each tab fragment's onCreateView; a null slot tells the handler that tab
	 * cannot load yet.
	 */
	private final View[] iTabViews = new View[VIEWS_COUNT];
	private final Fragment[] iFragments = new Fragment[VIEWS_COUNT];
	private final EnhancedArrayAdapter[] iAdapters = new EnhancedArrayAdapter[VIEWS_COUNT];
	/**
	 * True while the add button's condition-type chooser is being built; showContextMenu resets it
	 * for item menus, and both context menu callbacks branch on it.
	 */
	private boolean iShowNewConditionTypeContextMenu;
	/**
	 * Id of the list item whose context menu is open, kept until onContextItemSelected applies the
	 * chosen action to it.
	 */
	private long iImmutableNameForContextMenu;
	private String iContextMenuTitle;
	/**
	 * Boolean is-default flag for profile menus and null for rule and condition menus;
	 * onCreateContextMenu casts it only on the profiles tab.
	 */
	private Object iContextMenuParam;
	/**
	 * Follows the pager through onPageSelected and starts at the first tab.
	 */
	private int iActivePageIndex = 0;
	private AdLoadedListener iAdLoadedListener;
	/**
	 * Loaded once per activity creation, then reused and refreshed by
	 * startActivityForResultAfterInterstitial after each launch.
	 */
	private InterstitialAd iInterstitialAd = null;
    
	@Override
    protected void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);
        setContentView(R.layout.tabs_container);
        // Every slot starts empty; the fragments put themselves, their views and their adapters
        // here as they create their views.
        for (int i=0; i<VIEWS_COUNT; i++) {
        	iTabViews[i] = null;
        	iFragments[i] = null;
        	iAdapters[i] = null;
        }
        
        // The tab choice is layered, with later sources winning: stored preference, then the
        // launching intent's extra, then saved instance state. For example a preference of 2, an
        // intent extra of 1 and a saved value of 0 open tab 0.
        int active_tab = ApplicationPreferences.getInteger(this, "active-tab", ApplicationPreferences.ACTIVE_TAB_DEFAULT);
        if (getIntent() != null) active_tab = getIntent().getIntExtra(PREFERRED_TAB_INDEX, active_tab);
        if (saved_instance_state != null) active_tab = saved_instance_state.getInt(PREFERRED_TAB_INDEX, active_tab);
        ViewPager view_pager = (ViewPager) findViewById(R.id.pager);
        // The adapter's titles array fixes the page count at three and gives each tab its label.
        view_pager.setAdapter(new TabsAdapter(this, getSupportFragmentManager(),
        					new String[] { getString(R.string.profiles_tab_title), getString(R.string.rules_tab_title), getString(R.string.conditions_tab_title) }));
        // The strip is bound to the pager and forwards page changes to this activity's
        // onPageSelected.
        PagerSlidingTabStrip tabs_manager = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs_manager.setBackgroundColor(ColorUtilities.getColorFromResource(this, R.color.primary));
        tabs_manager.setIndicatorColor(ColorUtilities.getColorFromResource(this, R.color.secondary));
        tabs_manager.setDividerColorResource(R.color.white);
        tabs_manager.setTextColorResource(R.color.white);
        tabs_manager.setAllCaps(true);
        tabs_manager.setShouldExpand(true);
        tabs_manager.setViewPager(view_pager);
        tabs_manager.setOnPageChangeListener(this);
        // The single floating add button serves every tab; onClick decides what it does from the
        // active tab.
        findViewById(R.id.add_item).setOnClickListener(this);
        // The pager starts on page 0, so only another index needs an explicit move.
        if (active_tab > 0) view_pager.setCurrentItem(active_tab);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
        LogUtilities.show(this, "Class created");
        // Puts the profile selector shortcut in the status bar; onActivityResult does this again
        // after settings are accepted.
        ProfileSelectorActivity.createStatusBarShortcut(this);
        iAdLoadedListener = new AdLoadedListener(this);
        iInterstitialAd = AdsUtilities.loadInterstitialAd(this);
    }

	@Override
	protected void onDestroy() {
		AdsUtilities.destroyAds(this);
		// In demo mode the service exists only for this screen, so it is stopped with the
		// activity; a service started in normal mode keeps running.
		if (MainService.isRunningInDemoMode()) MainService.stopService(this);
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
		// Runs on every resume, not only the first, because onPause tears down the receiver and
		// the handler's link to this activity.
		initialize();
	}
    
    @Override
	protected void onPause() {
    	// Detaches the shared handler, cancelling running loaders and marking their tabs for
    	// reload on the next attach.
    	iHandler.unsetActivity(this);
    	iBroadcastReceiver.disable();
    	// Closes any loading dialog the receiver showed while initialization was running, so it
    	// does not outlive the visible activity.
    	ProgressDialogViewer.dismiss();
    	AdsUtilities.pauseAds(this);
		super.onPause();
	}
    
    private void initialize() {
    	// When Main reports the app cannot run, nothing else happens: the receiver stays off, the
    	// handler is never attached and the tabs never load.
    	if (Main.getInstance().checkRunnable(this)) {
    		NotificationsAddOnInterface.initialize(this);
    		// Demo mode is the negation of running-service, as onCheckedChanged starts it.
    		MainService.startService(this, !ApplicationPreferences.getBoolean(this, "running-service", false));
    		// Enabling also starts the initializer; its ended broadcast is what attaches the
    		// handler and triggers the first tab load.
    		iBroadcastReceiver.enable();
    	}
    }
    
    private MainActivity getActivity() {
    	return this;
    }
    
    @Override
    public synchronized void onCheckedChanged(CompoundButton button, boolean checked) {
    	// The switch state is stored first so that initialize, on later resumes, restarts the
    	// service in the same mode. For example switching on stores true and starts the service
    	// with demo mode false.
    	ApplicationPreferences.putBoolean(this, "running-service", checked);
    	Main.initializePingLivePeriod(this);
    	MainService.startService(this, !checked);
    }
	
	public void setSwitchState(Switch switch_button) {
		boolean checked = ApplicationPreferences.getBoolean(this, "running-service", false);
		// The listener is attached before setChecked, so when the stored value differs from the
		// widget's current state onCheckedChanged runs and stores the same value and starts the
		// service again.
		switch_button.setOnCheckedChangeListener(this);
		switch_button.setChecked(checked);
	}
    
    @Override
    public synchronized boolean onCreateOptionsMenu(Menu menu) {
    	// Each tab has its own menu resource, and only the rules menu carries the service switch.
    	switch (getActiveTabIndex()) {
    		case PROFILES_TAB_INDEX:
    			getMenuInflater().inflate(R.menu.profiles_list, menu);
    			break;
    		case RULES_TAB_INDEX:
    			getMenuInflater().inflate(R.menu.rules_list, menu);
    	    	setSwitchState((Switch) menu.findItem(R.id.switch_button).getActionView());
    			break;
    		case CONDITIONS_TAB_INDEX:
    			getMenuInflater().inflate(R.menu.conditions_list, menu);
    			break;
    	}
    	// Each of the three menu resources must define buy_pro_version, because findItem is
    	// dereferenced without a check; the item is hidden once the pro version is paid for.
    	menu.findItem(R.id.buy_pro_version).setVisible(! Main.getInstance().hasPayedFor());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
    	// Returning false for unknown ids lets other handlers of the options menu process the
    	// item.
    	boolean result = true;
        switch (menuitem.getItemId()) {
	    	case R.id.buy_pro_version:
	    		buyProVersion();
	    		break;
	        case R.id.settings:
	        	showSettingsActivity();
	            break;
	        case R.id.backup_user_data:
        		doBackupUserData();
	            break;
	        case R.id.restore_previous_backup:
        		doRestoreUserData();
	            break;
	        default:
	        	result = false;
	        	break;
        }
        return result;
    }
    
    public void onClick(View view) {
    	// On the profiles and rules tabs the button opens an editor for a new item; conditions
    	// first need a type, picked from a context menu.
    	if (getActiveTabIndex() != CONDITIONS_TAB_INDEX) doAddItem();
    	else {
    		iShowNewConditionTypeContextMenu = true;
			// The context menu is anchored to the add button only for this call: it is built
			// during showContextMenu, and unregistering right after keeps a long press on the
			// button from opening it.
			registerForContextMenu(findViewById(R.id.add_item));
			findViewById(R.id.add_item).showContextMenu();
			unregisterForContextMenu((findViewById(R.id.add_item)));
    	}
    }
    
    /**
     * Item menus from the list rows reuse the add button as their anchor; the fields set here are
     * what onCreateContextMenu and onContextItemSelected read.
     */
    private void showContextMenu(long immutable_name, String title, Object param) {
    	iShowNewConditionTypeContextMenu = false;
    	iImmutableNameForContextMenu = immutable_name;
    	iContextMenuTitle = title;
    	iContextMenuParam = param;
		registerForContextMenu(findViewById(R.id.add_item));
		findViewById(R.id.add_item).showContextMenu();
		unregisterForContextMenu((findViewById(R.id.add_item)));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menu_info) {
    	// The chooser branch ignores the active tab, since it is only set when the button is
    	// pressed on the conditions tab.
    	if (iShowNewConditionTypeContextMenu) {
    		menu.setHeaderTitle(R.string.conditions_title);
			menu.add(0, ADD_BATTERY_CONDITION_MENU_ITEM, 0, R.string.add_battery_condition);
			menu.add(0, ADD_BLUETOOTH_CONDITION_MENU_ITEM, 0, R.string.add_bluetooth_condition);
			menu.add(0, ADD_PHONE_CELL_CONDITION_MENU_ITEM, 0, R.string.add_phone_cell_condition);
			menu.add(0, ADD_WIRELESS_CONDITION_MENU_ITEM, 0, R.string.add_wireless_condition);
			menu.add(0, ADD_TIME_BASED_CONDITION_MENU_ITEM, 0, R.string.add_time_based_condition);
    	} else switch (getActiveTabIndex()) {
    		case PROFILES_TAB_INDEX:
    			menu.setHeaderTitle(iContextMenuTitle);
    			// The checkable item shows whether this profile is currently the default, taken
    			// from the Boolean passed by ProfilesTab.
    			menu.add(0, SET_AS_DEFAULT_MENU_ITEM, 0, R.string.set_as_default_menuitem).setCheckable(true).setChecked((Boolean) iContextMenuParam);
    			menu.add(0, EDIT_PROFILE_MENU_ITEM, 0, R.string.edit_profile_menuitem);
    			// Renaming profiles is offered only from KitKat on.
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) menu.add(0, RENAME_PROFILE_MENU_ITEM, 0, R.string.rename_profile_menuitem);
    			menu.add(0, ACTIVATE_PROFILE_MENU_ITEM, 0, R.string.activate_profile_menuitem);
    			menu.add(0, DELETE_PROFILE_MENU_ITEM, 0, R.string.delete_profile_menuitem);
                break;
    		case RULES_TAB_INDEX:
    			menu.setHeaderTitle(iContextMenuTitle);
    			menu.add(0, EDIT_RULE_MENU_ITEM, 0, R.string.edit_rule_menuitem);
    			menu.add(0, RENAME_RULE_MENU_ITEM, 0, R.string.rename_rule_menuitem);
    			menu.add(0, DELETE_RULE_MENU_ITEM, 0, R.string.delete_rule_menuitem);
    			break;
    		case CONDITIONS_TAB_INDEX:
    			menu.setHeaderTitle(iContextMenuTitle);
    			menu.add(0, EDIT_CONDITION_MENU_ITEM, 0, R.string.edit_condition_menuitem);
    			menu.add(0, RENAME_CONDITION_MENU_ITEM, 0, R.string.rename_condition_menuitem);
    			menu.add(0, DELETE_CONDITION_MENU_ITEM, 0, R.string.delete_condition_menuitem);
    			break;
		}
    }
     
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
    	// Actions are dispatched first by which kind of menu was built and then by the active tab,
    	// matching how onCreateContextMenu chose the items.
    	if (iShowNewConditionTypeContextMenu) switch (menuitem.getItemId()) {
			case ADD_BATTERY_CONDITION_MENU_ITEM: doAddBatteryCondition(); break;
			case ADD_BLUETOOTH_CONDITION_MENU_ITEM: doAddBluetoothCondition(); break;
			case ADD_PHONE_CELL_CONDITION_MENU_ITEM: doAddPhoneCellCondition(); break;
			case ADD_WIRELESS_CONDITION_MENU_ITEM: doAddWirelessCondition(); break;
			case ADD_TIME_BASED_CONDITION_MENU_ITEM: doAddTimeBasedCondition(); break;
		}
    	else switch (getActiveTabIndex()) {
    		case PROFILES_TAB_INDEX:
    			switch (menuitem.getItemId()) {
                    case EDIT_PROFILE_MENU_ITEM: doUpdateItem(iImmutableNameForContextMenu); break;
                    case ACTIVATE_PROFILE_MENU_ITEM: doActivateItem(iImmutableNameForContextMenu); break;
                    case SET_AS_DEFAULT_MENU_ITEM: doSetHasDefaultProfile(iImmutableNameForContextMenu); break;
                    case DELETE_PROFILE_MENU_ITEM: doDeleteItem(iImmutableNameForContextMenu); break;
                    case RENAME_PROFILE_MENU_ITEM: doRenameItem(iImmutableNameForContextMenu); break;
    			}
                break;
    		case RULES_TAB_INDEX:
				switch (menuitem.getItemId()) {
                    case EDIT_RULE_MENU_ITEM: doUpdateItem(iImmutableNameForContextMenu); break;
                    case RENAME_RULE_MENU_ITEM: doRenameItem(iImmutableNameForContextMenu); break;
                    case DELETE_RULE_MENU_ITEM: doDeleteItem(iImmutableNameForContextMenu); break;
    			}
                break;
    		case CONDITIONS_TAB_INDEX:
				switch (menuitem.getItemId()) {
                    case EDIT_CONDITION_MENU_ITEM: doUpdateItem(iImmutableNameForContextMenu); break;
                    case RENAME_CONDITION_MENU_ITEM: doRenameItem(iImmutableNameForContextMenu); break;
                    case DELETE_CONDITION_MENU_ITEM: doDeleteItem(iImmutableNameForContextMenu); break;
    			}
    			break;
    	}
    	// Returns false whether or not an item was handled.
    	return false;
    }
    
    private Fragment instantiateTab(int position) {
    	// Fragments are created once and cached; the handler checks iFragments to decide whether a
    	// tab can load yet. Restored fragments are cached from their onCreateView.
    	if (iFragments[position] == null) switch (position) {
			case PROFILES_TAB_INDEX: iFragments[PROFILES_TAB_INDEX] = new ProfilesTab(); break;
			case RULES_TAB_INDEX: iFragments[RULES_TAB_INDEX] = new RulesTab(); break;
			case CONDITIONS_TAB_INDEX: iFragments[CONDITIONS_TAB_INDEX] = new ConditionsTab(); break;
		}
    	return iFragments[position];
    }
    
    @Override
    protected void onSaveInstanceState(Bundle saved_instance_state) {
    	if (saved_instance_state == null) saved_instance_state = new Bundle();
    	// Saved so that onCreate reopens the same tab after recreation; a saved value outranks
    	// both the preference and the intent extra.
    	saved_instance_state.putInt(PREFERRED_TAB_INDEX, getActiveTabIndex());
        super.onSaveInstanceState(saved_instance_state);
    }

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int position) {
		// The options menu depends on the active tab, so it is rebuilt on every page change, and
		// a load still pending for the newly selected tab is queued.
		iActivePageIndex = position;
		invalidateOptionsMenu();
		iHandler.activeTabUpdated();
	}
	
	/**
	 * Reports the last page passed to onPageSelected, not a value read back from the pager.
	 */
	public int getActiveTabIndex() {
		return iActivePageIndex;
	}
	
	private void doAddItem() {
		// The conditions tab never reaches here, since onClick sends it to the type chooser
		// instead.
		switch (getActiveTabIndex()) {
			case PROFILES_TAB_INDEX: startActivityForResultAfterInterstitial(this, new Intent(this, ProfileEditionActivity.class), PROFILE_EDITION_ACTIVITY); break;
			case RULES_TAB_INDEX: startActivityForResultAfterInterstitial(this, new Intent(this, RuleEditionActivity.class), RULE_EDITION_ACTIVITY); break;
		}
	}
	
	private void doUpdateItem(long immutable_name) {
		switch (getActiveTabIndex()) {
			case PROFILES_TAB_INDEX: startActivityForResultAfterInterstitial(this, new Intent(this, ProfileEditionActivity.class).putExtra("immutable-name", immutable_name), PROFILE_EDITION_ACTIVITY); break;
			case RULES_TAB_INDEX: startActivityForResultAfterInterstitial(this, new Intent(this, RuleEditionActivity.class).putExtra("immutable-name", immutable_name), RULE_EDITION_ACTIVITY); break;
			// Conditions have one editor per type, so doUpdateCondition reads the stored type to
			// pick the activity.
			case CONDITIONS_TAB_INDEX: doUpdateCondition(immutable_name); break;
		}
	}
	
	private void doActivateItem(long immutable_name) {
		// Only profiles can be activated; on other tabs the call does nothing.
		if (getActiveTabIndex() == PROFILES_TAB_INDEX) MainService.activateProfile(this, immutable_name);
	}
	
	private boolean isProfileInUse(long immutable_name) {
		boolean in_use = false;
		// A profile counts as in use when any rule's action field holds its id; the rules list is
		// read while its lock is held.
		UserDataPreferences.RulePreferences.lock();
		for (HashMap<String, Object> rule_data : UserDataPreferences.RulePreferences.get()) {
			if (rule_data.containsKey("action") && (immutable_name == (Long) rule_data.get("action"))) { in_use = true; break; }
		}
		UserDataPreferences.RulePreferences.unlock();
		return in_use;
	}
	
	private boolean isConditionInUse(long immutable_name) {
		boolean in_use = false;
		UserDataPreferences.RulePreferences.lock();
		for (HashMap<String, Object> rule_data : UserDataPreferences.RulePreferences.get()) {
			if (! rule_data.containsKey("conditions")) continue;
			// Rule conditions are stored as one string and parsed back to a list of ids here; a
			// null list counts as no conditions.
			List<Long> conditions = ListUtilities.getLongs((String) rule_data.get("conditions"));
			// A reversed condition is stored as its negative id.
			if ((conditions != null) && (conditions.contains(immutable_name) || conditions.contains(-immutable_name))) { in_use = true; break; }
		}
		UserDataPreferences.RulePreferences.unlock();
		return in_use;
	}
	
	/**
	 * Only builds the confirmation dialog; nothing is deleted until the positive button runs
	 * doConfirmedDeleteItem with the same id.
	 */
	private void doDeleteItem(final long immutable_name) {
		int title = 0;
		int description = 0;
		
		switch (getActiveTabIndex()) {
			case PROFILES_TAB_INDEX:
				title = R.string.delete_profile_menuitem;
		   		// Profiles and conditions still referenced by a rule get a warning text instead of
		   		// the plain confirmation; rules are never referenced, so they always get the plain
		   		// text.
		   		if (isProfileInUse(immutable_name)) description = R.string.delete_confirmation_profile_in_use;
		   		else description = R.string.delete_confirmation;
				break;
			case RULES_TAB_INDEX:
				title = R.string.delete_rule_menuitem;
				description = R.string.delete_confirmation;
				break;
			case CONDITIONS_TAB_INDEX:
				title = R.string.delete_condition_menuitem;
		   		if (isConditionInUse(immutable_name)) description = R.string.delete_confirmation_condition_in_use;
		   		else description = R.string.delete_confirmation;
				break;
		}
		
       	ShowMessageDialog dialog = new ShowMessageDialog(this, getString(description));
       	dialog.setTitle(title);
       	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
       			new DialogInterface.OnClickListener() {
           			public void onClick(DialogInterface dialog, int which) {
   	       				doConfirmedDeleteItem(immutable_name); }});
    	// A null listener makes the negative button just close the dialog.
    	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
    	dialog.show();
	}
	
	/**
	 * Deleting a profile or condition also strips every reference to it from the rules, so no rule
	 * keeps pointing at a missing id.
	 */
	private void doConfirmedDeleteItem(long immutable_name) {
		switch (getActiveTabIndex()) {
			case PROFILES_TAB_INDEX:
				// Both locks are taken before any change and released in reverse order; the
				// conditions branch takes its locks in the same owner-then-rules order.
				UserDataPreferences.ProfilePreferences.lock();
				UserDataPreferences.RulePreferences.lock();
				UserDataPreferences.ProfilePreferences.remove(immutable_name);
				List<HashMap<String,Object>> rules_data = UserDataPreferences.RulePreferences.get();
				boolean rules_changed = false;
				// A rule whose action was the deleted profile keeps existing but is left with no
				// action field at all.
				if (rules_data != null) for (HashMap<String,Object> rule_data : rules_data) {
					if (rule_data.containsKey("action") && (((Long) rule_data.get("action")).longValue() == immutable_name)) {
						rule_data.remove("action"); rules_changed = true; }
				}
				// The rules list is only written back when some rule actually changed.
				if (rules_changed) UserDataPreferences.RulePreferences.set(rules_data);
				UserDataPreferences.RulePreferences.unlock();
				UserDataPreferences.ProfilePreferences.unlock();
				iHandler.requestProfilesTabUpdate();
				break;
			case RULES_TAB_INDEX:
				UserDataPreferences.RulePreferences.lock();
				UserDataPreferences.RulePreferences.remove(immutable_name);
				UserDataPreferences.RulePreferences.unlock();
				iHandler.requestRulesTabUpdate();
				break;
			case CONDITIONS_TAB_INDEX:
				UserDataPreferences.ConditionPreferences.lock();
				UserDataPreferences.RulePreferences.lock();
				UserDataPreferences.ConditionPreferences.remove(immutable_name);
				// Example: a rule with conditions 5, -9 and 12 loses -9 when condition 9 is
				// deleted and is stored back as 5 and 12.
				rules_data = UserDataPreferences.RulePreferences.get();
				rules_changed = false;
				if (rules_data != null) for (HashMap<String,Object> rule_data : rules_data) {
					if (rule_data.containsKey("conditions")) {
						List<Long> conditions = ListUtilities.getLongs((String) rule_data.get("conditions"));
						if ((conditions != null) && (conditions.contains(immutable_name) || conditions.contains(-immutable_name))) {
							// The long argument is boxed to Long, so this calls remove(Object) and
							// drops the id value, not an index; only its first occurrence, and that
							// of the reversed (negative) id, is removed.
							conditions.remove(immutable_name);
							conditions.remove(-immutable_name);
							// The edited list is turned back into its stored string form before
							// the whole rules list is saved.
							rule_data.put("conditions", ListUtilities.getString(conditions));
	    					rules_changed = true; }
					}
				}
				if (rules_changed) UserDataPreferences.RulePreferences.set(rules_data);
				UserDataPreferences.RulePreferences.unlock();
				UserDataPreferences.ConditionPreferences.unlock();
				iHandler.requestConditionsTabUpdate();
				break;
		}
	}

	/**
	 * Leaves at most the matching profile marked as default and removes the flag from all others;
	 * an id that matches no profile leaves none marked.
	 */
	private void doSetHasDefaultProfile(long immutable_name) {
		UserDataPreferences.ProfilePreferences.lock();
		List<HashMap<String,Object>> profiles_data = UserDataPreferences.ProfilePreferences.get();
		if (profiles_data != null) for (HashMap<String,Object> profile_data : profiles_data) {
			if (((Long) profile_data.get("immutable-name")).longValue() == immutable_name) profile_data.put("is-default-profile", true);
			else profile_data.remove("is-default-profile");
		}
		// Writes the list back even when it is null.
		UserDataPreferences.ProfilePreferences.set(profiles_data);
		UserDataPreferences.ProfilePreferences.unlock();
		// Redraws the profiles tab so the default marker moves to the new profile.
		iHandler.requestProfilesTabUpdate();
	}

	/**
	 * Dispatches on the active tab, which is the tab that opened the context menu.
	 */
	private void doRenameItem(long immutable_name) {
		switch (getActiveTabIndex()) {
			case PROFILES_TAB_INDEX: doRenameProfile(immutable_name); break;
			case RULES_TAB_INDEX: doRenameRule(immutable_name); break;
			case CONDITIONS_TAB_INDEX: doRenameCondition(immutable_name); break;
		}
	}
	
	private void doRenameProfile(final long immutable_name) {
		UserDataPreferences.ProfilePreferences.lock();
		// The current name is read under the lock only to seed the dialog text.
		HashMap<String, Object> profile_data = UserDataPreferences.ProfilePreferences.get(immutable_name);
		UserDataPreferences.ProfilePreferences.unlock();
		EditTextDialog dialog = new EditTextDialog(this, getString(R.string.rename_profile_menuitem), (String) profile_data.get("name"), false);
       	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
       			new DialogInterface.OnClickListener() {
           			public void onClick(DialogInterface dialog, int which) {
           				// The record is read again on accept, because it may have changed or gone
           				// while the dialog was open; a profile deleted in between is not
           				// recreated.
           				UserDataPreferences.ProfilePreferences.lock();
           				HashMap<String, Object> profile_data = UserDataPreferences.ProfilePreferences.get(immutable_name);
           				if (profile_data != null) {
           					profile_data.put("name", ((EditTextDialog) dialog).getText());
           					UserDataPreferences.ProfilePreferences.replace(profile_data);
           				}
           				UserDataPreferences.ProfilePreferences.unlock();
           			}});
    	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
    	dialog.show();
	}
	
	private void doRenameRule(final long immutable_name) {
		UserDataPreferences.RulePreferences.lock();
		HashMap<String, Object> rule_data = UserDataPreferences.RulePreferences.get(immutable_name);
		UserDataPreferences.RulePreferences.unlock();
		EditTextDialog dialog = new EditTextDialog(this, getString(R.string.rename_rule_menuitem), (String) rule_data.get("name"), false);
       	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
       			new DialogInterface.OnClickListener() {
           			public void onClick(DialogInterface dialog, int which) {
           				UserDataPreferences.RulePreferences.lock();
           				HashMap<String, Object> rule_data = UserDataPreferences.RulePreferences.get(immutable_name);
           				if (rule_data != null) {
           					rule_data.put("name", ((EditTextDialog) dialog).getText());
           					UserDataPreferences.RulePreferences.replace(rule_data);
           				}
           				UserDataPreferences.RulePreferences.unlock();
           			}});
    	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
    	dialog.show();
	}
	
	private void doRenameCondition(final long immutable_name) {
		UserDataPreferences.ConditionPreferences.lock();
		HashMap<String, Object> condition_data = UserDataPreferences.ConditionPreferences.get(immutable_name);
		UserDataPreferences.ConditionPreferences.unlock();
		// Conditions keep their display name under CONDITION_NAME_KEY rather than the plain name
		// key used by profiles and rules.
		EditTextDialog dialog = new EditTextDialog(this, getString(R.string.rename_condition_menuitem), (String) condition_data.get(UserDataPreferences.ConditionPreferences.CONDITION_NAME_KEY), false);
       	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
       			new DialogInterface.OnClickListener() {
           			public void onClick(DialogInterface dialog, int which) {
           				UserDataPreferences.ConditionPreferences.lock();
           				HashMap<String, Object> condition_data = UserDataPreferences.ConditionPreferences.get(immutable_name);
           				if (condition_data != null) {
           					condition_data.put(UserDataPreferences.ConditionPreferences.CONDITION_NAME_KEY, ((EditTextDialog) dialog).getText());
           					UserDataPreferences.ConditionPreferences.replace(condition_data);
           				}
           				UserDataPreferences.ConditionPreferences.unlock();
           			}});
    	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
    	dialog.show();
	}
	
	/**
	 * Each add action opens its type's editor with no id extra; all of them share
	 * CONDITION_EDITION_ACTIVITY as request code.
	 */
	private void doAddBatteryCondition() {
		startActivityForResultAfterInterstitial(this, new Intent(this, BatteryConditionActivity.class), CONDITION_EDITION_ACTIVITY);
	}
	
	private void doAddBluetoothCondition() {
		startActivityForResultAfterInterstitial(this, new Intent(this, BluetoothConditionActivity.class), CONDITION_EDITION_ACTIVITY);
	}
	
	private void doAddPhoneCellCondition() {
		startActivityForResultAfterInterstitial(this, new Intent(this, PhoneCellConditionActivity.class), CONDITION_EDITION_ACTIVITY);
	}
	
	private void doAddWirelessCondition() {
		startActivityForResultAfterInterstitial(this, new Intent(this, WirelessConditionActivity.class), CONDITION_EDITION_ACTIVITY);
	}
	
	private void doAddTimeBasedCondition() {
		startActivityForResultAfterInterstitial(this, new Intent(this, TimeBasedConditionActivity.class), CONDITION_EDITION_ACTIVITY);
	}
	
	private void doUpdateCondition(long immutable_name) {
		doUpdateCondition(this, immutable_name, CONDITION_EDITION_ACTIVITY);
	}
	
	/**
	 * Static so that other screens can open a condition editor with their own request code; they
	 * get no interstitial, since only a MainActivity supplies an ad.
	 */
	public static void doUpdateCondition(final Activity activity, long immutable_name, final int request_code) {
		UserDataPreferences.ConditionPreferences.lock();
		HashMap<String, Object> condition_data = UserDataPreferences.ConditionPreferences.get(immutable_name);
		UserDataPreferences.ConditionPreferences.unlock();
		// An id that no longer exists, or a type matching none of the five strings, opens nothing.
		if (condition_data != null) {
			// The type string picks the editor: battery, bluetooth, phone, wifi or time, each
			// passed the record's own stored id.
			String condition_type = (String) condition_data.get("type");
			if (condition_type.equals("battery")) startActivityForResultAfterInterstitial(activity, new Intent(activity, BatteryConditionActivity.class).putExtra("immutable-name", (Long) condition_data.get(UserDataPreferences.ConditionPreferences.IMMUTABLE_NAME_KEY)), request_code);
			else if (condition_type.equals("bluetooth")) startActivityForResultAfterInterstitial(activity, new Intent(activity, BluetoothConditionActivity.class).putExtra("immutable-name", (Long) condition_data.get(UserDataPreferences.ConditionPreferences.IMMUTABLE_NAME_KEY)), request_code);
			else if (condition_type.equals("phone")) startActivityForResultAfterInterstitial(activity, new Intent(activity, PhoneCellConditionActivity.class).putExtra("immutable-name", (Long) condition_data.get(UserDataPreferences.ConditionPreferences.IMMUTABLE_NAME_KEY)), request_code);
			else if (condition_type.equals("wifi")) startActivityForResultAfterInterstitial(activity, new Intent(activity, WirelessConditionActivity.class).putExtra("immutable-name", (Long) condition_data.get(UserDataPreferences.ConditionPreferences.IMMUTABLE_NAME_KEY)), request_code);
			else if (condition_type.equals("time")) startActivityForResultAfterInterstitial(activity, new Intent(activity, TimeBasedConditionActivity.class).putExtra("immutable-name", (Long) condition_data.get(UserDataPreferences.ConditionPreferences.IMMUTABLE_NAME_KEY)), request_code);
		}
	}
	
	/**
	 * Delegates page creation to the activity so the fragments end up in its cache where the
	 * handler can find them.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter {
		private final MainActivity iActivity;
		private final String[] iPageTitles;
		
		public TabsAdapter(MainActivity activity, FragmentManager fragment_manager, String[] page_titles) {
			super(fragment_manager);
			iActivity = activity;
			iPageTitles = page_titles;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return iPageTitles[position];
		}
		
		@Override
		public int getCount() {
			// Three titles are passed in, so the pager has three pages.
			return iPageTitles.length;
		}
		
		@Override
		public Fragment getItem(int position) {
			// Only called for pages the fragment manager does not already hold; restored fragments
			// register themselves in onCreateView instead.
			return iActivity.instantiateTab(position);
		}
	}

	/**
	 * Profiles page: builds the list view and empty text, registers itself with the activity, and
	 * forwards row taps and long presses back to it.
	 */
	public static class ProfilesTab extends Fragment implements ProfileListItem.OnProfileListItemEventsListener {
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
			// A fresh adapter is created with each view and stored on the activity, so the
			// receiver and the next loader always use the adapter the visible list shows.
			View view = inflater.inflate(R.layout.list, container, false);
			View text_view = view.findViewById(R.id.no_items_found);
			View list_view = view.findViewById(R.id.list);
			((TextView) text_view).setText(R.string.no_profiles_found);
        	((ListView) list_view).setAdapter((((MainActivity) getActivity()).iAdapters[PROFILES_TAB_INDEX] = new EnhancedArrayAdapter(getActivity())));
			((ListView) list_view).setEmptyView(text_view);
			// A fragment that the fragment manager restores, as after a rotation, never passes
			// through getItem, so each tab registers itself for the handler.
			((MainActivity) getActivity()).iFragments[PROFILES_TAB_INDEX] = this;
			// The request only posts a message or sets a pending flag; the loader reads iTabViews
			// and iAdapters when it is built in profilesTabUpdateStart.
			iHandler.requestProfilesTabUpdate();
			((MainActivity) getActivity()).iTabViews[PROFILES_TAB_INDEX] = view;
			return ((MainActivity) getActivity()).iTabViews[PROFILES_TAB_INDEX];
		}

		/**
		 * The handler passes its UPDATE_PROFILES_TAB_ENDED code as end_message_what, which
		 * handleMessage maps to profilesTabUpdateEnded to free the tab's loader slot.
		 */
		public ProfilesTabLoader getViewUpdateTask(EnhancedHandler handler, int end_message_what) {
			return new ProfilesTabLoader(getActivity(), ((MainActivity) getActivity()).iTabViews[PROFILES_TAB_INDEX],
					((MainActivity) getActivity()).iAdapters[PROFILES_TAB_INDEX], this, handler, end_message_what);
		}

		/**
		 * A tap opens the profile editor for that id.
		 */
		public void onProfileListItemClick(long profile_id) {
			((MainActivity) getActivity()).doUpdateItem(profile_id);
		}

		/**
		 * The is-default flag becomes the context menu parameter that sets the checked state of
		 * the set-as-default item.
		 */
		public void onProfileContextMenuNeeded(long profile_id, String profile_name, boolean is_default) {
			((MainActivity) getActivity()).showContextMenu(profile_id, profile_name, is_default);
		}
	}

	/**
	 * Rules page, wired like ProfilesTab but with its own index, empty text and loader.
	 */
	public static class RulesTab extends Fragment implements RuleListItem.OnRuleListItemEventsListener {
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
			View view = inflater.inflate(R.layout.list, container, false);
			View text_view = view.findViewById(R.id.no_items_found);
			View list_view = view.findViewById(R.id.list);
			((TextView) text_view).setText(R.string.no_actions_found);
        	((ListView) list_view).setAdapter((((MainActivity) getActivity()).iAdapters[RULES_TAB_INDEX] = new EnhancedArrayAdapter(getActivity())));
			((ListView) list_view).setEmptyView(text_view);
			((MainActivity) getActivity()).iFragments[RULES_TAB_INDEX] = this;
			iHandler.requestRulesTabUpdate();
			((MainActivity) getActivity()).iTabViews[RULES_TAB_INDEX] = view;
			return ((MainActivity) getActivity()).iTabViews[RULES_TAB_INDEX];
		}

		public RulesTabLoader getViewUpdateTask(EnhancedHandler handler, int end_message_what) {
			return new RulesTabLoader(getActivity(), ((MainActivity) getActivity()).iTabViews[RULES_TAB_INDEX],
					((MainActivity) getActivity()).iAdapters[RULES_TAB_INDEX], this, handler, end_message_what);
		}

		public void onRuleListItemClick(long profile_id) {
			((MainActivity) getActivity()).doUpdateItem(profile_id);
		}

		/**
		 * Rule menus carry no parameter, so iContextMenuParam is null for them.
		 */
		public void onRuleContextMenuNeeded(long profile_id, String profile_name) {
			((MainActivity) getActivity()).showContextMenu(profile_id, profile_name, null);
		}
	}
	
	/**
	 * Conditions page, wired like ProfilesTab but with its own index, empty text and loader.
	 */
	public static class ConditionsTab extends Fragment implements ConditionListItem.OnConditionListItemEventsListener {
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
			View view = inflater.inflate(R.layout.list, container, false);
			View text_view = view.findViewById(R.id.no_items_found);
			View list_view = view.findViewById(R.id.list);
			((TextView) text_view).setText(R.string.no_conditions_found);
        	((ListView) list_view).setAdapter((((MainActivity) getActivity()).iAdapters[CONDITIONS_TAB_INDEX] = new EnhancedArrayAdapter(getActivity())));
			((ListView) list_view).setEmptyView(text_view);
			((MainActivity) getActivity()).iFragments[CONDITIONS_TAB_INDEX] = this;
			iHandler.requestConditionsTabUpdate();
			((MainActivity) getActivity()).iTabViews[CONDITIONS_TAB_INDEX] = view;
			return ((MainActivity) getActivity()).iTabViews[CONDITIONS_TAB_INDEX];
		}

		public ConditionsTabLoader getViewUpdateTask(EnhancedHandler handler, int end_message_what) {
			return new ConditionsTabLoader(getActivity(), ((MainActivity) getActivity()).iTabViews[CONDITIONS_TAB_INDEX],
					((MainActivity) getActivity()).iAdapters[CONDITIONS_TAB_INDEX], this, handler, end_message_what);
		}

		public void onConditionListItemClick(long profile_id) {
			((MainActivity) getActivity()).doUpdateItem(profile_id);
		}

		public void onConditionContextMenuNeeded(long profile_id, String profile_name) {
			((MainActivity) getActivity()).showContextMenu(profile_id, profile_name, null);
		}
	}

	/**
	 * Inner, not static, so it can reach this activity's adapters, options menu and ad listener
	 * directly.
	 */
	private class MainActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
		public MainActivityBroadcastReceiver(Context context) {
			super(context);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			// A missing state extra reads as unknown and falls through the switch without action.
			if (ApplicationInitializer.APPLICATION_INITIALIZATION_STATE_CHANGED_ACTION.equals(action)) switch (intent.getIntExtra(ApplicationInitializer.APPLICATION_INITIALIZATION_STATE, ApplicationInitializer.APPLICATION_INITIALIZER_STATE_UNKNOWN)) {
				case ApplicationInitializer.APPLICATION_INITIALIZER_STATE_RUNNING:
					ProgressDialogViewer.show(MainActivity.this, R.string.loading_data);
					break;
				// Only after initialization ends is the handler attached, which marks all tabs as
				// pending and loads the active one.
				case ApplicationInitializer.APPLICATION_INITIALIZER_STATE_ENDED:
					ProgressDialogViewer.dismiss();
					iHandler.setActivity(MainActivity.this);
					break;
			} else if (MainService.ACTIVE_PROFILES_HAS_CHANGED.equals(action)) {
				if (iAdapters[PROFILES_TAB_INDEX] != null) iAdapters[PROFILES_TAB_INDEX].notifyDataSetChanged();
			} else if (MainService.ACTIVE_CONDITIONS_HAS_CHANGED.equals(action)) {
				if (iAdapters[CONDITIONS_TAB_INDEX] != null) iAdapters[CONDITIONS_TAB_INDEX].notifyDataSetChanged();
			} else if (MainService.ACTIVE_RULES_HAS_CHANGED.equals(action)) {
				if (iAdapters[RULES_TAB_INDEX] != null) iAdapters[RULES_TAB_INDEX].notifyDataSetChanged();
			} else if ((MainService.ACTION_START_SERVICE.equals(action)) || (MainService.ACTION_STOP_SERVICE.equals(action))) {
				invalidateOptionsMenu();
			} else if (InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(action)) {
				AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
			}
		}
		
		/**
		 * Registers for all seven actions before starting the initializer, so the state broadcasts
		 * it sends can reach this receiver.
		 */
		public void enable() {
			super.enable(new String[] {
					ApplicationInitializer.APPLICATION_INITIALIZATION_STATE_CHANGED_ACTION,
					MainService.ACTIVE_PROFILES_HAS_CHANGED,
					MainService.ACTIVE_CONDITIONS_HAS_CHANGED,
					MainService.ACTIVE_RULES_HAS_CHANGED,
					MainService.ACTION_START_SERVICE,
					MainService.ACTION_STOP_SERVICE,
					InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED
				});
			ApplicationInitializer.start(getBaseContext());
			AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
		}
	}

	/**
	 * Runs one loader per tab at a time and defers loads while no activity is attached or a tab's
	 * fragment is missing. It is also registered as a user-data observer while attached, turning
	 * data changes into tab reloads.
	 */
	public static class MainActivityHandler extends EnhancedHandler implements UserDataPreferences.UserDataChangedObserver {
		/**
		 * Each tab uses a start code and an ended code one higher; all six are nonzero, which
		 * activeTabUpdated relies on when it uses 0 for no message.
		 */
		public static final int UPDATE_PROFILES_TAB = 100;
		public static final int UPDATE_PROFILES_TAB_ENDED = 101;
		public static final int UPDATE_RULES_TAB = 200;
		public static final int UPDATE_RULES_TAB_ENDED = 201;
		public static final int UPDATE_CONDITIONS_TAB = 300;
		public static final int UPDATE_CONDITIONS_TAB_ENDED = 301;
    	
		/**
		 * The attached activity, or null between unsetActivity and the next setActivity.
		 */
		private MainActivity iActivity = null;
		/**
		 * Non-null exactly while that tab's loader runs; the start methods refuse to begin a
		 * second one.
		 */
		private ProfilesTabLoader iProfilesTabLoader = null;
		private RulesTabLoader iRulesTabLoader = null;
		private ConditionsTabLoader iConditionsTabLoader = null;
		/**
		 * Pending-load flags: set when a load cannot run yet, and consumed by activeTabUpdated
		 * only when their tab becomes active.
		 */
		private boolean iProfilesTabLoadNeeded = false;
		private boolean iRulesTabLoadNeeded = false;
		private boolean iConditionsTabLoadNeeded = false;
		
		/**
		 * Starts a loader only if none runs, an activity is attached and the tab fragment exists;
		 * otherwise the request is only logged, with no flag set.
		 */
		private synchronized void profilesTabUpdateStart() {
			if ((iProfilesTabLoader == null) && (iActivity != null) && (iActivity.iFragments[PROFILES_TAB_INDEX] != null)) {
				LogUtilities.show(this, "Starting profiles tab loader task");
				(iProfilesTabLoader = ((ProfilesTab) iActivity.iFragments[PROFILES_TAB_INDEX]).getViewUpdateTask(this, UPDATE_PROFILES_TAB_ENDED)).execute();
			} else if (iProfilesTabLoader != null) LogUtilities.show(this, "Profiles tab update requested but another update is active");
			else LogUtilities.show(this, "Profiles tab update requested without activity");
		}

		/**
		 * Frees the slot so the next request can start a loader, and has the options menu rebuilt.
		 */
		private synchronized void profilesTabUpdateEnded() {
			LogUtilities.show(this, "Profiles tab update task has ended");
			iProfilesTabLoader = null;
			if (iActivity != null) iActivity.invalidateOptionsMenu();
		}
		
		/**
		 * Coalesces requests: while an update message is already queued, further ones add nothing.
		 * For example three data changes before the handler runs give one UPDATE_PROFILES_TAB.
		 */
		public synchronized void requestProfilesTabUpdate() {
			// Without an activity or fragment the load is remembered in the flag instead of being
			// posted.
			if ((iActivity == null) || (iActivity.iFragments[PROFILES_TAB_INDEX] == null)) iProfilesTabLoadNeeded = true;
			else {
				if (! hasMessages(UPDATE_PROFILES_TAB)) sendEmptyMessage(UPDATE_PROFILES_TAB);
			}
		}

		private synchronized void actionsTabUpdateStart() {
			if ((iRulesTabLoader == null) && (iActivity != null) && (iActivity.iFragments[RULES_TAB_INDEX] != null)) {
				LogUtilities.show(this, "Starting actions tab loader task"); 
				(iRulesTabLoader = ((RulesTab) iActivity.iFragments[RULES_TAB_INDEX]).getViewUpdateTask(this, UPDATE_RULES_TAB_ENDED)).execute();
			} else if (iRulesTabLoader != null) LogUtilities.show(this, "Rules tab update requested but another update is active");
			else LogUtilities.show(this, "Rules tab update requested without activity");
		}

		private synchronized void actionsTabUpdateEnded() {
			LogUtilities.show(this, "Rules tab update task has ended");
			iRulesTabLoader = null;
			if (iActivity != null) iActivity.invalidateOptionsMenu();
		}

		public synchronized void requestRulesTabUpdate() {
			if ((iActivity == null) || (iActivity.iFragments[RULES_TAB_INDEX] == null)) iRulesTabLoadNeeded = true;
			else {
				if (! hasMessages(UPDATE_RULES_TAB)) sendEmptyMessage(UPDATE_RULES_TAB);
			}
        }

		private synchronized void conditionsTabUpdateStart() {
			if ((iConditionsTabLoader == null) && (iActivity != null) && (iActivity.iFragments[CONDITIONS_TAB_INDEX] != null)) {
				LogUtilities.show(this, "Starting conditions tab loader task");
				(iConditionsTabLoader = ((ConditionsTab) iActivity.iFragments[CONDITIONS_TAB_INDEX]).getViewUpdateTask(this, UPDATE_CONDITIONS_TAB_ENDED)).execute();
			} else if (iConditionsTabLoader != null) LogUtilities.show(this, "Conditions tab update requested but another update is active");
			else LogUtilities.show(this, "Conditions tab update requested without activity");
		}

		private synchronized void conditionsTabUpdateEnded() {
			LogUtilities.show(this, "Conditions tab update task has ended");
			iConditionsTabLoader = null;
			if (iActivity != null) iActivity.invalidateOptionsMenu();
		}

		public synchronized void requestConditionsTabUpdate() {
			if ((iActivity == null) || (iActivity.iFragments[CONDITIONS_TAB_INDEX] == null)) iConditionsTabLoadNeeded = true;
			else {
				if (! hasMessages(UPDATE_CONDITIONS_TAB)) sendEmptyMessage(UPDATE_CONDITIONS_TAB);
			}
        }

		/**
		 * type_flags is a bit set, so one change can request several tabs; for example profiles
		 * and rules set together request both, in the order checked here.
		 */
		public void onUserDataChanged(int type_flags) {
			if ((type_flags & UserDataPreferences.Observers.PROFILES_CHANGED) != 0) requestProfilesTabUpdate();
			if ((type_flags & UserDataPreferences.Observers.CONDITIONS_CHANGED) != 0) requestConditionsTabUpdate();
			if ((type_flags & UserDataPreferences.Observers.RULES_CHANGED) != 0) requestRulesTabUpdate();
		}
		
		/**
		 * Start and ended messages are handled separately, so a loader's completion reaches the
		 * handler as its ended code.
		 */
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case UPDATE_PROFILES_TAB: profilesTabUpdateStart(); break;
				case UPDATE_PROFILES_TAB_ENDED: profilesTabUpdateEnded(); break;
				case UPDATE_RULES_TAB: actionsTabUpdateStart(); break;
				case UPDATE_RULES_TAB_ENDED: actionsTabUpdateEnded(); break;
				case UPDATE_CONDITIONS_TAB: conditionsTabUpdateStart(); break;
				case UPDATE_CONDITIONS_TAB_ENDED: conditionsTabUpdateEnded(); break;
			}
		}

		/**
		 * Attaching marks all three tabs as needing a load but starts only the active one; the
		 * others load when onPageSelected calls activeTabUpdated.
		 */
		public synchronized void setActivity(MainActivity activity) {
			iActivity = activity;
			// The observer is registered only for a non-null activity, and unsetActivity removes
			// it again.
			if (iActivity != null) UserDataPreferences.Observers.addObserver(this, UserDataPreferences.Observers.ANY_CHANGED);
			iConditionsTabLoadNeeded = true;
			iRulesTabLoadNeeded = true;
			iProfilesTabLoadNeeded = true;
			activeTabUpdated();
		}
		
		/**
		 * Acts only for the activity currently attached, so a call from any other instance leaves
		 * the handler as it is.
		 */
		public synchronized void unsetActivity(MainActivity activity) {
			if (iActivity == activity) {
				iActivity = null;
				// A cancelled loader's tab is marked pending, so the next attach reloads it.
				if (iProfilesTabLoader != null) {
					iProfilesTabLoadNeeded = true; 
					iProfilesTabLoader.cancel(true);
					iProfilesTabLoader = null;
				}
				if (iRulesTabLoader != null) {
					iRulesTabLoadNeeded = true; 
					iRulesTabLoader.cancel(true);
					iRulesTabLoader = null;
				}
				if (iConditionsTabLoader != null) {
					iConditionsTabLoadNeeded = true; 
					iConditionsTabLoader.cancel(true);
					iConditionsTabLoader = null;
				}
				// Ended messages are dropped too, since the slots they would clear were just
				// emptied here.
				removeMessages(new int[] { UPDATE_PROFILES_TAB, UPDATE_PROFILES_TAB_ENDED, UPDATE_RULES_TAB, UPDATE_RULES_TAB_ENDED, UPDATE_CONDITIONS_TAB, UPDATE_CONDITIONS_TAB_ENDED });
				UserDataPreferences.Observers.removeObserver(this);
			}
		}
		
		/**
		 * Needs an attached activity whose active tab has already built its view; otherwise
		 * nothing is queued and pending flags stay set.
		 */
		public synchronized void activeTabUpdated() {
			if ((iActivity != null) && (iActivity.getActiveTabIndex() >= 0) && (iActivity.iTabViews[iActivity.getActiveTabIndex()] != null)) {
				// Zero means the active tab had no pending load, so no message is sent.
				int message = 0;
				switch (iActivity.getActiveTabIndex()) {
					case PROFILES_TAB_INDEX:
						if (iProfilesTabLoadNeeded) {
							iProfilesTabLoadNeeded = false;
							message = UPDATE_PROFILES_TAB;
						}
						break;
					case RULES_TAB_INDEX:
						if (iRulesTabLoadNeeded) {
							iRulesTabLoadNeeded = false;
							message = UPDATE_RULES_TAB;
						}
						break;
					case CONDITIONS_TAB_INDEX:
						if (iConditionsTabLoadNeeded) {
							iConditionsTabLoadNeeded = false;
							message = UPDATE_CONDITIONS_TAB;
						}
						break;
				}
				if ((message != 0) && (! hasMessages(message))) sendEmptyMessage(message);
				// The menu is rebuilt whenever an activity is attached, even when no load was
				// queued.
				iActivity.invalidateOptionsMenu();
			}
		}
		
		/**
		 * Requests all three tabs, the active one first so its message is queued ahead of the
		 * others; tabs without a fragment are only flagged.
		 */
		public synchronized void updateAll() {
			if (iActivity != null) switch (iActivity.getActiveTabIndex()) {
				case PROFILES_TAB_INDEX:
					iHandler.requestProfilesTabUpdate();
					iHandler.requestRulesTabUpdate();
					iHandler.requestConditionsTabUpdate();
					break;
				case RULES_TAB_INDEX:
					iHandler.requestRulesTabUpdate();
					iHandler.requestProfilesTabUpdate();
					iHandler.requestConditionsTabUpdate();
					break;
				case CONDITIONS_TAB_INDEX:
					iHandler.requestConditionsTabUpdate();
					iHandler.requestProfilesTabUpdate();
					iHandler.requestRulesTabUpdate();
					break;
			}
		}
	}
	
    @Override
    protected void onActivityResult(int request_code, int result_code, Intent intent) {
    	// Main gets the result first; only a result it did not consume, coming back OK from
    	// preferences, recreates the status bar shortcut.
    	if ((! Main.getInstance().onActivityResult(request_code, result_code, intent)) &&
    			(result_code == Activity.RESULT_OK) && (request_code == PREFERENCES_ACTIVITY))
    		ProfileSelectorActivity.createStatusBarShortcut(this);
	}
    
    private void buyProVersion() {
    	Main.getInstance().buyProVersion(this);
    }
    
    /**
     * When billing is supported the positive button buys the pro version; otherwise it is labeled
     * accept and only closes the dialog.
     */
    private void showProFeatureNotAvailableDialog() {
    	boolean is_billing_supported = Main.getInstance().isBillingSupported();
    	ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.premium_option));
    	dialog.setTitle(R.string.info_title);
    	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(is_billing_supported ? R.string.buy_pro_version : R.string.accept_button),
    		new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				if (is_billing_supported) buyProVersion();
    			}
    		});
    	dialog.show();
    }
    
    /**
     * Backup and restore are pro features; unpaid users get the pro-feature dialog instead.
     */
    private void doBackupUserData() {
    	if (Main.getInstance().hasPayedFor()) {
	    	// The toast reports the folder path on success and a generic error otherwise.
	    	if (UserDataPreferences.backup(BACKUP_PROFILES_FOLDER))
	    		Toast.makeText(this, getString(R.string.profiles_backup_ended, BACKUP_PROFILES_FOLDER), Toast.LENGTH_LONG).show();
	    	else Toast.makeText(this, getString(R.string.profiles_backup_error), Toast.LENGTH_LONG).show();
    	} else showProFeatureNotAvailableDialog();
    }
    
    /**
     * Restore replaces the current data, so it runs only after the warning dialog is accepted.
     */
    private void doRestoreUserData() {
    	if (Main.getInstance().hasPayedFor()) {
	       	ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.previous_settings_will_be_deleted_if_restore_a_backup));
	       	dialog.setTitle(R.string.warning_title);
	       	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
	       		new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				// After a successful restore all tabs are requested again, since every
	    				// list may have changed.
	    				if (UserDataPreferences.restore(BACKUP_PROFILES_FOLDER)) {
	    					iHandler.updateAll();
	    					Toast.makeText(getBaseContext(), getString(R.string.profiles_restore_ended, BACKUP_PROFILES_FOLDER), Toast.LENGTH_LONG).show();
	    				} else Toast.makeText(getBaseContext(), getString(R.string.profiles_restore_error), Toast.LENGTH_LONG).show();
	    			}
	    		});
	    	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
	    	dialog.show();
	    } else showProFeatureNotAvailableDialog();
	}
    
    private void showSettingsActivity() {
    	startActivityForResultAfterInterstitial(this, new Intent(this, PreferencesActivity.class), PREFERENCES_ACTIVITY);
    }
    
	/**
	 * The target activity is started only from onAdClosed, so navigation depends on AdsUtilities
	 * calling that listener.
	 */
	private static void startActivityForResultAfterInterstitial(final Activity activity, final Intent intent, final int request_code) {
		AdsUtilities.showInterstitialAd(activity, (activity instanceof MainActivity ? ((MainActivity) activity).iInterstitialAd : null), new AdListener() { @Override public void onAdClosed() {
    		activity.startActivityForResult(intent, request_code);
    		// The ad is refreshed after each launch so the next navigation has one ready; callers
    		// other than MainActivity pass a null ad and skip this.
    		if (activity instanceof MainActivity) AdsUtilities.refreshInterstitialAd(activity, ((MainActivity) activity).iInterstitialAd);
    	}});
	}
}
