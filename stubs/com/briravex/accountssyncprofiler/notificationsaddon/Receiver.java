/*
 * Stand-in for the notifications add-on, a separate app that silences other apps' notifications.
 * It answers the app's PING with PING_RESULT (true) and keeps the lists of apps that
 * SET_NOTIFICATIONS sends, answering SET_NOTIFICATIONS_RESULT; it changes no other app. The host
 * "installs" it by registering this receiver for PING and SET_NOTIFICATIONS.
 */
package com.briravex.accountssyncprofiler.notificationsaddon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class Receiver extends BroadcastReceiver {
	public static final String PING = "com.briravex.accountssyncprofiler.PING";
	public static final String SET_NOTIFICATIONS = "com.briravex.accountssyncprofiler.SET_NOTIFICATIONS";
	private static final String PING_RESULT = "com.briravex.accountssyncprofiler.PING_RESULT";
	private static final String SET_NOTIFICATIONS_RESULT = "com.briravex.accountssyncprofiler.SET_NOTIFICATIONS_RESULT";

	private static String iEnabledPackages = "";
	private static String iDisabledPackages = "";

	public static IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter(PING);
		filter.addAction(SET_NOTIFICATIONS);
		return filter;
	}

	public static String getEnabledPackages() { return iEnabledPackages; }

	public static String getDisabledPackages() { return iDisabledPackages; }

	@Override
	public void onReceive(Context context, Intent intent) {
		if (PING.equals(intent.getAction()))
			context.sendBroadcast(new Intent(PING_RESULT).putExtra("result", true));
		else if (SET_NOTIFICATIONS.equals(intent.getAction())) {
			iEnabledPackages = intent.getStringExtra("enabled-packages");
			iDisabledPackages = intent.getStringExtra("disabled-packages");
			context.sendBroadcast(new Intent(SET_NOTIFICATIONS_RESULT).putExtra("result", true));
		}
	}
}
