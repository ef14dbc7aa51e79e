/*
 * Stand-in for the store's billing service (the binder that Google Play hands to apps). It is not
 * a store: it answers billing supported, nothing bought, and a purchase flow that the user ends
 * unpaid. Nothing in it can be set to paid.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingService extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;

	@Override
	public int isBillingSupported(int api_version, String package_name, String type) {
		return RESULT_OK;
	}

	@Override
	public Bundle getPurchases(int api_version, String package_name, String type, String continuation_token) {
		Bundle purchases = new Bundle();
		purchases.putInt("RESPONSE_CODE", RESULT_OK);
		purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		purchases.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		return purchases;
	}

	@Override
	public Bundle getBuyIntent(int api_version, String package_name, String sku, String type, String developer_payload) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
		return result;
	}
}
