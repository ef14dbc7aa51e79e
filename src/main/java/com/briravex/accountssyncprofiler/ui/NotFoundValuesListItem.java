/*
 * A two-line list row that is drawn like any other but can never be selected, because isEnabled
 * always returns false.
 */
package com.briravex.accountssyncprofiler.ui;

import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.TwoLinesListItem;

public class NotFoundValuesListItem extends TwoLinesListItem {

	protected NotFoundValuesListItem(EnhancedArrayAdapter adapter, String line1, String line2, boolean hide_if_empty) {
		super(adapter, line1, line2, hide_if_empty);
	}

	protected NotFoundValuesListItem(EnhancedArrayAdapter adapter, int line1, int line2, boolean hide_if_empty) {
		// A resource id of 0 becomes a null line instead of a string lookup, and the rest of
		// construction goes through the String constructor.
		this(adapter, (line1 == 0 ? null : adapter.getContext().getString(line1)), (line2 == 0 ? null : adapter.getContext().getString(line2)), hide_if_empty);
	}

	protected NotFoundValuesListItem(EnhancedArrayAdapter adapter, String line1, String line2) {
		this(adapter, line1, line2, false);
	}
	
	protected NotFoundValuesListItem(EnhancedArrayAdapter adapter, int line1, int line2) {
		this(adapter, line1, line2, false);
	}

	@Override
	public boolean isEnabled() {
		return false;
	}
}
