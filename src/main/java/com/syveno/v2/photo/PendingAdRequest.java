/*
 * Callback for one interstitial load request. onAdLoaded keeps the loaded ad in the public field,
 * and isTimeouted compares time elapsed since the stored request time with a 5000 ms limit; reset
 * clears the ad and rewinds that time.
 */
package com.syveno.v2.photo;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class PendingAdRequest extends InterstitialAdLoadCallback {

	public InterstitialAd ad = null;
	private long reqestTime;
	private final long AD_REQUEST_TIMEOUT = 5000;
	
	public PendingAdRequest() {
		// The clock starts about 5000 ms in the past; for example, now=10000 stores 5000, so
		// isTimeouted turns true as soon as more than 5000 ms separate the two.
		reqestTime = Math.min(System.currentTimeMillis(), System.currentTimeMillis() - AD_REQUEST_TIMEOUT);
	}


	@Override
	public void onAdLoaded(InterstitialAd interstitialAd) {
		super.onAdLoaded(interstitialAd);
		ad = interstitialAd;
	}

	@Override
	public void onAdFailedToLoad(LoadAdError loadAdError) {
		super.onAdFailedToLoad(loadAdError);
	}

	public boolean isTimeouted() {
		return (System.currentTimeMillis() - reqestTime) > AD_REQUEST_TIMEOUT;
	}
	
	public void reset() {
		ad = null;
		reqestTime = Math.min(System.currentTimeMillis(), System.currentTimeMillis() - AD_REQUEST_TIMEOUT);
	}
}
