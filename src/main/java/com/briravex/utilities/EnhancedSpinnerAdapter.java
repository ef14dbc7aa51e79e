/*
 * Spinner adapter over a SparseArray that maps integer ids to labels. Positions are indexes into
 * the SparseArray, which keeps keys sorted, so position order follows id order, not insertion
 * order. Constructors copy the given items into a private array, and additions notify the
 * registered DataSetObservers. Both views are inflated fresh from the two layout resources, which
 * must each hold a TextView with android.R.id.text1.
 */
package com.briravex.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EnhancedSpinnerAdapter implements SpinnerAdapter {
	public final static int NO_ITEM = -1;
	private final Context iContext;
	/**
	 * Keys are item ids, returned by getItemId; values are the labels shown.
	 */
	private final SparseArray<String> iItems;
	private final List<DataSetObserver> iObservers;
	private final int iStaticResourceId;
	private final int iDropdownResourceId;

    EnhancedSpinnerAdapter(Context context, int staticResourceId, int dropdownResourceId) {
    	// The cast selects the SparseArray constructor, which with null starts empty.
    	this(context,(SparseArray<String>)null,staticResourceId,dropdownResourceId);
    }
    
    public EnhancedSpinnerAdapter(Context context, SparseArray<String> items, int staticResourceId, int dropdownResourceId) {
    	iContext = context;
    	iItems = new SparseArray<String>();
    	// Entries are copied, so later changes to the caller's array are not seen here.
    	if (items != null) for(int i=0; i<items.size(); i++) iItems.put(items.keyAt(i),items.valueAt(i));
    	iObservers = new ArrayList<DataSetObserver>();
    	iStaticResourceId = staticResourceId;
    	iDropdownResourceId = dropdownResourceId;
    }
    
    public EnhancedSpinnerAdapter(Context context, String[] items, int staticResourceId, int dropdownResourceId) {
    	this(context,staticResourceId,dropdownResourceId);
    	// The index becomes the id, e.g. {"A","B"} gives ids 0 and 1 at positions 0 and 1.
    	if (items != null)
    		for(int i=0; i<items.length; i++)
    			iItems.put(i,items[i]);
    }
    
    public EnhancedSpinnerAdapter(Context context, List<String> items, int staticResourceId, int dropdownResourceId) {
    	this(context,staticResourceId,dropdownResourceId);
    	if (items != null)
    		for(int i=0; i<items.size(); i++)
    			iItems.put(i,items.get(i));
    }
    
    /**
     * An existing id has its label replaced. The returned size minus one is the new item's
     * position when its id is larger than every stored id.
     */
    public int addItem(int id, String item) {
    	iItems.put(id,item);
    	notifyDataSetChanged();
    	return iItems.size()-1;
    }
    
    /**
     * Uses the current count as the id, e.g. ids 0 to 2 give id 3; if that id is already taken,
     * its label is replaced.
     */
    public void addItem(String item) { addItem(iItems.size(),item); }
    
    @Override
	public int getCount() { return iItems.size(); }

    @Override
	public Object getItem(int position) { return iItems.valueAt(position); }

    /**
     * The id is the SparseArray key at that position, not the position itself.
     */
    @Override
	public long getItemId(int position) { return iItems.keyAt(position); }
    
    /**
     * Linear scan returning the position of the id, or -1 when absent.
     */
    public int getItemIndex(long id) {
    	for (int i=0; i<iItems.size(); i++)
    		if (iItems.keyAt(i) == id) return i;
    	return -1;
    }
    
    public int getItemIndex(String item) {
    	// Returns the first position whose label equals the argument, or -1.
    	for (int i=0; i<iItems.size(); i++)
    		if (iItems.valueAt(i).equals(item)) return i;
    	return -1;
    }
    
    @Override
	public int getItemViewType(int position) { return android.R.layout.simple_spinner_item; }

    @SuppressLint("ViewHolder")
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    // Inflates a new view on every call and ignores convertView, which the ViewHolder lint
	    // suppression covers.
	    View view = ((LayoutInflater)iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(iStaticResourceId,parent,false);
	    ((TextView)view.findViewById(android.R.id.text1)).setText((String)getItem(position));
        return view;
	}

    @Override
	public int getViewTypeCount() { return 1; }

    @Override
	public boolean hasStableIds() { return false; }

    @Override
	public boolean isEmpty() { return (getCount() == 0); }

    @Override
	public void registerDataSetObserver(DataSetObserver observer) {
		synchronized(iObservers) {
	        // Nulls and duplicates are skipped, so each observer gets one onChanged per change.
	        if (observer != null && !iObservers.contains(observer)) iObservers.add(observer);
		}
    }

    @Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized(iObservers) {
  			if (observer != null) iObservers.remove(observer);
		}
    }
    
    /**
     * Runs on the caller's thread while holding the lock. An observer that registers or
     * unregisters from onChanged changes the list during iteration, which throws
     * ConcurrentModificationException.
     */
    public void notifyDataSetChanged() {
    	synchronized(iObservers) {
    		for(DataSetObserver observer : iObservers)
    			observer.onChanged();
    	}
    }

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
	    View view = ((LayoutInflater)iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(iDropdownResourceId,parent,false);
	    ((TextView)view.findViewById(android.R.id.text1)).setText((String)getItem(position));
        return view;
	}

	/**
	 * Ids in position order, i.e. ascending.
	 */
	public List<Integer> getIdentifiers() {
		List<Integer> identifiers = new ArrayList<Integer>();
		for(int i=0; i<iItems.size(); i++)
			identifiers.add(iItems.keyAt(i));
		return identifiers;
	}
	
	public List<String> getValues() {
		List<String> values = new ArrayList<String>();
		for(int i=0; i<iItems.size(); i++)
			values.add(iItems.valueAt(i));
		return values;
	}
}
