// Stand-in for the Facebook SDK's sharing (see README): a sign-in social service, not rebuilt here.
package com.facebook.share;

public interface Sharer {
    /** What a finished share reports. */
    class Result {
    }
}
