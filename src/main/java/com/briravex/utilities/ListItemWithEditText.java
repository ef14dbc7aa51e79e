/*
 * List row showing an optional description and an editable text field. The item keeps its own copy
 * of the text and reports user edits to a listener. Its TextWatcher is attached only while the
 * field is focused, so text set during binding before the field gains focus does not reach the
 * listener. afterTextChanged stores and reports only text that differs from the stored copy.
 */
package com.briravex.utilities;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.briravex.accountssyncprofiler.R;

public class ListItemWithEditText extends EnhancedListItem implements View.OnFocusChangeListener, TextWatcher {
	public interface OnEditTextChanged { public void onEditTextChanged(ListItemWithEditText listWithEditText); }
	
	private final String iDescription;
	private final OnEditTextChanged iListener;
	private String iText;

	public ListItemWithEditText(EnhancedArrayAdapter adapter, int description, String text, OnEditTextChanged listener) {
		// A description resource of 0 means no description.
		this(adapter,(description == 0 ? null : adapter.getContext().getString(description)),text, listener);
	}

	public ListItemWithEditText(EnhancedArrayAdapter adapter, String description, String text, OnEditTextChanged listener) {
		super(adapter);
		iDescription = description;
		iText = (text == null ? "" : text);
		iListener = listener;
	}
	
	@Override
	public int getLayout() { return R.layout.list_item_with_edittext; }

	@Override
	public void initializeView(Context context, View convertView, int position) {
		// GONE hides the description and frees its space when there is none.
		if (iDescription != null) ((TextView) convertView.findViewById(R.id.description)).setText(iDescription);
		((TextView) convertView.findViewById(R.id.description)).setVisibility((iDescription == null ? View.GONE : View.VISIBLE));
        EditText editText = (EditText) convertView.findViewById(R.id.text);
        editText.setText(iText);
        // Set on each bind, so a recycled field reports to the item it now shows.
        editText.setOnFocusChangeListener(this);
	}
	
	public void setText(String text) {
		// iText is never null after construction. Unchanged text skips the rebind.
		if (iText == null || !iText.equals(text)) {
			// Null is stored as "", as in the constructor.
			iText = (text == null ? "" : text);
			// Rebinding pushes the new text into the visible field. The edit listener is not
			// called for text set this way.
			notifyDataSetChanged();
		}
	}
	
	public String getText() { return iText; }
	
	// The text watcher is only attached while the field has focus
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) ((EditText)view).addTextChangedListener(this);
		else ((EditText)view).removeTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
	public void afterTextChanged(Editable view) {
		// The comparison skips notification when the field already holds the stored text.
		if (!iText.equals(view.toString())) {
			iText = view.toString();
			if (iListener != null) iListener.onEditTextChanged(this);
		}
	}
}
