/*
 * Wraps the system WifiManager behind static state shared by registered listeners. Registering the
 * first listener enables a broadcast receiver for Wi-Fi state changes and scan results, and
 * removing the last one disables it. startDiscovery marks a scan busy, tells listeners it began,
 * may arm a timeout alarm and asks the adapter to scan. The scan ends in onScanEnded, reached from
 * the scan results broadcast or from the timeout alarm, whichever comes first. The name, state and
 * level helpers use the Context they are given and need no registration.
 */
package com.briravex.accountssyncprofiler.scanners;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.briravex.utilities.AlarmsReceiver;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.List;

public class WirelessScanner {
	/**
	 * Zero means no limit is set; the timeout alarm then falls back to DEFAULT_SCAN_TIME.
	 */
	private static final long NO_MAX_SCAN_TIME = 0;
	
	private static Context iContext = null;
	private static WifiManager iAdapter = null;
	private static long iMaxScanTime = NO_MAX_SCAN_TIME;
	private static WirelessScannerTimeout iWirelessScannerTimeout;
	/**
	 * Set by startDiscovery and cleared by onScanEnded, so one scan runs at a time and a second
	 * ending signal is ignored.
	 */
	private static boolean iBusy = false;
	private static List<OnWirelessScannedEvent> iListeners;
	private static WirelessScannerBroadcastReceiver iBroadcastReceiver;
	
	/**
	 * The first call captures the application context and builds the adapter, list, receiver and
	 * timeout; returns false for a null or duplicate listener.
	 */
	public static synchronized boolean addListener(Context context, OnWirelessScannedEvent listener) {
		boolean return_value = false;
		if (listener != null) {
			if (iContext == null) {
				iContext = context.getApplicationContext();
				iAdapter = (WifiManager)iContext.getSystemService(Context.WIFI_SERVICE);
				iListeners = new ArrayList<OnWirelessScannedEvent>();
				iBroadcastReceiver = new WirelessScannerBroadcastReceiver(iContext);
				iWirelessScannerTimeout = new WirelessScannerTimeout();
			}
			if (iListeners.contains(listener) == false) {
				iListeners.add(listener);
				return_value = true;
				if (iListeners.size() == 1) iBroadcastReceiver.enable();
			}
		}
		return return_value;
	}
	
	public static synchronized void removeListener(OnWirelessScannedEvent listener) {
		if (iContext != null) if (iListeners.remove(listener) == true && iListeners.isEmpty()) iBroadcastReceiver.disable();
	}
	
	/**
	 * Does nothing before any listener was added, since the adapter is still null, or while a scan
	 * runs. With Wi-Fi off the timeout is armed so the scan still ends if no results broadcast
	 * arrives.
	 */
	public static synchronized void startDiscovery() {
		if (iAdapter != null && iBusy == false) {
			iBusy = true;
			for (OnWirelessScannedEvent listener : iListeners) listener.onWirelessScanBegin();
			if (iMaxScanTime != NO_MAX_SCAN_TIME || isWifiEnabled(iContext) == false) iWirelessScannerTimeout.activate();
			iAdapter.startScan();
		}
	}
	
	/**
	 * Shared ending path for the results broadcast and the timeout alarm; the busy check makes
	 * whichever comes second do nothing, and cancelling the timeout stops it from firing after
	 * results arrived.
	 */
	private static synchronized void onScanEnded() {
		if (iBusy == true) {
			iBusy = false;
			iWirelessScannerTimeout.deactivate();
			// Backwards, because a listener may remove itself while it is told.
			for (int i = iListeners.size()-1; i >= 0; i--) iListeners.get(i).onWirelessScanEnded();
		}
	}
	
	public static synchronized boolean isDiscovering() {
		return iBusy;
	}
	
	/**
	 * Only reached from the receiver, which exists only after initialization, so iContext is set
	 * here.
	 */
	private static synchronized void onStateChanged() {
		boolean enabled = isWifiEnabled(iContext);
		for (OnWirelessScannedEvent listener : iListeners) listener.onWirelessStateChanged(enabled); 
	}
	
