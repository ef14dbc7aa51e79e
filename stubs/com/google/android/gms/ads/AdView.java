/*
 * Stand-in for the ad service's banner (Google Mobile Ads AdView): a plain view that shows the
 * word "Ad". Loading reports loaded to its listener at once; no ad is fetched.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private AdListener iListener;

	public AdView(Context context, AttributeSet attributes) {
		super(context, attributes);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
	}

	public void setAdListener(AdListener listener) { iListener = listener; }

	public void loadAd(AdRequest request) {
		if (iListener != null) iListener.onAdLoaded();
	}

	public void pause() {}

	public void resume() {}

	public void destroy() {}
}
