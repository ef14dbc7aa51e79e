package com.briravex.accountssyncprofiler;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Test code only: a store that knows the pro version as bought (after a purchase flow, when
 * bought is false at first). The app's stand-in store never answers paid.
 */
public class PaidStore extends IInAppBillingService.Stub {
	private final boolean iBought;

	public PaidStore(boolean bought) { iBought = bought; }

	/** Installs this store and lets the app connect to it again. */
	public static void install(boolean bought) {
		Start.installStore(new PaidStore(bought));
		AppTest.idle();
	}

	@Override
	public int isBillingSupported(int api_version, String package_name, String type) { return 0; }

	@Override
	public Bundle getPurchases(int api_version, String package_name, String type, String continuation_token) {
		Bundle purchases = new Bundle();
		purchases.putInt("RESPONSE_CODE", 0);
		purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", iBought ? new ArrayList<String>(Collections.singletonList("pro_version")) : new ArrayList<String>());
		return purchases;
	}

	@Override
	public Bundle getBuyIntent(int api_version, String package_name, String sku, String type, String developer_payload) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return result;
	}
}
