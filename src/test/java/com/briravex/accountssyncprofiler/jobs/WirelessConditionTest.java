/*
 * Drives the Wi-Fi condition editor against Robolectric's Wi-Fi shadow and checks what it lists,
 * what it stores and how it reacts to Wi-Fi being off. The static scanFinds helper, which the
 * service tests also call, replaces the shadow's scan results with one network of the given SSID
 * and broadcasts that results are available. The test saves one network configuration before the
 * editor opens and feeds a scan after, so the list holds a configured network and a scanned one.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.ui.MainActivity;
import com.briravex.accountssyncprofiler.ui.WirelessConditionActivity;
import com.briravex.accountssyncprofiler.UserDataPreferences.ConditionPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.Collections;

/** Job 10: a Wi-Fi condition over configured networks and scan results. */
public class WirelessConditionTest extends AppTest {
	/**
	 * Replaces any earlier scan results rather than adding to them, so after this call only ssid
	 * is visible; the BSSID, level and frequency are fixed values nothing checks.
	 */
	public static void scanFinds(Context context, String ssid) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance(ssid, "00:00:00:00:00:01", "", -50, 2412)));
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// The broadcast is handled on the main looper, so without idling here callers would assert
		// before any receiver had run.
		idle();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void configuredAndScannedNetworksAreListedAndTheChosenOneSaved() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiConfiguration home = new WifiConfiguration();
		// WifiConfiguration keeps SSIDs wrapped in double quotes; the row below reads Home without
		// them, so the editor shows the bare name.
		home.SSID = "\"Home\"";
		wifi.addNetwork(home);
		MainActivity activity = startMain();
		WirelessConditionActivity editor = addConditionFromTab(activity, 4004, WirelessConditionActivity.class);
		// Runs any work posted on the main looper within the next second, so the editor's own
		// startup tasks are done before the scan arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		scanFinds(app, "Office");

		ListView list = (ListView) editor.findViewById(R.id.list);
		// Two rows: the configured Home first, marked as configured on its second line, then the
		// scanned Office.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Home", text(row(list, 0), R.id.line1));
		assertEquals(app.getString(R.string.wireless_network_configured), text(row(list, 0), R.id.line2));
		assertEquals("Office", text(row(list, 1), R.id.line1));
		// Clicking chooses Office, but the condition is stored only once the editor finishes and
		// the app settles, as condition 0 with values Office and a name built from the near_to
		// string.
		row(list, 1).performClick();
		editor.finish();
		settle();
		assertEquals("Office", ConditionPreferences.get(0).get("values"));
		assertEquals(app.getString(R.string.near_to, "Office"), ConditionPreferences.get(0).get("name"));

		// With Wi-Fi off, opening the editor again shows a dialog whose description is the
		// wireless-disabled error.
		wifi.setWifiEnabled(false);
		start(WirelessConditionActivity.class);
		assertEquals(app.getString(R.string.wireless_is_disabled_error), ((TextView) dialog().findViewById(R.id.description)).getText().toString());
	}
}
