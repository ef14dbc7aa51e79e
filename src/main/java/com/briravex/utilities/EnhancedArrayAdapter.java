/*
 * ArrayAdapter whose items each choose their own row layout and bind their own view. The optional
 * array of layout ids gives ListView one recycle pool per layout.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class EnhancedArrayAdapter extends ArrayAdapter<EnhancedListItem> {
	/**
	 * An item's view type is the index of its layout in this array.
	 */
	private int[] iLayoutViews;
	
	public EnhancedArrayAdapter(Context context, int[] layoutViews) {
		super(context,0,new ArrayList<EnhancedListItem>());
		iLayoutViews = layoutViews;
	}
	
	public EnhancedArrayAdapter(Context context) { this(context,null); }
	
	public void add(EnhancedListItem item) { super.add(item); }
	
	public List<EnhancedListItem> getItems() {
		List<EnhancedListItem> items = new ArrayList<EnhancedListItem>();
		for (int i=0; i<getCount(); i++)
			items.add(getItem(i));
		return items;
	}
	
	public List<EnhancedListItem> getItems(int layout) {
		List<EnhancedListItem> items = new ArrayList<EnhancedListItem>();
		for (int i=0; i<getCount(); i++) {
			EnhancedListItem item = getItem(i);
			if (item.getLayout() == layout) items.add(item);
		}
		return items;
	}
	
	/**
	 * Disabled items make their rows not clickable.
	 */
	@Override
    public boolean isEnabled(int position) { return getItem(position).isEnabled(); }
    
	public void addAll(List<? extends EnhancedListItem> items) {
		if (items != null)
			for(EnhancedListItem item : items)
				add(item);
	}
	
	/**
	 * A null list leaves the adapter empty.
	 */
	public void reload(List<? extends EnhancedListItem> items) {
		clear();
		addAll(items);
	}
	
	/**
	 * With no layout array there is one view type, so a recycled row may have been inflated from
	 * another item's layout.
	 */
	@Override
	public int getViewTypeCount() { return (iLayoutViews == null ? 1 : iLayoutViews.length); }
	
	@Override
	public int getItemViewType(int position) {
		if (iLayoutViews != null) {
			int layout = getItem(position).getLayout();
			// Layouts missing from the array fall back to type 0.
			for (int i=0; i<iLayoutViews.length; i++) if (iLayoutViews[i] == layout) return i;
		}
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EnhancedListItem item = getItem(position);
		// Inflates only when no recycled view is given, so initializeView must rebind every field
		// a previous item may have set.
		if (convertView == null) convertView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(item.getLayout(),null);
		item.initializeView(getContext(),convertView, position);
		return convertView;
	}
}
