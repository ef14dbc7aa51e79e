/*
 * Lets the user choose the phone cells that make up a phone-type condition, either new or already
 * stored. On creation a background loader reads the stored condition's cells as checked rows, adds
 * unchecked neighbouring cells, removes duplicates, sorts them and fills the list. Only then does
 * the activity subscribe to the cell scanner, and each location change marks the current serving
 * cell and adds it if it is not listed. Finishing always writes the checked cells back to the
 * condition preferences while holding their lock.
 */
package com.briravex.accountssyncprofiler.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.NeighboringCellInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briravex.accountssyncprofiler.AdLoadedListener;
import com.briravex.accountssyncprofiler.AdsUtilities;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences;
import com.briravex.accountssyncprofiler.scanners.PhoneCellScanner;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedSemaphore;
import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.TwoLinesListItemWithCheckBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PhoneCellConditionActivity extends AppCompatActivity implements PhoneCellScanner.OnPhoneCellScannedEvent {
	public static final long NO_CONDITION_IDENTIFIER = 0;
	public static final String CONDITION_IMMUTABLE_NAME = "immutable-name";
	
	/**
	 * The loader reference is static, so onDestroy can cancel a running load; the task clears it
	 * when it ends, but only if it is still the current one.
	 */
	private static PhoneCellConditionLoader iPhoneCellConditionLoader = null;
	
	private EnhancedArrayAdapter iAdapter;
	/**
	 * Holds at most one entry, the current serving cell as "cid.lac", which rows compare against
	 * to show their mark.
	 */
	private List<String> iActiveCells = new ArrayList<String>();
	private long iConditionIdentifier;
	/**
	 * A single permit that initializeView takes with tryAcquire; when none is free the row hides
	 * its mark instead of waiting.
	 */
	private EnhancedSemaphore iSemaphore = new EnhancedSemaphore(1);
	
	@Override
	protected void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		setContentView(R.layout.list_container);
		((TextView) findViewById(R.id.no_items_found)).setText(getString(R.string.no_cells_found));
		iAdapter = new EnhancedArrayAdapter(this, new int[] { R.layout.condition_selection_list_item });
		((ListView) findViewById(R.id.list)).setAdapter(iAdapter);
		((ListView) findViewById(R.id.list)).setEmptyView(findViewById(R.id.no_items_found));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		// A missing extra yields NO_CONDITION_IDENTIFIER, which means a new condition is created
		// when the screen is finished.
		iConditionIdentifier = getIntent().getLongExtra(CONDITION_IMMUTABLE_NAME, NO_CONDITION_IDENTIFIER);
		(iPhoneCellConditionLoader = new PhoneCellConditionLoader()).execute();
		LogUtilities.show(this, "Class created");
		AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
	}

	@Override
	protected void onDestroy() {
		AdsUtilities.destroyAds(this);
		// Cancelling makes the task skip its onPostExecute work, so it does not fill the adapter
		// or subscribe the destroyed activity to the scanner.
		if (iPhoneCellConditionLoader != null) iPhoneCellConditionLoader.cancel(true);
		PhoneCellScanner.removeListener(this);
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
	}

	@Override
	protected void onPause() {
		AdsUtilities.pauseAds(this);
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}

	/**
	 * Collects the first line of every checked row and saves them as the condition's values; the
	 * preferences lock is held from the lookup through the replace.
	 */
	private void synchronizePhoneCellCondition() {
		HashMap<String,Object> condition = null;
		List<String> cells = new ArrayList<String>();
		for (int i = 0, j = iAdapter.getCount(); i < j; i++) {
			PhoneCellConditionListItem item = (PhoneCellConditionListItem) iAdapter.getItem(i);
			if (item.isChecked()) cells.add(item.getLine1());
		}
		UserDataPreferences.ConditionPreferences.lock();
		try {
			if (iConditionIdentifier != NO_CONDITION_IDENTIFIER) {
				// The condition being edited no longer exists, so the message is shown and nothing
				// is saved.
				if ((condition = UserDataPreferences.ConditionPreferences.get(iConditionIdentifier)) == null) {
					throw new Exception(getString(R.string.condition_dont_exists));
				}
			}
			// An empty message means there is nothing to save and nothing to report
			if (cells.isEmpty()) throw new Exception("");
			if (condition == null) {
				condition = new HashMap<String,Object>();
				// A new condition gets a fresh key before its other fields are filled in.
				condition.put(UserDataPreferences.ConditionPreferences.IMMUTABLE_NAME_KEY, UserDataPreferences.ConditionPreferences.getNewKey());
			}
			condition.put("type", "phone");
			// Old values are removed before the new list is stored, so cells that are no longer
			// checked do not remain.
			condition.remove("values");
			if (!cells.isEmpty()) {
				condition.put("values", ListUtilities.getString(cells));
				if (iConditionIdentifier == NO_CONDITION_IDENTIFIER) {
					// Only new conditions get a default name, built from the first checked cell in
					// list order; with rows "1234.56" and "789.10" both checked, the name is
					// formed from "1234.56".
					condition.put(UserDataPreferences.ConditionPreferences.CONDITION_NAME_KEY, getString(R.string.near_to, cells.get(0)));
				}
			}
			UserDataPreferences.ConditionPreferences.replace(condition);
		} catch (Exception e) {
			// Exceptions with an empty message, such as the one for no checked cells, end the save
			// without a toast.
			if ((e.getMessage() != null) && (e.getMessage().length() > 0)) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				LogUtilities.show(this, e);
			}
		}
		// The unlock comes after the catch, so it runs after a successful save as well as after a
		// reported or silent exception.
		UserDataPreferences.ConditionPreferences.unlock();
	}
	
	@Override
	public void finish() {
		// Every way out through finish, including the up button, saves the selection before the
		// activity closes.
		synchronizePhoneCellCondition();
		super.finish();
	}

	@Override
	public synchronized void onCellLocationChanged(int cid, int lac) {
		boolean found = false;
		String cell;
		// For example, cid 1234 and lac 56 give "1234.56", the same format the loader uses for
		// neighbouring cells.
		cell = String.format("%d.%d", cid, lac);
		iActiveCells.clear();
		iActiveCells.add(cell);
		for (int i = 0, j = iAdapter.getCount(); i < j; i++) {
			if (((PhoneCellConditionListItem) iAdapter.getItem(i)).getLine1().equals(cell)) {
				found = true;
				break;
				
			}
		}
		// A serving cell that is not listed yet is added unchecked, so the user can pick it.
		if (!found) iAdapter.add(new PhoneCellConditionListItem(iAdapter, cell, null, false));
		// A listed cell only needs its rows redrawn, so the marks follow the new serving cell.
		else iAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSignalStrengthChanged(int new_level) {
	}
	
	private class PhoneCellConditionLoader extends AsyncTask<Void,Void,Void> {
		private List<PhoneCellConditionListItem> iItems = new ArrayList<PhoneCellConditionListItem>();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialogViewer.show(PhoneCellConditionActivity.this, R.string.loading_data);
		}
		
		private HashMap<String,Object> getStoredConditionSettings() {
			HashMap<String,Object> condition;
			UserDataPreferences.ConditionPreferences.lock();
			condition = UserDataPreferences.ConditionPreferences.get(iConditionIdentifier);
			UserDataPreferences.ConditionPreferences.unlock();
			return condition;
		}
		
		private void loadConditionSettings() {
			if (iConditionIdentifier != NO_CONDITION_IDENTIFIER) {
				HashMap<String,Object> condition;
				if ((condition = getStoredConditionSettings()) != null) {
					List<String> cells = ListUtilities.getStrings((String) condition.get("values"));
					Iterator<String> iterator = cells.iterator();
					while (iterator.hasNext()) {
						String cell = iterator.next();
						// Cells read from the stored condition start checked, since they are the
						// condition's current selection.
						iItems.add(new PhoneCellConditionListItem(iAdapter, cell, null, true));
					}
				}
			}
		}
		
		private void loadNeighboringCells() {
			List<NeighboringCellInfo> neighboring_cells = PhoneCellScanner.getNeighboringCells(getBaseContext());
			if (neighboring_cells != null) {
				Iterator<NeighboringCellInfo> iterator = neighboring_cells.iterator();
				while (iterator.hasNext()) {
					NeighboringCellInfo neighboring_cell = iterator.next();
					boolean found = false;
					int cid = neighboring_cell.getCid(), lac = neighboring_cell.getLac();
					// Neighbours whose cid or lac is zero or negative are skipped.
					if  ((cid > 0) && (lac > 0)) {
						String cell = String.format("%d.%d", cid, lac);
						// A neighbour that is already stored is not added again, so the checked
						// stored row is kept.
						for (int i = 0, j = iItems.size(); i < j; i++) {
							if (cell.equals(iItems.get(i).getLine1())) {
								found = true;
								break;
							}
						}
						if (!found) iItems.add(new PhoneCellConditionListItem(iAdapter, cell, null, false));
					}
				}
			}
		}
		
		private void sortCells() {
			// Sorting is by text, ignoring case, so "12.3" comes before "9.1" because '1' sorts
			// before '9'.
			if (!iItems.isEmpty()) Collections.sort(iItems, new PhoneCellConditionsComparator());
		}

		@Override
		protected Void doInBackground(Void... v) {
			LogUtilities.show(this, "Starting async task");
			loadConditionSettings();
			loadNeighboringCells();
			sortCells();
			LogUtilities.show(this, "Async task ended");
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			if (!isCancelled()) {
				// The scanner listener is added only after the rows are loaded, so location
				// changes are checked against the full list.
				iAdapter.reload(iItems);
				PhoneCellScanner.addListener(PhoneCellConditionActivity.this, PhoneCellConditionActivity.this, true, false);
				ProgressDialogViewer.dismiss();
			}
			// Clears the static reference only if no newer loader has replaced it.
			if (iPhoneCellConditionLoader == this) iPhoneCellConditionLoader = null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (iPhoneCellConditionLoader == this) iPhoneCellConditionLoader = null;
			ProgressDialogViewer.dismiss();
		}
		
		private class PhoneCellConditionsComparator implements Comparator<PhoneCellConditionListItem> {
			@Override
			public int compare(PhoneCellConditionListItem item1, PhoneCellConditionListItem item2) {
				return item1.getLine1().compareToIgnoreCase(item2.getLine1());
			}
		}
	}
	
	private class PhoneCellConditionListItem extends TwoLinesListItemWithCheckBox {
		public PhoneCellConditionListItem(EnhancedArrayAdapter adapter, String line1, String line2, boolean checked) {
			super(adapter, line1, line2, true, checked);
		}

		@Override
		public int getLayout() {
			return R.layout.condition_selection_list_item;
		}
		
		@Override
		public void initializeView(Context context, View view, int position) {
			super.initializeView(context, view, position);
			// The row shows its mark only when it is the current serving cell in iActiveCells.
			if (iSemaphore.tryAcquire()) {
				view.findViewById(R.id.mark).setVisibility(iActiveCells.contains(getLine1()) ? View.VISIBLE : View.INVISIBLE);
				iSemaphore.release();
			} else view.findViewById(R.id.mark).setVisibility(View.INVISIBLE);
		}
		
	}
}
