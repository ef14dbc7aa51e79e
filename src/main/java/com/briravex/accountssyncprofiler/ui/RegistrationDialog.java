/*
 * Asks for an account and a key. The account is chosen from a spinner filled with the accounts
 * Main offers for registration, and the key is typed into a text field; getAccount and getKey
 * return them. show replaces the positive button's click handling, so a click calls the stored
 * listener and the dialog does not close on its own; with no listener the click just dismisses.
 * The soft keyboard is forced up on show and hidden on dismiss.
 */
package com.briravex.accountssyncprofiler.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.briravex.accountssyncprofiler.Main;
import com.briravex.accountssyncprofiler.R;
import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.LogUtilities;

public class RegistrationDialog extends AlertDialog implements TextWatcher, AdapterView.OnItemSelectedListener, View.OnClickListener {
	private String[] iAccounts;
	private Spinner iSpinner;
	private EditText iEditText;
	/**
	 * Kept here because show replaces the positive button's own handler, so onClick must call this
	 * listener directly.
	 */
	private DialogInterface.OnClickListener iButtonPositiveListener = null;
	
	public RegistrationDialog(Context context) {
		super(context);
		init();
		LogUtilities.show(this,  "Class created");
	}
	
	@SuppressLint("InflateParams")
	public void init() {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.registration_dialog, null, false);
	    iAccounts = Main.getInstance().getRegistrationAvailableAccounts();
		iSpinner = (Spinner) view.findViewById(R.id.spinner);
		iSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(), iAccounts, R.layout.simple_spinner_item, R.layout.simple_spinner_dropdown_item));
		iSpinner.setOnItemSelectedListener(this);
		iEditText = (EditText) view.findViewById(R.id.text);
		iEditText.addTextChangedListener(this);
		setView(view);
	}
	
	public String getAccount() {
		// Returns null when no accounts are available; otherwise indexes the account array by the
		// spinner position.
		return((iAccounts.length > 0) ? iAccounts[iSpinner.getSelectedItemPosition()] : null);
	}
	
	public String getKey() {
		return(iEditText.getText().toString());
	}
	
    @Override
    public void show() {
    	super.show();
    	// Must come after super.show, since getButton returns the button only once the dialog has
    	// been created.
    	getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
  		onIntroducedDataChanged();
  		iEditText.requestFocus();
       ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void dismiss() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        super.dismiss();
    }
    
    public void setButton(int which, String text, DialogInterface.OnClickListener listener) {
    	if (which == DialogInterface.BUTTON_POSITIVE) iButtonPositiveListener = listener;
    	// Still passed to the superclass so the button is created with its label.
    	super.setButton(which, text, listener);
    }
    
    @Override
    public void onClick(View view) {
    	// Passes this dialog and BUTTON_POSITIVE, as a normal button callback would receive; the
    	// listener decides whether to dismiss.
    	if (iButtonPositiveListener != null) iButtonPositiveListener.onClick((DialogInterface) this, DialogInterface.BUTTON_POSITIVE);
    	else dismiss();
    }
    
	public void onItemSelected(AdapterView<?> source, View view, int position, long id) {
	}
	
	public void onNothingSelected(AdapterView<?> arg0) {
	}
		 						    
	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	    	
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
		
	/**
	 * Enables the positive button only when at least one account exists and the key field is not
	 * empty; otherwise the button keeps its current state.
	 */
	private void onIntroducedDataChanged() {
		if ((iAccounts.length != 0) && (iSpinner.getSelectedItemPosition() >= -1) && (iEditText.getText().toString().length() != 0)) getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
	}
}
