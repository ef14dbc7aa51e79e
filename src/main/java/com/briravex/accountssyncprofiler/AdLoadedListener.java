package com.briravex.accountssyncprofiler;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;

/**
 * Shows the activity's banner once it has loaded, while ads are still to be shown.
 */
public class AdLoadedListener extends AdListener {
	private final Activity iActivity;

	public AdLoadedListener(Activity activity) {
		iActivity = activity;
	}

	@Override
	public void onAdLoaded() {
		AdsUtilities.showBanner(iActivity, Main.getInstance().isShowingAds());
	}
}
