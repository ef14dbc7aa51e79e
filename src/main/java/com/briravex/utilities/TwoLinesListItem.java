/*
 * Represents one row of an EnhancedArrayAdapter list that shows two text lines. It can hide the
 * second line when it is empty and can report row clicks to a listener. Every constructor funnels
 * into the first one. initializeView copies the stored text onto a row view and records its
 * position, and the setters change the text and normally ask for a refresh.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.briravex.accountssyncprofiler.R;

public class TwoLinesListItem extends EnhancedListItem implements View.OnClickListener{
	private int iLayout = R.layout.two_lines_list_item;
	private String iLine1, iLine2;
	private final boolean iHideIfEmptyLine2;
	private final OnTwoLinesListItemClicked iListener;
	/**
	 * Position passed to the latest initializeView call; stays 0 until a view has been bound.
	 */
	private int iPosition;
	
	public TwoLinesListItem (EnhancedArrayAdapter adapter, String line1, String line2, boolean hide_if_empty_line2, OnTwoLinesListItemClicked listener) {
		super(adapter);
		iLine1 = line1;
		iLine2 = line2;
		iHideIfEmptyLine2 = hide_if_empty_line2;
		iListener = listener;
	}
	
	public TwoLinesListItem (EnhancedArrayAdapter adapter, String line1, String line2, boolean hide_if_empty_line2) {
		this(adapter, line1, line2, hide_if_empty_line2, null);
	}
	
	/**
	 * A resource id of 0 becomes a null line, which is displayed as empty text; any other id is
	 * resolved to its string through the adapter's context.
	 */
	public TwoLinesListItem (EnhancedArrayAdapter adapter, int line1, int line2, boolean hide_if_empty_line2, OnTwoLinesListItemClicked listener) {
		this(adapter, (line1 == 0 ? null : adapter.getContext().getString(line1)), (line2 == 0 ? null : adapter.getContext().getString(line2)), hide_if_empty_line2, listener);
	}
	
	public TwoLinesListItem (EnhancedArrayAdapter adapter, int line1, int line2, boolean hide_if_empty_line2) {
		this(adapter, line1, line2, hide_if_empty_line2, null);
	}
	
	public TwoLinesListItem (EnhancedArrayAdapter adapter, String line1, String line2, OnTwoLinesListItemClicked listener) {
		this(adapter, line1, line2, false, listener);
	}
	
	public TwoLinesListItem (EnhancedArrayAdapter adapter, String line1, String line2) {
		this(adapter, line1, line2, (OnTwoLinesListItemClicked) null);
	}
	
	public TwoLinesListItem (EnhancedArrayAdapter adapter, int line1, int line2, OnTwoLinesListItemClicked listener) {
		this(adapter, (line1 == 0 ? null : adapter.getContext().getString(line1)), (line2 == 0 ? null : adapter.getContext().getString(line2)), listener);
	}
	
	public TwoLinesListItem (EnhancedArrayAdapter adapter, int line1, int line2) {
		this(adapter, line1, line2, (OnTwoLinesListItemClicked) null);
	}
	
	@Override
	public int getLayout() { return iLayout; }
	public void setLayout(int layout) { iLayout = layout; }
	
	@Override
	public void initializeView(Context context, View view, int position) {
		((TextView) view.findViewById(android.support.v4.R.id.line1)).setText((iLine1 == null ? "" : iLine1));
		((TextView) view.findViewById(R.id.line2)).setText((iLine2 == null ? "" : iLine2));
		// Null and zero-length second lines both count as empty, so with the flag set the line is
		// collapsed (GONE) rather than left as a blank gap; without the flag its visibility is not
		// touched.
		if (iHideIfEmptyLine2) ((TextView) view.findViewById(R.id.line2)).setVisibility(((iLine2 != null) && (iLine2.length()!= 0) ? View.VISIBLE : View.GONE));
		// Without a listener no click handler is installed on the row.
		if (iListener != null) view.setOnClickListener(this);
		iPosition = position;
	}
	
	@Override
	public void onClick(View v) {
		if (iListener != null) iListener.onTwoLinesListItemClicked(this);
	}
	
	public void setLine1(String line1) { setLine1(line1, false); }
	/**
	 * When the current line is null the new value is always stored and a refresh requested, even
	 * if it is also null; otherwise an equal string changes nothing. Passing true stores the value
	 * but leaves the refresh to the caller.
	 */
	public void setLine1(String line1, boolean inhibite_adapter_notification) {
		if ((iLine1 == null) || (! iLine1.equals(line1))) {
			iLine1 = line1;
			if (! inhibite_adapter_notification) notifyDataSetChanged();
		}
	}
	public String getLine1() { return iLine1; }
	
	public void setLine2(String line2) { setLine2(line2, false); }
	public void setLine2(String line2, boolean inhibite_adapter_notification) {
		if ((iLine2 == null) || (! iLine2.equals(line2))) {
			iLine2 = line2;
			if (! inhibite_adapter_notification) notifyDataSetChanged();
		}
	}
	public String getLine2() { return iLine2; }
	
	/**
	 * Only reflects the row this item was last bound to.
	 */
	public int getPosition() { return iPosition; }

	public interface OnTwoLinesListItemClicked {
		public void onTwoLinesListItemClicked(TwoLinesListItem item);
	}

}
