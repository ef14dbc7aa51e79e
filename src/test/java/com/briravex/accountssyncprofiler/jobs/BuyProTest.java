/*
 * Follows a purchase of the pro version. With the store installed at start, billing is supported
 * and the buy item and the ad show. The buy item there starts no intent sender, so nothing gets
 * paid. With PaidStore installed unbought, the buy item launches the store's intent. A result with
 * response code 0 and purchase data for pro_version then marks the app paid and hides the ad. Once
 * the menu is rebuilt, it also hides the buy item.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.Main;
import com.briravex.accountssyncprofiler.PaidStore;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Job 21: buying the pro version; job 23: ads show only to unpaid users. */
public class BuyProTest extends AppTest {
	@Test
	public void theStandInStoreEndsTheFlowUnpaidAndAPurchaseHidesAdsAndTheBuyItem() {
		MainActivity activity = startMain();
		assertTrue(Main.getInstance().isBillingSupported());
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.buy_pro_version).isVisible());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());
		menuItem(activity, R.id.buy_pro_version);
		// No intent sender request means the purchase flow never started.
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		assertFalse(Main.getInstance().hasPayedFor());

		// A store whose purchase flow completes (test code only).
		PaidStore.install(false);
		menuItem(activity, R.id.buy_pro_version);
		ShadowActivity.IntentSenderRequest flow = shadowOf(activity).getLastIntentSenderRequest();
		// The result carries response code 0 and JSON purchase data for the pro_version product,
		// and it goes back with the request code the flow was started with.
		Intent purchase = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"pro_version\",\"purchaseState\":0}");
		shadowOf(activity).callOnActivityResult(flow.requestCode, Activity.RESULT_OK, purchase);
		idle();
		assertTrue(Main.getInstance().hasPayedFor());
		assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());
		// The options menu is rebuilt so that its items reflect the new paid state before the buy
		// item is checked.
		activity.invalidateOptionsMenu();
		idle();
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.buy_pro_version).isVisible());
	}
}
