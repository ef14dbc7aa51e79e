package com.briravex.accountssyncprofiler;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.briravex.utilities.LogUtilities;

import org.json.JSONObject;

import java.util.List;

/**
 * Learns from the store's billing service whether billing is supported and whether the pro
 * version was bought, keeps that state and broadcasts ACTION_PRO_VERSION_STATE_CHANGED when it
 * changes. The purchase flow's result comes back through onActivityResult.
 */
public class InAppPurchaseObserver implements ServiceConnection {
	public static final String ACTION_PRO_VERSION_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".PRO_VERSION_STATE_CHANGED";

	private static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String BILLING_SERVICE_PACKAGE = "com.android.vending";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE = "inapp";
	private static final String PRO_VERSION_SKU = "pro_version";
	private static final int RESULT_OK = 0;
	private static final int PURCHASE_REQUEST_CODE = 10001;

	private final Context iContext;
	private IInAppBillingService iService = null;
	private boolean iConnecting = false;
	private boolean iBillingSupported = false;
	private boolean iPayedFor = false;

	public InAppPurchaseObserver(Context context) {
		iContext = context;
	}

	public synchronized void connect() {
		if ((iService == null) && !iConnecting) {
			try {
				iConnecting = iContext.bindService(new Intent(BILLING_SERVICE_ACTION).setPackage(BILLING_SERVICE_PACKAGE), this, Context.BIND_AUTO_CREATE);
			} catch (Exception e) { LogUtilities.show(this, e); }
		}
	}

	public synchronized void disconnect() {
		if ((iService != null) || iConnecting) iContext.unbindService(this);
		iService = null;
		iConnecting = false;
	}

	public boolean isBillingSupported() { return iBillingSupported; }

	public boolean hasPayedFor() { return iPayedFor; }

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
		iConnecting = false;
		iService = IInAppBillingService.Stub.asInterface(binder);
		boolean supported = false, payed_for = false;
		if (iService != null) {
			try {
				supported = iService.isBillingSupported(API_VERSION, iContext.getPackageName(), ITEM_TYPE) == RESULT_OK;
				if (supported) {
					Bundle purchases = iService.getPurchases(API_VERSION, iContext.getPackageName(), ITEM_TYPE, null);
					List<String> items = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					payed_for = (purchases.getInt("RESPONSE_CODE") == RESULT_OK) && (items != null) && items.contains(PRO_VERSION_SKU);
				}
			} catch (Exception e) { LogUtilities.show(this, e); }
		}
		setState(supported, payed_for);
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		iService = null;
	}

	private void setState(boolean billing_supported, boolean payed_for) {
		boolean changed = (iBillingSupported != billing_supported) || (iPayedFor != payed_for);
		iBillingSupported = billing_supported;
		iPayedFor = payed_for;
		if (changed) iContext.sendBroadcast(new Intent(ACTION_PRO_VERSION_STATE_CHANGED));
	}

	/**
	 * Asks the store for the purchase screen of the pro version and starts it; its result comes
	 * back to onActivityResult.
	 */
	public synchronized void buyProVersion(Activity activity) {
		if (iService == null) return;
		try {
			Bundle result = iService.getBuyIntent(API_VERSION, iContext.getPackageName(), PRO_VERSION_SKU, ITEM_TYPE, null);
			PendingIntent buy_intent = result.getParcelable("BUY_INTENT");
			if ((result.getInt("RESPONSE_CODE") == RESULT_OK) && (buy_intent != null))
				activity.startIntentSenderForResult(buy_intent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
			else LogUtilities.show(this, "Purchase flow ended with response " + result.getInt("RESPONSE_CODE"));
		} catch (Exception e) { LogUtilities.show(this, e); }
	}

	/**
	 * True when the result belongs to the purchase flow. A completed purchase of the pro version
	 * marks it as bought.
	 */
	public boolean onActivityResult(int request_code, int result_code, Intent intent) {
		if (request_code != PURCHASE_REQUEST_CODE) return false;
		if ((result_code == Activity.RESULT_OK) && (intent != null) && (intent.getIntExtra("RESPONSE_CODE", -1) == RESULT_OK)) {
			try {
				JSONObject purchase = new JSONObject(intent.getStringExtra("INAPP_PURCHASE_DATA"));
				if (PRO_VERSION_SKU.equals(purchase.getString("productId")) && (purchase.optInt("purchaseState", 0) == 0))
					setState(iBillingSupported, true);
			} catch (Exception e) { LogUtilities.show(this, e); }
		}
		return true;
	}
}
