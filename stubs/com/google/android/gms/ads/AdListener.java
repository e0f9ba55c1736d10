// Stand-in for Google Mobile Ads (see README): an ad service that serves no ads here.
package com.google.android.gms.ads;

/** Told of an AdView's loads. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
