/*
 * Creates a battery condition from the conditions tab, sets its type to higher-than and its level
 * to 80, then checks the stored values and the tab row's text. It also opens the stored condition
 * in an editor whose data has not loaded yet. Finishing that editor must leave the condition
 * unchanged.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences.ConditionPreferences;
import com.briravex.accountssyncprofiler.ui.BatteryConditionActivity;
import com.briravex.accountssyncprofiler.ui.MainActivity;

import org.junit.Test;

import java.util.HashMap;

/** Job 7: a battery condition with its type and level. */
public class BatteryConditionTest extends AppTest {
	@Test
	public void aboveEightyIsSavedAndListedWithItsDescription() {
		MainActivity activity = startMain();
		BatteryConditionActivity editor = addConditionFromTab(activity, 4001, BatteryConditionActivity.class);
		ListView list = (ListView) editor.findViewById(R.id.list);
		// Row 1 holds the type spinner and row 3 the level seek bar; the type is chosen by
		// matching each item to the battery_higher_to string rather than by a fixed index.
		Spinner type = (Spinner) row(list, 1).findViewById(R.id.spinner);
		for (int i = 0; i < type.getAdapter().getCount(); i++)
			if (app.getString(R.string.battery_higher_to).equals(type.getAdapter().getItem(i))) type.setSelection(i);
		idle();
		SeekBar level = (SeekBar) row(list, 3).findViewById(R.id.seekbar);
		// setProgress does not fire onStopTrackingTouch, so the test calls the listener itself, as
		// the end of a drag would.
		level.setProgress(80);
		shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
		editor.finish();
		settle();

		HashMap<String, Object> condition = ConditionPreferences.get(0);
		assertEquals("battery", condition.get("type"));
		// Higher than 80 is stored as the single string +,80 under values.
		assertEquals("+,80", condition.get("values"));
		ListView tab = tab(activity, 2);
		// Both lines of the tab row are expected to show the same formatted description.
		assertEquals(app.getString(R.string.battery_higher_to_condition, 80), text(row(tab, 0), R.id.line1));
		assertEquals(app.getString(R.string.battery_higher_to_condition, 80), text(row(tab, 0), R.id.line2));

		// Leaving before the stored condition has loaded changes nothing of it.
		openUnloaded(BatteryConditionActivity.class, (Long) condition.get("immutable-name")).finish();
		assertEquals("+,80", ConditionPreferences.get(0).get("values"));
	}
}
