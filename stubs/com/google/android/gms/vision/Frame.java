// Stand-in for Google Mobile Vision face detection (see README): detection is handed on to the
// platform's android.media.FaceDetector.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

/** One image to detect in. */
public class Frame {
    private final Bitmap bitmap;

    private Frame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            // A missing bitmap yields a null bitmap here; the library throws.
            return new Frame(bitmap);
        }
    }
}
