/*
 * Represents one profile as a two-line list row and reports taps to an
 * OnProfileListItemEventsListener. initializeView binds the row each time the adapter shows it.
 * The mark view shows whether MainService reports the profile as active, and the dropbox view
 * appears only while the context menu is allowed. A tap on the dropbox or a long press asks for
 * the context menu, and a tap elsewhere reports a plain click.
 */
package com.briravex.accountssyncprofiler.ui;

import android.content.Context;
import android.view.View;

import com.briravex.accountssyncprofiler.MainService;
import com.briravex.accountssyncprofiler.R;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.TwoLinesListItem;

public class ProfileListItem extends TwoLinesListItem
							 implements View.OnClickListener, View.OnLongClickListener {
	private final long iId;
	private final String iProfileName;
	private final boolean iIsDefault;
	private final OnProfileListItemEventsListener iListener;
	/**
	 * Read when the row is bound, to set the dropbox's visibility, and again at each long press,
	 * so a change through setAllowContextMenu reaches the dropbox only after the row is bound
	 * again.
	 */
	private boolean iAllowContextMenu = true;
	
	public ProfileListItem(EnhancedArrayAdapter adapter, long profile_id,
							 String profile_name, String profile_description,
							 boolean is_default, OnProfileListItemEventsListener listener) {
      super(adapter, profile_name, profile_description, true);
      iId = profile_id;
      iProfileName = profile_name;
      iIsDefault = is_default;
      iListener = listener;
    }

  public int getLayout() {
    return R.layout.profile_list_item;
  }

  public void initializeView(Context context, View view, int order) {
  	super.initializeView(context, view, order);
  	view.setOnClickListener(this);
  	view.findViewById(R.id.mark).setVisibility((MainService.isProfileActive(getContext(), iId) ? View.VISIBLE : View.INVISIBLE) );
  	view.findViewById(R.id.dropbox).setVisibility(iAllowContextMenu?View.VISIBLE:View.GONE);
  	view.findViewById(R.id.dropbox).setOnClickListener(this);
  	view.setOnLongClickListener(this);
  }
  
	/**
	 * The row and its dropbox share this listener, so the view id decides which callback fires;
	 * with a null listener both taps do nothing.
	 */
	public void onClick(View view) {
		if (iListener != null) {
			if (view.getId() == R.id.dropbox) iListener.onProfileContextMenuNeeded(iId, iProfileName, iIsDefault);
			else iListener.onProfileListItemClick(iId);
		}
	}
	
	@Override
	public boolean onLongClick(View view) {
		if ((iListener != null) && iAllowContextMenu) iListener.onProfileContextMenuNeeded(iId, iProfileName, iIsDefault);
		// Returning true consumes the long press even when no callback ran, so no further
		// long-click handling follows.
		return(true);
	}
	
	public void setAllowContextMenu(boolean allow_context_menu) {
		iAllowContextMenu = allow_context_menu;
	}
	
	public interface OnProfileListItemEventsListener {
		public abstract void onProfileListItemClick(long item_id);
		public abstract void onProfileContextMenuNeeded(long profile_id, String profile_name, boolean profile_is_default);
	}
}
