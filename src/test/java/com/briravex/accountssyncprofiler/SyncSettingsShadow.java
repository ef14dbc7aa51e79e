package com.briravex.accountssyncprofiler;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's sync settings service: Robolectric keeps master sync but has no status listeners.
 * This one tells them when master sync changes, as the device does.
 */
@Implements(ContentResolver.class)
public class SyncSettingsShadow extends ShadowContentResolver {
	private static final List<SyncStatusObserver> iObservers = new ArrayList<SyncStatusObserver>();

	@Implementation
	protected static Object addStatusChangeListener(int mask, SyncStatusObserver observer) {
		iObservers.add(observer);
		return observer;
	}

	@Implementation
	protected static void removeStatusChangeListener(Object handle) {
		iObservers.remove(handle);
	}

	@Implementation
	protected static void setMasterSyncAutomatically(boolean sync) {
		ShadowContentResolver.setMasterSyncAutomatically(sync);
		for (SyncStatusObserver observer : new ArrayList<SyncStatusObserver>(iObservers)) observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
	}

	@Resetter
	public static void reset() {
		ShadowContentResolver.reset();
		iObservers.clear();
	}
}
