/*
 * Builds a rule in RuleEditionActivity from the main screen's tab at index 1. The operator spinner
 * is set to the and entry, every row of the conditions dialog is clicked, and the wifi row is
 * reversed from its menu. The profile dialog's rows are clicked the same way, which with one
 * profile picks Quiet. On finishing, the rule stores type all, its conditions and the profile id
 * as action. It is then listed, survives an unloaded open, and is renamed and deleted from its row
 * menu. open builds and idles an editor for a given id.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences.RulePreferences;
import com.briravex.accountssyncprofiler.ui.MainActivity;
import com.briravex.accountssyncprofiler.ui.RuleEditionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** Job 13: a rule's operator, conditions (one reversed) and profile; listed, renamed, deleted. */
public class RuleEditionTest extends AppTest {
	/**
	 * REVERSE_LOGIC belongs to the editor's condition row menu, while RENAME and DELETE belong to
	 * the main screen's rule row menu.
	 */
	private static final int REVERSE_LOGIC = 2002;
	private static final int RENAME = 3002, DELETE = 3003;

	/**
	 * Idles so the dialog opened by the previous click is shown, clicks each row of its list once,
	 * then accepts.
	 */
	private static void checkAllRows() {
		idle();
		ListView rows = (ListView) dialog().findViewById(R.id.list);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) row(rows, i).performClick();
		accept();
	}

	private RuleEditionActivity open(long id) {
		RuleEditionActivity editor = Robolectric.buildActivity(RuleEditionActivity.class, new Intent(app, RuleEditionActivity.class).putExtra(RuleEditionActivity.RULE_IMMUTABLE_NAME, id)).setup().get();
		idle();
		return editor;
	}

	@Test
	public void aRuleIsEditedSavedListedRenamedAndDeleted() {
		long quiet = addProfile("Quiet", false);
		long battery = addCondition("Low battery", "battery", "-,20");
		long wifi = addCondition("Office", "wifi", "Office");
		MainActivity activity = startMain();
		tab(activity, 1);
		activity.findViewById(R.id.add_item).performClick();
		idle();
		RuleEditionActivity editor = next(activity, RuleEditionActivity.class).get();
		ListView list = (ListView) editor.findViewById(R.id.list);

		// Row 1 holds the operator spinner, and the and entry is found by comparing each adapter
		// item with its label, so the entries' order does not matter.
		Spinner operator = (Spinner) row(list, 1).findViewById(R.id.spinner);
		for (int i = 0; i < operator.getAdapter().getCount(); i++)
			if (app.getString(R.string.conditions_operators_type_and).equals(operator.getAdapter().getItem(i))) operator.setSelection(i);
		idle();
		// Compares the closed view and the drop-down view of position 0: the closed one must have
		// less top padding.
		assertTrue("the chosen operator shows compact, the list open roomy", operator.getAdapter().getView(0, null, operator).getPaddingTop() < operator.getAdapter().getDropDownView(0, null, operator).getPaddingTop());
		// Row 3 opens the conditions dialog; the chosen conditions then appear from row 4 on, and
		// the check below shows row 4 is the wifi one.
		row(list, 3).performClick();
		checkAllRows();
		rowMenu(editor, list, 4, REVERSE_LOGIC);
		assertEquals(app.getString(R.string.no_near_to_wireless_condition), text(row(list, 4), R.id.line2));
		// The last row opens the profile dialog; with one stored profile, clicking all its rows
		// selects Quiet.
		row(list, list.getAdapter().getCount() - 1).performClick();
		checkAllRows();
		editor.finish();
		settle();

		HashMap<String, Object> rule = RulePreferences.get(0);
		long id = (Long) rule.get("immutable-name");
		// The and operator is stored as type "all".
		assertEquals("all", rule.get("type"));
		// If battery were 1 and wifi 2, this would read "1\n-2": the reversed condition keeps its
		// minus prefix.
		assertEquals(battery + "\n-" + wifi, rule.get("conditions"));
		assertEquals(quiet, rule.get("action"));
		ListView tab = tab(activity, 1);
		assertEquals(app.getString(R.string.unnamed_rule), text(row(tab, 0), R.id.line1));
		assertEquals(app.getString(R.string.activates_profile, "Quiet"), text(row(tab, 0), R.id.line2));
		// Leaving before the rule has loaded changes nothing of it.
		openUnloaded(RuleEditionActivity.class, id).finish();
		assertEquals(battery + "\n-" + wifi, RulePreferences.get(id).get("conditions"));
		assertEquals(quiet, RulePreferences.get(id).get("action"));

		rename(activity, tab, 0, RENAME, "Low power");
		assertEquals("Low power", RulePreferences.get(id).get("name"));
		rowMenu(activity, tab, 0, DELETE);
		accept();
		assertNull(RulePreferences.get(id));
		// A rule deleted meanwhile opens empty; leaving says it is gone.
		open(id).finish();
		assertEquals(app.getString(R.string.rule_dont_exists), ShadowToast.getTextOfLatestToast());
	}
}
