/*
 * Shows a web page named by the intent's URL extra in a WebView, optionally with accept and cancel
 * buttons whose choice is stored as a boolean preference under the supplied name. The static show
 * overloads build that intent; the URL-only overload leaves out the preference name, so the button
 * row stays hidden and nothing is stored. Back and the up button step through the page history
 * first and act as cancel only when there is none left. Cancelling can also terminate the app
 * through Main, and onResume closes this screen whenever Main already reports termination.
 */
package com.briravex.accountssyncprofiler.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.briravex.accountssyncprofiler.AdLoadedListener;
import com.briravex.accountssyncprofiler.AdsUtilities;
import com.briravex.accountssyncprofiler.ApplicationPreferences;
import com.briravex.accountssyncprofiler.Main;
import com.briravex.accountssyncprofiler.R;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class HtmlActivity extends AppCompatActivity implements View.OnClickListener {
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_PREFERENCE_NAME = "preference";
	public static final String EXTRA_ACCEPT_TEXT = "accept-text";
	public static final String EXTRA_CANCEL_TEXT = "cancel-text";
	public static final String EXTRA_TERMINATE_IF_CANCELLED = "terminate-if-cancelled";
	
	@Override
	protected void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		setContentView(R.layout.html_activity);
		((WebView) findViewById(R.id.web_view)).setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        // Followed links load inside this same WebView rather than being handed to another
		        // app, so the back handling below can walk through them.
		        view.loadUrl(url);
		        return false;
		    }
		});
		((WebView) findViewById(R.id.web_view)).loadUrl(getIntent().getStringExtra(EXTRA_URL));
		((TextView) findViewById(R.id.accept_button)).setOnClickListener(this);
		((TextView) findViewById(R.id.accept_button)).setText(getIntent().getStringExtra(EXTRA_ACCEPT_TEXT));
		((TextView) findViewById(R.id.cancel_button)).setOnClickListener(this);
		((TextView) findViewById(R.id.cancel_button)).setText(getIntent().getStringExtra(EXTRA_CANCEL_TEXT));
		// The accept and cancel row appears only when the intent carries a preference name, since
		// onClick has nowhere to store the choice otherwise.
		findViewById(R.id.buttons).setVisibility(getIntent().hasExtra(EXTRA_PREFERENCE_NAME) ? View.VISIBLE : View.GONE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		// The result is OK whether the user accepts or cancels, so callers cannot read the choice
		// from the result code; it lives only in the preference.
		setResult(RESULT_OK);
		AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
	}

	@Override
	protected void onDestroy() {
		AdsUtilities.destroyAds(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the app was terminated while this screen sat in the background, it closes as soon as
		// it returns to the foreground instead of resuming its ads.
		if (Main.getInstance().terminated()) finish();
		else AdsUtilities.resumeAds(this);
	}

	@Override
	protected void onPause() {
		AdsUtilities.pauseAds(this);
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// When the page history is empty, back is treated exactly like a tap on cancel, so it
		// stores false and may terminate the app.
		if (((WebView) findViewById(R.id.web_view)).canGoBack()) ((WebView) findViewById(R.id.web_view)).goBack();
		else onClick(findViewById(R.id.cancel_button));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home :
				if (((WebView) findViewById(R.id.web_view)).canGoBack()) ((WebView) findViewById(R.id.web_view)).goBack();
				else onClick(findViewById(R.id.cancel_button));
		    	break;
		}
		return true;
	}
	
	@Override
	public void onClick(View view) {
		// True is stored only for the accept button. Any other view, including back and up routed
		// through cancel, stores false. A page opened without a preference name stores nothing.
		if (getIntent().hasExtra(EXTRA_PREFERENCE_NAME)) ApplicationPreferences.putBoolean(this, getIntent().getStringExtra(EXTRA_PREFERENCE_NAME), view.getId() == R.id.accept_button);
		// Termination needs both the flag and the cancel button, and back and up are routed
		// through the cancel button, so they terminate too when the flag is set.
		if (getIntent().getBooleanExtra(EXTRA_TERMINATE_IF_CANCELLED, false) && view.getId() == R.id.cancel_button) Main.getInstance().terminate();
		finish();
	}

	public static void show(Context context, String url, String preference_name, String accept_text, String cancel_text, boolean terminate_if_cancelled) {
		Intent intent = new Intent(context, HtmlActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_PREFERENCE_NAME, preference_name);
		intent.putExtra(EXTRA_ACCEPT_TEXT, accept_text);
		intent.putExtra(EXTRA_CANCEL_TEXT, cancel_text);
		intent.putExtra(EXTRA_TERMINATE_IF_CANCELLED, terminate_if_cancelled);
		// A context that is not an activity has no task to start into, so the intent asks for a
		// new one.
		if (!(context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void show(Context context, String url, String preference_name, int accept_text_resource, int cancel_text_resource, boolean terminate_if_cancelled) {
		// Resolves both string resources first and then uses the String overload, so every button
		// caption arrives as plain text.
		show(context, url, preference_name, context.getString(accept_text_resource), context.getString(cancel_text_resource), terminate_if_cancelled);
	}
	
	public static void show(Context context, String url, String preference_name, String accept_text, String cancel_text) { show(context, url, preference_name, accept_text, cancel_text, false); }
	
	public static void show(Context context, String url, String preference_name, int accept_text_resource, int cancel_text_resource) {
		show(context, url, preference_name, accept_text_resource, cancel_text_resource, false);
	}
	
	/**
	 * No preference name or button texts are added, so the button row is hidden and onClick never
	 * writes a preference.
	 */
	public static void show(Context context, String url) {
		Intent intent = new Intent(context, HtmlActivity.class);
		intent.putExtra(EXTRA_URL, url);
		if (!(context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
