/*
 * Checks how the phone-cell, GPS and Bluetooth scanners cope with listeners that are missing,
 * leave in the middle of an event, or stay while discovery is refused. A GPS event is delivered
 * first with no listener at all; then two phone-cell listeners get a cell change while one removes
 * itself from inside its own callback, and the other must still see that event. The Bluetooth part
 * checks that removing the last listener stops discovery, and that a refused discovery is still
 * ended by the alarm it scheduled, with both begin and end reported.
 */
package com.briravex.accountssyncprofiler.scanners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.jobs.PhoneCellConditionTest;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

/** The scanners that feed the conditions: listeners come and go while events arrive. */
public class ScannersTest extends AppTest {
	/**
	 * Records both scanner interfaces in one list: cell changes as cid.lac, Bluetooth scans as
	 * begin and end; signal strength and found devices are ignored.
	 */
	private static class Listener implements PhoneCellScanner.OnPhoneCellScannedEvent, BluetoothScanner.OnBluetoothScannedEvent {
		final List<String> events = new ArrayList<String>();
		boolean leave_on_event;

		public void onCellLocationChanged(int cid, int lac) {
			events.add(cid + "." + lac);
			// Removing itself while the scanner is still dispatching this event is the case under
			// test: the other listener must still get the same event.
			if (leave_on_event) PhoneCellScanner.removeListener(this);
		}
		public void onSignalStrengthChanged(int level) {}
		public void onBluetoothScanBegin() { events.add("begin"); }
		public void onBluetoothScanEnded() { events.add("end"); }
		public void onBluetoothDeviceFound(String name) {}
	}

	@Test
	public void listenersLeavingOrMissingCutNoEventShortAndEndTheirScan() {
		// A proximity alert left from an earlier process arrives before any listener.
		new GpsScanner().onReceive(app, new Intent(GpsScanner.class.getName() + ".GPS_EVENT"));

		Listener leaving = new Listener(), staying = new Listener();
		leaving.leave_on_event = true;
		PhoneCellScanner.addListener(app, staying, true, false);
		PhoneCellScanner.addListener(app, leaving, true, false);
		PhoneCellConditionTest.moveToCell(app, 1234, 56);
		// leaving holds exactly one event because it left on the first; staying is only checked to
		// contain it, not to hold exactly that list.
		assertEquals("[1234.56]", leaving.events.toString());
		assertTrue(staying.events.contains("1234.56"));

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Listener scanning = new Listener();
		BluetoothScanner.addListener(app, scanning);
		// Discovery is started and the only listener removed straight after; the scanner must stop
		// discovery itself once no listener is left.
		BluetoothScanner.startDiscovery();
		BluetoothScanner.removeListener(scanning);
		assertFalse("the last listener's leaving ends the scan", BluetoothScanner.isDiscovering());
	}

	/**
	 * Shadow whose startDiscovery returns false every time, so the adapter refuses to begin
	 * discovery.
	 */
	@Implements(BluetoothAdapter.class)
	public static class RefusingAdapter extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean startDiscovery() { return false; }
	}

	@Test
	@Config(shadows = RefusingAdapter.class)
	public void aRefusedDiscoveryEndsByItsAlarm() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Listener scanning = new Listener();
		BluetoothScanner.addListener(app, scanning);
		BluetoothScanner.startDiscovery();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Fires the next scheduled alarm by hand: the shadow keeps the PendingIntent, and
		// broadcasting its saved intent is what the system does when the alarm goes off.
		app.sendBroadcast(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
		idle();
		// Although discovery never started, the listener saw begin and then end, so a refused scan
		// still closes for its listeners.
		assertEquals("[begin, end]", scanning.events.toString());
		assertFalse(BluetoothScanner.isDiscovering());
		// The scanner's statics outlive a test in this process.
		BluetoothScanner.removeListener(scanning);
	}
}
