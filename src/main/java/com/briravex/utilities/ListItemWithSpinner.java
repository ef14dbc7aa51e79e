/*
 * Shows a list row made of an optional description label and a spinner whose entries come from a
 * key-to-label map. The constructor copies the map into two parallel lists, so the key and label
 * at any index belong together, and records the index of the preselected key. Each time the row's
 * view is bound, initializeView attaches the one shared spinner adapter, restores the stored index
 * and registers this object as the selection listener. A selection updates the stored index and
 * then calls the optional callback, which can read the new choice through getSelected or
 * getSelectedValue.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.briravex.accountssyncprofiler.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListItemWithSpinner extends EnhancedListItem implements AdapterView.OnItemSelectedListener{
	private final String iDescription;
	private final List<String> iKeys;
	private final List<String> iValues;
	private int iPosition;
	private EnhancedSpinnerAdapter iAdapter;
	private final OnSpinnerItemSelected iListener;
	
	public ListItemWithSpinner (final EnhancedArrayAdapter adapter, final String description, final HashMap<String, String> items, final String selected, final OnSpinnerItemSelected listener) {
		super (adapter);
		iDescription = description;
		iKeys = new ArrayList<String> ();
		iValues = new ArrayList<String> ();
		iPosition = 0;
		// Entries follow HashMap iteration order, so the spinner order is not the order the map
		// was filled in; a selected key that is null or absent leaves the index at 0, the first
		// entry.
		for (String key : items.keySet()) {
			iKeys.add(key);
			iValues.add(items.get(key));
			if (key.equals(selected)) iPosition = iKeys.size() - 1;
		}
		iAdapter = new EnhancedSpinnerAdapter(getContext(), iValues, R.layout.simple_spinner_item, R.layout.simple_spinner_dropdown_item);
		iListener = listener;
	}

	public ListItemWithSpinner (final EnhancedArrayAdapter adapter, int description, final HashMap<String, String> items, final String selected, final OnSpinnerItemSelected listener) {
		// A description of 0 means no label; any other value is resolved as a string resource.
		this (adapter, description == 0 ? null : adapter.getContext().getString(description), items, selected, listener);
	}
	
	@Override public int getLayout() { return R.layout.list_item_with_spinner; }
	
	@Override
	public void initializeView (final Context context, final View view, int index) {
		// The label is hidden when there is no description, so the spinner fills the row.
		if (iDescription != null) ((TextView) view.findViewById(android.support.v4.R.id.line1)).setText(iDescription);
		((TextView) view.findViewById(android.support.v4.R.id.line1)).setVisibility(iDescription == null ? View.GONE : View.VISIBLE);
		((Spinner) view.findViewById(R.id.spinner)).setAdapter(iAdapter);
		((Spinner) view.findViewById(R.id.spinner)).setSelection(iPosition);
		((Spinner) view.findViewById(R.id.spinner)).setOnItemSelectedListener(this);
	}

	@Override public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		// The index is stored before the callback runs, so the callback sees the new key.
		iPosition = position;
		if (iListener != null) iListener.onSpinnerItemSelected(this);
	}

	@Override public void onNothingSelected(AdapterView<?> parent) {}
	
	public String getKey(int position) { return iKeys.get(position); }
	/**
	 * The range check returns null for an empty map, where index 0 has no entry.
	 */
	public String getSelected() { return ((iPosition >= 0) && (iPosition < iKeys.size())) ? iKeys.get(iPosition) : null; }
	
	public String getValue(int position) { return iValues.get(position); }
	public String getSelectedValue() { return ((iPosition >= 0) && (iPosition < iValues.size())) ? iValues.get(iPosition) : null; }

	public interface OnSpinnerItemSelected {
		public abstract void onSpinnerItemSelected (final ListItemWithSpinner item);
	}

}
