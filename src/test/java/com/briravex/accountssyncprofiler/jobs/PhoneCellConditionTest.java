/*
 * Creates a phone cell condition from the main screen and checks the cell list in its editor.
 * moveToCell gives the shadowed telephony service a GSM location and idles. The newest row shows
 * the cell as cid.lac, and after moving away and back, the row of the serving cell carries a
 * visible mark. Clicking the second-last row and finishing stores the cell as the condition's
 * values, which the conditions tab then describes.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences.ConditionPreferences;
import com.briravex.accountssyncprofiler.ui.MainActivity;
import com.briravex.accountssyncprofiler.ui.PhoneCellConditionActivity;

import org.junit.Test;

import java.time.Duration;

/** Job 9: a phone cell condition over the current cell. */
public class PhoneCellConditionTest extends AppTest {
	@SuppressWarnings("deprecation")
	public static void moveToCell(Context context, int cid, int lac) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
		idle();
	}

	/**
	 * Runs main-looper tasks that fall due within the given time, for work posted with a delay.
	 */
	private static void idleFor(Duration time) { shadowOf(Looper.getMainLooper()).idleFor(time); }

	@Test
	public void theCurrentCellIsListedAsCidDotLacAndSaved() {
		MainActivity activity = startMain();
		PhoneCellConditionActivity editor = addConditionFromTab(activity, 4003, PhoneCellConditionActivity.class);
		moveToCell(app, 1234, 56);
		ListView list = (ListView) editor.findViewById(R.id.list);
		// Cid 1234 and lac 56 render as "1234.56": cid first, a dot, then lac.
		assertEquals("1234.56", text(row(list, list.getAdapter().getCount() - 1), R.id.line1));
		// Back in a listed cell, the mark follows the serving cell.
		moveToCell(app, 99, 7);
		moveToCell(app, 1234, 56);
		// The 100 ms wait lets delayed list updates run before the rows are searched.
		idleFor(Duration.ofMillis(100));
		View serving = null;
		// The serving row is found by its text among the child views actually laid out; if none
		// matches, serving stays null and the next line throws a NullPointerException.
		for (int i = 0; i < list.getChildCount(); i++) if ("1234.56".equals(text(list.getChildAt(i), R.id.line1))) serving = list.getChildAt(i);
		assertEquals(View.VISIBLE, serving.findViewById(R.id.mark).getVisibility());
		// The second-last adapter row is clicked, and the assert below expects it to store
		// "1234.56".
		row(list, list.getAdapter().getCount() - 2).performClick();
		editor.finish();
		settle();
		// Index 0 reads the first stored condition, the only one this test creates.
		assertEquals("1234.56", ConditionPreferences.get(0).get("values"));
		assertEquals(app.getString(R.string.connected_to_phone_cell_condition), text(row(tab(activity, 2), 0), R.id.line2));
	}
}
