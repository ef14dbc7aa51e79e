/*
 * Shows one account's name, type and icon from the launching intent, and lists its sync
 * authorities as checkable rows built from two serialized maps in the extras. The label map
 * decides which authorities appear, and the availability map sets each row's initial state. On
 * every exit through finish(), the row states are serialized back into one map and returned with
 * RESULT_OK.
 */
package com.briravex.accountssyncprofiler.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.accountssyncprofiler.AdLoadedListener;
import com.briravex.accountssyncprofiler.AdsUtilities;
import com.briravex.accountssyncprofiler.R;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.HashMapUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.TwoLinesListItemWithCheckBox;

import java.util.HashMap;

public class AccountEditionActivity extends AppCompatActivity {
	/**
	 * Intent extra keys read by initializeView. Only ACCOUNT_SYNC_AUTHORITIES_AVAILABILITY is also
	 * written to the result intent, in the same serialized map form.
	 */
	public static final String ACCOUNT_NAME = "account-name";
	public static final String ACCOUNT_TYPE = "account-type";
	public static final String ACCOUNT_ICON_RESOURCE = "account-icon-resource";
	public static final String ACCOUNT_ICON_PACKAGE = "account-icon-package";
	public static final String ACCOUNT_SYNC_AUTHORITIES_LABELS = "account-authorities-labels";
	public static final String ACCOUNT_SYNC_AUTHORITIES_AVAILABILITY = "account-authorities-availability";
	
	private EnhancedArrayAdapter iAdapter;
	
	@Override
	protected void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		setContentView(R.layout.account_sync_elements);
		// A single row layout is registered, the same one AccountSyncElements.getLayout returns.
		iAdapter = new EnhancedArrayAdapter(this, new int[] { R.layout.two_lines_list_item_with_checkbox_plain });
		((ListView) findViewById(R.id.list)).setAdapter(iAdapter);
		// Must run after the adapter is attached, because it adds one row per authority to
		// iAdapter.
		initializeView();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		LogUtilities.show(this, "Class created");
		AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
	}
	
	@Override
    protected void onDestroy() {
		AdsUtilities.destroyAds(this);
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
	}
	
	@Override
	protected void onPause() {
		AdsUtilities.pauseAds(this);
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		// Any menu item, not only Up, ends the screen, and finish() then sets the result.
		finish();
		return true;
	}
	
	@Override
	public void finish() {
		// The result has to be set before super.finish() for the caller to receive it.
		setResult(Activity.RESULT_OK, getResultIntent());
		super.finish();
	}

	private void initializeView() {
		Intent intent = getIntent();
		((TextView) findViewById(R.id.name)).setText(intent.getStringExtra(ACCOUNT_NAME));
		((TextView) findViewById(R.id.type)).setText(intent.getStringExtra(ACCOUNT_TYPE));
		((ImageView) findViewById(R.id.icon)).setImageDrawable(
				ProfileEditionActivity.getIconFromExternalPackage(this, intent.getStringExtra(ACCOUNT_ICON_PACKAGE), intent.getIntExtra(ACCOUNT_ICON_RESOURCE, 0)));
		
		// The label map's keys drive the rows, so row order follows HashMap iteration. Every label
		// key needs an entry in the availability map, because that Boolean is unboxed into the row
		// constructor's boolean parameter.
		HashMap<String, String> authorities_labels = HashMapUtilities.toStringHash(intent.getStringExtra(ACCOUNT_SYNC_AUTHORITIES_LABELS));
		HashMap<String, Boolean> authorities_availability = HashMapUtilities.toBooleanHash(intent.getStringExtra(ACCOUNT_SYNC_AUTHORITIES_AVAILABILITY));
		for (String key : authorities_labels.keySet())
			iAdapter.add(new AccountSyncElements(iAdapter, key, authorities_labels.get(key), authorities_availability.get(key)));
	}

	private Intent getResultIntent() {
		Intent intent = new Intent();
		HashMap<String, Boolean> authorities_availability = new HashMap<>();
		// Every row is written back, changed or not, so the returned map covers each listed
		// authority.
		int count = iAdapter.getCount();
		for (int i = 0; i < count; i++) 
			authorities_availability.put(((AccountSyncElements) iAdapter.getItem(i)).getAuthority(), ((AccountSyncElements) iAdapter.getItem(i)).isChecked()); 
		intent.putExtra(ACCOUNT_SYNC_AUTHORITIES_AVAILABILITY, HashMapUtilities.toString(authorities_availability));
		return intent; 
	}

	/**
	 * Keeps the authority key beside its row, since the row itself shows only the label, so
	 * getResultIntent can key each checkbox state by authority.
	 */
	private class AccountSyncElements extends TwoLinesListItemWithCheckBox {
		private final String iAuthority;
		
		AccountSyncElements(EnhancedArrayAdapter adapter, String authority, String label, boolean enabled) {
			super(adapter, label, null, true, enabled);
			iAuthority = authority;
		}
		
		private String getAuthority() {
			return iAuthority;
		}
		
		@Override
		public int getLayout() {
			return R.layout.two_lines_list_item_with_checkbox_plain;
		}
	}
}
