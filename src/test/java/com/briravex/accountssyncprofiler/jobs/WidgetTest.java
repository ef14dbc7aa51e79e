/*
 * Adds a widget through the shadowed AppWidgetManager, configures it in WidgetPreferencesActivity,
 * and checks what it shows and does. runWidgetService takes the next started service intent,
 * requires it to target WidgetService, and handles it in a built IntentService, so each call
 * consumes one start. Turning the shortcut option on leaves the create button disabled until a
 * profile is picked from the profile-id dialog. After creating, the widget shows the profile name,
 * and a click on it, run through the service again, turns master sync off.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.WidgetReceiver;
import com.briravex.accountssyncprofiler.WidgetService;
import com.briravex.accountssyncprofiler.ui.WidgetPreferencesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 19: a home-screen widget bound to a profile shows its name and activates it. */
@SuppressWarnings("deprecation")
public class WidgetTest extends AppTest {
	/** Runs the widget service for the intent the app last started, as the system does. */
	private void runWidgetService() {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(WidgetService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildIntentService(WidgetService.class, intent).create().handleIntent();
		idle();
	}

	@Test
	public void aConfiguredWidgetShowsItsProfileAndAClickActivatesIt() {
		addProfile("Quiet", false);
		// Master sync starts on, so activating Quiet, stored with master sync false, is visible as
		// a change.
		ContentResolver.setMasterSyncAutomatically(true);
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int widget = shadowOf(widgets).createWidget(WidgetReceiver.class, R.layout.widget);
		while (shadowOf(app).getNextStartedService() != null);

		WidgetPreferencesActivity configuration = Robolectric.buildActivity(WidgetPreferencesActivity.class,
				new Intent(app, WidgetPreferencesActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup().get();
		PreferenceFragment settings = (PreferenceFragment) configuration.getFragmentManager().findFragmentById(R.id.fragment);
		CheckBoxPreference shortcut = (CheckBoxPreference) settings.findPreference("widget-shortcut");
		// The change listener is called by hand before setChecked, because setChecked alone does
		// not invoke the preference's change listener.
		shortcut.getOnPreferenceChangeListener().onPreferenceChange(shortcut, true);
		shortcut.setChecked(true);
		assertFalse("a shortcut needs its profile", configuration.findViewById(R.id.create).isEnabled());
		Preference profile = settings.findPreference("profile-id");
		profile.getOnPreferenceClickListener().onPreferenceClick(profile);
		idle();
		row((ListView) dialog().findViewById(R.id.list), 0).performClick();
		accept();
		// The profile entry's summary now shows the chosen profile's name.
		assertEquals("Quiet", profile.getSummary().toString());
		configuration.findViewById(R.id.create).performClick();
		runWidgetService();

		View view = shadowOf(widgets).getViewFor(widget);
		assertEquals("Quiet", ((TextView) view.findViewById(R.id.text)).getText().toString());
		// The click on the layout view starts WidgetService again; runWidgetService checks and
		// runs that start before master sync is read.
		view.findViewById(R.id.layout).performClick();
		runWidgetService();
		settle();
		assertFalse(ContentResolver.getMasterSyncAutomatically());
	}
}
