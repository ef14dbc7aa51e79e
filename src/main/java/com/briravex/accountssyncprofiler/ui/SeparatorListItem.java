/*
 * A section header that shows its text in upper case. A clickable icon is visible only when a
 * listener is given, and its taps go to that listener. The resource-id constructors treat 0 as no
 * text, which the main constructor turns into an empty string.
 */
package com.briravex.accountssyncprofiler.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briravex.accountssyncprofiler.R;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;

public class SeparatorListItem extends EnhancedListItem implements View.OnClickListener {
	public interface OnSeparatorListItemEventsListener {
		public void onSeparatorItemClick(SeparatorListItem item);
	}
	
	private String iText;
	private final OnSeparatorListItemEventsListener iListener;
	
	SeparatorListItem(EnhancedArrayAdapter adapter, String text, OnSeparatorListItemEventsListener listener) {
		super(adapter);
		iText = (text == null) ? "" : text;
		iListener = listener;
	}
	
	SeparatorListItem(EnhancedArrayAdapter adapter, String text) {
		this(adapter, text, null);
	}
	
	SeparatorListItem(EnhancedArrayAdapter adapter, int text, OnSeparatorListItemEventsListener listener) {
		this(adapter, (text == 0) ? null : adapter.getContext().getResources().getString(text), listener);
	}
	
	SeparatorListItem(EnhancedArrayAdapter adapter, int text) {
		this(adapter, (text == 0) ? null : adapter.getContext().getResources().getString(text));
	}

	@Override public int getLayout() { return R.layout.separator_list_item; }

	@Override
	public void initializeView(Context context, View view, int position) {
		((TextView) view.findViewById(R.id.text)).setText(iText.toUpperCase());
		((ImageView) view.findViewById(R.id.dropbox)).setVisibility(iListener != null ? View.VISIBLE : View.GONE);
		((ImageView) view.findViewById(R.id.dropbox)).setOnClickListener(this);
	}
	
	public void setText(String text) {
		// The list is refreshed only when the text actually changes, so setting an equal value
		// causes no redraw.
		if ((iText == null) || (! iText.equals(text))) {
			iText = text;
			notifyDataSetChanged();
		}
	}

	/**
	 * The item always reports itself disabled; taps reach the listener only through the icon wired
	 * up in initializeView.
	 */
	@Override public boolean isEnabled() { return false; }

	@Override
	public void onClick(View view) {
		if (iListener != null) iListener.onSeparatorItemClick(this);
	}
}
