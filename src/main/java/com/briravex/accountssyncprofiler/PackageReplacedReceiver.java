/*
 * Runs after this app is updated. It marks the next run as the first after boot and sets the
 * running flag from the start-on-boot setting. It sends the package lists kept in preferences to
 * the add-on, then removes the old keys. It restarts the service when start-on-boot is set and
 * re-arms or cancels the periodic alarm.
 */
package com.briravex.accountssyncprofiler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.LogUtilities;

public class PackageReplacedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtilities.show(this, String.format("Received event '%s'", intent.getAction()));
		if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
			ApplicationPreferences.putBoolean(context, "first-execution-after-bootup", true);
			ApplicationPreferences.putBoolean(context, "running-service", ApplicationPreferences.getBoolean(context, "start-on-boot", ApplicationPreferences.START_ON_BOOT_DEFAULT));
			// Migrate enabled and disabled applications list from preferences to add-on
			NotificationsAddOnInterface.execute(context,
					ListUtilities.getStrings(ApplicationPreferences.getString(context, "enabled-packages", "")),
					ListUtilities.getStrings(ApplicationPreferences.getString(context, "disabled-packages", "")));
			// Removed only after execute has read these keys, and the values execute writes under
			// the same names go too.
			ApplicationPreferences.removeKey(context, "enabled-packages");
			ApplicationPreferences.removeKey(context, "disabled-packages");
			ApplicationPreferences.removeKey(context, "last-active-profile");
			if (ApplicationPreferences.getBoolean(context, "start-on-boot", ApplicationPreferences.START_ON_BOOT_DEFAULT))
				MainService.startService(context, false);
			// Follows the "running-service" value just set: it schedules the alarm when true and
			// cancels it otherwise.
			Main.initializePingLivePeriod(context);
		}
	}
}
