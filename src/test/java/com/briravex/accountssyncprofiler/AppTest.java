package com.briravex.accountssyncprofiler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.briravex.accountssyncprofiler.UserDataPreferences.ConditionPreferences;
import com.briravex.accountssyncprofiler.UserDataPreferences.ProfilePreferences;
import com.briravex.accountssyncprofiler.UserDataPreferences.RulePreferences;
import com.briravex.accountssyncprofiler.ui.MainActivity;
import com.briravex.accountssyncprofiler.ui.tasks.ApplicationInitializer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;

/**
 * The host for the app's tests: the device as its user has it (the store's billing stand-in and
 * the notifications add-on installed), background tasks run in order, and helpers to act as the
 * user does. Each test class runs in its own process, since the app keeps its state in statics.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Start.installDevice();
		// Main started the initializer in the background before this test began.
		for (int i = 0; (i < 500) && (ApplicationInitializer.getState() != ApplicationInitializer.APPLICATION_INITIALIZER_STATE_ENDED); i++) settle();
	}

	/** Tests begin behind Main's signature check, which an unsigned build fails. */
	protected static void passSignatureCheck() {
		try {
			Field checked = Main.class.getDeclaredField("iRunnableChecked");
			checked.setAccessible(true);
			checked.set(Main.getInstance(), true);
		} catch (ReflectiveOperationException e) { throw new AssertionError(e); }
	}

	protected void uninstallAddOn() { app.unregisterReceiver(Start.iAddOn); }

	protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Lets the user data observers, which run on threads of their own, finish and post. */
	protected static void settle() {
		for (int i = 0; i < 4; i++) {
			try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
			idle();
		}
	}

	protected static long addProfile(String name, boolean master_sync) {
		HashMap<String, Object> profile = new HashMap<String, Object>();
		ProfilePreferences.lock();
		long id = ProfilePreferences.getNewKey();
		profile.put("immutable-name", id);
		profile.put("name", name);
		profile.put("master-sync", master_sync);
		ProfilePreferences.add(profile);
		ProfilePreferences.unlock();
		settle();
		return id;
	}

	protected static long addRule(String name, String type, String conditions, Long action) {
		HashMap<String, Object> rule = new HashMap<String, Object>();
		RulePreferences.lock();
		long id = RulePreferences.getNewKey();
		rule.put("immutable-name", id);
		rule.put("name", name);
		rule.put("type", type);
		rule.put("conditions", conditions);
		if (action != null) rule.put("action", action);
		RulePreferences.add(rule);
		RulePreferences.unlock();
		settle();
		return id;
	}

	protected static long addCondition(String name, String type, String values) {
		HashMap<String, Object> condition = new HashMap<String, Object>();
		ConditionPreferences.lock();
		long id = ConditionPreferences.getNewKey();
		condition.put("immutable-name", id);
		condition.put("name", name);
		condition.put("type", type);
		condition.put("values", values);
		ConditionPreferences.add(condition);
		ConditionPreferences.unlock();
		settle();
		return id;
	}

	/** The list of a MainActivity tab (0 profiles, 1 rules, 2 conditions), shown and loaded. */
	protected static ListView tab(MainActivity activity, int index) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(index);
		settle();
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment.getClass() == TAB_CLASSES[index]) return (ListView) fragment.getView().findViewById(R.id.list);
		}
		throw new AssertionError("no tab " + index);
	}

	private static final Class<?>[] TAB_CLASSES = { MainActivity.ProfilesTab.class, MainActivity.RulesTab.class, MainActivity.ConditionsTab.class };

	/** Opens the editor of a new condition of the given kind from the Conditions tab. */
	protected static <T extends Activity> T addConditionFromTab(MainActivity activity, int menu_item, Class<T> editor) {
		tab(activity, 2);
		activity.findViewById(R.id.add_item).performClick();
		contextItem(activity, menu_item);
		return next(activity, editor).get();
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected void battery(int level) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
		settle();
	}

	protected boolean broadcast(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) if (action.equals(intent.getAction())) return true;
		return false;
	}

	/** A rule "or" over one condition of the given type, applying a profile that turns sync off. */
	protected long ruleOver(String type, String values) {
		ApplicationPreferences.putBoolean(app, "running-service", true);
		long quiet = addProfile("Quiet", false);
		long condition = addCondition(type, type, values);
		addRule(type, "or", String.valueOf(condition), quiet);
		ContentResolver.setMasterSyncAutomatically(true);
		return quiet;
	}

	protected void assertApplied(long profile) {
		settle();
		org.junit.Assert.assertFalse(ContentResolver.getMasterSyncAutomatically());
		org.junit.Assert.assertEquals(profile, ApplicationPreferences.getLong(app, "last-active-profile", 0));
	}

	/** Runs MainService as the system does when the app starts it, and reports it running. */
	protected MainService runService(boolean demo_mode) {
		Intent intent = new Intent(app, MainService.class).setAction(MainService.ACTION_START_SERVICE).putExtra(MainService.RUN_IN_DEMO_MODE, demo_mode);
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, MainService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
		// The system delivers the start command right after onCreate, before any queued message.
		MainService service = Robolectric.buildService(MainService.class, intent).get();
		service.onCreate();
		service.onStartCommand(intent, 0, 1);
		settle();
		return service;
	}

	protected static <T extends Activity> T start(Class<T> activity_class) {
		T activity = Robolectric.buildActivity(activity_class).setup().get();
		idle();
		return activity;
	}

	/**
	 * Opens the editor of a stored item (its extra "immutable-name", as every editor names it)
	 * whose background load never runs, as when the user leaves before it ends.
	 */
	protected static <T extends Activity> T openUnloaded(Class<T> editor, long id) {
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		T activity = Robolectric.buildActivity(editor, new Intent(RuntimeEnvironment.getApplication(), editor).putExtra("immutable-name", id)).setup().get();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return activity;
	}

	protected static MainActivity startMain() {
		passSignatureCheck();
		return start(MainActivity.class);
	}

	/** Starts the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
		android.content.Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + intent);
		ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
		idle();
		return controller;
	}

	protected static void contextItem(Activity activity, int id) {
		activity.onContextItemSelected(new RoboMenuItem(id));
		idle();
	}

	/** Picks an item of a list row's menu (the row's dropbox). */
	protected static void rowMenu(Activity activity, ListView list, int position, int id) {
		row(list, position).findViewById(R.id.dropbox).performClick();
		contextItem(activity, id);
	}

	/** Renames through a row's menu and its name dialog. */
	protected static void rename(Activity activity, ListView list, int position, int id, String name) {
		rowMenu(activity, list, position, id);
		((EditText) dialog().findViewById(R.id.name)).setText(name);
		accept();
	}

	protected static void menuItem(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	protected static void accept() { press(DialogInterface.BUTTON_POSITIVE); }

	/** The row view of a list, bound as the list binds it. */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}
}
