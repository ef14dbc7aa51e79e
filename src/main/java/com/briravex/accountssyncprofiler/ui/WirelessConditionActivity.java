/*
 * Lets the user choose Wi-Fi networks for a condition and saves them as a "wifi" condition
 * whenever the activity finishes. On creation, if Wi-Fi is on, or once the disabled-Wi-Fi dialog
 * is dismissed, a background loader gathers the condition's stored networks (checked) and the
 * configured networks, sorts them by name and fills the list, then registers for scanner events
 * and schedules run. run starts a scan, or retries each second while Wi-Fi is off; each finished
 * scan adds unseen networks, records the names it saw, and schedules the next run five seconds
 * later. List rows show a mark for networks seen in the latest scan.
 */
package com.briravex.accountssyncprofiler.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briravex.accountssyncprofiler.AdLoadedListener;
import com.briravex.accountssyncprofiler.AdsUtilities;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences.ConditionPreferences;
import com.briravex.accountssyncprofiler.scanners.WirelessScanner;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedSemaphore;
import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.ThreadUtilities;
import com.briravex.utilities.TwoLinesListItemWithCheckBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class WirelessConditionActivity extends AppCompatActivity implements WirelessScanner.OnWirelessScannedEvent, Runnable {
	public static final String CONDITION_IMMUTABLE_NAME = "immutable-name";
	public static final long NO_CONDITION_IDENTIFIER= 0;
	/**
	 * Pause in milliseconds between the end of one scan and the next run.
	 */
	private static final long WIRELESS_SCANS_DELAY = 5 * 1000;
	
	/**
	 * Static, so it outlives a single instance; onDestroy cancels it and the task clears it only
	 * while it still points to itself.
	 */
	private static WirelessConditionLoader iWirelessConditionLoader = null;
	/**
	 * Carries this activity as a Runnable for the scan loop; onDestroy removes its pending
	 * callbacks so the loop stops.
	 */
	private static final Handler iHandler = new Handler();
	private EnhancedArrayAdapter iAdapter;
	private long iConditionIdentifier;
	/**
	 * Names seen by the current scan: cleared when a scan begins, filled when it ends, and read by
	 * rows to show the mark.
	 */
	private final List<String> iWirelessDevices = new ArrayList<String>();
	/**
	 * One permit guards iWirelessDevices between the scanner callbacks and row binding.
	 */
	private final EnhancedSemaphore iSemaphore = new EnhancedSemaphore(1);
	
	@Override
    protected void onCreate (Bundle saved_instance_state) {
    	super.onCreate(saved_instance_state);
    	setContentView(R.layout.list_container);
    	((TextView) findViewById(R.id.no_items_found)).setText(getString(R.string.no_networks_found));
    	this.iAdapter = new EnhancedArrayAdapter(this, new int[] { R.layout.condition_selection_list_item });
    	((ListView) findViewById(R.id.list)).setAdapter(this.iAdapter);
    	((ListView) findViewById(R.id.list)).setEmptyView(findViewById(R.id.no_items_found));
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
    	// Without the extra this stays NO_CONDITION_IDENTIFIER (0), and finishing creates a new
    	// condition instead of editing one.
    	this.iConditionIdentifier = getIntent().getLongExtra(CONDITION_IMMUTABLE_NAME, NO_CONDITION_IDENTIFIER);
    	if (WirelessScanner.isWifiEnabled(this)) {
    		(iWirelessConditionLoader = new WirelessConditionLoader()).execute();
    	} else {
    		showDisabledWirelessDialog();
    	}
    	LogUtilities.show(this, "Class created");
    	AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
	}
	
	@Override
	protected void onDestroy() {
		AdsUtilities.destroyAds(this);
    	if (iWirelessConditionLoader != null) {
    		iWirelessConditionLoader.cancel(true);
    	}
    	WirelessScanner.removeListener(this);
    	iHandler.removeCallbacks(this);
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
	public boolean onOptionsItemSelected(MenuItem item) {
    	finish();
    	return true;
    }
	
	private void synchronizeWirelessCondition() {
    	List<String> networks = new ArrayList<String>();
    	HashMap<String, Object> condition = null;
    	int count = this.iAdapter.getCount();
    	// Only checked rows contribute; their first line is the network name.
    	for (int i = 0; i < count; i++) {
    		WirelessConditionListItem item = (WirelessConditionListItem) this.iAdapter.getItem(i);
    		if (item.isChecked()) networks.add(item.getLine1());
    	}
		// unlock sits after the try/catch, so the lock is released on success and on every caught
		// exception.
		ConditionPreferences.lock();
		try {
    		if (this.iConditionIdentifier != NO_CONDITION_IDENTIFIER) {
    			condition = ConditionPreferences.get(this.iConditionIdentifier);
    			// Editing a condition that no longer exists shows this message and saves nothing.
    			if (condition == null) throw new Exception(getString(R.string.condition_dont_exists));
    		}
    		// The empty message makes the catch block skip the toast, so an empty selection saves
    		// nothing and tells the user nothing.
    		if (networks.isEmpty()) throw new Exception("");
    		if (condition == null) {
    			condition = new HashMap<String, Object>();
    			// A new condition gets a fresh key from ConditionPreferences before being stored.
    			condition.put(ConditionPreferences.IMMUTABLE_NAME_KEY, ConditionPreferences.getNewKey());
    		}
    		condition.put("type", "wifi");
    		// Old values are dropped so the stored list matches exactly the current checked set.
    		condition.remove("values");
    		if (networks.isEmpty() == false) {
    			condition.put("values", ListUtilities.getString(networks));
    			if (this.iConditionIdentifier == NO_CONDITION_IDENTIFIER) {
    				// Only new conditions get a generated name, built from the first checked
    				// network; with ["Home", "Office"] checked it uses the near_to text with
    				// "Home".
    				condition.put(ConditionPreferences.CONDITION_NAME_KEY, getString(R.string.near_to, networks.get(0)));
    			}
    		}
    		ConditionPreferences.replace(condition);
		} catch (Exception e) {
			if ((e.getMessage() != null) && (e.getMessage().length() > 0)) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				LogUtilities.show(this, e);
			}
		}
		ConditionPreferences.unlock();
    }
	
	@Override
    public void finish() {
		// Saving here covers the home button and any other path that calls finish.
		synchronizeWirelessCondition();
        super.finish();
    }
	
	@Override
	public void onWirelessScanBegin() {
		this.iSemaphore.acquire();
		this.iWirelessDevices.clear();
		this.iSemaphore.release();
	}

	@Override
	public void onWirelessScanEnded() {
		this.iSemaphore.acquire();
    	boolean exists;
		List<String> networks = WirelessScanner.getAvailableNetworksNames(this);
		for(String network : networks) {
			exists = false;
			this.iWirelessDevices.add(network);
			int count = this.iAdapter.getCount();
			for (int i = 0; i < count; i++) {
				if (((WirelessConditionListItem) this.iAdapter.getItem(i)).getLine1().equals(network)) {
					exists = true;
					break;
				}
			}
			if (exists == false) this.iAdapter.add(new WirelessConditionListItem(this.iAdapter, network, null, false));
		}
		this.iSemaphore.release();
		// The adapter is notified after release, so rows redrawn afterwards can take the permit
		// and show their marks.
		this.iAdapter.notifyDataSetChanged();
		// Closes the loop: run starts discovery, the scanner calls back here, and run is queued
		// again five seconds later.
		iHandler.postDelayed(this, WIRELESS_SCANS_DELAY);
	}

	@Override
	public void onWirelessStateChanged(boolean enabled) {
	}
	
	private void showDisabledWirelessDialog() {
		ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.wireless_is_disabled_error));
		dialog.setTitle(R.string.warning_title);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Accepting only switches Wi-Fi on; the dismiss listener below then starts
						// the loader after either button.
						WirelessScanner.setWifiEnabled(getBaseContext(), true);
					}
				});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				(iWirelessConditionLoader = new WirelessConditionLoader()).execute();
			}
		});
		dialog.show();
	}
	
	@Override
	public void run() {
		// While Wi-Fi is off this re-posts itself every second instead of starting a scan.
		if (WirelessScanner.isWifiEnabled(this)) {
			WirelessScanner.startDiscovery();
		} else {
			iHandler.postDelayed(this, 1000);
		}
	}
	
	private class WirelessConditionLoader extends AsyncTask<Void, Void, Void> {
		private List<WirelessConditionListItem> iItems = new ArrayList<WirelessConditionListItem>();
		
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialogViewer.show(WirelessConditionActivity.this, R.string.loading_data);
		}
		
		private HashMap<String, Object> getStoredConditionSettings() {
			ConditionPreferences.lock();
			// Read under the preferences lock, as in synchronizeWirelessCondition.
			HashMap<String, Object> condition = ConditionPreferences.get(iConditionIdentifier);
			ConditionPreferences.unlock();
			return condition;
		}
		
		private void loadConditionSettings() {
			if (iConditionIdentifier != NO_CONDITION_IDENTIFIER) {
    			HashMap<String, Object> condition = getStoredConditionSettings();
    			if (condition != null) {
    				// Stored values are parsed back with ListUtilities.getStrings and shown as
    				// checked rows.
    				List<String> devices = ListUtilities.getStrings((String) condition.get("values"));
    				for (String device : devices) {
    					this.iItems.add(new WirelessConditionListItem(iAdapter, device, null, true));
        			}
    			}
    		}
		}
		
		private void loadConfiguredNetworks() {
			List<String> configured_networks = null;
			// Up to 10 attempts one second apart, stopping at the first non-empty list, so this
			// background step can take about ten seconds; the result may still be null or empty.
			for (int i = 0; i < 10; i++) {
				configured_networks = WirelessScanner.getConfiguredNetworksNames(getBaseContext());
				if ((configured_networks != null) && configured_networks.isEmpty() == false) break;
				ThreadUtilities.sleep(1000);
			}
			if (configured_networks != null) {
				boolean exists;
				for (String configured_network : configured_networks) {
					exists = false;
					for (int i = 0, count = this.iItems.size(); i < count; i++) {
						// A configured network already present from the stored condition gets the
						// configured label as its second line instead of a duplicate row.
						if (configured_network.equals(this.iItems.get(i).getLine1())) {
							exists = true;
							this.iItems.get(i).setLine2(getString(R.string.wireless_network_configured), true);
							break;
						}
					}
					if (exists == false) {
						this.iItems.add(new WirelessConditionListItem(
								iAdapter, configured_network, getString(R.string.wireless_network_configured), false));
					}
				}
			}
		}
		
		private void sortDevices() {
			if (this.iItems.isEmpty() == false) {
				// Sorted by network name ignoring case, so "alpha" comes before "Beta".
				Collections.sort(this.iItems, new WirelessConditionsComparator());
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			LogUtilities.show(this, "Starting async task");
			loadConditionSettings();
			loadConfiguredNetworks();
			sortDevices();
			LogUtilities.show(this, "Async task ended");
			return null;
		}
	    
	    @Override
		protected void onPostExecute(Void result) {
	    	if (isCancelled() == false) {
	    		iAdapter.reload(this.iItems);
	    		// Listening starts only after the list is loaded, so scan results merge into the
	    		// full list; the first run follows one second later.
	    		WirelessScanner.addListener(WirelessConditionActivity.this, WirelessConditionActivity.this);
				iHandler.postDelayed(WirelessConditionActivity.this, 1000);
	    		ProgressDialogViewer.dismiss();
	    	}
	    	// Cleared only if the static field still holds this task, so a newer loader's
	    	// reference is not lost.
	    	if (iWirelessConditionLoader == this) iWirelessConditionLoader = null;
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	super.onCancelled();
	    	if (iWirelessConditionLoader == this) iWirelessConditionLoader = null;
	    	ProgressDialogViewer.dismiss();
	    }
	    
	    private class WirelessConditionsComparator implements Comparator<WirelessConditionListItem> {
	    	@Override
	    	public int compare(WirelessConditionListItem item1, WirelessConditionListItem item2) {
	    		return item1.getLine1().compareToIgnoreCase(item2.getLine1());
			}
	    }
	}
	
	private class WirelessConditionListItem extends TwoLinesListItemWithCheckBox {
		public WirelessConditionListItem(EnhancedArrayAdapter adapter, String line1, String line2, boolean checked) {
			super(adapter, line1, line2, true, checked);
		}
		
		@Override
		public int getLayout() { return R.layout.condition_selection_list_item; }
		
		@Override
		public void initializeView(Context context, View view, int position) {
			super.initializeView(context, view, position);
			// tryAcquire does not block row binding; if a scan callback holds the permit, the mark
			// is drawn hidden.
			if (iSemaphore.tryAcquire()) {
				view.findViewById(R.id.mark).setVisibility(
						iWirelessDevices.contains(getLine1()) ? View.VISIBLE : View.INVISIBLE);
				iSemaphore.release();
			} else {
				view.findViewById(R.id.mark).setVisibility(View.INVISIBLE);
			}
		}
	}
}
