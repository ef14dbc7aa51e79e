/*
 * Shows one stored condition as a list row with its name, its description, an icon chosen by
 * condition type, and a mark telling whether the condition is active. The mark is read from
 * MainService each time the row is drawn and is inverted when the item uses reverse logic. Taps on
 * the row, taps on its dropbox view and long presses are forwarded to the listener with the
 * condition's id.
 */
package com.briravex.accountssyncprofiler.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.briravex.accountssyncprofiler.MainService;
import com.briravex.accountssyncprofiler.R;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.TwoLinesListItem;

public class ConditionListItem extends TwoLinesListItem implements View.OnClickListener, View.OnLongClickListener {
	private final long iId;
	private final String iName;
	private final int iIcon;
	private boolean iReverseLogicCondition;
	/**
	 * May be null; clicks and long presses are then ignored.
	 */
	private final OnConditionListItemEventsListener iListener;

	public interface OnConditionListItemEventsListener {
		void onConditionListItemClick(long condition_id);
		void onConditionContextMenuNeeded(long condition_id, String condition_name);
	}
	
	public ConditionListItem(EnhancedArrayAdapter adapter, long condition_id, String condition_type, String condition_name, String condition_description, OnConditionListItemEventsListener listener) {
		super(adapter, condition_name, condition_description, true);
		iId = condition_id;
		iName = condition_name;
		iListener = listener;
		iIcon = getIconResource(condition_type);
		iReverseLogicCondition = false;
	}

	public ConditionListItem(EnhancedArrayAdapter adapter, long condition_id, String condition_type, String condition_name, String condition_description,  boolean reverse_logic_condition, OnConditionListItemEventsListener listener) {
		super(adapter, condition_name, condition_description, true);
		iId = condition_id;
		iName = condition_name;
		iListener = listener;
		iIcon = getIconResource(condition_type);
		iReverseLogicCondition = reverse_logic_condition;
	}
	
	/**
	 * Maps the type string to a drawable. For example, wifi gives the wireless icon and any
	 * unlisted type gives the unknown icon. The type must not be null, because equals is called on
	 * it.
	 */
	private int getIconResource(String condition_type) {
		return condition_type.equals("battery")?R.drawable.ic_device_battery:
		   		condition_type.equals("bluetooth")?R.drawable.ic_device_bluetooth:
		   		condition_type.equals("phone")?R.drawable.ic_device_phone:
		   		condition_type.equals("wifi")?R.drawable.ic_device_wireless:
		   		condition_type.equals("time")?R.drawable.ic_date_time:
		   		R.drawable.ic_device_unknown;
	}
	
	@Override public int getLayout() {
		return R.layout.condition_list_item;
	}

	@Override public void initializeView(Context context, View view, int index) {
		super.initializeView(context, view, index);
		view.setOnClickListener(this);
		// Queried each time the view is set up, so redrawing the list refreshes the mark.
		boolean condition_active = MainService.isConditionActive(getContext(), iId);
		if (iReverseLogicCondition) condition_active = ! condition_active;
		view.findViewById(R.id.mark).setVisibility(condition_active?View.VISIBLE:View.INVISIBLE);
		view.findViewById(R.id.dropbox).setVisibility(View.VISIBLE);
		// The dropbox view gets its own click listener, which lets onClick tell it apart from the
		// row by view id.
		view.findViewById(R.id.dropbox).setOnClickListener(this);
		((ImageView) view.findViewById(R.id.icon)).setImageResource(iIcon);
		view.setOnLongClickListener(this);
	}
	
	@Override public void onClick(View view) {
		// The else binds to the inner if. With a listener, a dropbox click asks for the context
		// menu and any other click is an item click; without one, nothing happens.
		if (iListener != null) if (view.getId() == R.id.dropbox) iListener.onConditionContextMenuNeeded(iId, iName);
		else iListener.onConditionListItemClick(iId);
	}

	public boolean onLongClick (View view) {
		if (iListener != null) iListener.onConditionContextMenuNeeded(iId, iName);
		// Returning true consumes the long press, so no normal click follows it.
		return true;
	}
	
	public long getId() {
		return iId;
	}

	public void setReverseLogicCondition(boolean reverse_logic_condition) {
		// XOR is true only when the value changes, so a redraw is requested only then.
		if (iReverseLogicCondition ^ reverse_logic_condition) {
			iReverseLogicCondition = reverse_logic_condition;
			iAdapter.notifyDataSetChanged();
		}
	}
}
