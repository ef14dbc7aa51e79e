/*
 * Displays a message in an AlertDialog with an optional check box below it, whose label callers
 * set through setCheckText. The constructors differ only in whether the box is shown and whether
 * it starts checked, and isCheckChecked counts the box only while it is visible.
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
import android.widget.TextView;

import com.briravex.accountssyncprofiler.R;

public class ShowMessageDialog extends AlertDialog {
	private CheckBox iCheckBox;
	public int tag = 0;
	
    private ShowMessageDialog(final Context context) {
    	// Before Lollipop this uses the Holo light dialog theme with a transparent window
    	// background; otherwise it uses the app's dialog style.
    	super(context, ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog));
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    
    public ShowMessageDialog(final Context context, final String description, final boolean checkbox_checked) {
    	this(context);
    	// This form always shows the check box.
    	init(description, true, checkbox_checked);
    }
    
    public ShowMessageDialog(final Context context, final String description) {
    	this(context);
    	init(description, false, false);
    }
    
    public ShowMessageDialog(final Context context, final String description, final boolean checkbox_visible, final boolean checkbox_checked) {
    	this(context);
    	init(description, checkbox_visible, checkbox_checked);
    }
    
    @SuppressLint("InflateParams")
	public void init(final String description, final boolean checkbox_visible, final boolean checkbox_checked) {
    	View layout = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.show_message_dialog, null, false);
		((TextView)layout.findViewById(R.id.description)).setText(description);
		iCheckBox = (CheckBox)layout.findViewById(R.id.checkbox);
		iCheckBox.setVisibility(checkbox_visible ? View.VISIBLE : View.GONE);
		iCheckBox.setChecked(checkbox_checked);
		setView(layout);
	}
    
    public boolean isCheckChecked() {
    	// A hidden box reads as unchecked even if it was created checked, so visible false with
    	// checked true returns false.
    	return (iCheckBox.getVisibility() == View.VISIBLE) && (iCheckBox.isChecked());
    }
    
    public boolean isNotShowAnymoreChecked() {
    	// Gives the same result as isCheckChecked.
    	return isCheckChecked();
    }
    
    public void setCheckText(final String text) {
    	iCheckBox.setText(text);
    }
    
    public void setCheckText(final int text) {
    	// Takes a string resource id rather than literal text.
    	iCheckBox.setText(text);
    }
}
