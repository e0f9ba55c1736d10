// Stand-in for Google Mobile Ads (see README): an ad service that serves no ads here.
package com.google.android.gms.ads;

/** Told when a full screen ad closes. */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }
}
