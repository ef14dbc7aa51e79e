/*
 * Creates a time condition from the main screen and sets its begin day, begin hour, end day and
 * end hour through the dialogs its rows open. chooseOnly clicks every day row but one and accepts,
 * and after chooseOnly(4) the row reads Friday alone. chooseTime sets the time picker and accepts.
 * The stored values then read day, time, day, time on separate lines, and an unloaded open leaves
 * them unchanged.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TimePicker;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences.ConditionPreferences;
import com.briravex.accountssyncprofiler.ui.MainActivity;
import com.briravex.accountssyncprofiler.ui.TimeBasedConditionActivity;

import org.junit.Test;

/** Job 11: a time condition with its begin and end days and hours chosen in their dialogs. */
public class TimeConditionTest extends AppTest {
	/**
	 * Day indices run from 0 to 6, and 4 gives Friday, as the first assert in the test shows.
	 */
	private static void chooseOnly(int day) {
		ListView days = (ListView) dialog().findViewById(R.id.list);
		for (int i = 0; i < 7; i++) if (i != day) row(days, i).performClick();
		accept();
	}

	private static void chooseTime(int hour, int minute) {
		TimePicker time = (TimePicker) dialog().findViewById(R.id.time);
		time.setCurrentHour(hour);
		time.setCurrentMinute(minute);
		accept();
	}

	@Test
	public void fridayNightToMondayMorningIsSavedAndListed() {
		MainActivity activity = startMain();
		TimeBasedConditionActivity editor = addConditionFromTab(activity, 4005, TimeBasedConditionActivity.class);
		ListView list = (ListView) editor.findViewById(R.id.list);
		row(list, 1).performClick();
		chooseOnly(4);
		assertEquals(app.getString(R.string.friday), text(row(list, 1), R.id.line2));
		// Unticking the last day by its box leaves nothing to accept.
		row(list, 1).performClick();
		ListView days = (ListView) dialog().findViewById(R.id.list);
		((CheckBox) row(days, 4).findViewById(R.id.check)).performClick();
		assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// Cancelling keeps the Friday chosen before, as the stored values below show.
		press(DialogInterface.BUTTON_NEGATIVE);
		row(list, 2).performClick();
		chooseTime(22, 30);
		row(list, 4).performClick();
		chooseOnly(0);
		row(list, 5).performClick();
		chooseTime(6, 0);
		editor.finish();
		settle();

		// Four lines: begin day 4, begin time 22:30, end day 0, end time 06:00, with hour 6 padded
		// to two digits.
		assertEquals("4\n22:30\n0\n06:00", ConditionPreferences.get(0).get("values"));
		assertEquals(app.getString(R.string.time_based_condition), text(row(tab(activity, 2), 0), R.id.line2));

		// Leaving before the stored condition has loaded changes nothing of it.
		openUnloaded(TimeBasedConditionActivity.class, (Long) ConditionPreferences.get(0).get("immutable-name")).finish();
		assertEquals("4\n22:30\n0\n06:00", ConditionPreferences.get(0).get("values"));
	}
}
