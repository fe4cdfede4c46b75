// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest and its Builder). Ads are an
// outside service: a request carries nothing and is sent nowhere. Own code.
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
