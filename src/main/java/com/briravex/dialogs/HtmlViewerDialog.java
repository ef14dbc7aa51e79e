/*
 * Shows an AlertDialog whose content is a WebView that starts loading the given address as soon as
 * the dialog is built, before show() is called.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.briravex.accountssyncprofiler.R;
import com.briravex.utilities.LogUtilities;

public class HtmlViewerDialog extends AlertDialog {
	public HtmlViewerDialog (Context context, String basePath) {
		super(context);
		init(basePath);
		LogUtilities.show(this, "Class created");
	}
	
	public void init (String basePath) {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.html_viewer, null, false);
		WebView webView = (WebView) view.findViewById(R.id.web_view);
		// basePath is passed directly to loadUrl, so it must be a full URL, for example a file or
		// asset address.
		webView.loadUrl(basePath);
		setView(view);
	}
}
