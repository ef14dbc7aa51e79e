/*
 * Shows one rule as a two-line row whose mark is visible only while MainService reports the rule
 * active. A tap on the row reports the rule id to the listener, while a tap on the dropbox view or
 * a long press asks for the rule's context menu with its id and name. With no listener, taps do
 * nothing.
 */
package com.briravex.accountssyncprofiler.ui;

import android.content.Context;
import android.view.View;

import com.briravex.accountssyncprofiler.MainService;
import com.briravex.accountssyncprofiler.R;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.TwoLinesListItem;

public class RuleListItem extends TwoLinesListItem implements View.OnClickListener, View.OnLongClickListener {
	private final long iId;
	private final String iName;
	private final OnRuleListItemEventsListener iListener;
	
	public interface OnRuleListItemEventsListener {
		void onRuleListItemClick(long id);
		void onRuleContextMenuNeeded(long id, String name);
	}
	
	public RuleListItem(EnhancedArrayAdapter adapter, long id, String name, String description, OnRuleListItemEventsListener listener) {
		super(adapter, name, description, true);
		iId = id; iName = name; iListener = listener;
	}

	@Override
	public int getLayout() {
		return R.layout.rule_list_item;
	}
	
	@Override
	public void initializeView(Context context, View view, int position) {
		super.initializeView(context, view, position);
		view.setOnClickListener(this);
		// Visibility is recomputed each time the row view is bound, so a redraw picks up a rule
		// that became active or inactive.
		view.findViewById(R.id.mark).setVisibility(MainService.isRuleActive(getContext(), iId) ? View.VISIBLE : View.INVISIBLE);
		view.findViewById(R.id.dropbox).setVisibility(View.VISIBLE);
		view.findViewById(R.id.dropbox).setOnClickListener(this);
		view.setOnLongClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (iListener != null) {
			if (view.getId() == R.id.dropbox) iListener.onRuleContextMenuNeeded(iId, iName);
			else iListener.onRuleListItemClick(iId);
		}
	}
	
	@Override
	public boolean onLongClick(View view) {
		if (iListener != null) iListener.onRuleContextMenuNeeded(iId, iName);
		// The long press is reported as consumed even when there is no listener.
		return true;
	}
}
