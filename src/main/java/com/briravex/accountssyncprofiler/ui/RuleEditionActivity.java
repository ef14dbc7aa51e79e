/*
 * Edits one stored rule: how its conditions combine, which conditions it uses (each may have
 * reversed logic) and which profile it applies as its action. On create, a background loader reads
 * the rule whose identifier came in the intent and builds the list rows. After that, dialogs, a
 * context menu and child edit screens change the in-memory state and rebuild only the affected
 * rows. The rows keep a fixed order: type separator, type spinner, conditions separator, condition
 * rows or a placeholder, action separator, action row. The rule is saved in finish, under the
 * rule, profile and condition locks, and only once loading has ended.
 */
package com.briravex.accountssyncprofiler.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.briravex.accountssyncprofiler.AdLoadedListener;
import com.briravex.accountssyncprofiler.AdsUtilities;
import com.briravex.accountssyncprofiler.MainService;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences.ConditionPreferences;
import com.briravex.accountssyncprofiler.UserDataPreferences.ProfilePreferences;
import com.briravex.accountssyncprofiler.UserDataPreferences.RulePreferences;
import com.briravex.accountssyncprofiler.ui.tasks.ConditionsTabLoader;
import com.briravex.accountssyncprofiler.ui.tasks.ProfilesTabLoader;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.ListItemWithSpinner;
import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.TwoLinesListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RuleEditionActivity extends AppCompatActivity implements ListItemWithSpinner.OnSpinnerItemSelected, ProfileListItem.OnProfileListItemEventsListener, ConditionListItem.OnConditionListItemEventsListener, SeparatorListItem.OnSeparatorListItemEventsListener, TwoLinesListItem.OnTwoLinesListItemClicked {
	private static final int PROFILE_EDITION_ACTIVITY = 1001;
	private static final int CONDITION_EDITION_ACTIVITY = 1002;

	/**
	 * Zero marks a rule that is not stored yet; saving then creates one under a fresh key.
	 */
	private static final long NO_RULE_IDENTIFIER = 0;
	
	public static final String RULE_IMMUTABLE_NAME = "immutable-name";
	
	/**
	 * Identifier read from the intent, or NO_RULE_IDENTIFIER when none was passed.
	 */
	private long iRuleIdentifier;
	/**
	 * Holds one of the spinner keys built in parseRuleData; it starts as or and takes the stored
	 * type when the rule loads.
	 */
	private String iRuleType;
	private List<HashMap<String, Object>> iConditions;
	/**
	 * Identifiers of selected conditions whose logic is reversed; saving only looks at ids that
	 * are also in iConditions.
	 */
	private List<Long> iReversedConditions;
	/**
	 * Selected action profile, or null when the rule has no action.
	 */
	private HashMap<String, Object> iProfile;
	
	private EnhancedArrayAdapter iAdapter;
	
	/**
	 * Condition id and title set in onConditionContextMenuNeeded and read when the context menu is
	 * built and handled.
	 */
	private long iContextMenuOwner;
	private String iContextMenuTitle;
	
	private static final int EDIT_CONDITION_MENU_ITEM = 2001;
	private static final int REVERSE_LOGIC_CONDITION_MENU_ITEM = 2002;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate((Bundle) null);
		setContentView(R.layout.list_container);
		
		iBroadcastReceiver = new RuleEditionActivityBroadcastReceiver(this);

		iAdapter = new EnhancedArrayAdapter(this, new int[] { R.layout.selecteable_profile_list_item, R.layout.condition_list_item, R.layout.list_item_with_spinner, R.layout.separator_list_item, R.layout.two_lines_list_item });
		((ListView) findViewById(R.id.list)).setAdapter(iAdapter);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		
		iRuleIdentifier = getIntent().getLongExtra(RULE_IMMUTABLE_NAME, NO_RULE_IDENTIFIER);
		iRuleType = "or";
		iConditions = new ArrayList<HashMap<String,Object>>();
		iReversedConditions = new ArrayList<Long>();
		iProfile = null;
		(iRuleLoader = new RuleLoader()).execute();
		LogUtilities.show(this, "Class created");
		AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
	}
	
	@Override
	protected void onDestroy() {
		AdsUtilities.destroyAds(this);
		// Cancelling makes onPostExecute skip filling the adapter; the receiver is disabled here
		// because it was enabled only after loading.
		if (iRuleLoader != null) iRuleLoader.cancel(true);
		iBroadcastReceiver.disable();
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
		// The phantom view only hosts the condition context menu, so it is registered only while
		// the activity is in front.
		registerForContextMenu(findViewById(R.id.phantom));
	}
	
	@Override
	protected void onPause() {
		unregisterForContextMenu(findViewById(R.id.phantom));
		AdsUtilities.pauseAds(this);
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, Up included, closes the screen, and finish then saves the rule.
		finish();
		return true;
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(iContextMenuTitle);
		menu.add(0, EDIT_CONDITION_MENU_ITEM, 0, R.string.edit_condition_menuitem);
		// The checkbox shows whether the targeted condition is currently reversed.
		menu.add(0, REVERSE_LOGIC_CONDITION_MENU_ITEM, 0, R.string.reverse_logic_condition).setCheckable(true).setChecked(iReversedConditions.contains(iContextMenuOwner));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case EDIT_CONDITION_MENU_ITEM:
				onConditionListItemClick(iContextMenuOwner);
				break;
			case REVERSE_LOGIC_CONDITION_MENU_ITEM:
				switchReverseConditionValue(iContextMenuOwner);
				break;
		}
		return false;
	}
	
	/**
	 * Toggles the condition in iReversedConditions, then finds its row and rewrites that row's
	 * description and reversed flag in place, without rebuilding the list.
	 */
	private void switchReverseConditionValue(long conditionId) {
		boolean reverseLogicCondition;
		if (iReversedConditions.contains(conditionId)) {
			iReversedConditions.remove(iContextMenuOwner);
			reverseLogicCondition = false;
		}else {
			iReversedConditions.add(iContextMenuOwner);
			reverseLogicCondition = true;
		}
		// Condition items sit between the conditions separator (index 2) and the action separator (count - 2)
		int j = iAdapter.getCount() - 2;
		// With two conditions the count is 7, so i runs over 3 and 4.
		for (int i = 3; i < j; i ++) {
			EnhancedListItem item = iAdapter.getItem(i);
			if ((item instanceof ConditionListItem) && (((ConditionListItem) item).getId() == conditionId)) {
				for (HashMap<String, Object> condition : iConditions) {
					if (((Long) condition.get(ConditionPreferences.IMMUTABLE_NAME_KEY)).longValue() == conditionId) {
						((ConditionListItem) item).setLine2(ConditionsTabLoader.getConditionDescription(this, condition, reverseLogicCondition));
						((ConditionListItem) item).setReverseLogicCondition(reverseLogicCondition);
						break;
					}
				}
			}
		}
	}

	/**
	 * Checks and writes the edited rule. The selected profile and every selected condition must
	 * still exist, and a new rule with no profile and no conditions is skipped silently. An
	 * existing rule is reloaded and overwritten key by key; a new one gets a fresh key and a
	 * default name. Any failure with a message is shown as a toast.
	 */
	private void synchronizeRule() {
		// Locks are taken in the order rule, profile, condition and released in reverse; the catch
		// takes every Exception, so the unlock line is reached after a failed check too.
		RulePreferences.lock(); ProfilePreferences.lock(); ConditionPreferences.lock();
		try {
			if (iProfile != null) {
				if (! ProfilePreferences.exists(iProfile)) throw new Exception(getString(R.string.selected_profile_dont_exists));
			}
			if ((iConditions != null) && (! iConditions.isEmpty())) {
				for (HashMap<String,Object> condition : iConditions) {
					if (! ConditionPreferences.exists(condition)) throw new Exception(getString(R.string.some_selected_condition_dont_exists));
				}
			}
			// An empty message means there is nothing to save and nothing to report
			if ((iRuleIdentifier == NO_RULE_IDENTIFIER) && (iProfile == null) && ((iConditions == null) || (iConditions.isEmpty()))) throw new Exception("");
			HashMap<String, Object> rule = null;
			if (iRuleIdentifier != NO_RULE_IDENTIFIER) {
				if ((rule = RulePreferences.get(iRuleIdentifier)) == null) throw new Exception(getString(R.string.rule_dont_exists));
			}else {
				rule = new HashMap<String, Object>();
				rule.put("immutable-name", RulePreferences.getNewKey());
			}
			// Old conditions and action are removed first, so clearing a selection also clears it
			// in storage.
			rule.remove("conditions");
			if ((iConditions != null) && (! iConditions.isEmpty())) {
				List<Long> list = new ArrayList<Long>();
				for (int i = 0, count = iConditions.size(); i < count; i ++) {
					long id = ((Long) iConditions.get(i).get(ConditionPreferences.IMMUTABLE_NAME_KEY)).longValue();
					// Reversed conditions are stored with a negative identifier
					if (iReversedConditions.contains(id)) id = -id;
					list.add(Long.valueOf(id));
				}
				// The ids are stored as one string through ListUtilities; for condition 5 and
				// reversed condition 8 the list holds 5 and -8.
				rule.put("conditions", ListUtilities.getString(list));
			}
			rule.remove("action");
			if (iProfile != null)
				rule.put("action", (Long) iProfile.get("immutable-name"));
			rule.put("type", iRuleType);
			// An existing name is kept; only rules without one get the unnamed label.
			if (! rule.containsKey("name"))
				rule.put("name", getString(R.string.unnamed_rule));
			RulePreferences.replace(rule);
		}catch (Exception e) {
			if ((e.getMessage() != null) && (e.getMessage().length() > 0)) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				LogUtilities.show(this, e);
			}
		}
		ConditionPreferences.unlock(); ProfilePreferences.unlock(); RulePreferences.unlock();
	}

	@Override
	public void finish () {
		// A rule still loading holds no edits yet, so nothing is saved over the stored one.
		if (iRuleLoader == null) synchronizeRule();
		super.finish();
	}
	
	/**
	 * Opens a multi-selection dialog preset with the current conditions; accepting replaces
	 * iConditions and rebuilds only the condition rows.
	 */
	private void selectConditions() {
		ConditionsSelectionDialog dialog = new ConditionsSelectionDialog(this, R.string.select_conditions, iConditions);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				iConditions = ((ConditionsSelectionDialog) dialog).getSelected();
				// Rows from count - 3 down to index 3 are the condition rows or the placeholder,
				// and removing from the top keeps the lower indices valid. With the placeholder
				// the count is 6, so only index 3 is removed.
				int i = iAdapter.getCount() - 3;
				while (i > 2) {
					iAdapter.remove(iAdapter.getItem(i --));
				}
				EnhancedListItem[] items = getConditionsItems();
				int j = 0, n = items.length;
				while (j < n) {
					// New rows go back in from index 3, just after the conditions separator.
					iAdapter.insert(items[j], j + 3);
					j ++;
				}
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
	
	private void selectAction() {
		ProfileSelectionDialog dialog = new ProfileSelectionDialog(this, R.string.select_action, iProfile);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				iProfile = ((ProfileSelectionDialog) dialog).getSelected();
				// The action row is always last, so it is swapped for the new one.
				iAdapter.remove(iAdapter.getItem(iAdapter.getCount() - 1));
				iAdapter.add(getActionItem());
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}

	/**
	 * Builds condition rows with names and descriptions from ConditionsTabLoader, or one clickable
	 * placeholder when nothing is selected, so the conditions section never has zero rows.
	 */
	private EnhancedListItem[] getConditionsItems() {
		EnhancedListItem[] items = null;
		if (iConditions == null || iConditions.isEmpty()) {
			TwoLinesListItem item = new TwoLinesListItem(iAdapter, getString(R.string.no_conditions_found), "", true, this);
			items = new EnhancedListItem[] { item };
		}else {
			items = new EnhancedListItem[iConditions.size()];
			for (int i = 0, count = iConditions.size(); i < count; i ++) {
				HashMap<String, Object> condition = iConditions.get(i);
				long id = ((Long) condition.get(ConditionPreferences.IMMUTABLE_NAME_KEY)).longValue();
				boolean reverseLogic = iReversedConditions.contains(id);
				items[i] = new ConditionListItem(iAdapter, id, (String) condition.get("type"), ConditionsTabLoader.getConditionName(this, condition), ConditionsTabLoader.getConditionDescription(this, condition, reverseLogic), reverseLogic, this);
			}
		}
		return items;
	}
	
	/**
	 * Returns the placeholder when no profile is set; otherwise it returns a profile row with its
	 * own context menu turned off.
	 */
	private EnhancedListItem getActionItem() {
		EnhancedListItem item = null;
		if (iProfile == null) item = new TwoLinesListItem(iAdapter, getString(R.string.no_profile_set), "", true, this);
		else {
			item = new ProfileListItem(iAdapter, (Long) iProfile.get("immutable-name"), ProfilesTabLoader.getProfileName(this, iProfile), ProfilesTabLoader.getProfileDescription(this, iProfile), false, this);
			((ProfileListItem) item).setAllowContextMenu(false);
		}
		return item;
	}
	
	@Override
	public void onSpinnerItemSelected(ListItemWithSpinner item) {
		String type = item.getSelected();
		// With no selection, the spinner's first key is used.
		if (type == null) type = item.getKey(0);
		iRuleType = type;
	}
	
	@Override
	public void onTwoLinesListItemClicked(TwoLinesListItem item) {
		// Placeholders sit only at the last position (action) or in the conditions section, so the
		// position decides which dialog opens.
		if (iAdapter.getPosition(item) != (iAdapter.getCount() - 1)) selectConditions(); else selectAction();
	}
	
	@Override
	public void onProfileListItemClick(long profileId) {
		// Opens the profile editor for the current action profile; onActivityResult reloads the
		// profile afterwards.
		startActivityForResult(new Intent(this, ProfileEditionActivity.class).putExtra("immutable-name", (Long) iProfile.get("immutable-name")), PROFILE_EDITION_ACTIVITY);
	}
	
	@Override
	public void onProfileContextMenuNeeded(long profileId, String profileName, boolean profileActivated) {}
	
	@Override
	public void onConditionListItemClick(long id) {
		// The request code routes the return to the condition reload in onActivityResult.
		MainActivity.doUpdateCondition(this, id, CONDITION_EDITION_ACTIVITY);
	}
	
	@Override
	public void onConditionContextMenuNeeded(long id, String name) {
		// Stored before the menu is shown, because onCreateContextMenu and onContextItemSelected
		// read them.
		iContextMenuOwner = id;
		iContextMenuTitle = name;
		findViewById(R.id.phantom).showContextMenu();
	}
	
	@Override
	public void onSeparatorItemClick(SeparatorListItem item) {
		// The separator at count - 2 heads the action row; any other separator that reports a
		// click opens the conditions dialog.
		if (iAdapter.getCount() > 2) {
			if (iAdapter.getItem(iAdapter.getCount() - 2) == item) selectAction();
			else selectConditions();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both branches reload from storage whatever the resultCode, because the child screen may
		// have changed or deleted the item.
		switch (requestCode) {
			case PROFILE_EDITION_ACTIVITY:
				ProfilePreferences.lock();
				// The profile is fetched again by its id, and getActionItem shows the placeholder
				// if the result is null.
				iProfile = ProfilePreferences.get(((Long) iProfile.get("immutable-name")).longValue());
				ProfilePreferences.unlock();
				iAdapter.remove(iAdapter.getItem(iAdapter.getCount() - 1));
				iAdapter.add(getActionItem());
				break;
			case CONDITION_EDITION_ACTIVITY:
				// The ids are copied out first because iConditions is cleared before the fresh
				// maps are read; ids whose condition no longer exists are dropped from the
				// selection.
				long ids[] = new long[iConditions.size()];
				for (int i = 0, count = ids.length; i < count; i ++) ids[i] = ((Long) iConditions.get(i).get(ConditionPreferences.IMMUTABLE_NAME_KEY)).longValue();
				iConditions.clear();
				ConditionPreferences.lock();
				for (int i = 0, count = ids.length; i < count; i ++) {
					HashMap<String, Object> condition = ConditionPreferences.get(ids[i]);
					if (condition != null) iConditions.add(condition);
				}
				ConditionPreferences.unlock();
				// Same rebuild of the condition rows as in selectConditions.
				int h = iAdapter.getCount() - 3;
				while (h > 2) {
					iAdapter.remove(iAdapter.getItem(h --));
				}
				EnhancedListItem[] items = getConditionsItems();
				int j = 0, n = items.length;
				while (j < n) {
					iAdapter.insert(items[j], j + 3);
					j ++;
				}
				break;
		}
	}
	
	/**
	 * Static, so every instance of this activity shares it; each loader clears it only while it
	 * still points to that loader.
	 */
	private static RuleLoader iRuleLoader = null;
	
	/**
	 * Reads the rule and builds all list rows on a background thread, then hands them to the
	 * adapter on the UI thread.
	 */
	private class RuleLoader  extends AsyncTask<Void, Void, Void> {
		private List<EnhancedListItem> iItems;
		
		public RuleLoader() {
			iItems = new ArrayList<EnhancedListItem>();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialogViewer.show(RuleEditionActivity.this, R.string.loading_data);
		}
		
		/**
		 * Fills iRuleType, iConditions, iReversedConditions and iProfile from storage; conditions
		 * that no longer exist are skipped along with their reversed flag.
		 */
		private void loadRuleData() {
			if (iRuleIdentifier != NO_RULE_IDENTIFIER) {
				HashMap<String, Object> rule;
				RulePreferences.lock();
				rule = RulePreferences.get(iRuleIdentifier);
				// A rule deleted meanwhile keeps the defaults; saving then reports it is gone.
				if (rule != null) {
					iRuleType = (String) rule.get("type");
					if (rule.containsKey("conditions")) {
						for (Long n : ListUtilities.getLongs((String) rule.get("conditions"))) {
							HashMap<String, Object> condition = ConditionPreferences.get(Math.abs(n.longValue()));
							if (condition != null) {
								iConditions.add(condition);
								// A stored -8 loads condition 8 and marks it as reversed.
								if (n < 0) iReversedConditions.add(Long.valueOf(Math.abs(n.longValue())));
							}
						}
					}
					if (rule.containsKey("action")) {
						iProfile = ProfilePreferences.get(((Long) rule.get("action")).longValue());
					}
				}
				RulePreferences.unlock();
			}
		}

		/**
		 * Builds the rows in the fixed order that the index arithmetic elsewhere relies on:
		 * indices 0 to 2 for the type section and conditions separator, then the conditions, then
		 * the action separator, with the action row last.
		 */
		private void parseRuleData() {
			// The keys are the values stored as the rule type; the labels are what the spinner
			// shows.
			HashMap<String, String> types = new HashMap<String, String>();
			types.put("or", getString(R.string.conditions_operators_type_or));
			types.put("all", getString(R.string.conditions_operators_type_and));
			types.put("nor", getString(R.string.conditions_operators_type_nor));
			types.put("none", getString(R.string.conditions_operators_type_none));
			iItems.add(new SeparatorListItem(iAdapter, R.string.conditions_operators_types));
			iItems.add(new ListItemWithSpinner(iAdapter, 0, types, iRuleType, RuleEditionActivity.this));
			iItems.add(new SeparatorListItem(iAdapter, R.string.conditions_title, RuleEditionActivity.this));
			EnhancedListItem[] items = getConditionsItems();
			for (EnhancedListItem item : items) iItems.add(item);
			iItems.add(new SeparatorListItem(iAdapter, R.string.action_title, RuleEditionActivity.this));
			iItems.add(getActionItem());
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			LogUtilities.show(this, "Starting async task");
			loadRuleData();
			parseRuleData();
			LogUtilities.show(this, "Async task ended");
			return null;
		}
		
		@Override
		protected void onPostExecute(Void param) {
			// After cancellation the built rows are dropped and the receiver is not enabled.
			if (! isCancelled()) {
				iAdapter.reload(iItems);
				iBroadcastReceiver.enable();
				ProgressDialogViewer.dismiss();
			}
			// Once this is null, finish saves the rule.
			if (iRuleLoader == this) iRuleLoader = null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (iRuleLoader == this) iRuleLoader = null;
			ProgressDialogViewer.dismiss();
		}
	}
	
	private RuleEditionActivityBroadcastReceiver iBroadcastReceiver;
	
	/**
	 * Redraws the list when the service reports a change in active profiles or active conditions.
	 */
	private class RuleEditionActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
		public RuleEditionActivityBroadcastReceiver(Context context) {
			super(context);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			if (MainService.ACTIVE_PROFILES_HAS_CHANGED.equals(action)) {
				iAdapter.notifyDataSetChanged();
			}else if (MainService.ACTIVE_CONDITIONS_HAS_CHANGED.equals(action)) {
				iAdapter.notifyDataSetChanged();
			}
		}
		
		/**
		 * Registers for the two service events handled in onReceive.
		 */
		public void enable() {
			enable(new String[] {
				MainService.ACTIVE_PROFILES_HAS_CHANGED,
				MainService.ACTIVE_CONDITIONS_HAS_CHANGED
			});
		}
	}
}
