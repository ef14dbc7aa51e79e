/*
 * A condition row with a checkbox whose checked state is kept in the item, so each rebind of a
 * recycled view restores it. A row tap can only check the item, while a press on the box can also
 * uncheck it. Both paths store the new state and report the item to the optional listener.
 */
package com.briravex.accountssyncprofiler.ui;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.briravex.accountssyncprofiler.R;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.TwoLinesListItem;

public class SelecteableConditionListItem extends TwoLinesListItem implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	public interface OnConditionListItemChecked {
		public void onConditionListItemChecked(SelecteableConditionListItem profile);
	}
	
	private final long iConditionId;
	private boolean iChecked;
	private final OnConditionListItemChecked iListener;
	
	public SelecteableConditionListItem(EnhancedArrayAdapter adapter, long condition_id, String text, String description, boolean checked, OnConditionListItemChecked listener) {
		super(adapter, text, description, true);
		iConditionId = condition_id;
		iChecked = checked;
		iListener = listener;
	}
	
	@Override public int getLayout() { return R.layout.selecteable_condition_list_item; }

	@Override
	public void initializeView(Context context, View view, int position) {
		super.initializeView(context, view, position);
		CheckBox checkbox = (CheckBox) view.findViewById(R.id.radio);
		// The listener is attached before the state is set, so the next line arrives as a
		// non-pressed change, which only re-asserts iChecked and reports nothing.
		checkbox.setOnCheckedChangeListener(this);
		checkbox.setChecked(iChecked);
		checkbox.setTag(Integer.valueOf(position));
		view.setTag(Integer.valueOf(position));
		view.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (!iChecked) {
			setChecked(true);
			onCheckedChanged(iChecked, (Integer) view.getTag());
		}
	}
	
	protected void onCheckedChanged(boolean checked, int position) {
		iChecked = checked;
		if (iListener != null) iListener.onConditionListItemChecked(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean checked) {
		// Only a change made by the user's press counts; any other change falls through, and the
		// last line forces the box back to the stored state.
		if (view.isPressed()) onCheckedChanged(checked, (Integer) view.getTag());
		else if (iChecked != checked) view.setPressed(false);
		view.setChecked(iChecked);
	}
	
	public void setChecked(boolean checked) {
		iChecked = checked;
		iAdapter.notifyDataSetChanged();
	}
	
	public boolean isChecked() { return iChecked; }
	public long getConditionId() { return iConditionId; }
}
