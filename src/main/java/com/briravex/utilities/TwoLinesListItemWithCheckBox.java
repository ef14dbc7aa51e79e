/*
 * Extends the two-line row with a checkbox whose checked state is kept in this item rather than in
 * the view. Binding tags both the row and the box with the row position. A row tap toggles the
 * stored state, while the checkbox callback either accepts a user press or puts the box back to
 * the stored value.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.briravex.accountssyncprofiler.R;

public class TwoLinesListItemWithCheckBox extends TwoLinesListItem implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{
	private boolean iChecked;
	
	public TwoLinesListItemWithCheckBox (EnhancedArrayAdapter adapter, String line1, String line2, boolean hide_if_empty_line2, boolean checked) {
		super(adapter, line1, line2, hide_if_empty_line2);
		iChecked = checked;
	}
	
	public TwoLinesListItemWithCheckBox (EnhancedArrayAdapter adapter, String line1, String line2, boolean checked) {
		this(adapter, line1, line2, false, checked);
	}
	
	public TwoLinesListItemWithCheckBox (EnhancedArrayAdapter adapter, int line1, int line2, boolean checked) {
		this(adapter, (line1 == 0 ? null : adapter.getContext().getString(line1)), (line2 == 0 ? null : adapter.getContext().getString(line2)), checked);
	}
	
	@Override
	public int getLayout() { return R.layout.two_lines_list_item_with_checkbox; }
	
	@Override
	public void initializeView(Context context, View view, int position) {
		super.initializeView(context, view, position);
		((CheckBox) view.findViewById(R.id.checkbox)).setOnCheckedChangeListener(this);
		((CheckBox) view.findViewById(R.id.checkbox)).setChecked(iChecked);
		((CheckBox) view.findViewById(R.id.checkbox)).setTag(Integer.valueOf(position));
		// Read back in onClick to get the position; the row listener is set here because the
		// superclass was given no listener.
		view.setTag(Integer.valueOf(position));
		view.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		setChecked(! isChecked());
		onCheckedChanged(iChecked, ((Integer) v.getTag()).intValue());
	}
	
	/**
	 * Runs after each user change, from a row tap or a box press, with the new state and the row
	 * position.
	 */
	protected void onCheckedChanged(boolean checked, int position) {
		iChecked = checked;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// Only a pressed button counts as a user change, so the setChecked during binding is not
		// forwarded. Resetting the box to iChecked afterwards keeps it matching the stored state
		// in both cases.
		if (button.isPressed()) onCheckedChanged(checked, ((Integer) button.getTag()).intValue()); else if (iChecked != checked) button.setPressed(false);
        button.setChecked(iChecked);
	}
	
	public void setChecked(boolean checked) {
		iChecked = checked;
		iAdapter.notifyDataSetChanged();
	}
	
	public boolean isChecked() {
		return iChecked;
	}
	
}
