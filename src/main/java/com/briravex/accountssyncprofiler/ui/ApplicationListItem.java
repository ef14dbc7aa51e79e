/*
 * A list row for an installed application that shows its label on line one and its package name on
 * line two. The icon is looked up once by package name on first bind and then cached. Clicks pass
 * the row's current position, read from the view tag, to an optional listener.
 */
package com.briravex.accountssyncprofiler.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.briravex.accountssyncprofiler.R;
import com.briravex.dialogs.ApplicationsSelectionDialog;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.TwoLinesListItem;

public class ApplicationListItem extends TwoLinesListItem implements View.OnClickListener {
	public interface OnApplicationListItemClickListener {
		void onApplicationListItemClick(int position);
	}
	
	private Drawable iIcon = null;
	private final OnApplicationListItemClickListener iListener;
	
	public ApplicationListItem(EnhancedArrayAdapter adapter, String package_label, String package_name, OnApplicationListItemClickListener listener) {
		super(adapter, package_label, package_name);
		iListener = listener;
	}
	
	@Override
	public int getLayout() {
		return R.layout.application_list_item;
	}

	@Override
	public void initializeView(Context context, View view, int position) {
		super.initializeView(context, view, position);
		// The lookup happens only on the first bind. Later binds of this item reuse the cached
		// drawable.
		if (iIcon == null) iIcon = ApplicationsSelectionDialog.getApplicationIcon(context, getLine2());
		((ImageView) view.findViewById(R.id.icon)).setImageDrawable(iIcon);
		view.setTag(Integer.valueOf(position));
		view.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (iListener != null) iListener.onApplicationListItemClick(((Integer) view.getTag()).intValue());
	}

	/**
	 * Line two holds the package name given to the constructor.
	 */
	public String getPackageName() {
		return getLine2();
	}
}