	/**
	 * Strips one pair of enclosing quotes, so "Home" in quotes becomes Home; a name without both
	 * quotes is returned unchanged.
	 */
	private static String removeDoubleQuotes(String network_name) {
		String return_string;
		return_string = network_name;
		if (return_string.startsWith("\"") && return_string.endsWith("\"")) return_string = return_string.substring(1, return_string.length()-1);
		return return_string;
	}
	
	public static List<WifiConfiguration> getConfiguredNetworks(Context context) {
	    return ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
	}
	
	/**
	 * Skips configurations without an SSID and returns an empty list when the manager returns
	 * null.
	 */
	public static List<String> getConfiguredNetworksNames(Context context) {
		List<String> configured_networks_names;
		List<WifiConfiguration> configured_networks;
		configured_networks_names = new ArrayList<String>();
		configured_networks = getConfiguredNetworks(context);
		if (configured_networks != null) {
			for (WifiConfiguration configured_network : configured_networks) {
				if (configured_network.SSID != null) configured_networks_names.add(removeDoubleQuotes(configured_network.SSID));
			}
		}
	    return configured_networks_names;
	}
	
	public static List<ScanResult> getAvailableNetworks(Context context) {
	    return ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getScanResults();
	}
	
	/**
	 * Returns an empty list when the manager has no scan results to give.
	 */
	public static List<String> getAvailableNetworksNames(Context context) {
		List<String> available_networks_names;
		List<ScanResult> available_networks;
		available_networks_names = new ArrayList<String>();
		available_networks = getAvailableNetworks(context);
		if (available_networks != null) {
			for (ScanResult available_network : available_networks) {
			    available_networks_names.add(removeDoubleQuotes(available_network.SSID));
			}
		}
	    return available_networks_names;
	}
	
	public static boolean isWifiEnabled(Context context) {
		return ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
	}
	
	public static void setWifiEnabled(Context context, boolean enable) {
		((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enable);
	}
	
	/**
	 * Maps an RSSI value in dBm to a level from 0 to steps minus 1 using the platform formula.
	 */
	public static int getSignalLevelStep(int rssi, int steps) {
		return WifiManager.calculateSignalLevel(rssi, steps);
	}
	
	private static class WirelessScannerBroadcastReceiver extends EnhancedBroadcastReceiver {
		WirelessScannerBroadcastReceiver(Context context) { super(context); }
		 
		public void enable() {
			super.enable(new String[] { WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION });
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received wireless event with action '%s'", action));
			// Scan results end the current scan; a state change is passed on with the current
			// enabled flag.
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action) == true) onScanEnded();
			else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action) == true) onStateChanged();
		}
	}
	
	/**
	 * Timeout alarm for a scan, scheduled and cancelled under one identifier built once from the
	 * scanner class name.
	 */
	private static class WirelessScannerTimeout implements AlarmsReceiver.AlarmReceiverObserver {
		private static final long DEFAULT_SCAN_TIME = 10;
		
		private String iAlarmsIdentifier;
		
		WirelessScannerTimeout() {
			iAlarmsIdentifier = AlarmsReceiver.getInstanceIdentifier(WirelessScanner.class.getName());
		}
		
		@Override
		public void onAlarm() {
			LogUtilities.show(this, "Scan ends due to a timeout alarm");
			onScanEnded();
		}
		
		public void activate() {
			// Delay in milliseconds: iMaxScanTime seconds, or DEFAULT_SCAN_TIME when it is zero or
			// less, giving 10 * 1000 = 10000 ms.
			AlarmsReceiver.schedule(iContext, this, iAlarmsIdentifier, (iMaxScanTime <= 0 ? DEFAULT_SCAN_TIME : iMaxScanTime) * 1000);
		}
		
		public void deactivate() {
			AlarmsReceiver.cancel(iContext, iAlarmsIdentifier);
		}
	}
	
	/**
	 * Begin and ended come once per scan because of the busy flag; state changes arrive whenever
	 * the receiver is enabled.
	 */
	public interface OnWirelessScannedEvent {
		public void onWirelessStateChanged(boolean enabled);
		public void onWirelessScanBegin();
		public void onWirelessScanEnded();
	}
}
