// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdView). Ads are an outside service:
// loading an ad shows a plain placeholder with the word "Ad" in the ad's size, and fetches nothing.
// Own code; only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	private String adUnitId;

	public AdView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		float density = getResources().getDisplayMetrics().density;
		setMinWidth((int) (adSize.width * density));
		setMinHeight((int) (adSize.height * density));
	}

	/**
	 * An unset size or unit ID is accepted here; Google's loadAd throws IllegalStateException.
	 */
	public void loadAd(AdRequest adRequest) {
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setText("Ad");
		setContentDescription("Ad " + adUnitId);
	}
}
