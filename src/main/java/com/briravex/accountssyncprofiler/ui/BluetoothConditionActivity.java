/*
 * Lets the user pick which Bluetooth device names make up a Bluetooth condition, and saves the
 * pick when the screen closes. A background loader merges the devices already stored in the
 * condition (shown checked) with the paired devices, sorts them and fills the list. It then
 * registers for scan events and starts a repeating loop: run() starts discovery, and the end of
 * each scan schedules the next run. Names seen in the current scan only drive a mark on each row
 * and are guarded by a one-permit semaphore. finish() writes the checked names back to the
 * condition preferences.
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
import com.briravex.accountssyncprofiler.UserDataPreferences;
import com.briravex.accountssyncprofiler.UserDataPreferences.ConditionPreferences;
import com.briravex.accountssyncprofiler.scanners.BluetoothScanner;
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

public class BluetoothConditionActivity extends AppCompatActivity implements BluetoothScanner.OnBluetoothScannedEvent, Runnable {
    /**
     * Intent extra key carrying the id of the condition to edit; onCreate reads it as a long.
     */
    public static final String CONDITION_IMMUTABLE_NAME = "immutable-name";
    /**
     * Id meaning no existing condition, so saving creates a new one.
     */
    public static final long NO_CONDITION_IDENTIFIER = 0;

    private static final long BLUETOOTH_SCANS_DELAY = 5000L;
    /**
     * Static, so every instance of the activity shares it; a loader clears it only while it still
     * points at that loader.
     */
    private static BluetoothConditionLoader iBluetoothConditionLoader = null;
    private EnhancedArrayAdapter iAdapter;
    /**
     * Names reported during the current scan only, cleared at each scan start; rows use it for the
     * in-range mark, while checked state lives in the adapter items.
     */
    private List<String> iBluetoothDevices;
    private long iConditionIdentifier;
    /**
     * Created with one permit and acquired around each use of iBluetoothDevices by the scan
     * callbacks and by row drawing.
     */
    private EnhancedSemaphore iSemaphore;
    /**
     * Static handler shared by all instances; it carries this activity's scan loop, so onDestroy
     * must remove this activity's posts from it.
     */
    private static final Handler iHandler = new Handler();

    public BluetoothConditionActivity() {
        super();
        iBluetoothDevices = new ArrayList<String>();
        iSemaphore = new EnhancedSemaphore(1);
    }

    @Override protected void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);
        setContentView(R.layout.list_container);
        ((TextView) findViewById(R.id.no_items_found)).setText(getString(R.string.no_devices_found));
        iAdapter = new EnhancedArrayAdapter(this, new int[] { R.layout.condition_selection_list_item });
        ((ListView) findViewById(R.id.list)).setAdapter(iAdapter);
        ((ListView) findViewById(R.id.list)).setEmptyView(findViewById(R.id.no_items_found));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
        // A missing extra yields NO_CONDITION_IDENTIFIER, so the save path creates a new
        // condition.
        iConditionIdentifier = getIntent().getLongExtra(CONDITION_IMMUTABLE_NAME, NO_CONDITION_IDENTIFIER);
        // If Bluetooth is off, the loader starts only once the warning dialog is dismissed,
        // whichever button was pressed.
        if (BluetoothScanner.isBluetoothEnabled(this)) {
            iBluetoothConditionLoader = new BluetoothConditionLoader();
            iBluetoothConditionLoader.execute();
        } else {
            showDisabledBluetoothDialog();
        }
        LogUtilities.show(this, "Class created");
        AdsUtilities.setAdsVisibility(this, new AdLoadedListener (this));
    }
    
    @Override protected void onDestroy() {
        AdsUtilities.destroyAds(this);
        // Teardown stops the loader, the scan events and the delayed run() posts, so none of them
        // call back into this activity after it is destroyed.
        if (iBluetoothConditionLoader != null) iBluetoothConditionLoader.cancel(true);
        BluetoothScanner.removeListener(this);
        iHandler.removeCallbacks(this);
        super.onDestroy();
        LogUtilities.show(this, "Class destroyed");
    }

    @Override protected void onResume() {
        super.onResume();
        AdsUtilities.resumeAds(this);
    }

    @Override protected void onPause() {
        AdsUtilities.pauseAds(this);
    	super.onPause();
    }
    
    /**
     * Every menu item, including the home-up arrow enabled in onCreate, just closes the screen,
     * which saves through finish().
     */
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        finish();
        return true;
    }

    /**
     * Collects the checked row names and writes them as the condition's values under the
     * preferences lock. With no checked rows nothing is stored: an exception with an empty message
     * jumps to the catch, which shows no toast for it. An id that no longer resolves shows a toast
     * and also stores nothing.
     */
    private void synchronizeBluetoothCondition() {
        List<String> devices = new ArrayList<String>();
        for (int i = 0, count = iAdapter.getCount(); i<count; i++) {
            BluetoothConditionListItem item = (BluetoothConditionListItem) iAdapter.getItem(i);
            if (item.isChecked()) devices.add(item.getLine1());
        }
        HashMap<String,Object> condition = null;
        UserDataPreferences.ConditionPreferences.lock();
        try {
            if (iConditionIdentifier != NO_CONDITION_IDENTIFIER) {
                condition = UserDataPreferences.ConditionPreferences.get(iConditionIdentifier);
                if (condition == null) throw new Exception(getString(R.string.condition_dont_exists));
            }
            if (devices.isEmpty()) throw new Exception("");
            if (condition == null) {
                condition = new HashMap<String,Object>();
                condition.put(ConditionPreferences.IMMUTABLE_NAME_KEY, ConditionPreferences.getNewKey());
            }
            // The type is overwritten and the old values are dropped, so the condition ends up
            // holding exactly the checked devices.
            condition.put("type", "bluetooth");
            condition.remove("values");
            if (!devices.isEmpty()) {
                condition.put("values", ListUtilities.getString(devices));
                // Only a new condition gets a generated name, built from the first checked row.
                // For example, checking Car and then Headset names it after Car; an edited
                // condition keeps its name.
                if (iConditionIdentifier == NO_CONDITION_IDENTIFIER)
                    condition.put(ConditionPreferences.CONDITION_NAME_KEY, getString(R.string.near_to, devices.get(0)));
            }
            ConditionPreferences.replace(condition);
        } catch (Exception e) {
            if ((e.getMessage() != null) && (e.getMessage().length() > 0)) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                LogUtilities.show(this, e);
            }
        }
        // Reached after success or after any caught Exception, so the lock taken above is released
        // on both paths.
        UserDataPreferences.ConditionPreferences.unlock();
    }
    
    @Override public void finish() {
        // Saving before super.finish() means every path that closes through finish(), such as the
        // menu and back, stores the selection.
        synchronizeBluetoothCondition();
        super.finish();
    }

    /**
     * At the start of each scan, forgets which devices were in range so that the marks reflect
     * only this scan.
     */
    @Override public synchronized void onBluetoothScanBegin() {
        iSemaphore.acquire();
        iBluetoothDevices.clear();
        iSemaphore.release();
    }

    @Override public synchronized void onBluetoothScanEnded() {
    	// Redraws the rows so the marks match this scan, then schedules the next run() after
    	// BLUETOOTH_SCANS_DELAY; this post is what keeps the scan loop going.
    	iAdapter.notifyDataSetChanged();
    	iHandler.postDelayed(this, BLUETOOTH_SCANS_DELAY);
    }

    @Override public synchronized void onBluetoothDeviceFound(String name) {
    	boolean exists = false;
    	iSemaphore.acquire();
        // Linear search by name so that a device already listed, whether stored or paired, is not
        // added twice; a new name is appended unchecked with no second line.
        for (int i = 0, count = iAdapter.getCount(); i<count; i++) {
        	if (name.equals(((BluetoothConditionListItem) iAdapter.getItem(i)).getLine1())) {
        		exists = true;
        		break;
        	}
        }
        if (!exists) iAdapter.add(new BluetoothConditionListItem(iAdapter, name,  null, false));
        // Records the device as in range; its row mark reflects this at the next redraw.
        if (!iBluetoothDevices.contains(name)) iBluetoothDevices.add(name);
        iSemaphore.release();
    }
    
    private void showDisabledBluetoothDialog() {
        ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.bluetooth_is_disabled_error));
        dialog.setTitle(R.string.warning_title);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener(){
            @Override public void onClick (DialogInterface dialog, int which) {
                // Accept asks the scanner to turn Bluetooth on; the dismissal that follows starts
                // the loader.
                BluetoothScanner.setBluetoothState(getBaseContext(), true);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss (DialogInterface dialog) {
                // Runs on any dismissal, so the list loads even if Bluetooth stays off; run() then
                // polls every second until Bluetooth is on.
                iBluetoothConditionLoader = new BluetoothConditionLoader();
                iBluetoothConditionLoader.execute();
            }
        });
        dialog.show();
    }

    @Override public void run () {
        if (BluetoothScanner.isBluetoothEnabled(this)) {
            BluetoothScanner.startDiscovery();
        } else {
            // While Bluetooth is off, retries every second instead of scanning.
            iHandler.postDelayed(this, 1000L);
        }
    }

    private class BluetoothConditionListItem extends TwoLinesListItemWithCheckBox {

        public BluetoothConditionListItem (EnhancedArrayAdapter adapter, String line1, String line2, boolean checked) {
            super(adapter, line1, line2, true, checked);
        }

        @Override public int getLayout() {
            return R.layout.condition_selection_list_item;
        }

        @Override public void initializeView(Context context, View view, int index) {
            super.initializeView(context, view, index);
            // Non-blocking: if a scan callback holds the permit, the mark is drawn hidden instead
            // of waiting for the permit.
            if (iSemaphore.tryAcquire()) {
                view.findViewById(R.id.mark).setVisibility(iBluetoothDevices.contains(getLine1())?View.VISIBLE:View.INVISIBLE);
                iSemaphore.release();
            } else {
                view.findViewById(R.id.mark).setVisibility(View.INVISIBLE);
            }
            
        }
    }

    private class BluetoothConditionLoader extends AsyncTask<Void, Void, Void> {
        private List<BluetoothConditionListItem> iItems;
        
        public BluetoothConditionLoader() {
            super();
            iItems = new ArrayList<BluetoothConditionListItem>();
        }

        @Override protected void onPreExecute () {
            super.onPreExecute();
            ProgressDialogViewer.show(BluetoothConditionActivity.this, R.string.loading_data);
        }

        private HashMap<String,Object> getStoredConditionSettings() {
            UserDataPreferences.ConditionPreferences.lock();
            // Null when the id no longer exists; loadConditionSettings then adds nothing.
            HashMap<String,Object> condition = UserDataPreferences.ConditionPreferences.get(iConditionIdentifier);
            UserDataPreferences.ConditionPreferences.unlock();
            return condition;
        }
        
        private void loadConditionSettings() {
            if (iConditionIdentifier != NO_CONDITION_IDENTIFIER) {
                HashMap<String,Object> condition = getStoredConditionSettings();
                if (condition != null) {
                    List<String> devices = ListUtilities.getStrings((String) condition.get("values"));
                    for (String device : devices) {
                        iItems.add(new BluetoothConditionListItem(iAdapter, device,  null, true));
                    }
                }
            }
        }
        
        private void loadPairedDevices () {
            List<String> paired_devices = null;
            // Paired devices may not be reported yet right after bluetooth is enabled, so retry for a while
            for (int i=0; i<10; i++) {
                paired_devices = BluetoothScanner.getPairedDevices(getBaseContext());
                // Stops at the first non-empty result, so an empty result costs up to ten tries
                // and about ten seconds of sleep on the background thread.
                if ((paired_devices != null) && !paired_devices.isEmpty()) break;
                ThreadUtilities.sleep(1000);
            }
            // A null or empty result after all tries adds nothing. A paired name that matches a
            // stored row only gains the paired label and keeps its checked state; any other paired
            // name is added unchecked.
            if (paired_devices != null) {
                for (String paired_device : paired_devices) {
                    boolean exists = false;
                    for (int i=0, count=iItems.size(); i<count; i++) {
                        if (paired_device.equals(iItems.get(i).getLine1())) {
                            exists = true;
                            iItems.get(i).setLine2(getString(R.string.bluetooth_paired_device), true);
                            break;
                        }
                    }
                    if (!exists) iItems.add(new BluetoothConditionListItem(iAdapter, paired_device, getString(R.string.bluetooth_paired_device), false));
                }
            }
        }
        
        private void sortDevices() {
            // Case-insensitive by name; for example, alpha, Beta and car sort in that order.
            if (!iItems.isEmpty()) Collections.sort(iItems, new BluetoothConditionsComparator());
        }
        
        @Override protected Void doInBackground(Void... params) {
            LogUtilities.show(this, "Starting async task");
            loadConditionSettings();
            loadPairedDevices();
            sortDevices();
            LogUtilities.show(this, "Async task ended");
            return null;
        }

        @Override protected void onPostExecute(Void result) {
            if (! isCancelled ()) {
                iAdapter.reload(iItems);
                // Scan listening, and the first run() one second later, start only after the list
                // is filled, so found names are matched against the stored and paired rows.
                BluetoothScanner.addListener(BluetoothConditionActivity.this, BluetoothConditionActivity.this);
                iHandler.postDelayed(BluetoothConditionActivity.this, 1000);
                ProgressDialogViewer.dismiss();
            }
            // Clears the shared static only if no newer loader has replaced it.
            if (iBluetoothConditionLoader == this) iBluetoothConditionLoader = null;
        }

        @Override protected void onCancelled() {
            super.onCancelled();
            if (iBluetoothConditionLoader == this) iBluetoothConditionLoader = null;
            ProgressDialogViewer.dismiss();
        }

        private class BluetoothConditionsComparator implements Comparator<BluetoothConditionListItem> {
            @Override public int compare(BluetoothConditionListItem object1, BluetoothConditionListItem object2) {
                return object1.getLine1().compareToIgnoreCase(object2.getLine1());
            }
        }
    }
}
