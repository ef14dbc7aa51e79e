/*
 * Stand-in for the ad service's full-screen ad (Google Mobile Ads InterstitialAd): loading makes
 * it ready at once, and show() closes it at once, telling its listener.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	private AdListener iListener;
	private boolean iLoaded = false;

	public InterstitialAd(Context context) {}

	public void setAdListener(AdListener listener) { iListener = listener; }

	public void loadAd(AdRequest request) {
		iLoaded = true;
		if (iListener != null) iListener.onAdLoaded();
	}

	public boolean isLoaded() { return iLoaded; }

	public void show() {
		iLoaded = false;
		if (iListener != null) iListener.onAdClosed();
	}
}
