/*
 * Builds a Bluetooth condition from a paired device and from a device reported by a discovery
 * scan. The adapter is enabled with one bonded device, and the editor is opened from the
 * conditions tab. Found and discovery-finished broadcasts then add the second device, and the
 * chosen row is saved. With the adapter disabled, opening the editor again must show the
 * Bluetooth-disabled dialog.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.UserDataPreferences.ConditionPreferences;
import com.briravex.accountssyncprofiler.ui.BluetoothConditionActivity;
import com.briravex.accountssyncprofiler.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;

/** Job 8: a Bluetooth condition over paired devices and devices found by a scan. */
public class BluetoothConditionTest extends AppTest {
	/**
	 * Creates a Bluetooth device with an address and a display name; the name is what the editor
	 * lists and what the condition stores.
	 */
	public static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	@Test
	public void pairedAndFoundDevicesAreListedAndTheChosenOneSaved() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device("00:11:22:33:44:55", "Car kit")));
		MainActivity activity = startMain();
		BluetoothConditionActivity editor = addConditionFromTab(activity, 4002, BluetoothConditionActivity.class);
		// Advancing the main looper by a second runs any delayed work the editor posted before the
		// scan broadcasts are sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("66:77:88:99:AA:BB", "Headset")));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();

		ListView list = (ListView) editor.findViewById(R.id.list);
		// Two rows are expected: the bonded device first, labelled as paired, then the device
		// found by the scan.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Car kit", text(row(list, 0), R.id.line1));
		assertEquals(app.getString(R.string.bluetooth_paired_device), text(row(list, 0), R.id.line2));
		assertEquals("Headset", text(row(list, 1), R.id.line1));
		row(list, 1).performClick();
		editor.finish();
		settle();
		HashMap<String, Object> condition = ConditionPreferences.get(0);
		// The device name, not its address, is stored as the value, and the condition name is the
		// near_to text built from that name.
		assertEquals("Headset", condition.get("values"));
		assertEquals(app.getString(R.string.near_to, "Headset"), condition.get("name"));

		shadowOf(adapter).setEnabled(false);
		start(BluetoothConditionActivity.class);
		assertEquals(app.getString(R.string.bluetooth_is_disabled_error), ((TextView) dialog().findViewById(R.id.description)).getText().toString());
	}
}
