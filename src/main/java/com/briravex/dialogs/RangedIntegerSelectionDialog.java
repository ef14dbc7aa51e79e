/*
 * Presents a SeekBar for choosing an integer between a minimum and a maximum in fixed steps, with
 * an optional check box and a label showing the current value. init maps the integer range onto
 * seek positions 0..(max-min)/step, and both the label listener and getProgress map positions back
 * as min + position*step. When configured to, ticking the box disables the SeekBar and its label.
 * Callers read getProgress and isChecked after the user confirms.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.accountssyncprofiler.R;

public class RangedIntegerSelectionDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener,SeekBar.OnSeekBarChangeListener  {
	private boolean iDisableSeekBarIfCheckChecked;
	private CheckBox iCheckBox;
	private TextView iProgressView;
	private SeekBar iSeekBar;
	private int iMin, iMax, iStepSize;
	
    private RangedIntegerSelectionDialog(final Context context) {
    	super(context, (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog));
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    
    public RangedIntegerSelectionDialog(final Context context, final String title, final String subtitle, final String check_title, final boolean check_checked, final boolean disable_seekbar_if_check_checked, final int min, final int value, final int max, final int step_size) {
    	this(context);
    	init(title, subtitle, check_title, check_checked, disable_seekbar_if_check_checked, min, value, max, step_size);
    }
    
    public RangedIntegerSelectionDialog(final Context context, final String title, final String subtitle, final String check_title, final boolean check_checked, final boolean disable_seekbar_if_check_checked, final int min, final int value, final int max) {
    	// Defaults the step size to 1.
    	this(context, title, subtitle, check_title, check_checked, disable_seekbar_if_check_checked, min, value, max, 1);
    }
    
    public RangedIntegerSelectionDialog(final Context context, final String title, final String subtitle, final int min, final int value, final int max, final int step_size) {
    	this(context, title, subtitle, null, false, false, min, value, max, step_size);
    }
    
    public RangedIntegerSelectionDialog(final Context context, final String title, final String subtitle, final int min, final int value, final int max) {
    	this(context, title, subtitle, null, false, false, min, value, max);
    }
    
    @SuppressLint("InflateParams")
    public void init(final String title, final String subtitle, final String check_title, final boolean check_checked, final boolean disable_seekbar_if_check_checked, final int min, final int value, final int max, final int step_size) {
    	View layout = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ranged_integer_selection_dialog, null);
		setTitle(title);
		iCheckBox = (CheckBox)layout.findViewById(R.id.check);
		iCheckBox.setText(check_title);
		iCheckBox.setChecked(check_checked);
		// The box stays hidden when no check title is given, yet isChecked still reports its
		// state, which is check_checked.
		iCheckBox.setVisibility(check_title == null ? View.GONE : View.VISIBLE);
		iCheckBox.setOnCheckedChangeListener(this);
		((TextView)layout.findViewById(R.id.subtitle)).setText(subtitle);
		((TextView)layout.findViewById(R.id.subtitle)).setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
		iDisableSeekBarIfCheckChecked = disable_seekbar_if_check_checked;
		iMin = min;
		iMax = max;
		iStepSize = step_size;
		iSeekBar = (SeekBar)layout.findViewById(R.id.seekbar);
		// step_size must not be zero because it divides, and integer division truncates: min 10,
		// max 100, step 5 gives a seek maximum of 18, and value 37 gives position 5, shown as 35.
		iSeekBar.setMax((iMax - iMin) / iStepSize);
		iSeekBar.setProgress((value - iMin) / iStepSize);
		// The bar is enabled unless the box is visible, checked and configured to disable the bar.
		iSeekBar.setEnabled((iCheckBox.getVisibility() == View.GONE) || (! iCheckBox.isChecked()) || (! iDisableSeekBarIfCheckChecked));
		iSeekBar.setOnSeekBarChangeListener(this);
		iProgressView = (TextView)layout.findViewById(R.id.value);
		iProgressView.setText(Integer.toString(iMin + (iSeekBar.getProgress() * iStepSize)));
		// The label's enabled state follows the bar so that both look disabled together.
		iProgressView.setEnabled(iSeekBar.isEnabled());
		setView(layout);
	}

	@Override
	public void onProgressChanged(final SeekBar seekbar, final int progress, final boolean from_user) {
		// Uses the same formula as getProgress so the label shows the value the caller will read.
		iProgressView.setText(Integer.toString(iMin + (iStepSize * progress)));
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekbar) {	}
	
	@Override
	public void onStopTrackingTouch(final SeekBar seekbar) {	}
	
	@Override
	public void onCheckedChanged(final CompoundButton checkbox, final boolean is_checked) {
		// Without the disable option the box has no effect on the bar.
		if (iDisableSeekBarIfCheckChecked) {
			iSeekBar.setEnabled(! is_checked);
			iProgressView.setEnabled(! is_checked);
		}
	}
    
    public int getProgress() {
    	// Position 18 with min 10 and step 5 returns 100.
    	return iMin + (iSeekBar.getProgress() * iStepSize);
    }
    
    public boolean isChecked() {
    	return iCheckBox.isChecked();
    }
}
