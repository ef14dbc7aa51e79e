/*
 * Talks to a separate add-on package through explicit broadcasts. initialize clears availability
 * and sends PING; the add-on's PING_RESULT reply sets it. Any package add, remove or change probes
 * again and clears the application selection dialog's cache. execute sends the enabled and
 * disabled package lists with an MD5 key and stores the new lists for the next call. Static
 * methods lock the class, while onReceive locks the receiver instance.
 */
package com.briravex.accountssyncprofiler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.dialogs.ApplicationsSelectionDialog;
import com.briravex.utilities.Cryptographic;
import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.LogUtilities;

import java.util.List;

public class NotificationsAddOnInterface extends BroadcastReceiver {
	private static final String NOTIFICATIONS_ADDON_PACKAGE = "com.briravex.accountssyncprofiler.notificationsaddon";
    private static final String NOTIFICATIONS_ADDON_RECEIVER = NOTIFICATIONS_ADDON_PACKAGE + ".Receiver";
    
	private static final String PING = "com.briravex.accountssyncprofiler.PING";
	private static final String PING_RESULT = "com.briravex.accountssyncprofiler.PING_RESULT";
	private static final String SET_NOTIFICATIONS = "com.briravex.accountssyncprofiler.SET_NOTIFICATIONS";
    private static final String SET_NOTIFICATIONS_RESULT = "com.briravex.accountssyncprofiler.SET_NOTIFICATIONS_RESULT";
    
    private static final String KEY_IDENTIFIER = "key";
    private static final String ENABLED_PACKAGES = "enabled-packages";
    private static final String DISABLED_PACKAGES = "disabled-packages";
    private static final String RESULT = "result";
    
    /**
     * False until a PING_RESULT with a true result arrives; every initialize resets it.
     */
    private static boolean iAvailable = false;
	
	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		String event = intent.getAction();
		LogUtilities.show(this, String.format("Received event '%s'", event));
		if (event != null) switch(event) {
		case Intent.ACTION_PACKAGE_ADDED:
		case Intent.ACTION_PACKAGE_REMOVED:
		case Intent.ACTION_PACKAGE_CHANGED:
			// The add-on may have been installed or removed, so availability is probed again.
			initialize(context);
			ApplicationsSelectionDialog.clear();
			break;
		case PING_RESULT:
			iAvailable = intent.getBooleanExtra(RESULT, false);
			break;
		case SET_NOTIFICATIONS_RESULT:
			break;
		}
	}
	
	public synchronized static void initialize(Context context) {
		iAvailable = false;
		context.sendBroadcast(new Intent(PING).setClassName(NOTIFICATIONS_ADDON_PACKAGE, NOTIFICATIONS_ADDON_RECEIVER));
	}
	
	public synchronized static boolean isAvailable() {
		return iAvailable;
	}
	
	/**
	 * Each list sent is the new list combined, through ListUtilities.combine, with the list stored
	 * under the opposite key by the previous call. Any exception is only logged, and then nothing
	 * is broadcast.
	 */
	public synchronized static void execute(Context context, List<String> enabled_apps, List<String> disabled_apps) {
		try {
			Intent intent = new Intent(SET_NOTIFICATIONS).setClassName(NOTIFICATIONS_ADDON_PACKAGE, NOTIFICATIONS_ADDON_RECEIVER);
			intent.putExtra(ENABLED_PACKAGES, ListUtilities.getString(ListUtilities.combine(enabled_apps, ListUtilities.getStrings(ApplicationPreferences.getString(context, DISABLED_PACKAGES, "")))));
			intent.putExtra(DISABLED_PACKAGES, ListUtilities.getString(ListUtilities.combine(disabled_apps, ListUtilities.getStrings(ApplicationPreferences.getString(context, ENABLED_PACKAGES, "")))));
			// Hashed after both extras are set: the MD5 of the enabled string followed by the
			// disabled string.
			intent.putExtra(KEY_IDENTIFIER, Cryptographic.getMd5(intent.getStringExtra(ENABLED_PACKAGES) + intent.getStringExtra(DISABLED_PACKAGES)));
			// Stored only after the extras are built, so the combine calls above still see the
			// previous call's lists.
			ApplicationPreferences.putString(context, ENABLED_PACKAGES, ListUtilities.getString(enabled_apps));
			ApplicationPreferences.putString(context, DISABLED_PACKAGES, ListUtilities.getString(disabled_apps));
			context.sendBroadcast(intent);
		} catch (Exception e) { LogUtilities.show(NotificationsAddOnInterface.class, e); }
	}
}
