package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.ApplicationPreferences;
import com.briravex.accountssyncprofiler.Main;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences;
import com.briravex.accountssyncprofiler.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Job 1: behind the check the three tabs show with their empty texts; the device state is kept. */
public class AppStartTest extends AppTest {
	@Test
	public void behindTheCheckTheTabsShowTheirEmptyTextsAndTheDeviceStateIsStored() {
		assertNotNull(Main.getInstance());
		assertEquals(1, ApplicationPreferences.getPreferencesVersion(app));
		passSignatureCheck();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		MainActivity activity = main.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals("Profiles", pager.getAdapter().getPageTitle(0));
		assertEquals("Rules", pager.getAdapter().getPageTitle(1));
		assertEquals("Conditions", pager.getAdapter().getPageTitle(2));
		int[] empty_texts = { R.string.no_profiles_found, R.string.no_actions_found, R.string.no_conditions_found };
		for (int i = 0; i < 3; i++) {
			ListView list = tab(activity, i);
			TextView empty = (TextView) list.getEmptyView();
			assertEquals(app.getString(empty_texts[i]), empty.getText().toString());
			assertEquals(View.VISIBLE, empty.getVisibility());
		}
		assertTrue(UserDataPreferences.OtherPreferences.deviceStateExists());

		// Recreated, as after a rotation, each tab still loads: the shown one, and the next one
		// when it is swiped to.
		addProfile("Work", true);
		long battery = addCondition("Low", "battery", "-,20");
		addRule("Save", "or", String.valueOf(battery), null);
		main.recreate();
		settle();
		activity = main.get();
		assertEquals(1, tab(activity, 2).getAdapter().getCount());
		assertEquals(1, tab(activity, 1).getAdapter().getCount());

		// A change of every kind at once, as a restore makes, reloads every tab.
		File folder = new File(app.getCacheDir(), "backup");
		assertTrue(UserDataPreferences.backup(folder.getPath()));
		addRule("Other", "or", String.valueOf(battery), null);
		assertEquals(2, tab(activity, 1).getAdapter().getCount());
		assertTrue(UserDataPreferences.restore(folder.getPath()));
		settle();
		assertEquals(1, tab(activity, 1).getAdapter().getCount());
	}
}
