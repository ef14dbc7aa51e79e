/*
 * Looks up an installed package's user-visible label, returning the caller's default when the
 * lookup throws, e.g. NameNotFoundException for a package that is not installed.
 */
package com.briravex.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

public class ApplicationUtilities {
	public static String getApplicationLabel(Context context, String packageName, String defaultName) {
		String applicationName = defaultName;
		try {
			PackageManager packageManager = context.getPackageManager();
			applicationName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName,0)).toString();
		}catch(Exception exception) { LogUtilities.show(ApplicationUtilities.class,exception); }
		return applicationName;
    }
}
