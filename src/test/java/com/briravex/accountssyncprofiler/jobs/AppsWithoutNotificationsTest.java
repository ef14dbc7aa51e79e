/*
 * Walks a profile through choosing apps whose notifications it silences. An app package is
 * installed in the package manager and picked in the editor's app dialog. The profile then stores
 * it, and when MainService activates the profile, the app is handed to the add-on's Receiver.
 * Toggling the app a second time clears the list. Once the add-on is uninstalled and the main
 * screen has paused and resumed, a new editor hides both the select-apps menu item and the apps
 * separator row.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.MainService;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences.ProfilePreferences;
import com.briravex.accountssyncprofiler.notificationsaddon.Receiver;
import com.briravex.accountssyncprofiler.ui.MainActivity;
import com.briravex.accountssyncprofiler.ui.ProfileEditionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;

/** Job 6: apps whose notifications a profile silences, through the notifications add-on. */
public class AppsWithoutNotificationsTest extends AppTest {
	private static final String CHAT = "com.example.chat";

	/**
	 * Registers a package with application info and one activity so the package manager can report
	 * it; the app dialog later finds it by this package name.
	 */
	private void installChatApp() {
		PackageInfo chat = new PackageInfo();
		chat.packageName = CHAT;
		chat.applicationInfo = new ApplicationInfo();
		chat.applicationInfo.packageName = CHAT;
		chat.applicationInfo.name = "Chat";
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = CHAT;
		activity.name = CHAT + ".Main";
		chat.activities = new ActivityInfo[] { activity };
		shadowOf(app.getPackageManager()).installPackage(chat);
	}

	/**
	 * Clicks the add button and returns the ProfileEditionActivity started from the main screen;
	 * idle runs the click's work first, so next finds the started activity.
	 */
	private ProfileEditionActivity openNewProfile(MainActivity activity) {
		activity.findViewById(R.id.add_item).performClick();
		idle();
		return next(activity, ProfileEditionActivity.class).get();
	}

	@Test
	public void chosenAppsAreStoredAndHandedToTheAddOnOnlyWhileItAnswers() {
		installChatApp();
		passSignatureCheck();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		ProfileEditionActivity editor = openNewProfile(main.get());
		assertTrue(shadowOf(editor).getOptionsMenu().findItem(R.id.select_apps).isVisible());
		// The new profile starts with no apps, so this single toggle selects the chat app.
		toggleChat(editor);
		editor.finish();
		settle();
		// The new profile is the only one stored, so it sits at index 0.
		List<HashMap<String, Object>> profiles = ProfilePreferences.get();
		List<HashMap<String, Object>> stored = ProfilePreferences.ApplicationPreferences.get(profiles.get(0));
		assertEquals(1, stored.size());
		assertEquals(CHAT, stored.get(0).get("package"));

		// Activation looks the profile up by its immutable-name id; the add-on must then hold the
		// chat package as its whole disabled list.
		MainService.activateProfile(app, (Long) profiles.get(0).get("immutable-name"));
		settle();
		assertEquals(CHAT, Receiver.getDisabledPackages());
		Intent sent = null;
		// Only the last SET_NOTIFICATIONS broadcast is kept; its component must name the Receiver
		// class, and if none was sent, sent stays null and the next line throws.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) if (Receiver.SET_NOTIFICATIONS.equals(intent.getAction())) sent = intent;
		assertEquals("the lists go to the add-on alone", Receiver.class.getName(), sent.getComponent().getClassName());

		// Deselecting every app leaves the profile with none.
		row(tab(main.get(), 0), 0).performClick();
		// Clicking the first profile row opens the editor on that stored profile, where a second
		// toggle deselects the app.
		ProfileEditionActivity edited = next(main.get(), ProfileEditionActivity.class).get();
		toggleChat(edited);
		edited.finish();
		settle();
		assertTrue(ProfilePreferences.ApplicationPreferences.get(ProfilePreferences.get().get(0)).isEmpty());

		// Without the add-on, the editor offers no apps section.
		uninstallAddOn();
		// The pause and resume come after the uninstall, so the editor opened next is created with
		// the add-on gone.
		main.pause().resume();
		settle();
		ProfileEditionActivity without = openNewProfile(main.get());
		assertFalse(shadowOf(without).getOptionsMenu().findItem(R.id.select_apps).isVisible());
		ListView rows = (ListView) without.findViewById(R.id.list);
		// Every row is checked: rows without a text view give an empty string, so only a row whose
		// text equals the apps separator, ignoring case, fails.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			assertFalse(row(rows, i).toString(), app.getString(R.string.apps_without_notifications_separator).equalsIgnoreCase(textOf(row(rows, i))));
	}

	/**
	 * Opens the select-apps dialog, clicks each row whose package name is the chat package, and
	 * accepts; called twice on one profile, it first selects and then deselects the app.
	 */
	private static void toggleChat(ProfileEditionActivity editor) {
		menuItem(editor, R.id.select_apps);
		ListView apps = (ListView) dialog().findViewById(android.R.id.list);
		for (int i = 0; i < apps.getAdapter().getCount(); i++)
			if (text(row(apps, i), R.id.package_name).equals(CHAT)) row(apps, i).performClick();
		accept();
	}

	/**
	 * Returns an empty string when the row has no TextView with id text, so the caller never
	 * compares against null.
	 */
	private static String textOf(android.view.View row) {
		android.view.View text = row.findViewById(R.id.text);
		return (text instanceof android.widget.TextView) ? ((android.widget.TextView) text).getText().toString() : "";
	}
}
