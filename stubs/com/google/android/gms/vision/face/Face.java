// Stand-in for Google Mobile Vision face detection (see README): detection is handed on to the
// platform's android.media.FaceDetector.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

/** A face's box: its top left corner and size, in the frame's pixels. */
public class Face {
    private final PointF position;
    private final float width;
    private final float height;

    Face(PointF position, float width, float height) {
        this.position = position;
        this.width = width;
        this.height = height;
    }

    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
