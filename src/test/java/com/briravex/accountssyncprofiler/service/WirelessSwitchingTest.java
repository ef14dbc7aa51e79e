/*
 * Sets up a rule over the Wi-Fi condition for Office, starts the service outside demo mode and
 * feeds a scan finding Office through the shared scanFinds helper, after which the rule's profile
 * must be applied.
 */
package com.briravex.accountssyncprofiler.service;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.jobs.WirelessConditionTest;

import org.junit.Test;

/** Job 14 through a Wi-Fi scan. */
public class WirelessSwitchingTest extends AppTest {
	@Test
	@SuppressWarnings("deprecation")
	public void aWifiScanFindingTheNetworkAppliesTheRule() {
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		long quiet = ruleOver("wifi", "Office");
		runService(false);
		WirelessConditionTest.scanFinds(app, "Office");
		assertApplied(quiet);
	}
}
