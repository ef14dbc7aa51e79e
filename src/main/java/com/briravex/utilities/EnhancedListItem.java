/*
 * Base row model for EnhancedArrayAdapter. Subclasses name a layout and bind a possibly recycled
 * view, while the base holds the owning adapter and the enabled flag the adapter reports for each
 * position.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.View;

public abstract class EnhancedListItem {
	protected EnhancedArrayAdapter iAdapter;
	private boolean iEnabled;

	protected EnhancedListItem(EnhancedArrayAdapter adapter) {
		iAdapter = adapter;
		iEnabled = true;
	}

	protected Context getContext() { return iAdapter.getContext(); }
	
	public boolean isEnabled() { return iEnabled; }
	
	public void setEnabled(boolean enabled) { iEnabled = enabled; }
	
	public abstract int getLayout();
	public abstract void initializeView(Context context, View convertView, int position);

	/**
	 * Lets subclasses make the list rebind its rows after their state changes.
	 */
	protected void notifyDataSetChanged() { iAdapter.notifyDataSetChanged(); }
}
