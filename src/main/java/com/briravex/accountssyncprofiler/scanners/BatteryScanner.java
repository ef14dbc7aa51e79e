/*
 * Keeps a set of battery listeners and holds one shared receiver for the battery-changed broadcast
 * registered only while that set is non-empty. addListener creates the list and receiver on first
 * use and enables the receiver when the first listener joins; removeListener disables it when the
 * last one leaves. Each broadcast is reduced to a level and a charging flag and handed to every
 * listener in the order they were added. requestUpdate reads the current battery state on demand,
 * but does nothing until addListener has run once.
 */
package com.briravex.accountssyncprofiler.scanners;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.List;

public class BatteryScanner {
    private static BatteryScannerBroadcastReceiver iBroadcastReceiver = null;
    private static List<OnBatteryChargeChangedEvent> iListeners;

    public static synchronized boolean addListener(Context context, OnBatteryChargeChangedEvent listener) {
        boolean added = false;
        if (listener != null) {
            if (iBroadcastReceiver == null) {
                iListeners = new ArrayList<OnBatteryChargeChangedEvent>();
                iBroadcastReceiver = new BatteryScannerBroadcastReceiver(context.getApplicationContext());
            }
            if (! iListeners.contains(listener)) {
                iListeners.add(listener);
                added = true;
                // Enabling only on the step from zero to one listener keeps a single registration
                // that later listeners share; a duplicate listener returns false and changes
                // nothing.
                if (iListeners.size() == 1) iBroadcastReceiver.enable();
            }    
        }   
        return added;
    }
    
    public static synchronized void removeListener(OnBatteryChargeChangedEvent listener) {
        if (iBroadcastReceiver != null) {
            if (iListeners.remove(listener) && iListeners.isEmpty()) {
                iBroadcastReceiver.disable();                
            }
        }
    }    

    private static class BatteryScannerBroadcastReceiver extends EnhancedBroadcastReceiver {
        BatteryScannerBroadcastReceiver(Context context) {
            super(context);
        }
        
        public void enable() {
            super.enable(new String[] { Intent.ACTION_BATTERY_CHANGED });
        }
        
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtilities.show(this, String.format("Received battery event with action '%s'", action));
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) BatteryScanner.onBatteryChanged(intent);
        }    
    }

    private static synchronized void onBatteryChanged(Intent intent) {
        // A missing level extra yields 0, and any status other than charging, including full,
        // gives charging false.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        boolean charging = (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING);
        for (OnBatteryChargeChangedEvent listener : iListeners) {
            listener.onBatteryChargeChanged(level, charging);
        }        
    }

    public static void requestUpdate(Context context) {
        if (iBroadcastReceiver != null) {
            // Passing a null receiver registers nothing and just returns the last sticky battery
            // broadcast, or null if there is none.
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent != null) onBatteryChanged(intent);
        }
    }

    public interface OnBatteryChargeChangedEvent {
        void onBatteryChargeChanged(int level, boolean charging);
    }
}
