/*
 * Stand-in for the ad service's AdListener (Google Mobile Ads), which no registry here serves.
 * Only the callbacks the app uses.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {}

	public void onAdClosed() {}
}
