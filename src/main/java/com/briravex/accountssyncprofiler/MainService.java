/*
 * Watches device state through scanner classes (battery level, Bluetooth devices found, phone
 * cell, Wi-Fi networks, time ranges), turns each user condition into active or inactive, combines
 * active conditions into active rules, and applies the profile of the highest-priority active
 * rule. Scanner callbacks post a message naming their condition type to the shared static handler.
 * The handler calls conditionsActivationTestNeeded, which updates the active conditions and then
 * calls conditionsActivationChanged and rulesActivationChanged in turn. The active lists and
 * profile are static and guarded by a one-permit semaphore, so static query methods can read them
 * from outside the service. The handler does nothing until the service receives the application
 * initialization broadcast.
 */
package com.briravex.accountssyncprofiler;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.briravex.accountssyncprofiler.UserDataPreferences.ConditionPreferences;
import com.briravex.accountssyncprofiler.UserDataPreferences.OtherPreferences;
import com.briravex.accountssyncprofiler.UserDataPreferences.ProfilePreferences;
import com.briravex.accountssyncprofiler.UserDataPreferences.RulePreferences;
import com.briravex.accountssyncprofiler.scanners.BatteryScanner;
import com.briravex.accountssyncprofiler.scanners.BluetoothScanner;
import com.briravex.accountssyncprofiler.scanners.PhoneCellScanner;
import com.briravex.accountssyncprofiler.scanners.TimeEventsScanner;
import com.briravex.accountssyncprofiler.scanners.WirelessScanner;
import com.briravex.accountssyncprofiler.ui.MainActivity;
import com.briravex.accountssyncprofiler.ui.tasks.ApplicationInitializer;
import com.briravex.accountssyncprofiler.ui.tasks.ProfilesTabLoader;
import com.briravex.utilities.AlarmsReceiver;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.EnhancedSemaphore;
import com.briravex.utilities.HashMapUtilities;
import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.ServiceNotification;
import com.briravex.utilities.ServiceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Runs as a started service only, since onBind returns null, and reacts to preference changes,
 * user data changes, alarms and sync setting changes.
 */
@SuppressLint("StaticFieldLeak")
public class MainService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener,UserDataPreferences.UserDataChangedObserver,AlarmsReceiver.AlarmReceiverObserver, SyncStatusObserver {
	/**
	 * Boolean extra read in onStartCommand for the start action; a missing extra means normal
	 * mode.
	 */
	public static final String RUN_IN_DEMO_MODE = "run-in-demo-mode";

	/**
	 * Broadcast from onCreate and also used as the intent action that onStartCommand reads the
	 * demo flag from.
	 */
	public static final String ACTION_START_SERVICE = MainService.class.getName() + ".START_SERVICE";
	/**
	 * Received by MainServiceBroadcastReceiver to call stopSelf; onDestroy broadcasts it again.
	 */
	public static final String ACTION_STOP_SERVICE = MainService.class.getName() + ".STOP_SERVICE";
	/**
	 * The handler broadcasts this and the next two actions after the active conditions, rules or
	 * profile change.
	 */
	public static final String ACTIVE_CONDITIONS_HAS_CHANGED = MainService.class.getName() + ".ACTIVE_CONDITIONS_CHANGED";
	public static final String ACTIVE_RULES_HAS_CHANGED = MainService.class.getName() + ".ACTIVE_RULES_CHANGED";
	public static final String ACTIVE_PROFILES_HAS_CHANGED = MainService.class.getName() + ".ACTIVE_PROFILES_CHANGED";
	
	/**
	 * One permit guards the three active-state fields below. The service thread takes it with
	 * acquire, while the static query methods use tryAcquire and report false when it is held.
	 */
	private static EnhancedSemaphore iSemaphore = new EnhancedSemaphore(1);
	/**
	 * Static so that the static startService can post to it; messages reach a service only between
	 * enable and disable.
	 */
	private static MainServiceHandler iHandler = new MainServiceHandler();
	/**
	 * Immutable names of conditions currently judged active; cleared whenever conditions are
	 * reloaded.
	 */
	private static List<Long> iActiveConditions = new ArrayList<Long>();
	private static List<Long> iActiveRules = new ArrayList<Long>();
	/**
	 * Zero means no profile chosen by rules; rulesActivationChanged then falls back to a default
	 * profile or to the saved device state.
	 */
	private static Long iActiveProfile = Long.valueOf(0);
	private static String iActiveProfileName = null;
	/**
	 * In demo mode rules are still evaluated, but no rule-chosen profile is applied, and isRunning
	 * reports false.
	 */
	private static boolean iRunInDemoMode = false;
	
	private MainServiceNotification iNotification;
	/**
	 * Holds true for every condition type that has at least one stored condition; runTests starts
	 * scanners only for these types.
	 */
	private HashMap<String, Boolean> iActiveableConditionTypes;
	/**
	 * Types whose next evaluation must go on to rule evaluation even if no condition changed. Each
	 * type is removed the first time it is evaluated.
	 */
	private List<String> iFullyUpdatedConditionTypes;
	/**
	 * Snapshots of stored rules, conditions and profiles. They stay null until the first user data
	 * load after initialization.
	 */
	private List<HashMap<String, Object>> iUserDataRules;
	private List<HashMap<String, Object>> iUserDataConditions;
	private List<HashMap<String, Object>> iUserDataProfiles;
	private BatteryReceiver iBatteryReceiver;
	private BluetoothReceiver iBluetoothReceiver;
	private PhoneCellReceiver iPhoneCellReceiver;
	private ActivatedRulesComparator iRulesComparator;
	private MainServiceBroadcastReceiver iReceiver;
	private boolean iInitialized;
	/**
	 * Handle returned by addStatusChangeListener, kept so onDestroy can unregister it.
	 */
	private Object iSyncStatusObserver = null;

