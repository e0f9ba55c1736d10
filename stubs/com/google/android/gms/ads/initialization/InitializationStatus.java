// Stand-in for Google Mobile Ads (see README): an ad service that serves no ads here.
package com.google.android.gms.ads.initialization;

/** The state of the ad adapters; there are none here. */
public interface InitializationStatus {
}
