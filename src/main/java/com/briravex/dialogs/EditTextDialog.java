/*
 * Shows an AlertDialog with one text field, prefilled with the given text, whose positive button
 * is enabled only while the field is non-empty unless empty input is accepted. The dialog watches
 * its own field as a TextWatcher to re-check that rule on each edit, and show() applies the same
 * rule once, since the button only exists after the dialog is shown.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.briravex.accountssyncprofiler.R;
import com.briravex.utilities.LogUtilities;

public class EditTextDialog extends AlertDialog implements TextWatcher {
	private EditText iTextEditView;
	private boolean iAcceptEmpty;
	
	public EditTextDialog (Context context, String text, boolean accept_empty) {
		super(context);
		init(text, accept_empty);
		LogUtilities.show(this, "Class created");
	}

	public EditTextDialog (Context context, String title, String text, boolean accept_empty) {
		this(context, text, accept_empty);
		setTitle(title);
	}
	
	public void init (String text, boolean accept_empty) {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.edit_text_dialog, null);
		iTextEditView = (EditText) view.findViewById(R.id.name);
		// A null text becomes an empty field.
		iTextEditView.setText(text == null ? "" : text);
		iTextEditView.addTextChangedListener(this);
		iAcceptEmpty = accept_empty;
		setView(view);
	}
	
	public String getText () {
		return iTextEditView.getText().toString();
	}

	@Override
	public void beforeTextChanged (CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged (CharSequence s, int start, int before, int count) {
		// Re-evaluated on every edit, so clearing the field disables the button at once.
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(iAcceptEmpty || (iTextEditView.getText().toString().length() > 0));
	}

	@Override
	public void afterTextChanged (Editable s) {}
	
	@Override
	public void show () {
		super.show();
		// getButton has no button until the dialog is shown, so this must follow super.show().
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(iAcceptEmpty || (iTextEditView.getText().toString().length() > 0));
	}
}