	private WirelessReceiver iWirelessReceiver;
	private TimeReceiver iTimeReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		iNotification = new MainServiceNotification(this);
		iReceiver = new MainServiceBroadcastReceiver(this);
		iUserDataRules = null;
		iUserDataConditions = null;
		iUserDataProfiles = null;
		iBatteryReceiver = new BatteryReceiver(this);
		iBluetoothReceiver = new BluetoothReceiver(this);
		iPhoneCellReceiver = new PhoneCellReceiver(this);
		iWirelessReceiver = new WirelessReceiver(this);
		iTimeReceiver = new TimeReceiver(this);
		iActiveableConditionTypes = new HashMap<String, Boolean>();
		iFullyUpdatedConditionTypes = new ArrayList<String>();
		iRulesComparator = new ActivatedRulesComparator();
		iInitialized = false;
		// Only the test period and foreground preferences are acted on, in
		// onSharedPreferenceChanged.
		ApplicationPreferences.getPreferences(this).registerOnSharedPreferenceChangeListener(this);
		// Registers for the stop and initialization actions, then starts the application
		// initializer, whose broadcast later sets iInitialized.
		iReceiver.enable();
		// Binds the static handler to this instance; until iInitialized is set it still drops
		// every message.
		iHandler.enable(this);
		LogUtilities.show(this, "Class created");
		sendBroadcast(new Intent(ACTION_START_SERVICE));
		iNotification.update();
		// Settings-type sync changes, such as master sync being switched, refresh the notification
		// text and icon through onStatusChanged.
		iSyncStatusObserver = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		// The listener handle is only present if registration in onCreate returned one.
		if (iSyncStatusObserver != null)
			ContentResolver.removeStatusChangeListener(iSyncStatusObserver);
		ApplicationPreferences.getPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		// Unbinding the handler first means messages still queued from scanners no longer reach
		// this instance.
		iHandler.disable();
		iReceiver.disable();
		iNotification.hide();
		// Cancels the repeating test alarm scheduled by runTests under the class name.
		AlarmsReceiver.cancel(this, MainService.class.getName());
		UserDataPreferences.Observers.removeObserver(this);
        disableReceivers();
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
		// Broadcast after teardown, so listeners learn the service has stopped even when it was
		// stopped by other means than stopService.
		sendBroadcast(new Intent(ACTION_STOP_SERVICE));
	}

    @Override
    @SuppressLint("Override")
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or action is ignored. The start action only sets the demo flag, and any
		// other action goes to the broadcast receiver's logic, so a stop action sent through
		// startService also stops the service.
		if ((intent != null) &&	(intent.getAction() != null)) {
			if (ACTION_START_SERVICE.equals(intent.getAction()))
				iRunInDemoMode = intent.getBooleanExtra(RUN_IN_DEMO_MODE, false);
			else iReceiver.onReceive(this, intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Called for sync settings changes; the only effect is rebuilding the notification.
	 */
	@Override
	public void onStatusChanged(int which) {
		iNotification.update();
	}

	/**
	 * Removes this service's listener from each scanner; the time receiver also clears all
	 * registered time ranges.
	 */
	private void disableReceivers() {
		iBatteryReceiver.disable();
		iBluetoothReceiver.disable();
		iPhoneCellReceiver.disable();
		iWirelessReceiver.disable();
		iTimeReceiver.disable();
	}
	
	/**
	 * Acts only on a real mode change. After initialization it marks every type as needing a
	 * forced rule pass, so the next result of each scanner re-picks the profile under the new
	 * mode. The handler case that calls this runs runTests again afterwards.
	 */
	private void runModeChanged(boolean run_in_demo_mode) {
		boolean active_profile_recalculation_needed = false;
		if (iRunInDemoMode != run_in_demo_mode) {
			iRunInDemoMode = run_in_demo_mode;
			if (iInitialized) {
				active_profile_recalculation_needed = true;
				iFullyUpdatedConditionTypes.clear();
				for (String condition_type : ConditionPreferences.ALL_CONDITION_TYPES)
					iFullyUpdatedConditionTypes.add(condition_type);
			}
		}
		if (active_profile_recalculation_needed) runTests();
	}
	
	/**
	 * May be called from outside the handler; the work is posted so it runs in handleMessage, and
	 * is dropped before initialization.
	 */
	@Override
	public void onUserDataChanged(int type_flags) {
		iHandler.sendMessage(iHandler.obtainMessage(MainServiceHandler.USER_DATA_CHANGED, type_flags, 0));
	}
	
	/**
	 * Reloads only the sections flagged in type_flags, each read under its own lock. For example,
	 * flags holding only RULES_CHANGED reload the rules and clear the active rules, but keep the
	 * condition and profile snapshots.
	 */
	private void userDataChanged(int type_flags) {
		LogUtilities.show(this, String.format("User data changed: 0x%x", type_flags));
		// Reloading conditions disables every receiver and rebuilds the set of types in use.
		// runTests then re-registers scanners only for types that still have conditions.
		if ((type_flags & UserDataPreferences.Observers.PROFILES_CHANGED) != 0) {
			ProfilePreferences.lock();
			iUserDataProfiles = ProfilePreferences.get();
			ProfilePreferences.unlock();
		}
		if ((type_flags & UserDataPreferences.Observers.CONDITIONS_CHANGED) != 0) {
			ConditionPreferences.lock();
			iUserDataConditions = ConditionPreferences.get();
			ConditionPreferences.unlock();
			disableReceivers();
            iActiveableConditionTypes.clear();
            if (iUserDataConditions != null) {
                for (HashMap<String, Object> condition_data : iUserDataConditions)
                    iActiveableConditionTypes.put((String) condition_data.get("type"), true);
            }
			// Stored condition identifiers may have changed, so activity is rebuilt from the next
			// scanner results.
			iActiveConditions.clear();
		}				
		if ((type_flags & UserDataPreferences.Observers.RULES_CHANGED) != 0) {
			RulePreferences.lock();
			iUserDataRules = RulePreferences.get();
			RulePreferences.unlock();
			iActiveRules.clear();
		}
		// Every type is marked, so the first result from each type forces rule evaluation even if
		// its conditions come out unchanged, rebuilding the cleared lists.
		iFullyUpdatedConditionTypes.clear();
		for (String condition_type : ConditionPreferences.ALL_CONDITION_TYPES)
			iFullyUpdatedConditionTypes.add(condition_type);
		runTests();
	}

    @Override
    @SuppressLint("Override")
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A period change goes through the handler to runTests, which cancels the alarm and
		// schedules it again with the new period.
		if (key.equals("manual-test-rules-period"))
			iHandler.sendEmptyMessage(MainServiceHandler.MANUAL_CONDITIONS_ACTIVATION_TIMEOUT_TRIGGERED);
		else if (key.equals("set-foreground-service"))
			iNotification.update();
	}
	
	/**
	 * Fired by the alarm scheduled in runTests; starts another round of scans.
	 */
	@Override
	public void onAlarm() {
		iHandler.sendEmptyMessage(MainServiceHandler.MANUAL_CONDITIONS_ACTIVATION_TIMEOUT_TRIGGERED);
	}
	
	/**
	 * Starts or refreshes a scanner for each type with stored conditions. Battery, phone and time
	 * listeners report changes by themselves. Bluetooth and Wi-Fi run one discovery per call, so
	 * their use sets the flag that schedules a repeating call.
	 */
	private void runTests() {
		boolean not_automatically_notified_conditions_exists = false;
		
		// Any pending alarm is cancelled first, so only one schedule is ever pending.
		AlarmsReceiver.cancel(this, MainService.class.getName());
		if (iActiveableConditionTypes.containsKey("battery") && iActiveableConditionTypes.get("battery"))
			iBatteryReceiver.run();
		if (iActiveableConditionTypes.containsKey("bluetooth") && iActiveableConditionTypes.get("bluetooth")) {
			not_automatically_notified_conditions_exists = true;
			iBluetoothReceiver.run();
		}
		if (iActiveableConditionTypes.containsKey("phone") && iActiveableConditionTypes.get("phone"))
			iPhoneCellReceiver.run();
		if (iActiveableConditionTypes.containsKey("wifi") && iActiveableConditionTypes.get("wifi")) {
			not_automatically_notified_conditions_exists = true;
			iWirelessReceiver.run();
		}
		if (iActiveableConditionTypes.containsKey("time") && iActiveableConditionTypes.get("time"))
			iTimeReceiver.run();
		// The preference is in minutes; a value of 15 gives 15 × 60000 = 900000 ms. The L suffix
		// makes the product long arithmetic.
		if (not_automatically_notified_conditions_exists)
			AlarmsReceiver.schedule(this, this, MainService.class.getName(), ApplicationPreferences.getInteger(this, "manual-test-rules-period", ApplicationPreferences.MANUAL_TEST_RULES_PERIOD_DEFAULT) * 60000L);
	}
	
	/**
	 * Runs under the semaphore. It evaluates every stored condition of the given type with that
	 * type's receiver and updates iActiveConditions. Rule evaluation runs only if some condition
	 * changed or the type was marked for a forced pass.
	 */
	private void conditionsActivationTestNeeded(String type) {
		iSemaphore.acquire();
		LogUtilities.show(this, String.format("Conditions availability of type %s has changed", type));
		// List.remove returns true only if the type was present, so a marking forces rule
		// evaluation just once.
		boolean forze_rules_test = iFullyUpdatedConditionTypes.remove(type);
		boolean active_conditions_updated = forze_rules_test;
		if (iUserDataConditions != null) {
			LogUtilities.show(this, "Starting checking conditions for rules activation");
			for (HashMap<String, Object> condition_data : iUserDataConditions) {
				if (condition_data.containsKey("type")) {
					String condition_type = (String) condition_data.get("type");
					if ((condition_type != null) && condition_type.equals(type)) {
						// The immutable-name entry must hold a Long; unboxing it gives the key
						// used in the active list.
						long condition_immutable_name = (Long) condition_data.get(ConditionPreferences.IMMUTABLE_NAME_KEY);
						boolean condition_active = false;
						// A condition without a values entry stays inactive.
						if (condition_data.containsKey("values")) {
							if (type.equals("battery")) condition_active = iBatteryReceiver.conditionActive(condition_immutable_name, (String) condition_data.get("values"));
							else if (type.equals("bluetooth")) condition_active = iBluetoothReceiver.conditionActive(condition_immutable_name, (String) condition_data.get("values"));
							else if (type.equals("phone")) condition_active = iPhoneCellReceiver.conditionActive(condition_immutable_name, (String) condition_data.get("values"));
							else if (type.equals("wifi")) condition_active = iWirelessReceiver.conditionActive(condition_immutable_name, (String) condition_data.get("values"));
							else if (type.equals("time")) condition_active = iTimeReceiver.conditionActive(condition_immutable_name, (String) condition_data.get("values"));
						}
						if (condition_active) {
							if (!iActiveConditions.contains(condition_immutable_name)) {
								active_conditions_updated = true;
								iActiveConditions.add(condition_immutable_name);
							}
						} else active_conditions_updated |= iActiveConditions.remove(condition_immutable_name);
					}
				}
			}
			LogUtilities.show(this, "Checking conditions for rules activation has ended");
		}
		if (active_conditions_updated) {
			// The condition broadcast is queued before rules are evaluated; rule and profile
			// broadcasts queue behind it in the same order.
			iHandler.sendEmptyMessage(MainServiceHandler.CONDITIONS_ACTIVATION_CHANGED);
			conditionsActivationChanged(forze_rules_test);			
		}
		iSemaphore.release();
	}
	
	/**
	 * For each rule, counts its conditions as active or inactive until both needed counts are
	 * reached. "all" needs every condition active, "or" needs one active, "nor" one inactive, and
	 * "none" every one inactive. For any other type both counts equal the list size, which no
	 * non-empty list can reach.
	 */
	private void conditionsActivationChanged(boolean forze_rules_test) {
		boolean active_rules_updated = forze_rules_test;
		if (iUserDataRules != null) {
			LogUtilities.show(this, "Starting checking for rules activation");
			for (HashMap<String, Object> rule_data : iUserDataRules) {
				// The rule map must hold a Long under immutable-name.
				long rule_immutable_name = (Long) rule_data.get("immutable-name");
				if (rule_data.containsKey("conditions")) {
					// Example: "or" with conditions "3,-7" while neither 3 nor 7 is active.
					// Condition 3 counts inactive and -7 counts active, so active reaches 1 on the
					// second item and the rule activates.
					List<Long> conditions = ListUtilities.getLongs((String) rule_data.get("conditions"));
					String rule_type = (String) rule_data.get("type");
					int needed_active_conditions = 0, needed_inactive_conditions = 0;
					int active_conditions = 0, inactive_conditions = 0;
					boolean rule_activated = false;
					
					if (rule_type.equals("all")) {
						needed_active_conditions = conditions.size();
						needed_inactive_conditions = 0;
					} else if (rule_type.equals("or")) {
						needed_active_conditions = 1;
						needed_inactive_conditions = 0;
					} else if (rule_type.equals("nor")) {
						needed_active_conditions = 0;
						needed_inactive_conditions = 1;
					} else if (rule_type.equals("none")) {
						needed_active_conditions = 0;
						needed_inactive_conditions = conditions.size();
					} else {
						needed_active_conditions = conditions.size();
						needed_inactive_conditions = needed_active_conditions;
					}
					for (Long condition : conditions) {
						// Math.abs gives a long that is boxed for contains, so -7 looks up
						// condition 7.
						boolean condition_activated = iActiveConditions.contains(Math.abs(condition));
						// A negative identifier refers to the negated condition
						if (condition < 0) condition_activated = !condition_activated;
						if (condition_activated) active_conditions++; else inactive_conditions++;
						// With an empty condition list the loop never runs, so even "all" or
						// "none" stays inactive.
						if ((active_conditions >= needed_active_conditions) && (inactive_conditions >= needed_inactive_conditions)) {
							rule_activated = true;
							break;
						}
					}					
					if (rule_activated) {
						if (!iActiveRules.contains(rule_immutable_name)) {
							iActiveRules.add(rule_immutable_name);
							active_rules_updated = true;
						}
					} else active_rules_updated |= iActiveRules.remove(rule_immutable_name);
				} else active_rules_updated |= iActiveRules.remove(rule_immutable_name);
			}
			LogUtilities.show(this, "Checking for rules activation ended");
		}
		if (active_rules_updated) {
			iHandler.sendEmptyMessage(MainServiceHandler.RULES_ACTIVATION_CHANGED);
			rulesActivationChanged();			
		}
	}
	
	/**
	 * Sorts active rules by priority, highest first, and takes the first rule with an action whose
	 * profile exists and applies. If nothing qualifies, or in demo mode, the result is 0. The code
	 * then applies the profile flagged as default, or else the saved device state.
	 */
	private void rulesActivationChanged() {
		long new_active_profile = 0;
		
		if (!iActiveRules.isEmpty() && !iRunInDemoMode) {
			LogUtilities.show(this, "Trying to find active profile");
			// Sorting changes iActiveRules in place, so the public isRuleActive sees the same ids
			// in a new order.
			Collections.sort(iActiveRules, iRulesComparator);
			for (Long rule_identifier : iActiveRules) {
				HashMap<String, Object>	rule_data = getRuleFromIdentifier(rule_identifier);
				if (rule_data.containsKey("action")) {
					new_active_profile = (Long) rule_data.get("action");
					// The Long field is unboxed, so this compares values. When the top rule's
					// profile is already active, the search stops and nothing is reapplied.
					if (new_active_profile == iActiveProfile) break;
					HashMap<String, Object> profile_data = getProfileFromIdentifier(new_active_profile);
					if (profile_data != null) {
						if (doActivateProfile(this, profile_data)) {
							// Set before the final comparison, so a successful rule choice skips
							// the fallback block and sends only this broadcast.
							iActiveProfile = new_active_profile;
							iHandler.sendEmptyMessage(MainServiceHandler.PROFILES_ACTIVATION_CHANGED);
							LogUtilities.show(this, "Profile applied due to auto selection");
							// Comparing with the persisted last profile keeps the toast from
							// repeating when the same profile is reapplied, for example after a
							// restart.
							if (ApplicationPreferences.getLong(this, "last-active-profile", 0) != iActiveProfile) {
								showProfileActivatedMessage(getString(R.string.profile_activated_due_to_rule_activation, iActiveProfileName = ProfilesTabLoader.getProfileName(this, profile_data)));
								ApplicationPreferences.putLong(this, "last-active-profile", iActiveProfile);
							}
							break;
						} else {
							// A failed profile is dropped and the loop tries the next rule by
							// priority.
							new_active_profile = 0;
							LogUtilities.show(this, "Can't activate auto selected profile");
						}
					} else {
						new_active_profile = 0;
						LogUtilities.show(this, "Auto selected profile don't exists");
					}
				}
			}
		}
		if (new_active_profile != iActiveProfile) {
			iActiveProfile = new_active_profile;
			if (iActiveProfile == 0) {
				if (iUserDataProfiles != null) {
					for (HashMap<String, Object> profile_data : iUserDataProfiles) {
						// Only the first profile flagged as default is tried; the break follows
						// whether or not it applied.
						if (profile_data.containsKey("is-default-profile") && ((Boolean) profile_data.get("is-default-profile"))) {								
							if (doActivateProfile(this, profile_data)) {
								LogUtilities.show(this, "Device state set to user defined default profile due to not user rules activated");
								iActiveProfile = (Long) profile_data.get("immutable-name");
								if (ApplicationPreferences.getLong(this, "last-active-profile", 0) != iActiveProfile) {
									showProfileActivatedMessage(getString(R.string.profile_activated_due_to_user_defined_has_default, iActiveProfileName = ProfilesTabLoader.getProfileName(this, profile_data)));
									ApplicationPreferences.putLong(this, "last-active-profile", iActiveProfile);
								}
							} else LogUtilities.show(this, "Can't activate user defined default profile");
							break;
						}
					}
				}
				// iActiveProfile stays 0 on this path, so the last-active check and the stored
				// value both use 0.
				if ((iActiveProfile == 0) && OtherPreferences.deviceStateExists()) {
					HashMap<String, Object>	device_state = OtherPreferences.getDeviceState();
					if ((device_state != null) && doActivateProfile(this, device_state)) {
						LogUtilities.show(this, "Previous device state set due to no user rules activated");
						if (ApplicationPreferences.getLong(this, "last-active-profile", 0) != iActiveProfile) {
							showProfileActivatedMessage(getString(R.string.previous_state_activated_due_no_active_rules));
							ApplicationPreferences.putLong(this, "last-active-profile", iActiveProfile);
						}
					} else LogUtilities.show(this, (device_state == null) ? "Can't recover preserved device state" : "Can't activate preserver device state");								
				}
			}
			// Also sent when the profile falls back to 0 or to a default profile.
			iHandler.sendEmptyMessage(MainServiceHandler.PROFILES_ACTIVATION_CHANGED);
		}
	}
	
	private void showProfileActivatedMessage(String message) {
		// Toasts here depend on the preference, unlike those in the static activateProfile.
		if (ApplicationPreferences.getBoolean(this, "show-toast-messages", ApplicationPreferences.SHOW_TOAST_MESSAGES_DEFAULT))
	    	Toast.makeText(this, message, Toast.LENGTH_LONG).show();		
	}
		
	/**
	 * Linear search by immutable name; returns null when the rules are not loaded or none matches.
	 */
	private HashMap<String, Object> getRuleFromIdentifier(long immutable_name) {
		if (iUserDataRules != null) {
			for (HashMap<String, Object> rule_data : iUserDataRules)
				if (((Long) rule_data.get("immutable-name")).longValue() == immutable_name) return rule_data;
		}
		return null;
	}
	
	private HashMap<String, Object> getProfileFromIdentifier(long immutable_name) {
		if (iUserDataProfiles != null) {
			for (HashMap<String, Object> profile_data : iUserDataProfiles)
				if (((Long) profile_data.get("immutable-name")).longValue() == immutable_name) return profile_data;
		}
		return null;
	}

	private static void sendActiveConditionsChangedNotification(Context context) {
		context.sendBroadcast(new Intent(ACTIVE_CONDITIONS_HAS_CHANGED));
	}

	private static void sendActiveRulesChangedNotification(Context context) {
		context.sendBroadcast(new Intent(ACTIVE_RULES_HAS_CHANGED));
	}

	private static void sendActiveProfilesChangedNotification(Context context) {
		context.sendBroadcast(new Intent(ACTIVE_PROFILES_HAS_CHANGED));
	}
	
	/**
	 * Applies a profile map. Master sync is set first; below API 23 the code also sets
	 * per-authority sync for device accounts that match a stored account by name and type. The
	 * notifications add-on, when available, gets the enabled and disabled package lists. Any
	 * exception, such as a missing master-sync entry failing to unbox, is logged and gives false,
	 * even if some settings were already changed.
	 */
	@SuppressWarnings("deprecation")
	private static boolean doActivateProfile(Context context, HashMap<String, Object> profile_data) {
		boolean activated = false;
        try {
	    	boolean enable_master_sync = (Boolean) profile_data.get("master-sync");
	    	ContentResolver.setMasterSyncAutomatically(enable_master_sync);
	    	if (enable_master_sync && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
				List<HashMap<String, Object>> stored_accounts = ProfilePreferences.AccountPreferences.get(profile_data);
				AccountManager manager = AccountManager.get(context);
	    		for (Account device_account : manager.getAccounts()) {
	    			for (HashMap<String, Object> stored_account : stored_accounts) {
	    				if ((((String) stored_account.get("name")).equals(device_account.name)) &&
	    					(((String) stored_account.get("type")).equals(device_account.type))) {
		    				// The stored authorities string becomes an authority-to-boolean map,
		    				// and each entry turns automatic sync on or off for that account.
		    				HashMap<String, Boolean> authorities_availability = HashMapUtilities.toBooleanHash((String) stored_account.get("authorities"));
		    				for (String authority : authorities_availability.keySet())
		    					ContentResolver.setSyncAutomatically(device_account, authority, authorities_availability.get(authority));
	    				}
	    			}
	    		}
	    	}
	    	if (NotificationsAddOnInterface.isAvailable()) {
		    	List<HashMap<String, Object>> apps = ProfilePreferences.ApplicationPreferences.get(profile_data);
		    	List<String> enabled_apps = new ArrayList<String>();
		    	List<String> disabled_apps = new ArrayList<String>();
		    	for (HashMap<String, Object> app : apps) {
		    		// Each app entry must hold a Boolean state and a package name; the two lists
		    		// are passed together in one call.
		    		if ((Boolean) app.get("state")) enabled_apps.add((String) app.get("package"));
		    		else disabled_apps.add((String) app.get("package"));
		    	}
	    		NotificationsAddOnInterface.execute(context, enabled_apps, disabled_apps);
	    	}
			activated = true;
        } catch (Exception e) { LogUtilities.show(MainService.class, e); }
    	return activated;
	}

	/**
	 * Applies a profile the user chose, holding the semaphore for the whole lookup and activation.
	 * The change broadcast is sent only after the semaphore is released. A later rule evaluation
	 * may replace this profile.
	 */
	public static void activateProfile(Context context, long profile_immutable_name) {
		boolean profile_activated = false;
		iSemaphore.acquire();
		if (!isProfileActive(context, profile_immutable_name)) {
			LogUtilities.show(MainService.class, "Trying to activate profile identified by " + profile_immutable_name);
			ProfilePreferences.lock(); 
			HashMap<String, Object> profile_data = ProfilePreferences.get(profile_immutable_name); 
			ProfilePreferences.unlock();
			if (profile_data != null) {
				if (doActivateProfile(context, profile_data)) {
					LogUtilities.show(MainService.class, "Profile applied due to user selection");
					Main.getInstance().showToast(context.getString(R.string.profile_activated_due_to_user_selection, iActiveProfileName = ProfilesTabLoader.getProfileName(context, profile_data)), Toast.LENGTH_LONG);
					iActiveProfile = profile_immutable_name;
					// Persisting the choice keeps rulesActivationChanged from toasting again if
					// rules later select the same profile.
					ApplicationPreferences.putLong(context, "last-active-profile", iActiveProfile);
					profile_activated = true;
				} else {
					LogUtilities.show(MainService.class, "Can't activate user selected profile");
					Main.getInstance().showToast(context.getString(R.string.cant_activate_profile, ProfilesTabLoader.getProfileName(context, profile_data)), Toast.LENGTH_LONG);
				}
			} else {
				LogUtilities.show(MainService.class, "User selected profile don't exists");
				Main.getInstance().showToast(context.getString(R.string.profile_dont_exists), Toast.LENGTH_LONG);
			}
		}
		iSemaphore.release();
		if (profile_activated) sendActiveProfilesChangedNotification(context);
	}
	
	/**
	 * Starts the service with the demo flag when it is not running. Otherwise the new mode is
	 * posted to the handler, where arg1 is 1 for demo and 0 for normal.
	 */
	public synchronized static void startService(Context context, boolean run_in_demo_mode) {
		if (!ServiceUtilities.isRunning(context, MainService.class))
			context.startService(new Intent(context, MainService.class).setAction(ACTION_START_SERVICE).putExtra(MainService.RUN_IN_DEMO_MODE, run_in_demo_mode));
		else iHandler.sendMessage(iHandler.obtainMessage(MainServiceHandler.RUN_IN_DEMO_MODE_CHANGED, (run_in_demo_mode)?1:0, 0));
	}
	
	/**
	 * Stops by broadcast, which the running service's receiver turns into stopSelf.
	 */
	public synchronized static void stopService(Context context) {
		context.sendBroadcast(new Intent(MainService.ACTION_STOP_SERVICE));
	}
	
	public static boolean isRunningInDemoMode() {
		return iRunInDemoMode;
	}
	
	public synchronized static boolean isRunning(Context context) {
		// A service running in demo mode counts as not running.
		return ServiceUtilities.isRunning(context, MainService.class) && !iRunInDemoMode;
	}
	
	public static String getActiveProfileName() {
		return iActiveProfileName;
	}
	
	/**
	 * tryAcquire does not wait: while the service holds the semaphore, this and the next two
	 * queries return false whatever the real state.
	 */
	public static boolean isProfileActive(Context context, long profile_immutable_name) {
		boolean active = false;
		if (iSemaphore.tryAcquire()) {
			active = (iActiveProfile == profile_immutable_name);
			iSemaphore.release();
		}
		return active;
	}

	public static boolean isConditionActive(Context context, long condition_immutable_name) {
		boolean active = false;
		if (iSemaphore.tryAcquire()) {
			active = iActiveConditions.contains(condition_immutable_name);
			iSemaphore.release();
		}
		return active;
	}
	
	public static boolean isRuleActive(Context context, long rule_immutable_name) {
		boolean active = false;
		if (iSemaphore.tryAcquire()) {
			active = iActiveRules.contains(rule_immutable_name);
			iSemaphore.release();
		}
		return active;
	}
	
	/**
	 * Message codes posted by scanners, observers and the service itself. The three
	 * *_ACTIVATION_CHANGED codes only send broadcasts, while the others start evaluation work.
	 */
	private static class MainServiceHandler extends EnhancedHandler {
		public static final int USER_DATA_CHANGED = 1;
		public static final int RUN_IN_DEMO_MODE_CHANGED = 11;
		public static final int MANUAL_CONDITIONS_ACTIVATION_TIMEOUT_TRIGGERED = 21;
		public static final int CONDITIONS_ACTIVATION_TEST_NEEDED_NOW = 22;
		public static final int PROFILES_ACTIVATION_CHANGED = 31;
		public static final int CONDITIONS_ACTIVATION_CHANGED = 32;
		public static final int RULES_ACTIVATION_CHANGED = 33;

		private MainService iService = null;

        @Override			
		public void handleMessage(Message message) {
			// Messages that arrive before enable, after disable or before initialization are
			// dropped, not queued.
			if ((iService != null) && iService.iInitialized) {
				switch (message.what) {
					case USER_DATA_CHANGED:
						iService.userDataChanged(message.arg1);
						break;
					case RUN_IN_DEMO_MODE_CHANGED:
						iService.runModeChanged(message.arg1 != 0);
						iService.runTests();
						break;
					case MANUAL_CONDITIONS_ACTIVATION_TIMEOUT_TRIGGERED:
						iService.runTests();
						break;						
					case CONDITIONS_ACTIVATION_TEST_NEEDED_NOW:
						// The message object is the condition type string set by the receiver that
						// posted it.
						iService.conditionsActivationTestNeeded((String) message.obj);
						break;
					case RULES_ACTIVATION_CHANGED:
						MainService.sendActiveRulesChangedNotification(iService);
						break;
					case CONDITIONS_ACTIVATION_CHANGED:
						MainService.sendActiveConditionsChangedNotification(iService);
						break;
					case PROFILES_ACTIVATION_CHANGED:
						MainService.sendActiveProfilesChangedNotification(iService);
						break;					
				}
			}				
		}
		
		/**
		 * Synchronized with disable so the service reference is swapped atomically.
		 */
		public synchronized void enable(MainService service) {
			iService = service;
		}
		
		public synchronized void disable() {
			iService = null;
		}
	}
	
	/**
	 * Compares rule ids by the priority stored in iUserDataRules; the scan stops as soon as both
	 * rules have been found.
	 */
	private class ActivatedRulesComparator implements Comparator<Long> {
		@Override
		public int compare(Long left, Long right) {
			int left_priority = -1, right_priority = -1;
			
			for (HashMap<String, Object> rule : iUserDataRules) {
				if (left.equals(rule.get("immutable-name"))) {
					left_priority = rule.containsKey("priority") ? ((Integer) rule.get("priority")).intValue() : 0;
					if (right_priority != -1) break;
				}
				if (right.equals(rule.get("immutable-name"))) {
					right_priority = rule.containsKey("priority") ? ((Integer) rule.get("priority")).intValue() : 0;
					if (left_priority != -1) break;
				}
			}
			// Higher priority sorts first: priorities 5 and 2 compare as -1, which puts 5 ahead. A
			// rule without a stored priority counts as 0. A rule that is not found keeps -1 and
			// sorts after any rule with priority 0 or more.
			return (left_priority > right_priority) ? -1 : ((left_priority == right_priority) ? 0 : 1);
		}
	}
	
	/**
	 * Builds the notification that shows whether master sync is on.
	 */
	private class MainServiceNotification extends ServiceNotification {
		private static final int NOTIFICATION_ID = 1001;

		public MainServiceNotification(Service service) {
			super(service, NOTIFICATION_ID, true);
		}

		@SuppressLint("InlinedApi")
		@Override
		protected synchronized Notification build() {
			Notification notification = null;
			// On API 23 and later the notification is always built; earlier, only if the
			// foreground preference is set, otherwise build returns null.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ||
				ApplicationPreferences.getBoolean(getBaseContext(), "set-foreground-service", ApplicationPreferences.SET_FOREGROUND_SERVICE_DEFAULT)) {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext());
				builder.setDefaults(0);
				builder.setContentTitle(getString(R.string.app_name));
				boolean auto_sync_enabled = ContentResolver.getMasterSyncAutomatically();
				builder.setContentText(getString(auto_sync_enabled?R.string.master_sync_is_enabled:R.string.master_sync_is_disabled));
				// Tapping opens MainActivity in a new task; FLAG_UPDATE_CURRENT reuses the pending
				// intent for the same request code.
				builder.setContentIntent(PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, new Intent(getBaseContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT, null));
				builder.setSmallIcon(auto_sync_enabled ? R.drawable.stat_notify_sync_enabled : R.drawable.stat_notify_sync_disabled);
				// Minimum priority with no sound, vibration or light defaults.
				builder.setPriority(Notification.PRIORITY_MIN);				
				notification = builder.build();
			}
			return notification;
		}
	}
	
	/**
	 * Handles the stop request and the one-time start of work after application initialization.
	 */
	private class MainServiceBroadcastReceiver extends EnhancedBroadcastReceiver {
		
		public MainServiceBroadcastReceiver(Context context) {
			super(context);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			if (ACTION_STOP_SERVICE.equals(action)) {
				stopSelf();
			} else if (!iInitialized && ApplicationInitializer.APPLICATION_INITIALIZATION_STATE_CHANGED_ACTION.equals(action)) {
				iInitialized = true;
				// The initialization broadcast is acted on only once.
				UserDataPreferences.Observers.addObserver(MainService.this, UserDataPreferences.Observers.ANY_CHANGED, Integer.MAX_VALUE);
				// A full load with every flag set builds all snapshots and starts the first scans.
				onUserDataChanged(UserDataPreferences.Observers.ANY_CHANGED);
			}
		}
		
		public void enable() {
			super.enable(new String[]{ ACTION_STOP_SERVICE, ApplicationInitializer.APPLICATION_INITIALIZATION_STATE_CHANGED_ACTION });
			// Registering first means the receiver is in place before the initializer starts and
			// broadcasts.
			ApplicationInitializer.start(getBaseContext());
		}
	}
	
	/**
	 * Keeps the last reported battery level. Values are "sign,threshold": with "-" the condition
	 * is active below the threshold, with any other sign above it. For example, "-,20" is active
	 * at level 15, and a level equal to the threshold is inactive for both signs.
	 */
	private class BatteryReceiver implements BatteryScanner.OnBatteryChargeChangedEvent {
		private int iLevel;
		
		BatteryReceiver(Context context) {
		}
		
		public void disable() {
			BatteryScanner.removeListener(this);
		}
		
		public void run() {
			// An update is requested when addListener returns true, or when battery is awaiting a
			// forced pass.
			if (BatteryScanner.addListener(getBaseContext(), this))
				BatteryScanner.requestUpdate(getBaseContext());
			else if (iFullyUpdatedConditionTypes.contains("battery"))
				BatteryScanner.requestUpdate(getBaseContext());
		}
		
		@Override
		public void onBatteryChargeChanged(int level, boolean charging) {
			iLevel = level;
			iHandler.sendMessage(iHandler.obtainMessage(MainServiceHandler.CONDITIONS_ACTIVATION_TEST_NEEDED_NOW, "battery"));
		}
		
		public synchronized boolean conditionActive(long condition_immutable_name, String values) {
			if (values != null) {
				String[] items = values.split(",");
				if (items.length == 2) {
					// NumberUtilities parses the threshold; a values string without exactly two
					// items gives false.
					if ("-".equals(items[0])) return iLevel < NumberUtilities.parseInt(items[1]);
					else return iLevel > NumberUtilities.parseInt(items[1]);
				}
			}
			return false;
		}
	}

	/**
	 * Records the current cell as "cid.lac", so cid 1234 and lac 56 give "1234.56". A condition is
	 * active when its values list contains that string; before the first callback the cell is
	 * empty.
	 */
	private class PhoneCellReceiver implements PhoneCellScanner.OnPhoneCellScannedEvent {
		private String iActiveCell;
		
		PhoneCellReceiver(Context context) {
			iActiveCell = "";
		}
		
		public void run() {
			if (PhoneCellScanner.addListener(getBaseContext(), this, true, false))
				PhoneCellScanner.requestUpdate();
			else if (iFullyUpdatedConditionTypes.contains("phone"))
				PhoneCellScanner.requestUpdate();
		}
				
		public void disable() {
			PhoneCellScanner.removeListener(this);
		}
		
		@Override
		public synchronized void onCellLocationChanged(int cid, int lac) {
			iActiveCell = String.format("%d.%d", cid, lac);
			iHandler.sendMessage(iHandler.obtainMessage(MainServiceHandler.CONDITIONS_ACTIVATION_TEST_NEEDED_NOW, "phone"));
		}

		@Override
		public void onSignalStrengthChanged(int level) {}
		
		public synchronized boolean conditionActive(long condition_immutable_name, String values) {
			return (values != null) ? ListUtilities.getStrings(values).contains(iActiveCell) : false;
		}
	}

	/**
	 * Collects device names found during one discovery. The list is cleared when a scan begins,
	 * and the listener is removed when it ends, so each runTests starts a fresh discovery.
	 */
	private class BluetoothReceiver implements BluetoothScanner.OnBluetoothScannedEvent {
		private final List<String> iDiscoveredBluetoothDevices = new ArrayList<String>();

		BluetoothReceiver(Context context) {
		}
		
		public void disable() {
			BluetoothScanner.removeListener(this);
		}
		
		public void run() {
			BluetoothScanner.addListener(getBaseContext(), this);
			BluetoothScanner.startDiscovery();
		}
		
		@Override
		public synchronized void onBluetoothScanBegin() {
			LogUtilities.show(this, "Starting bluetooth devices search");
			iDiscoveredBluetoothDevices.clear();
		}

		@Override
		public synchronized void onBluetoothScanEnded() {
			LogUtilities.show(this, "Search for bluetooth devices has ended");
			// Removing the listener here is why the alarm from runTests is needed to scan again.
			disable();
			iHandler.sendMessage(iHandler.obtainMessage(MainServiceHandler.CONDITIONS_ACTIVATION_TEST_NEEDED_NOW, "bluetooth"));
		}
		
		@Override
		public synchronized void onBluetoothDeviceFound(String name) {
			if (!iDiscoveredBluetoothDevices.contains(name)) {
				LogUtilities.show(this, String.format("A new bluetooth device was found (%s)", name));
				iDiscoveredBluetoothDevices.add(name);
			}
		}

		/**
		 * Active when any name in the condition's list was seen in the latest discovery.
		 */
		public synchronized boolean conditionActive(long condition_immutable_name, String values) {
			if (values != null) {
				for (String item : ListUtilities.getStrings(values))
					if (iDiscoveredBluetoothDevices.contains(item)) return true; 
			}
			return false;
		}
	}

	/**
	 * Works like the Bluetooth receiver, but at scan end it also adds the network names the
	 * scanner reports as available.
	 */
	private class WirelessReceiver implements WirelessScanner.OnWirelessScannedEvent {
		private final List<String> iDiscoveredWirelessNetworks = new ArrayList<String>();
		
		WirelessReceiver(Context context) {
		}
		
		public void disable() {
			WirelessScanner.removeListener(this);
		}
		
		public void run() {
			WirelessScanner.addListener(getBaseContext(), this);
			WirelessScanner.startDiscovery();
		}
		
		@Override
		public synchronized void onWirelessScanBegin() {
			LogUtilities.show(this, "Starting scan for wireless networks");
			iDiscoveredWirelessNetworks.clear();
		}

		@Override
		public synchronized void onWirelessScanEnded() {
			LogUtilities.show(this, "Search for Wireless devices has ended");
			disable();
			List<String> networks = WirelessScanner.getAvailableNetworksNames(getBaseContext());
			// A null list from the scanner adds nothing, so only names collected during the scan
			// count.
			if (networks != null) iDiscoveredWirelessNetworks.addAll(networks);
			iHandler.sendMessage(iHandler.obtainMessage(MainServiceHandler.CONDITIONS_ACTIVATION_TEST_NEEDED_NOW, "wifi"));
		}

		@Override
		public void onWirelessStateChanged(boolean enabled) {}
		
		public synchronized boolean conditionActive(long condition_immutable_name, String values) {
			if (values != null) {
				for (String item : ListUtilities.getStrings(values))
					if (iDiscoveredWirelessNetworks.contains(item)) return true; 
			}
			return false;
		}
	}

	/**
	 * Registers one time range per stored time condition and reads their on/off state on each time
	 * event. A condition missing from the state map counts as inactive.
	 */
	private class TimeReceiver implements TimeEventsScanner.OnTimeEvent {
		private boolean iEnabled = false;
		private HashMap<Long, Boolean> iTimeEvents = null;
		
		TimeReceiver(Context context) {
		}
		
		public void disable() {
			// Clearing the enabled flag lets the next run register ranges again from the current
			// conditions.
			iTimeEvents = null;
			iEnabled = false;
			TimeEventsScanner.removeAllTimeRanges();
			TimeEventsScanner.removeListener(this);
		}
		
		public void run() {
			if (!iEnabled) {
				iEnabled = true;
				TimeEventsScanner.addListener(MainService.this, this);
				// runTests calls this only when a time condition exists, so the conditions
				// snapshot is loaded by then.
				for (HashMap<String, Object> condition_data : iUserDataConditions) {
					String condition_type = (String) condition_data.get("type");
					if ((condition_type != null) && condition_type.equals("time")) {
						List<String> values = ListUtilities.getStrings((String) condition_data.get("values"));
						// Only conditions with exactly four values register a range; others never
						// become active.
						if ((values != null) && (values.size() == 4))
							TimeEventsScanner.addTimeRange(MainService.this,
									((Long) condition_data.get(ConditionPreferences.IMMUTABLE_NAME_KEY)).longValue(),
									values.get(0),
									values.get(1),
									values.get(2),
									values.get(3));
					}
				}
				// Reads the state at once, so time conditions are evaluated without waiting for
				// the first time event.
				onAlarm();
			} else if (iFullyUpdatedConditionTypes.contains("time"))
				onAlarm();
		}

		@Override
		public void onAlarm() {
			// Replaces the whole state map, keyed by condition immutable name, before the
			// evaluation message is posted.
			iTimeEvents = TimeEventsScanner.getState();
			iHandler.sendMessage(iHandler.obtainMessage(MainServiceHandler.CONDITIONS_ACTIVATION_TEST_NEEDED_NOW, "time"));
		}
		
		public synchronized boolean conditionActive(long condition_immutable_name, String values) {
			return ((iTimeEvents != null) && iTimeEvents.containsKey(condition_immutable_name)) ? iTimeEvents.get(condition_immutable_name) : false;
		}
	}
}
