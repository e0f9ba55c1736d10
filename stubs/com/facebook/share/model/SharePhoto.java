// Stand-in for the Facebook SDK's sharing (see README): a sign-in social service, not rebuilt here.
package com.facebook.share.model;

import android.graphics.Bitmap;

public class SharePhoto {
    private final String caption;

    private SharePhoto(Builder builder) {
        caption = builder.caption;
    }

    public String getCaption() {
        return caption;
    }

    public static class Builder {
        private String caption;

        /** The post handed on here is the caption alone, so the bitmap is not kept. */
        public Builder setBitmap(Bitmap bitmap) {
            return this;
        }

        public Builder setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
