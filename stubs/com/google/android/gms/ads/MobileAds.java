// Stand-in for Google Mobile Ads (see README): an ad service that serves no ads here.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Initialization has nothing to set up here and completes at once. */
public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Called inside initialize here; the SDK calls back later.
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
