/*
 * List row with an optional description, a SeekBar that picks integer values from iMin to iMax in
 * steps of iStepSize, and a label showing the current value. Each progress change updates iValue
 * and the label at once. The listener is called only when touch tracking stops, and it reads the
 * value through getProgress.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.accountssyncprofiler.R;

public class ListItemWithSeekbar extends EnhancedListItem implements SeekBar.OnSeekBarChangeListener {
	public interface OnSeekBarProgressChangedListener { public void onSeekBarProgressChangedListener(ListItemWithSeekbar listWithSeekbar); }
	
	private final String iDescription;
	private final OnSeekBarProgressChangedListener iListener;
	/**
	 * iStepSize must be non-zero because the view setup divides by it.
	 */
	private final int iMin, iMax, iStepSize;
	private final String iValueFormat;
	/**
	 * Held in value units, not SeekBar progress.
	 */
	private int iValue;

	public ListItemWithSeekbar(EnhancedArrayAdapter adapter, int description, int min, int progress, int max, int stepSize, String valueFormat, OnSeekBarProgressChangedListener listener) {
		// A description resource of 0 means no description.
		this(adapter,(description == 0 ? null : adapter.getContext().getString(description)),min,progress,max,stepSize,valueFormat,listener);
	}

	public ListItemWithSeekbar(EnhancedArrayAdapter adapter, String description, int min, int progress, int max, int stepSize, String valueFormat, OnSeekBarProgressChangedListener listener) {
		super(adapter);
		iDescription = description;
		iMin = min;
		iValue = progress;
		iMax = max;
		iStepSize = stepSize;
		iValueFormat = valueFormat;
		iListener = listener;
	}
	
	@Override
	public int getLayout() { return R.layout.list_item_with_seekbar; }

	// The seekbar works in steps from iMin, so its progress is scaled by iStepSize
	@Override
	public void initializeView(Context context, View convertView, int position) {
		if (iDescription != null) ((TextView)convertView.findViewById(R.id.description)).setText(iDescription);
		((TextView)convertView.findViewById(R.id.description)).setVisibility((iDescription == null ? View.GONE : View.VISIBLE));
		// Detached first, so a recycled row's previous item hears nothing of this binding.
		((SeekBar)convertView.findViewById(R.id.seekbar)).setOnSeekBarChangeListener(null);
		((SeekBar)convertView.findViewById(R.id.seekbar)).setMax((iMax - iMin) / iStepSize);
		((SeekBar)convertView.findViewById(R.id.seekbar)).setProgress((iValue - iMin) / iStepSize);
		((SeekBar)convertView.findViewById(R.id.seekbar)).setOnSeekBarChangeListener(this);
		((TextView)convertView.findViewById(R.id.value)).setText((iValueFormat == null ? Integer.toString(iValue) : String.format(iValueFormat,iValue)));
	}
	
	public int getProgress() { return iValue; }
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Inverse of the binding: progress 3 with min 10 and step 5 gives 25. The value label is
		// found through the SeekBar's parent, so it must be a sibling of the SeekBar.
		iValue = iMin + (iStepSize*progress);
		((TextView)((View)seekBar.getParent()).findViewById(R.id.value)).setText((iValueFormat == null ? Integer.toString(iValue) : String.format(iValueFormat,iValue)));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	
	/**
	 * Fires once per drag, when the user releases the SeekBar. Changes made without a touch drag
	 * do not call the listener.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { if (iListener != null) iListener.onSeekBarProgressChangedListener(this); }
}
