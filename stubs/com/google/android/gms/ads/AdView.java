// Stand-in for Google Mobile Ads (see README): an ad service that serves no ads here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A banner that shows nothing: every load fails with no fill. */
public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // The failure arrives inside loadAd itself; the SDK reports later.
        if (listener != null) {
            listener.onAdFailedToLoad(LoadAdError.noFill());
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
