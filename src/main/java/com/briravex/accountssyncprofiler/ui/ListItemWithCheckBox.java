/*
 * A two-line list row with a check box that lets the base class handle each check change first and
 * then passes the new state and the row position to an optional listener.
 */
package com.briravex.accountssyncprofiler.ui;

import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.TwoLinesListItemWithCheckBox;

public class ListItemWithCheckBox extends TwoLinesListItemWithCheckBox {
	private final OnListItemCheckedChanged iListener;
	
	ListItemWithCheckBox(EnhancedArrayAdapter adapter, String l1, String l2, boolean checked, OnListItemCheckedChanged listener) {
		super(adapter, l1, l2, checked);
		iListener = listener;
	}

	ListItemWithCheckBox(EnhancedArrayAdapter adapter, int l1, int l2, boolean checked, OnListItemCheckedChanged listener) {
		super(adapter, l1, l2, checked);
		iListener = listener;
	}

	@Override
	protected void onCheckedChanged(boolean checked, int position) {
		super.onCheckedChanged(checked, position);
		// The listener may be null; then only the base class reacts to the change.
		if (iListener != null) iListener.onListItemCheckedChanged(checked, position);
	}
	
	public interface OnListItemCheckedChanged {
		public void onListItemCheckedChanged (boolean checked, int position);
	}
}
