/*
 * Shows a titled list of labelled integer values in an AlertDialog and lets the user pick one
 * value with radio buttons or several with check boxes. The constructors pair each description
 * with the value at the same index and mark the rows whose value is in the initial selection, and
 * init builds the inner adapter from these pairs. The adapter keeps checked state in its item
 * objects, not in the row views, and redraws rows from that state. After each change it calls back
 * into the dialog, which enables the positive button only while some item is checked.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.briravex.accountssyncprofiler.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListSelectionDialog extends AlertDialog {
	private ListViewAdapter iAdapter;
	
    private ListSelectionDialog(final Context context) {
    	// Before Lollipop the dialog uses the Holo light dialog theme and a transparent window
    	// background; on newer releases it uses the app's own dialog style.
    	super(context, (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog));
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    
    public ListSelectionDialog(final Context context, final String title, final List<String> descriptions, final List<Integer> values, final List<Integer> selection) {
    	this(context);
    	init(title, descriptions, values, true, selection);
    }
    
    public ListSelectionDialog(final Context context, final String title, final List<String> descriptions, final List<Integer> values, final Integer selected) {
    	this(context);
    	// Single-choice form: the one selected value is wrapped in a list, so only rows whose
    	// value equals it start checked.
    	init(title, descriptions, values, false, Arrays.asList(selected));
    }
    
    public ListSelectionDialog(final Context context, final String title, final String[] descriptions, final Integer[] values, final Integer[] selection) {
    	this(context, title, Arrays.asList(descriptions), Arrays.asList(values), Arrays.asList(selection));
    }
    
    public ListSelectionDialog(final Context context, final String title, final String[] descriptions, final Integer[] values, final Integer selection) {
    	this(context, title, Arrays.asList(descriptions), Arrays.asList(values), selection);
    }
    
    @SuppressLint("InflateParams")
    private void init(final String title, final List<String> descriptions, final List<Integer> values, final boolean is_multiselect, final List<Integer> selection) {
    	View layout = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog, null);
		setTitle(title);
		iAdapter = new ListViewAdapter(getContext(), is_multiselect);
		// Walks values by index and reads the description at the same index, so descriptions needs
		// at least values.size() entries. A row starts checked when selection contains its value:
		// values [1,2,3] with selection [2] checks only the second row.
		for (int i = 0; i < values.size(); i++) {
			iAdapter.add(new ListViewItem(descriptions.get(i), values.get(i), selection.contains(values.get(i))));
		}
		((ListView)layout.findViewById(R.id.list)).setAdapter(iAdapter);
		setView(layout);
	}
    
    private void onSelectionChange() {
    	// Enables the positive button only while checkExists finds a checked item, so clearing the
    	// last check in multi-select mode disables it.
    	getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(iAdapter.checkExists());
    }
    
    public List<Integer> getSelection() {
    	return iAdapter.getSelection();
    }
    
    public int getSelected() {
    	List<Integer> selection = getSelection();
    	// Returns the first checked value in list order, or the first row's value when nothing is
    	// checked; with values [5,7] and none checked it gives 5.
    	return (selection.isEmpty() ? iAdapter.getItem(0).getValue() : selection.get(0));
    }
    
    private class ListViewAdapter extends ArrayAdapter<ListViewItem> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    	private final boolean iMultiSelect;
		
		ListViewAdapter(final Context context, final boolean accept_multi_select) {
        	super(context, 0, new ArrayList<ListViewItem>());
        	iMultiSelect = accept_multi_select;
        }
        
        @SuppressLint("InflateParams")
		private View getMultiSelectView(final int position, View convert_view, final ViewGroup parent) {
            ListViewItem item = getItem(position);
            
            if (convert_view == null) convert_view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog_item, null);
            
            ((TextView)convert_view.findViewById(R.id.description)).setText(item.getDescription());
            convert_view.findViewById(com.google.android.gms.R.id.radio).setVisibility(View.GONE);
            CheckBox check = (CheckBox)convert_view.findViewById(R.id.check);
            check.setVisibility(View.VISIBLE);
            // The listener is removed before setChecked so that rebinding a recycled row to
            // another item does not fire onCheckedChanged and write this item's state into the
            // row's previous item.
            check.setOnCheckedChangeListener(null);
            check.setChecked(item.isChecked());
            check.setOnCheckedChangeListener(this);
            
            // The position tag lets the shared listeners find the item behind either the box or
            // the whole row.
            check.setTag(position);
            
            convert_view.setTag(position);
            convert_view.setOnClickListener(this);
            
            return convert_view;
        }
        
        @SuppressLint("InflateParams")
		private View getSingleSelectView(final int position, View convert_view, final ViewGroup parent) {
            ListViewItem item = getItem(position);
            
            if (convert_view == null) convert_view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog_item, null);
            
            ((TextView)convert_view.findViewById(R.id.description)).setText(item.getDescription());
            // Single-choice rows reuse the same item layout, hiding the check box and showing the
            // radio button instead.
            convert_view.findViewById(R.id.check).setVisibility(View.GONE);
            RadioButton radio = (RadioButton)convert_view.findViewById(com.google.android.gms.R.id.radio);
            radio.setVisibility(View.VISIBLE);
            radio.setOnCheckedChangeListener(null);
            radio.setChecked(item.isChecked());
            radio.setOnCheckedChangeListener(this);
            
            radio.setTag(position);
            
            convert_view.setTag(position);
            convert_view.setOnClickListener(ListSelectionDialog.ListViewAdapter.this);
            
            return convert_view;
        }

        @Override
        public View getView(final int position, final View convert_view, final ViewGroup parent) {
        	return (iMultiSelect ? getMultiSelectView(position, convert_view, parent) : getSingleSelectView(position, convert_view, parent));
        }

		@Override
		public void onCheckedChanged(final CompoundButton button_view, final boolean is_checked) {
			// Multi-select boxes and any unchecking go straight to the item. A radio being checked
			// is routed through onClick so the previous choice is cleared too, which works because
			// the button's tag holds the same position as its row's tag.
			if (iMultiSelect || (! is_checked)) {
				ListViewItem item = getItem((Integer)button_view.getTag());
				item.setChecked(is_checked);
				onSelectionChange();
			} else {
				onClick(button_view);
			}
		}

		@Override
		public void onClick(final View view) {
			// Tapping a row that is already checked in single mode changes nothing, so a single
			// choice cannot be cleared by the user.
			ListViewItem item = getItem((Integer)view.getTag());
			if (iMultiSelect) {
				// In multi-select mode a tap flips the item, and notifyDataSetChanged then redraws
				// the boxes from the model.
				item.swapChecked();
				onSelectionChange();
				notifyDataSetChanged();
			} else if (! item.isChecked()) {
				// Single selection: uncheck the previously selected item first
				for (int i = 0; i < getCount(); i++) {
					ListViewItem other_item = getItem(i);
					if (other_item.isChecked()) {
						other_item.swapChecked();
						// Stops at the first checked item, since single mode keeps at most one
						// checked.
						break;
					}
				}
				item.swapChecked();
				onSelectionChange();
				notifyDataSetChanged();
			}
		}
		
		public List<Integer> getSelection() {
			// Collects checked values in row order, so the list is empty when nothing is checked.
			List<Integer> selection = new ArrayList<Integer>();
			for (int i = 0; i < getCount(); i++) {
				ListViewItem item = getItem(i);
				if (item.isChecked()) selection.add(item.getValue());
			}
			return selection;
		}

		public boolean checkExists() {
			for (int i = 0; i < getCount(); i++) {
				if (getItem(i).isChecked()) {
					return true;
				}
			}
			return false;
		}
    }
    
    /**
     * Pairs a label with its value; only the checked flag can change after construction.
     */
    private class ListViewItem {
        private final String iDescription;
        private final int iValue;
        private boolean iChecked;
        
        ListViewItem(String description, int value, boolean checked) {
            iDescription = description;
            iValue = value;
            iChecked = checked;
        }
        
        public String getDescription() { return iDescription; }
        public int getValue() { return iValue; }
        public boolean isChecked() { return iChecked; }
        public void setChecked(boolean checked) { iChecked = checked; }
        public void swapChecked() { iChecked = ! iChecked; }
    }
}
