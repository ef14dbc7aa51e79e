/*
 * A profile row whose mode is fixed by the constructor. In selectable mode a radio button shows a
 * checked state kept in the item and restored on each rebind. In plain mode the radio is hidden, a
 * mark shows when MainService reports the profile active, and row taps go to a click listener. In
 * selectable mode a row tap only checks the item, a press on the radio reports any change, and
 * other radio changes are reset to the stored state.
 */
package com.briravex.accountssyncprofiler.ui;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.briravex.accountssyncprofiler.MainService;
import com.briravex.accountssyncprofiler.R;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.TwoLinesListItem;

public class SelecteableProfileListItem extends TwoLinesListItem implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	public interface OnProfileListItemChecked {
		public void onProfileListItemChecked(SelecteableProfileListItem profile);
	}
	
	public interface OnProfileListItemClicked {
		public void onProfileListItemClicked(SelecteableProfileListItem profile);
	}
	
	private final long iProfileId;
	private final boolean iShowCheck;
	private boolean iChecked;

	private final OnProfileListItemChecked iCheckListener;
	private final OnProfileListItemClicked iClickListener;
	
	public SelecteableProfileListItem(EnhancedArrayAdapter adapter, long profile_id, String text, String description, boolean checked, OnProfileListItemChecked listener) {
		super(adapter, text, description, true);
		iProfileId = profile_id;
		iChecked = checked;
		iShowCheck = true;
		iCheckListener = listener;
		iClickListener = null;
	}
	
	/**
	 * Plain mode: iChecked keeps its default false and no check listener is set, so
	 * onCheckedChanged reports nothing.
	 */
	public SelecteableProfileListItem(EnhancedArrayAdapter adapter, long profile_id, String text, String description, OnProfileListItemClicked listener) {
		super(adapter, text, description, true);
		iProfileId = profile_id;
		iShowCheck = false;
		iCheckListener = null;
		iClickListener = listener;
	}
	
	@Override public int getLayout() { return R.layout.selecteable_profile_list_item; }

	@Override
	public void initializeView(Context context, View view, int position) {
		super.initializeView(context, view, position);
		RadioButton radio_button = (RadioButton) view.findViewById(R.id.radio);
		// Attaching the listener first means the following setChecked arrives as a non-pressed
		// change and only re-asserts the stored state.
		radio_button.setOnCheckedChangeListener(this);
		radio_button.setChecked(iChecked);
		radio_button.setTag(Integer.valueOf(position));
		radio_button.setVisibility(iShowCheck ? View.VISIBLE : View.GONE);
		// INVISIBLE rather than GONE keeps the mark's space in the layout when the profile is not
		// active.
		if (iShowCheck == false) view.findViewById(R.id.mark).setVisibility(MainService.isProfileActive(getContext(), iProfileId) ? View.VISIBLE : View.INVISIBLE);
		view.setTag(Integer.valueOf(position));
		view.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (iShowCheck) {
			if (!iChecked) {
				setChecked(true);
				onCheckedChanged(iChecked, (Integer) view.getTag());
			}
		} else if (iClickListener != null) iClickListener.onProfileListItemClicked(this);
	}
	
	protected void onCheckedChanged(boolean checked, int position) {
		iChecked = checked;
		if (iCheckListener != null) iCheckListener.onProfileListItemChecked(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean checked) {
		if (view.isPressed()) onCheckedChanged(checked, (Integer) view.getTag());
		else if (iChecked != checked) view.setPressed(false);
		view.setChecked(iChecked);
	}
	
	public void setChecked(boolean checked) {
		iChecked = checked;
		iAdapter.notifyDataSetChanged();
	}
	
	public boolean isChecked() { return iChecked; }
	public long getProfileId() { return iProfileId; }
}
