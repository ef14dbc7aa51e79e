package com.briravex.utilities;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtilities {
	/**
	 * Whether a service of this application with the given class is running.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isRunning(Context context, Class<?> service_class) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service_class.getName().equals(service.service.getClassName()) && context.getPackageName().equals(service.service.getPackageName()))
				return true;
		}
		return false;
	}
}
