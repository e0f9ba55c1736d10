// Stand-in for Google Mobile Ads (see README): an ad service that serves no ads here.
package com.google.android.gms.ads;

/** A request for one ad; it carries nothing here. */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
