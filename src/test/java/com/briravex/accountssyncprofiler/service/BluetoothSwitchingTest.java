/*
 * Sets up a rule over a Bluetooth condition for the device named Car kit, starts the service
 * outside demo mode and delivers a found-device broadcast for that device, then discovery
 * finished, after which the rule's profile must be applied.
 */
package com.briravex.accountssyncprofiler.service;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.jobs.BluetoothConditionTest;

import org.junit.Test;


/** Job 14 through a Bluetooth scan. */
public class BluetoothSwitchingTest extends AppTest {
	@Test
	public void aBluetoothScanFindingTheDeviceAppliesTheRule() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		long quiet = ruleOver("bluetooth", "Car kit");
		runService(false);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothConditionTest.device("00:11:22:33:44:55", "Car kit")));
		// The finished broadcast follows the found device, in the order a scan reports them, and
		// the profile is checked only after both.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertApplied(quiet);
	}
}
