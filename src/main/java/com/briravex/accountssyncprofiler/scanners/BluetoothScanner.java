/*
 * Runs one Bluetooth discovery at a time and reports its start, each found device and its end to
 * registered listeners. addListener must run first: it captures the application context, default
 * adapter, listener list, broadcast receiver and timeout alarm, and enables the receiver for the
 * first listener. startDiscovery sets iBusy and notifies listeners, and the scan is closed by
 * whichever comes first of the discovery-finished broadcast, the timeout alarm or removal of the
 * last listener, all funnelled into onScanEnded. Paired-device listing and the enable checks are
 * stateless helpers that query the default adapter directly.
 */
package com.briravex.accountssyncprofiler.scanners;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.AlarmsReceiver;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BluetoothScanner {    
    /**
     * Zero means no caller-set limit; the timeout then falls back to its own default length.
     */
    private static final long NO_MAX_SCAN_TIME = 0;

    private static BluetoothScannerBroadcastReceiver iBroadcastReceiver;
    private static List<OnBluetoothScannedEvent> iListeners;
    private static BluetoothScannerTimeout iBluetoothScannerTimeout;
    private static Context iContext = null;
    private static BluetoothAdapter iAdapter = null;
    private static long iMaxScanTime = NO_MAX_SCAN_TIME;
    /**
     * True from startDiscovery until onScanEnded; it blocks a second scan and makes repeated end
     * signals harmless.
     */
    private static boolean iBusy = false;

    public static synchronized boolean addListener(Context context, OnBluetoothScannedEvent listener) {
        boolean added = false;
        if (listener != null) {
            if (iContext == null) {
                iContext = context.getApplicationContext();
                // May be null on a device without Bluetooth, in which case startDiscovery does
                // nothing.
                iAdapter = BluetoothAdapter.getDefaultAdapter();
                iListeners = new ArrayList<OnBluetoothScannedEvent>();
                iBroadcastReceiver = new BluetoothScannerBroadcastReceiver(iContext);
                iBluetoothScannerTimeout = new BluetoothScannerTimeout();
            }
            if (! iListeners.contains(listener)) {
                iListeners.add(listener);
                added = true;
                // Only the first listener enables the receiver, so found and finished broadcasts
                // arrive once however many listeners exist.
                if (iListeners.size() == 1) iBroadcastReceiver.enable();
            }    
        }   
        return added;
    }
    
    public static synchronized void removeListener(OnBluetoothScannedEvent listener) {
        if (iContext != null) {
            // Disables only when a listener was actually removed and none remain. The finished
            // broadcast can no longer arrive, so a running scan ends here.
            if (iListeners.remove(listener) && iListeners.isEmpty()) {
                iBroadcastReceiver.disable();                
                onScanEnded();
            }
        }
    }
    
    private static class BluetoothScannerTimeout implements AlarmsReceiver.AlarmReceiverObserver {
        /**
         * Fallback scan length in seconds, used when iMaxScanTime is zero or negative.
         */
        private static final long DEFAULT_SCAN_TIME = 10;
        
        private String iAlarmsIdentifier;
        
        BluetoothScannerTimeout() {
            iAlarmsIdentifier = AlarmsReceiver.getInstanceIdentifier(BluetoothScanner.class.getName());
        }
        
        public void onAlarm() {
            LogUtilities.show(this, "Scan ends due to a timeout alarm");
            BluetoothScanner.onScanEnded();
        }

        public void activate() {
            // The delay is in seconds and scaled to milliseconds, e.g. iMaxScanTime 0 gives 10 s
            // and a 10000 ms alarm.
            long delay = (iMaxScanTime <= 0 ? DEFAULT_SCAN_TIME : iMaxScanTime);
            AlarmsReceiver.schedule(iContext, this, iAlarmsIdentifier, delay*1000L);
        }

        public void deactivate() {
            AlarmsReceiver.cancel(iContext, iAlarmsIdentifier);
        }
    }
    
    private static class BluetoothScannerBroadcastReceiver extends EnhancedBroadcastReceiver {
        BluetoothScannerBroadcastReceiver(Context context) {
            super(context);
        }
        
        public void enable() {
            super.enable(new String[] { BluetoothAdapter.ACTION_DISCOVERY_FINISHED, BluetoothDevice.ACTION_FOUND });
        }
        
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtilities.show(this, String.format("Received bluetooth event with action '%s'", action));
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Found broadcasts go to onDeviceFound even when no scan was started here, since
                // discovery may come from elsewhere.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothScanner.onDeviceFound(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                BluetoothScanner.onScanEnded();
            }
        }    
    }

    public static synchronized void startDiscovery() {
        if (iAdapter != null) {
            if (! iBusy) {
                iBusy = true;
                for (OnBluetoothScannedEvent listener : iListeners) {
                    listener.onBluetoothScanBegin();
                }        
                // The alarm is armed when the system refuses to start discovery, when a max scan
                // time is set, or when Bluetooth is off. Without a running discovery the alarm is
                // what still clears iBusy.
                if ((! iAdapter.startDiscovery()) || (iMaxScanTime != NO_MAX_SCAN_TIME) || (! isBluetoothEnabled(iContext))) iBluetoothScannerTimeout.activate();
            }
        }
    }
    
    private static synchronized void onDeviceFound(BluetoothDevice device) {
        String name = device.getName();
        // Devices without a usable name are reported by their hardware address instead.
        if ((name == null) || (name.length() == 0)) name = device.getAddress();
        // Iterating backwards by index lets a listener remove itself during its callback without
        // any unvisited listener shifting past the cursor.
        for (int i = iListeners.size()-1; i >= 0; i--) {
            iListeners.get(i).onBluetoothDeviceFound(name);
        }        
    }

    private static synchronized void onScanEnded() {
        if (iBusy) {
            // iBusy is cleared and the alarm cancelled before listeners are told, so a listener
            // may start a new discovery from onBluetoothScanEnded.
            iBusy = false;
            iBluetoothScannerTimeout.deactivate();
            for (int i = iListeners.size()-1; i >= 0; i--) {
                iListeners.get(i).onBluetoothScanEnded();
            }        
        }
    }

    public static synchronized boolean isDiscovering() {
        return iBusy;
    }

    public interface OnBluetoothScannedEvent {
        void onBluetoothScanBegin();
        void onBluetoothScanEnded();
        void onBluetoothDeviceFound(String name);
    }

    /**
     * Reads bonded devices straight from the default adapter and needs no prior addListener; an
     * absent adapter gives an empty list.
     */
    public static List<String> getPairedDevices(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<String> paired_devices = new ArrayList<String>();
        if (adapter != null) {
            Iterator<BluetoothDevice> iterator = adapter.getBondedDevices().iterator();
            while (iterator.hasNext()) {
                BluetoothDevice device = iterator.next();
                String name = device.getName();
                if ((name == null) || (name.length() <= 0)) name = device.getAddress();
                paired_devices.add(name);
            }
        }
        return paired_devices;
    }

    public static boolean isBluetoothEnabled(Context context) {
    	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    	return (adapter == null ? false : adapter.isEnabled());
    }

    public static boolean setBluetoothState(Context context, boolean enabled) {
    	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    	// Returns false when the device has no adapter; otherwise the result is whatever the
    	// adapter's enable or disable request returns.
    	return (adapter != null ? (enabled ? BluetoothAdapter.getDefaultAdapter().enable() : BluetoothAdapter.getDefaultAdapter().disable()) : false);
    }
}
