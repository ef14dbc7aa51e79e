package com.briravex.accountssyncprofiler;

import android.app.Activity;
import android.view.View;

import com.briravex.accountssyncprofiler.ui.HtmlActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Ads show only while Main.isShowingAds(): the user has neither paid nor registered. Each screen's
 * layout holds a banner (ad_view); MainActivity also keeps an interstitial shown before an editor
 * opens.
 */
public class AdsUtilities {
	private static final String PRIVACY_POLICY_URL = "http://apps.example/android-apps-privacy.html#user-data-policy";
	private static final String COOKIES_CONSENT_PREFERENCE = "cookies-consent-accepted";

	private static AdView getBanner(Activity activity) {
		return (AdView) activity.findViewById(R.id.ad_view);
	}

	static void showBanner(Activity activity, boolean visible) {
		AdView banner = getBanner(activity);
		if (banner != null) banner.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Loads the banner for unpaid users, and the listener shows it once loaded; paid users get it
	 * hidden.
	 */
	public static void setAdsVisibility(Activity activity, AdLoadedListener listener) {
		AdView banner = getBanner(activity);
		if (banner == null) return;
		if (Main.getInstance().isShowingAds()) {
			banner.setAdListener(listener);
			banner.loadAd(new AdRequest.Builder().build());
		} else showBanner(activity, false);
	}

	public static void pauseAds(Activity activity) {
		AdView banner = getBanner(activity);
		if (banner != null) banner.pause();
	}

	public static void resumeAds(Activity activity) {
		AdView banner = getBanner(activity);
		if (banner != null) banner.resume();
	}

	public static void destroyAds(Activity activity) {
		AdView banner = getBanner(activity);
		if (banner != null) banner.destroy();
	}

	/**
	 * Null for paid users.
	 */
	public static InterstitialAd loadInterstitialAd(Activity activity) {
		if (!Main.getInstance().isShowingAds()) return null;
		InterstitialAd interstitial = new InterstitialAd(activity);
		interstitial.loadAd(new AdRequest.Builder().build());
		return interstitial;
	}

	public static void refreshInterstitialAd(Activity activity, InterstitialAd interstitial) {
		if ((interstitial != null) && !interstitial.isLoaded() && Main.getInstance().isShowingAds())
			interstitial.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Without a loaded interstitial, or for paid users, the listener is told at once that it
	 * closed, so what waits for it always goes on.
	 */
	public static void showInterstitialAd(Activity activity, InterstitialAd interstitial, AdListener listener) {
		if ((interstitial != null) && interstitial.isLoaded() && Main.getInstance().isShowingAds()) {
			interstitial.setAdListener(listener);
			interstitial.show();
		} else listener.onAdClosed();
	}

	/**
	 * Opens the consent page while ads show and the user has not answered it yet. The page stores
	 * the answer, and cancelling it ends the app.
	 */
	public static boolean showCookiesConsentDialogIfNeeded(Activity activity) {
		if (Main.getInstance().isShowingAds() && !ApplicationPreferences.getPreferences(activity).contains(COOKIES_CONSENT_PREFERENCE)) {
			HtmlActivity.show(activity, PRIVACY_POLICY_URL, COOKIES_CONSENT_PREFERENCE, R.string.accept_button, R.string.cancel_button, true);
			return true;
		}
		return false;
	}
}
