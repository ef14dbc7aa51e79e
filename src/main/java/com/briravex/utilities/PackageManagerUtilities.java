package com.briravex.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class PackageManagerUtilities {
	/**
	 * The package's signatures, or null when it has none or is not installed.
	 */
	@SuppressWarnings("deprecation")
	public static Signature[] getSignature(Context context, String package_name) {
		try {
			Signature[] signatures = context.getPackageManager().getPackageInfo(package_name, PackageManager.GET_SIGNATURES).signatures;
			return ((signatures != null) && (signatures.length > 0)) ? signatures : null;
		} catch (Exception e) { LogUtilities.show(PackageManagerUtilities.class, e); }
		return null;
	}
}
