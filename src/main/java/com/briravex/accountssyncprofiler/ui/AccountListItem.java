/*
 * A list row for one account that shows its icon and name, plus a text line and a green or grey
 * sync icon chosen from the enabled flag. update() derives both from that flag. setEnabled reruns
 * it and refreshes the adapter only when the flag actually changes. Clicking a row reports its
 * adapter position to the optional listener.
 */
package com.briravex.accountssyncprofiler.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.briravex.accountssyncprofiler.R;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.TwoLinesListItem;

public class AccountListItem extends TwoLinesListItem implements View.OnClickListener {
	public interface OnAccountListItemClickListener {
		void onAccountListItemClick(int position);
	}
	
	private final Drawable iIcon;
	private Drawable iStateIcon;
	private boolean iEnabled;
	private final OnAccountListItemClickListener iListener;
	
	public AccountListItem(EnhancedArrayAdapter adapter, String name, Drawable icon, boolean enabled, OnAccountListItemClickListener listener) {
		// The second line starts empty and is filled in by update() just below.
		super(adapter, name, "");
		iIcon = icon;
		iEnabled = enabled;
		iListener = listener;
		update();
	}

	private void update() {
		setLine2(getContext().getString(iEnabled ? R.string.synchronization_is_activated : R.string.synchronization_is_deactivated));
		// Below API 22 the one-argument getDrawable is used. Later versions call the overload that
		// takes a Theme, passing null.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
			iStateIcon = getContext().getResources().getDrawable(iEnabled ? R.drawable.ic_sync_green_holo : R.drawable.ic_sync_grey_holo);
		else
			iStateIcon = getContext().getResources().getDrawable(iEnabled ? R.drawable.ic_sync_green_holo : R.drawable.ic_sync_grey_holo, null);
	}
	
	@Override
	public int getLayout() {
		return R.layout.account_list_item;
	}
	
	@Override
	public void initializeView(Context context, View view, int position) {
		super.initializeView(context, view, position);
		((ImageView) view.findViewById(R.id.icon)).setImageDrawable(iIcon);
		((ImageView) view.findViewById(R.id.state)).setImageDrawable(iStateIcon);
		// The tag is set on every bind, so a recycled view always carries the position it was last
		// bound to, and onClick reads that.
		view.setTag(Integer.valueOf(position));
		view.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		// With no listener, clicks are ignored.
		if (iListener != null) iListener.onAccountListItemClick(((Integer) view.getTag()).intValue());
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		if (iEnabled != enabled) {
			iEnabled = enabled;
			update();
			iAdapter.notifyDataSetChanged();
		}
	}
}
