/*
 * Stand-in for the store's in-app billing service interface (Google Play's IInAppBillingService,
 * version 3), which no registry here serves: only the calls the app makes. The app binds to the
 * service and reaches it through Stub.asInterface; in this stand-in the binder is local only.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int api_version, String package_name, String type);

	Bundle getPurchases(int api_version, String package_name, String type, String continuation_token);

	Bundle getBuyIntent(int api_version, String package_name, String sku, String type, String developer_payload);

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = IInAppBillingService.class.getName();

		public Stub() { attachInterface(this, DESCRIPTOR); }

		@Override
		public IBinder asBinder() { return this; }

		public static IInAppBillingService asInterface(IBinder binder) {
			return (binder == null) ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}
	}
}
