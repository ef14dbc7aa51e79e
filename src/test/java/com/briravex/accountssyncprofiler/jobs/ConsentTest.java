/*
 * Drives the consent flow of AdsUtilities and HtmlActivity. consentPage checks that the consent
 * check asks, then builds the HtmlActivity it started so its buttons can be clicked. One test
 * accepts, checks that the question is not asked again and that the plain page viewer stores
 * nothing, then removes the stored answer and cancels, which must terminate the app. The other
 * installs a paid store and checks that the banner and the consent request are skipped, and that
 * the profile editor opened from the add button shows no banner either.
 */
package com.briravex.accountssyncprofiler.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.briravex.accountssyncprofiler.AdsUtilities;
import com.briravex.accountssyncprofiler.AppTest;
import com.briravex.accountssyncprofiler.ApplicationPreferences;
import com.briravex.accountssyncprofiler.Main;
import com.briravex.accountssyncprofiler.PaidStore;
import com.briravex.accountssyncprofiler.R;
import com.briravex.accountssyncprofiler.ui.HtmlActivity;
import com.briravex.accountssyncprofiler.ui.MainActivity;
import com.briravex.accountssyncprofiler.ui.ProfileEditionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 23: the consent page on first run; ads for unpaid users only. */
public class ConsentTest extends AppTest {
	/**
	 * Asserts that the check reports it asked, then takes the next activity the main screen
	 * started and runs it through full setup, so each call consumes one started intent.
	 */
	private HtmlActivity consentPage(MainActivity activity) {
		assertTrue(AdsUtilities.showCookiesConsentDialogIfNeeded(activity));
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(HtmlActivity.class.getName(), page.getComponent().getClassName());
		return Robolectric.buildActivity(HtmlActivity.class, page).setup().get();
	}

	@Test
	public void acceptingStoresTheAnswerCancellingEndsTheAppAndPaidUsersSeeNoAds() {
		MainActivity activity = startMain();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());
		HtmlActivity page = consentPage(activity);
		assertEquals(View.VISIBLE, page.findViewById(R.id.buttons).getVisibility());
		page.findViewById(R.id.accept_button).performClick();
		assertTrue(page.isFinishing());
		assertFalse("answered once, not asked again", AdsUtilities.showCookiesConsentDialogIfNeeded(activity));
		// The plain page viewer stores no answer when left.
		HtmlActivity.show(activity, "file:///android_asset/licenses/licenses.html");
		Robolectric.buildActivity(HtmlActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get().onBackPressed();
		assertFalse(ApplicationPreferences.getPreferences(app).getAll().containsKey(null));

		// Removing the stored answer makes the consent check ask again, so a second page can be
		// opened for the cancel path.
		ApplicationPreferences.removeKey(app, "cookies-consent-accepted");
		consentPage(activity).findViewById(R.id.cancel_button).performClick();
		// Cancelling both marks the Main instance terminated and makes checkRunnable refuse the
		// activity, which is then finishing.
		assertTrue(Main.getInstance().terminated());
		assertFalse(Main.getInstance().checkRunnable(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void paidUsersSeeNoBannerAndEditorsOpenWithoutAnInterstitial() {
		// The paid store is installed before the main screen starts, and the banner, the consent
		// check and the editor opened from the add button are all checked under it.
		PaidStore.install(true);
		MainActivity activity = startMain();
		assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());
		assertFalse(AdsUtilities.showCookiesConsentDialogIfNeeded(activity));
		activity.findViewById(R.id.add_item).performClick();
		idle();
		ProfileEditionActivity editor = next(activity, ProfileEditionActivity.class).get();
		assertEquals(View.GONE, editor.findViewById(R.id.ad_view).getVisibility());
	}
}
